/*
 * Raises the AIS alarm: every start posts notification 9, whose sound and vibration come from the
 * start intent's "Ringtone" and "vibrationPatern" extras and whose tap opens SynoVia with
 * "action"="AIS Alarm". onCreate registers a receiver for the "AisAlarmService.Alarm.off"
 * broadcast that the notification's Stop button fires. That receiver cancels the notification and
 * stops the service, and onDestroy then unregisters it and cancels id 9 once more.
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

public class AisAlarmService extends Service {
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }    
    
    @Override public void onCreate() {
        IntentFilter alarmIntentFilter = new IntentFilter();
        alarmIntentFilter.addAction("AisAlarmService.Alarm.off");
        // Registered as not exported, so it hears only this app's broadcasts; the Stop intent
        // names this package so that it can arrive here.
        ContextCompat.registerReceiver(this, alarmOffReceiver, alarmIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        return;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(alarmOffReceiver);
        NotificationManagerCompat.from(this.getApplicationContext()).cancel(9);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStart(intent, startId);

        Context mContext = SynoVia.getAppContext();
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // clean up
        notificationManager.cancel(8);

        Bundle pack = new Bundle();
        pack.putString("action","AIS Alarm");

        Intent synovia_intent = new Intent(this.getApplicationContext(), SynoVia.class);
        synovia_intent.putExtras(pack);

        // Request code 9 keeps this activity PendingIntent apart from those of the other alarm
        // services, so FLAG_UPDATE_CURRENT refreshes only this one's extras.
        PendingIntent in = PendingIntent.getActivity(getApplicationContext(), 9, synovia_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        Bitmap largeicon_bm = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon);
        long now_complete = System.currentTimeMillis();

        Notification noti = null;
        try {
            // Use extended style with stop button
            Intent deactivateIntent = new Intent();
            deactivateIntent.setAction("AisAlarmService.Alarm.off");
            deactivateIntent.setPackage(getPackageName());
            // Request code 4 recurs in the anchor alarm, but the differing action keeps the two
            // broadcast PendingIntents distinct.
            PendingIntent paFirs = PendingIntent.getBroadcast(this, 4, deactivateIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Action offAction = new NotificationCompat.Action.Builder(R.drawable.clear_text, "Stop", paFirs).build();

            // A null intent, missing extras, or a ringtone or pattern of the wrong type makes
            // these lookups throw. The catch branch then builds the notification without the Stop
            // action.
            noti = NotificationHelper.buildAlarmNotification(this, "SynoVia", this.getResources().getString(R.string.aisalarm), R.drawable.exclamation, largeicon_bm, in,
                (Uri)intent.getParcelableExtra("Ringtone"),
                (long[]) intent.getExtras().get("vibrationPatern"), offAction, null);
        } catch (Exception e) {
            // Use simple style without stop button
            e.printStackTrace();
            // A sticky restart may deliver a null intent, and then nothing is posted.
            if(intent == null)
                return Service.START_STICKY;
            Uri ringtone_uri = (Uri) intent.getParcelableExtra("Ringtone");
            // Falls back to the default notification sound; getLongArrayExtra returns null rather
            // than throwing for a missing or mistyped pattern.
            if (ringtone_uri == null) ringtone_uri = android.media.RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            noti = NotificationHelper.buildAlarmNotification(this, "SynoVia", this.getResources().getString(R.string.aisalarm), R.drawable.exclamation, largeicon_bm, in,
                ringtone_uri,
                intent.getLongArrayExtra("vibrationPatern"), null, null);
        }
        // Posting under a fixed id replaces an AIS alarm already on screen instead of adding
        // another.
        NotificationManagerCompat.from(this.getApplicationContext()).notify(9, noti);

        return Service.START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        return super.onUnbind(intent);
    }

    public BroadcastReceiver alarmOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("AisAlarmService.Alarm.off")) {
                NotificationManagerCompat.from(AisAlarmService.this.getApplicationContext()).cancel(9);
                Intent intnt = new Intent(AisAlarmService.this.getApplicationContext(), AisAlarmService.class);
                // The notification is cancelled here and again in onDestroy, which stopService
                // triggers and which also unregisters this receiver.
                AisAlarmService.this.stopService(intnt);
            }
        }
    };
    
}
