/*
 * A mutable holder for one checkbox control's name, GUI and command-line labels, value, size hint
 * and nullable flag, exposed through the IUIControl interface. Getters return exactly what the
 * setters stored, and the type is always CHECKBOX.
 */
package com.zallador.fixinstall.core.ui;

import com.zallador.fixinstall.framework.ui.IUIControl;

public class CheckBox implements IUIControl {
	String name = null;
	String labelGUI = null;
	String labelCmdline = null;
	/**
	 * Typed as Object and stored without any check, so the caller decides what a checked or
	 * unchecked value looks like.
	 */
	Object value = null;
	/**
	 * Stays null until setSizeHint is called.
	 */
	SizeHint hint = null;
	/**
	 * Only stored here; nothing in this class enforces a non-null value when it is false.
	 */
	boolean nullable = false;
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public Type getType() {
		// Fixed, so the control's kind cannot be changed by a setter.
		return Type.CHECKBOX;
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
	
	public void setName(String name) {
		this.name = name;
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
