/*
 * Predicate deciding whether a p2 Update is kept or dropped.
 */
package com.zallador.fixinstall.shared.actions.osgi.util;

import org.eclipse.equinox.p2.operations.Update;

public interface UpdateFilter {

	boolean accept(Update update);

}
