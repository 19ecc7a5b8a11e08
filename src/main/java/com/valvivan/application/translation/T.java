package com.valvivan.application.translation;

/**
 * Static access point for translations. Until a handler is set, every text is returned unchanged.
 */
public class T {

	public static final Object TRANSLATION_CHANGE_MUTEX = new Object();

	public static final ITranslationHandler NO_TRANSLATION_HANDLER = new ITranslationHandler() {
		@Override
		public String translate(String text) {
			return text;
		}

		@Override
		public String translateOverridable(String text) {
			return text;
		}
	};

	private static ITranslationHandler translationHandler = NO_TRANSLATION_HANDLER;

	public static ITranslationHandler getTranslationHandler() {
		return translationHandler;
	}

	/**
	 * Affects every later call to t and to. Passing null makes those calls throw
	 * NullPointerException.
	 */
	public static void setTranslationHandler(ITranslationHandler translationHandler) {
		T.translationHandler = translationHandler;
	}

	/**
	 * Translate text using the current translation handler.
	 * 
	 * @return the translated string, or the string itself if no translation is available.
	 */
	public static String t(String text) {
		return translationHandler.translate(text);
	}

	/**
	 * Overridable translation.
	 * 
	 * @see T#t(String).
	 * @return a translated string specifically overridden by a configuration file.
	 */
	public static String to(String text) {
		// Goes through translateOverridable, so a configured override wins over the plain
		// translation.
		return translationHandler.translateOverridable(text);
	}

	public interface ITranslationHandler {

		String translate(String text);

		String translateOverridable(String text);

	}

}
