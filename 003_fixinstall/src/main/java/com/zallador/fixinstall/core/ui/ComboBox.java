/*
 * A mutable holder for one combo box control: name, labels, value, size hint, nullable flag, list
 * items, selected item and editable flag, exposed through IUIComboBox. Each getter returns what
 * its setter stored, with no checks or links between fields, and the type is always COMBOBOX.
 */
package com.zallador.fixinstall.core.ui;

import com.zallador.fixinstall.framework.ui.IUIComboBox;
import com.zallador.fixinstall.framework.ui.IUIControl;

import java.util.List;

public class ComboBox implements IUIComboBox {
	String name = null;
	String labelGUI = null;
	String labelCmdline = null;
	/**
	 * Kept separately from selectedItem, and neither setter updates the other.
	 */
	Object value = null;
	IUIControl.SizeHint hint = null;
	boolean nullable = false;
	/**
	 * Holds the caller's list reference, not a copy, so later changes to that list show up in
	 * getListItems.
	 */
	List<String> items = null;
	String selectedItem =  null;
	/**
	 * A boxed Boolean, so setEditable(null) is accepted and isEditable then returns null instead
	 * of false.
	 */
	Boolean editable = false;
	
	@Override
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public IUIControl.Type getType() {
		return IUIControl.Type.COMBOBOX;
	}
	
	@Override
	public String getLabelGUI() {
		return labelGUI;
	}
	
	@Override
	public String getLabelCmdline() {
		return labelCmdline;
	}
	
	@Override
	public void setLabelGUI(String labelGUI) {
		this.labelGUI = labelGUI;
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
	public void setSizeHint(IUIControl.SizeHint hint) {
		this.hint = hint;
	}
	
	@Override
	public IUIControl.SizeHint getSizeHint() {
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
	
	@Override
	public List<String> getListItems() {
		return items;
	}
	
	@Override
	public void setListItems(List<String> items) {
		// A null list is accepted and returned as is.
		this.items = items;
	}
	
	@Override
	public void setSelectedItem(String selectedItem) {
		// The value is not checked against the list items, so an editable box can hold text that
		// is not in the list.
		this.selectedItem = selectedItem;
	}
	
	@Override
	public String getSelectedItem() {
		return selectedItem;
	}
	
	@Override
	public Boolean isEditable() {
		return editable;
	}
	
	@Override
	public void setEditable(Boolean value) {
		// The parameter is named value but sets only the editable flag, not the control's value
		// field.
		this.editable = value;
	}
}
