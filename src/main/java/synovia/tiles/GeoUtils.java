/*
 * Turns coordinates into a place name and address text into Address matches using the platform
 * Geocoder, and plays the default notification sound on the alarm stream. reverseGeocode runs
 * ReverseGeocodeTask on the AsyncTask executor and blocks on get() until the lookup ends. The task
 * reports "no result" as an empty string, which reverseGeocode maps to the caller's fallback. Both
 * lookups build their Geocoder from SynoVia.getAppContext() with the default locale.
 */
package synovia.tiles;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;

import app.files.Logger2;

import de.dortetia.synovia.SynoVia;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

public class GeoUtils
{
    
    public static String reverseGeocode(double latitude, double longitude, String fallback)
    {
    	// Without a Geocoder backend on the device, no lookup is tried.
    	if (!Geocoder.isPresent())
    		return fallback;
		// A latitude of exactly 0 skips the lookup and yields fallback.
		if(latitude != 0)
		{

			try
			{	// Geocoding im Hintergrund ausführen und auf das Ergebnis warten
				// A Double[] is passed as the varargs array itself, so doInBackground sees
				// params[0] as latitude and params[1] as longitude; get() blocks the calling
				// thread until the task finishes.
				final String place = (String) new ReverseGeocodeTask(null).execute(new Double[]{latitude, longitude}).get();

				// kein Ortsname gefunden
				if(place.length() == 0){
					return fallback;
				}
				else
				{
					return place;
				}
			} 
			catch (ExecutionException e)
			{
					e.printStackTrace();
			} 
			catch (InterruptedException e) 
			{
					e.printStackTrace();
			}
		}
		// Reached when latitude is 0, or when the wait was interrupted or the task threw.
		return fallback;
    }

    public static class ReverseGeocodeTask extends AsyncTask 
    {
        public ReverseGeocodeTask(PlaceholderThread thread)
        {
        }

        public ReverseGeocodeTask()
        {
        }

        @Override
        public void onPreExecute()
        {
        	
        }

        @Override
        public Object doInBackground(Object... params)
        {
            // This cast works because reverseGeocode hands in a Double[] as the whole varargs
            // array, so params keeps that runtime type.
            Double[] coordinates = (Double[]) params;
            Geocoder geocoder = new Geocoder(SynoVia.getAppContext(), Locale.getDefault());
            List<Address> addresses = null;
            try
            {	// Latitude und Longitude in einen Ortsnamen umrechnen
                // Asks for at most one match.
                addresses = geocoder.getFromLocation(coordinates[0], coordinates[1], 1);
                
                if(addresses.size() > 0)
                {
                	String text = "";
                	// Prefers the first address line; otherwise it builds "locality, country",
                	// e.g. "Berlin, Germany", where a missing part is printed as "null".
                	if(addresses.get(0).getAddressLine(0) != null)
	                	text = addresses.get(0).getAddressLine(0);
                	else
                		text = addresses.get(0).getLocality() + ", " + addresses.get(0).getCountryName();
                	return text;
                }
            } 
            catch (IOException e)
            {
            	e.printStackTrace();
            }
            // An empty string means no match or an IOException, and reverseGeocode turns it into
            // its fallback.
            return "";
        }
    }

	public static List<Address> geocodeAddress(String addressString, int maxResults)
	{
		// Null input or a missing Geocoder gives an empty list, not null.
		if (addressString != null && Geocoder.isPresent())
		{

			Geocoder geocoder = new Geocoder(SynoVia.getAppContext(), Locale.getDefault());
			try
			{
				List<Address> addresses = geocoder.getFromLocationName(addressString, maxResults);
				if (!addresses.isEmpty()) return addresses;
			}
			catch (IOException e)
			{
				Logger2.logError("SynoVia SE", "OnlineHelper: Position failed: " + e.getMessage());
			}
		}
		// Empty list for null input, missing Geocoder, no match or an IOException.
		return new ArrayList<Address>();
	}


    public static void playNotificationSound(Context context) throws IOException
    {
        // The player is created and given its source before the volume check, even when nothing
        // will sound.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(context,notification);
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // The tone plays only if the alarm stream volume is non-zero, and it is routed to
        // STREAM_ALARM; prepare() is synchronous, so start() follows directly.
        if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0)
        {
            mp.setAudioStreamType(AudioManager.STREAM_ALARM);
            mp.prepare();
            mp.start();
        }
    }
}
