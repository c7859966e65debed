/*
 * Holds the state for working with a boat polar: the PolarTable given later through setPolarTable,
 * a speed and a location wrapped together in a SpeedPosition, a Span built from the magnification
 * and size, and an origin angle of 0 that starts flagged not valid.
 */
package app.polar;

import java.nio.DoubleBuffer;

import geo2.Angle;
import geo2.Location2;
import geo2.Span;
import geo2.Speed;
import geo2.SpeedPosition;

public class PolarSolver {

  public PolarTable polar = null;

  public Speed speed = new Speed(0.0);
  public Location2 location = new Location2(0.0, 0.0);
  public SpeedPosition speeds = new SpeedPosition(speed, location);

  public final Span buffer;
  public final Angle origin;

  public PolarSolver(int size, double magnification) {

    new Speed(0.0);
    new Angle(0.0);
    new Speed(0.0);
    new Angle(0.0);
    new Speed(0.0);
    new Angle(0.0);

    this.buffer = new Span(magnification, size);

    DoubleBuffer.allocate(size);
    DoubleBuffer.allocate(size);

    this.origin = new Angle(0.0);
    this.origin.valid = false;
  }

  public void setPolarTable(PolarTable table) {
    this.polar = table;
  }
}
