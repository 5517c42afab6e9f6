/*
 * Exposes the root node from which a fix content tree is walked.
 */
package com.zallador.fixinstall.framework;

public interface IFixContentTree {

	IFixContentNode getRoot();

}
