/*
 * Two small static helpers: one checks through the package manager whether a package is installed,
 * the other reads an asset file as text.
 */
package geo;

import android.content.Context;
import android.content.pm.PackageManager;

import de.dortetia.synovia.SynoVia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.geo2.TileMath;

public class AppUtils {

    /**
     * Any other exception from the package manager is not caught and reaches the caller.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The asset's text as UTF-8, or "" when it can't be read. */
    public static String readAssetText(String assetPath) {
        // try-with-resources closes the asset stream on both success and failure.
        try (InputStream in = SynoVia.getAppContext().getAssets().open(assetPath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TileMath.copyStream(in, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }
}
