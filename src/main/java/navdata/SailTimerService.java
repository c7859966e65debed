/*
 * Receives broadcast wind readings, decrypts them with a shared static DES key, keeps the latest
 * values in one WindReading and forwards each completed reading as an NMEA-style sentence to a
 * Messenger handler. It also talks to a web service in an external app: sendWebRequest queues each
 * request and starts that service, and resultReceiver pops the queue head to learn which request a
 * result answers, then broadcasts, caches or applies it. startup must run after the constructor.
 * It loads or fetches the key and, while the cloud overlay is shown, starts a timer that polls
 * current data every minute.
 */
package navdata;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Base64;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.gps.GPSService;
import de.dortetia.synovia.prefs.MapPrefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import app.track.GpsState;
import app.track.WindDataManager;

import app.files.Logger2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.settings.AppSettings;

/**
 * reads wind data provided by app sailtimer ST engine analysis
 */

public class SailTimerService
{

    /**
     * Intent action resultReceiver is registered for; results of sendWebRequest calls are expected
     * to arrive under it.
     */
    public String resultAction = "com.ST.webServices.get.RESULT";

    /**
     * Runs for each broadcast matching makeGattUpdateIntentFilter and writes each extra it
     * understands into the shared windData. A sentence may therefore combine a direction from an
     * earlier intent with a speed from this one. Readings are ignored while the
     * windInstrumentActive flag is set, and a broadcast without extras is skipped.
     */
    public final BroadcastReceiver dataReceiver = new BroadcastReceiver()
    {
        // Fields of the last WIMWD, PSTW or WIMWV sentence, overwritten by each one.
        public String[] splitArray;

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (SynoVia.windInstrumentActive) return;

            final String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            if (bundle == null) return;
            GpsState sensorData = GPSService.sensorData;
            try
            {
                String fromBase64;
                String decrypted;
                // Values under this action are Base64 DES text and go through decrypt; the other
                // path below reads them as plain numbers.
                if ("com.ST.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action))
                {
                    for (String key : bundle.keySet())
                    {
                    }
                    // Direction stored with valid false, so the next sentence is tagged R instead
                    // of T; nothing is sent until a speed arrives.
                    if (bundle.containsKey("com.ST.bluetooth.le.AWD_DATA"))
                    {
                        fromBase64 = intent.getStringExtra("com.ST.bluetooth.le.AWD_DATA");
                        try
                        {
                            String decrypt = decrypt(fromBase64, cipherKey);
                            windData.direction = Double.parseDouble(decrypt);
                            windData.valid = false;
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // A speed completes a reading, and index 4 is what sendNmea needs to build a
                    // sentence. Once windReceived has been set by a WIMWD sentence, speeds from
                    // this extra are stored but no longer sent.
                    if (bundle.containsKey("com.ST.bluetooth.le.AWS_DATA"))
                    {
                        fromBase64 = intent.getStringExtra("com.ST.bluetooth.le.AWS_DATA");
                        try
                        {
                            String decrypt = decrypt(fromBase64, cipherKey);
                            windData.speed = Double.parseDouble(decrypt);
                            windData.index = 4;
                            if (!windReceived)
                                sendNmea(windData);
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // Sets valid true so the following sentence is tagged T.
                    if (bundle.containsKey("com.ST.bluetooth.le.TWD_DATA"))
                    {
                        fromBase64 = intent.getStringExtra("com.ST.bluetooth.le.TWD_DATA");
                        try
                        {
                            double parsed = Double.parseDouble(decrypt(fromBase64, cipherKey));
                            windData.direction = parsed;
                            windData.valid = true;
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // Unlike the AWS branch above, this speed is sent regardless of windReceived.
                    if (bundle.containsKey("com.ST.bluetooth.le.TWS_DATA"))
                    {
                        fromBase64 = intent.getStringExtra("com.ST.bluetooth.le.TWS_DATA");
                        try
                        {
                            fromBase64 = decrypt(fromBase64, cipherKey);
                            windData.speed = Double.parseDouble(fromBase64);
                            windData.index = 4;
                            sendNmea(windData);
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // The three sentence extras form one if/else chain, so only the first of
                    // WIMWD, PSTW and WIMWV that is present is handled. Worked example:
                    // "$WIMWD,270,T,268,M,12,5,N,6,4,M*" splits into 11 fields. formatWimwd
                    // rebuilds it as "$WIMWD,270,T,268,M,12.5,N,6.4,M*", which gives direction 268
                    // from field 3 and speed 12.5 from field 5.
                    if (bundle.containsKey("com.ST.bluetooth.le.WIMWD"))
                    {
                        fromBase64 = intent.getStringExtra("com.ST.bluetooth.le.WIMWD");
                        try
                        {
                            decrypted = decrypt(fromBase64, cipherKey);
                            splitArray = decrypted.split(",");
                            if (splitArray.length != 9)
                                splitArray = formatWimwd(splitArray);
                            // the angle field is only checked to be a number
                            Double.parseDouble(splitArray[1]);
                            double windDir = Double.parseDouble(splitArray[3]);
                            // The corrected value goes to angle while direction keeps the raw
                            // field; a null GPSService.sensorData throws here and the catch drops
                            // the whole sentence.
                            double correctedDir = sensorData.correctForDeclination(windDir);
                            double windSpeed = Double.parseDouble(splitArray[5]);
                            windData.direction = windDir;
                            windData.angle = correctedDir;
                            windData.valid = true;
                            windData.speed = windSpeed;
                            // Marks that full sentences are arriving, which stops the AWS branch
                            // from sending its own readings.
                            windReceived = true;
                            sendNmea(windData);
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else if (bundle.containsKey("com.ST.bluetooth.le.PSTW"))
                    {
                        // Handled like WIMWD, with formatPstw doing the repair, but this branch
                        // does not set windReceived.
                        fromBase64 = intent.getStringExtra("com.ST.bluetooth.le.PSTW");
                        try
                        {
                            decrypted = decrypt(fromBase64, cipherKey);
                            splitArray = decrypted.split(",");
                            if (splitArray.length != 9)
                                splitArray = formatPstw(splitArray);
                            // the angle field is only checked to be a number
                            Double.parseDouble(splitArray[1]);
                            double windDir = Double.parseDouble(splitArray[3]);
                            double correctedDir = sensorData.correctForDeclination(windDir);
                            double windSpeed = Double.parseDouble(splitArray[5]);
                            windData.direction = windDir;
                            windData.angle = correctedDir;
                            windData.valid = true;
                            windData.speed = windSpeed;
                            sendNmea(windData);
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else if (bundle.containsKey("com.ST.bluetooth.le.WIMWV"))
                    {
                        fromBase64 = intent.getStringExtra("com.ST.bluetooth.le.WIMWV");
                        try
                        {
                            String decrypt = decrypt(fromBase64, cipherKey);
                            splitArray = decrypt.split(",");
                            if (splitArray.length != 6)
                                splitArray = String.format(Locale.US, "$WIMWV,%s.%s,R,%s.%s,N,A*", splitArray[1], splitArray[2], splitArray[4], splitArray[5]).split(",");
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                else
                {
                    // Without the data action the values are plain decimal strings. Only the first
                    // of AWA and AWS that is present is read, and text that Double.valueOf rejects
                    // ends in the catch.
                    if (intent.getExtras().containsKey("com.ST.bluetooth.le.AWA_DATA"))
                    {
                        fromBase64 = intent.getStringExtra("com.ST.bluetooth.le.AWA_DATA");
                        try
                        {
                            windData.direction = Double.valueOf(fromBase64);
                            windData.valid = false;
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else if (intent.getExtras().containsKey("com.ST.bluetooth.le.AWS_DATA"))
                    {
                        fromBase64 = intent.getStringExtra("com.ST.bluetooth.le.AWS_DATA");
                        try
                        {
                            windData.speed = Double.valueOf(fromBase64);
                            windData.index = 4;
                            sendNmea(windData);
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        for (String key : bundle.keySet())
                        {
                        }

                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };
    /**
     * Set by a valid WIMWD sentence; while false, AWS speeds are forwarded on their own.
     */
    public boolean windReceived = false;

    /**
     * Handles results of the external web service. Results are matched to requests only by order:
     * the oldest queued request is taken as the one answered. Every result, errors included,
     * therefore has to remove exactly one entry, or later results get paired with the wrong
     * request.
     */
    public BroadcastReceiver resultReceiver = new BroadcastReceiver()
    {

        /**
         * Receives messege from sever
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            //Decrypt the result in data object
            String result = intent.getStringExtra("Result");
            // A result that fails to decrypt is kept as it was, so plain-text error messages still
            // reach the checks below.
            result = decrypt(result, cipherKey);

            // With an empty queue the result is labelled none and falls through to the cache
            // branch, where it is written to none.json.
            if (requestQueue != null && requestQueue.size() != 0)
            {
                lastRequest = requestQueue.get(0);
                requestQueue.remove(0);
            }
            else
            {
                lastRequest = "none";
                if (requestQueue == null) requestQueue = new ArrayList<>();
            }
            //check for error
            if (result.toLowerCase().contains("exception:"))
            {
                // Error results are dropped after their request has already been removed from the
                // queue.
                return;
            }
            else if (lastRequest.startsWith("CurrentDataAPI"))
            {
                int uid;
                // A post error sends no broadcast.
                if (result.toLowerCase().contains("error post")) return;
                JSONArray array = new JSONArray();
                JSONObject jsonObj;
                try
                {
                    // attachUserName adds name and color to each object in the array. Because
                    // optJSONObject returns the stored objects, received.toString() already
                    // includes those fields. Anything that is not a JSON array, or fails to parse,
                    // is replaced by an empty array.
                    if (result.startsWith("["))
                    {
                        JSONArray received = new JSONArray(result);
                        for (int i = 0; i < received.length(); i++)
                        {
                            jsonObj = received.optJSONObject(i);
                            if (jsonObj != null)
                            {
                                uid = jsonObj.optInt("u_id", -1);
                                attachUserName(jsonObj);
                                array.put(jsonObj);
                            }
                        }
                        result = received.toString();
                    }
                    else
                    {
                        result = "[]";
                    }
                } catch (Exception e)
                {
                    result = "[]";
                }
                //broadcast the data for further processing
                Intent cloudIntent = new Intent("de.example.st.cloud");
                // Whenever this branch broadcasts, Cloud_Data holds a JSON array string.
                cloudIntent.putExtra("Cloud_Data", result);
                appContext.sendBroadcast(cloudIntent);
            }
            else if (lastRequest.startsWith("LiveDatanames"))
            {
                // Names are forwarded unparsed, unlike current data.
                if (result.toLowerCase().contains("error post")) return;
                //broadcast the data for further processing
                Intent cloudIntent = new Intent("de.example.st.cloud");
                cloudIntent.putExtra("Cloud_Data", result);
                appContext.sendBroadcast(cloudIntent);
            }
            else if (lastRequest.startsWith("SaveData"))
            {
                // A save result that does not start with {200: clears WindDataManager.ready, which
                // stops PeriodicRequestTask from sending pendingRequest. A successful save leaves
                // the flag unchanged.
                if (!result.startsWith("{200:")) WindDataManager.ready = false;
                else return;
            }
            else
            {
                // Any other request is cached under a name built from its path: Events/ becomes
                // Events_.json and Users/ becomes Users_.json, the same file as usersFilePath.
                String path = cacheDir + "/" + lastRequest.replace("/", "_") + ".json";
                // Clearing the in-memory users text makes attachUserName reread the file just
                // written.
                if (path.contains("Users")) usersJson = "";
                try
                {
                    // Write failures are only printed; the Events parsing below still uses the
                    // in-memory result.
                    FileOutputStream fis = new FileOutputStream(path);
                    fis.write(result.getBytes());
                    fis.close();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                if (lastRequest.startsWith("Events"))
                {
                    ArrayList<EventItem> dataTypes = new ArrayList<>();
                    // Entry 0 named none always comes first, so the list is never empty, even when
                    // parsing fails or no event matches.
                    dataTypes.add(new EventItem(0, "none"));
                    try
                    {
                        if (result.startsWith("["))
                        {
                            JSONArray array = new JSONArray(result);
                            for (int i = 0; i < array.length(); i++)
                            {
                                JSONObject jsonObj = array.optJSONObject(i);
                                // Only events owned by userId are listed; a missing id gives -1
                                // and a missing name gives none. While userId is -1, only objects
                                // with no u_id or a u_id of -1 pass.
                                if (jsonObj != null && jsonObj.optInt("u_id", -1) == userId)
                                {
                                    dataTypes.add(new EventItem(jsonObj.optInt("id", -1), jsonObj.optString("name", "none")));
                                }
                            }
                        }
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    // The list is replaced on every Events result, including one that failed to
                    // parse.
                    WindDataManager.dataTypes = dataTypes;
                }
                return;
            }
        }
    };
    /**
     * Reused buffer for sentences; sendNmea clears it first, so its content is only valid until
     * the next call.
     */
    public final StringBuilder nmeaBuilder = new StringBuilder(128);
    /**
     * Latest reading passed to sendNmea; after the first sentence it is the same object as the
     * argument, normally windData.
     */
    public WindReading lastSent = new WindReading(2);
    /**
     * Position used by PeriodicRequestTask for the current data request; it is 0 until assigned.
     */
    public static double latitude;
    public static double longitude;
    /**
     * Target for sendToClient; messages go to the handler passed to the constructor.
     */
    public static Messenger replyMessenger;
    /**
     * Single mutable reading shared by every branch of dataReceiver.
     */
    public WindReading windData;
    /**
     * Request paths for the events and users lists; the slash becomes _ in their cache file names.
     */
    public String eventsPath = "Events/";
    public String usersPath = "Users/";
    /**
     * Owner id that Events results are filtered by; the constructor sets it to -1.
     */
    public static int userId;
    /**
     * DES key text shared with HashFetcher; while it has no characters, sendWebRequest sends
     * nothing.
     */
    public static String cipherKey = "";
    /**
     * Written by sendWebRequest with the request just sent and by resultReceiver with the request
     * just answered, so its value depends on which ran last.
     */
    public static String lastRequest = "";
    /**
     * Request resent by PeriodicRequestTask on each run while WindDataManager.ready is true; null
     * means there is nothing to resend.
     */
    public static String pendingRequest;
    /**
     * FIFO of sent requests, created lazily by sendWebRequest or resultReceiver; its head is taken
     * as the request each result answers.
     */
    public static ArrayList<String> requestQueue;
    public File cacheDir;
    public String usersFilePath;
    /**
     * In-memory copy of the users list; attachUserName treats two characters or fewer as not
     * loaded, so an empty [] is reread from the file.
     */
    public String usersJson = "";
    public static Context appContext;
    /**
     * True once a key is available, either from settings or from HashFetcher.
     */
    public static boolean hashLoaded;
    /**
     * Polling timer; startTimer only creates one while this is null.
     */
    public Timer timer;


    /**
     * sets up the cache directory and registers the data and result receivers
     */
    public SailTimerService(Context context, Handler handler)
    {
        appContext = context;
        windData = new WindReading(2);
        // Both branches fall back to the internal files directory when getExternalFilesDir returns
        // null because external storage is unavailable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if ((cacheDir = context.getExternalFilesDir(null)) == null) cacheDir = context.getFilesDir();
        }
        else
        {
            if((cacheDir = context.getExternalFilesDir(null)) == null) cacheDir = context.getFilesDir();
        }
        cacheDir.mkdir();
        // Same name resultReceiver gives the cached result of usersPath, so attachUserName reads
        // what the last Users/ request stored.
        usersFilePath = cacheDir + "/Users_.json";
        replyMessenger = new Messenger(handler);

        appContext.registerReceiver(dataReceiver, makeGattUpdateIntentFilter());
        appContext.registerReceiver(resultReceiver, makeResultIntentFilter());
        hashLoaded = false;
        userId = -1;
    }

    /**
     * Must be called after the constructor. A stored hash starts polling at once; otherwise
     * HashFetcher loads the hash on a background thread and runs the same start logic when it
     * finishes.
     */
    public void startup()
    {
        //read ST hash from the settings, fetch it from the ST website if missing
        cipherKey = AppSettings.getStHash(appContext);
        if (cipherKey.equals(""))
        {
            Thread fetcher = new HashFetcher(this);
            fetcher.setPriority(Thread.MIN_PRIORITY);
            fetcher.start();
        }
        else
        {
            hashLoaded = true;
            // Polling and the initial requests only start while the wind cloud overlay is visible;
            // otherwise the timer reference is cleared.
            if (MapPrefs.isWindCloudOverlayVisible(appContext))
            {
                startTimer();
                requestInitialData();
            }
            else
            {
                timer = null;
            }
        }
    }

    /**
     * Only the data-available action is registered, so this registration delivers only broadcasts
     * of that action to dataReceiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter()
    {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ST.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    private IntentFilter makeResultIntentFilter()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(resultAction);
        return intentFilter;
    }

    /**
     * Adds name and color from the cached users list to an object whose u_id matches a user id.
     * The list comes from usersJson or, if that holds two characters or fewer, from the file at
     * usersFilePath; nothing happens when that file does not exist. When no user matches, or the
     * cache is not a JSON array (the file is then deleted), usersJson is cleared and a fresh
     * Users/ request is sent, once for each unmatched object.
     */
    public final void attachUserName(JSONObject jsonObj)
    {
        int uid = jsonObj.optInt("u_id", -1);
        if (uid == -1) return;
        File dest = new File(usersFilePath);
        if (dest.exists())
        {

            String uText =  usersJson;
            if (uText.length() > 2)
                uText = usersJson;
            else
            {
                StringBuilder text = new StringBuilder("");
                try
                {
                    FileInputStream fis = new FileInputStream(dest);
                    InputStreamReader isr = new InputStreamReader(fis);
                    BufferedReader br = new BufferedReader(isr);

                    String line = "";
                    while ((line = br.readLine()) != null)
                    {
                        text.append(line);
                    }
                    line = text.toString();
                    fis.close();
                    uText = line;
                }
                catch (FileNotFoundException e)
                {
                    Logger2.logError("STS", "File not found: " + e.toString());
                }
                catch (IOException e)
                {
                    Logger2.logError("STS", "Can not read file: " + e.toString());
                }
                usersJson = uText;
            }
            try
            {
                if (uText.startsWith("["))
                {
                    JSONArray  users = new JSONArray (uText);
                    for (int u = 0; u < users.length(); u++)
                    {
                        // getJSONObject throws for an entry that is not an object, which ends the
                        // search in the catch without sending a new request.
                        JSONObject user = users.getJSONObject(u);
                        if (user != null)
                        {int id = user.optInt("id", -1);
                            if (id == uid)
                            {
                                String name = user.optString("username");
                                String color = user.optString("color");
                                jsonObj.put("name", name);
                                jsonObj.put("color", color);

                                return;
                            }
                        }
                    }
                }
                else
                {
                    dest.delete();
                }
                usersJson = "";
                sendWebRequest(usersPath);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }

        }
    }

    /**
     * Builds a wind sentence from a reading and passes it to sendToClient. Readings whose type is
     * not 2 are ignored; index -1 sends the text no use, and any other index besides 4 sends
     * nothing.
     */
    public void sendNmea(WindReading data)
    {
        if (data.type == 2)
        {
            if (data.index == 4)
            {
                lastSent.angle = data.angle;
                lastSent.direction = data.direction;
                lastSent.speed = data.speed;
                lastSent.index = data.index;
                lastSent.valid = data.valid;
                // From here on lastSent is the argument itself, so the field copies above only
                // affected the previous object.
                lastSent = data;
                nmeaBuilder.delete(0, nmeaBuilder.length());
                nmeaBuilder.append("$STMWV,");
                // Locale.US keeps a decimal point. Example: direction 45.0, valid true and speed
                // 12.3 give $STMWV,45.0,T,12.3,N,A* before the checksum.
                nmeaBuilder.append(String.format(Locale.US, "%3.1f", lastSent.direction));
                if (lastSent.valid)  nmeaBuilder.append(",T,");
                else  nmeaBuilder.append(",R,");
                nmeaBuilder.append(String.format(Locale.US, "%3.1f", lastSent.speed));
                nmeaBuilder.append(",N,A*");
                String nmeaSentence = nmeaBuilder.toString();

                // NMEA checksum: XOR of every character except $ and *. The first-character case
                // gives the same result as XOR with 0. Example: for the characters AB, 0x41 XOR
                // 0x42 = 0x03, appended as 03.
                int checksum = 0;
                for (int i = 0, max = nmeaSentence.length(); i < max; i++)
                {
                    char c = nmeaSentence.charAt(i);
                    if (c != '$' && c != '*')
                    {
                        if (checksum == 0)
                        {
                            checksum = (byte) c;
                        }
                        else
                        {
                            checksum = checksum ^ (byte)c;
                        }
                    }
                }
                // %02X pads to two upper-case hex digits, and the line ends with a newline.
                nmeaBuilder.append(String.format("%02X", checksum)).append("\n");
                sendToClient(lastSent.type, nmeaBuilder.toString());
            }
            else if (data.index == -1)
                sendToClient(lastSent.type, "no use");
        }
    }

    /**
     * Posts the sentence to replyMessenger with the reading type in arg1. It does nothing when no
     * messenger is set, and a failed send is only logged.
     */
    public final void sendToClient(int type, String nmeaStr)
    {
        if (SailTimerService.replyMessenger != null)
        {
            Message msg = Message.obtain();
            msg.what = 13;
            msg.arg1 = type;
            msg.arg2 = 4;
            msg.obj = nmeaStr;
            try
            {
                SailTimerService.replyMessenger.send(msg);
            } catch (RemoteException e)
            {
                Logger2.logError("SailTimerService", e.toString());
            }
        }
    }

    /**
     * Rejoins fields 5 and 6, and fields 8 and 9, with a dot and splits again, which turns an
     * 11-field sentence into 9 fields. The input needs at least 10 elements, or the call throws.
     */
    public static String[] formatWimwd(String[] splitArray)
    {
        return String.format(Locale.US, "$WIMWD,%s,T,%s,M,%s.%s,N,%s.%s,M*", splitArray[1], splitArray[3], splitArray[5],splitArray[6], splitArray[8], splitArray[9]).split(",");
    }
    /**
     * Same repair as formatWimwd, with a PSTW header.
     */
    public static String[] formatPstw(String[] splitArray)
    {
        return String.format(Locale.US, "$PSTW,%s,T,%s,M,%s.%s,N,%s.%s,M*", splitArray[1], splitArray[3], splitArray[5],splitArray[6], splitArray[8], splitArray[9]).split(",");
    }
    /**
     * Reverses encrypt by Base64-decoding the text and DES-decrypting it with the key bytes. Any
     * listed failure, such as a key shorter than 8 bytes, text that is not Base64 or ciphertext
     * that does not decrypt, returns the text unchanged, so plain values pass through.
     */
    public static String decrypt(String text, String cipherKey)
    {

        String dst;
        try
        {
            DESKeySpec desKeySpec = new DESKeySpec(cipherKey.getBytes("UTF8"));
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            SecretKey key;
            key = skf.generateSecret(desKeySpec);
            byte[] decodedValue = Base64.decode(text, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] decoded = cipher.doFinal(decodedValue);
            dst = new String(decoded);

        } catch (InvalidKeyException | UnsupportedEncodingException | InvalidKeySpecException | NoSuchAlgorithmException | BadPaddingException | NoSuchPaddingException | IllegalBlockSizeException | IllegalArgumentException e)
        {
            dst = text;
        }

        return dst;
    }



    /**
     * Encrypts the request path with cipherKey and starts the request service of an external app
     * with it; the result returns through resultReceiver. The request is appended to requestQueue
     * before the service starts, so its result can be matched in order. Without a key nothing is
     * queued or sent.
     */
    public static void sendWebRequest(String request)
    {
        if (SailTimerService.cipherKey == null || SailTimerService.cipherKey.length() == 0)
        {
            Logger2.logError("ST", "no hash");
            return;
        }
        lastRequest = request;
        if (requestQueue == null) requestQueue = new ArrayList<>();
        requestQueue.add(request);
        Intent serviceIntent = new Intent();
        ComponentName cn = new ComponentName("com.windinstrument.api",
                "com.windinstrument.api.WS_getRequest");
        serviceIntent.putExtra("WS_Data", SailTimerService.encrypt(request, SailTimerService.cipherKey));
        serviceIntent.setComponent(cn);
        try
        {
            // Failure to start the service is only printed, and the request stays queued.
            appContext.startService(serviceIntent);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * encrypts the text, returns it unchanged if encryption fails
     */
    private static String encrypt(String text, String key)
    {
        String encrypted = text;
        try
        {
            DESKeySpec desKeySpec = new DESKeySpec(key.getBytes("UTF8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secureKey = keyFactory.generateSecret(desKeySpec);
            byte[] clearText = text.getBytes("UTF8");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, secureKey);
            encrypted = Base64.encodeToString(cipher.doFinal(clearText), Base64.DEFAULT);
        } catch (InvalidKeyException e)
        {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        } catch (InvalidKeySpecException e)
        {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        } catch (BadPaddingException e)
        {
            e.printStackTrace();
        } catch (NoSuchPaddingException e)
        {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e)
        {
            e.printStackTrace();
        }
        return encrypted;
    }

    /**
     * Queues the events list, then the users list only when no cached users file exists, then the
     * live data names.
     */
    public void requestInitialData()
    {
        sendWebRequest(eventsPath);
        File dest = new File(usersFilePath);
        if (!dest.exists())
        {
            usersJson = "";
            sendWebRequest(usersPath);
        }
        sendWebRequest("LiveDatanames/");
    }

    /**
     * First run after 20 s, then every 60 s on the timer's own thread; a call while timer is
     * already set does nothing.
     */
    public void  startTimer()
    {
        if (timer == null)
        {
            timer = new Timer();
            timer.schedule(new PeriodicRequestTask(), 20000, 60000);
        }

    }
/**
 *  sends the pending request and the current data request every minute
 */
public static class PeriodicRequestTask extends TimerTask
{
    @Override
    public void run()
    {
        // Skipped while WindDataManager.ready is false, which resultReceiver sets after a failed
        // save result.
        if (WindDataManager.ready)
        {
            if (pendingRequest != null)
                sendWebRequest(pendingRequest);
        }
        // Locale.US with five decimals: latitude 54.123456 and longitude 10.5 give
        // CurrentDataAPI/54.12346/10.50000/.
        String req = String.format(Locale.US, "CurrentDataAPI/%.5f/%.5f/", latitude, longitude);
        sendWebRequest(req);
    }
}

}
