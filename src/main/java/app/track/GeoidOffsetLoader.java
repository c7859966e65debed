/*
 * Looks up the four grid corners around a position in the wgs84.bin asset, reads one signed short
 * per corner and blends them into vessel.altitudeOffset on a worker thread. Each corner becomes a
 * byte offset in a sorted map, so the stream is read in one forward pass. The four values are then
 * weighted with cubic Hermite factors of the position's fraction within the cell, and the sum is
 * divided by 100. Any exception ends the lookup early and leaves the stored offset at 0.
 */
package app.track;

import android.content.res.AssetManager;

import de.dortetia.synovia.SynoVia;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

public class GeoidOffsetLoader extends Thread {
    public final GpsState vessel;
    public final double latitude;
    public final double longitude;

    public GeoidOffsetLoader(GpsState state, String name, double latitude, double longitude) {
        super(name);

        vessel = state;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public void run() {
        double correction = 0;

        try {
            final Map<Integer, String> segmentList = new TreeMap<>();

            int location = (int) latitude;
            int baseLatitude = location;
            int longDeg = 0;

            // Negative longitudes wrap into 0..360, so −20.3 becomes column 339.
            if (longitude > 0)
                longDeg = (int) longitude;
            else
                longDeg = (int) (longitude + 360);

            // Each row holds 361 shorts, and 32490 is 90 × 361, so row 0 is latitude 90. For
            // latitude 10.4 and longitude 20.3 the index is 32490 − 3610 + 20 = 28900, doubled to
            // byte offset 57800.
            int myLocation = 32490 - location * 361 + longDeg;
            myLocation *= 2;

            // The TreeMap keeps the offsets ascending, so the stream is read forward only. Equal
            // offsets keep just the first label.
            segmentList.put(myLocation, "sw");

            // Map cell =========================================================================

            if (latitude > 0)
                location = (int) (latitude + 0.9999);
            else
                location = (int) (latitude - 0.9999);

            if (longitude >= 0)
                longDeg = (int) longitude;
            else
                longDeg = (int) (longitude + 360);

            int baseLongitude = longDeg;

            // nw uses latitude rounded away from zero, so 10.4 gives row 11 and −10.4 gives row
            // −11.
            myLocation = 32490 - location * 361 + longDeg;
            myLocation *= 2;

            // A whole-number latitude puts nw on sw's offset, so nw is not added and stays 0; y is
            // then 0, which gives nw a weight of 0 anyway.
            if (!segmentList.containsKey(myLocation))
                segmentList.put(myLocation, "nw");

            // Map cell ================================================================================

            location = (int) latitude;

            // se takes the next longitude column: 20.3 gives 21, and −20.3 gives 340.
            if (longitude > 0)
                longDeg = (int) (longitude + 0.9999);
            else
                longDeg = (int) (longitude + 360 + 0.9999);

            myLocation = 32490 - location * 361 + longDeg;
            myLocation *= 2;

            // For a positive whole-number longitude, se falls on sw's offset and stays 0, but x is
            // then 0, so its weight vanishes.
            if (!segmentList.containsKey(myLocation))
                segmentList.put(myLocation, "se");

            // Map cell ===================================================================================

            if (latitude > 0)
                location = (int) (latitude + 0.9999);
            else
                location = (int) (latitude - 0.9999);

            if (longitude > 0)
                longDeg = (int) (longitude + 0.9999);
            else
                longDeg = (int) (longitude + 360 + 0.9999);

            myLocation = 32490 - location * 361 + longDeg;
            myLocation *= 2;

            if (!segmentList.containsKey(myLocation))
                segmentList.put(myLocation, "ne");

            // End of lookup ==============================================================================


            int sw = 0, nw = 0, se = 0, ne = 0;
            int lastAddr = 0;

            // A missing or too-short asset throws, and the catch below leaves the correction at 0.
            InputStream is = SynoVia.getAppContext().getAssets().open("wgs84.bin", AssetManager.ACCESS_RANDOM);
            final DataInputStream dataInput = new DataInputStream(is);

            for (final Map.Entry<Integer, String> entry : segmentList.entrySet()) {
                int skipBytes = entry.getKey() - lastAddr;
                int cellWidth = 0;

                skipBytes += cellWidth;

                if (skipBytes != 2) {
                    dataInput.skipBytes(skipBytes);
                } else
                    skipBytes += 2;

                if (entry.getValue().equals("sw"))
                    sw = dataInput.readShort();
                else if (entry.getValue().equals("se"))
                    se = dataInput.readShort();
                else if (entry.getValue().equals("nw"))
                    nw = dataInput.readShort();
                else if (entry.getValue().equals("ne"))
                    ne = dataInput.readShort();

                lastAddr += skipBytes;
            }

            dataInput.close();

            // x is the fraction past the sw column: 20.3 gives 0.3, and −20.3 gives 0.7 past
            // column 339.
            double x = (longitude < 0) ? longitude + 1 - ((int) longitude) : longitude - baseLongitude;
            // y is the distance from the row of sw and se, which south of the equator lies north of the position.
            double y = Math.abs(latitude - baseLatitude);
            double x2 = x * x;
            double y2 = y * y;
            double x3 = 1 - x;
            double y3 = 1 - y;
            double x32 = x3 * x3;
            double y32 = y3 * y3;

            // fX·x32 is (1+2x)(1−x)², which is 1 at x = 0 and 0 at x = 1; fXm1·x2 is (3−2x)x², its
            // mirror. For every x the two add up to 1.
            double fX = 3 - 2 * (1 - x);
            double fY = 3 - 2 * (1 - y);
            double fXm1 = 3 - 2 * (x);
            double fYm1 = 3 - 2 * (y);

            // Each corner gets the product of its x and y weights, so the four weights add up to
            // 1. At x = y = 0.5 every weight is 0.25, and the result is the plain mean of the
            // corners.
            correction = nw * (fX * fYm1 * (x32 * y2)) + (ne * (fXm1 * fYm1 * (x2 * y2)) + (se * (fY * fXm1 * (y32 * x2)) + sw * (fX * fY * (x32 * y32))));
            correction /= 100.;
        } catch (Exception exception) {
        }

        // Runs even after a failed lookup, so a failure stores 0.
        vessel.altitudeOffset = correction;
    }
}
