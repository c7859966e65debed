/*
 * Builds the app's status-bar notifications and registers the two channels they use. On API level
 * O and later each builder is bound to a channel ID from StoragePaths, so
 * createNotificationChannels has to have run before such notifications show. There, the ongoing
 * status notification goes to the silent low-importance channel and the alarm goes to the sounding
 * one. Below O there are no channels, and the alarm carries the passed sound and vibration itself.
 */
package app.geo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.files.StoragePaths;
import de.dortetia.synovia.SynoVia;

public class NotificationHelper {

    /**
     * On O and later the notification is marked ongoing and also shows the message as ticker text;
     * the older branch sets neither.
     */
    public static Notification buildNotification(Context p_context, String p_title, String p_message, int p_icon, Bitmap p_largeIcon, PendingIntent p_intent, NotificationCompat.Action activityAction, NotificationCompat.Action serviceAction) {

	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

	    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(p_context,StoragePaths.channelTwoName);
            mBuilder.setSmallIcon(p_icon)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setContentTitle(p_title)
            .setContentText(p_message)
            .setTicker(p_message)
            .setLargeIcon(p_largeIcon)
            .setOngoing(true)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(p_intent);

	    // A null action is skipped, so the notification then gets no button from this method.
	    if (activityAction != null) {
		mBuilder.addAction(activityAction);
	    }

	    return mBuilder.build();

	} else {

	    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(p_context);

		mBuilder.setSmallIcon(p_icon)
				.setVisibility(Notification.VISIBILITY_PUBLIC)
				.setContentTitle(p_title)
				.setContentText(p_message)
				.setLargeIcon(p_largeIcon)
				.setOnlyAlertOnce(true)
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setContentIntent(p_intent);

	    if (activityAction != null) {
		mBuilder.addAction(activityAction);
	    }

	    return mBuilder.build();

	}

    }

    // SoundSetUp Android 8.0

    public static void createNotificationChannels() {
	// Does nothing below O, where channels do not exist. Calling it again is allowed, but
	// re-creating a channel with an existing ID leaves its sound and importance as first set.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

	    NotificationManager notificationManager = (NotificationManager) SynoVia.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

	    Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

	    AudioAttributes notificationAudioAttr = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();

	    NotificationChannel notificationChannel = new NotificationChannel(StoragePaths.channelOneName, "SynoVia Alarm", NotificationManager.IMPORTANCE_DEFAULT);

	    notificationChannel.setDescription("SynoVia Channel Sound");
	    notificationChannel.enableVibration(true);
	    // Alternating off and on durations in milliseconds, starting with a 100 ms pause before
	    // the first 200 ms vibration.
	    notificationChannel.setVibrationPattern(new long[] { 100, 200, 300, 400, 500, 400, 300, 200, 400 });
	    notificationChannel.setSound(notificationUri, notificationAudioAttr);
	    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
	    notificationManager.createNotificationChannel(notificationChannel);

	    NotificationChannel notificationTwoChannel = new NotificationChannel(StoragePaths.channelTwoName, "SynoVia no Sound", NotificationManager.IMPORTANCE_LOW);

	    notificationTwoChannel.setDescription("SynoVia Channel NoSound");
	    AudioAttributes notificationTwoAudioAttr = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_UNKNOWN).setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN).build();
	    // Clearing the sound makes this channel silent; together with low importance it suits the
	    // ongoing status notification.
	    notificationTwoChannel.setSound(null, null);
	    notificationTwoChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
	    notificationManager.createNotificationChannel(notificationTwoChannel);

	}

    }

    public static Notification buildAlarmNotification(Context p_context, String p_title, String p_message, int p_icon, Bitmap p_largeIcon, PendingIntent p_intent, Uri p_sound, long[] p_vibration, NotificationCompat.Action activityAction,
	    NotificationCompat.Action serviceAction) {

	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

	    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(p_context,StoragePaths.channelOneName);

	    // On O and later these default flags and the channel decide sound and vibration; p_sound
	    // and p_vibration are applied only in the older branch.
	    mBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
	    mBuilder.setSmallIcon(p_icon)
	    .setVisibility(Notification.VISIBILITY_PUBLIC)
	    .setContentTitle(p_title)
	    .setContentText(p_message)
	    .setLargeIcon(p_largeIcon)
	    .setAutoCancel(true)
	    .setOnlyAlertOnce(true)
	    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
	    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
	    .setContentIntent(p_intent);

	    if (activityAction != null) {
		mBuilder.addAction(activityAction);
	    }
	    // The service action is added after the activity action, so the buttons keep that order.
	    if (serviceAction != null) {
		mBuilder.addAction(serviceAction);
	    }

	    return mBuilder.build();
	} else {

	    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(p_context);

		mBuilder.setSmallIcon(p_icon)
				.setVisibility(Notification.VISIBILITY_PUBLIC)
				.setContentTitle(p_title)
				.setContentText(p_message)
				.setVibrate(p_vibration)
				.setSound(p_sound)
				.setOnlyAlertOnce(true)
				.setLargeIcon(p_largeIcon)
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setContentIntent(p_intent);

	    if (activityAction != null) {
		mBuilder.addAction(activityAction);
	    }
	    if (serviceAction != null) {
		mBuilder.addAction(serviceAction);
	    }

	    return mBuilder.build();
	}

    }

}
