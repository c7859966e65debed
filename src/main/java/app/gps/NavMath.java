/*
 * Static helpers for plane-triangle and polar-vector geometry on distances and bearings in
 * degrees, plus a low-pass filter and a device orientation update from sensor readings. Most
 * helpers take polar inputs and write into a caller-supplied double array, with [0] as distance
 * and [1] as bearing. Bearings are measured from the y axis toward positive x: x is built with sin
 * and y with cos. forwardPoint and combineVectors both go through offsetPoint, which adds a leg
 * pointing to bearing 0 onto a polar vector. The static sensor arrays are shared by every caller
 * of updateOrientation.
 */
package app.gps;

import android.hardware.SensorManager;

import app.geo.GeoFormat;
import mathutil.VectorMath;
import geo2.Angle;
import geo2.CourseSpeed;
import geo2.Measurement;
import geo2.Position;
import geo2.Speed;
import geo2.SpeedPosition;
import geo2.Vector2;

public class NavMath {
    /**
     * Azimuth, pitch and roll in radians from the last successful updateOrientation call; null
     * until the first call.
     */
    public static float[] orientation;
    public static float[] filteredValues;
    public static long lastTimestamp;
    /**
     * Scratch buffer that getRotationMatrix overwrites on every update; its contents are not read
     * here.
     */
    public static float[] inclinationMatrix = new float[9];
    public static float[] sensorValues = new float[3];
    /**
     * Reused 3x3 rotation buffer, filled by getRotationMatrix and then read by getOrientation.
     */
    public static float[] rotationMatrix = new float[9];

    // bearings in degrees, distances in the same unit for all arguments
    // result: [0] distance, [1] bearing
    public static void solveIntersection(double distToTgt, double bearingToTgt, double distToRef, double bearingToRef, double[] bearingAndDistOfTgt) {
        double a = distToTgt;
        double alpha = bearingToTgt;
        double c = distToRef;
        double gamma = bearingToRef;
        double b_2 = a * a;
        double c_2 = c * c;
        double distMuster = b_2 + c_2;
        // Subtracting 180 flips the sign of the cosine, so [0] is
        // sqrt(a²+c²+2ac·cos(alpha-gamma)). For example, a=3, c=4, alpha=90 and gamma=0 give
        // cos(-90°)=0 and a distance of 5.
        double enclosedRad = (alpha - gamma - 180.0) * 0.017453292519943295;
        // law of cosines
        bearingAndDistOfTgt[0] = Math.sqrt(distMuster - Math.cos(enclosedRad) * 2.0 * a * c);
        // The bearing is the plain sum of both input bearings and is not wrapped, so 270 and 180
        // give 450.
        bearingAndDistOfTgt[1] = alpha + gamma;
        double distTgt = Math.sqrt(Math.cos(enclosedRad) * (a * 2.0 * c) + distMuster);
        double distRef = bearingAndDistOfTgt[0];
        if (distRef != 0.0 && c != 0.0) {
            double alphaRad = Math.toRadians(alpha);
            double c_BOOT = (distRef * distRef) + c_2 - b_2;
            double cos_bEta = c_BOOT / (distRef * 2.0 * c);
            if (cos_bEta > 1.0) {
                cos_bEta = 1.0;
            } else if (cos_bEta < -1.0) {
                cos_bEta = -1.0;
            }
            double bEta = Math.acos(cos_bEta);
            while (alphaRad > Math.PI) {
                alphaRad = alphaRad - (2 * Math.PI);
            }
            while (alphaRad < -Math.PI) {
                alphaRad = alphaRad + (2 * Math.PI);
            }
            double bearingToBoot = Math.toDegrees((alphaRad > 0.0) ? bEta : -bEta);
        }
        if (!(alpha < 15.0f)) {
            double halfSin = Math.sin(Math.toRadians(alpha) / 2.0);
            double distBG = Math.sqrt(a / 0.25f);
        }

        Speed distToPonR = new Speed(0.0);
        Vector2 posRelative = new Vector2(0.0, 0.0);
        SpeedPosition polarRelativeToPoint = new SpeedPosition(distToPonR, posRelative);
        Angle angRel = new Angle(0.0);
        angRel.valid = false;

        // target point relative to the reference point
        Speed tgtSpeed = new Speed(distToRef);
        Vector2 tgtVector = new Vector2(a, alpha);
        SpeedPosition tgtPoint = new SpeedPosition(tgtSpeed, tgtVector);
        ((Angle) tgtPoint.bearing).setDegrees(alpha);
        ((Speed) tgtPoint.speed).value = a;
        double tgtRad = ((Angle) tgtPoint.bearing).getRadians();
        double tgtX = Math.sin(tgtRad) * a;
        double tgtY = Math.cos(tgtRad) * a - -tgtPoint.origin.value;
        double tgtLength = VectorMath.magnitude(tgtX, tgtX, tgtY * tgtY);
        double tgtAngle = tgtLength != 0.0 ? Math.acos(tgtY / tgtLength) : 0.0;
        Position tgtPos = tgtPoint.position;
        ((Speed) tgtPos.length).value = tgtLength;
        ((Angle) tgtPos.angle).setRadians(tgtAngle);
        if (tgtX < 0.0) {
            ((Angle) tgtPoint.position.angle).negate();
        }

        // polar coordinates of the zero point
        Position refPos = polarRelativeToPoint.position;
        double refLength = ((Speed) refPos.length).value;
        double refRad = ((Angle) refPos.angle).getRadians();
        double refX = Math.sin(refRad) * refLength;
        double refY = Math.cos(refRad) * refLength + -polarRelativeToPoint.origin.value;
        double relLength = VectorMath.magnitude(refX, refX, refY * refY);
        double relAngle = relLength != 0.0 ? Math.acos(refY / relLength) : 0.0;
        ((Speed) polarRelativeToPoint.speed).value = relLength;
        ((Angle) polarRelativeToPoint.bearing).setRadians(relAngle);
        if (refX < 0.0) {
            ((Angle) polarRelativeToPoint.bearing).negate();
        }
        boolean valid = polarRelativeToPoint.position.isValid() && polarRelativeToPoint.origin.valid;
        Angle relBearing = (Angle) polarRelativeToPoint.bearing;
        relBearing.valid = valid;
        ((Speed) polarRelativeToPoint.speed).valid = valid;
        double relBearingValue = relBearing.value;

        // update course
        Measurement ang3 = new Angle(0.0);
        ang3.valid = false;
        angRel.setDegrees(relBearingValue + ang3.value);
        if (polarRelativeToPoint.isValid()) {
            new Angle(0.0).valid = false;
        }
        angRel.valid = false;
        angRel.unitIndex = 1;
        angRel.setDegrees(0.0);
        angRel.valid = false;
    }

