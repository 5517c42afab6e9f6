/*
 * Builds the proxy settings page of the command-line installer: a numbered protocol menu followed
 * by text boxes for host, non-proxy hosts, port, user name and password. Each box reads its
 * default from the matching application user input and writes its answer back into it. buildPage
 * registers the six renderers under fixed names. validateRendererInput uses the protocol
 * renderer's name to turn a numeric answer into the option text and to leave the page when "No
 * proxy" is chosen. The onDemandActivated flag decides whether leaving goes back or forward.
 */
package com.zallador.fixinstall.cmdlineinstaller.pages;

import com.zallador.fixinstall.cmdlineinstaller.renderer.IRenderer;
import com.zallador.fixinstall.cmdlineinstaller.renderer.ListBoxRender;
import com.zallador.fixinstall.cmdlineinstaller.renderer.RenderFlowControl;
import com.zallador.fixinstall.cmdlineinstaller.renderer.TextBoxRender;
import com.zallador.fixinstall.cmdlineinstaller.resources.Messages;
import com.zallador.fixinstall.core.utils.CoreUtil;

/**
 * Class will render proxy related information.
 *
 */
public class ProxyPage extends AbstractFixPage
{
	/**
	 * Names under which buildPage registers each renderer. validateRendererInput compares
	 * renderer.getName() with the protocol name, so both places must use the same key.
	 */
	private static final String RENDER_LISTBOX_PROXYPROTOCOL = "RENDER_LISTBOX_PROXYPROTOCOL";
	private static final String RENDER_TEXTBOX_PROXYHOST = "RENDER_TEXTBOX_PROXYHOST";
	private static final String RENDER_TEXTBOX_NONPROXYHOST = "RENDER_TEXTBOX_NONPROXYHOST";
	private static final String RENDER_TEXTBOX_PROXYPORT = "RENDER_TEXTBOX_PROXYPORT";
	private static final String RENDER_TEXTBOX_PROXYUSER = "RENDER_TEXTBOX_PROXYUSER";
	private static final String RENDER_TEXTBOX_PROXYPWD = "RENDER_TEXTBOX_PROXYPWD";
	/**
	 * Starts false and can only be set to true, by setOnDemandActivated; nothing here clears it.
	 */
	boolean onDemandActivated = false;

	/**
	 * Class Constructor.
	 *
	 * @param silent , true if session mode is silent.
	 */
	public ProxyPage(boolean silent)
	{
		super(silent);
	}
	
	public void buildPage()
	{
		logger.debug("->buildPage");
		addRenderer(buildProxyProtocolRenderer(), RENDER_LISTBOX_PROXYPROTOCOL);
		addRenderer(buildProxyHostRenderer(), RENDER_TEXTBOX_PROXYHOST);
		addRenderer(buildNonProxyHostsRenderer(), RENDER_TEXTBOX_NONPROXYHOST);
		addRenderer(buildProxyPortRenderer(), RENDER_TEXTBOX_PROXYPORT);
		addRenderer(buildProxyUsernameRenderer(), RENDER_TEXTBOX_PROXYUSER);
		addRenderer(buildProxyPwdRenderer(), RENDER_TEXTBOX_PROXYPWD);
		logger.debug("<-buildPage");		
	}
	
	/**
	 * Method used to validate proxy protocol renderer inputs.
	 */
	public RenderFlowControl validateRendererInput(IRenderer renderer, RenderFlowControl nextFlow)
	{
		// Only the protocol menu gets page-level handling; every other renderer's flow is returned
		// unchanged.
		if (renderer.getName().equals(RENDER_LISTBOX_PROXYPROTOCOL))
		{
			ListBoxRender listbox = (ListBoxRender) renderer;
			String value = null;
			// A numeric answer such as "2" is replaced by its option text ("HTTP") and written
			// back into the user input. The stored proxyProtocol then holds a name rather than a
			// menu number, which getIndexByName can look up on the next build.
			if (CoreUtil.isNumeric(renderer.getInputValue()))
			{
				value = listbox.getOptionNameById(renderer.getInputValue());
			}
			else
			{
				value = renderer.getInputValue();
			}
			renderer.getInput().setValue(value);
			// Choosing "No proxy" returns a page-level flow in place of nextFlow. The exact
			// comparison works because validateInput accepts typed names only when they equal an
			// option exactly.
			if (value.equals("No proxy"))
			{
				// When activated on demand, go back to the previous page instead of moving on.
				if (isOnDemandActivated())
				{
					return RenderFlowControl.PAGE_PREVIOUS;
				}
				else
				{
					return RenderFlowControl.PAGE_NEXT;
				}
			}
		}
		return nextFlow;
	}

