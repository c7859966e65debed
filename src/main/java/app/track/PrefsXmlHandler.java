/*
 * Restores SharedPreferences from an XML map of boolean and string elements. A boolean element
 * carries name and value attributes; a string element carries a name attribute and text content.
 * Each value is stored with its own apply as soon as it is read, and other element types are
 * ignored. parsePrefs runs the SAX parse and returns 0.
 */
package app.track;

import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/* reads an exported preferences xml file into shared preferences */
public class PrefsXmlHandler extends DefaultHandler {

	public SharedPreferences prefs;
	
	public PrefsXmlHandler(SharedPreferences prefs) {
		this.prefs = prefs;
	}
	
	public StringBuilder textBuffer = new StringBuilder(256);
	public boolean readingText = true;
	public String currentKey = "";
	public boolean inMap;

	/* parse the stream into the preferences */
	public static long parsePrefs(InputStream input, SharedPreferences prefs)
			throws IOException, ParserConfigurationException, SAXException {

		/* setup SAX parser factory */
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		// Namespace awareness makes the parser fill localname, which every callback compares.
		parserFactory.setNamespaceAware(true);

		/* create handler instance */
		PrefsXmlHandler handler = new PrefsXmlHandler(prefs);

		/* parse XML data */
		SAXParser parser = parserFactory.newSAXParser();
		System.currentTimeMillis();
		parser.parse(input, handler);
		System.currentTimeMillis();
							
		return 0L;
	}

	@Override
	public void characters(char[] chars, int start, int length) {
		if (!readingText) {
			return;
		}

		/*
		 * read more text
		 */
		String text = new String(chars, start, length);

		/* append to key/value buffer*/
		textBuffer.append(text);
	}

	@Override
	public void startElement(String namepsace, String localname,
			String elementName, Attributes attributes) {

		// Every element start clears the buffer and stops text capture; only a string element
		// turns capture back on, so no other element's text reaches a value.
		textBuffer.setLength(0);
		readingText = false;

		if (localname.equals("map")) {
			inMap = true;
		} else if(localname.equals("boolean")) {
			String key = attributes.getValue("name");
			String value = attributes.getValue("value");
			if (key == null) {
				StringBuffer msg = new StringBuffer();
				msg.append("Parsing error at line: ");
				throw new NullPointerException();
			}
			// Any value containing "true" is stored as true, anything else as false.
			boolean prefsVal = value.contains("true");
            prefs.edit().putBoolean(key, prefsVal).apply();

		} else if (localname.equals("string")) {
			currentKey = attributes.getValue("name");
			if (currentKey == null) {
				StringBuffer msg = new StringBuffer();
				msg.append("Parsing error at line: ");
				throw new NullPointerException();
			}
			readingText = true;
		}
	}

	@Override
	public void endElement(String uri, String localname, String elementName) {

		// Closing tags seen while no map is open store nothing.
		if (!inMap) {
			return;
		}

		if (localname.equals("string")) {
			// Empty string elements and empty names are skipped; stored text is trimmed, e.g. "
			// abc " is saved as "abc".
			if(textBuffer.length()>0 && currentKey.length()>0) {
				String prefsVal = textBuffer.toString().trim();
                prefs.edit().putString(currentKey, prefsVal).apply();
			}
		} else if (localname.equals("map") ) {
			inMap = false;
		}
		textBuffer.setLength(0);
	}

}
