/*
 * Selection state of a tree node; group toggling turns PARTIAL_SELECTED into NOT_SELECTED.
 */
package com.zallador.fixinstall.app.tree;

public enum SelectMode {
	NOT_SELECTED, SELECTED, PARTIAL_SELECTED
}
