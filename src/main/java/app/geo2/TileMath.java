package app.geo2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.widget.ImageView;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.sailtimer.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import app.files.Logger2;
import app.gps.TrackSettings;
import geo.BoundingBox;
import geo.GeoCoord;
import geo.PixelSize;
import geo.ScreenSize;
import geo.TileDrawState;
import geo.TileRef;
import geo.ViewPosition;
import app.geo.GeoBounds;
import app.geo.GeoPoint;
import app.geo.SimplifyPoint;
import tiles.TileItem;
import app.track.TrackPoint;

public class TileMath {

    public static File findSecondaryDir(String mapDir) {
        String configPath = mapDir + "/storageconfig.txt";
        String line;
        File secondaryDir = null;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(configPath));
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (!line.startsWith("#")) {
                    String prefix = "secondary_segment_dir=";
                    if (line.startsWith(prefix)) {
                        String val = line.substring(prefix.length()).trim();
                        File candidate;
                        // Absolute paths are used as they stand; anything else is resolved against
                        // mapDir.
                        if (val.startsWith("/")) {
                            candidate = new File(val);
                        } else {
                            candidate = new File(new File(mapDir), val);
                        }
                        if (candidate.exists()) {
                            secondaryDir = candidate;
                        }
                        // Only the first uncommented key line counts. The search stops there even
                        // if its directory does not exist, and the result is then null.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // No config file or unreadable: no secondary directory.
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        return secondaryDir;
    }

    private static final double SPHERE_RADIUS = 6378137D;
    private static final double ECCENTRICITY = 0.0818191908426D;

    public static double mercatorY(double latitude) {
        return Math.log(Math.tan(latitude * 0.01745329238474369 / 2.0 + 0.7853981852531433));
    }

    /** Tile row of the latitude on the ellipsoidal Mercator projection. */
    public static int mercatorTileY(int zoomLevel, float lat) {
        double latRad = lat * Math.PI / 180.0;
        // The shift binds looser than the minus, so this is >> (23 - zoomLevel). zoomLevel must
        // stay within 0..23, because a negative shift count on a long is taken modulo 64. The
        // clamp to 0..2147483647 keeps the value non-negative before the shift, and the final
        // division by 256 turns it into a tile row.
        return (int) ((long) Math.max(Math.min((2.0037508342789E07 - Math.log(Math.tan(latRad / 2.0 + Math.PI / 4)
                / Math.pow(Math.tan(Math.asin(Math.sin(latRad) * ECCENTRICITY) / 2.0 + Math.PI / 4),
                ECCENTRICITY)) * SPHERE_RADIUS) * 53.5865938, 2.147483647E09), 0.0) >> 23 - zoomLevel) / 256;
    }

    /** Pixel offset of the latitude inside its tile on the ellipsoidal Mercator projection. */
    public static int mercatorYOffset(int zoomLevel, float lat, int tileSize) {
        double latRad = lat * Math.PI / 180.0;
        // This is the same clamped and shifted value as in mercatorTileY. It is kept undivided so
        // that the position inside the tile row survives.
        double my = (long) Math.max(Math.min((2.0037508342789E07 - Math.log(Math.tan(latRad / 2.0 + Math.PI / 4)
                / Math.pow(Math.tan(Math.asin(Math.sin(latRad) * ECCENTRICITY) / 2.0 + Math.PI / 4),
                ECCENTRICITY)) * SPHERE_RADIUS) * 53.5865938, 2.147483647E09), 0.0) >> 23 - zoomLevel;
        // (my / 256) % 1 is the fraction of the way through the tile. Rounding can return tileSize
        // itself when that fraction is near 1, e.g. 0.999 * 256 rounds to 256.
        return Math.round((float) (my / 256.0) % 1.0F * tileSize);
    }

    public static float latToTileYFloat(int zoomLevel, float lat) {
        double latitude = lat;
        // Clip lat values out of bounds.
        double lat_rad = (zoomLevel < 7 ? Math.atan(Math.sinh(mercatorY(latitude))) * 57.295780181884766 : latitude)
                * Math.PI / 180.0;
        // Latitude 0 gives y = 0.5, i.e. the middle row boundary: 1.0 at zoom 1.
        double y = (1.0 - Math.log(1.0 / Math.cos(lat_rad) + Math.tan(lat_rad)) / Math.PI) / 2.0;
        double n = 1 << zoomLevel;
        return (float) (y * n);
    }

    public static int lonToTileX(double longitude, byte zoomLevel) {
        long mapSize = tileSizeForZoom(zoomLevel, 256);
        double x = (longitude+180.0)/360.0*mapSize;
        // The column is clamped, so longitude 180 stays in the last column. At zoom 1, x / 256 = 2
        // becomes 1.
        return (int) Math.min(Math.max(x / 256,0), Math.pow(2, zoomLevel) - 1);
    }

    /** Throws for the codes 2, 3 and 4. */
    public static void validateCommand(int cmd) {
        if (cmd == 2) {
            // throw null raises a NullPointerException.
            throw null;
        }
        if (cmd == 3) {
            throw null;
        }
        if (cmd == 4) {
            throw null;
        }
    }

    /**
     * Squared distance between the points (zx, zy) and (wx, wy).
     */
    public static final double squaredDistance(double zx, double zy, double wx, double wy) {
        return Math.pow(zx - wx, 2) + Math.pow(zy - wy, 2);
    }

    public static double distanceToSegment(double vx, double vy, double wx, double wy, double zx, double zy) {
        // Return minimum distance between line segment vw and point z
        double dx = wx - vx;
        double dy = wy - vy;
        double distanceSquare = dy * dy + dx * dx; // i.e. |w-v|^2 -  avoid a sqrt

        TileDrawState nearest;
        // For a zero-length segment the distance is measured to v.
        if (distanceSquare == 0.0f) {
            // v === w
            nearest = new TileDrawState(vx, vy);
        } else {
            // Consider the line extending the segment, parameterized as v + t (w - v).
            // We find projection of point z onto the line.
            // It falls where t = [(z-v) . (w-v)] / |w-v|^2
            double t = ((zy - vy) * dy + (zx - vx) * dx) / distanceSquare;

            // t is effectively clamped to 0..1. Example: v = (0,0), w = (2,0), z = (1,1) gives t =
            // 0.5, so the nearest point is (1,0) and the distance is 1.
            if (t < 0) {
                // beyond the 'v' end of the segment
                nearest = new TileDrawState(vx, vy);
            } else if (t > 1) {
                // beyond the 'w' end of the segment
                nearest = new TileDrawState(wx, wy);
            } else {
                // projection falls on the segment
                nearest = new TileDrawState(dx * t + vx, t * dy + vy);
            }
        }

        return Math.hypot(nearest.x - zx, nearest.y - zy);
    }

    /**
     * Reduces the points in pois down to those within tolerance distance of each other
     *  - douglas peucker algorithm
     */
    public static final void simplifyPath(List<SimplifyPoint> pois, int offset, int lastIdx, double tolerance, List<SimplifyPoint> result) {
        // lastIdx is exclusive: the segment runs from pois[offset] to pois[lastIdx - 1], and only
        // the points strictly between them are measured.
        double maxDist = 0;
        int index = 0;
        int lengthSegment = lastIdx - 1;
        for (int i = offset + 1; i < lengthSegment; i++) {
            double px = pois.get(i).x, py = pois.get(i).y;

            double wx = pois.get(offset).x, wy = pois.get(offset).y;
            double vx = pois.get(lengthSegment).x, vy = pois.get(lengthSegment).y;

            // (wx, wy) becomes the point of segment w-v nearest to p
            double distanceSquare = squaredDistance(wx, wy, vx, vy); // i.e. |w-v|^2 -  avoid a sqrt
            if (distanceSquare != 0.0) {
                double dx = vx - wx;
                double dy = vy - wy;
                // It falls where t = [(p-w) . (v-w)] / |v-w|^2
                double t = ((py - wy) * dy + (px - wx) * dx) / distanceSquare;
                if (!(t < 0)) {
                    if (t > 1) {
                        // beyond the 'v' end of the segment
                        wx = vx;
                        wy = vy;
                    } else {
                        // projection falls on the segment
                        wx = dx * t + wx;
                        wy = t * dy + wy;
                    }
                }
            }

            double dist = Math.sqrt(squaredDistance(px, py, wx, wy));
            if (dist > maxDist) {
                maxDist = dist;
                index = i;
            }
        }
        // tolerance must not be negative. With a negative tolerance and no interior point, index
        // stays 0, and for offset 0 the second call repeats the same range without end.
        if (maxDist > tolerance) {
            // The farthest point starts the second half, so the first half ends at index - 1. Both
            // of these points can end up in the result.
            simplifyPath(pois, offset, index, tolerance, result);
            simplifyPath(pois, index, lastIdx, tolerance, result);
        } else {
            // A range of one point adds it once; otherwise both endpoints are added, in list
            // order.
            if (lengthSegment - offset > 0) {
                result.add(pois.get(offset));
                result.add(pois.get(lengthSegment));
            } else {
                result.add(pois.get(offset));
            }
        }
    }

    public static GeoBounds tileToBoundingBox(int[] tile, int zoomLevel) {
        int tileY = tile[0];
        int tileX = tile[1];

        // Calculate geographical information
        double tempLat = Math.PI - ((2 * Math.PI * (double) tileY) / Math.pow(2, zoomLevel));
        // This equals tileYToLatitude(tileY); the row below gives the south edge.
        double northLatitude = Math.toDegrees(Math.atan(Math.sinh(tempLat)));
        double eastLongitude = tileXToLongitude(tileX + 1, zoomLevel);
        double southLatitude = tileYToLatitude(tileY + 1, zoomLevel);
        double westLongitude = tileXToLongitude(tileX, zoomLevel);

        return new GeoBounds(northLatitude, eastLongitude, southLatitude, westLongitude);
    }

    public static double tileXToLongitude(int x, int zoomLevel) {
        double n = Math.pow(2.0, zoomLevel);
        // Example: x = 1 at zoom 1 gives 0; x = 2^zoom gives 180.
        return (((double) x) / n * 360.0) - 180.0;
    }

    public static double tileYToLatitude(int y, int zoomLevel) {
        double n = Math.PI - ((2 * Math.PI * (double) y) / Math.pow(2, zoomLevel));
        // This is atan(sinh(n)) in degrees. Row 0 at any zoom gives about 85.0511, the top edge of
        // the map.
        return Math.atan((Math.exp(n) - Math.exp(-n)) * 0.5) * 57.29577951308232;
    }

    public static int latToTileY(double latitude, byte zoomLevel) {
        double sinLatitude = Math.sin(latitude * (Math.PI / 180.0));
        long mapSize = tileSizeForZoom(zoomLevel, 256);
        double y = 0.5 - (Math.log((1.0 + sinLatitude) / (1.0 - sinLatitude)) / (4.0 * Math.PI));
        // Clamping pixelY into 0..mapSize catches the poles. At +90 the log divides by zero and
        // goes to -infinity, which clamps to 0.
        double pixelY = Math.min(Math.max(0.0, y * mapSize), mapSize);
        // The row is clamped to 0..2^zoom - 1, so -90 degrees lands in the last row, not one past
        // it.
        return (int) Math.min(Math.max(pixelY / 256,0), Math.pow(2, zoomLevel) - 1);
    }

    public static String getRouteName(int[] command){
        String route;
        switch(command[0]){
            case 1:
                route = SynoVia.getAppContext().getString(R.string.route_c);
                break;
            case 2:
                route = SynoVia.getAppContext().getString(R.string.route_tl);
                break;
            case 3:
                route = SynoVia.getAppContext().getString(R.string.route_tsll);
                break;
            case 4:
                route = SynoVia.getAppContext().getString(R.string.route_tshl);
                break;
            case 5:
                route = SynoVia.getAppContext().getString(R.string.route_tr);
                break;
            case 6:
                route = SynoVia.getAppContext().getString(R.string.route_tslr);
                break;
            case 7:
                route = SynoVia.getAppContext().getString(R.string.route_tshr);
                break;
            case 8:
                route = SynoVia.getAppContext().getString(R.string.route_kl);
                break;
            case 9:
                route = SynoVia.getAppContext().getString(R.string.route_kr);
                break;
            case 10:
                route = SynoVia.getAppContext().getString(R.string.route_tu);
                break;
            case 11:
                route = SynoVia.getAppContext().getString(R.string.route_tru);
                break;
            case 12:
                route = SynoVia.getAppContext().getString(R.string.route_offr);
                break;
            case 13:
                // Only codes 13 and 14 read command[1], which fills in the format.
                return String.format(SynoVia.getAppContext().getString(R.string.route_rndb), command[1]+"");
            case 14:
                return String.format(SynoVia.getAppContext().getString(R.string.route_rnlb), command[1]+"");
            case 15:
                route = SynoVia.getAppContext().getString(R.string.route_end);
                break;
            default:
                throw new IllegalArgumentException("unknown command: " + command[0]);
        }
        return route;
    }

    public static String commandToCode(int command, int direction) {
        switch (command) {
            case 1:
                return "C";
            case 2:
                return "TL";
            case 3:
                return "TSLL";
            case 4:
                return "TSHL";
            case 5:
                return "TR";
            case 6:
                return "TSLR";
            case 7:
                return "TSHR";
            case 8:
                return "KL";
            case 9:
                return "KR";
            case 10:
                return "TU";
            case 11:
                return "TRU";
            case 12:
                return "OFFR";
            case 13:
                return "RNDB"+direction;
            case 14:
                // The direction is negated here and again in parseCommand, so a round trip keeps
                // it: (14, 3) gives "RNLB-3", which parses back to {14, 3}.
                return "RNLB"+(-direction);
            case 15:
                return "END";
            default:
                throw new IllegalArgumentException("unknown command: " + command);
        }
    }

    public static int[] parseCommand(String command) {
        int[] parsed = new int[2];
        parsed[1] = 0;
        int direction = 0;
        if (command.startsWith("RNDB")) {
            // The text after the prefix must parse as an int. A bare "RNDB" or "RNDBx" throws
            // NumberFormatException. The switch below matches exact, case-sensitive codes.
            direction = Integer.parseInt(command.substring(4));
            command = command.substring(0, 4);
        }
        if (command.startsWith("RNLB")) {
            direction = Integer.parseInt(command.substring(4));
            command = command.substring(0, 4);
        }
        switch (command) {
            case "C":
                parsed[0] = 1;
                break;
            case "KL":
                parsed[0] = 8;
                break;
            case "KR":
                parsed[0] = 9;
                break;
            case "TL":
                parsed[0] = 2;
                break;
            case "TR":
                parsed[0] = 5;
                break;
            case "TU":
                parsed[0] = 10;
                break;
            case "END":
                parsed[0] = 15;
                break;
            case "TRU":
                parsed[0] = 11;
                break;
            case "OFFR":
                parsed[0] = 12;
                break;
            case "RNDB":
                parsed[0] = 13;
                parsed[1] = direction;
                break;
            case "RNLB":
                parsed[0] = 14;
                parsed[1] = -direction;
                break;
            case "TSHL":
                parsed[0] = 4;
                break;
            case "TSHR":
                parsed[0] = 7;
                break;
            case "TSLL":
                parsed[0] = 3;
                break;
            case "TSLR":
                parsed[0] = 6;
                break;
            default:
                if (command.startsWith("RNDB")) {
                    parsed[0] = 13;
                }
                if (command.startsWith("RNLB")) {
                    parsed[0] = 14;
                }
                throw new IllegalArgumentException("unknown command: " + command);
        }
        return parsed;
    }

    public static boolean isInsidePolygon(GeoCoord[] polygon, GeoCoord testPoint) {

        int i, j;
        boolean result = false;
        // j starts at the last vertex, so the closing edge is tested whether or not the first
        // point is repeated at the end. An empty array returns false.
        for (i = 0, j = polygon.length - 1; i < polygon.length; j = i++) {
            // Even-odd ray test along the longitude axis. The first condition is true only when
            // the two latitudes differ, and && skips the division otherwise.
            if ((polygon[i].latitude > testPoint.latitude) != (polygon[j].latitude > testPoint.latitude) &&
                    (testPoint.longitude < (polygon[j].longitude - polygon[i].longitude) * (testPoint.latitude - polygon[i].latitude) / (polygon[j].latitude - polygon[i].latitude) + polygon[i].longitude)) {
                result = !result;
            }
        }
        return result;
    }

    /** Latitude in degrees of the top border of the given tile row. */
    public static double pixelYToLatDegrees(int tileY, int zoom) {
        // The cast makes tileY a long before the shift, which is >> (23 - zoom) by precedence.
        // This reverses the scaling in mercatorTileY: at zoom 23 tile row 1 gives 256.
        double pixelY = ((long) tileY << 23 - zoom) * 256L;
        double lat = Math.PI / 2
                - Math.atan(1.0 / Math.exp((2.0037508342789E07 - pixelY / 53.5865938) / SPHERE_RADIUS)) * 2.0;
        // The sine terms adjust the latitude in radians from the line above. Degrees are produced
        // only on the last line.
        double corrected = Math.sin(2.0 * lat) * 0.003356551468879694 + lat;
        corrected = Math.sin(4.0 * lat) * 6.57187271079536e-06 + corrected;
        corrected = Math.sin(6.0 * lat) * 1.764564338702e-08 + corrected;
        return (Math.sin(lat * 8.0) * 5.328478445e-11 + corrected) * 180.0 / Math.PI;
    }

    public static int lonToTileXInt(int zoomLevel, float lon) {
        // floor, not a cast, so negative tile values round down: -0.5 gives -1, not 0.
        return (int) Math.floor(lonToTileXFloat(zoomLevel, lon));
    }

    public static int latToTileYInt(int zoomLevel, float lat) {
        return (int) Math.floor(latToTileYFloat(zoomLevel, lat));
    }

    public static int latToTileIndex(double latitude /* deg -90..+90 */, int zoomLevel) {
        double latitude_rad = latitude * Math.PI / 180.0;
        double n = 1 << zoomLevel;
        // There is no clamp. Latitudes beyond the Mercator limit give rows outside 0..2^zoom - 1.
        double y = n * (1.0 - (Math.log(Math.tan(latitude_rad) + 1/Math.cos(latitude_rad)) / Math.PI)) / 2.0;
        return (int) Math.floor(y);
    }
    public static int lonToTileIndex(double longitude /* deg -180..+180 */, int zoomLevel) {
        // There is no clamp here: longitude 180 at zoom 2 returns 4, one past the last column.
        return (int) Math.floor((longitude + 180.0) / 360.0 * (1 << zoomLevel));
    }

    public static float lonToTileXFloat(int zoomLevel, float lon) {
        return ((lon+180.0f)/360.0f)*(1 << zoomLevel);
    }

    public static int lonToPixelOffset(int zoomLevel, float lon, int tileSizePixel) {
        // For longitudes below -180 the remainder is negative, so the offset is negative. Rounding
        // can also return tileSizePixel.
        return Math.round(lonToTileXFloat(zoomLevel, lon)%1 * tileSizePixel);
    }

    public static int latToPixelOffset(int zoomLevel, float lat, int tileSizePixel) {
        return Math.round(latToTileYFloat(zoomLevel, lat)%1 * tileSizePixel);
    }

    public static double cosDegrees(double phi) {
        return Math.cos(Math.toRadians(phi));
    }

    public static double sinDegrees(double phi) {
        return Math.sin(Math.toRadians(phi));
    }

    /**
     * Determines whether the polygon is closed.
     *
     * @return true if the polygon is closed, otherwise false
     */
    public static boolean isClosed(GeoCoord[] polygon) {
        // The array must not be empty. The tolerance applies in the unit of distanceTo.
        return polygon[0].distanceTo(polygon[polygon.length - 1]) < 0.000000001;
    }

    /**
     * Returns the longitude of the left border of the given tile column
     * for the specified zoom level.
     *
     * @param tileX the X coordinate of the tile.
     * @param zoomLevel the zoom level of the tile.
     * @return the longitude of the tiles left border.
     * @throws IllegalArgumentException if the zoomLevel is negative or the pixelX coordinate is out of range.
     */
    public static double tileLeftLongitude(long tileX, byte zoomLevel) {
        // tileX may be 2^zoom, which gives 180, the right border of the last column. Anything
        // larger throws.
        return pixelXToLongitude(tileX * 256, tileSizeForZoom(zoomLevel, 256));
    }

    /**
     * Returns the latitude of the top border of the given tile row
     * for the specified zoom level.
     *
     * @param tileY the Y coordinate of the tile.
     * @param zoomLevel the zoom level of the tile.
     * @return the latitude of the tiles top border.
     * @throws IllegalArgumentException if the zoomLevel is negative or the pixelY coordinate is out of range.
     */
    public static double tileTopLatitude(long tileY, byte zoomLevel) {
        return pixelYToLatitude(tileY * 256, tileSizeForZoom(zoomLevel, 256));
    }

    public static double checkLatitude(final double latitude) {
        // The NaN test is needed because NaN fails both range comparisons and would otherwise
        // pass.
        if (Double.isNaN(latitude) || latitude < -90 || latitude > 90) {
            throw new IllegalArgumentException("invalid latitude: " + latitude);
        }
        return latitude;
    }

    public static double checkLongitude(final double longitude) {
        if (Double.isNaN(longitude) || longitude < -180 || longitude > 180) {
            throw new IllegalArgumentException("invalid longitude: " + longitude);
        }
        return longitude;
    }

    public static boolean objectsEqual(Object obj1, Object obj2) {
        // Two nulls count as equal; a null against a non-null does not.
        return obj1 == obj2 || obj1 != null && obj1.equals(obj2);
    }

    public static double pixelYToLatitude(double pixelY, long mapSize) {
        if (pixelY < 0 || pixelY > mapSize) {
            throw new IllegalArgumentException("invalid pixelY coordinate "
                    + mapSize + ": " + pixelY);
        }

        double y = 0.5 - (pixelY / mapSize);
        // pixelY 0 gives about 85.0511, and mapSize / 2 gives 0.
        return 90 - 360 * Math.atan(Math.exp(-y * (2 * Math.PI))) / Math.PI;
    }

    public static double pixelXToLongitude(double pixelX, long mapSize) {
        if (pixelX < 0 || pixelX > mapSize) {
            throw new IllegalArgumentException("invalid pixelX coordinate "
                    + mapSize + ": " + pixelX);
        }

        // 0 maps to -180 and mapSize to 180.
        return 360 * ((pixelX / mapSize) - 0.5);
    }

    /**
     * Converts a longitude coordinate (in degrees) to a horizontal pixel
     * coordinate in the map of the given size.
     *
     * @param lon     the longitude coordinate to be converted.
     * @param mapSize precomputed size of map.
     * @return the pixel coordinate.
     */
    public static double lonToPixelX(double lon, long mapSize) {
        return ((lon + 180) / 360) * mapSize;
    }

    /**
     * Converts a latitude coordinate (in degrees) to a vertical pixel
     * coordinate in the map of the given size.
     *
     * @param lat     the latitude coordinate to be converted.
     * @param mapSize precomputed size of map.
     * @return the pixel coordinate.
     */
    public static double latToPixelY(double lat, long mapSize) {
        double sinLatitude = Math.sin(lat * (Math.PI / 180));
        double pixelY = (0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI)) * mapSize;
        // At +90 or -90 degrees the log is infinite. The clamp maps the poles to 0 and mapSize.
        return Math.min(Math.max(0, pixelY), mapSize);
    }

