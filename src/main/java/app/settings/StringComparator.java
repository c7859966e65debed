/*
 * Orders Strings with String.compareTo, which is case-sensitive and compares by UTF-16 code unit.
 * Items that are not Strings throw ClassCastException.
 */
package app.settings;

import java.util.Comparator;

public class StringComparator implements Comparator {

    public StringComparator(MapPrefsFragment fragment) { }

    @Override
    public int compare(Object obj1, Object obj2) {
        String str1 = (String) obj1;
        String str2 = (String) obj2;
        return str1.compareTo(str2);
    }
}
