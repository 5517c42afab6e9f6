/*
 * Leaf of a fix content tree that adds size and modified date as display strings.
 */
package com.zallador.fixinstall.framework;

public interface IFixContentFileNode extends IFixContentNode{

	String getSize();

	String getModifiedDate();

}