	private IRenderer buildProxyProtocolRenderer()
	{
		logger.debug("->buildProxyProtocolRenderer");
		ProxyListBox renderer = new ProxyListBox();
		renderer.setLabel(Messages.CmdLine_Proxy_Protocol_Label);
		renderer.setOptions(new String[]
				{ "No proxy", "HTTP", "SOCKS" });
		// The stored protocol name picks the default. When it is not among the options, the
		// default falls back to "1", the number printed beside "No proxy".
		String defaultValue = application.getUserInput("proxyProtocol").getValue();
		int defaultIndex = renderer.getIndexByName(defaultValue);
		if (defaultIndex == -1)
		{
			defaultIndex = 1;
		}
		renderer.setDefaultValue(String.valueOf(defaultIndex));
		renderer.setInput(getApplication().getUserInput("proxyProtocol"));
		logger.debug("<-buildProxyProtocolRenderer");
		return renderer;
	}

	private IRenderer buildProxyHostRenderer()
	{
		return generateRenderer(Messages.CmdLine_Proxy_Host_Label, "proxyHost");
	}
	
	private IRenderer buildNonProxyHostsRenderer()
	{
		return generateRenderer(Messages.CmdLine_Non_Proxy_Host_Label, "nonProxyHost");
	}
	
	private IRenderer buildProxyPortRenderer()
	{
		return generateRenderer(Messages.CmdLine_Proxy_Port_Label, "proxyPort");
	}
	
	private IRenderer buildProxyUsernameRenderer()
	{
		TextBoxRender renderer = generateRenderer(Messages.CmdLine_Proxy_User_Label, "proxyUsername");
		// Only the user name and password boxes are set to allow a null answer.
		renderer.setAllowNull(true);
		return renderer;
	}
	
	private IRenderer buildProxyPwdRenderer()
	{
		TextBoxRender renderer = generateRenderer(Messages.CmdLine_Proxy_Pwd_Label, "proxyPassword");
		renderer.setAllowNull(true);
		return renderer;
	}

	/**
	 * Shared builder for the plain text boxes. The same user input supplies the default and
	 * receives the answer, so revisiting the page shows what was last entered.
	 */
	private TextBoxRender generateRenderer(String label, String userInput)
	{
		logger.debug("Generating renderer with label '{}' and user input '{}'.", label, userInput);
		TextBoxRender renderer = new TextBoxRender();
		renderer.setLabel(label);
		renderer.setDefaultValue(application.getUserInput(userInput).getValue());
		renderer.setInput(getApplication().getUserInput(userInput));
		logger.debug("Generated renderer with label '{}' and user input '{}'.", label, userInput);
		return renderer;
	}

	/**
	 * Class extends ListBoxRender renderer. Customized the renderer as per proxy related information requirements.
	 *
	 */
	class ProxyListBox extends ListBoxRender
	{
		/**
		 * This method is used to get render message to display the content on console.
		 */
		@Override
		public String getRenderMessage()
		{
			// Prints blank lines, the label and the options numbered from 1 ("1) No proxy", "2)
			// HTTP", "3) SOCKS"). Then come the back/exit hint and the prompt, followed by the
			// default in brackets such as "[1]?" when the default is not blank.
			StringBuilder buf = new StringBuilder(18);
			buf.append("\n\n").append(label).append('\n').append('\n');

			for (int i = 0; i < optionsName.length; i++)
				buf.append(i + 1).append(") ").append(optionsName[i]).append('\n');
			buf.append("\n\n").append(Messages.CmdLine_Navigation_Back_Exit_Prompt).append("\n\n").append(Messages.CmdLine_ListBox_Prompt);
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

			// For non-numeric answers, X and B match in either case, but option names must match
			// exactly: "HTTP" passes and "http" is marked invalid.
			if (!CoreUtil.isNumeric(value))
			{
				if ("X".equalsIgnoreCase(value))
					return RenderFlowControl.EXIT;
				if ("B".equalsIgnoreCase(value))
				{
					ProxyPage.this.getPreviousPage().removePage(page);
					return RenderFlowControl.PAGE_PREVIOUS;
				}
				boolean invalid = true;
				for (int i = 0; i < optionsName.length; i++)
				{
					if (value.equals(optionsName[i]))
					{
						invalid = false;
						break;
					}
				}
				if (!invalid)
				{
					logger.debug("<-validateInput");
					return RenderFlowControl.RENDER_NEXT;
				}
				setInvalidInput(true, null);
			}
			else
			{
				int selectedIndex = Integer.parseInt(value);
				// Accepted numbers run from 1 to the option count, matching the printed numbering.
				// With three options, "3" passes while "0" or "4" is flagged invalid.
				if (selectedIndex <= 0 || selectedIndex > optionsName.length)
					setInvalidInput(true, null);
				else
				{
					logger.debug("<-validateInput");
					return RenderFlowControl.RENDER_NEXT;
				}
			}
			// An invalid answer returns the caller's renderFlow unchanged. The failure is recorded
			// only through setInvalidInput, with no custom message.
			logger.debug("<-validateInput");
			return renderFlow;
		}
	}
	
	/**
	 * After this call, choosing "No proxy" returns PAGE_PREVIOUS instead of PAGE_NEXT.
	 */
	public void setOnDemandActivated()
	{
		this.onDemandActivated = true;
	}
	
	private boolean isOnDemandActivated(){
		return this.onDemandActivated;
	}
}
