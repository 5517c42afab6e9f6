/*
 * Prompts for a free-text value under a label, showing any non-blank default in brackets, masked
 * as ****** when input is hidden. validateInput rejects empty input through setInvalidInput unless
 * allowNull is set; otherwise it returns RENDER_NEXT. When isInvalidEmpCredentions is true, both
 * methods switch to a home/exit mode: the prompt becomes the label plus the home/exit navigation
 * line, and only X or H is accepted. Subclasses can override customOutput to insert text before
 * the label.
 */
package com.zallador.fixinstall.cmdlineinstaller.renderer;

import com.zallador.fixinstall.cmdlineinstaller.resources.Messages;

public class TextBoxRender extends AbstractRenderer {
	String label;
	private boolean isInvalidEmpCredentions;
	boolean allowNull;

	public TextBoxRender() {
		super(RenderType.INTERACTIVE);
	}

	public TextBoxRender(boolean hideInput) {
		super(RenderType.INTERACTIVE);
		this.setHideInput(hideInput);
	}

	@Override
	public String getRenderMessage() {
		if(isInvalidEmpCredentions) {
			return label+NavBarRender.getHomeExitMessage();
		}
			
		logger.debug("->getRenderMessage");
		StringBuilder buf = new StringBuilder();
		// Only prompts with visible input start on a new line.
		if(!hideInput)
			buf.append('\n');
		String customOutput=customOutput();
		if (!customOutput.isEmpty()) {
			buf.append(customOutput);
		}
		buf.append(label).append(':');
		if (this.getDefaultValue() != null && !this.getDefaultValue().trim().equals("")) {
			buf.append(" [");
			if (!hideInput)
				buf.append(this.getDefaultValue());
			else
				buf.append("******");
			buf.append("] ?");
		}
		logger.debug("<-getRenderMessage");
		return buf.toString();
	}

	@Override
	public RenderFlowControl validateInput(RenderFlowControl renderFlow) {
		logger.debug("->validateInput");
		String value = getInputValue();
		if(isInvalidEmpCredentions) {
			if(value.equalsIgnoreCase("X")) { 
				return RenderFlowControl.EXIT;
			}else if(value.equalsIgnoreCase("H")){
				return RenderFlowControl.PAGE_HOME;
			}else {
				return RenderFlowControl.RENDER_INVALID;
			}
		}
		if (value == null || value.isEmpty()) {
			// On rejection renderFlow is returned as passed in, and the invalid state is recorded
			// through setInvalidInput with the empty-value message.
			if (!allowNull)
				this.setInvalidInput(true, Messages.TextBoxRender_EMPTY_VALUE);
			else
				renderFlow = RenderFlowControl.RENDER_NEXT;
		} else
			renderFlow = RenderFlowControl.RENDER_NEXT;
		logger.debug("<-validateInput");
		return renderFlow;
	}

	public String customOutput() {
		return "";
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isAllowNull() {
		return allowNull;
	}

	public void setAllowNull(boolean allowNull) {
		this.allowNull = allowNull;
	}
	
	/**
	 * Returns the isInvalidEmpCredentions flag, which switches on the home/exit mode when true.
	 */
	public boolean isValidEmpCredentions() {
		return isInvalidEmpCredentions;
	}

	public void setIsValidEmpCredentions(boolean isInvalidEmpCredentions) {
		this.isInvalidEmpCredentions = isInvalidEmpCredentions;
	}

}
