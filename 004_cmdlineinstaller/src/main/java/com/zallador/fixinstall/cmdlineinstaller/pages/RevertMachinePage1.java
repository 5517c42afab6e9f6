/*
 * Shows the revert sessions as a numbered menu and stores the one the user picks as the
 * "selectedSession" session parameter, which the later revert pages read. SessionListBox, the only
 * renderer, reloads the list into the page's sessions field each time its message is built.
 * validateInput then checks the typed number against that same array, so rendering must come
 * before validation. The page adds no checks of its own and passes every flow through.
 */
package com.zallador.fixinstall.cmdlineinstaller.pages;

import com.zallador.fixinstall.cmdlineinstaller.Constants;
import com.zallador.fixinstall.cmdlineinstaller.renderer.AbstractRenderer;
import com.zallador.fixinstall.cmdlineinstaller.renderer.IRenderer;
import com.zallador.fixinstall.cmdlineinstaller.renderer.RenderFlowControl;
import com.zallador.fixinstall.cmdlineinstaller.renderer.RenderType;
import com.zallador.fixinstall.cmdlineinstaller.resources.Messages;
import com.zallador.fixinstall.core.revert.Session;
import com.zallador.fixinstall.core.utils.CoreUtil;

import java.time.format.DateTimeFormatter;

import org.eclipse.core.runtime.NullProgressMonitor;

public class RevertMachinePage1 extends AbstractFixPage
{
	/**
	 * Filled by SessionListBox.getAllSession on every rendering. Null or empty means no sessions
	 * were reported, and the menu then shows the no-session text.
	 */
	private Session[] sessions;
	private static final String RENDER_LISTBOX_SESSIONS = Messages.TimeMachinePage_LISTBOX_SESSIONS;
	/**
	 * Dates print as year-month-day followed by 24-hour time to the minute.
	 */
	private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

	public RevertMachinePage1(boolean silent)
	{
		super(silent);
	}

	@Override
	public void buildPage()
	{
		logger.debug("->buildPage");
		addRenderer(buildTimeMachineSessionRenderer(), RENDER_LISTBOX_SESSIONS);
		logger.debug("<-buildPage");

	}

	public RenderFlowControl validateRendererInput(IRenderer renderer, RenderFlowControl nextFlow)
	{
		return nextFlow;
	}
	
	private IRenderer buildTimeMachineSessionRenderer()
	{
		logger.debug("->buildTimeMachineSessionRenderer");
		SessionListBox renderer = new SessionListBox();
		logger.debug("<-buildTimeMachineSessionRenderer");
		return renderer;
	}

	/**
	 * Renderer that lists the available revert sessions for selection.
	 *
	 */
	class SessionListBox extends AbstractRenderer
	{
		private static final String CURRENT_SESSION = "Current state";
		private static final String NOT_REVERTABLE = "(Not revertable)";
		protected Session[] sessionName = null;
		private String label = null;

		public SessionListBox()
		{
			super(RenderType.INTERACTIVE);
		}

		private void setOptions(Session[] sessions)
		{
			this.sessionName = sessions.clone();
		}

		/**
		 * This method is used to get render message to display the content on console.
		 */
		@Override
		public String getRenderMessage()
		{
			// Refreshing first makes the menu and the later number check use the same list.
			getAllSession();
			StringBuilder buf = new StringBuilder();
			int i = 1;
			if (sessions == null || sessions.length == 0)
			{
				label = Messages.Cmdline_NO_SESSION;
				buf.append(Constants.NEW_LINE).append(label).append(Constants.NEW_LINE);
			}

			else
			{
				label = Messages.Cmdline_TimeMachine_Header_Label;
				buf.append(Constants.NEW_LINE).append(label).append(Constants.NEW_LINE);
				setOptions(sessions);
				// Entry 1 is always "Current state" and stands for sessions[0]; entries 2 to n
				// show the dates of sessions[1] to sessions[n-1]. With three sessions, the loop
				// runs for i = 1 and i = 2, printing "2)" for sessions[1] and "3)" for
				// sessions[2]. Any session whose isAvailable() is false gets the not-revertable
				// suffix.
				buf.append(i).append(") ").append(CURRENT_SESSION).append(Constants.NEW_LINE);
				while (i < sessions.length)
				{
					buf.append(i += 1).append(") ").append(sessions[i - 1].getDate().format(formatter));
					if (!sessions[i - 1].isAvailable())
						buf.append(" ").append(NOT_REVERTABLE);
					buf.append(Constants.NEW_LINE);
				}

			}

			buf.append(Constants.NEW_LINE).append(Messages.CmdLine_Navigation_Back_Exit_Prompt).append(Constants.NEW_LINE);
			buf.append(Constants.NEW_LINE).append(Messages.CmdLine_ListBox_Prompt);
			if (getDefaultValue() != null && !getDefaultValue().trim().equals(""))
				buf.append('[').append(getDefaultValue()).append("]?");
			return buf.toString();
		}

		/**
		 * Method used to validate the List Box renderer inputs.
		 * @param renderFlow , RenderFlowControl object
		 * @return class RenderFlowControl
		 */
		@Override
		public RenderFlowControl validateInput(RenderFlowControl renderFlow)
		{
			logger.debug("->validateInput");
			String value = getInputValue();

			if (CoreUtil.isNumeric(value))
			{
				int selectedIndex = Integer.parseInt(value);
				// Valid numbers run from 1 to sessions.length, mirroring the printed numbering,
				// and "1" selects sessions[0], the current state. Anything else, including any
				// number when no sessions exist, gets the invalid-input message and
				// RENDER_INVALID.
				if (sessions == null || selectedIndex <= 0 || selectedIndex > sessions.length)
				{
					setInvalidInput(true, Messages.CmdLine_Invalid_Input_Msg);
					return RenderFlowControl.RENDER_INVALID;
				}
				else
				{
					Session currSession = sessions[selectedIndex - 1];
					application.setSessionParam("selectedSession", currSession);
					logger.debug("<-validateInput");
					return RenderFlowControl.RENDER_NEXT;
				}
			}
			else if ("X".equalsIgnoreCase(value))
			{
				return RenderFlowControl.EXIT;
			}
			else if ("B".equalsIgnoreCase(value))
			{
				RevertMachinePage1.this.getPreviousPage().removePage(page);
				return RenderFlowControl.PAGE_PREVIOUS;
			}
			else
			{
				setInvalidInput(true, Messages.CmdLine_Invalid_Input_Msg);
				return RenderFlowControl.RENDER_INVALID;
			}
		}

		/**
		 * Method used to get all available session.
		 */
		private void getAllSession()
		{
			// The returned tree is discarded; only the "availableSessions" session parameter is
			// read afterwards.
			application.getFixTree(new NullProgressMonitor());
			sessions = (Session[]) application.getSessionParam("availableSessions");
		}
	}
}
