/*
 * Asks whether to update the installer itself, using one checkbox bound to the "updateConfirm"
 * input with default "Y". On validation the application first checks the confirmation. A "Y"
 * answer then runs updateSUM, and any other answer loads the fix tree instead. A successful
 * self-update exits the command line, a failed operation is logged and invalidates the page, and
 * otherwise the incoming flow passes on.
 */
package com.zallador.fixinstall.cmdlineinstaller.pages;

import com.zallador.fixinstall.app.AppResponse;
import com.zallador.fixinstall.cmdlineinstaller.renderer.CheckBoxRender;
import com.zallador.fixinstall.cmdlineinstaller.renderer.IRenderer;
import com.zallador.fixinstall.cmdlineinstaller.renderer.RenderFlowControl;
import com.zallador.fixinstall.cmdlineinstaller.resources.Messages;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Constructs the page for SUM update.
 */
public class SelfUpdatePage extends AbstractFixPage
{

	/**
	 * Doubles as the renderer name that validateRendererInput matches.
	 */
	public static final String RENDER_CHECKBOX_SELFUPDATE_CONFIRM = "script_selfupdate_confirm"; //$NON-NLS-1$

	/**
	 * Constructs an instance of SelfUpdatePage.
	 * 
	 * @param isSilent
	 *            - mode of invocation
	 */
	public SelfUpdatePage ( boolean isSilent )
	{
		super( isSilent );
	}

	@Override
	protected void buildPage ()
	{
		logger.debug( "->buildPage" );
		addRenderer( buildSelfUpdateCheckBoxRenderer(), RENDER_CHECKBOX_SELFUPDATE_CONFIRM );
		logger.debug( "<-buildPage" );
	}

	@Override
	public RenderFlowControl validateRendererInput ( IRenderer renderer, RenderFlowControl nextFlow )
	{
		logger.debug( "->validateRendererInput" );
		if ( renderer.getName().equals( RENDER_CHECKBOX_SELFUPDATE_CONFIRM ) )
		{
			// The application validates the confirmation before its value is read; a non-OK status
			// re-asks the checkbox.
			IStatus status = application.validateUpdateConfirmation().getStatus();
			if ( !status.isOK() )
			{
				nextFlow = RenderFlowControl.RENDER_INVALID;
				return nextFlow;
			}
			String value = renderer.getInput().getValue();
			boolean skipSumUpdate = false;

			AppResponse response = null;
			// Only "Y", matched case-insensitively, requests the update; "N" or any other value
			// skips it.
			if ( value.equalsIgnoreCase( "Y" ) )
			{
				skipSumUpdate = false;
			}
			else
			{
				// Skip Self Update
				skipSumUpdate = true;
			}
			response = performAppOperations( skipSumUpdate );
			// Exit needs both an OK status and a SelfUpdate response; an OK fix-tree response
			// falls through to the incoming flow.
			if ( (response instanceof AppResponse.SelfUpdate) && response.getStatus().isOK() )
			{
				// SUM was updated; leave the command line
				nextFlow = RenderFlowControl.EXIT;
				return nextFlow;
			}
			else
				if ( (response != null) && !response.getStatus().isOK() )
				{
					// The status exception is logged with the message before the page is marked
					// invalid.
					logger.error( response.getStatus().getMessage(), response.getStatus().getException() );
					nextFlow = RenderFlowControl.PAGE_INVALID;
					return nextFlow;
				}

		}

		// Done. Pass the control to the next page.
		logger.debug( "<-validateRendererInput" );
		return nextFlow;
	}

	private IRenderer buildSelfUpdateCheckBoxRenderer ()
	{
		logger.debug( "->buildSelfUpdateCheckBoxRenderer" );
		CheckBoxRender renderer = new CheckBoxRender();
		renderer.setLabel( Messages.CmdLine_SelfUpdate_Prompt );
		renderer.setDefaultValue( "Y" );

		renderer.setInput( getApplication().getUserInput( "updateConfirm" ) );

		logger.debug( "<-buildSelfUpdateCheckBoxRenderer" );
		return renderer;
	}

	/**
	 * Both branches use a NullProgressMonitor, so no progress is reported while the update or
	 * fix-tree load runs.
	 */
	private AppResponse performAppOperations ( boolean skipSUMUpdate )
	{
		AppResponse response = null;
		if ( !skipSUMUpdate )
		{
			response = application.updateSUM( new NullProgressMonitor() );
		}
		else
		{
			response = application.getFixTree( new NullProgressMonitor() );
		}

		return response;
	}

}
