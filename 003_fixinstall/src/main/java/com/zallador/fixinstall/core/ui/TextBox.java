/*
 * Holds a text box control's settings as plain package-visible fields with getters and setters.
 * name has a getter but no setter here, so only code in this package can set it. getType reports
 * TEXTBOX unless a subclass overrides it.
 */
package com.zallador.fixinstall.core.ui;

import com.zallador.fixinstall.framework.ui.IUITextBox;

/**
 * Plain holder for a text box control's settings, like CheckBox; it does no checks and keeps whatever
 * it is given.
 */
public class TextBox implements IUITextBox {
	String name = null;
	String labelGUI = null;
	String labelCmdline = null;
	Object value = null;
	SizeHint hint = null;
	/**
	 * isNullable returns false until setNullable(true) is called.
	 */
	boolean nullable = false;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Type getType() {
		return Type.TEXTBOX;
	}

	@Override
	public String getLabelGUI() {
		return labelGUI;
	}

	@Override
	public void setLabelGUI(String labelGUI) {
		this.labelGUI = labelGUI;
	}

	@Override
	public String getLabelCmdline() {
		return labelCmdline;
	}

	@Override
	public void setLabelCmdline(String labelCmdline) {
		this.labelCmdline = labelCmdline;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public void setSizeHint(SizeHint hint) {
		this.hint = hint;
	}

	@Override
	public SizeHint getSizeHint() {
		return hint;
	}

	@Override
	public boolean isNullable() {
		return nullable;
	}

	@Override
	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

}
