/*
 * Fix content prepared for display, as a tree plus status bar text.
 */
package com.zallador.fixinstall.framework;

public interface IFormattedFixContent {

    IFixContentTree getTree();

    String getStatusBarMessage();

}
