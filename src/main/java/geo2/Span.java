/*
 * Holds no state; the constructor only calls Object's constructor.
 */
package geo2;

public class Span {
    public Span(double angle, int distance) {
        super();
    }
}
