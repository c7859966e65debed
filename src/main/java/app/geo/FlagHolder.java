/*
 * Mutable boolean box; every holder of one instance shares the flag.
 */
package app.geo;

public class FlagHolder {
	
	public boolean enabled;
	
	public FlagHolder(boolean enabled) {
		this.enabled = enabled;
	}
}
