/*
 * Callback that receives one event of type E.
 */
package com.valvivan.application.util;

public interface Listener<E> {
	void handle(E event);
}
