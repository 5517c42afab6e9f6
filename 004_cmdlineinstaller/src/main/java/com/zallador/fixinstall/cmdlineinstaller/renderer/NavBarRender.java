/*
 * Renders a one-line navigation prompt for the interactive command-line installer and turns the
 * user's one-letter answer into a RenderFlowControl step. The navigation type string given to the
 * constructor drives three parallel if-chains: one picks the default answer, one the prompt text
 * and one the accepted letters, so all three must be kept in step when a type is added. Each
 * prompt is Messages.HomePrompt followed by a type-specific navigation prompt. The static getters
 * are also called by other renderers that append a navigation line to their own output.
 */
package com.zallador.fixinstall.cmdlineinstaller.renderer;

import com.zallador.fixinstall.cmdlineinstaller.resources.Messages;

public class NavBarRender extends AbstractRenderer {
	/**
	 * Navigation type keys, compared with equals in the constructor, getRenderMessage and
	 * validateInput; a string matching none of them gets no default from the constructor, an empty
	 * prompt and no accepted letters.
	 */
	public static final String TYPE_BIDIRECTIONAL="bidirection";
	public static final String TYPE_FORWARD="forward";
	public static final String TYPE_BACKWARD="backward";
	public static final String TYPE_ERROR="error";
	public static final String TYPE_EXIT= "exit";
	/**
	 * Unlike bidirection, N and B here yield RENDER_NEXT and RENDER_BACK instead of the page-level
	 * PAGE_NEXT and PAGE_PREVIOUS.
	 */
	public static final String TYPE_BIDIR_SAME_PAGE= "samepage"; 
	/**
	 * Mixed case: N yields PAGE_NEXT while B yields RENDER_BACK.
	 */
	public static final String TYPE_BACKSAMEPAGE_FORWARDNEXTPAGE= "backsamepageforwardnextpage"; 
	public static final String TYPE_EXIT_OR_HOME= "exitHome"; 
	/**
	 * The only type that accepts M, which is also its default and yields RENDER_VALID.
	 */
	public static final String TYPE_MORE_BACK= "more_back_exit"; 
	
	/**
	 * Can be replaced through setNavigationType after construction, which changes the prompt and
	 * the accepted letters but not the default answer set by the constructor.
	 */
	String navigationType;
	public NavBarRender(String navigationType) {
		super(RenderType.INTERACTIVE);
		this.navigationType=navigationType;
		if(navigationType.equals(TYPE_BIDIRECTIONAL)){
			setDefaultValue("N");
		}else if(navigationType.equals(TYPE_FORWARD)){
			setDefaultValue("N");
		}else if(navigationType.equals(TYPE_BACKWARD)){
			setDefaultValue("B");
		}else if(navigationType.equals(TYPE_MORE_BACK)){
			setDefaultValue("M");
		}else if(navigationType.equals(TYPE_EXIT)){
			setDefaultValue("X");
		}else if(navigationType.equals(TYPE_BIDIR_SAME_PAGE)){
			setDefaultValue("N");
		}else if(navigationType.equals(TYPE_BACKSAMEPAGE_FORWARDNEXTPAGE)){
			setDefaultValue("N");
		}else if(navigationType.equals(TYPE_EXIT_OR_HOME)){
			setDefaultValue("X");
		}
	}
	/**
	 * Bidirection, samepage and backsamepageforwardnextpage share the bi-direction prompt, and
	 * exit and exitHome share the exit prompt, so only the accepted letters tell these types
	 * apart.
	 */
	@Override
	public String getRenderMessage() {
		if(navigationType.equals(TYPE_BIDIRECTIONAL)){
			return getBidirectionalMessage();
		}else if(navigationType.equals(TYPE_FORWARD)){
			return getForwardMessage();
		}else if(navigationType.equals(TYPE_BACKWARD)){
			return getBackwardMessage();
		}else if(navigationType.equals(TYPE_EXIT)){
			return getExitMessage();
		}else if(navigationType.equals(TYPE_BIDIR_SAME_PAGE)){
			return getSamePageRenderMessage();
		}else if(navigationType.equals(TYPE_BACKSAMEPAGE_FORWARDNEXTPAGE)){
			return getSamePageBackNextPageForward();
		}else if(navigationType.equals(TYPE_EXIT_OR_HOME)){
			return getHomeExitMessage();
		}else if(navigationType.equals(TYPE_MORE_BACK)){
			return getMoreBackwardMessage();
		}
		return "";
	}
	
	public static String getHomeExitMessage(){
		return Messages.HomePrompt +Messages.CmdLine_Navigation_Exit_Prompt;
	}
	
	public static String getSamePageRenderMessage(){
		return Messages.HomePrompt +Messages.CmdLine_Navigation_BiDirection_Prompt;
	}
	public static String getBidirectionalMessage(){
		return Messages.HomePrompt +Messages.CmdLine_Navigation_BiDirection_Prompt;
	}
	/**
	 * No navigation type in this class selects the readme variants below, so they are reached only
	 * by calling them directly.
	 */
	public static String getBiDirSaveReadmeMessage(){
		return Messages.HomePrompt + Messages.CmdLine_Navigation_BiDirSaveRdme_Prompt;
	}
	public static String getBiDirSavePrintReadmeMessage(){
		return Messages.HomePrompt + Messages.CmdLine_Navigation_BiDirSavePrnRdme_Prompt;
	}
	public static String getBiDirWitoutNextSavePrintReadmeMessage(){
		return Messages.HomePrompt + Messages.CmdLine_Navigation_BiDirWitoutNextSavePrnRdme_Prompt;
	}
	public static String getForwardMessage(){
		return Messages.HomePrompt +Messages.CmdLine_Navigation_Forward_Prompt;
	}
	
