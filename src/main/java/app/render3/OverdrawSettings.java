/*
 * Holds an overdraw factor that must be positive; each accepted value is stored under the object's
 * lock and then announced to listeners outside it.
 */
package app.render3;

import geo2.ListenerSet;

public class OverdrawSettings extends ListenerSet {
    public double overdrawFactor;

    public void setOverdrawFactor(double factor) {
        if (factor <= 0.0D) {
            throw new IllegalArgumentException("overdrawFactor must be > 0: " + factor);
        } else {
            synchronized(this) {
                this.overdrawFactor = factor;
            }
            this.notifyListeners();
        }
    }
}
