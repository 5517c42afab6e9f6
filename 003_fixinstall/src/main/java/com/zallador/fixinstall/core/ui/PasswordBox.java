package com.zallador.fixinstall.core.ui;

import com.zallador.fixinstall.framework.ui.IUIPasswordBox;

/**
 * Plain holder for a password box control's settings: a TextBox of the password type.
 */
public class PasswordBox extends TextBox implements IUIPasswordBox {

	@Override
	public Type getType() {
		// Only the type differs; a password box keeps its value like any text box.
		return Type.PASSWORDBOX;
	}
}
