package de.dortetia.synovia.map.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.track.MapList;
import app.track.MapManager;
import app.track.RouteArea;
import geo.projection.ProjectionView;

/** A KAP chart imported and drawn; a KAP file and a GeoTIFF written here, read as DirectMap reads them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RasterChartTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The map list imports the chart, which the map view then draws at its place. */
    @Test
    public void drawsImportedChart() throws Exception {
        // 64 x 32 red pixels from 50.5 N 1.5 W to 50.4 N 1.4 W
        ByteArrayOutputStream kap = new ByteArrayOutputStream();
        kap.write(("VER/3.0\r\nBSB/NA=RED,NU=2,RA=64,32,DU=254\r\nKNP/SC=10000,GD=WGS84,PR=MERCATOR\r\n"
                + "RGB/1,255,0,0\r\nREF/1,0,0,50.5,-1.5\r\nREF/2,64,32,50.4,-1.4\r\n"
                + "PLY/1,50.5,-1.5\r\nPLY/2,50.5,-1.4\r\nPLY/3,50.4,-1.4\r\nPLY/4,50.4,-1.5\r\n").getBytes(StandardCharsets.US_ASCII));
        kap.write(new byte[]{0x1a, 0, 1});
        for (int row = 1; row <= 32; row++) {
            // a run of 64 of colour 1 (one bit a pixel: colour in bit 6, count - 1 in 13 bits)
            kap.write(new byte[]{(byte) row, (byte) 0xc0, 0x3f, 0});
        }
        File file = folder.newFile("red.kap");
        Files.write(file.toPath(), kap.toByteArray());

        MapList.start();
        RouteArea map = MapList.importMap(file.getPath());
        assertTrue(map.enabled);

        // chosen: the main map view draws the chart
        Bitmap shown = MapList.show(map, 50450000, -1450000, 12, 0xffff0000);
        assertEquals(0xffff0000, shown.getPixel(128, 128));
        // a chart whose polynomial puts it 0.025 degrees west of its REF/ points drops the polynomial and is drawn
        // in full at its REF/ points, from 97 to 160 pixels from the left
        byte[] bytes = kap.toByteArray(), poly = "WPX/3,976,640\r\nWPY/3,16160,0,-320\r\nPWX/3,-1.525,0.0015625\r\nPWY/3,50.5,0,-0.003125\r\n".getBytes(StandardCharsets.US_ASCII);
        File polynomial = folder.newFile("polynomial.kap");
        Files.write(polynomial.toPath(), ByteBuffer.allocate(poly.length + bytes.length).put(poly).put(bytes).array());
        shown = MapList.show(MapList.importMap(polynomial.getPath()), 50450000, -1450000, 12, 0xffff0000);
        assertEquals(0xffff0000, shown.getPixel(100, 128) & shown.getPixel(155, 128));

        // side files that the chart loader can't read end the import without an exception: an
        // image whose .cal calibration writes a decimal comma is still taken, to be calibrated
        File png = folder.newFile("plan.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(64, 32, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.write(folder.newFile("plan.cal").toPath(), "c1_x = 7 = 0\nc1_y = 7 = 0\nc1_lat = 7 = 50,5\n".getBytes(StandardCharsets.US_ASCII));
        assertTrue(MapManager.addMapPath(png.getPath()));

        // a KMZ overlay whose doc.kml closes the image's href on the next line is refused
        File kmz = folder.newFile("plan.kmz");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(kmz))) {
            zip.putNextEntry(new ZipEntry("doc.kml"));
            zip.write("<Icon>\n<href>plan.png\n</href>\n</Icon>\n".getBytes(StandardCharsets.US_ASCII));
        }
        assertFalse(MapManager.addMapPath(kmz.getPath()));
    }

    @Test
    public void readsKapRowsPaletteAndHeaderAndRefusesEapKeys() throws Exception {
        ByteArrayOutputStream kap = new ByteArrayOutputStream();
        kap.write(("VER/3.0\r\nBSB/NA=TEST,NU=1,RA=4,3,DU=254\r\nKNP/SC=10000,GD=WGS84,PR=MERCATOR\r\n    PP=50.0\r\n"
                + "RGB/1,255,0,0\r\nRGB/2,0,0,255\r\nREF/1,0,0,50.5,-1.5\r\nREF/2,3,2,50.4,-1.4\r\n").getBytes(StandardCharsets.US_ASCII));
        // end of header, then 2 bits a pixel; rows 1 to 3: red red blue blue / 4 blue / 4 red (two-byte run)
        kap.write(new byte[]{0x1a, 0, 2, 1, 0x21, 0x41, 0, 2, 0x43, 0, 3, (byte) 0xa0, 0x03, 0});
        File file = folder.newFile("chart.kap");
        Files.write(file.toPath(), kap.toByteArray());

        BSB3Image chart = new BSB3Image(null, 0);
        assertTrue(chart.loadBitmap(file.getPath()));
        Bitmap b = chart.getBitmap();
        assertEquals(4, b.getWidth());
        assertEquals(3, b.getHeight());
        assertEquals(0xffff0000, b.getPixel(1, 0));
        assertEquals(0xff0000ff, b.getPixel(2, 0));
        assertEquals(0xff0000ff, b.getPixel(0, 1));
        assertEquals(0xffff0000, b.getPixel(3, 2));
        assertTrue(chart.getCalibration().contains("KNP/SC=10000,GD=WGS84,PR=MERCATOR,PP=50.0\nRGB/1"));
        assertEquals(-1, chart.initNvcChart(241, "1", "Test", "3", null));

        // a file cut off inside the two-byte run still loads what it holds, and the load ends
        Files.write(file.toPath(), Arrays.copyOf(kap.toByteArray(), kap.size() - 2));
        Thread load = new Thread(() -> chart.loadBitmap(file.getPath()));
        load.setDaemon(true);
        load.start();
        load.join(10000);
        assertFalse(load.isAlive());
        assertEquals(0xff0000ff, chart.getBitmap().getPixel(0, 1));
    }

    @Test
    public void readsGeoTiffPixelsAndGeoreference() throws Exception {
        // 2 x 2 grey, one uncompressed strip, tie point (0,0) at 10 E 50 N, 0.5 degrees a pixel
        ByteBuffer t = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
        t.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8);
        int[][] entries = {{256, 3, 1, 2}, {257, 3, 1, 2}, {258, 3, 1, 8}, {259, 3, 1, 1}, {262, 3, 1, 1},
                {273, 4, 1, 240}, {277, 3, 1, 1}, {278, 3, 1, 2}, {279, 4, 1, 4}, {33550, 12, 3, 160}, {33922, 12, 6, 184}};
        t.putShort((short) entries.length);
        for (int[] e : entries) {
            t.putShort((short) e[0]).putShort((short) e[1]).putInt(e[2]);
            if (e[1] == 3) {
                t.putShort((short) e[3]).putShort((short) 0);
            } else {
                t.putInt(e[3]);
            }
        }
        t.position(160);
        t.putDouble(0.5).putDouble(0.5).putDouble(0);
        t.putDouble(0).putDouble(0).putDouble(0).putDouble(10).putDouble(50).putDouble(0);
        t.position(240);
        t.put(new byte[]{0, (byte) 255, (byte) 128, 64});
        File file = folder.newFile("chart.tif");
        Files.write(file.toPath(), t.array());

        GeoTiffImage chart = new GeoTiffImage(null);
        assertTrue(chart.loadBitmap(file.getPath()));
        assertEquals(0xff000000, chart.getBitmap().getPixel(0, 0));
        assertEquals(0xffffffff, chart.getBitmap().getPixel(1, 0));
        String calibration = chart.getCalibration();
        assertTrue(calibration, calibration.contains("t1x=0\nt1y=0\np1x=10.0\np1y=50.0"));
        assertTrue(calibration, calibration.contains("t2x=1\nt2y=1\np2x=10.5\np2y=49.5"));
    }

    /**
     * Positions on a transverse Mercator or polyconic chart land where the chart itself is drawn;
     * a tap east of 180 degrees on a chart across it gives a western longitude.
     */
    @Test
    public void placesPositionsOnProjectedChartsAndWrapsLongitudes() {
        ProjectionView view = new ProjectionView();
        view.wpxRefs = new double[]{0, 0.001, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        view.wpyRefs = new double[]{0, 0, -0.001, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        view.pixelScale = 1;
        view.setCenterAndZoom(50000000, 0, 1);
        Point size = new Point(256, 256);
        for (int type = 3; type <= 4; type++) {
            view.polyMode = type;
            int drawn = view.projectToPoint(50.0, 1.0, null).x - view.projectToPoint(50.0, 0.0, null).x;
            assertEquals(128 + drawn, view.latLonToPoint(50.0, 1.0, 256, size, null).x, 1);
        }

        // a chart from 170 E to 170 W, centred at 179 E
        view.polyMode = 0;
        view.minLat = 0;
        view.maxLat = 10000000;
        view.minLon = 170000000;
        view.maxLon = 190000000;
        view.setViewport(256, 256, 0, 1, 1);
        view.imageWidth = view.imageHeight = 256;
        view.setCenterAndZoom(5000000, 179000000, 1);
        assertTrue(view.screenToLatLon(250, 128).longitudeE6 < -170000000);
    }
}
