/*
 * Builds a context whose resources follow a chosen locale. On API 24 and newer the locale also
 * becomes the default locale list and is set as the configuration's list; older releases set the
 * single locale field. From API 25 a new configuration context is made, while older releases
 * update the existing Resources in place, and the result is wrapped in this class.
 */
package app.geo;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public class LocaleContextWrapper extends ContextWrapper {

	public LocaleContextWrapper(Context base) {
		super(base);
	}

	public static ContextWrapper wrapWithLocale(Context context, Locale newLocale) {
		Resources resources = context.getResources();
		Configuration configuration = resources.getConfiguration();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			LocaleList localeList = new LocaleList(newLocale);
			LocaleList.setDefault(localeList);
			configuration.setLocales(localeList);
		} else {
			configuration.locale = newLocale;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			context = context.createConfigurationContext(configuration);
		} else {
			resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		}
		return new LocaleContextWrapper(context);
	}
}
