/*
 * A Location2 at angle and distance 0 that also carries a separate speed and position.
 */
package geo2;

public class SpeedPosition
        extends Location2 {
    public Speed speed;
    public Vector2 position;

    public SpeedPosition(Speed speed, Vector2 position) {
        super(0.0, 0.0);
        this.speed = speed;
        this.position = position;
    }
}
