/*
 * Base frame that ties a window to the application: it takes title and icon from the application,
 * logs and tracks its creation and disposal, and makes dispose run only once.
 */
package com.valvivan.application.window;

import com.valvivan.application.AbstractApplication;
import com.valvivan.application.util.MiscUtils;

import java.awt.HeadlessException;

import javax.swing.JFrame;

public class ApplicationFrame extends JFrame {
	private static final long serialVersionUID = 1L;
	/**
	 * Set after the first dispose, so repeated calls skip onDispose and the logging it does.
	 */
	private boolean disposed = false;
	private AbstractApplication application;

	public ApplicationFrame(AbstractApplication application) throws HeadlessException {
		this.application = application;
		// Called before the subclass's constructor body runs, so overrides must not rely on
		// subclass fields.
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
		// Anonymous classes have no simple name, hence the full name; the hash code separates
		// instances in logs.
		return (getClass().isAnonymousClass() ? getClass().getName() : getClass().getSimpleName()) + " (id=" + hashCode() + ")";
	}
}
