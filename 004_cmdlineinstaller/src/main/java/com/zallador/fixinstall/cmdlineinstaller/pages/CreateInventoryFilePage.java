/*
 * Runs a two-prompt command-line page that asks for an installation directory and a Y/N
 * confirmation, then generates an inventory. validateRendererInput stores the typed directory in
 * the application's shared "installDir" input and checks it. The confirmation answer chooses
 * between re-prompting, going home or moving on. validate then re-reads "installDir" and checks it
 * again together with compatibility. Only if that passes does it run InventoryGenerator on the
 * application context and print the resulting message.
 */
package com.zallador.fixinstall.cmdlineinstaller.pages;

import com.zallador.fixinstall.cmdlineinstaller.renderer.CheckBoxRender;
import com.zallador.fixinstall.cmdlineinstaller.renderer.IRenderer;
import com.zallador.fixinstall.cmdlineinstaller.renderer.RenderFlowControl;
import com.zallador.fixinstall.cmdlineinstaller.renderer.TextBoxRender;
import com.zallador.fixinstall.cmdlineinstaller.resources.Messages;
import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.core.inventory.InventoryGenerator;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;

public class CreateInventoryFilePage extends AbstractFixPage {

	/**
	 * Renderer names given to addRenderer; validateRendererInput tells the prompts apart by
	 * comparing these strings with renderer.getName(), so both places must use the same constants.
	 */
	private static final String RENDER_TEXTBOX_INSTALL_DIRECTORY = "RENDER_TEXTBOX_INSTALL_DIRECTORY"; //$NON-NLS-1$
	private static final String RENDER_CONFIRM_CREATE_INVENTORY = "RENDER_CONFIRM_CREATE_INVENTORY"; //$NON-NLS-1$

	public CreateInventoryFilePage(boolean silent) {
		super(silent);
	}

	@Override
	public void buildPage() {
		logger.debug("->buildPage"); //$NON-NLS-1$
		// Registration order is the prompt order: the directory is asked first, the confirmation
		// second.
		addRenderer(buildInstallDirRenderer(), RENDER_TEXTBOX_INSTALL_DIRECTORY);
		addRenderer(buildConfirmCreateinventoryFileRenderer(), RENDER_CONFIRM_CREATE_INVENTORY);
		logger.debug("<-buildPage"); //$NON-NLS-1$
	}

	@Override
	public RenderFlowControl validateRendererInput(IRenderer renderer, RenderFlowControl nextFlow) {
		
		if (renderer.getName().equals(RENDER_TEXTBOX_INSTALL_DIRECTORY)) {
			String installDir = null;
			
			installDir = renderer.getInputValue();
			// validateInstallDir takes no argument, so the typed directory is written into the
			// shared "installDir" input before the check.
			application.getUserInput("installDir").setValue(installDir); //$NON-NLS-1$
			IStatus status = application.validateInstallDir(); 
			if (!status.isOK()) {
				setInvalidInput(true, status.getMessage());
				nextFlow = RenderFlowControl.PAGE_INVALID;
			} else {
				// The renderer's own input is updated only once the directory has passed the
				// check.
				renderer.getInput().setValue(installDir);
			}
		}
		
		if(renderer.getName().equals(RENDER_CONFIRM_CREATE_INVENTORY)) {
			String confirm = null;
			confirm = renderer.getInputValue();
			// The resulting flow is decided by validateConfirmDialog from the raw answer, not by
			// this call.
			renderer.validateInput(nextFlow);
			
			nextFlow = validateConfirmDialog(nextFlow, confirm);
		}
		return nextFlow;
	}
	
	@Override public RenderFlowControl validate(RenderFlowControl nextFlow) {
		logger.debug("->validate"); //$NON-NLS-1$
		String installDir = application.getUserInput("installDir").getValue(); //$NON-NLS-1$
		// Checks the stored directory again, now also for compatibility, before any inventory is
		// generated.
		IStatus status = application.validateInstallDirAndSUMCompatibility(installDir);
		if(!status.isOK()) {
			setInvalidInput(true, status.getMessage());
			return RenderFlowControl.PAGE_INVALID;
		}
		
		logger.debug("Executing create Update Manager profile"); //$NON-NLS-1$
		InventoryGenerator generateProfile = new InventoryGenerator(application.getContext());
		status = generateProfile.inventoryGenerate();
		if(!status.isOK()) {
			setInvalidInput(true,status.getMessage());
			return RenderFlowControl.PAGE_INVALID;
		}
		logger.info(status.getMessage());		
		System.out.println(status.getMessage());
		logger.debug("<-validate"); //$NON-NLS-1$
		// On success the page returns to the home page rather than advancing.
		return RenderFlowControl.PAGE_HOME;
	}

	private IRenderer buildInstallDirRenderer() {
		logger.debug("->buildInstallDirRenderer"); //$NON-NLS-1$
		TextBoxRender renderer = new TextBoxRender();
		renderer.setLabel(Messages.Cmdline_Installdir_Label);
		String defaultValue = application.getUserInput("installDir").getValue(); //$NON-NLS-1$
		renderer.setDefaultValue(defaultValue);
		renderer.setInput(getApplication().getUserInput("installDir")); //$NON-NLS-1$
		
		logger.debug("<-buildInstallDirRenderer"); //$NON-NLS-1$
		return renderer;
	}
	
	private IRenderer buildConfirmCreateinventoryFileRenderer() {
		logger.debug("->buildConfirmCreateinventoryFileRenderer"); //$NON-NLS-1$
		CheckBoxRender renderer = new CheckBoxRender();
		// The label is filled in with the inventory path built from the home directory, e.g.
		// "/opt/sum" becomes "/opt/sum/inventory" where the separator is "/".
		String msg = NLS.bind(Messages.Cmdline_Inventory_File_Confirm_Label, Settings.getSumHomeDir()+ File.separator + "inventory"); //$NON-NLS-1$
		renderer.setLabel(msg);
		
		// An empty answer presumably falls back to "N", which validateConfirmDialog maps to the
		// home page.
		String defaultValue = "N"; //$NON-NLS-1$
		renderer.setDefaultValue(defaultValue);
		
		logger.debug("<-buildConfirmCreateinventoryFileRenderer"); //$NON-NLS-1$
		return renderer;
	}
	
	/**
	 * Compares the answer ignoring case: "y" gives PAGE_NEXT, "n" gives PAGE_HOME, any other text
	 * prints the invalid-input message and gives RENDER_INVALID, and null returns nextFlow
	 * unchanged.
	 */
	private RenderFlowControl validateConfirmDialog(RenderFlowControl nextFlow, String confirmOption) {
		if (null != confirmOption) {
			if (!confirmOption.equalsIgnoreCase("N") && !confirmOption.equalsIgnoreCase("Y")) { //$NON-NLS-1$ //$NON-NLS-2$
				System.out.println(com.zallador.fixinstall.cmdlineinstaller.resources.Messages.CmdLine_Invalid_Input_Msg);
				nextFlow = RenderFlowControl.RENDER_INVALID;
			} else if (confirmOption.equalsIgnoreCase("N")) { //$NON-NLS-1$
				nextFlow = RenderFlowControl.PAGE_HOME;
			} else {
				logger.debug("Executing create Update Manager profile"); //$NON-NLS-1$
				nextFlow = RenderFlowControl.PAGE_NEXT;
			}
		}
		return nextFlow;
	}
}
