/*
 * Switches the app language: setLocale reapplies the saved language, while setNewLocale saves a
 * new one first and then applies it. Both set the JVM default locale and return a new context
 * whose resources use that language.
 */
package live.vcan.android.utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Applies the language saved in Settings ("en", "si" or "ta") to a context's resources.
 */
public class LocaleManager {

    public static Context setLocale(Context context) {
        return updateResources(context, new Settings(context).getLanguage());
    }

    public static Context setNewLocale(Context context, String language) {
        new Settings(context).setLanguage(language);
        return updateResources(context, language);
    }

    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        // A copy, so the given context keeps its own configuration; only the returned context
        // shows the new language.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
