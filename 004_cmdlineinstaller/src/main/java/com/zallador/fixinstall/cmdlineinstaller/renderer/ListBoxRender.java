/*
 * Base list renderer: it holds a copied option array and a label, maps 1-based ids to names, and
 * validates typed answers. Its own message shows only the label, so subclasses such as
 * ListPrintersRender add the numbered options.
 */
package com.zallador.fixinstall.cmdlineinstaller.renderer;

import com.zallador.fixinstall.core.utils.CoreUtil;

public class ListBoxRender extends AbstractRenderer {
	
	protected String[] optionsName = null;
	protected String label = null;
	
	public ListBoxRender() {
		super(RenderType.INTERACTIVE);
	}
	
	public String getRenderMessage() {
		logger.debug("->getRenderMessage");
		StringBuilder buf = new StringBuilder(32);
		
		buf.append("\n\n").append(this.label).append("\n");
		
		logger.debug("<-getRenderMessage");
		return buf.toString();
	}
	
	public void setOptions(String[] optionsName) {
		// The array is cloned so that later changes to the caller's array do not alter the
		// options; passing null throws NullPointerException.
		this.optionsName = optionsName.clone();
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	/**
	 * Ids are 1-based, so "1" returns the first option; non-numeric text or an id outside
	 * 1..length throws.
	 */
	public String getOptionNameById(String id) {
		return this.optionsName[Integer.valueOf(id)-1];
	}
	
	public int getIndexByName(String name) {
		if (name == null) {
			return -1;
		}
		
		for (int i=0; i<this.optionsName.length; i++) {
			if (name.equals(this.optionsName[i])) {
				return i+1;
			}
		}
		
		return -1;
	}
	
	/**
	 * Navigation letters are checked case-insensitively before option names, so an option named
	 * "x" can only be chosen by number. P, C and D return RENDER_VALID rather than RENDER_NEXT.
	 * Option names are matched exactly and case-sensitively.
	 */
	public RenderFlowControl validateInput(RenderFlowControl renderFlow) {
		logger.debug("->validateInput");
		String value = getInputValue();
		
		if (!CoreUtil.isNumeric(value)) {
			if ("X".equalsIgnoreCase(value)) {
				return RenderFlowControl.EXIT;
			}
			
			if ("B".equalsIgnoreCase(value)) {
				return RenderFlowControl.PAGE_PREVIOUS;
			}
			
			if ("P".equalsIgnoreCase(value)) {
				return RenderFlowControl.RENDER_VALID;
			}
			if ("C".equalsIgnoreCase(value)) {
				return RenderFlowControl.RENDER_VALID;
			}
			if ("D".equalsIgnoreCase(value)) {
				return RenderFlowControl.RENDER_VALID;
			}
			
			boolean invalid = true;
			for (int i = 0; i<this.optionsName.length; i++) {
				if (value.equals(this.optionsName[i])) {
					invalid = false;
					break;
				}
			}
			
			if (!invalid) {
				logger.debug("<-validateInput");
				return RenderFlowControl.RENDER_NEXT;
			}
			else {
				setInvalidInput(true, null);				
			}
		}
		else {
			int selectedIndex = Integer.parseInt(value);
			if (selectedIndex > 0 && selectedIndex <= this.optionsName.length) {
				logger.debug("<-validateInput");
				return RenderFlowControl.RENDER_NEXT;
			}
			else {
				setInvalidInput(true, null);				
			}
		}		
		
		logger.debug("<-validateInput");
		return renderFlow;
	}
}
