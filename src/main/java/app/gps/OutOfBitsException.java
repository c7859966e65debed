/*
 * Unchecked index exception thrown when a bit read runs past the end of the payload.
 */
package app.gps;

public class OutOfBitsException extends IndexOutOfBoundsException {
    public OutOfBitsException(String message) {
        super(message);
    }
}
