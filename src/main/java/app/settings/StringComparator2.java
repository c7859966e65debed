/*
 * Orders objects as Strings by String.compareTo; the MapPrefs constructor argument is not kept.
 */
package app.settings;

import de.dortetia.synovia.prefs.MapPrefs;

import java.util.Comparator;

public class StringComparator2 implements Comparator {
    public StringComparator2(MapPrefs prefs) {

    }

    public int compare(Object o1, Object o2) {
        String s1 = (String) o1;
        String s2 = (String) o2;
	return s1.compareTo(s2);
    }
}