    /**
     * @param zoomLevel the zoom level for which the size of the map should be returned.
     * @param tileSize  the number of pixels in one tile (usually 256 or 512).
     * @return the map size for the zoomLevel.
     * @throws IllegalArgumentException if the zoomLevel is negative
     */
    public static long tileSizeForZoom(byte zoomLevel, int tileSize) {
        if (zoomLevel < 0) {
            throw new IllegalArgumentException("zoom level must not be negative: " + zoomLevel);
        }
        // tileSize is widened to long before the shift. In int, 256 << 24 would already overflow.
        return (long) tileSize << zoomLevel;
    }

    /**
     * Converts a geographic coordinate to a pixel coordinate. Note that the
     * conversion depends on the map size for a given zoom level.
     *
     * @param geoCoord      the geographic coordinate to be converted.
     * @param mapSize     the map size for which the conversion should be made.
     * @return a pixel coordinate in the map coordinate system.
     */
    public static TileDrawState geoToPixel(GeoCoord geoCoord, long mapSize) {
        return geoToPixelOffset(geoCoord, mapSize, 0, 0);
    }

    /**
     * Converts a {@link
     *     GeoCoord
     * } to a pixel coordinate in the map coordinate system. The map coordinate
     * system is based on a Mercator projection with an additional offset
     * specified in pixels.
     *
     * @param geoCoord      the geographic coordinate to be converted.
     * @param mapSize     the map size for which the conversion should be made.
     * @param pixelX      the pixel X position that will be subtracted from the calculated X position.
     * @param pixelY      the pixel Y position that will be subtracted from the calculated Y position.
     * @return a Point object containing the calculated pixel coordinates.
     */
    public static TileDrawState geoToPixelOffset(GeoCoord geoCoord, long mapSize, double pixelX, double pixelY) {
        double x = lonToPixelX(geoCoord.longitude, mapSize) - pixelX;
        double y = latToPixelY(geoCoord.latitude, mapSize) - pixelY;
        return new TileDrawState(x, y);
    }

