/*
 * Computes sailing laylines, the distances to the current route point and the water current from
 * GPS state, settings and an optional polar table. All results live in static fields that
 * updateLaylines overwrites on each call: lastPosition and pendingPosition hold the chosen and
 * opposite tack points, and totalDistance, distanceA and distanceB hold the leg lengths. The
 * constructor creates windSource before running loadSettings, which needs it. The layline finders
 * report leg lengths through a two-element array and return null when no layline applies.
 * angleDifference, normalizeDegrees, addVectors and a great-circle intersection supply the
 * geometry.
 */
package app.track;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.os.Handler;
import android.preference.PreferenceManager;

import app.files.StoragePaths;
import app.geo.DestinationPoint;
import app.geo2.TileMath;
import app.math.PolarVector;
import app.polar.PolarSolver;
import app.polar.PolarTable;
import app.settings.AppSettings;
import de.dortetia.synovia.SynoVia;

import java.io.IOException;
import java.util.ArrayList;


public class LaylineCalculator {
    /**
     * When false, both layline finders go straight to the direct-distance fallback.
     */
    public static boolean laylineEnabled;
    public static float boatBestAngle;
    public static float boatBestJibeAngle;
    public static int windMode;
    /**
     * Null unless polar data is enabled. It is filled on a background thread, so it can be read
     * before loading finishes.
     */
    public static PolarTable routeWindTable;
    public static boolean showOppositeLaylines;
    public static double totalDistance;
    public static double distanceA;
    public static double distanceB;
    /**
     * The tack point chosen by updateLaylines, or the last destination in the connectivity branch;
     * null when no layline applies.
     */
    public static TrackPoint lastPosition;
    /**
     * The other tack's point, kept only when showOppositeLaylines is on and the two routes differ
     * by more than 100.
     */
    public static TrackPoint pendingPosition;
    private static WindFilter windFilter = new WindFilter(16, 0.3, 300.0);
    public static boolean windCorrected;

    private static ArrayList<Object> mWindContainer = new ArrayList<>();
    public static boolean useWindData;

    public static PolarSolver windSource;
    public static boolean routeWindEnabled;

    public LaylineCalculator(Context appContext, Handler messageHandler) {
        windSource = new PolarSolver(1, 1.0);

        loadSettings();
    }

    // Derives the current (set and drift) from the ground track and the water speed along the heading
    public static void updateCurrent(GpsState state) {
        // While a fix is pending or the ground speed is below GpsState.minSpeed, the method
        // returns early and the last stored current stays in place.
        if (state.fixPending)
            return;

        double groundSpeed = state.speed;
        if (groundSpeed < GpsState.minSpeed)
            return;

        double groundCourse = state.bearing;
        double heading = state.getHeading();
        double waterSpeed = state.height;
        // The signed heading minus the course, in (−180, 180], truncated to whole degrees.
        int headingOffset = (int) angleDifference(groundCourse, heading);

        PolarVector current = new PolarVector(0.0, 0.0);
        // With zero water speed the whole ground vector counts as current. With the heading on the
        // course, the current is the speed difference along it: 6 over ground and 5 through water
        // give 1 along the course, and a higher water speed gives a negative value.
        if (waterSpeed == 0.0) {
            current = new PolarVector(groundCourse, groundSpeed);
        } else if (headingOffset == 0) {
            current = new PolarVector(groundCourse, groundSpeed - waterSpeed);
        } else {
            // The reversed ground vector is the reference direction, so the result angle is
            // relative to the ground course, is turned by 180 and has groundCourse added back below.
            PolarVector sum = addVectors(-groundSpeed, new PolarVector((float) headingOffset, waterSpeed));
            current = new PolarVector(normalizeDegrees(groundCourse + sum.angle + 180), sum.magnitude);
        }

        state.setVelocityComponents(current.angle, current.magnitude);
    }

