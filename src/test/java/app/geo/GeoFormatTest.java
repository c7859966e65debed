package app.geo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.PointF;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import geo.UtmCoordinate;

/** Positions shown in each coordinate format and read back from UTM, MGRS and OS grid text. */
@RunWith(RobolectricTestRunner.class)
public class GeoFormatTest {

    @Test
    public void formatsAndParsesPositions() {
        Location loc = new Location("test");
        loc.setLatitude(48.8584);
        loc.setLongitude(-2.2945);
        assertArrayEquals(new String[] { "48.858400 N", "2.294500 W", "Zone" }, GeoFormat.formatPosition(loc, 0));
        assertEquals("48 51.504 N", GeoFormat.formatPosition(loc, 1)[0]);
        assertEquals("2 17 40.20 W", GeoFormat.formatPosition(loc, 2)[1]);

        loc.setLongitude(2.2945);
        String[] utm = GeoFormat.formatPosition(loc, 3);
        assertEquals("31U 448252.00", utm[0]);
        String[] mgrs = GeoFormat.formatPosition(loc, 4);
        assertEquals("31U DQ 48252 11955", mgrs[0]);

        PointF fromMgrs = GeoFormat.parseUtmPoint(mgrs[0], null);
        assertEquals(48.8584, fromMgrs.y, 1e-4);
        assertEquals(2.2945, fromMgrs.x, 1e-4);
        // Zone 30, a multiple of 6, takes the column letters of set 6: Madrid.
        loc.setLatitude(40.4168);
        loc.setLongitude(-3.7038);
        assertEquals("30T VK", GeoFormat.formatPosition(loc, 4)[0].substring(0, 6));
        // A geo: URI with a UTM position, as the app receives it.
        GeoPoint fromUri = new UtmCoordinate("31U!448252.00! " + utm[1]).toLatLng();
        assertEquals(48.8584, fromUri.getLatitude(), 1e-4);
        assertEquals(2.2945, fromUri.getLongitude(), 1e-4);
        // An Ordnance Survey grid reference: Trafalgar Square.
        double[] os = GeoFormat.parseGridRef("TQ3003280449");
        assertEquals(51.508, os[0], 1e-3);
        assertEquals(-0.128, os[1], 1e-3);
    }
}