    /**
     * Computes the pixel position of the top left corner of a screen of the
     * given size centered on the given position.
     */
    public static TileDrawState getTopLeftPixel(TileRef position, ScreenSize screenSize, int tileSize) {
        GeoCoord center = position.center;
        int halfWidth = screenSize.width / 2;
        int halfHeight = screenSize.height / 2;
        long mapSize = tileSizeForZoom(position.zoomLevel, tileSize);
        // The center is rounded to whole pixels before the half sizes are subtracted. width / 2
        // truncates: 481 gives 240.
        double centerPixelX = Math.round(lonToPixelX(center.longitude, mapSize));
        double centerPixelY = Math.round(latToPixelY(center.latitude, mapSize));
        return new TileDrawState((long) centerPixelX - halfWidth, (long) centerPixelY - halfHeight);
    }

    /**
     * Computes the bounding box of a screen of the given size centered on
     * the given position.
     *
     * @param tile        the center position and zoom level.
     * @param tileSize    the size of the tile in pixels.
     * @return the bounding box of the screen.
     */
    public static BoundingBox computeTileBounds(TileRef tile, ScreenSize screenSize, int tileSize) {
        long mapSize = tileSizeForZoom(tile.zoomLevel, tileSize);

        double centerPixelX = lonToPixelX(tile.center.longitude, mapSize);
        double centerPixelY = latToPixelY(tile.center.latitude, mapSize);

        int halfWidth = screenSize.width / 2;
        int halfHeight = screenSize.height / 2;
        double pixelXMin = Math.max(0, centerPixelX - halfWidth);
        double pixelYMin = Math.max(0, centerPixelY - halfHeight);
        // The pixel range is clamped to the map so that the conversions below do not throw near
        // the map border.
        double pixelXMax = Math.min(mapSize, centerPixelX + halfWidth);
        double pixelYMax = Math.min(mapSize, centerPixelY + halfHeight);

        // Pixel y grows southward, so the largest y gives the smallest latitude.
        double minLat = pixelYToLatitude(pixelYMax, mapSize);
        double minLon = pixelXToLongitude(pixelXMin, mapSize);
        double maxLat = pixelYToLatitude(pixelYMin, mapSize);
        double maxLon = pixelXToLongitude(pixelXMax, mapSize);
        return new BoundingBox(minLat, minLon, maxLat, maxLon);

    }

