/*
 * Abstract base giving every overlay item a label and a numeric value.
 */
package app.track;

public abstract class OverlayItem {
    public            String label = "";
    public            double value = 0.0d;
}
