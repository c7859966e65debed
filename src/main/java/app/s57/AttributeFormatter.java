package app.s57;

import java.util.ArrayList;

/**
 * Values of S-57 attributes: decodes the text of an ATTF field by the attribute's type and gives
 * the text forms that the symbol and label keys use.
 */
public class AttributeFormatter {

    /**
     * One decoded value: Long for enumerated (E) and integer (I) attributes, ArrayList of Long for
     * lists (L), Double for floats (F) and String for text (A, S).
     */
    public static class AttributeValue<V> {
        public AttributeCodes.AttributeCode code;
        public V value;

        public AttributeValue(AttributeCodes.AttributeCode code, V value) {
            this.code = code;
            this.value = value;
        }
    }

    /** Light characters (LITCHR 1 to 29) as charts abbreviate them. */
    private static final String[] LIGHT_CHARACTERS = {"", "F", "Fl", "LFl", "Q", "VQ", "UQ", "Iso", "Oc", "IQ", "IVQ",
            "IUQ", "Mo", "FFl", "Fl+LFl", "Oc+Fl", "FLFl", "Al.Oc", "Al.LFl", "Al.Fl", "Al.Gr", "", "", "", "",
            "Q+LFl", "VQ+LFl", "UQ+LFl", "Al", "Al.FFl"};

    /**
     * Decodes the text of one attribute. A number that does not parse leaves the text as a String
     * value; an empty text gives null (the attribute has no value).
     */
    public static AttributeValue<?> decode(AttributeCodes.AttributeCode code, String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            switch (code.type) {
                case 'E':
                case 'I':
                    return new AttributeValue<>(code, Long.parseLong(text.trim()));
                case 'F':
                    return new AttributeValue<>(code, Double.parseDouble(text.trim()));
                case 'L':
                    ArrayList<Long> list = new ArrayList<>();
                    for (String item : text.split("[,;]")) {
                        if (!item.trim().isEmpty()) {
                            list.add(Long.parseLong(item.trim()));
                        }
                    }
                    return new AttributeValue<>(code, list);
                default:
                    return new AttributeValue<>(code, text);
            }
        } catch (NumberFormatException e) {
            return new AttributeValue<>(code, text);
        }
    }

    /**
     * The value as a key part: a list as its codes joined by commas ("2,6"), a whole float without
     * its fraction, anything else as its text.
     */
    public static String format(AttributeValue value, AttributeCodes.AttributeCode code) {
        Object v = value.value;
        if (v instanceof ArrayList) {
            StringBuilder sb = new StringBuilder();
            for (Object item : (ArrayList) v) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(item);
            }
            return sb.toString();
        }
        if (v instanceof Double && (Double) v == Math.rint((Double) v)) {
            return Long.toString(((Double) v).longValue());
        }
        return String.valueOf(v);
    }

    /**
     * The value as a chart shows it: light characters by their abbreviation, anything else as
     * format gives it.
     */
    public static String formatValue(AttributeValue value, AttributeCodes.AttributeCode code) {
        if (code == AttributeCodes.AttributeCode.LITCHR && value.value instanceof Long) {
            long c = (Long) value.value;
            if (c > 0 && c < LIGHT_CHARACTERS.length && !LIGHT_CHARACTERS[(int) c].isEmpty()) {
                return LIGHT_CHARACTERS[(int) c];
            }
        }
        return format(value, code);
    }
}
