package de.dortetia.synovia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import de.dortetia.synovia.gps.GPSService;
import ocharts.ipc.OchartsServiceConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start of the program: the system launches SynoVia_start from the launcher with the
 * permissions granted; it forwards the launch to SynoVia, which runs its start-up with the
 * services it starts and binds, and the main screen is written to target/screenshots/main.png.
 * Run it by name: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    /** Starts the launcher and returns the activity it forwards to, started up. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLog.stream = System.out;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // No chart plugin app (oCharts) is installed here.
        shadowOf(app).declareActionUnbindable(OchartsServiceConnection.ACTION);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SynoVia_start.class);
        Activity start = Robolectric.buildActivity(SynoVia_start.class, launcher).setup().get();
        Intent forwarded = shadowOf(start).getNextStartedActivity();
        // The GPS service that the main activity starts and binds, as the system creates it.
        ServiceController<GPSService> gps = Robolectric.buildService(GPSService.class, new Intent(app, GPSService.class)).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GPSService.class), gps.get().onBind(null));
        Class<? extends Activity> main = Class.forName(forwarded.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, forwarded).setup().get();
        // The system runs the services that the start-up starts.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(GPSService.class.getName())) {
                gps.withIntent(intent).startCommand(0, 1);
                continue;
            }
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "main.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
