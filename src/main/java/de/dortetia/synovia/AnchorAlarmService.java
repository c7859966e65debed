/*
 * Raises the anchor alarm: each start posts notification 5 with the anchor-alarm text and anchor
 * icon. Sound and vibration come from the "Ringtone" and "vibrationPatern" extras, and a tap opens
 * SynoVia with "action"="AnchorAlarm". The Stop button broadcasts "AnchorAlarmService.Alarm.off"
 * to the receiver that onCreate registers, and onDestroy removes that registration and cancels id
 * 5. Stopping the service by any other route runs only onDestroy, so it removes the notification
 * without the receiver's extra step.
 */
package de.dortetia.synovia;

import android.app.Notification;
import android.app.NotificationManager;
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

public class AnchorAlarmService extends Service {
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }    
    
    @Override public void onCreate() {
        IntentFilter alarmIntentFilter = new IntentFilter();
        alarmIntentFilter.addAction("AnchorAlarmService.Alarm.off");
        // Not exported: only broadcasts from this app, such as the package-scoped Stop intent,
        // reach this receiver, which onDestroy unregisters.
        ContextCompat.registerReceiver(this, alarmOffReceiver, alarmIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        return;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(alarmOffReceiver);
        NotificationManagerCompat.from(this.getApplicationContext()).cancel(5);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStart(intent, startId);

        Context mContext = SynoVia.getAppContext();
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // clean up
        notificationManager.cancel(4);

        Bundle pack = new Bundle();
        pack.putString("action","AnchorAlarm");

        Intent synovia_intent = new Intent(this.getApplicationContext(), SynoVia.class);
        synovia_intent.putExtras(pack);

        // Request code 5 matches the notification id and keeps this PendingIntent apart from those
        // of the other alarm services.
        PendingIntent in = PendingIntent.getActivity(getApplicationContext(), 5, synovia_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        Bitmap largeicon_bm = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon);
        long now_complete = System.currentTimeMillis();

        Notification noti = null;
        try {
            // Use extended style with stop button
            Intent deactivateIntent = new Intent();
            deactivateIntent.setAction("AnchorAlarmService.Alarm.off");
            deactivateIntent.setPackage(getPackageName());
            // Shares request code 4 with the AIS alarm; the distinct action makes it a separate
            // PendingIntent, so neither overwrites the other.
            PendingIntent paFirs = PendingIntent.getBroadcast(this, 4, deactivateIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Action offAction = new NotificationCompat.Action.Builder(R.drawable.clear_text, "Stop", paFirs).build();

            // Throws on a null intent, absent extras or a wrongly typed extra; the catch branch
            // then posts the alarm without the Stop button.
            noti = NotificationHelper.buildAlarmNotification(this, "SynoVia", this.getResources().getString(R.string.anchoralarm), R.drawable.anchor, largeicon_bm, in,
                (Uri)intent.getParcelableExtra("Ringtone"),
                (long[]) intent.getExtras().get("vibrationPatern"), offAction, null);
        } catch (Exception e) {
            // Use simple style without stop button
            e.printStackTrace();
            // With a null intent, as on a sticky restart, no alarm is posted.
            if(intent == null)
                return Service.START_STICKY;
            Uri ringtone_uri = (Uri) intent.getParcelableExtra("Ringtone");
            // Without a passed ringtone the default notification sound is used; a missing pattern
            // simply yields null.
            if (ringtone_uri == null) ringtone_uri = android.media.RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            noti = NotificationHelper.buildAlarmNotification(this, "SynoVia", this.getResources().getString(R.string.anchoralarm), R.drawable.anchor, largeicon_bm, in,
                ringtone_uri,
                intent.getLongArrayExtra("vibrationPatern"), null, null);
        }
        // A fixed id means a repeated start replaces the alarm rather than stacking a second one.
        NotificationManagerCompat.from(this.getApplicationContext()).notify(5, noti);

        return Service.START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        return super.onUnbind(intent);
    }

    /**
     * Stop calls SynoVia.setAnchor(false,false,null) before stopping the service, so the
     * notification and the anchor call go together.
     */
    public BroadcastReceiver alarmOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("AnchorAlarmService.Alarm.off")) {
                // Removes the notification at once; stopService then runs onDestroy, which cancels
                // it again and unregisters this receiver.
                NotificationManagerCompat.from(AnchorAlarmService.this.getApplicationContext()).cancel(5);
                SynoVia.setAnchor(false,false,null);
                Intent intnt = new Intent(AnchorAlarmService.this.getApplicationContext(), AnchorAlarmService.class);
                AnchorAlarmService.this.stopService(intnt);
            }
        }
    };
    
}
