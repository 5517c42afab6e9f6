package com.zallador.fixinstall.spm.internal.util;

/**
 * The Functional interface that supports function with checked exceptions
 *
 * @param <T> The type of the operand
 * @param <R> The type of the result of the computation
 * @param <E> The type of the checked exception thrown when calling the function
 */
@FunctionalInterface
public interface FunctionThrow<T, R, E extends Exception> {
	/**
	 * Lets lambdas that throw the checked exception E be passed where a plain Function could not
	 * be used.
	 */
	R applyThrows(T object) throws E;
}
