/*
 * Shows the outcome of provisioning by rendering the processed tree from the ProcessedTree that
 * FixTreePage2 stored in data under "data_provResponse". If the context holds a merged
 * post-processing dialog, it is shown first under a post-install title. The tree's label combines
 * the action's processed label, an optional post-provisioning note and the readme location.
 */
package com.zallador.fixinstall.cmdlineinstaller.pages;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.AppResponse;
import com.zallador.fixinstall.app.ProvisionAction;
import com.zallador.fixinstall.cmdlineinstaller.CmdLineAppAction;
import com.zallador.fixinstall.cmdlineinstaller.renderer.IRenderer;
import com.zallador.fixinstall.cmdlineinstaller.renderer.InstalledFixesTreeViewRender;
import com.zallador.fixinstall.cmdlineinstaller.renderer.RenderFlowControl;
import com.zallador.fixinstall.cmdlineinstaller.resources.Messages;
import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.core.utils.ManualInstructionsUtil;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IFixTree;

import java.io.File;

/**
 * Renders the UI after the processing of the resolved fixes-to-provision tree
 * by the provisioning framework.
 */
public class FixTreePage3 extends AbstractFixPage {

	/**
	 * Same renderer name as FixTreePage2's tree box.
	 */
	public static final String RENDER_TREEBOX_FIXTREE = "fixtree_treebox";
	
	/**
	 * Name of the navigation bar for this page.
	 */
	public static final String RENDER_NAVBAR_BIDIRECTION = "bidir_navbar";

	/**
	 * Whether the installer is being run in silent mode or not.
	 * 
	 * @param silent
	 *            True if it is being run in silent mode, false otherwise.
	 */
	public FixTreePage3(boolean silent) {
		super(silent);
	}

	@Override
	protected void buildPage() {
	    logger.debug("->buildPage");
	    IFixDialog dialog = application.getContext().getMergedPostProcessedTreeDialog();
	    // A null merged dialog means there is nothing to show, and the page goes straight to the
	    // tree.
	    if (dialog != null) {
            showAppDialog(dialog, Messages.FixTreePage3_POST_INSTALL);
        }
		addRenderer(buildTreeRenderer(), RENDER_TREEBOX_FIXTREE);
		logger.debug("<-buildPage");
	}

	@Override
	public RenderFlowControl validateRendererInput(IRenderer renderer, RenderFlowControl nextFlow) {
		// Input is passed through unchanged, since this page only displays results.
		return nextFlow;
	}

	/**
	 * Builds a tree renderer that will display the processed fixes-to-provision
	 * tree.
	 * 
	 * @return The tree renderer.
	 */
	private IRenderer buildTreeRenderer() {
		logger.debug("->buildTreeRenderer");
		InstalledFixesTreeViewRender renderer = null;

		// The tree comes from the stored processing response, not from the context, so the page
		// expects that entry to be present.
		AppResponse.ProcessedTree provResponse = (AppResponse.ProcessedTree) data.get("data_provResponse");
		IFixTree tree = provResponse.getFixTree();
		
		renderer = new InstalledFixesTreeViewRender(tree, "provisioned", application.getContext());
		renderer.setLabel(getLabelMessage());
		logger.debug("<-buildTreeRenderer");
		return renderer;
	}
	
	/**
	 * Determines and returns the string label to be displayed on top of the
	 * processed tree.
	 * 
	 * @return The label.
	 */
	private String getLabelMessage() {
		logger.debug("->getLabelMessage");
		StringBuilder buffer = new StringBuilder();
		AppContext context = application.getContext();
		
		IFixTree resolvedTree = context.getResolvedTree();
		// The post-provisioning phase is derived from the resolved tree in the context, not from
		// the processed tree being shown.
		ManualInstructionsUtil.ManualPhase postProvisioningInstruction = ManualInstructionsUtil
				.getPostProvisioningInstruction(resolvedTree, provisionAction);
		
		File readmeLocation = null;
		File installDirectory = context.getInstallDirectory();
		// With an install directory of /opt/app the readme path is /opt/app/install/fix/readme;
		// without one it is readme under the directory from Settings.getSumHomeDir().
		if (installDirectory != null) {
			readmeLocation = new File(installDirectory, "install" + File.separator
					+ "fix" + File.separator + "readme");
		} else {
			readmeLocation = new File(Settings.getSumHomeDir(), "readme");
		}
		AppAction action = context.getAction();
		buffer.append(CmdLineAppAction.valueOf(action.toString()).getProcessedLabel());
		if(provisionAction == ProvisionAction.INSTALL) {
			// For image, online and script installs, a POSTINSTALL phase adds the note on the same
			// line after a space, and the readme line is added in every case.
			if (action == AppAction.INSTALL_IMAGE || action == AppAction.INSTALL_ONLINE || action == AppAction.INSTALL_SCRIPT) {
					if (postProvisioningInstruction.equals(ManualInstructionsUtil.ManualPhase.POSTINSTALL)) {
						buffer.append(' ');
						buffer.append(Messages.PostInstallMessage);
					}
					buffer.append('\n');
					buffer.append(Messages.InstallReadmeMessage);
					buffer.append(' ');
					buffer.append(readmeLocation);
			}
		} else if(provisionAction == ProvisionAction.UNINSTALL) {
			// Only the UNINSTALL action gets text here: the post-uninstall note when instructions
			// exist, then always the readme line.
			if (action == AppAction.UNINSTALL) {
					if (ManualInstructionsUtil.hasPostProvisioningInstructions(resolvedTree,provisionAction)) {
						buffer.append('\n');
						buffer.append(Messages.PostUninstallMessage);
					}
					buffer.append("\n" + Messages.InstallReadmeMessage + " " +readmeLocation);
			}
		}
		logger.debug("<-getLabelMessage");
		return buffer.toString();
	}
}
