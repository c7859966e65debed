/*
 * Raises the corridor alarm as notification 7 with Stop and Reset buttons. Callers start it
 * through startRouteAlarm, which supplies an alarm ringtone and a vibration pattern. A start with
 * action "de.dortetia.synovia.route.STOP", or with a null intent, ends it. The static active flag
 * is set on a START and cleared on STOP and in onDestroy. Both buttons broadcast to the receiver
 * registered in onCreate, which clears the notification, stops the service and sets a tracking
 * mode in SynoVia that depends on the button.
 */
package de.dortetia.synovia;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import de.dortetia.synovia.sailtimer.R;

import app.geo.NotificationHelper;

public class CorridorRoutingAlarmService extends Service {
    /**
     * Static, so other code can read it without binding; it turns false only on a stop request or
     * on destruction.
     */
    public static boolean active = false;

    public static void startRouteAlarm(Context context) {
        Intent nstrt = null;
        nstrt = new Intent(context, CorridorRoutingAlarmService.class);
        nstrt.setAction("de.dortetia.synovia.route.START");
        Uri alarmRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // Alternates 1000 ms and 500 ms entries, seven in all, starting and ending on 1000;
        // Android reads the first entry as the delay before vibrating.
        long[] vver =  new long[] { 1000, 500, 1000, 500, 1000, 500, 1000 };
        nstrt.putExtra("Ringtone",alarmRingtone);
        nstrt.putExtra("vibrationPatern",vver);
        context.startService(nstrt);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }    
    
    @Override public void onCreate() {
        IntentFilter alarmIntentFilter = new IntentFilter();
        alarmIntentFilter.addAction("CorridorRoutingAlarmService.Alarm.off");
        alarmIntentFilter.addAction("CorridorRoutingAlarmService.Alarm.reset");
        // Both button actions go to one receiver, which onDestroy unregisters.
        ContextCompat.registerReceiver(this, alarmReceiver, alarmIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        return;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(alarmReceiver);
        NotificationManagerCompat.from(this.getApplicationContext()).cancel(7);
        // Keeps the flag false after any teardown, including one started by stopService from the
        // receiver.
        active = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStart(intent, startId);

        // A sticky restart passes a null intent, which is handled like STOP, so the alarm does not
        // come back after the process was killed.
        if ((intent == null) || (intent.getAction().equals("de.dortetia.synovia.route.STOP") == true)) {
            CorridorRoutingAlarmService.this.stopSelf();
            active = false;
            return Service.START_STICKY;
        }

        // Any other action is ignored without posting anything or changing the flag.
        if (intent.getAction().equals("de.dortetia.synovia.route.START") == false) return Service.START_STICKY;

        active = true;

        Bundle pack = new Bundle();
        pack.putString("action","XTE Alarm");

        Intent synovia_intent = new Intent(this.getApplicationContext(), SynoVia.class);
        synovia_intent.putExtras(pack);

        // Request code 0 with SynoVia as target is also used by WaypointAlarmService. Matching
        // pending intents ignore extras, so whichever was built last supplies the "action" extra
        // for both.
        PendingIntent in = PendingIntent.getActivity(getApplicationContext(), 0, synovia_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long now_complete = System.currentTimeMillis();
        Bitmap largeicon_bm = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.getApplicationContext());
        // Use extended style with stop button and reset button
        Intent deactivateIntent = new Intent();
        deactivateIntent.setAction("CorridorRoutingAlarmService.Alarm.off");
        deactivateIntent.setPackage(getPackageName());
        // Both buttons use request code 7, but their actions differ, so they are two separate
        // broadcast PendingIntents rather than one updated in place.
        PendingIntent paFirs = PendingIntent.getBroadcast(this, 7, deactivateIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent resetIntent = new Intent();
        resetIntent.setAction("CorridorRoutingAlarmService.Alarm.reset");
        resetIntent.setPackage(getPackageName());
        PendingIntent paSec = PendingIntent.getBroadcast(this,  7, resetIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Action offAction = new NotificationCompat.Action.Builder(R.drawable.clear_text, getResources().getText( R.string.stop), paFirs).build();
        NotificationCompat.Action resetAction = new NotificationCompat.Action.Builder(R.drawable.reset_text, getResources().getText( R.string.reset), paSec).build();

        // Id 7 is the one the receiver and onDestroy cancel, and a repeated START replaces the
        // shown alarm. This call has no catch around it, so the START intent must carry an extras
        // bundle.
        notificationManager.notify(7, NotificationHelper.buildAlarmNotification(this, "SynoVia", this.getResources().getString(R.string.corridoralarm), R.drawable.route_corridor, largeicon_bm, in,
            (Uri)intent.getParcelableExtra("Ringtone"),
            (long[]) intent.getExtras().get("vibrationPatern"), offAction, resetAction));

        return Service.START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The two branches differ only in the tracking mode handed to SynoVia: Stop passes 0
            // and Reset passes 5.
            if(intent.getAction().equals("CorridorRoutingAlarmService.Alarm.off")) {
                NotificationManagerCompat.from(CorridorRoutingAlarmService.this.getApplicationContext()).cancel(7);
                Intent intnt = new Intent(CorridorRoutingAlarmService.this.getApplicationContext(), CorridorRoutingAlarmService.class);
                CorridorRoutingAlarmService.this.stopService(intnt);
                SynoVia.setTrackingMode(0);
            } else if(intent.getAction().equals("CorridorRoutingAlarmService.Alarm.reset")) {
                NotificationManagerCompat.from(CorridorRoutingAlarmService.this.getApplicationContext()).cancel(7);
                Intent intnt = new Intent(CorridorRoutingAlarmService.this.getApplicationContext(), CorridorRoutingAlarmService.class);
                CorridorRoutingAlarmService.this.stopService(intnt);
                SynoVia.setTrackingMode(5);
            }
        }
    };
    
}
