/*
 * Relaunches the SynoVia activity. Each creation starts it with the "Rerun" extra, and an unbind
 * starts it again while restartPending is true. Start intents decide that flag: one carrying any
 * extras clears it and stops that start, and one without extras sets it.
 */
package de.dortetia.synovia;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import app.map.NullSafeStrings;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Launches SynoVia with extra "Rerun"=true when created, and again on unbind if a restart is
 * pending.
 */
public class RerunService extends Service{
    public final IBinder binder = new RerunBinder();
    /**
     * Read by onUnbind and written only by handleStartIntent.
     */
    public boolean restartPending;

    public class RerunBinder extends Binder {
    }

    public final void handleStartIntent(Intent intent, int startId) {
        // Dereferences the intent, so a null intent throws here before the flag changes.
        intent.toString();
        if (intent.getExtras() != null) {
            restartPending = false;
            // stopSelfResult stops the service only if startId is the latest start, so a newer
            // start keeps it running.
            stopSelfResult(startId);
            return;
        }
        restartPending = true;
    }

    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void onCreate() {
        super.onCreate();
        Intent rerunIntent = new Intent( getApplicationContext(), de.dortetia.synovia.SynoVia.class );
        rerunIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        rerunIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        Bundle pack = new Bundle();
        pack.putBoolean("Rerun",true);
        rerunIntent.putExtras(pack);
        // Runs on every creation whatever the start intent holds, with NEW_TASK because it is
        // launched from a service.
        startActivity(rerunIntent);
    }

    public void onDestroy() {
        super.onDestroy();

    }
    
    public void onStart(Intent intent, int startId) {
        handleStartIntent(intent, startId);
    }

    public int onStartCommand(Intent intent, int flags, int startId){
        // This calls the base Service.onStart, not this class's override, so handleStartIntent
        // runs once per start.
        super.onStart(intent, startId);

        Context mapContext = SynoVia.getAppContext();
        // Without the SynoVia context it returns START_NOT_STICKY, so the system does not recreate
        // the service after a kill.
        if(mapContext == null) return Service.START_NOT_STICKY;

        handleStartIntent(intent, startId);
        return Service.START_STICKY;
    }

    public boolean onUnbind(Intent intent) {
        NullSafeStrings.toStringIfPresent(intent);
        if (restartPending) {
            Intent rerunIntent = new Intent( getApplicationContext(), SynoVia.class );
            rerunIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            rerunIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            Bundle pack = new Bundle();
            pack.putBoolean("Rerun",true);
            rerunIntent.putExtras(pack);
            startActivity(rerunIntent);
        }
        return super.onUnbind(intent);
    }

    Timer rcRenew = new Timer();
    TimerTask rcRenewTask = new TimerTask() {
        public void run() {
            if(restartPending) {
            }
        }
    };
}
