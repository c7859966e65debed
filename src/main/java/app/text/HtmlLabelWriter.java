package app.text;

/**
 * Appends a label to a description: the text, or the fallback when the text is null or empty,
 * then the separator.
 */
public class HtmlLabelWriter {

    public static void append(StringBuilder builder, String text, String separator, String fallback) {
        builder.append(text == null || text.length() == 0 ? fallback : text).append(separator);
    }
}