    /**
     * Picks one of three modes. With connectivityFlag set, it measures from the previous point to
     * the new destination. With laylines enabled and the GPS source not moving, it uses the better
     * of the two tacks. Otherwise it uses the direct distance from the nav fix.
     */
    public static void updateLaylines() {
        ChartHolder route = RouteManager.currentState;

        // Without a route state, every result field keeps its value.
        if (route == null)
            return;

        TrackPoint destination = route.getPoint();
        if (SynoVia.connectivityFlag) {
            // On the first call lastPosition is null, so only lastPosition is recorded and the
            // distances keep their old values.
            if (lastPosition != null) {
                totalDistance = TrackManager.distanceBetween(lastPosition, destination);
                distanceB = 0;
                distanceA = totalDistance;
            }
            lastPosition = destination;
        } else if (laylineEnabled && !SynoVia.getActiveGpsSource().isMoving()) {
            double[] lengths = new double[2];
            // m/s to knots
            double boatSpeed = SynoVia.getNavData().getSpeed() / 0.51444;

            // tws holds the upwind angle from the polar table, or boatBestAngle; its sign picks
            // the tack, so the second call uses -tws.
            double tws = getUpwindAngle((float) boatSpeed);

            TrackPoint revLayline = findLaylineFromGps(SynoVia.getNavData(), destination, tws, lengths);

            // Each call overwrites lengths, so the first tack's legs are copied out before the
            // second call.
            double lenA1 = lengths[0];
            double lenB1 = lengths[1];

            TrackPoint layline = findLaylineFromGps(SynoVia.getNavData(), destination, tws * -1, lengths);

            double lenA2 = lengths[0];
            double lenB2 = lengths[1];

            // Both calls test the same guard using |tws|, so with unchanged inputs revLayline and
            // layline are either both null or both set.
            if (revLayline != null) {
                double offset = TrackManager.bearingBetween(revLayline, destination);

                // revLayline is kept when its final leg bears more than 45 degrees away from the
                // current bearing. For example, a final leg at 80 against a bearing of 20 differs
                // by 60 and selects revLayline.
                if (Math.abs(offset - SynoVia.getNavData().getBearing()) > 45) {
                    lastPosition = revLayline;
                    distanceA = lenA1 + lenB1;
                    distanceB = lenA2 + lenB2;
                    totalDistance = lenA1 + lenB1;
                    distanceA = lenA1;
                    distanceB = lenB1;

                    // The other tack is shown only when the two tack totals differ by more than
                    // 100 after truncation to an int.
                    if (showOppositeLaylines && (int) Math.abs((lenA1 + lenB1) - (lenA2 + lenB2)) > 100)
                        pendingPosition = layline;
                    else
                        pendingPosition = null;
                } else {
                    lastPosition = layline;
                    distanceA = lenA2 + lenB2;
                    distanceB = lenA1 + lenB1;
                    totalDistance = lenA2 + lenB2;
                    distanceA = lenA2;
                    distanceB = lenB2;

                    if (showOppositeLaylines && (int) (lenA2 - (lenA1 + lenB1)) > 100)
                        pendingPosition = revLayline;
                    else
                        pendingPosition = null;
                }
            } else {
                // With no layline, the fallback has put the direct distance into lenA1, so it
                // becomes the whole route.
                lastPosition = null;
                distanceA = lenA1;
                totalDistance = lenA1;
                distanceB = 0;
            }
        } else {
            lastPosition = null;
            distanceA = TrackManager.distanceFromLocation(SynoVia.getNavData(), destination);
            totalDistance = distanceA;
            distanceB = 0;
        }
    }

