/*
 * Turns the stored language code into a Locale and applies one. Codes 1 to 3 map to fixed locales,
 * and any other code falls back to the app's reported locale and then to the default. applyLocale
 * changes both the process default and the given context's resources in place.
 */
package com.solravio.hela.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The app language (ClingSharedPreferenceUtil.getAppLanguage: 0 the system's, 1 English, 2
 * simplified and 3 traditional Chinese) as a Locale, and applying it.
 */
public final class LocaleUtil {

    private LocaleUtil() {
    }

    public static Locale getLocale(int language) {
        switch (language) {
            case 1:
                return Locale.ENGLISH;
            case 2:
                return Locale.SIMPLIFIED_CHINESE;
            case 3:
                return Locale.TRADITIONAL_CHINESE;
            default:
                // Any code other than 1 to 3, including 0, uses the locale the app instance
                // reports. When there is no instance or it reports none, the default is used.
                Locale system = (HelaApp.getInstance() != null) ? HelaApp.getInstance().getSysLocale() : null;
                return (system != null) ? system : Locale.getDefault();
        }
    }

    /**
     * Makes locale the default one and the one of the context's resources.
     */
    public static void applyLocale(Context context, Locale locale) {
        // This changes the default locale for the whole process, not only for this context.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        // The resources' current configuration is given the new locale and then applied, so
        // strings loaded afterwards through these resources use the new locale.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