	public static String getBackwardMessage(){
		return Messages.HomePrompt +Messages.CmdLine_Navigation_Backward_Prompt;
	}
	public static String getMoreBackwardMessage(){
		return Messages.HomePrompt +Messages.CmdLine_Navigation_More_Backward_Prompt;
	}
	
	public static String getExitMessage(){
		return Messages.HomePrompt +Messages.CmdLine_Navigation_Exit_Prompt;
	}
	
	public static String getSamePageBackNextPageForward(){
		return Messages.HomePrompt +Messages.CmdLine_Navigation_BiDirection_Prompt;
	}
	/**
	 * Matches the input against the letters of the current type, ignoring case. A letter the type
	 * does not accept, including empty input, returns the caller's nextFlow unchanged, so the
	 * caller decides what an unrecognised answer means. Example: type forward with input h returns
	 * nextFlow as passed, because only bidirection, backward, exitHome and more_back_exit accept
	 * H.
	 */
	@Override
	public RenderFlowControl validateInput(RenderFlowControl nextFlow) {
		logger.debug("->validateInput");
		String strInputValue=getInputValue();
		if(navigationType.equals(TYPE_BIDIRECTIONAL)){
			if(strInputValue.equalsIgnoreCase("N")){
				nextFlow= RenderFlowControl.PAGE_NEXT;
			}else if(strInputValue.equalsIgnoreCase("B")){
				nextFlow= RenderFlowControl.PAGE_PREVIOUS;
			}else if(strInputValue.equalsIgnoreCase("X")){
				nextFlow= RenderFlowControl.EXIT;
			}else if(strInputValue.equalsIgnoreCase("H")){
				nextFlow= RenderFlowControl.PAGE_HOME;
			}
		}else if(navigationType.equals(TYPE_FORWARD)){
			if(strInputValue.equalsIgnoreCase("N")){
				nextFlow= RenderFlowControl.PAGE_NEXT;
			}else if(strInputValue.equalsIgnoreCase("X")){
				nextFlow= RenderFlowControl.EXIT;
			}
		}else if(navigationType.equals(TYPE_BACKWARD)){
			if(strInputValue.equalsIgnoreCase("B")){
				nextFlow= RenderFlowControl.PAGE_PREVIOUS;
			}else if(strInputValue.equalsIgnoreCase("X")){
				nextFlow= RenderFlowControl.EXIT;
			}else if(strInputValue.equalsIgnoreCase("H")){
				nextFlow= RenderFlowControl.PAGE_HOME;
			}
		}else if(navigationType.equals(TYPE_EXIT)){
			if(strInputValue.equalsIgnoreCase("X")){
				nextFlow= RenderFlowControl.EXIT;
			}
		}else if(navigationType.equals(TYPE_BIDIR_SAME_PAGE)){
			if(strInputValue.equalsIgnoreCase("N")){
				nextFlow= RenderFlowControl.RENDER_NEXT;
			}else if(strInputValue.equalsIgnoreCase("B")){
				nextFlow= RenderFlowControl.RENDER_BACK;
			}else if(strInputValue.equalsIgnoreCase("X")){
				nextFlow= RenderFlowControl.EXIT;
			}
		}else if(navigationType.equals(TYPE_BACKSAMEPAGE_FORWARDNEXTPAGE)){
			if(strInputValue.equalsIgnoreCase("N")){
				nextFlow= RenderFlowControl.PAGE_NEXT;
			}else if(strInputValue.equalsIgnoreCase("B")){
				nextFlow= RenderFlowControl.RENDER_BACK	;
			}else if(strInputValue.equalsIgnoreCase("X")){
				nextFlow= RenderFlowControl.EXIT;
			}
		}else if(navigationType.equals(TYPE_EXIT_OR_HOME)){
			if(strInputValue.equalsIgnoreCase("X")){
				nextFlow= RenderFlowControl.EXIT;
			}else if(strInputValue.equalsIgnoreCase("H")){
				nextFlow= RenderFlowControl.PAGE_HOME;
			}
		}else if(navigationType.equals(TYPE_MORE_BACK)){
			if(strInputValue.equalsIgnoreCase("B")){
				nextFlow= RenderFlowControl.PAGE_PREVIOUS;
			}else if(strInputValue.equalsIgnoreCase("X")){
				nextFlow= RenderFlowControl.EXIT;
			}else if(strInputValue.equalsIgnoreCase("M")){
				nextFlow= RenderFlowControl.RENDER_VALID;
			}else if(strInputValue.equalsIgnoreCase("H")){
				nextFlow= RenderFlowControl.PAGE_HOME;
			}
		}
		logger.debug("<-validateInput");
		return nextFlow;
	}
	protected String getNavigationType() {
		return navigationType;
	}
	protected void setNavigationType(String navigationType) {
		this.navigationType = navigationType;
	}
}
