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
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import app.files.StoragePaths;
import btools.routingapp.a_2;
import com.sun.net.httpserver.HttpServer;
import de.dortetia.synovia.gps.GPSService;
import ocharts.ipc.OchartsServiceConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The start of the program: the system launches SynoVia_start from the launcher with the
 * permissions granted; it forwards the launch to SynoVia, which runs its start-up with the
 * services it starts and binds, and the main screen is written to target/screenshots/main.png.
 * Run it by name: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class LaunchApp {

    /** Tiles that the local tile server has answered. */
    public static final AtomicInteger tilesServed = new AtomicInteger();

    /**
     * Android's default SAX parser processes namespaces, so handlers get local names; the JDK's
     * parser that Robolectric hands out does so only when asked. This one asks, as Android does.
     */
    public static class AndroidSaxParserFactory extends SAXParserFactory {
        public final SAXParserFactory parsers = SAXParserFactory.newDefaultInstance();

        public AndroidSaxParserFactory() {
            parsers.setNamespaceAware(true);
        }

        @Override
        public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
            return parsers.newSAXParser();
        }

        @Override
        public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
            parsers.setFeature(name, value);
        }

        @Override
        public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
            return parsers.getFeature(name);
        }
    }

    /**
     * The online map host (OpenStreetMap's tile server can't be reached here) served on 127.0.0.1:
     * each tile a plain square, alternating in two colours. Returns the server's host:port.
     */
    public static String startTileServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String[] zxy = exchange.getRequestURI().getPath().replace(".png", "").split("/");
            Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
            tile.eraseColor((Integer.parseInt(zxy[2]) + Integer.parseInt(zxy[3])) % 2 == 0 ? Color.rgb(170, 211, 223) : Color.rgb(242, 239, 233));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            tile.compress(Bitmap.CompressFormat.PNG, 100, png);
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                png.writeTo(out);
            }
            tilesServed.incrementAndGet();
        });
        server.start();
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts the launcher and returns the activity it forwards to, started up. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        tilesServed.set(0);
        System.setProperty(SAXParserFactory.class.getName(), AndroidSaxParserFactory.class.getName());
        ShadowLog.stream = System.out;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // The chart plugin app (oCharts) and the routing app (BRouter) are installed only where a test installs them.
        if (shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(OchartsServiceConnection.PACKAGE) == null)
            shadowOf(app).declareActionUnbindable(OchartsServiceConnection.ACTION);
        if (shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(a_2.SERVICE.getPackageName()) == null)
            shadowOf(app).declareComponentUnbindable(a_2.SERVICE);
        // The launcher's intent, resolved from the manifest's launcher filter.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> start = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
        Intent forwarded = shadowOf(start.get()).getNextStartedActivity();
        // It has finished, and the system ends it.
        if (start.get().isFinishing()) start.pause().stop().destroy();
        // The user's map list in the data folder: its first (chosen) online map is on this machine.
        File maps = new File(StoragePaths.confDir, "maps.xml");
        maps.getParentFile().mkdirs();
        Files.write(maps.toPath(), ("<maps><map label=\"OpenStreetMap\" host=\"" + startTileServer()
                + "\" path=\"/%z%/%x%/%y%.png\" minzoom=\"2\" maxzoom=\"18\" filetype=\"png\" cache=\"osm\"/></maps>")
                .getBytes(StandardCharsets.UTF_8));
        // The GPS service that the main activity starts and binds: the system creates it once the
        // activity's start has run, before the bind reaches the activity.
        ServiceController<GPSService> gps = Robolectric.buildService(GPSService.class, new Intent(app, GPSService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GPSService.class), gps.get().onBind(null));
        Class<? extends Activity> main = Class.forName(forwarded.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> started = Robolectric.buildActivity(main, forwarded).create().start().postCreate(null).resume();
        gps.create();
        Activity activity = started.visible().topActivityResumed(true).get();
        // The system runs the services that the start-up starts and that are installed.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (app.getPackageManager().resolveService(intent, 0) == null) continue;
            if (intent.getComponent().getClassName().equals(GPSService.class.getName())) {
                gps.withIntent(intent).startCommand(0, 1);
                continue;
            }
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The first frame on the display asks for the map's tiles; they come in on the tile loader's threads.
        drawScreen(activity);
        for (int served = -1, i = 0; i < 50 && (tilesServed.get() == 0 || tilesServed.get() != served); i++) {
            served = tilesServed.get();
            Thread.sleep(200);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.clearProperty(SAXParserFactory.class.getName());
        return activity;
    }

    /** Draws the activity's window as the display shows it. */
    public static Bitmap drawScreen(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void start() throws Exception {
        Bitmap bitmap = drawScreen(launch());
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "main.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
