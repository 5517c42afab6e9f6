/*
 * Static renderer whose message is an empty string, so it prints nothing.
 */
package com.zallador.fixinstall.cmdlineinstaller.renderer;

public class EmptyRender extends AbstractRenderer {

	public EmptyRender() {
		super(RenderType.STATIC);
	}
	
	public String getRenderMessage() {
		return "";
	}
}
