/*
 * Declares the contract shared by every input control: a name, one of five kinds, GUI and
 * command-line labels, a value, a size hint and nullability.
 */
package com.zallador.fixinstall.framework.ui;

public interface IUIControl
{
	enum Type { TEXTBOX, LISTBOX, COMBOBOX, PASSWORDBOX, CHECKBOX }
	enum SizeHint { SMALL, MEDIUM, LARGE }
	
	String getName();
	Type getType();
	String getLabelGUI();
	String getLabelCmdline();
	void setLabelGUI(String label);
	void setLabelCmdline(String label);
	Object getValue();
	void setValue(Object value);
	void setSizeHint(SizeHint sizeHint);
	SizeHint getSizeHint();
	boolean isNullable();
	void setNullable(boolean nullable);
}
