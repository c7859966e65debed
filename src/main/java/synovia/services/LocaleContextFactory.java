package synovia.services;

import android.content.Context;
import android.content.ContextWrapper;

import app.geo.LocaleContextWrapper;

import java.util.Locale;

/**
 * Factory for creating locale-specific context wrappers of Android contexts.
 */
public final class LocaleContextFactory {

    /**
     * Creates a locale aware context wrapper of an android 
     * context.
     */
    public static ContextWrapper createLocalizedContext(String language, final Context ctx) {
        // The string becomes the locale's language only, with no country; e.g. "de" gives a German
        // locale.
        return LocaleContextWrapper.wrapWithLocale(ctx, new Locale(language));
    }

}
