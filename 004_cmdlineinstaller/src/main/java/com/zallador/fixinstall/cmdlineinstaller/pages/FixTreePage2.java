/*
 * Shows the resolved fix tree under a label that explains the action, adds any pre-provisioning
 * note and the install directory, and first shows each post-resolution dialog held in the
 * application context. On validation it either chains one product panel page per panel after this
 * page, or switches to the main application, asks the shutdown dialog and, on OK, processes the
 * tree. The processing result is stored in data under "data_provResponse", the key FixTreePage3
 * reads to render the outcome.
 */
package com.zallador.fixinstall.cmdlineinstaller.pages;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.AppResponse;
import com.zallador.fixinstall.app.ProvisionAction;
import com.zallador.fixinstall.cmdlineinstaller.CmdLineAppAction;
import com.zallador.fixinstall.cmdlineinstaller.renderer.IRenderer;
import com.zallador.fixinstall.cmdlineinstaller.renderer.RenderFlowControl;
import com.zallador.fixinstall.cmdlineinstaller.renderer.SelectedFixesTreeViewRender;
import com.zallador.fixinstall.cmdlineinstaller.resources.Messages;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.core.utils.ManualInstructionsUtil;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IFixDialogListener;
import com.zallador.fixinstall.framework.IFixTree;
import com.zallador.fixinstall.framework.IProductPanel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;

/**
 * Renders the resolved fixes-to-provision tree and the list of prerequisites
 * to run before the provisioning actually takes place if the tree is resolved.
 */
public class FixTreePage2 extends AbstractFixPage {

