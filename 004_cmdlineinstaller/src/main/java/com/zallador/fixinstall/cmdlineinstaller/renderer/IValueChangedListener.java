package com.zallador.fixinstall.cmdlineinstaller.renderer;

/**
 * 
 * IValueChangedListener that will be thrown by IRenderers when it’s value is changed. This is applicable for the Renderers which have input capability.
 *
 */
public interface IValueChangedListener {
	/**
	 * Throws when value is changed by the user for a particular renderer.
	 */
	public void valueChanged();
}
