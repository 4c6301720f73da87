package app.locale;

import android.content.Context;
import android.content.res.Configuration;

import app.device.PreferenceUtils;
import app.util.StringUtils;

import java.util.Locale;

/**
 * Applies the app's language, which the "language" preference holds, to a context.
 */
public abstract class LocaleHelper {

	/** A context whose resources speak the language; a blank one leaves the context as it is. */
	public static Context applyLocale(Context base, String language) {
		if (StringUtils.isBlank(language))
			return base;
		Locale locale = new Locale(language);
		Locale.setDefault(locale);
		Configuration config = new Configuration(base.getResources().getConfiguration());
		config.setLocale(locale);
		return base.createConfigurationContext(config);
	}

	/** Stores the language and applies it to the context's resources. */
	public static void setLanguage(Context context, String language) {
		PreferenceUtils.writeString(context, "language", language);
		Locale locale = new Locale(language);
		Locale.setDefault(locale);
		Configuration config = new Configuration(context.getResources().getConfiguration());
		config.setLocale(locale);
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
	}
}