    /**
     * Returns the point where the boat turns onto the final tack toward destination and writes the
     * two leg lengths into lengths[0] and lengths[1]; the sign of tws picks the tack side. It
     * applies only when laylines are enabled, the GPS source is not moving, the copied point has a
     * distance above −1, and the destination lies within |tws| of its tilt. Otherwise lengths gets
     * the direct distance and 0, and null is returned.
     */
    public static TrackPoint findLaylineFromGps(ExtendedLocation fix, TrackPoint destination, double tws, double[] lengths) {
        TrackPoint currentPoint = new TrackPoint();
        currentPoint.copyFromFix(fix);

        double offset = TrackManager.bearingBetween(currentPoint, destination);
        if (offset < 0)
            offset += 360;

        // Fills tilt and distance from nav data when the fix has none.
        TrackPoint layPoint = copyPositionOrVessel(currentPoint);

        if (laylineEnabled && !SynoVia.getActiveGpsSource().isMoving() && layPoint.distance > -1 &&
                Math.abs(angleDifference(offset, layPoint.tilt)) < Math.abs(tws)) {
            double deltaD = TrackManager.distanceBetween(currentPoint, destination);
            // m/s to knots
            double boatSpeed = currentPoint.speed / 0.51444;
            double boatHeading = layPoint.tilt;

            double turn = angleDifference(offset, boatHeading);

            double windDirection = SynoVia.getActiveGpsSource().northComponent;
            double windSpeed = SynoVia.getActiveGpsSource().eastComponent;

            // Inside the guard |turn| < |tws|, so the first branch applies. With tws 45 and the
            // heading 10 degrees right of the destination bearing, the first leg bears offset −
            // 35.
            double layBearing = normalizeDegrees(Math.abs(tws) > Math.abs(turn)
                    ? (turn > 0 ? (tws - Math.abs(turn)) * -1 : tws - Math.abs(turn)) + offset
                    : offset);

            boatHeading = offset - boatHeading < 0 ? angleDifference(offset, boatHeading) : angleDifference(boatHeading, offset);
            double boatBearing = offset;
            turn = Math.abs(offset - layBearing);
            turn = angleDifference(boatBearing, layBearing);

            double alpha = Math.sin(Math.toRadians(tws + turn)) / Math.sin(Math.PI - Math.toRadians(tws) * 2) * deltaD;
            double beta = Math.sin(Math.toRadians(tws - turn)) / Math.sin(Math.PI - Math.toRadians(tws) * 2) * deltaD;

            // Law of sines with divisor sin(180 − 2·tws). With tws 45 and boatHeading 0, each leg
            // is sin 45 / sin 90 · deltaD, about 0.707 of the direct distance.
            double alpha2po = Math.sin(Math.toRadians(tws + boatHeading)) / Math.sin(Math.PI - Math.toRadians(tws) * 2) * deltaD;
            double beta2po = Math.sin(Math.toRadians(tws - boatHeading)) / Math.sin(Math.PI - Math.toRadians(tws) * 2) * deltaD;

            double laylineDistanceA = Math.abs(alpha2po);
            double laylineDistanceB = Math.abs(beta2po);

            lengths[0] = laylineDistanceA;
            lengths[1] = laylineDistanceB;

            PointF destPosition = new PointF();
            // meters to nautical miles
            double legLength = laylineDistanceA / 1000.0 / 1.852;
            // The returned point is read with x as longitude and y as latitude.
            PointF layPosition = TileMath.destination(currentPoint.latitude, currentPoint.longitude, layBearing, legLength, destPosition);

            TrackPoint laylinePoint = new TrackPoint();
            laylinePoint.latitude = layPosition.y;
            laylinePoint.longitude = layPosition.x;

            // shift the layline point by the current drift
            if (SynoVia.getActiveGpsSource().eastComponent > GpsState.minSpeed) {
                // Moves the point along northComponent by eastComponent times the leg's duration:
                // a 2 NM leg at 5 kn takes 0.4 h, so a drift of 1 moves it 0.4 NM. The lengths are
                // then measured again from the moved point.
                PointF driftPosition = TileMath.destination(laylinePoint.latitude, laylinePoint.longitude, windDirection, windSpeed * legLength / boatSpeed, layPosition);

                laylinePoint.latitude = driftPosition.y;
                laylinePoint.longitude = driftPosition.x;

                lengths[0] = TrackManager.distanceBetween(laylinePoint, currentPoint);
                lengths[1] = TrackManager.distanceBetween(laylinePoint, destination);
            }

            return laylinePoint;
        }

        // updateLaylines uses this fallback as the direct distance.
        lengths[0] = TrackManager.distanceBetween(currentPoint, destination);
        lengths[1] = 0;

        return null;
    }

    /**
     * Rereads all settings. With polar data enabled, it attaches a new table to windSource before
     * a background thread loads it, so callers can reach the table while loading is still under
     * way.
     */
    public static void loadSettings() {
        laylineEnabled = AppSettings.isWindRouting(SynoVia.getAppContext());
        boatBestAngle = AppSettings.getBoatBestAngle(SynoVia.getAppContext());
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SynoVia.getAppContext());
        // With the default of 0, getDownwindAngle never consults the table.
        boatBestJibeAngle = pref.getFloat("boatbestjibeangle", 0f);
        float boatBestSpeed = AppSettings.getBoatBestSpeed(SynoVia.getAppContext());
        showOppositeLaylines = pref.getBoolean("showoppositelayline", true);
        routeWindEnabled = AppSettings.isUsePolarData(SynoVia.getAppContext());
        useWindData = AppSettings.isGenPolarData(SynoVia.getAppContext());
        windCorrected = false;

        windMode = AppSettings.getProfileViewPosition(SynoVia.getAppContext());

