package app.settings;

import android.content.SharedPreferences;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import app.files.Logger2;

// restores shared preferences from a parsed XML preference file
public class PrefsXmlHandler extends DefaultHandler {

    public String currentName;
    // Temporary storage for each element's text
    public StringBuilder textBuffer = new StringBuilder(256);
    public SharedPreferences prefs;

    public PrefsXmlHandler(SharedPreferences prefs) {
        super();
        this.prefs = prefs;
    }

    @Override
    // add characters to buffer, combining continuous segments into one
    public void characters(char[] ch, int start, int length) {
        String _pushText = new String(ch, start, length);
        textBuffer.append(_pushText);
    }

    @Override
    // triggered on closing tag, store one value in preferences
    public void endElement(String uri, String localName, String qName) {
        if (qName.equals("java.lang.String")) {
            // These keys are skipped on import and keep their current values.
            if ((currentName.equals("layouttheme")) || (currentName.equals("mapimportdir")) || (currentName.equals("importdir"))
                    || (currentName.equals("layoutimportdir")) || (currentName.equals("layouttheme"))) {
                return; // do not save
            }
            // Each value is applied on its own, so a later parse error leaves earlier values
            // stored.
            this.prefs.edit()
                    .putString(currentName, textBuffer.toString().trim())
                    .apply();
        } else if (qName.equals("java.lang.Boolean")) {
            this.prefs.edit()
                    .putBoolean(currentName, textBuffer.toString().trim().equals("true"))
                    .apply();
        } else if (qName.equals("java.lang.Float")) {
            this.prefs.edit()
                    .putFloat(currentName, Float.parseFloat(textBuffer.toString().trim()))
                    .apply();
       } else if (qName.equals("java.lang.Integer")) {
            this.prefs.edit()
                    .putInt(currentName, Integer.parseInt(textBuffer.toString().trim()))
                    .apply();
        } else if (qName.equals("java.lang.Long")) {
            this.prefs.edit()
                    .putLong(currentName, Long.parseLong(textBuffer.toString().trim()))
                    .apply();
        } else if (qName.equals("map")) {
            // The closing root tag carries no value.
            return;
        } else {
            Logger2.logError("SynoVia SE", "unknown pref " + currentName);
        }
    }

    @Override
    // opening tag: reset buffer and remember the preference name
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        // Clearing here keeps text from the previous element out of this one.
        textBuffer.setLength(0);
        // The root has no name attribute, so currentName keeps its previous value.
        if (!localName.equalsIgnoreCase("map")) // ignore root map node
            currentName = atts.getValue("name"); // store attribute name to be used in following content tags
        super.startElement(uri, localName, qName, atts);
    }

}
