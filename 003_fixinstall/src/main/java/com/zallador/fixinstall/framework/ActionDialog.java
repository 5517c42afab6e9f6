/*
 * Abstract dialog type that adds nothing beyond AbstractFixDialog's state and behaviour.
 */
package com.zallador.fixinstall.framework;

abstract public class ActionDialog extends AbstractFixDialog {

	public ActionDialog() {
	}
}
