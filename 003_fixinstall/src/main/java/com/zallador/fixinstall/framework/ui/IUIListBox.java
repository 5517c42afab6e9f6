/*
 * Declares a list-box control over string items, where selection is set and read as a collection
 * of several items.
 */
package com.zallador.fixinstall.framework.ui;

import java.util.Collection;
import java.util.List;

public interface IUIListBox extends IUIControl
{
	void setListItems(List<String> items);
	void setSelectedItems(Collection<String> items);
	Collection<String> getSelectedItems();
}
