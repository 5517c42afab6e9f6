/*
 * Base renderer for console prompts: render prints a prompt, reads one line and passes it to
 * processInput. There the subclass's validateInput checks the line before the owning page's
 * validateRendererInput picks the next flow. The line comes from standard input, or in silent mode
 * from getScriptingReader, which replays a stored input value or a fixed answer per renderer type.
 * An invalid state set through setInvalidInput is reported at the start of the next render, and in
 * a silent install a rejected answer is logged and marked as a detailed error. setPage must be
 * called before render, since it also supplies the logger.
 */
package com.zallador.fixinstall.cmdlineinstaller.renderer;

import com.zallador.fixinstall.cmdlineinstaller.pages.IFixPage;
import com.zallador.fixinstall.cmdlineinstaller.resources.Messages;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IUserInput;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Super class for all the Renderer classes and provides some basic common
 * functionality.
 */
public abstract class AbstractRenderer implements IRenderer {

	protected String name = null;
	
	protected RenderType type = null;

	protected IRenderer nextRenderer;

	protected IRenderer previousRenderer;

	protected boolean invalidInput;

	protected String invalidReason;

	protected String inputValue;
	
	protected String defaultValue;

	protected IFixPage page;
	
    protected boolean hideInput;

	protected boolean skip = false;
	
	protected IUserInput input = null;
	
	protected IFixLogger logger = null;

	/**
	 * Constructor. This requires the RenderType parameter to determine how to
	 * perform rendering
	 */
	public AbstractRenderer(RenderType type) {
		super();
		this.type = type;
	}

	/**
	 * Returns RENDER_NEXT without reading when skipped or when the type is not INTERACTIVE;
	 * otherwise returns whatever processInput decides for the line read.
	 */
	public RenderFlowControl render() {
		
		logger.debug("->render");
		
		if (skip) {
			return RenderFlowControl.RENDER_NEXT;
		}
		// A pending invalid state is shown first, then a line is read so the user acknowledges it
		// before the prompt reappears.
		if (invalidInput) {

			if (invalidReason != null) {
				
				System.out.print(Messages.CmdLine_Invalid_Input_Msg+" "+invalidReason);
			} else {
				System.out.print(Messages.CmdLine_Invalid_Input_Msg);
			}
			System.out.println(Messages.CmdLine_Invalid_Input_Prompt);

			System.out.println();
			
			// This one reason ends the run instead of prompting again.
			if (invalidReason != null && invalidReason.equals(Messages.Use_SUMLauncher)) {
				
				return RenderFlowControl.EXIT;
			}

			BufferedReader reader = null;
            try {
	            reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
	            // The line only pauses for acknowledgement; its content is discarded.
	            reader.readLine();
            } catch (Exception ex) {
            	logger.err(getClass(), ex.getMessage(), ex);
            }
		}

		
		String renderMsg = getRenderMessage();

		// With hideInput the prompt is not printed here; the eraser thread below prints it
		// instead.
		if ( !this.hideInput ) {
            System.out.print(renderMsg);
        }
        
		if (type == RenderType.INTERACTIVE) {
			
			// interactive rendering
			String response = null;
			try {
				BufferedReader reader = null;

				// Silent pages and silent actions read a prepared answer rather than the keyboard.
				if (getPage().isSilent()
						|| page.getApplication().getContext().isSilentAction()) {
					reader = new BufferedReader(getScriptingReader());
				} else {
					reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
				}

				ConsoleEraser eraser = null;
				
                if ( this.hideInput ) {

                    // Until halted, the eraser reprints the prompt every millisecond, returning to
                    // line start and writing the prompt plus spaces, so characters typed after the
                    // prompt are overwritten on screen.
                    eraser = new ConsoleEraser( renderMsg );
                    eraser.start();
                }
                
				response = reader.readLine();
				
                if ( this.hideInput ) {
                    
                    eraser.halt();
                }   
                
			} catch (Exception ex) {
				
				logger.err(getClass(), ex.getMessage(), ex);
			}

			// A failed read or closed input becomes an empty answer, which then falls back to the
			// default like a bare Enter; a scripting reader holding one space likewise trims to
			// empty and takes the default.
			if (response == null) {
				response = "";
			}
			
			response = response.trim();
			
			if ( response.equals("") && this.defaultValue != null ) {
				response = this.defaultValue.trim();
			}
			
			// The bound input receives the final answer, after default substitution, before
			// validation runs.
			if( this.input != null ) {
				this.input.setValue(response);
			}		
			
			RenderFlowControl nextFlow = processInput(response);
			
			// Only in a silent install is a rejected answer reported here, since it cannot be
			// typed again.
			if ( nextFlow == RenderFlowControl.RENDER_INVALID && this.invalidInput 
					&& getPage().getApplication().getContext().isSilentInstall() ) {
				
				StringBuilder errorMsgToLog = new StringBuilder ( invalidReason != null ? invalidReason : Messages.CmdLine_Invalid_Input_Msg );

				if ( this.input != null ) {
					errorMsgToLog.append(Messages.AbstractRenderer_FOR_THE_INPUT).append( this.input.getName() );
				}

				logger.console("");
				
				String strErrorMessage = null;
				
				// For password inputs the input's own error message is used when present instead
				// of the generic text naming the input.
				if ( this.input != null && this.input.isPassword() ) {
					strErrorMessage = this.input.getErrorMessage();
					
					if ( strErrorMessage != null ) {
						logger.error(strErrorMessage);
					} else {
						logger.error(errorMsgToLog.toString());
					}
					
				} else {
					logger.error(errorMsgToLog.toString());
				}
								
				// The message recorded is the same one chosen for the log.
				CoreUtil.markDetailedError(new Status(IStatus.ERROR, "com.zallador.fixinstall.cmdlineinstaller", 
						strErrorMessage != null ? strErrorMessage : errorMsgToLog.toString()), -1);
			}
			
			logger.debug("<-render");
			return nextFlow;

		} else {
			logger.debug("<-render");
			return RenderFlowControl.RENDER_NEXT;
		}
	}

