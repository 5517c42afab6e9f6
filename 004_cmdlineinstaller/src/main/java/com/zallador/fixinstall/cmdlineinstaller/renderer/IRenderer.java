/*
 * Contract shared by the console renderers. Each renderer can be linked to a next and a previous
 * renderer, bound to a page and an IUserInput, given a default, skipped, or have its input hidden.
 * It reports the resulting flow through render and validateInput. Invalid input is a flag plus an
 * optional reason that the renderer sets and reads back the next time it renders.
 */
package com.zallador.fixinstall.cmdlineinstaller.renderer;

import com.zallador.fixinstall.cmdlineinstaller.pages.IFixPage;
import com.zallador.fixinstall.framework.IUserInput;

public interface IRenderer {

	public String getName();
	
	public void setName(String pageName);
	
	public RenderFlowControl render();
	
	public IRenderer getNextRenderer();
	
	public IRenderer getPreviousRenderer();
	
	public void setNextRenderer(IRenderer nextRenderer);
	
	public void setPreviousRenderer(IRenderer previousRenderer);
	
	public boolean isInvalidInput();
	
	public void setInvalidInput(boolean flag, String reason);
	
	public String getInvalidInputReason();
	
	public String getInputValue();
	
	public String getDefaultValue();
	
	public void setDefaultValue(String defaultValue);
	
	public void setPage(IFixPage page);
	
	public IFixPage getPage();
	
	/**
	 * Receives the flow the caller would otherwise use; the list renderers here return it
	 * unchanged after marking the input invalid.
	 */
	public RenderFlowControl validateInput(RenderFlowControl renderFlow);
	
	public boolean isSkip();
	
	public void setSkip(boolean skip);
	
	public boolean isHideInput();
	
	public void setHideInput(boolean hideInput);
	
	public IUserInput getInput();
	
	public void setInput(IUserInput input);
}
