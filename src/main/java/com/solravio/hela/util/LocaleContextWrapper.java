/*
 * Builds a context whose resources use one locale. A copy of the given context's configuration
 * gets the new locale, and the platform's configuration context is wrapped in this class.
 */
package com.solravio.hela.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * A context whose resources are in the given locale, for attachBaseContext.
 */
public class LocaleContextWrapper extends ContextWrapper {

    public LocaleContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context, Locale locale) {
        // Copying the configuration leaves the given context's own configuration untouched, and
        // every setting other than the locale stays the same.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return new LocaleContextWrapper(context.createConfigurationContext(configuration));
    }
}
