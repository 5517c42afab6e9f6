/*
 * Outcomes that renderers return from validateInput to steer what comes next.
 */
package com.zallador.fixinstall.cmdlineinstaller.renderer;

public enum RenderFlowControl {
	RENDER_VALID,
	RENDER_INVALID,
	RENDER_NEXT,
	RENDER_NAME,
	RENDER_BACK,
	PAGE_NEXT,
	PAGE_PREVIOUS,
	PAGE_INVALID,
	EXIT,
	PAGE_HOME
}
