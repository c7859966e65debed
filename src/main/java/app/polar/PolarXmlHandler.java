/*
 * Parses polar XML with SAX into plain strings: the header element's version, name and windspeed
 * attributes, each wind element's angle attribute appended to a space-separated list, and each
 * wind element's text appended to a ';'-separated list, in document order. PolarTable.loadFile
 * calls load and then reads these strings through lookupValue, while PolarTable.save sets document
 * and builds the tree with createChild. characters gathers text into textBuffer, which is cleared
 * at every element start and end, so a wind element keeps only its own text.
 */
package app.polar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PolarXmlHandler extends DefaultHandler {

  // XML document instance (state)

  public Document document; // created and used by PolarTable instance
  public String path;

  public String version;
  public String boatName;

  public String sail;
  public String windspeeds;
  public String angles;
  public String windValues;

  // helper buffer for sax events

  public StringBuilder textBuffer = new StringBuilder(256);

  public Element createChild(Element element, String tagName) {

    Element child = document.createElement(tagName);
    element.appendChild(child);
    return child;
  }

  /**
   * windspeed comes back as stored, while angle and wind are trimmed of spaces, and wind keeps its
   * trailing ';'; an unknown key gives null.
   */
  public String lookupValue(String key) {

    if (key.equals("windspeed")) {
      return windspeeds;
    } else if (key.equals("angle")) {
      return angles.trim();
    } else if (key.equals("wind")) {
      return windValues.trim();
    } else if (key.equals("version")) {
      return version;
    } else if (key.equals("name")) {
      return boatName;
    } else if (key.equals("sail")) {
      return sail;
    }

    return null;
  }

  /**
   * When the file does not exist, it returns false and parses nothing, though path is set either
   * way. Otherwise both lists are cleared before parsing, so a second load does not append to the
   * first.
   */
  public boolean load(String fn) throws IOException, ParserConfigurationException, SAXException {

    boolean ok = false;

    File file = new File(this.path = fn);

    if (file.exists()) {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setFeature("http://xml.org/sax/features/namespaces", false);
      factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
      // do not resolve external entities
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      SAXParser parser = factory.newSAXParser();

      InputSource input = new InputSource(new FileInputStream(file));
      angles = "";
      windValues = "";

      parser.parse(input, this);

      ok = true;
    }
    return ok;
  }

  @Override
  public void setDocumentLocator(Locator locator) {
  }

  @Override
  public void startElement(String uri, String name, String qname, Attributes attributes) {
    if (qname.equals("header")) {
      version = attributes.getValue("version");
      boatName = attributes.getValue("name");

      windspeeds = attributes.getValue("windspeed");
    }
    else if (qname.equals("wind")) {
      angles += attributes.getValue("angle") + " ";
    }
    else if (qname.equals("speeds")) {
      // A speeds element discards the angles and rows gathered before it, so only the wind
      // elements of the last speeds block remain.
      angles = "";
      windValues = "";
      sail = attributes.getValue("sail");
    }

    textBuffer.setLength(0);
  }

  @Override
  public void endElement(String uri, String name, String qname) {

    if (qname.equals("speeds")) {
    } else if (qname.equals("wind")) {
      windValues += textBuffer.toString().trim() + ";";
    }

    textBuffer.setLength(0);
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    String data = new String(ch, start, length);
    textBuffer.append(data);
  }

}
