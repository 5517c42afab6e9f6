/*
 * Declares a combo-box control with a list of string items, one selected item and an editable
 * flag.
 */
package com.zallador.fixinstall.framework.ui;

import java.util.List;

public interface IUIComboBox extends IUIControl
{
	void setListItems(List<String> items);
	List<String> getListItems();
	
	void setSelectedItem(String item);
	String getSelectedItem();
	
	Boolean isEditable();
	void setEditable(Boolean editable);
}