	public IRenderer getNextRenderer() {
		return nextRenderer;
	}

	public void setNextRenderer(IRenderer nextRenderer) {
		this.nextRenderer = nextRenderer;
	}

	public IRenderer getPreviousRenderer() {
		return previousRenderer;
	}

	public void setPreviousRenderer(IRenderer previousRenderer) {
		this.previousRenderer = previousRenderer;
	}

	public boolean isInvalidInput() {
		return invalidInput;
	}

	public void setInvalidInput(boolean invalidInput, String reason) {
		this.invalidInput = invalidInput;
		this.invalidReason = reason;
	}

	public String getInvalidInputReason() {
		return invalidReason;
	}

	public abstract String getRenderMessage();

	/**
	 * Stores the answer first, since validateInput and the page both read it through
	 * getInputValue. RENDER_INVALID is passed in as the result a subclass returns when it accepts
	 * nothing. Invalid, page-invalid and exit results stop here; any other result goes to the
	 * page, which may override it.
	 */
	public RenderFlowControl processInput(String input) {
		
		logger.debug("->processInput");
		this.inputValue = input;

		RenderFlowControl renderFlow = RenderFlowControl.RENDER_INVALID;

		// validate input associated with this renderer first
		// if successful we move to the current page as the next renderer
		// can depend on this renderer
		renderFlow = validateInput(renderFlow);
		if (renderFlow == RenderFlowControl.RENDER_INVALID
				|| renderFlow == RenderFlowControl.PAGE_INVALID
				|| renderFlow == RenderFlowControl.EXIT) {
			logger.debug("<-processInput");
			return renderFlow;
		}

		// now move onto page to decide on the next step
		renderFlow = page.validateRendererInput(this,renderFlow);
		
		logger.debug("<-processInput");
		
		return renderFlow;
	}

