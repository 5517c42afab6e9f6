/*
 * Runs the final confirm-and-revert step of a command-line revert. buildPage reads the selected
 * session and the "imageFile" user input, then registers two renderers: a Y/N confirmation and an
 * image-path prompt. validateRendererInput asks the context whether a tree still needs an image.
 * If one does, the image prompt is shown; if none does, runProcessFixTreeWorker runs. The worker
 * checks admin rights and product panels, then either chains panel pages or asks the shutdown
 * dialog before startRevert processes the tree and prints the outcome. The tree field is shared
 * with the image renderer through getTree.
 */
package com.zallador.fixinstall.cmdlineinstaller.pages;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.AppResponse;
import com.zallador.fixinstall.cmdlineinstaller.Constants;
import com.zallador.fixinstall.cmdlineinstaller.renderer.IRenderer;
import com.zallador.fixinstall.cmdlineinstaller.renderer.RenderFlowControl;
import com.zallador.fixinstall.cmdlineinstaller.renderer.RevertResultRender;
import com.zallador.fixinstall.cmdlineinstaller.renderer.TextBoxRender;
import com.zallador.fixinstall.cmdlineinstaller.resources.Messages;
import com.zallador.fixinstall.core.revert.Session;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixApplication;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IFixEntryNode;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IFixTree;
import com.zallador.fixinstall.framework.IProductPanel;
import com.zallador.fixinstall.framework.IUserInput;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.function.Supplier;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public class RevertMachinePage4 extends AbstractFixPage
{
	/**
	 * Both constants double as renderer names, and validateRendererInput dispatches on them by
	 * string equality.
	 */
	private static final String RENDER_CONFIRM_DELETE = Messages.TimeMachinePage_CONFIRM_DELETE;

	private static final String RENDER_IMAGE = Messages.TimeMachinePage_IMAGE_PATH;

	AppResponse.ProcessedTree provResponse;

	/**
	 * Holds the last require-image tree read from the context; the image renderer reads it lazily
	 * through getTree when it draws.
	 */
	private IFixTree tree;

	private Session selectedSession;

	private IUserInput imageUserInput;

	public RevertMachinePage4 ( boolean silent )
	{
		super( silent );
	}

	@Override
	public void buildPage()
	{
		logger.debug( "->buildPage" );
		// The session must be read before the renderers are built because the confirmation label
		// binds it.
		selectedSession = (Session) application.getSessionParam( "selectedSession" );
		imageUserInput = application.getUserInput( "imageFile" );

		// The confirmation is registered first so it is asked before the image prompt, whose skip
		// flag is decided later in validateRendererInput.
		addRenderer( buildConfirmToRevertRenderer(), RENDER_CONFIRM_DELETE );
		addRenderer( buildImageToRevertRenderer(), RENDER_IMAGE );

		logger.debug( "<-buildPage" );
	}

	@Override
	public RenderFlowControl validateRendererInput ( IRenderer renderer, RenderFlowControl nextFlow )
	{
		logger.debug( "->validateRendererInput" );

		if ( renderer.getName().equals( RENDER_CONFIRM_DELETE ) )
		{
			logger.debug( "->validateRendererInput" + RENDER_CONFIRM_DELETE );
			String userInput = renderer.getInputValue();

			// Answers are matched case-insensitively: "Y" continues, "N" exits, and anything else
			// marks the whole page invalid.
			if ( userInput.equalsIgnoreCase( "Y" ) )
			{
				tree = application.getContext().getRevertRequireImageTree();
				if ( tree != null )
				{
					getRenderer( RENDER_IMAGE ).setSkip( false );
					nextFlow = RenderFlowControl.RENDER_NEXT;
					// The index is refreshed so the tree printed by the image renderer's
					// customOutput reflects its current nodes.
					tree.refreshIndex();
				}
				else
				{
					getRenderer( RENDER_IMAGE ).setSkip( true );
					nextFlow = runProcessFixTreeWorker();
				}
			}

			else if ( userInput.equalsIgnoreCase( "N" ) )
				nextFlow = RenderFlowControl.EXIT;

			else
				nextFlow = RenderFlowControl.PAGE_INVALID;

		}

		if ( renderer.getName().equals( RENDER_IMAGE ) )
		{
			logger.debug( "->validateRendererInput" + RENDER_IMAGE );
			String userInput = renderer.getInputValue();
			// The exit and home shortcuts are tested before the text is stored, so "X" or "H"
			// never reaches the imageFile input.
			if ( "X".equalsIgnoreCase( userInput ) ) { return RenderFlowControl.EXIT; }
			if ( "H".equalsIgnoreCase( userInput ) ) { return RenderFlowControl.PAGE_HOME; }

			imageUserInput.setValue( userInput );
			// The action is switched to INSTALL_IMAGE only for the duration of validateUserInputs,
			// so the image input is validated, then set back to REVERT for the rest of the flow.
			application.getContext().setAction( AppAction.INSTALL_IMAGE );
			AppResponse resp = application.validateUserInputs();
			application.getContext().setAction( AppAction.REVERT );
			if ( !resp.getStatus().isOK() )
			{
				logger.debug( "->validate validateUserInputs status = " + resp );
				nextFlow = RenderFlowControl.RENDER_INVALID;
				logger.console( resp.getStatus().getMessage() );
				logger.debug( "<-validate validateUserInputs" );
			}
			else
			{
				// After a valid image the tree is re-resolved and the context queried again; if an
				// image is still required, RENDER_INVALID re-asks this prompt with the refreshed
				// tree, otherwise the prompt is skipped and the worker runs.
				application.resolveFixTree();

				tree = application.getContext().getRevertRequireImageTree();
				if ( tree != null )
				{
					tree.refreshIndex();
					getRenderer( RENDER_IMAGE ).setSkip( false );
					nextFlow = RenderFlowControl.RENDER_INVALID;
				}
				else
				{
					getRenderer( RENDER_IMAGE ).setSkip( true );
					nextFlow = runProcessFixTreeWorker();
				}

			}
		}

		logger.debug( "<-validateRendererInput" );
		return nextFlow;
	}

	/**
	 * Static so it needs only a logger and the application; it always returns EXIT whether
	 * processing failed or not.
	 */
	public static RenderFlowControl startRevert ( IFixLogger logger, IFixApplication application )
	{
		logger.debug( "->startRevert" );

		AppResponse.ProcessedTree provResponse = application.processFixTree( new NullProgressMonitor() );
		Session selectedSession = (Session) application.getSessionParam( "selectedSession" );

		IFixTree tree = provResponse.getFixTree();

		// On a non-OK status only the status message and a fixed error line are printed; the tree
		// is not read in that branch.
		if ( !provResponse.getStatus().isOK() )
		{
			logger.console( provResponse.getStatus().getMessage() );
			logger.console( "Critical Error!" );
		}
		else
		{

			tree.refreshIndex();
			// Success requires every IFixEntryNode's provision result to be OK; other node types
			// are filtered out, and a tree with no entry nodes counts as success because allMatch
			// on an empty stream is true.
			boolean res = tree.getIndexedNodes().stream().filter( IFixEntryNode.class::isInstance ).map( IFixEntryNode.class::cast )
					.map( IFixEntryNode::getProvisionResult ).allMatch( IStatus::isOK );
			// The failure label also binds the log location from CoreUtil so the user can find
			// details.
			String label = res ? NLS.bind( Messages.Cmdline_TimeMachine_Successfull_Final_Revert_Label, new Object[] { selectedSession } )
					: NLS.bind( Messages.Cmdline_TimeMachine_Fail_Final_Revert_Label, new Object[] { selectedSession, CoreUtil.getSumLogLocation() } );

			logger.console( Constants.NEW_LINE + label );
			logger.console( Constants.NEW_LINE + tree.toFormattedString() );
		}

		logger.debug( "<-startRevert" );
		return RenderFlowControl.EXIT;

	}

	private IRenderer buildConfirmToRevertRenderer ()
	{
		logger.debug( "->buildConfirmToRevertRenderer" );
		RevertResultRender renderer = new RevertResultRender();
		renderer.setLabel( NLS.bind( Messages.Cmdline_Revertconfirm_Label, new Object[] { selectedSession } ) );
		String defaultValue = "N";
		renderer.setDefaultValue( defaultValue );
		logger.debug( "<-buildConfirmToRevertRenderer" );
		return renderer;
	}

	private IRenderer buildImageToRevertRenderer ()
	{
		logger.debug( "->buildConfirmToRevertRenderer" );
		// Passing this::getTree rather than the tree itself lets the renderer see later
		// reassignments of the tree field.
		RevertTextBoxRenderer renderer = new RevertTextBoxRenderer( Messages.Cmdline_TimeMachine_Image_label, this::getTree, imageUserInput );

		// The label advertises the home and exit shortcuts that validateRendererInput handles as
		// "H" and "X".
		String label = Messages.HomePrompt + Messages.CmdLine_Navigation_Just_Exit_Prompt + Constants.NEW_LINE + Messages.Cmdline_Imagefile_Label;
		renderer.setLabel( label );

		String defaultValue = imageUserInput.getValue();
		renderer.setDefaultValue( defaultValue );

		logger.debug( "<-buildImageFileRenderer" );
		return renderer;
	}

	/**
	 * Text box that prints a custom label, a blank line and the formatted tree before the prompt.
	 * It needs a non-null tree from the supplier whenever it renders, which holds because it is
	 * unskipped only after a non-null tree is stored.
	 */
	private static class RevertTextBoxRenderer extends TextBoxRender
	{
		private String customLabel;

		private Supplier<IFixTree> treeSupplier;

		private IUserInput imageInput;

		public RevertTextBoxRenderer ( String customLabel, Supplier<IFixTree> treeSupplier, IUserInput imageInput )
		{
			this.customLabel = customLabel;
			this.treeSupplier = treeSupplier;
			this.imageInput = imageInput;
		}

		@Override
		public String customOutput ()
		{
			StringBuilder buf = new StringBuilder();
			buf.append( customLabel ).append( Constants.NEW_LINE );
			buf.append( Constants.NEW_LINE );
			buf.append( treeSupplier.get().toFormattedString() );
			buf.append( Constants.NEW_LINE );
			return buf.toString();
		}

		@Override
		public String getDefaultValue ()
		{
			// Read live from the input so the prompt's default follows the last path stored by
			// validateRendererInput.
			return imageInput.getValue();
		}

	}

	public IFixTree getTree ()
	{
		return tree;
	}

	/**
	 * Starts from RENDER_NEXT, which is returned when product panels are queued as further pages.
	 */
	private RenderFlowControl runProcessFixTreeWorker ()
	{
		logger.debug( "->validate" );
		RenderFlowControl nextFlow = RenderFlowControl.RENDER_NEXT;
		boolean userInputRequired = false;

		Collection<IProductPanel> panels = null;

		// If an IU is missing admin rights, display an error
		if ( application.getContext().getAction() != AppAction.CREATE_IMAGE )
		{
			// Any fix needing admin rights stops the flow: the message is shown, marked as a
			// detailed error with code 30, and the page is invalidated.
			if ( !application.getContext().getIUsWithAdminRights().isEmpty() )
			{
				String errorMessage = CoreUtil.generateMessageForInvalidFixes( (Set) application.getContext().getIUsWithAdminRights() );
				setInvalidInput( true, errorMessage );
				CoreUtil.markDetailedError( new Status( IStatus.ERROR, "com.zallador.fixinstall.cmdlineinstaller", errorMessage ), 30 );
				nextFlow = RenderFlowControl.PAGE_INVALID;
				return nextFlow;
			}
			AppResponse.Panels response = application.getProductPanels();

			if ( !response.getStatus().isOK() )
			{
				setInvalidInput( true, response.getStatus().getMessage() );
				nextFlow = RenderFlowControl.PAGE_INVALID;
				return nextFlow;
			}
			panels = response.getPanels();
			// Should not display panels if no panels are there.
			if ( !panels.isEmpty() )
				userInputRequired = true;
		}
		if ( userInputRequired )
		{
			Collection<ProductPanelPage> panelPages = new ArrayList<ProductPanelPage>();

			for ( IProductPanel panel : panels )
			{
				ProductPanelPage newPage = new ProductPanelPage( this.isSilent(), panel );
				newPage.setApplication( application );
				panelPages.add( newPage );
			}

			ProductPanelPage[] pagesArray = panelPages.toArray( new ProductPanelPage[panelPages.size()] );
			// pagesArray[0] exists because panels was non-empty. The first panel page is inserted
			// after this page, each page inserts its successor, and only the last is flagged with
			// setLastPanel.
			insertPage( pagesArray[0] );

			for ( int i = 0; i < pagesArray.length; i++ )
			{
				if ( i < pagesArray.length - 1 )
				{
					pagesArray[i].insertPage( pagesArray[i + 1] );
				}
				else
				{
					pagesArray[i].setLastPanel( true );
				}
			}

		}
		else
		{
			getNextPage().setApplication( application );
			// Application dialogs are routed to this page's showAppDialog before the shutdown
			// dialog opens. OK starts the revert, CANCEL invalidates the page, and any other
			// response shows the improper-input message.
			application.registerDialogListener( dialog -> super.showAppDialog( dialog ) );
			IFixDialog.Response dialogResponse = application.openDialogForShutdown();
			if ( dialogResponse == IFixDialog.Response.OK )
			{
				nextFlow = startRevert( logger, application );
			}
			else if ( dialogResponse == IFixDialog.Response.CANCEL )
			{
				nextFlow = RenderFlowControl.PAGE_INVALID;
			}
			else
			{
				setInvalidInput( true, Messages.FixTreePage2_IMPROPER_INPUT );
				nextFlow = RenderFlowControl.PAGE_INVALID;
			}

		}

		logger.debug( "<-validate" );
		return nextFlow;

	}

}
