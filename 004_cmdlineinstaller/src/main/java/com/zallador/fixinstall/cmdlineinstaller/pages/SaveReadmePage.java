/*
 * Collects a directory or zip target and saves the readme files of fixTree there through
 * CoreUtil.saveReadmeFiles. A text box bound to "targetFilepath" and a back navigation bar are the
 * only renderers. On each outcome of the target prompt, and on "B", the page removes itself from
 * its previous page, so it is shown only once per insertion. setTree should be called first, as
 * fixTree is passed unchanged to the save call.
 */
package com.zallador.fixinstall.cmdlineinstaller.pages;

import com.zallador.fixinstall.cmdlineinstaller.renderer.IRenderer;
import com.zallador.fixinstall.cmdlineinstaller.renderer.NavBarRender;
import com.zallador.fixinstall.cmdlineinstaller.renderer.RenderFlowControl;
import com.zallador.fixinstall.cmdlineinstaller.renderer.TextBoxRender;
import com.zallador.fixinstall.cmdlineinstaller.resources.Messages;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixTree;

import org.eclipse.core.runtime.IStatus;

/**
 * This page is used to collect the Readme saving location.
 */
public class SaveReadmePage extends AbstractFixPage
{
	private static final String RENDERER_DIR_ZIP_TARGET = "rendered_dir_or_zip_target";

	private static final String RENDERER_NAVBAR_BACK_EXIT = "rendered_navbar_back_exit";

	// Fix tree whose readme files are saved
	IFixTree fixTree;

	public SaveReadmePage ( boolean silent )
	{
		super( silent );
	}

	@Override
	protected void buildPage()
	{
		IRenderer render = buildDirOrZipTargetRenderer();
		addRenderer( render, RENDERER_DIR_ZIP_TARGET );

		addRenderer( new NavBarRender( "backward" ), RENDERER_NAVBAR_BACK_EXIT );

	}

	@Override
	public RenderFlowControl validateRendererInput ( IRenderer renderer, RenderFlowControl nextFlow )
	{

		String strTargetDirZip = null;

		if ( renderer.getName().equals( RENDERER_DIR_ZIP_TARGET ) )
		{
			strTargetDirZip = renderer.getInputValue();
			// Trimming makes a whitespace-only answer count as empty.
			strTargetDirZip = strTargetDirZip.trim();
			// return if the input is empty
			if ( strTargetDirZip.equals( "" ) )
			{
				renderer.setInvalidInput( true, Messages.Cmdline_SaveReadme_NoTarget_mess );
				// Even an empty answer detaches the page before the renderer is re-asked with
				// RENDER_INVALID.
				getPreviousPage().removePage( this );
				nextFlow = RenderFlowControl.RENDER_INVALID;
				return nextFlow;
			}
			IStatus stat = CoreUtil.saveReadmeFiles( strTargetDirZip, application, logger, fixTree );
			if ( stat.isOK() )
			{
				// On success the message goes straight to standard output and the incoming flow is
				// passed on unchanged.
				System.out.println( Messages.Cmdline_SaveReadme_OK_mess + " " + strTargetDirZip );
				getPreviousPage().removePage( this );
				return nextFlow;
			}
			String strMess = stat.getMessage();
			System.out.println( Messages.Cmdline_SaveReadme_FAIL_mess + strTargetDirZip + " : " + strMess );
			getPreviousPage().removePage( this );
			// Only a silent install turns a failed save into an exit-code line with 40 and a
			// detailed error marked with -1; interactively the failure is printed and the flow
			// continues.
			if ( application.isSilentInstall() )
			{
				System.out.println( Messages.SET_EXIT_CODE + 40 );
				CoreUtil.markDetailedError( stat, -1 );
			}
			return nextFlow;
		}

		// Reached for the navigation bar; "B", matched case-insensitively, detaches the page and
		// goes back.
		String strInputValue = renderer.getInputValue();
		if ( strInputValue.equalsIgnoreCase( "B" ) )
		{
			getPreviousPage().removePage( this );
			nextFlow = RenderFlowControl.PAGE_PREVIOUS;
		}

		return nextFlow;
	}

	private IRenderer buildDirOrZipTargetRenderer ()
	{
		logger.debug( "->buildDirOrZipTargetRenderer" );
		TextBoxRender renderer = new TextBoxRender( false );
		renderer.setLabel( Messages.Cmdline_WhereSaveReadme_label );

		String defaultValue = application.getUserInput( "targetFilepath" ).getValue();
		String strTargetDirOrZip = CoreUtil.getDollarSagReadmeDir( application );
		// A stored path is used as the default only if it is non-blank; for example, a value of "
		// " falls back to the readme directory from CoreUtil.
		if ( defaultValue == null || defaultValue.trim().equals( "" ) )
			defaultValue = strTargetDirOrZip;
		renderer.setDefaultValue( defaultValue );
		// Binding the renderer to the "targetFilepath" input is what lets a previously entered
		// path become the default on a later build.
		renderer.setInput( application.getUserInput( "targetFilepath" ) );

		logger.debug( "<-buildDirOrZipTargetRenderer" );
		return renderer;
	}

	public void setTree ( IFixTree tree )
	{
		this.fixTree = tree;
	}

}