    // point on extended line from reference point with distance and angle of boat same start point
    public static void polarToTarget(double refLength, double refAngle, double boatSpeed, double boatCourse, double[] targetPolar) {
        // The reference angle is mirrored and turned by the boat course. refAngle 30 with course
        // 90 gives 420, which sin and cos treat as 60 degrees.
        double refAngleOwn = 360.0 - refAngle + boatCourse;

        double theta = Math.toRadians(refAngleOwn);
        double refPosX = Math.sin(theta) * refLength;
        // Subtracting -boatSpeed adds the boat's run along the y axis, so the reference point is
        // shifted by that distance before it is turned back into polar form.
        double refPosY = (Math.cos(theta) * refLength) - (-boatSpeed);
        double r_Length = VectorMath.magnitude(refPosX, refPosX, refPosY * refPosY);
        // calculate angle to zenit
        double r_Angle = Math.toDegrees((r_Length != 0.0) ? Math.acos(refPosY / r_Length) : 0.0);
        // acos only covers 0..180, so the sign of x decides the side. x=-1, y=0 gives 90 from acos
        // and -90 after negation, which keeps the result in -180..180. A zero length yields
        // bearing 0 instead of dividing by zero.
        if (refPosX < 0.0) {
            r_Angle *= -1.0;
        }
        targetPolar[1] = r_Angle;
        targetPolar[0] = r_Length;
    }

    // original point on extended line from reference point with distance and refAngle same start point
    public static void forwardPoint(double refLength, double refAngle, double boatSpeed, double boatCourse, double[] targetPolar) {
        // The leg's course is the difference of boat course and refAngle as returned by
        // GeoFormat.angleDifference, and its length is refLength. offsetPoint then adds a leg of
        // boatSpeed toward bearing 0.
        CourseSpeed directionCoord = new CourseSpeed(GeoFormat.angleDifference(boatCourse,refAngle), refLength);

        CourseSpeed basePosCoord = offsetPoint(boatSpeed, directionCoord);
        // result: [0] distance, [1] bearing in the range -180..180
        targetPolar[0] = basePosCoord.speed;
        targetPolar[1] = GeoFormat.wrapDegrees360(basePosCoord.course);
        // Wrapped bearings above 180 are folded to negative values: 270 becomes (360-270)*-1 =
        // -90.
        if (targetPolar[1] > 180.0){
            targetPolar[1] = (360.0 - targetPolar[1])* -1.0;
        }
    }