    public static double toRadians(double degree) {
        return Math.PI * degree / 180;
    }

    public static double microToDegrees(int microdegrees) {
        return (double) microdegrees / 1E6;
    }

    /**
     * Computes a point whose x component contains the distance (in
     * nautical miles) between the start and the end point and whose y component
     * contains the initial bearing (in degrees between 0° and 360°) from the
     * start to the end point relative to true north.
     *
     * @param latFrom start point
     * @param lonFrom start point
     * @param latTo end point
     * @param lonTo end point
     * @param optPoint use this as result
     * @return return result
     */
    public static PointF computeOffsetPoint(double latFrom, double lonFrom, double latTo, double lonTo,
                                            PointF optPoint) {
        // When optPoint is passed, it is overwritten and returned, so the caller can reuse one
        // object.
        final PointF point = (optPoint != null) ? optPoint : new PointF(0, 0);

        // Compute distance:
        double lonDiff = lonTo - lonFrom;
        // The longitude difference is wrapped into -180..180 so that the antimeridian is crossed
        // the short way: from 179 to -179 gives +2, not -358.
        if (lonDiff < -180)
            lonDiff += 360;
        if (lonDiff > 180)
            lonDiff -= 360;
        double latDiff = latTo - latFrom;
        // Tiny latitude differences are set to exactly 0 so that pure east or west offsets reach
        // the 90 and 270 branches below.
        if (Math.abs(latDiff) < 1e-7)
            latDiff = 0;
        final double latTrans = ((latTo + latFrom) / 2);
        // result unused
        Math.cos(toRadians(latTrans));
        final double distLon = Math.cos(latTrans / 57.296) * lonDiff;

        // Compute bearing (y component):
        double bearingDegree;
        if (lonDiff > 0 && latDiff == 0) {
            bearingDegree = 90;
        } else if (lonDiff < 0 && latDiff == 0) {
            bearingDegree = 270;
        } else {
            double distLat = latDiff == 0 ? 1e-8 : latDiff;
            bearingDegree = Math.atan(distLon / distLat) * 57.296;
            // A southward offset (distLat < 0) adds 180. A north-west offset adds 360 so that
            // atan's negative result lands in 270..360. Due north gives 0; due south gives 180.
            if ((distLon >= 0 && distLat < 0) || (distLon <= 0 && distLat < 0))
                bearingDegree += 180;
            else if ((distLon < 0 && distLat > 0))
                bearingDegree += 360;
        }

        if (bearingDegree < 0)
            bearingDegree += 360;

        // Compute distance (x component):
        float distance;
        // For every other bearing, 60 nautical miles per degree of latitude is divided by
        // cos(bearing). At exactly 90 or 270 that cosine is 0, so the east-west distance is scaled
        // by cos(latFrom) instead.
        if (bearingDegree != 90 && bearingDegree != 270)
            distance = (float) (latDiff * 60 / Math.cos(bearingDegree / 57.296));
        else
            distance = (float) (Math.cos(latFrom / 57.296) * (lonDiff * 60));

        point.x = distance;
        point.y = (float) bearingDegree;

        return point;
    }

