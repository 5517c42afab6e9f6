/*
 * Readme prepared for display, exposed as a single text string.
 */
package com.zallador.fixinstall.framework;

public interface IFormattedReadme {

    String getText();
}
