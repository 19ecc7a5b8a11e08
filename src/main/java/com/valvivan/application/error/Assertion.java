/*
 * Runs caller-supplied checks only when the system property named by ACTIVATION_PROPERTY_KEY is
 * exactly "true"; otherwise check returns at once. A Predicate subclass overrides isTrue,
 * doesNotFail or both, and a false result or any Throwable thrown becomes an UnexpectedError
 * holding a printed stack trace.
 */
package com.valvivan.application.error;

import com.valvivan.application.util.MiscUtils;

public class Assertion {

	/**
	 * Boolean value used to activate the assertions. Default = false.
	 */
	public static final String ACTIVATION_PROPERTY_KEY = Assertion.class.getName() + "." + "active";

	public static void check(final Predicate predicate) {
		if(!isActive()) {
			return;
		}

		if(!predicate.isTrue()) {
			// A fresh Exception captures the stack of this call site.
			throw new UnexpectedError("Assertion failure at:\n" + MiscUtils.getPrintedStackTrace(new Exception()));
		}

		try {
			predicate.doesNotFail();
		} catch(final Throwable t) {
			throw new UnexpectedError("Assertion failure at:\n" + MiscUtils.getPrintedStackTrace(t));
		}
	}

	protected static boolean isActive() {
		return System.getProperty(ACTIVATION_PROPERTY_KEY, "false").equals("true");
	}

	public static abstract class Predicate {

		protected boolean isTrue() {
			return true;
		}

		protected void doesNotFail() throws Throwable {
			// Default empty implementation
		}

	}

}