    /**
     * Computes the position reached from the given coordinate with the given
     * bearing and distance (in nautical miles). The x component of the result
     * holds the longitude, the y component the latitude.
     *
     * @param latFrom lat
     * @param lonFrom lon
     * @param bearingDegree   bearing (W-S-E-N) witch 0°-360°, 0°=North
     * @param distance  distance from given coordinate to the target
     * @param optPoint result
     * @return target position
     */
    public static PointF computeInverseOffset(double latFrom, double lonFrom, double bearingDegree,
                                              double distance, PointF optPoint) {
        final PointF point = (optPoint != null) ? optPoint : new PointF(0, 0);
        final double negLon = -1 * lonFrom;
        // 60 nautical miles per degree of latitude. Example: 60 nm at bearing 90 from (0, 0)
        // leaves latTo at 0.
        double latTo = latFrom + (distance * Math.cos(toRadians(bearingDegree))) / 60;

        // Tangens: Gegenkathete = Tangens mal Ankathete...
        double angleOfTangent =
                distance * Math.sin(toRadians(bearingDegree)) / Math.sin(toRadians(90 - (latFrom + latTo) / 2));
        double longTo = negLon - angleOfTangent / 60;
        point.y = (float) latTo;
        point.x = (float) longTo;
        // Negating lonFrom and then the result works out to lonFrom + angleOfTangent / 60. The
        // example ends at longitude 1.
        point.x = -1 * point.x;
        return point;
    }

    public static Bitmap getCommandBitmap(int command, int direction, boolean showAsMirroredTile) {
        return BitmapFactory.decodeResource(SynoVia.getAppContext().getResources(), getCommandIcon(command, showAsMirroredTile));
    }

    public static void setCommandIcon(ImageView view, int command, int direction, boolean showAsMirroredTile) {
        view.setImageResource(getCommandIcon(command, showAsMirroredTile));
    }

    public static int getCommandIcon(int command, boolean showAsMirroredTile) {
        switch(command){
            case 1: return showAsMirroredTile ? R.drawable.r_m_n : R.drawable.r_n;
            case 2: return showAsMirroredTile ? R.drawable.r_m_w : R.drawable.r_w;
            case 3: return showAsMirroredTile ? R.drawable.r_m_nw : R.drawable.r_nw;
            case 4: return showAsMirroredTile ? R.drawable.r_m_sw : R.drawable.r_sw;
            case 5: return showAsMirroredTile ? R.drawable.r_m_e : R.drawable.r_e;
            case 6: return showAsMirroredTile ? R.drawable.r_m_ne : R.drawable.r_ne;
            case 7: return showAsMirroredTile ? R.drawable.r_m_se : R.drawable.r_se;
            // Codes 8 and 3 share an icon, as do 9 and 6.
            case 8: return showAsMirroredTile ? R.drawable.r_m_nw : R.drawable.r_nw;
            case 9: return showAsMirroredTile ? R.drawable.r_m_ne : R.drawable.r_ne;
            case 10: return showAsMirroredTile ? R.drawable.r_m_s : R.drawable.r_s;
            case 11: return showAsMirroredTile ? R.drawable.r_m_s_left : R.drawable.r_s_left;
            case 12: return showAsMirroredTile ? R.drawable.r_m_off : R.drawable.r_off;
            case 13: return showAsMirroredTile ? R.drawable.r_m_rnd_ccw : R.drawable.r_rnd_ccw;
            case 14: return showAsMirroredTile ? R.drawable.r_m_rnd_cw : R.drawable.r_rnd_cw;
            case 15: return showAsMirroredTile ? R.drawable.r_m_finish : R.drawable.r_finish;
        }
        throw new IllegalArgumentException("unknown command: " + command);
    }

