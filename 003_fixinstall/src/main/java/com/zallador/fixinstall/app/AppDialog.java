package com.zallador.fixinstall.app;

import com.zallador.fixinstall.framework.AbstractFixDialog;

/**
 * Base class for application dialogs
 * 
 */
public abstract class AppDialog extends AbstractFixDialog {

}
