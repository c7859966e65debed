/*
 * Adds a public boolean flag to TrackSettings and overrides reset with an empty body.
 */
package app.gps;

public class ExtendedTrackSettings extends TrackSettings 
{
    public boolean flag;

    @Override
    public void reset()
    {
    }    
}
