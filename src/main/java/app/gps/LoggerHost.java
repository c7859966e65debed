/*
 * Gives the logger thread the host's recording status, state, latest location and Android context.
 */
package app.gps;

import android.content.Context;

import app.track.ExtendedLocation;

public interface LoggerHost 
{
    boolean isRecording();
    int getState();
    ExtendedLocation getLastLocation();
    Context getApplicationContext();
}
