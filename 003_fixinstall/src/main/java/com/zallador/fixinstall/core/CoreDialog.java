/*
 * Abstract base for core dialogs, adding nothing to AbstractFixDialog.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.framework.AbstractFixDialog;

public abstract class CoreDialog extends AbstractFixDialog {
}
