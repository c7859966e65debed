/*
 * Mutable int box; every holder of one instance shares the value.
 */
package app.geo;

public class IntHolder {
	
	public int value;
	
	public IntHolder(int value) {
		this.value = value;
	}
}
