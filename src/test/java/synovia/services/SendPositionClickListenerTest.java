package synovia.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.gps.GPSService;
import de.dortetia.synovia.sailtimer.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The own position sent by SMS from the send-position menu (its share and HTTP entries: SmsTrackerTest, HttpTrackingTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendPositionClickListenerTest {

    AlertDialog choose(SynoVia activity, int item) {
        activity.onContextItemSelected(new RoboMenuItem(R.id.todo_sendposition));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void positionGoesOutBySms() throws Exception {
        SynoVia activity = (SynoVia) LaunchApp.launch();
        Location fix = new Location("gps");
        fix.setLatitude(48.5);
        fix.setLongitude(8.25);
        fix.setAccuracy(5);
        fix.setTime(1700000000000L);
        GPSService.sensorData.setLocation(fix);

        // Without an SMS sender app and without an SMS app on the device there is no way to send.
        choose(activity, 0);
        assertEquals(activity.getString(R.string.sms_not_available), ShadowToast.getTextOfLatestToast());

        // With an SMS app, the SMS page's link opens it with the number of the settings and the position.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("smssendto", "+4915112345").commit();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("org.example.messages");
        choose(activity, 0);
        WebView page = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        Matcher link = Pattern.compile("href=\"(smsto:[^\"]*)\"").matcher(shadowOf(page).getLastLoadData().data);
        assertTrue(link.find());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group(1));
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.example.messages", app.getPackage());
        assertEquals("+4915112345", app.getStringExtra("address"));
        assertTrue(app.getStringExtra("sms_body"), app.getStringExtra("sms_body").startsWith("$GPRMC,221320.000,A,4830.0000,N,00815.0000,E"));

        // SMS settings that found a sender app under another name: the SMS goes out directly, its sent report registered as Android 14 requires.
        SynoVia.smsPluginInstalled = true;
        choose(activity, 0);
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        try {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().stream().anyMatch(r -> r.intentFilter.hasAction("SMS_SENT")));

        // SMS through the SMS sender app, which the SMS settings found installed: to the number of the settings, after its dialog.
        PackageInfo sender = new PackageInfo();
        sender.packageName = "org.example.synovia.plugin.sms";
        shadowOf(activity.getPackageManager()).installPackage(sender);
        SynoVia.smsPluginInstalled = true;
        choose(activity, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent sms = shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "org.example.synovia.plugin.sms.SEND".equals(i.getAction())).findFirst().get();
        assertEquals("+4915112345", sms.getStringExtra("number"));
        assertTrue(sms.getStringExtra("message"), sms.getStringExtra("message").startsWith("$GPRMC,221320.000,A,4830.0000,N,00815.0000,E"));
    }
}
