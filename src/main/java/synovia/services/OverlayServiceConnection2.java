/*
 * Binds to one overlay plugin service and feeds its settings and data into shared static state.
 * onServiceConnected reads the plugin's status code and, by that code, updates map preferences,
 * loads SMS entries or links OverlayBridge. It also parses the plugin's JSON description through
 * applyConfig, registers commandCallback and posts a what=10 status message. The callback then
 * delivers float data to WindDataManager and posts commands to the handler. restartService and
 * sendData depend on overlayOp, which is null before a connection and after a disconnect.
 */
package synovia.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.overlay.plugin.grib.PluginWindData;
import de.dortetia.synovia.prefs.MapPrefs;

import app.track.SmsTracker;
import app.track.WindDataManager;
import app.geo.DeviceId;
import app.map.NullSafeStrings;
import app.files.Logger2;
import overlay.ipc.IOverlayOp;
import overlay.ipc.IPluginOverlayCommandHandler;
import weather.OverlayBridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verbindung zu Overlay-Plugin
 */
public class OverlayServiceConnection2 implements ServiceConnection {
    /**
     * Used here only to unbind this connection when the plugin refuses access.
     */
    public final SynoVia track;
    /**
     * Kommando-Handler
     */
    public Handler handler;
    /**
     * Schnittstelle zu Overlay-Plugin
     */
    public IOverlayOp overlayOp;
    /**
     * Starts as the package name given to the constructor and is overwritten with the plugin's
     * label once connected.
     */
    public String pluginPackage;
    /**
     * Last status code read from the plugin; it selects the branch taken in onServiceConnected and
     * restartService.
     */
    public int state = 0;
    /**
     * Only the grib package registers this connection as WindDataManager.listener; the
     * other package checks change no static state.
     */
    public OverlayServiceConnection2(SynoVia track, String packageName, Handler commandHandler) {
        super();
        this.track = track;

        handler = commandHandler;
        pluginPackage = packageName;
        // equals is called on pluginPackage, so a null packageName throws here.
        if (pluginPackage.equals("de.dortetia.synovia.overlay.plugin.grib")) {
            // GRIB-Plugin
            WindDataManager.listener = this;
        } else if (pluginPackage.equals("de.dortetia.synovia.plugin.sailtimer")) {
            // Sailtimer-Plugin
            @SuppressWarnings("unused")
            PluginWindData wd = WindDataManager.currentData;
        } else if (pluginPackage.equals("de.dortetia.synovia.plugin.openuv")) {
            // OpenUV-Plugin
        }

    }

