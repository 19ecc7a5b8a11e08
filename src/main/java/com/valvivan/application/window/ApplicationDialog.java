/*
 * Base dialog that ties a window to the application: it takes title and icon from the application,
 * logs and tracks its creation and disposal, and makes dispose run only once.
 */
package com.valvivan.application.window;

import com.valvivan.application.AbstractApplication;
import com.valvivan.application.util.MiscUtils;

import java.awt.Window;

import javax.swing.JDialog;

public class ApplicationDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Guards dispose so onDispose logs and tracks only on the first call.
	 */
	private boolean disposed = false;
	private AbstractApplication application;

	public ApplicationDialog(AbstractApplication application, Window owner) {
		super(owner);
		this.application = application;
		// Runs inside the superclass constructor, so a subclass override executes before that
		// subclass's own fields are initialised.
		onInitialization();
		setTitle(getApplication().getName());
		setIconImage(getApplication().getIconImage());
		setBounds(MiscUtils.getWindowAverageBounds());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	public boolean isDisposed() {
		return disposed;
	}

	@Override
	public void dispose() {
		if (!disposed) {
			onDispose();
			super.dispose();
			disposed = true;
		}
	}

	// Override this in subclasses to execute actions at initialization.
	protected void onInitialization() {
		getApplication().getLog().info("Initializing " + this);
		application.getAnalytics().track("Initializing " + this);
	}

	// Override this in subclasses to execute actions at disposal.
	protected void onDispose() {
		getApplication().getLog().info("Destroying " + this);
		application.getAnalytics().track("Destroying " + this);
	}

	public AbstractApplication getApplication() {
		return application;
	}

	@Override
	public String toString() {
		// Anonymous classes have an empty simple name, so the full name is used for them; the hash
		// code tells instances apart in log lines.
		return (getClass().isAnonymousClass() ? getClass().getName() : getClass().getSimpleName()) + " (id=" + hashCode() + ")";
	}
}
