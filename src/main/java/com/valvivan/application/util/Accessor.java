package com.valvivan.application.util;

/**
 * Supplies a value on demand.
 */
public interface Accessor<T> {
	T get();
}
