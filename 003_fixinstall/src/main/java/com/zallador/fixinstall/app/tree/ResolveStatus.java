/*
 * Names three resolution states: resolved, unresolved, or dependant.
 */
package com.zallador.fixinstall.app.tree;

public enum ResolveStatus {
	RESOLVED, UNRESOLVED, DEPENDANT
}