	public String getInputValue() {
		return inputValue;
	}

	/**
	 * Also takes the logger from the page's application; render and processInput log through it,
	 * so this must run first.
	 */
	public void setPage(IFixPage page) {
		this.page = page;
		this.logger =  page.getApplication().getLogger();
	}

	public IFixPage getPage() {
		return page;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setDefaultValue(String value) {
	    defaultValue=value;
	}
	
	public String getDefaultValue() {
	    return defaultValue;
	}

	/**
	 * Default is always valid.
	 * Subclasses could provide their own specific validation
	 */
	public RenderFlowControl validateInput(RenderFlowControl nextFlow) {
		
		return RenderFlowControl.RENDER_NEXT;
	}

	public boolean isSkip() {
		return skip;
	}

	public void setSkip(boolean skip) {
		this.skip = skip;
	}
	
    /**
     * Redraws a prompt while a hidden answer is typed; render starts it before reading and calls
     * halt after the line arrives, and the loop ends at its next check of stop.
     */
    static class ConsoleEraser extends Thread {
        boolean stop = false;
        private String msg = null;

        public ConsoleEraser(String msg) {
            this.msg = msg;
        }

        public void run() {
            while (!stop) {
                System.out.print("\r" + msg + "              \r" + msg);
                try {
                    Thread.sleep(1);
                } catch (Exception ex) {
                    System.out.println(ex.getMessage());
                }
            }
        }

        public void halt() {
            this.stop = true;
        }
    }	

    public boolean isHideInput() {
        return hideInput;
    }   
    
    public void setHideInput(boolean hideInput) {
        this.hideInput = hideInput;
    }

    public IUserInput getInput() {
		return input;
	}

	public void setInput(IUserInput input) {
		this.input = input;
	}

	/**
	 * Supplies the silent-mode answer. A stored input value wins; otherwise navigation bars, tree
	 * boxes and the fix tree views get a fixed letter by navigation type, silent action or mode,
	 * and anything unmatched gets one space, which render trims to empty so the default applies.
	 */
	protected CharArrayReader getScriptingReader() {

		if (input != null && input.getValue() != null) {
			return new CharArrayReader(input.getValue().toCharArray());
		}

		if (this instanceof NavBarRender) {
			NavBarRender navBar = (NavBarRender) this;

			if (navBar.getNavigationType().equals(
					"bidirection")) {
				return new CharArrayReader("N".toCharArray());
			} else if (navBar.getNavigationType().equals(
					"forward")) {
				return new CharArrayReader("N".toCharArray());
			} else if (navBar.getNavigationType().equals(
					"exit")) {
				return new CharArrayReader("X".toCharArray());
			}
		} else if (this instanceof TreeBoxRender) {
			// Tree box answers depend on the silent action flag rather than a mode.
			if (page.getApplication().getContext().isSilentAction()) {
				return new CharArrayReader("X".toCharArray());
			} else
				return new CharArrayReader("N".toCharArray());
		} else if (this instanceof SelectedFixesTreeViewRender) {
			SelectedFixesTreeViewRender treeView = (SelectedFixesTreeViewRender) this;
			String mode = treeView.getMode();

			if (mode.equals("resolved")) {
				return new CharArrayReader("N".toCharArray());
			} else if (mode.equals("provisioned")) {
				return new CharArrayReader("X".toCharArray());
			}
		} else if (this instanceof InstalledFixesTreeViewRender) {
			InstalledFixesTreeViewRender treeView = (InstalledFixesTreeViewRender) this;
			String mode = treeView.getMode();

			if (mode.equals("resolved")) {
				return new CharArrayReader("N".toCharArray());
			} else if (mode.equals("provisioned")) {
				return new CharArrayReader("X".toCharArray());
			}
		}
		char[] chars = new char[1];
		chars[0] = ' ';
		
		return new CharArrayReader(chars);
	}

}
