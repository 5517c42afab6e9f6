/*
 * Asks a yes/no question on a new line, showing the label and, when a non-blank default exists,
 * that default in brackets, masked as ****** when input is hidden. validateInput accepts only Y or
 * N in either case and returns RENDER_NEXT for them. Anything else, including empty input, returns
 * RENDER_INVALID.
 */
package com.zallador.fixinstall.cmdlineinstaller.renderer;

public class RevertResultRender  extends AbstractRenderer {
	
	/**
	 * Must be set before rendering, because StringBuilder prints a null label as "null".
	 */
	String label;
	public RevertResultRender() {
		super(RenderType.INTERACTIVE);
	}

	@Override
	public String getRenderMessage() {
		logger.debug("->getRenderMessage");
		StringBuilder buf=new StringBuilder();
		buf.append(System.lineSeparator()).append(label).append(':');
		if(getDefaultValue()!=null && ! getDefaultValue().trim().equals("")){
			buf.append(" [");
			if(!hideInput)
				buf.append(getDefaultValue());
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
		String value=getInputValue();
		if (value.equalsIgnoreCase("Y")||value.equalsIgnoreCase("N")) {
			renderFlow=RenderFlowControl.RENDER_NEXT;
		} else {
			renderFlow=RenderFlowControl.RENDER_INVALID;
		}
		logger.debug("<-validateInput");
		return renderFlow;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

}
