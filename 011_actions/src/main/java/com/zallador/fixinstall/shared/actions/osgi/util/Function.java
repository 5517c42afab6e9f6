/*
 * Single-argument mapping from T to R that may throw checked E.
 */
package com.zallador.fixinstall.shared.actions.osgi.util;

public interface Function<T, R, E extends Throwable> {

	R apply(T input) throws E;

}