	/**
	 * Name under which buildPage registers the tree renderer; FixTreePage3 uses the same string.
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
	public FixTreePage2(boolean silent) {
		super(silent);
	}

	@Override
	protected void buildPage() {
	    logger.debug("->buildPage");
	    // Dialogs are shown before the renderer is added, so they appear ahead of the tree.
	    Collection<IFixDialog> dialogs = application.getContext().getPostResolvedTreeDialogs();
	    for (IFixDialog dialog : dialogs) {
            showAppDialog(dialog);
        }
		addRenderer(buildTreeRenderer(), RENDER_TREEBOX_FIXTREE);
		logger.debug("<-buildPage");
	}

	@Override
	public RenderFlowControl validateRendererInput(IRenderer renderer, RenderFlowControl nextFlow) {
		// No per-renderer checks are made; the flow passes through unchanged and all checking
		// happens in validate.
		return nextFlow;
	}

	/**
	 * If there are product panels requiring user input, one or more product
	 * panel pages are inserted after this page, otherwise the shutdown dialog
	 * is opened and if it is confirmed the provisioning is performed.
	 */
	@Override
	public RenderFlowControl validate(RenderFlowControl nextFlow) {
	    logger.debug("->validate");
		boolean userInputRequired = false;
		Collection<IProductPanel> panels = null;

		// No invalid fixes should be presented here, except possibly in case of a CREATE_IMAGE action.
		if ((application.getContext().getAction()) != AppAction.CREATE_IMAGE) {
		    // Any IU in this collection makes the page invalid: its message lists the fixes, is
		    // also recorded as a detailed error, and the method returns before panels are fetched.
		    if (!application.getContext().getIUsWithAdminRights().isEmpty()) {
		        String errorMessage = CoreUtil.generateMessageForInvalidFixes((Set) application.getContext().getIUsWithAdminRights());
                setInvalidInput(true, errorMessage);
                CoreUtil.markDetailedError(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", errorMessage), 30);
                nextFlow = RenderFlowControl.PAGE_INVALID;
                return nextFlow;
		    }
			// A failing panel status stops the page with that status message as the reason.
			AppResponse.Panels response = application.getProductPanels();
			if (!response.getStatus().isOK()) {
				setInvalidInput(true, response.getStatus().getMessage());
				nextFlow = RenderFlowControl.PAGE_INVALID;
				return nextFlow;
			}
			panels = response.getPanels();

			// A CREATE_IMAGE action skips this whole block, so panels stays null,
			// userInputRequired stays false and the flow goes to the shutdown branch.
			if (!panels.isEmpty()) {
				userInputRequired = true;
			}
		}

		if (userInputRequired) {
			Collection<ProductPanelPage> panelPages = new ArrayList<ProductPanelPage>();
			for (IProductPanel panel : panels) {
				ProductPanelPage newPage = new ProductPanelPage(isSilent(), panel);
				newPage.setApplication(application);
				panelPages.add(newPage);
			}

			// Insert product panel pages.
			ProductPanelPage[] pagesArray = panelPages.toArray(new ProductPanelPage[panelPages.size()]);
			// The first page is inserted after this one, then each page inserts its successor and
			// the final one is marked last. For example, panels A, B and C give this, A, B, C with
			// C last. No provisioning happens on this path.
			this.insertPage(pagesArray[0]);
			for (int i = 0; i < pagesArray.length; i++) {
				if (i < pagesArray.length - 1) {
					pagesArray[i].insertPage(pagesArray[i+1]);
				} else {
					pagesArray[i].setLastPanel(true);
				}
			}
		} else {
			// The main application replaces the current one and is handed to the next page, so
			// that page works on the same instance that processes the tree.
			application = application.mainApp();

			this.getNextPage().setApplication(application);
			
			// Dialogs raised by the application while it processes are routed to this page's
			// showAppDialog, and the user's answer is returned to the application.
			application.registerDialogListener(new IFixDialogListener() {
                @Override
                public IFixDialog.Response onDialog(IFixDialog dialog) {
                    return FixTreePage2.this.showAppDialog(dialog);
                }
            });

			// OK processes the tree, CANCEL marks the page invalid without a reason, and any other
			// response marks it invalid with the improper-input message.
			IFixDialog.Response response = application.openDialogForShutdown();
			if (response == IFixDialog.Response.OK) {
				// The result is stored even when its status is not OK, so the next page can still
				// render what was processed.
				AppResponse.ProcessedTree provResponse = application.processFixTree(new NullProgressMonitor());
				data.put("data_provResponse", provResponse);
				// A failed status ends the wizard only in a silent install; otherwise nextFlow is
				// kept and the message is printed to the console.
				if(!provResponse.getStatus().isOK() && application.getContext().isSilentInstall()){
					nextFlow = RenderFlowControl.EXIT;
				}
				if(!provResponse.getStatus().isOK()){
					logger.console(provResponse.getStatus().getMessage());
				}
			} else if(response == IFixDialog.Response.CANCEL) {
				nextFlow = RenderFlowControl.PAGE_INVALID;
			} else { // NOK
				setInvalidInput(true, Messages.FixTreePage2_IMPROPER_INPUT);
				nextFlow = RenderFlowControl.PAGE_INVALID;
			}
		}

		logger.debug("<-validate");
		return nextFlow;
	}

	/**
	 * Builds the tree renderer that will display the fixes-to-provision tree.
	 * 
	 * @return The tree renderer.
	 */
	private IRenderer buildTreeRenderer() {
		logger.debug("->buildTreeRenderer");
		SelectedFixesTreeViewRender renderer = null;
		IFixTree tree = application.getContext().getResolvedTree();
		// The tree's resolved flag is passed to the renderer along with the page's provision
		// action.
		renderer = new SelectedFixesTreeViewRender(tree, provisionAction, "resolved", tree.isResolved());
		renderer.setLabel(getLabelMessage());
		
		// Readme download happens as a side effect of building the renderer, so it runs on every
		// buildPage.
		downPreInstallMessageReadmes(tree);
		
		logger.debug("<-buildTreeRenderer");
		return renderer;
	}
	
	/**
	 * Downloads the readme files for the pre-provisioning messages of the given tree.
	 */
	public void downPreInstallMessageReadmes(IFixTree tree) {
		// Collects the context, this page's provision action and the context action, and hands
		// them to CoreUtil.
		AppContext context = application.getContext();
		ProvisionAction provAction = this.provisionAction;
		AppAction action = context.getAction();
		CoreUtil.downPreInstallMessageReadmes(tree, context, provAction, action);
	}

	/**
	 * Determines and returns the string label to be displayed on top of the
	 * resolved tree.
	 * 
	 * @return The label.
	 */
	private String getLabelMessage() {
	    logger.debug("->getLabelMessage");
	    StringBuilder buffer = new StringBuilder();
		AppContext context = application.getContext();
		IFixTree tree = context.getResolvedTree();
		
		// An unresolved tree gets only the not-resolved message, with no action label or install
		// directory.
		if (!tree.isResolved()) {
		    buffer.append(Messages.FixTreePage2_NOT_RESOLVED_FIXES);
		} else {
		        // Explain the action.
		        ManualInstructionsUtil.ManualPhase preProvisioningInstruction = null;
		        AppAction action = context.getAction();
		        // The action is looked up by name in CmdLineAppAction, whose resolved label starts
		        // the text.
		        buffer.append(CmdLineAppAction.valueOf(action.toString()).getResolvedLabel());
		        if(provisionAction == ProvisionAction.INSTALL) {
		            // The pre-install note is added only for online, image and script installs
		            // whose phase is PREINSTALL.
		            if (action == AppAction.INSTALL_ONLINE || action == AppAction.INSTALL_IMAGE || action == AppAction.INSTALL_SCRIPT) {
		                    preProvisioningInstruction = ManualInstructionsUtil.getInstallPreProvisioningInstruction(tree, provisionAction);
		                    if (preProvisioningInstruction.equals(ManualInstructionsUtil.ManualPhase.PREINSTALL)) {
	                            buffer.append('\n');
	                            buffer.append(Messages.PreInstallMessage);
		                    }
		            }
		        } else if(provisionAction == ProvisionAction.UNINSTALL) {
		            if (action == AppAction.UNINSTALL) {
		                    preProvisioningInstruction = ManualInstructionsUtil.getUninstallPreProvisioningInstruction(tree,provisionAction);
		                    // Uninstall additionally requires that pre-provisioning instructions
		                    // exist before the PREUNINSTALL phase adds its note.
		                    if (ManualInstructionsUtil.hasPreProvisioningInstructions(tree,provisionAction) && preProvisioningInstruction.equals(ManualInstructionsUtil.ManualPhase.PREUNINSTALL)) {
		                            buffer.append('\n');
		                            buffer.append(Messages.PreUninstallMessage);
		                    }
		            }
		        }

				// When an install directory is set, its absolute path goes on its own line after
				// the action text.
				File installDirectory = context.getInstallDirectory();
				if (installDirectory != null) {
					buffer.append('\n');
					buffer.append(Messages.FixTreePage2_INSTALL_DIR);
					buffer.append(installDirectory.getAbsolutePath());
				}
		}
		logger.debug("<-getLabelMessage");
		return buffer.toString();
	}

}