        if (routeWindEnabled) {
            routeWindTable = new PolarTable();
            windSource.setPolarTable(routeWindTable);

            new Thread("RouteWindManager-Thread") {
                @Override
                public void run() {
                    String polarFileName = AppSettings.getPolarFile(SynoVia.getAppContext());

                    // A null or empty file name leaves the table as created.
                    if (polarFileName != null && polarFileName.length() >= 1) {
                        try {
                            routeWindTable.loadFile(StoragePaths.polarDir + polarFileName);
                            routeWindTable.computeBestAngles();
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            // An unreadable file falls back to the default table; other failures
                            // only print the stack trace.
                            routeWindTable.generateDefaultTable();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            }.start();
        } else {
            // Without polar data, both angle lookups use the fixed setting values.
            routeWindTable = null;
            windSource.setPolarTable(null);
        }
    }

    /**
     * A result of -1 from the table means no value, and boatBestAngle is used instead.
     */
    public static float getUpwindAngle(float boatSpeed) {
        float value = boatBestAngle;
        if (routeWindTable != null) {
            value = routeWindTable.getUpwindAngle(boatSpeed);
            if (value == -1)
                value = boatBestAngle;
        }
        return value;
    }

    /**
     * A table result of −1 falls back to boatBestJibeAngle.
     */
    public static float getDownwindAngle(float boatSpeed) {
        float value = boatBestJibeAngle;
        if (value > 0 && routeWindTable != null) {
            value = routeWindTable.getDownwindAngle(boatSpeed);
            if (value == -1)
                value = boatBestJibeAngle;
        }
        return value;
    }

    /**
     * Copies position. A distance of −1 marks a point without its own motion, and in that case the
     * nav data's speed and bearing go into distance and tilt.
     */
    public static TrackPoint copyPositionOrVessel(TrackPoint position) {
        TrackPoint result = new TrackPoint();
        result.copyFrom(position);

        if (position.distance == -1) {
            result.distance = SynoVia.getNavData().getSpeed();
            result.tilt = SynoVia.getNavData().getBearing();
        }

        return result;
    }

    /**
     * Same as findLaylinePoint, but starts from a GPS fix.
     */
    public static TrackPoint findLaylineFromBoat(ExtendedLocation fix, TrackPoint destination, double tws, double[] lengths) {
        TrackPoint currentPoint = new TrackPoint();
        currentPoint.copyFromFix(fix);

        return findLaylinePoint(currentPoint, destination, tws, lengths);
    }

    /**
     * Builds both tack courses from the heading, turns them for the current, and intersects the
     * first tack from the boat with the second tack traced backwards from destination on the great
     * circle. The guard and fallback match findLaylineFromGps, except that the heading offset is
     * first rounded to whole degrees.
     */
    public static TrackPoint findLaylinePoint(TrackPoint currentPoint, TrackPoint destination, double tws, double[] lengths) {
        double offset = TrackManager.bearingBetween(currentPoint, destination);
        if (offset < 0)
            offset += 360;

        TrackPoint layPoint = copyPositionOrVessel(currentPoint);

        int headingOffset = (int) Math.abs(Math.round(angleDifference(offset, layPoint.tilt)));

        if (laylineEnabled && !SynoVia.getActiveGpsSource().isMoving() && layPoint.distance > -1 &&
                headingOffset < Math.abs(tws)) {
            double boatSpeed = SynoVia.getActiveGpsSource().height;
            double boatHeading = layPoint.tilt;

            double north = SynoVia.getActiveGpsSource().northComponent;
            double east = SynoVia.getActiveGpsSource().eastComponent;

            // tack angle measured upwind or downwind, depending on the heading offset
            double tackAngle = Math.round(headingOffset < 90 ? angleDifference(0.0, normalizeDegrees(tws)) : angleDifference(normalizeDegrees(tws), 180.0));

            // tws 45 with an offset below 90 gives a tackAngle of 45; tws 150 with an offset of
            // 100 gives 30, the angle off dead downwind. Leg A heads tackAngle to the left of the
            // heading and leg B to the right.
            double headingA = boatHeading - tackAngle;
            double tackAngleLegA = normalizeDegrees(angleDifference(offset, normalizeDegrees(headingA)));
            double headingB = boatHeading + tackAngle;
            double tackAngleLegB = normalizeDegrees(angleDifference(offset, normalizeDegrees(headingB)));
            double courseA = normalizeDegrees(angleDifference(0.0, headingA));
            double courseB = normalizeDegrees(angleDifference(0.0, headingB));

            // correct the tack courses for the current
            if (east > 0) {
                normalizeDegrees(tackAngleLegA - addVectors(boatSpeed, new PolarVector(angleDifference(tackAngleLegA, north), east)).angle);
                normalizeDegrees(tackAngleLegB - addVectors(boatSpeed, new PolarVector(angleDifference(tackAngleLegB, north), east)).angle);
                // Each course is turned back by the angle that the current (direction
                // northComponent, strength eastComponent) adds to a boat moving along it at
                // boatSpeed. The result is signed and is normalized again at the intersection
                // call.
                courseA = angleDifference(0.0, normalizeDegrees(courseA - addVectors(boatSpeed, new PolarVector(angleDifference(courseA, north), east)).angle));
                courseB = angleDifference(0.0, normalizeDegrees(courseB - addVectors(boatSpeed, new PolarVector(angleDifference(courseB, north), east)).angle));
                double reverseDrift = -east;
                addVectors(boatSpeed, new PolarVector(angleDifference(normalizeDegrees(tackAngleLegB), north), reverseDrift));
                addVectors(boatSpeed, new PolarVector(angleDifference(normalizeDegrees(tackAngleLegA), north), reverseDrift));
            }

            double bearing = normalizeDegrees(TrackManager.bearingBetween(currentPoint, destination));
            double deltaD = TrackManager.distanceBetween(currentPoint, destination);
            double angleA = angleDifference(bearing, courseA);
            double angleB = angleDifference(bearing, courseB);

            double alpha2po = Math.abs(Math.sin(Math.toRadians(angleA)) * deltaD / Math.sin(Math.toRadians(180 - angleA + angleB)));
            double beta2po = Math.abs(Math.sin(Math.toRadians(angleB)) * deltaD / Math.sin(Math.toRadians(180 - angleB + angleA)));

            // Leg B is extended backwards from destination, hence courseB + 180. A null
            // intersection sends the method to the fallback.
            DestinationPoint intersection = calculateLaylineIntersection(currentPoint.latitude, currentPoint.longitude,
                    destination.latitude, destination.longitude,
                    normalizeDegrees(courseA), normalizeDegrees(courseB + 180));

            if (intersection != null) {
                TrackPoint laylinePoint = new TrackPoint();
                laylinePoint.latitude = intersection.latitude;
                laylinePoint.longitude = intersection.longitude;

                double laylineDistanceA = TrackManager.distanceBetween(currentPoint, laylinePoint);
                double laylineDistanceB = TrackManager.distanceBetween(destination, laylinePoint);

                lengths[0] = laylineDistanceA;
                lengths[1] = laylineDistanceB;

                return laylinePoint;
            }
        }

        lengths[0] = TrackManager.distanceBetween(currentPoint, destination);
        lengths[1] = 0;

        return null;
    }

    /**
     * Gives the signed turn from bea to beb in (−180, 180] for inputs in [0, 360). For example,
     * (350, 10) gives 20 and (10, 350) gives −20.
     */
    public static double angleDifference(double bea, double beb) {
        double diff = beb - bea;

        if (diff < 0)
            diff += 360;

        if (diff > 180)
            diff -= 360;

        return diff;
    }

    /**
     * Removes whole turns with a truncating int cast, then lifts negative results: 725 gives 5,
     * −30 gives 330 and −725 gives 355.
     */
    public static double normalizeDegrees(double bearing) {
        int times = (int) bearing / 360;
        bearing = bearing - (times * 360);

        if (bearing < 0) bearing += 360;

        return bearing;
    }

    // Adds a vector of the given length at angle 0 to a vector given relative to that direction
    public static PolarVector addVectors(double length, PolarVector vector) {
        PolarVector result = new PolarVector(0.0, 0.0);

        // A zero length returns the vector unchanged. An angle of 0 adds the magnitudes, so a
        // negative length subtracts.
        if (length != 0.0) {
            double angle = vector.angle;
            if (angle == 0.0) {
                result.setAngle(0.0);
                result.setMagnitude(vector.magnitude + length);
                return result;
            }

            double angleRad = Math.toRadians(angle);
            double ratio = vector.magnitude / length;
            double denominator = Math.cos(angleRad) + ratio;

            if (denominator != 0.0) {
                // Finds the angle with the roles swapped (the vector's magnitude along 0, the
                // length along angle), which mirrors the sum; angle − atan then gives the real
                // sum's angle. For length 3 and (90, 4), atan is 36.87, the magnitude 5 and the
                // angle 53.
                double atan = Math.atan(Math.sin(angleRad) / denominator);
                float magnitude = (float) (Math.sin(angleRad) / Math.sin(atan) * length);
                result.setAngle((float) (int) Math.round(Math.toDegrees(angleRad - atan)));
                length = magnitude;
            } else {
                // With a zero denominator, the angle becomes 0 and the magnitude stays the input
                // length.
                result.setAngle(0.0);
            }
        } else {
            result.setAngle(vector.angle);
            length = vector.magnitude;
        }

        result.setMagnitude(length);
        return result;
    }

    /**
     * Intersects the great circle leaving point 1 on bearing1 with the one leaving point 2 on
     * bearing2. It returns null for coincident points, for paths on one great circle, and when the
     * sines of ang1 and ang2 differ in sign (an ambiguous intersection). Bearings are in degrees;
     * the result is in degrees with longitude in −180..180.
     */
    private static DestinationPoint calculateLaylineIntersection(double fromLat1, double fromLon1,
                                                                 double toLat2, double toLon2,
                                                                 double bearing1, double bearing2) {
        double adist = Math.toRadians(bearing1);
        double adist90 = Math.toRadians(bearing2);
        double lat1 = Math.toRadians(fromLat1);
        double lat2 = Math.toRadians(toLat2);
        double lon1 = Math.toRadians(fromLon1);
        double lon2 = Math.toRadians(toLon2);

        double dLat = lat2 - lat1;
        double dLon = lon2 - lon1;

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Haversine angular distance between the points, in radians.
        double c = 2 * Math.asin(Math.sqrt(a));

        double dangDist = c;

        if (dangDist == 0) {
            return null;
        }

        double al1 = Math.acos((Math.sin(lat2) - Math.sin(lat1) * Math.cos(dangDist)) / (Math.sin(dangDist) * Math.cos(lat1)));
        // Rounding can push the acos argument slightly outside [−1, 1]; the resulting NaN is then
        // taken as 0.
        if (Double.isNaN(al1))
            al1 = 0;

        double alw4 = Math.acos((Math.sin(lat1) - Math.sin(lat2) * Math.cos(dangDist)) / (Math.sin(dangDist) * Math.cos(lat2)));
        // al1 and alw3 are the bearings along the path between the points, replaced by 2π minus
        // the value when the longitude difference has a non-positive sine.
        if (!(Math.sin(lon2 - lon1) > 0))
            al1 = 2 * Math.PI - al1;

        double alw3 = Math.sin(lon2 - lon1) > 0 ? 2 * Math.PI - alw4 : alw4;

        double ang = adist - al1 + Math.PI;
        double ang1 = (ang % (2 * Math.PI)) - Math.PI;

        ang = alw3 - adist90 + Math.PI;
        double ang2 = (ang % (2 * Math.PI)) - Math.PI;

        if (Math.sin(ang1) == 0 && Math.sin(ang2) == 0)
            return null;

        if (Math.sin(ang1) * Math.sin(ang2) < 0)
            return null;

        ang1 = Math.abs(ang1);
        ang2 = Math.abs(ang2);

        // ang3 is the third angle of the spherical triangle, and dDist is the angular distance
        // from point 1 to the intersection along bearing1.
        double ang3 = Math.acos(-Math.cos(ang1) * Math.cos(ang2) + Math.sin(ang1) * Math.sin(ang2) * Math.cos(dangDist));
        double dDist = Math.atan2(Math.sin(dangDist) * Math.sin(ang1) * Math.sin(ang2), Math.cos(ang2) + Math.cos(ang1) * Math.cos(ang3));
        // The usual destination formula, from point 1 along bearing1 by dDist.
        double lat3 = Math.asin(Math.sin(lat1) * Math.cos(dDist) + Math.cos(lat1) * Math.sin(dDist) * Math.cos(adist));
        double dLon13 = Math.atan2(Math.sin(adist) * Math.sin(dDist) * Math.cos(lat1), Math.cos(dDist) - Math.sin(lat1) * Math.sin(lat3));
        double lon3 = lon1 + dLon13;

        lon3 = (Math.toDegrees(lon3) + 540) % 360 - 180; // normalize lon to -180..+180

        return new DestinationPoint(Math.toDegrees(lat3), lon3);
    }

}
