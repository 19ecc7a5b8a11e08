/*
 * Turns interface strings into translations drawn from resource bundles, acting as a
 * T.ITranslationHandler so that T.t and T.to reach it once it is installed. loadTranslations must
 * run before translate, because translations stays null until then. It loads the bundle for the
 * system default locale, or a bundle that echoes keys when no resource is named. translate returns
 * the bundle entry or the text itself, and translateOverridable passes that result through
 * getOverride.
 */
package com.valvivan.application.translation;

import com.valvivan.application.AbstractApplication;
import com.valvivan.application.Configuration;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

public class TranslationHandler implements T.ITranslationHandler {

	private static final ResourceBundle EMPTY_BUNDLE = new ResourceBundle() {
		@Override
		protected Object handleGetObject(String key) {
			// Returning the key makes getString(text) yield text, so translate never hits
			// MissingResourceException with this bundle.
			return key; // Every key is its own translation.
		}

		@Override
		public Enumeration<String> getKeys() {
			return Collections.emptyEnumeration();
		}
	};

	private ResourceBundle translations;
	private Set<String> overridableTranslationKeys;

	private AbstractApplication application;

	public TranslationHandler(AbstractApplication application) {
		this.application = application;
	}

	public AbstractApplication getApplication() {
		return application;
	}

	public Locale getBaseLocale() {
		return Locale.ENGLISH;
	}

	public Locale[] getSupportedLocales() {
		return new Locale[] { getBaseLocale() };
	}

	public void loadTranslations() {
		if (getTranslationResourceBaseName() == null)
			this.translations = EMPTY_BUNDLE;
		else
			this.translations = ResourceBundle.getBundle(getTranslationResourceBaseName(), Locale.getDefault());

		if (getOverridableTranslationResourceBaseName() == null)
			this.overridableTranslationKeys = Collections.emptySet();
		else {
			ResourceBundle translations = ResourceBundle
					.getBundle(getOverridableTranslationResourceBaseName(), Locale.getDefault());
			// Only the keys of this bundle are kept; this class never reads its values.
			overridableTranslationKeys = translations.keySet();
		}

	}

	protected String getTranslationResourceBaseName() {
		return null; // No translation file by default.
	}

	protected String getOverridableTranslationResourceBaseName() {
		return null; // No overridable translation file by default.
	}

	public ResourceBundle getTranslations() {
		return translations;
	}

	public Set<String> getOverridableTranslationKeys() {
		return overridableTranslationKeys;
	}

	/**
	 * Without Properties the text comes back unchanged; with Properties a missing key yields null,
	 * which translateOverridable treats as no override.
	 */
	protected String getOverride(String text) {
		Properties overriddenMessages = getOverridenMessages();
		if (overriddenMessages == null)
			return text;
		return overriddenMessages.getProperty(text);
	}

	/**
	 * Provides overridden messages.
	 * 
	 * @return some properties containing loaded keys and their corresponding translations, null if no override is
	 * specified.
	 */
	protected Properties getOverridenMessages() {
		return null;
	}

	/**
	 * Only languages are compared, so a default of fr_CA picks a supported fr locale; with the
	 * defaults only ENGLISH is supported and is returned for any system language.
	 */
	public Locale getMostSuitedLocale() {
		// Select a locale among supported ones that has the same language as the default of the system.
		// If none matches, the first supported locale is returned.
		for (Locale locale : getSupportedLocales())
			if (locale.getLanguage().equals(Locale.getDefault().getLanguage()))
				return locale;
		return getSupportedLocales()[0];
	}

	@Override
	public String translate(String text) {
		try {
			return translations.getString(text);
		} catch (MissingResourceException e) {
			// Missing keys are logged only when verbose logging is on in the global configuration;
			// either way the caller gets the untranslated text.
			if (getApplication().getConfiguration()
					.getCategory(Configuration.GlobalConfiguration.class).logVerbose)
				getApplication().getLog().error(e);
			return text;
		}
	}

	@Override
	public String translateOverridable(String text) {
		text = translate(text);

		// The override is looked up by the translated text, not the original key, so override
		// entries must be keyed by translations.
		String override = getOverride(text);
		if (override != null)
			return override;
		return text;
	}

}
