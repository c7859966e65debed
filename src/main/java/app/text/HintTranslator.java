package app.text;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import de.dortetia.synovia.SynoVia;

/**
 * Names of the OSM tags that route descriptions list (node, way, surface, highway=track, ...)
 * in the user's language: the string resource hint_ plus the tag with every character that is not
 * a letter or digit made '_', in the given language. A tag without such a string is returned as
 * it is.
 */
public class HintTranslator {

    public static String translate(String language, String tag) {
        Context context = SynoVia.getAppContext();
        if (context == null || tag == null)
            return tag;
        Resources res = context.getResources();
        int id = res.getIdentifier("hint_" + tag.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "_"), "string", context.getPackageName());
        if (id == 0)
            return tag;
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(new Locale(language));
        return context.createConfigurationContext(config).getResources().getString(id);
    }

    /** translate in the device's language. */
    public static String translateTag(String tag) {
        return translate(Locale.getDefault().getLanguage(), tag);
    }
}
