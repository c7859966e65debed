/*
 * Serializable holder of four routing-parameter strings; toString prints name, type and text but
 * not value.
 */
package app.settings;

import java.io.Serializable;

public class RoutingParam implements Serializable {

    public String name;
    public String type;
    public String text;
    public String value;

    @Override
    public String toString() {
        return "RoutingParam "+name+" type: "+type+" txt: "+text;
    }
}