    public static String hexToBinary(String hex) {

        int bin_len = 0;
        // Each pair of hex digits makes 8 bits. An odd trailing digit is ignored, and non-hex
        // input throws NumberFormatException.
        int len = (hex.length() / 2);
        int k = 0;
        String binary = "";

        for (int x = 0; x < len; x++) {
            k = x * 2;
            String byte_str = hex.substring(k, k + 2);

            int decimal = Integer.parseInt(byte_str, 16);
            String bin_str = Integer.toBinaryString(decimal);
            bin_len = bin_str.length();

            if (bin_len != 8) {
                String append_zeros = "0";
                // Pads to 8 bits: "0A" gives "1010", which gets four zeros and becomes "00001010".
                for (int i = 1; i < (8-bin_len); i++) {
                    append_zeros += "0";
                }
                bin_str = append_zeros + bin_str;
            }
            if (x == 0) {
                binary = bin_str;
            } else {
                binary = binary + bin_str;
            }
        }
        return binary;
    }

    /**
     * Approximates e^x: arguments below -1 are shifted up by whole units,
     * each step scaling the result by 1/e.
     */
    public static double fastExp(double x) {
        double reduced = x;
        double scale = 1.0;
        // The loop runs once per whole unit below -1, e.g. 999 times for x = -1000. For x = -2.5
        // it ends with reduced = -0.5 after two steps.
        while (reduced < -1.0) {
            reduced += 1.0;
            scale *= 0.367879;
        }
        // A fourth-order polynomial with no reduction for positive x, so accuracy drops as x grows
        // above 1.
        return ((((0.0416667 * reduced + 0.166667) * reduced + 0.5) * reduced + 1.0) * reduced + 1.0) * scale;
    }

