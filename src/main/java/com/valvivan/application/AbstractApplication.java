/*
 * Base class that builds an application's services and starts it. The constructor calls setUp,
 * which creates the translation handler, configuration, log, error manager, analytics and build
 * properties through overridable factory methods. It then sets system properties, loads the
 * configuration file if one exists and applies the configured locale. launch logs and tracks the
 * start, then on the Swing event thread checks the operating system, applies the command-line
 * options and shows the main window, unless a class was run instead. cleanUp, reached from
 * finalize, tracks the stop and shuts analytics down, and the active flag keeps setUp and cleanUp
 * from running twice.
 */
package com.valvivan.application;

import com.valvivan.application.error.AbstractApplicationError;
import com.valvivan.application.error.ErrorManager;
import com.valvivan.application.error.StandardError;
import com.valvivan.application.translation.T;
import com.valvivan.application.translation.TranslationHandler;
import com.valvivan.application.util.ImageUtils;
import com.valvivan.application.util.TextUtils;
import com.valvivan.application.window.ApplicationFrame;

import java.awt.Image;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public abstract class AbstractApplication {
	
	public static AbstractApplication createTestApplication() {
		// Passes an empty argument array, so processArguments applies no options and returns true.
		return createTestApplication(new String[] {});
	}

	public static AbstractApplication createTestApplication(String[] args) {
		// Analytics gets a null delivery URL and build properties get no resource, so
		// getBuildNumber returns -1 for this application.
		return new AbstractApplication(args) {
			@Override
			public String getName() {
				return "Test App";
			}

			@Override
			public Image getIconImage() {
				return ImageUtils.NULL_IMAGE;
			}

			@Override
			protected AbstractAnalytics createAnalytics() {
				return new AbstractAnalytics(this) {
					@Override
					public String getDeliveryUrl() {
						return null;
					}
				};
			}

			@Override
			protected AbstractBuildProperties createBuildProperties() {
				return new AbstractBuildProperties() {
					@Override
					protected URL getURL() {
						return null;
					}
				};
			}
		};
	}
	
	public static void main(String[] args) {
		// Launches the test application with the process arguments, so the command-line options
		// can be used without a subclass.
		createTestApplication(args).launch();
	}
	
	private static final String RUN_CLASS_COMMAND_LINE_OPTION = "--run-class";
	private static final String OVERRIDE_CONFIG_COMMAND_LINE_OPTION = "--override-config";
	private static final String DEFINE_SYSTEM_PROPERTY_COMMAND_LINE_OPTION = "--define";
	
	/**
	 * Read once when the class loads, from the system property "com.valvivan.application.debug". Only a
	 * value equal to "true", ignoring case, turns it on.
	 */
	private static final boolean IN_DEBUG_MODE = Boolean.valueOf(System.getProperty(AbstractApplication.class.getPackage().getName() + ".debug", "false"));
	
	/**
	 * Set to true by setUp and to false by cleanUp, so a second call to either returns at once.
	 */
	private boolean active = false;
	
	private String[] args;
	
	private AbstractBuildProperties buildProperties;
	
	private ErrorManager errorManager;
	
	private JFrame mainWindow;
	
	private AbstractAnalytics analytics;
	
	private Configuration configuration;
	
	private Log log;
	
	private TranslationHandler translationHandler;

	/**
	 * setUp runs here, before any subclass constructor body or field initializer, so factory
	 * methods overridden by a subclass run while that subclass's own fields are still unset.
	 */
	public AbstractApplication(String[] args) {
		this.args = args;
		setUp();
	}
	
	@Override
	public void finalize() {
		// A failure in cleanUp is logged, and any failure while logging is swallowed, so
		// finalization never throws.
		try {
			cleanUp();
		} catch (Throwable t) {
			try {
				getLog().error(t);
			} catch (Throwable t2) {
			}
		}
	}
	
	public boolean isActive() {
		return active;
	}
	
	public boolean isInDebugMode() {
		return IN_DEBUG_MODE;
	}
	
	public abstract String getName();
	
	public abstract Image getIconImage();
	
	protected abstract AbstractAnalytics createAnalytics();
	
	protected abstract AbstractBuildProperties createBuildProperties();
	
	public AbstractBuildProperties getBuildProperties() {
		return buildProperties;
	}
	
	public TranslationHandler getTranslationHandler() {
		return translationHandler;
	}
	
	public Configuration getConfiguration() {
		return configuration;
	}
	
	public AbstractAnalytics getAnalytics() {
		return analytics;
	}
	
	public ErrorManager getErrorManager() {
		return errorManager;
	}

	public Log getLog() {
		return log;
	}
	
	protected TranslationHandler createTranslationHandler() {
		return new TranslationHandler(this);
	}
	
	protected Log createLog() {
		return new Log(this);
	}
	
	protected Configuration createConfiguration() {
		return new Configuration(this);
	}
	
	protected ErrorManager createErrorManager() {
		return new ErrorManager(this);
	}
	
	protected JFrame createMainWindow() {
		return new ApplicationFrame(this);
	}
	
	/**
	 * Recreates the main window, showing it again if the previous one was visible.
	 */
    public void resetMainWindow() {
    	boolean wasVisible;
        if (mainWindow == null) {
            wasVisible = false;
        } else {
            wasVisible = mainWindow.isVisible();
            mainWindow.dispose();
        }
        mainWindow = createMainWindow();
        if (wasVisible) {
            mainWindow.setVisible(true);
        }
    }
    
    /**
     * Null until display or resetMainWindow has created a window.
     */
    public synchronized JFrame getMainWindow() {
		return mainWindow;
	}
    
    /**
     * Splits getCompatibleOSNames on commas, trimming each name and dropping blanks, so "Linux,
     * ,Mac OS X" gives [Linux, Mac OS X]. A null or all-blank list allows every system, as does a
     * missing os.name. Otherwise os.name must match one entry exactly, case included.
     */
    protected void checkCompatibility() {

    	String compatibleOSNamesString = getCompatibleOSNames();
    	if (compatibleOSNamesString == null) {
    		return;
    	}

    	List<String> compatibleOSNames = new ArrayList<>();
    	for (String osName : compatibleOSNamesString.split(",")) {
    		osName = osName.trim();
    		if (osName.length() != 0) {
    			compatibleOSNames.add(osName);
    		}
    	}
    	
    	if (compatibleOSNames.size() == 0) {
    		return;
    	}
    	
    	String currentOSName = System.getProperty("os.name");
    	if (currentOSName != null && !compatibleOSNames.contains(currentOSName)) {
    		// Called from the runnable in launch, so this error leaves that runnable before the
    		// arguments are processed or the window is shown.
    		throw new StandardError(MessageFormat.format(T.t("{0} is not compatible with {1}\nCompatible systems: {2}"), getName(), currentOSName, TextUtils.stringJoin(compatibleOSNames, ", ")));
    	}
	}
    
    /**
	 * @return a comma-separated list of compatible OS names, or null if every
	 *         system is compatible.
	 */
    protected String getCompatibleOSNames() {
    	return null;
    }
	
    public String getInvalidCommandLineErrorMessage(String[] args) {
		// The usage text lists the options in one order, but processArguments accepts them in any
		// order.
		return new StringBuilder().append("Invalid command line parameters: ")
				.append(Arrays.toString(args))
				.append("\n")
				.append("Expected: [")
				.append(OVERRIDE_CONFIG_COMMAND_LINE_OPTION)
				.append(" <field_name> <field_value>] ... [")
				.append(DEFINE_SYSTEM_PROPERTY_COMMAND_LINE_OPTION)
				.append(" <property_key> <property_value>] ...[").append(RUN_CLASS_COMMAND_LINE_OPTION)
				.append(" <class_name> [<argument> ...]]").toString();
	}
	
	/**
	 * Order matters: build properties exist before initializeSystem reads the build number, and
	 * the configuration is loaded before applyConfiguredLocale reads its language.
	 */
	protected synchronized void setUp() {
		if (active) {
			return;
		}
		active = true;
		translationHandler = createTranslationHandler();
		configuration = createConfiguration();
		log = createLog();
		errorManager = createErrorManager();
		analytics = createAnalytics();
		buildProperties = createBuildProperties();
		initializeSystem();
		initializeConfiguration();
		applyConfiguredLocale();
	}
	
	/** 
	 * Dismisses any resources used by the application.
	 * 
	 */
	protected synchronized void cleanUp() {
		if (!active) {
			return;
		}
		getLog().info("Stopping application");
		getAnalytics().track("Stop");
		// Shutdown failures are ignored so that active is still cleared.
		try {
			getAnalytics().ensureIsShutDown();
		} catch (Throwable t) {
		}
		active = false;
	}

	protected void initializeSystem() {
		// Default connection timeout in milliseconds, here 10 seconds, for the JDK's URL-based
		// network clients.
		System.setProperty("sun.net.client.defaultConnectTimeout", "10000");
		// Exposes the build number as a system property. It is -1 when no build properties were
		// read.
		System.setProperty("com.valvivan.application.buildId", Integer.toString(getBuildProperties().getBuildNumber()));
	}
	
	protected void initializeConfiguration() {
		// If the file is missing, the configuration keeps the values it was created with.
		if (new File(configuration.getFilePath()).exists()) {
			configuration.load();
		}
	}
	
	public void applyConfiguredLocale() {
		// Holding the translation mutex makes the locale change, the translation reload and the
		// handler swap one step for other code that synchronizes on it.
		synchronized (T.TRANSLATION_CHANGE_MUTEX) {
			getLog().info("Applying configuration locale: '" + getConfiguration().getCategory(Configuration.GlobalConfiguration.class).language + "'");
			// The configured language becomes the default locale both for the JVM and for Swing
			// components created from now on.
			Locale locale = new Locale(getConfiguration().getCategory(Configuration.GlobalConfiguration.class).language);
			Locale.setDefault(locale);
			JComponent.setDefaultLocale(locale);
			getTranslationHandler().loadTranslations();
			T.setTranslationHandler(getTranslationHandler());
		}
	}

    public void launch() {
    	getLog().info("Starting application");
		getLog().info("Build Id: " + getBuildProperties().getBuildNumber());
		getAnalytics().track("Start", "os.name=" + System.getProperty("os.name") + ", os.arch=" + System.getProperty("os.arch") + ", java.home=" + System.getProperty("java.home"));
        // The compatibility check, the argument handling and the window creation all run later on
        // the Swing event thread, after launch has returned.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
            	checkCompatibility();

                if (!processArguments()) {
                	return;
                }

				// After the arguments, which may override the configuration.
				if (getConfiguration().getCategory(Configuration.GlobalConfiguration.class).logVerbose) {
					getConfiguration().log();
				}
                
                display();
            }
        });
    }

	/** 
	 * Applies the command line options.
	 *
	 * @return false if a class was run instead of displaying the application.
	 */
    protected boolean processArguments() {
		try {
			
			// Walks the arguments from left to right, and each option consumes its own operands by
			// advancing iArg. For example, [--define a b --run-class X y] sets property a=b, then
			// calls X.main with [y] and returns false.
			for (int iArg = 0; iArg < args.length; iArg++) {
				if (args[iArg].equals(DEFINE_SYSTEM_PROPERTY_COMMAND_LINE_OPTION)) {
					// Needs the option plus two values. With three arguments at iArg=0, 3 < 3 is
					// false, so the option is accepted.
					if (args.length < iArg + 3) {
						throw new StandardError(getInvalidCommandLineErrorMessage(args));
					}
					iArg++;
					String propertyName = args[iArg];
					iArg++;
					String propertyValueString = args[iArg];
					getLog().info("Defining system property: " + propertyName + "=" + propertyValueString);
					System.setProperty(propertyName, propertyValueString);
				} else if (args[iArg].equals(AbstractApplication.OVERRIDE_CONFIG_COMMAND_LINE_OPTION)) {
					if (args.length < iArg + 3) {
						throw new StandardError(getInvalidCommandLineErrorMessage(args));
					}
					iArg++;
					String fieldId = args[iArg];
					iArg++;
					String fieldValueString = args[iArg];
					getLog().info("Overriding configuration value: " + fieldId + "=" + fieldValueString);
					Field field = getConfiguration().getFieldFromIdentifier(fieldId);
					Object filedValue = Configuration.deserialize(fieldValueString, field);
					getConfiguration().setFieldValue(field, filedValue);
				} else if (args[iArg].equals(AbstractApplication.RUN_CLASS_COMMAND_LINE_OPTION)) {
					// Only the class name is required. Every argument after it goes to that class,
					// so no option can follow --run-class.
					if (args.length < iArg + 2) {
						throw new StandardError(getInvalidCommandLineErrorMessage(args));
					}
					String className = args[iArg + 1];
					// Needs a public main(String[]), which must be static because it is invoked
					// with a null target. The array is wrapped in Object[] so it is passed as one
					// argument rather than spread as varargs.
					Method method = Class.forName(className).getMethod("main", String[].class);
					String[] classArgs = Arrays.copyOfRange(args, iArg + 2, args.length);
					method.invoke(null, new Object[] { classArgs });
					return false;
				} else {
					// Any other token, such as a bare value, rejects the whole command line.
					throw new StandardError(getInvalidCommandLineErrorMessage(args));
				}
			}
			return true;
		} catch (Throwable t) {
			throw AbstractApplicationError.getToRethrow(t);
		}
	}

    protected void display() {
        // Replaces the field without disposing of any earlier window. resetMainWindow is the
        // method that disposes of the old window first.
        mainWindow = createMainWindow();
        getMainWindow().setVisible(true);
    }
    
}
