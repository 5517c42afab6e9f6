package com.zallador.fixinstall.core.utils;

/**
 * Implement a function with Throwing Exception
 * @param <T> the TYPE of the input value
 * @param <R> the TYPE of the output value
 * @param <E> the TYPE of Exception when function throws an exception
 */
@FunctionalInterface
public interface FunctionThrow<T, R, E extends Exception> {
	/**
	 * Applies the function, allowing the checked exception type E to propagate.
	 */
	R applyThrows(T t) throws E;
}