    /**
     * Lists the activities answering the plugin pick action that belong to the
     * given category. Map plugins also need a known installer package.
     */
    public static List<ResolveInfo> findPlugins(Context context, String category) {
        ArrayList<ResolveInfo> plugins = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent("synovia.intent.action.PICK_PLUGIN");
        intent.setFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
        // GET_RESOLVED_FILTER is needed so that info.filter is filled in for the category test
        // below.
        List<ResolveInfo> candidates = packageManager.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
        for (int i = 0; i < candidates.size(); i++) {
            ResolveInfo info = candidates.get(i);
            ActivityInfo activityInfo = info.activityInfo;
            // Map plugins are accepted only if the package manager reports an installer package
            // for them. Other categories only need the category.
            if (info.filter.hasCategory(category) && (!category.equals("synovia.intent.category.MAP_PLUGIN")
                    || packageManager.getInstallerPackageName(info.activityInfo.packageName) != null)) {
                plugins.add(info);
            }
        }
        return plugins;
    }

    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // IOException is logged, not thrown. A null argument does nothing.
                Logger2.logErrorWithException("SynoVia", "clear ", e);
            }
        }
    }

    public static void copyAsset(Context context, File f) {

        try {
            // The asset is looked up by f's file name only, not by its path.
            InputStream in = context.getAssets().open(f.getName());
            File parentDir = new File(f.getParent() + "/");
            if (!parentDir.exists()) {
                // If the parent cannot be created, nothing is copied and no error is reported.
                if (parentDir.mkdirs() == false) {
                    return;
                }
            }

            OutputStream out = new FileOutputStream(f);

            int size = 0;
            byte[] buffer = new byte[1024];

            while ((size = in.read(buffer)) > 0) {
                out.write(buffer, 0, size);
            }
            out.flush();
            out.close();
            in.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Read InputStream completely to OutputStream.
     */
    public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buf = new byte[8192];
        int len;
        // Neither stream is closed; the caller owns both.
        while ((len = inputStream.read(buf)) != -1) {
            outputStream.write(buf, 0, len);
        }
    }

    /**
     * Copies the source directory recursively
     * to the destination directory.
     *
     * @param src the source directory
     * @param dest the destination directory
     * @throws IOException if copying fails
     */
    public static void copyRecursive(File src, File dest) throws IOException {

        if (src.isDirectory()) {
            // mkdir creates only the last level, so dest's parent must already exist. Each entry
            // name is joined to both src and dest.
            if (!dest.exists()) {
                dest.mkdir();
            }

            String[] list = src.list();

            for (int i = 0; i < src.listFiles().length; i++) {
                File destChild = new File(dest, list[i]);
                File srcChild = new File(src, list[i]);
                copyRecursive(srcChild, destChild);
            }
        } else {
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dest);

            int size = 0;
            byte[] buffer = new byte[1024];

            while ((size = in.read(buffer)) > 0) {
                out.write(buffer, 0, size);
            }
            in.close();
            out.close();
        }
    }

    /**
     * Returns the MD5 checksum of the file as lower case hex string.
     */
    public static String md5Hex(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
        DigestInputStream digestIn = new DigestInputStream(in, digest);
        byte[] buffer = new byte[8192];
        // Reading through the stream is what feeds the digest; the buffer contents are not used.
        while (digestIn.read(buffer) > 0) {
            // reading updates the digest
        }
        digestIn.close();
        byte[] hash = digest.digest();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < hash.length; i++) {
            // The mask turns the signed byte into 0..255, e.g. (byte) 0xAB = -85 becomes 171,
            // which prints as "ab". MD5 gives 16 bytes, so the result is 32 characters.
            int value = hash[i] & 0xff;
            int high = value >>> 4;
            builder.append((char) (high > 9 ? high - 10 + 'a' : high + '0'));
            int low = value & 0xf;
            builder.append((char) (low > 9 ? low - 10 + 'a' : low + '0'));
        }
        return builder.toString();
    }

    /**
     * Returns the tile row (index 0) and column (index 1) of the position
     * given in microdegrees. The passed buffer is not used.
     */
    public static int[] latLonToTile(int latitudeE6, int longitudeE6, int zoom, int[] buf) {
        double latDegrees = (double)latitudeE6 / 1000000;
        double lonDegrees = (double)longitudeE6 / 1000000;
        int[] tile = new int[2];

        double latitudeRadians = latDegrees * Math.PI/180;
        // Example: latitude 0, longitude 0 at zoom 1 gives row 1 and column 1. There is no clamp,
        // so longitude 180 gives column 2^zoom.
        int ytile = (int)(Math.floor((1 - (Math.log(1 / Math.cos(latitudeRadians) + Math.tan(latitudeRadians)) / Math.PI)) / 2 * (1 << zoom)));
        int xtile = (int)(Math.floor((lonDegrees + 180)/360 * (1<<zoom)));

        tile[0] = ytile;
        tile[1] = xtile;
        return tile;
    }

    public static boolean isValidPoint(TrackPoint point) {
        if (point == null) {
            return false;
        }

        // A NaN latitude passes this test, because NaN comparisons are false. A NaN longitude
        // fails the final test.
        if (Math.abs(point.latitude) > 90)
            return false;
        return Math.abs(point.longitude) <= 180;
    }

    /**
     * Sorts the list in reverse order and keeps only the first of all items
     * that are duplicates of each other.
     */
    public static List<TileItem> removeDuplicates(List<TileItem> in) {
        // The caller's list is sorted in place, and its items must be Comparable. After the
        // reverse sort, the item kept from each duplicate group is the one that sorts highest.
        Collections.sort(in, Collections.reverseOrder());
        List<TileItem> out = new LinkedList<>();
        for(TileItem item : in){
            boolean alreadyInserted = false;
            for(TileItem kept : out){
                // The item already kept is the receiver; the candidate is the argument.
                if(kept.isDuplicateOf(item)){
                    alreadyInserted = true;
                    break;
                }
            }
            if(!alreadyInserted){
                out.add(item);
            }
        }
        return out;
    }

    // The same computations under the names and argument orders that the map sources, overlays,
    // routes and dials call them by. Zoom comes first where the caller passes it first.

    public static int lonToTileX(double longitude, int zoomLevel) {
        return lonToTileX(longitude, (byte) zoomLevel);
    }

    public static int latToTileY(double latitude, int zoomLevel) {
        return latToTileY(latitude, (byte) zoomLevel);
    }

    public static int lonToTileX(int zoomLevel, float longitude) {
        return lonToTileX(longitude, (byte) zoomLevel);
    }

    public static int latToTileY(int zoomLevel, float latitude) {
        return latToTileY(latitude, (byte) zoomLevel);
    }

    public static int lonToTileCol(int zoomLevel, float longitude) {
        return lonToTileX(zoomLevel, longitude);
    }

    public static int latToTileRow(int zoomLevel, float latitude) {
        return latToTileY(zoomLevel, latitude);
    }

    public static int longitudeToTileX(int zoomLevel, float longitude) {
        return lonToTileX(zoomLevel, longitude);
    }

    public static int latitudeToTileY(int zoomLevel, float latitude) {
        return latToTileY(zoomLevel, latitude);
    }

    public static int longitudeToTileX(double longitude, int zoomLevel) {
        return lonToTileX(longitude, zoomLevel);
    }

    public static int latitudeToTileY(double latitude, int zoomLevel) {
        return latToTileY(latitude, zoomLevel);
    }

    public static int toTileX(double longitude, byte zoomLevel) {
        return lonToTileX(longitude, zoomLevel);
    }

    public static int toTileY(double latitude, byte zoomLevel) {
        return latToTileY(latitude, zoomLevel);
    }

    public static int tileX(int zoomLevel, float longitude) {
        return lonToTileXInt(zoomLevel, longitude);
    }

    public static int tileIndexX(int zoomLevel, float longitude) {
        return lonToTileXInt(zoomLevel, longitude);
    }

    public static int tileXAt(int zoomLevel, float longitude) {
        return lonToTileXInt(zoomLevel, longitude);
    }

    public static int tileY(int zoomLevel, float latitude) {
        return latToTileYInt(zoomLevel, latitude);
    }

    public static int tileIndexY(int zoomLevel, float latitude) {
        return latToTileYInt(zoomLevel, latitude);
    }

    public static int tileYAt(int zoomLevel, float latitude) {
        return latToTileYInt(zoomLevel, latitude);
    }

    /** Tile row on the ellipsoidal Mercator map of Yandex. */
    public static int tileYYandex(int zoomLevel, float latitude) {
        return mercatorTileY(zoomLevel, latitude);
    }

    public static int tileIndexYYandex(int zoomLevel, float latitude) {
        return mercatorTileY(zoomLevel, latitude);
    }

    public static float tileXExact(int zoomLevel, float longitude) {
        return lonToTileXFloat(zoomLevel, longitude);
    }

    public static float exactTileX(int zoomLevel, float longitude) {
        return lonToTileXFloat(zoomLevel, longitude);
    }

    public static float fractionalTileX(int zoomLevel, float longitude) {
        return lonToTileXFloat(zoomLevel, longitude);
    }

    public static float lonToFractionalTileX(int zoomLevel, float longitude) {
        return lonToTileXFloat(zoomLevel, longitude);
    }

    public static float tileCenterX(int zoomLevel, float longitude) {
        return lonToTileXFloat(zoomLevel, longitude);
    }

    public static float tileCoordX(int zoomLevel, float longitude) {
        return lonToTileXFloat(zoomLevel, longitude);
    }

    public static float tileYExact(int zoomLevel, float latitude) {
        return latToTileYFloat(zoomLevel, latitude);
    }

    public static float exactTileY(int zoomLevel, float latitude) {
        return latToTileYFloat(zoomLevel, latitude);
    }

    public static float fractionalTileY(int zoomLevel, float latitude) {
        return latToTileYFloat(zoomLevel, latitude);
    }

    public static float latToFractionalTileY(int zoomLevel, float latitude) {
        return latToTileYFloat(zoomLevel, latitude);
    }

    public static float tileCenterY(int zoomLevel, float latitude) {
        return latToTileYFloat(zoomLevel, latitude);
    }

    public static float tileCoordY(int zoomLevel, float latitude) {
        return latToTileYFloat(zoomLevel, latitude);
    }

    /** Pixel offset of the longitude inside its tile. */
    public static int pixelX(int zoomLevel, float longitude, int tileSize) {
        return lonToPixelOffset(zoomLevel, longitude, tileSize);
    }

    public static int pixelOffsetX(int zoomLevel, float longitude, int tileSize) {
        return lonToPixelOffset(zoomLevel, longitude, tileSize);
    }

    public static int longitudeToPixelX(int zoomLevel, float longitude, int tileSize) {
        return lonToPixelOffset(zoomLevel, longitude, tileSize);
    }

    public static int lonToPixelX(int zoomLevel, float longitude, int tileSize) {
        return lonToPixelOffset(zoomLevel, longitude, tileSize);
    }

    /** Pixel offset of the latitude inside its tile. */
    public static int pixelY(int zoomLevel, float latitude, int tileSize) {
        return latToPixelOffset(zoomLevel, latitude, tileSize);
    }

    public static int pixelOffsetY(int zoomLevel, float latitude, int tileSize) {
        return latToPixelOffset(zoomLevel, latitude, tileSize);
    }

    public static int latitudeToPixelY(int zoomLevel, float latitude, int tileSize) {
        return latToPixelOffset(zoomLevel, latitude, tileSize);
    }

    public static int latToPixelY(int zoomLevel, float latitude, int tileSize) {
        return latToPixelOffset(zoomLevel, latitude, tileSize);
    }

    public static int pixelYYandex(int zoomLevel, float latitude, int tileSize) {
        return mercatorYOffset(zoomLevel, latitude, tileSize);
    }

    public static int pixelOffsetYYandex(int zoomLevel, float latitude, int tileSize) {
        return mercatorYOffset(zoomLevel, latitude, tileSize);
    }

    /** Column of the longitude's tile: the plugin pool compares it with the maps' tile bounds. */
    public static int longitudeToPixelX(float longitude, int zoomLevel) {
        return lonToTileX(zoomLevel, longitude);
    }

    /** Row of the latitude's tile: the plugin pool compares it with the maps' tile bounds. */
    public static int latitudeToPixelY(float latitude, int zoomLevel) {
        return latToTileY(zoomLevel, latitude);
    }

    public static long getMapSize(byte zoomLevel, int tileSize) {
        return tileSizeForZoom(zoomLevel, tileSize);
    }

    public static double xToPixel(double longitude, long mapSize) {
        return lonToPixelX(longitude, mapSize);
    }

    public static double yToPixel(double latitude, long mapSize) {
        return latToPixelY(latitude, mapSize);
    }

    public static double pixelToX(double pixelX, long mapSize) {
        return pixelXToLongitude(pixelX, mapSize);
    }

    public static double pixelToY(double pixelY, long mapSize) {
        return pixelYToLatitude(pixelY, mapSize);
    }

    public static double tileToLatitude(int tileY, int zoomLevel) {
        return tileYToLatitude(tileY, zoomLevel);
    }

    public static double tileYToLat(int tileY, int zoomLevel) {
        return tileYToLatitude(tileY, zoomLevel);
    }

    public static double tileToLongitude(int tileX, int zoomLevel) {
        return tileXToLongitude(tileX, zoomLevel);
    }

    public static double tileXToLon(int tileX, int zoomLevel) {
        return tileXToLongitude(tileX, zoomLevel);
    }

    public static double mercatorLatitude(double latitude) {
        return mercatorY(latitude);
    }

    /** The bounds of a screen of the given size centred on the position. */
    public static GeoBounds getBounds(ViewPosition position, PixelSize size, int tileSize) {
        BoundingBox box = computeTileBounds(position, size, tileSize);
        return new GeoBounds(box.maxLatitude, box.maxLongitude, box.minLatitude, box.minLongitude);
    }

    public static TileDrawState getTopLeft(ViewPosition position, PixelSize size, int tileSize) {
        return getTopLeftPixel(position, size, tileSize);
    }

    /** The point at the given microdegrees, written into out when it is given. */
    public static GeoPoint toGeoPoint(int latitudeE6, int longitudeE6, int zoomLevel, GeoPoint out) {
        if (out == null) {
            return new GeoPoint(latitudeE6, longitudeE6);
        }
        out.latitudeE6 = latitudeE6;
        out.longitudeE6 = longitudeE6;
        return out;
    }

    /** The bounds of the tile that holds the point at the zoom level. */
    public static GeoBounds boundsAround(GeoPoint point, int zoomLevel) {
        return tileToBoundingBox(latLonToTile(point.latitudeE6, point.longitudeE6, zoomLevel, null), zoomLevel);
    }

    /** Distance (x, nautical miles) and initial bearing (y, degrees) from the first position to the second. */
    public static PointF rangeAndBearing(double latFrom, double lonFrom, double latTo, double lonTo, PointF optPoint) {
        return computeOffsetPoint(latFrom, lonFrom, latTo, lonTo, optPoint);
    }

    public static PointF measure(double latFrom, double lonFrom, double latTo, double lonTo, PointF optPoint) {
        return computeOffsetPoint(latFrom, lonFrom, latTo, lonTo, optPoint);
    }

    /**
     * Distance and bearing of a corner from the centre, the form that calibrates rotated charts
     * with float corners; inversePoint turns them back into a position.
     */
    public static PointF projectPoint(float latFrom, double lonFrom, float latTo, float lonTo, PointF optPoint) {
        return computeOffsetPoint(latFrom, lonFrom, latTo, lonTo, optPoint);
    }

    /** Position (x longitude, y latitude) at the bearing and distance in nautical miles. */
    public static PointF projectPoint(double latFrom, double lonFrom, double bearingDegree, double distance, PointF optPoint) {
        return computeInverseOffset(latFrom, lonFrom, bearingDegree, distance, optPoint);
    }

    public static PointF inversePoint(double latFrom, double lonFrom, double bearingDegree, double distance, PointF optPoint) {
        return computeInverseOffset(latFrom, lonFrom, bearingDegree, distance, optPoint);
    }

    public static PointF project(double latFrom, double lonFrom, double bearingDegree, double distance, PointF optPoint) {
        return computeInverseOffset(latFrom, lonFrom, bearingDegree, distance, optPoint);
    }

    public static PointF destination(double latFrom, double lonFrom, double bearingDegree, double distance, PointF optPoint) {
        return computeInverseOffset(latFrom, lonFrom, bearingDegree, distance, optPoint);
    }

    public static PointF destinationPoint(double latFrom, double lonFrom, double bearingDegree, double distance, PointF optPoint) {
        return computeInverseOffset(latFrom, lonFrom, bearingDegree, distance, optPoint);
    }

    public static double cosDeg(double phi) {
        return cosDegrees(phi);
    }

    public static double sinDeg(double phi) {
        return sinDegrees(phi);
    }

    public static final void simplify(List<SimplifyPoint> pois, int offset, int lastIdx, double tolerance, List<SimplifyPoint> result) {
        simplifyPath(pois, offset, lastIdx, tolerance, result);
    }

    public static boolean isValid(TrackPoint point) {
        return isValidPoint(point);
    }

    public static boolean equal(Object obj1, Object obj2) {
        return objectsEqual(obj1, obj2);
    }

    public static boolean equalsNullSafe(Object obj1, Object obj2) {
        return objectsEqual(obj1, obj2);
    }

    public static <T> List<T> copyOf(List<T> list) {
        return new ArrayList<>(list);
    }

    public static void copyDirectory(File src, File dest) throws IOException {
        copyRecursive(src, dest);
    }

    public static String characterToBinary(String hex) {
        return hexToBinary(hex);
    }

    public static List<ResolveInfo> findPluginActivities(Context context, String category) {
        return findPlugins(context, category);
    }

    public static List<ResolveInfo> findPluginServices(Context context, String category) {
        return findPlugins(context, category);
    }

    /** The route code of a turn icon {command, direction}, e.g. "RNDB3". */
    public static String encodeIcon(int[] icon) {
        return commandToCode(icon[0], icon[1]);
    }

    public static String formatCoords(int[] icon) {
        return commandToCode(icon[0], icon[1]);
    }

    /** The turn icon {command, direction} of a route code. */
    public static int[] parseCoords(String code) {
        return parseCommand(code);
    }

    /** The drawable of a route code. */
    public static int loadIcon(String code) {
        return getCommandIcon(parseCommand(code)[0], false);
    }

    public static int getIconResource(int command, boolean showAsMirroredTile) {
        return getCommandIcon(command, showAsMirroredTile);
    }

    public static Bitmap getBitmap(int command, int direction, boolean showAsMirroredTile) {
        return getCommandBitmap(command, direction, showAsMirroredTile);
    }

    public static void setHintIcon(ImageView view, int command, int direction, boolean showAsMirroredTile) {
        setCommandIcon(view, command, direction, showAsMirroredTile);
    }

    public static String turnText(int command, int direction) {
        return getRouteName(new int[] { command, direction });
    }

    public static String voiceHintText(int command, int direction) {
        return getRouteName(new int[] { command, direction });
    }

    /** The kind of GPS connection last picked to be added: 2 USB, 3 Bluetooth, 4 online. */
    public static int connectionMode;

    /** The GPS connections that GPSConnectionPrefs lists; setMode adds one of the kind picked. */
    public static final ArrayList<TrackSettings> connections = new ArrayList<>();

    public static void setMode(int mode) {
        connectionMode = mode;
        TrackSettings connection = new TrackSettings();
        connection.count = mode;
        connections.add(connection);
    }
}
