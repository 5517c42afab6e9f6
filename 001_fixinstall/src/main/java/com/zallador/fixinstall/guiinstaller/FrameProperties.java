/*
 * Shared frame sizes in pixels, inherited unqualified by implementing windows.
 */
package com.zallador.fixinstall.guiinstaller;

public interface FrameProperties {
	int FRAME_WIDTH = 632;
	int FRAME_HEIGHT = 685;
	
	int MAIN_FRAME_WIDTH = 682;
}
