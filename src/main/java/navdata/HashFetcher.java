/*
 * Fetches the key text for the encrypted wind data on its own thread. It posts user and password
 * form fields over HTTPS, joins the response lines into the shared static cipherKey and stores
 * that in the app settings. A non-200 response leaves the key empty, while any exception falls
 * back to the key already stored in settings. In finally, a non-empty key marks the hash as loaded
 * and, if the wind cloud overlay is visible, starts polling and the initial requests the same way
 * startup does for a stored key.
 */
package navdata;

import android.net.TrafficStats;

import de.dortetia.synovia.prefs.MapPrefs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import app.files.Logger2;
import app.settings.AppSettings;

/**
 *  downloads hash for SailTimer cloud access
 */
public class HashFetcher extends Thread
{
    /**
     * Service whose timer and initial requests are started once a key is known.
     */
    public final SailTimerService service;

public HashFetcher(SailTimerService service)
{
    super();
    this.service = service;
}

    @Override
    public void run()
    {
        BufferedReader reader;
        StringBuilder builder = new StringBuilder();
        URL url;
        HttpURLConnection connection = null;
        try
        {
            // Tags this thread's socket traffic so it can be told apart in network usage
            // statistics.
            TrafficStats.setThreadStatsTag(10000);
            //Defining new connection
            String link = "https://www.sailtimermaps.com/getHash.php";
            url = new URL(link);
            connection = (HttpURLConnection) url.openConnection();
            //Defining Connection Paramers
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", "SynoVia");
            connection.setDoOutput(true);

            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
            // Form-encoded body; the values are sent as written, without URL encoding.
            String data = "user=" + "YOUR_ST_USER" +
                    "&password=" + "YOUR_ST_PASSWORD";
            wr.write(data);
            wr.flush();

            // Cleared before the status is read, so a non-200 response leaves no key and finally
            // starts nothing.
            SailTimerService.cipherKey = "";
            //Getting Response form server as "OK" (in case connected)
            int HttpResult = connection.getResponseCode();
            if (HttpResult == HttpURLConnection.HTTP_OK)
            {
                //Defining BufferedReader
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // readLine drops line terminators, so a body of several lines becomes one string
                // without breaks.
                String line;

                //Reading Server Response
                while ((line = reader.readLine()) != null)
                {
                    //Appending all the tokens to the string Bulider
                    builder.append(line);
                }
                //Storing Server Response into the string
                SailTimerService.cipherKey = builder.toString();
                //save in app settings
                AppSettings.setStHash(SailTimerService.appContext, SailTimerService.cipherKey);
            }

        } catch (IOException e)
        {
            Logger2.logError("SailTimerService", "HTTP: error 2 " + e.getMessage());
            // Falling back to the stored key lets a previously saved hash still start polling when
            // the request fails.
            SailTimerService.cipherKey = AppSettings.getStHash(SailTimerService.appContext);

        } catch (Exception e)
        {
            Logger2.logError("SailTimerService", "HTTP: error 3 " + e.getMessage());
            SailTimerService.cipherKey = AppSettings.getStHash(SailTimerService.appContext);

        } finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
            //set hash;
            if (SailTimerService.cipherKey.length() > 0)
            {
                SailTimerService.hashLoaded = true;
                if (MapPrefs.isWindCloudOverlayVisible(SailTimerService.appContext))
                {
                    service.startTimer();
                    service.requestInitialData();
                }
                else
                {
                    // With the overlay hidden the timer reference is dropped, so a later
                    // startTimer call creates a new timer.
                    service.timer = null;
                }
            }
        }
    }

}