    /**
     * Parses desc as JSON and copies options into WindDataManager statics, chosen by the "class"
     * field: one class sets the grib flags and empties the time lists, another sets the wind-cloud
     * flags. A null desc returns at once. Malformed JSON or a missing "class" raises
     * JSONException, which is caught and printed, and any fields already assigned keep their new
     * values.
     */
    public final void applyConfig(String desc) {
        if (desc == null) return;
        try {
            JSONObject result = new JSONObject(desc);
            String tool = result.getString("class");
            if (tool.equals("de.dortetia.synovia.overlay.grib")) {
                // optBoolean returns the given default for a missing key, so a description without
                // these keys switches the flags off.
                WindDataManager.gribEnabled = result.optBoolean("usegribplugin", false);
                WindDataManager.animating = result.optBoolean("userealtime", false);
                WindDataManager.cloudVisible = result.optBoolean("usecolors", false);
                result.optBoolean("useutc", true);
                PluginWindData wd = WindDataManager.currentData;
                result.optBoolean("usewind", false);
                WindDataManager.paused = result.optBoolean("usecurrent", false);
                WindDataManager.gribLoading = result.optBoolean("usewave", false);
                WindDataManager.valid = result.optBoolean("useswell", false);
                // Both time lists are emptied whenever a grib description is applied.
                WindDataManager.timeValues.clear();
                WindDataManager.timeLabels.clear();
            }
            if (tool.equals("de.dortetia.synovia.overlay.windcloud")) {
                WindDataManager.useCloudColor = result.optBoolean("usecolors", false);
                WindDataManager.setShowClouds(result.optBoolean("useasais", false));
                WindDataManager.ready = result.optBoolean("savedata", false);
                // Defaults to -1 when "eventid" is absent.
                WindDataManager.timeOffset = result.optInt("eventid", -1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Verbindung hergestellt
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        overlayOp = IOverlayOp.Stub.asInterface(service);
        try {
            try {
                // A SecurityException here makes the connection unbind itself; the callback is not
                // registered and no status message is sent.
                state = overlayOp.getStatus();
            } catch (SecurityException e) {
                e.printStackTrace();
                track.unbindPlugin(this);
                return;
            }
            boolean isactive = overlayOp.isActive();
            String apk = "";
            // Codes 3 and 2 store the active flag as grib or cloud overlay visibility and apply
            // the description; 6 loads SMS entries; 4 links or unlinks OverlayBridge; 5 only
            // applies the description; any other code goes straight to registration.
            if (state == 3) {
                MapPrefs.setWindGribOverlayVisible(SynoVia.getAppContext(), isactive);
                apk = overlayOp.getDescription();
                applyConfig(apk);
            } else if (state == 2) {
                MapPrefs.setWindCloudOverlayVisible(SynoVia.getAppContext(), isactive);
                apk = overlayOp.getDescription();
                applyConfig(apk);
            } else if (state == 6) {
                // Only an active plugin loads SMS entries. Below Android 10 they load directly;
                // from Android 10 they load only if the smsd plugin package is installed, and a
                // change broadcast is then scheduled.
                if (isactive && !(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)) {
                    // Android 9 und kürzer
                    SmsTracker.loadEntries(overlayOp.getDescription());
                } else if (isactive) {
                    // Android 10 und höher
                    if (DeviceId.isPackageInstalled(SynoVia.getAppContext(), "de.dortetia.synovia.plugin.smsd")) {
                        SmsTracker.loadEntries(overlayOp.getDescription());
                        Intent changeIntent = new Intent();
                        changeIntent.setAction("de.dortetia.synovia.plugin.smsd.change");
                        PendingIntent pi = PendingIntent.getBroadcast(SynoVia.getAppContext(), 0, changeIntent, PendingIntent.FLAG_IMMUTABLE);
                        AlarmManager amManager = (AlarmManager) SynoVia.getAppContext().getSystemService(Context.ALARM_SERVICE);
                        // The RTC_WAKEUP alarm sends the change broadcast one second from now; for
                        // example, a current time of 10000 ms sets the trigger at 11000 ms.
                        amManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000L, pi);
                    }
                }
            } else if (state == 4) {
                // An inactive plugin turns overlay results off and detaches OverlayBridge; an
                // active one attaches this connection, pushes the current GPS position and then
                // applies its description.
                if (!isactive) {
                    SynoVia.useOverlayResults = false;
                    OverlayBridge.connection = null;
                } else {
                    SynoVia.useOverlayResults = true;
                    OverlayBridge.connection = this;
                    OverlayBridge.updatePosition(SynoVia.getActiveGpsSource().latitude,
                            SynoVia.getActiveGpsSource().longitude, SynoVia.getActiveGpsSource().fixTime);
                    apk = overlayOp.getDescription();
                    applyConfig(apk);
                }
            } else if (state == 5) {
                apk = overlayOp.getDescription();
                applyConfig(apk);
            }

            // Runs for every status code, so after a successful connection pluginPackage holds the
            // label instead of the package name.
            pluginPackage = overlayOp.getLabel();
            overlayOp.registerHandler(commandCallback);

            if (handler != null) {
                // Status des Plugins melden
                Message msg = Message.obtain(handler, 10);
                msg.arg1 = state;
                // arg1 is the status code; arg2 is 0 if the plugin is active and -1 otherwise.
                msg.arg2 = isactive ? 0 : -1;
                msg.sendToTarget();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts the plugin's sensor, reapplies its description and rereads its status. It returns
     * at once when not connected, and registers the callback again only if the plugin reports
     * itself active. Code 6 loads SMS entries here without the active or Android version checks.
     * Any exception is logged and swallowed, and the steps after it are skipped.
     */
    public void restartService() {
        if (this.overlayOp == null) return;
        try {
            overlayOp.restartSensor();
            applyConfig(overlayOp.getDescription());
            state = overlayOp.getStatus();
            boolean isactive = overlayOp.isActive();
            if (state == 3) {
                MapPrefs.setWindGribOverlayVisible(SynoVia.getAppContext(), isactive);
            } else if (state == 2) {
                MapPrefs.setWindCloudOverlayVisible(SynoVia.getAppContext(), isactive);
            } else if (state == 6) {
                SmsTracker.loadEntries(overlayOp.getDescription());
            }
            if (isactive) overlayOp.registerHandler(commandCallback);
        } catch (RemoteException e) {
            Logger2.logError("PluginOverlayServiceCon", "Overlay restartService RemoteException");
            e.printStackTrace();
        } catch (Exception e) {
            Logger2.logError("PluginOverlayServiceCon", "Overlay restartService ");
            e.printStackTrace();
        }
    }

    /**
     * Daten mit Zeitstempel an das Overlay-Plugin senden
     */
    public void sendData(String data, long tmstamp) {
        // Does nothing without a connection or with null data; remote failures are only printed.
        if (overlayOp == null) return;
        if (data == null) return;
        try {
            overlayOp.showTimedMessage(data, tmstamp);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBindingDied(ComponentName name) {
        // Only converts name to a string; unlike onServiceDisconnected, overlayOp is left set.
        NullSafeStrings.toStringIfPresent(name);
    }

    /**
     * Verbindung zu Overlay-Plugin abgebrochen
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        NullSafeStrings.toStringIfPresent(name);
        this.overlayOp = null;
    }

    public IPluginOverlayCommandHandler.Stub commandCallback = new IPluginOverlayCommandHandler.Stub() {

        /**
         * Callback aus Plugin-Service, der Float-Daten liefert
         */
        @Override
        public void transformFloats(int tool, long msec, float[] data) {
            // Float data goes straight to WindDataManager on the calling binder thread, not
            // through the handler.
            WindDataManager.applyWindData(tool, msec, data);
        }

        /**
         * Kommando von externem Plugin-Service
         * @param cmd Kommandocode
         * @param para1 Parameter1
         * @param para2 Parameter2
         */
        @Override
        public void handleCommand(int cmd, int para1, String para2) {
            // Posted as what=13 with cmd in arg1, para1 in arg2 and para2 in obj; dropped when no
            // handler is set.
            if (handler != null) {
                Message msg = Message.obtain(handler, 13);
                msg.arg1 = cmd;
                msg.arg2 = para1;
                msg.obj = para2;
                msg.sendToTarget();
            }
        }
    };
}
