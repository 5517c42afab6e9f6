/*
 * Kinds passed to the renderer base constructor; every renderer here uses INTERACTIVE.
 */
package com.zallador.fixinstall.cmdlineinstaller.renderer;

public enum RenderType {
	STATIC,
	INTERACTIVE
}
