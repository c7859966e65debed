/*
 * Holds either the pieces of a split string or a pair of feature lists, fixed by the constructor.
 * The two-argument constructor fills items with a String[], and the index getters read it,
 * recording in valid whether the last lookup or parse succeeded. size, indexOf, getString and
 * toString cast items to String[], so they need that form. The no-argument form keeps two lists
 * that merge treats as PointFeature and AreaFeature lists.
 */
package geo2;

import java.util.ArrayList;
import java.util.List;

import features.AreaFeature;
import features.PointFeature;

public class StringTokens
{
        public boolean valid;
        private final static int kCSV = 1, kArray = 0;
        public final int kind;

        public Object items;
        public Object separator;

        public StringTokens()
        {
                kind = kCSV;
                items = new ArrayList<String>();
                separator = new ArrayList<String>();
        }

        public StringTokens(String text, String usingSeparator)
        {
                kind = kArray;
                separator = ",";
                valid = true;
                separator = usingSeparator;
                // String.split treats the separator as a regular expression and drops trailing
                // empty pieces: "10,20,," with "," gives ["10", "20"], while "." would match every
                // character.
                items = text.split(usingSeparator);
        }

        public int indexOf(String text)
        {
                for(int i = 0; i < size(); ++i) {
                        if(((String[])items)[i].equals(text))
                        {
                                return i;
                        }
                }
                return -1;
        }

        /**
         * With skipDuplicates, each incoming feature is added only when contains, via equals,
         * finds no match. Otherwise all are appended and duplicates stay. Both objects need the
         * list form.
         */
        public void merge(StringTokens tokens, boolean skipDuplicates) {
                if(skipDuplicates)
                {
                        for(PointFeature point : (List<PointFeature>)tokens.items)
                        {
                                if(!((List<PointFeature>)items).contains(point))
                                        ((List<PointFeature>)items).add(point);
                        }
                        for(AreaFeature area : (List<AreaFeature>)tokens.separator)
                        {
                                if(!((List<AreaFeature>)separator).contains(area))
                                        ((List<AreaFeature>)separator).add(area);
                        }
                } else {
                        ((List<PointFeature>)items).addAll((List<PointFeature>)tokens.items);
                        ((List<AreaFeature>)separator).addAll((List<AreaFeature>)tokens.separator);
                }
        }

        public String getString(int index) {
                if(index >= 0 && index < ((String [])items).length) {
                        valid = true;
                        return ((String[])items)[index];
                }
                // An out-of-range index gives an empty string with valid false.
                valid = false;
                return "";
        }

        /**
         * An out-of-range index yields "", whose parse fails, so the result is 0 with valid false;
         * "3.7" gives 3.7.
         */
        public double getDouble(int index) {
                double d;
                valid = true;
                try { d = Double.parseDouble(getString(index));}
                catch (Exception ex) {
                        d = 0;
                        valid = false;
                }
                return d;
        }

        public int getInt(int index) {
                int  i;
                valid = true;
                // Parsed as a double, then truncated: "3.7" gives 3, "-2.9" gives -2 and "1e3"
                // gives 1000.
                try { i = (int) Double.parseDouble(getString(index));}
                catch (Exception ex) {
                        i = 0;
                        valid = false;
                }
                return i;
        }

        public int size() {
                return ((String [])items).length;
        }


        public String toString()
        {
                String text = "";
                switch (kind) {
                        case kCSV: return super.toString();
                        case kArray:
                                // Joins with the separator as plain text, so dropped trailing
                                // pieces stay gone: "a,b," rebuilds as "a,b".
                                for (int i = 0; i < ((String [])items).length-1; ++i) {
                                        text += ((String[])items)[i];
                                        text += separator;
                                }
                                text += ((String[])items)[((String [])items).length-1];
                                break;
                }
                return text;
        }


}