    // point shifted by offsetLength, bearing turned by course
    public static void combineVectors(double pointDistance, double pointAngle, double offsetLength, double course, double[] newPolar) {
        // offsetPoint adds a leg of offsetLength toward bearing 0, then course is added. A
        // resulting bearing of 45 with course 330 sums to 375, which GeoFormat.wrapDegrees360
        // brings back into its range.
        CourseSpeed basePosCoord = offsetPoint(offsetLength, new CourseSpeed(pointAngle, pointDistance));
        newPolar[0] = basePosCoord.speed;
        newPolar[1] = GeoFormat.wrapDegrees360(course + basePosCoord.course);
    }

    // point additional to origin by angle from origin
    public static void pointAtAngle(double pointDistance, double pointAngle, double boatSpeed, double boatCourse, double[] newPolar) {
        // Unlike polarToTarget, the angle is not mirrored and boatSpeed is subtracted from y, so
        // the point moves the other way along the y axis before conversion.
        double theta = Math.toRadians(pointAngle + boatCourse);
        double r_posX = Math.sin(theta) * pointDistance;
        double r_posY = (Math.cos(theta) * pointDistance) + (-boatSpeed);
        double r_Length = VectorMath.magnitude(r_posX, r_posX, r_posY * r_posY);
        // calculate angle to zenit
        double r_Angle = (r_Length != 0.0) ? Math.acos(r_posY / r_Length) : 0.0;
        // Negative x negates the acos result, so the bearing lies in -180..180 degrees. A zero
        // length gives bearing 0.
        if (r_posX < 0.0) {
            r_Angle = -r_Angle;
        }
        newPolar[0] = r_Length;
        newPolar[1] = Math.toDegrees(r_Angle);
    }

    // point at additional distance from origin
    public static void pointAtDistance(double pointDistance, double pointAngle, double basePointDistance, double boatCourse, double[] newPolar) {
        // The angle between the two legs at their shared point, built the same way as in
        // polarToTarget.
        double enclosedAngle = 360.0 - pointAngle + boatCourse;
        double longLegLength = pointDistance + basePointDistance; // new point on extended line
        double enclosedRad = 0.017453292519943295 * enclosedAngle;
        double halfAngle = enclosedRad / 2.0;
        double cosHalf = Math.cos(halfAngle);
        // (p+b)² - 4pb·cos²(θ/2) equals p²+b²-2pb·cosθ, which is the law of cosines in half-angle
        // form. With p=b=1 and θ=60: 4 - 4·0.75 = 1, so the distance is 1.
        newPolar[0] = Math.sqrt(longLegLength * longLegLength - Math.cos(halfAngle) * cosHalf * 4.0 * pointDistance * basePointDistance);
        // law of sines
        double alpha = pointDistance / newPolar[0];
        // asin(sinθ·p/d) is the angle opposite p, and the remaining angle 180-θ-that is taken off
        // pointAngle. For p=b=1 and θ=60, asin(0.866)=60 and the remaining angle is 60, so the
        // bearing is pointAngle-60 before wrapping.
        newPolar[1] = GeoFormat.wrapDegrees360(pointAngle - (180.0 - enclosedAngle - Math.toDegrees(Math.asin(Math.sin(enclosedRad) * alpha))));
    }

    // calculates coordinates in Speed and Course at offsetLength from startcoordinates in coordinates mode speed and course
    public static CourseSpeed offsetPoint(double directionLength, CourseSpeed startCoordinates) {
        // The method adds a leg of directionLength pointing to bearing 0 onto the start vector.
        // For start course 90, length 2 and directionLength 1: atan(1/(2+0)) is 26.57°, the length
        // is sin90/sin26.57·1 = 2.236, and the course is 90-26.57, rounded to 63. The result is
        // always a new object; the shown code never modifies startCoordinates.
        CourseSpeed directionCoordinates = new CourseSpeed(0.0, 0.0);
        double comp_alfa;
        float comp_dist;
        // A zero leg returns a copy of the start values. Course 0 means both legs lie on one line,
        // so their lengths simply add: 3 + 2 = 5 at course 0.
        if (directionLength != 0.0) {
            if (startCoordinates.course == 0.0) {
                // North
                directionCoordinates.setCourse(0.0);
                // both legs on the same line
                directionCoordinates.setSpeed(startCoordinates.speed + directionLength);
                return directionCoordinates;
            }
            double courseRad = Math.toRadians(startCoordinates.course);
            double oppositePerAnkathete = startCoordinates.speed / directionLength + Math.cos(courseRad);
            // When speed/directionLength + cos(course) is 0, for example with equal lengths and
            // course 180, no atan is formed. The course is then set to 0 and the length stays
            // directionLength.
            if (oppositePerAnkathete != 0.0) {
                comp_alfa = Math.atan(Math.sin(courseRad) / oppositePerAnkathete);
                // law of sines
                comp_dist = (float) ((Math.sin(courseRad) / Math.sin(comp_alfa)) * directionLength);

                // The course is rounded to whole degrees and the distance is narrowed to float, so
                // results carry only that precision.
                directionCoordinates.setCourse((float) (int) Math.round(Math.toDegrees(courseRad - comp_alfa)));
                directionLength = comp_dist;
            } else {
                directionCoordinates.setCourse(0.); // North
            }

        } else {
            // no offset: keep start coordinates
            directionCoordinates.setCourse(startCoordinates.course);
            directionLength = startCoordinates.speed;
        }
        directionCoordinates.setSpeed(directionLength);
        return directionCoordinates;
    }

