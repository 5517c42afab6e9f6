/*
 * Static renderer that prints its label text between newlines and takes no input.
 */
package com.zallador.fixinstall.cmdlineinstaller.renderer;

public class LabelRender extends AbstractRenderer {
	
	String labelValue;
	
	public LabelRender() {
		super(RenderType.STATIC);
	}
	
	public String getRenderMessage() {
		logger.debug("->getRenderMessage");
		StringBuilder buf = new StringBuilder();
		// An unset labelValue is appended by StringBuilder as the text "null".
		buf.append('\n').append(this.labelValue).append('\n');
		
		logger.debug("<-getRenderMessage");
		return buf.toString();
	}
	
	public void setLabelValue(String labelValue) {
		this.labelValue = labelValue;
	}
}
