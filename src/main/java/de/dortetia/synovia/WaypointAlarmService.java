/*
 * Posts the waypoint alarm as notification 2 on each start. Sound and vibration come from the
 * start intent's "Ringtone" and "vibrationPatern" extras, and a tap opens SynoVia with
 * "action"="WaypointAlarm". It offers no buttons and registers no receiver, and this service
 * removes the notification only in onDestroy.
 */
package de.dortetia.synovia;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationManagerCompat;

import de.dortetia.synovia.sailtimer.R;

import app.geo.NotificationHelper;

public class WaypointAlarmService extends Service {
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onCreate() {
        return;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the alarm whenever the service is stopped, since nothing else here cancels id 2.
        NotificationManagerCompat.from(this.getApplicationContext()).cancel(2);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        super.onStart(intent, startId);

        Context mapContext = SynoVia.getAppContext();
        // If the SynoVia context is unavailable, nothing is posted and the service is not
        // recreated after a kill.
        if(mapContext == null) return Service.START_NOT_STICKY;

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.getApplicationContext());
        Bundle pack = new Bundle();
        pack.putString("action","WaypointAlarm");

        Intent wpt_intent = new Intent(this.getApplicationContext(), SynoVia.class);
        wpt_intent.putExtras(pack);

        PendingIntent in = PendingIntent.getActivity(getApplicationContext(), 0, wpt_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Bitmap largeicon_bm = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon);
        long now_complete = System.currentTimeMillis();

        // Id 2 is fixed, so a new start replaces the alarm on screen. There is no catch here, so
        // the start intent must carry an extras bundle.
        notificationManager.notify(2,
                NotificationHelper.buildAlarmNotification(this, "SynoVia", this.getResources().getString(R.string.wptalarm), R.drawable.exclamation, largeicon_bm, in,
                (Uri)intent.getParcelableExtra("Ringtone"),
                (long[]) intent.getExtras().get("vibrationPatern"), null, null));

        return Service.START_STICKY;
    }
    @Override
    public boolean onUnbind(Intent intent) {

        return super.onUnbind(intent);
    }
    
}
