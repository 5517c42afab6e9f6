/*
 * Common node of a fix content tree, with a name, a parent link and status-bar text.
 */
package com.zallador.fixinstall.framework;

public interface IFixContentNode {

	String getName();

	public IFixContentNode getParent();

	String getStatusBarMessge();

}
