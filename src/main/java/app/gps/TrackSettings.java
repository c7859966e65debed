/*
 * Holds a track's label, title, path, count, interval, active and enabled flags, and priority;
 * reset does nothing.
 */
package app.gps;

public class TrackSettings 
{
    public String label;
    
    public String title;    
    
    public String path;
    
    public boolean active;
    
    public int count;
    
    public int interval;
    
    public boolean enabled;
    
    public int priority;

    public void reset()
    {
    }
}
