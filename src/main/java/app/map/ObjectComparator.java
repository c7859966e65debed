/*
 * Orders two Longs or two Integers by numeric value, returning −1, 0 or 1. Any other pair,
 * including a Long against an Integer or a null, compares as equal.
 */
package app.map;

import java.util.Comparator;

public class ObjectComparator implements Comparator<Object> {

    /**
    * creates a new comparing action
    */
    public ObjectComparator() {
        super();
    }

    @Override
    public int compare(Object arg0, Object arg1) {
        if ((arg0 instanceof Long) && (arg1 instanceof Long)) {
            if (((Long)arg0) < (Long)arg1) {
                return -1;
            }
            if (((Long)arg0) > (Long)arg1) {
                return 1;
            }
            return 0;
        } else if ((arg0 instanceof Integer) && (arg1 instanceof Integer)) {
            if (((Integer)arg0) < (Integer)arg1) {
                return -1;
            }
            if (((Integer)arg0) > (Integer)arg1) {
                return 1;
            }
            return 0;
        }
        return 0;
    } /* End of compare method */
} /* End of class */
