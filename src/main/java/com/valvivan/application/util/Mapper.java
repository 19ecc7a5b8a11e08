package com.valvivan.application.util;

/**
 * Single-method function that maps an input to an output.
 */
public interface Mapper<I, O> {
	O get(I input);
}