    // distance and bearing of the difference of two polar vectors
    public static void vectorBearing(double pointDistance, double pointAngle, double additionalDistance, double additionalAngle, double[] newPolar) {
        // The point vector is turned by additionalAngle, and its components are then subtracted
        // from those of the additional vector.
        double vectorAngle = GeoFormat.wrapDegrees360(pointAngle + additionalAngle); // Bearing to north
        double additionalRad = additionalAngle * 0.017453292519943295;
        double vectorRad = vectorAngle * 0.017453292519943295;
        // pointDistance 1 at pointAngle 90 with a zero additional leg gives x=-1 and y=0, which
        // atan2 turns into a bearing of -90.
        double vectorBasis = (Math.sin(additionalRad) * additionalDistance) - (Math.sin(vectorRad) * pointDistance);
        double vectHil = (Math.cos(additionalRad) * additionalDistance) - (Math.cos(vectorRad) * pointDistance);
        newPolar[0] = VectorMath.magnitude(vectHil, vectHil, vectorBasis * vectorBasis);

        // atan2 keeps the quadrant and yields -180..180. Both components zero give 0.
        newPolar[1] = Math.toDegrees(Math.atan2(vectorBasis, vectHil));

        return;
    }

    // low-pass filter: moves output towards input by factor alpha
    public static float[] lowPassFilter(float input[], float output[], float alpha) {
        // With no previous output, the input array itself is returned, not a copy. A caller
        // passing it back as output on the next call therefore writes into that same array.
        if (output == null) {
            return input;
        }
        // Each element moves by alpha of the gap toward the input. With output 0, input 10 and
        // alpha 0.25, the result is 2.5, then 4.375 on the next call. output must be at least as
        // long as input.
        for (int i = 0; i < input.length; i++) {
            output[i] = output[i] + alpha * (input[i] - output[i]);
        }
        return output;
    }

    // Dreieck lösen: Basiskantenlänge, Winkel, Hilfskantenlänge => Länge, Winkel (bearing)
    public static void solveTriangle(double constE_dist, double constE_alfa, double constAdjus, double[] triangleBasis) {
        double comp_alfa;
        // Ratio of the base edge to the helper edge; a zero constAdjus makes it infinite.
        double ak = constE_dist / constAdjus;

        double alfaRad = Math.toRadians(constE_alfa);
        // bearing 0 is handled as 360°
        if (constE_alfa == 0.0) {
            alfaRad = Math.toRadians(360.0);
        }
        // With constE_dist 2, constAdjus 1 and angle 90: ak is 2, comp_alfa is atan(1/2) = 26.57°,
        // the bearing is 116.57, and the length is 1/0.447 = 2.236.
        comp_alfa = Math.atan(Math.sin(alfaRad) / (ak - Math.cos(alfaRad)));
        double north_angle = (comp_alfa + alfaRad);
        // Law of sines: the opposite side equals sin(alfaRad) / sin(comp_alfa) times the known side.
        triangleBasis[0] = (Math.sin(alfaRad) / Math.sin(comp_alfa)) * constAdjus;
        triangleBasis[1] = GeoFormat.wrapDegrees360(Math.toDegrees(north_angle));
        return;
    }

    // updates orientation from accelerometer and magnetic field values
    public static void updateOrientation(float[] gravity, float[] geomagnetic) {
        // The output array is allocated lazily on the first call and then reused.
        if (orientation == null) {
            orientation = new float[3];
        }
        float[] rotation = NavMath.rotationMatrix;
        // getRotationMatrix returns false when the readings cannot yield a matrix, such as near
        // free fall. In that case orientation keeps its previous values.
        if (SensorManager.getRotationMatrix(rotation, inclinationMatrix, gravity, geomagnetic)) {
            SensorManager.getOrientation(rotation, orientation);
        }
    }


}
