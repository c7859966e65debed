/*
 * Declares a track point store: start, pause, resume, stop and close calls, point insert, add and
 * update, a waypoint listener, and track export to a stream.
 */
package app.track;

import java.io.OutputStream;

/**
 * an abstract persistence of positional information.
 */
public interface TrackStore {

	public void start ();

	public void setListener (Waypoint listener);

	public void insertPoint (TrackPoint trip);

	public void updatePoint (TrackPoint trip);

	public void addPoint(TrackPoint trip);

    void pause ();

    void resume ();

    public void stop ();

	public void close ();

	public void exportTrack (Track track, OutputStream writer);


}
