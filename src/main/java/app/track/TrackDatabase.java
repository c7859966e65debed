/*
 * Maps tracks, track points, point extensions, waypoints, waypoint groups, maps, map points,
 * messages and chart records to and from rows of a DatabaseProvider2. The instance methods all
 * share the one provider created in the constructor. Each *Values method turns an object into
 * ContentValues, and each *FromCursor method reads the current cursor row back, skipping null
 * columns so the object's defaults stay. Point and waypoint coordinates are stored as integer
 * millionths of a degree. Loading a track takes loadTrackPoints first and then
 * fillTrackPointExtensions, which matches extension rows to the loaded points by the row id kept
 * in each point's sequence.
 */
package app.track;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import de.dortetia.synovia.SynoVia;
import app.files.Logger2;
import app.geo.FlagHolder;
import app.model.MapItem;
import app.settings.AppSettings;
import app.geo2.TileMath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TrackDatabase {
   /**
    * Provider behind every query, insert, update and delete in this class; the provider field
    * refers to this same instance.
    */
   public final DatabaseProvider2 database;
   /** The same provider, under the name the list screens use. */
   public final DatabaseProvider2 provider;

   public TrackDatabase(Context context) {
      // One provider object is assigned to both fields, so work done through either name goes
      // through the same instance.
      this.database = this.provider = new DatabaseProvider2(context);
   }

   /**
    * Builds the row for a RouteArea. A negative routeId leaves _id out of the row; zero or more
    * writes it. mapFromCursor reads each of these columns back into the field it came from, with
    * iscalibrated going through enable().
    */
   public ContentValues mapValues(RouteArea map) {
      ContentValues values = new ContentValues();
      if (map.routeId >= 0L) {
         values.put("_id", map.routeId);
      }

      // parent_id carries lastUpdate. getMaps keeps rows with parent_id below 1, and deleteMap
      // removes rows whose parent_id equals a deleted map's id.
      values.put("parent_id", map.lastUpdate);
      values.put("name", map.name);
      values.put("fname", map.source);
      values.put("ftime", map.timeMillis);
      values.put("points", map.pointCount);
      values.put("maxlat", map.maxLat);
      values.put("minlat", map.minLat);
      values.put("maxlon", map.maxLon);
      values.put("minlon", map.minLon);
      values.put("w", map.tileCount);
      values.put("h", map.selected);
      values.put("points", map.pointCount);
      values.put("scale", map.scale);
      values.put("minzoom", map.minZoom);
      values.put("maxzoom", map.maxZoom);
      values.put("iscalibrated", map.enabled);
      values.put("credits", map.label);
      values.put("overlay", map.index);
      return values;
   }

   /**
    * Builds one extension row that ties a text value to a track point through trkpt_id;
    * extensionId picks the meaning listed above insertTrackPointExtensions.
    */
   public static ContentValues trackExtensionValues(long trackId, long typeId, long pointId, int extensionId, String value) {
      ContentValues values = new ContentValues();
      values.put("track_id", trackId);
      values.put("type_id", typeId);
      values.put("trkpt_id", pointId);
      values.put("trkext_id", extensionId);
      values.put("trkext_value", value);
      return values;
   }

   public static ContentValues trackPointValues(TrackPoint point, long trackId, long typeId) {
      ContentValues values = new ContentValues();
      values.put("track_id", trackId);
      values.put("type_id", typeId);
      // Latitude and longitude are stored as integer millionths of a degree, and the cast cuts
      // toward zero: 47.1234567 becomes 47123456 and -122.4194159 becomes -122419415. Plus or
      // minus 180 degrees is 180000000, well inside int range.
      values.put("lat", (int)(point.latitude * 1000000.0D));
      values.put("lon", (int)(point.longitude * 1000000.0D));
      long time = point.timestamp;
      if (time == 0L) {
         time = 0L;
      }

      values.put("time", time);
      // alt is written only when the point's altitude is flagged valid; trackPointFromCursor sets
      // that flag again only when alt is not null.
      if (point.altitudeValid) {
         values.put("alt", point.altitude);
      }

      // 99999.9 marks a missing depth
      if (point.sigma != 99999.9F) {
         values.put("depth", point.sigma);
      }

      // A speed of -1 leaves out both speed and bearing, so trackPointFromCursor leaves both at
      // the new point's defaults.
      if (point.speed != -1.0F) {
         values.put("speed", point.speed);
      }

      if (point.speed != -1.0F) {
         values.put("bearing", point.bearing);
      }

      // accuracy is written for every point, with no missing-value check.
      values.put("accuracy", point.accuracy);
      return values;
   }

   /**
    * Builds a track row from the Track and its TrackStatistics, writing _id only for ids of zero
    * or more. trackFromCursor reads these columns back, with start_id, stop_id, cenlat and cenlon
    * read as ints.
    */
   public ContentValues trackValues(Track track) {
      ContentValues values = new ContentValues();
      TrackStatistics stats = track.stats;
      if (track.id >= 0L) {
         values.put("_id", track.id);
      }

      values.put("name", track.name);
      values.put("desc", track.description);
      // type_id holds state. getAllTracks lists only rows with type_id 2 or more, and
      // queryTrackPoints sorts points by time when this value is 0.
      values.put("type_id", track.state);
      values.put("points", track.pointCount);
      values.put("start_id", track.startTime);
      values.put("totalstarttime", stats.startTime);
      values.put("starttime", stats.firstTime);
      values.put("stoptime", stats.lastTime);
      values.put("stop_id", track.endTime);
      values.put("total", stats.distance);
      values.put("area", track.area);
      values.put("totaltime", stats.duration);
      values.put("movingtime", stats.movingDuration);
      values.put("maxlat", stats.getMaxLatitude());
      values.put("minlat", stats.getMinLatitude());
      values.put("maxlon", stats.getMaxLongitude());
      values.put("minlon", stats.getMinLongitude());
      values.put("cenlat", track.centerLat);
      values.put("cenlon", track.centerLon);
      values.put("avgspeed", stats.getAverageSpeed());
      values.put("avgmovingspeed", stats.getMovingAverageSpeed());
      values.put("maxspeed", stats.maxSpeed);
      // altitudeRange keeps the minimum altitude in course and the maximum in speed;
      // trackFromCursor fills them from minalt and maxalt the same way.
      values.put("minalt", stats.altitudeRange.course);
      values.put("maxalt", stats.altitudeRange.speed);
      values.put("rise", stats.ascent);
      values.put("fall", stats.descent);
      String hash;
      // State 0 stores the hash field as it stands, and any other state stores getHashValue().
      // trackFromCursor reads column v into hashSalt, not into hash.
      if (track.state == 0) {
         hash = track.hash;
      } else {
         hash = track.getHashValue();
      }

      values.put("v", hash);
      values.put("color", track.color);
      return values;
   }

   /**
    * Builds a group row: sortOrder goes to active and size goes to proximity.
    * waypointGroupFromCursor reads those columns back into the same fields.
    */
   public static ContentValues waypointGroupValues(WaypointGroup group) {
      ContentValues values = new ContentValues();
      if (group.id >= 0L) {
         values.put("_id", group.id);
      }

      values.put("name", group.name);
      values.put("icon", group.iconPath);
      values.put("active", group.sortOrder);
      values.put("proximity", group.size);
      return values;
   }

   /**
    * Builds a waypoint row with columns paired to fields as written: active from icon, icon from
    * trackName, wptgrp_id from sourceId and proximity from radius. waypointFromCursor reads each
    * column back into the field it came from.
    */
   public static ContentValues waypointValues(Waypoint waypoint) {
      ContentValues values = new ContentValues();
      if (waypoint.wayPointId >= 0L) {
         values.put("_id", waypoint.wayPointId);
      }

      values.put("name", waypoint.name);
      values.put("desc", waypoint.description);
      values.put("wptgrp_id", waypoint.sourceId);
      values.put("active", waypoint.icon);
      values.put("proximity", (double)waypoint.radius);
      values.put("icon", waypoint.trackName);
      values.put("lat", (int)(waypoint.latitude * 1000000.0D));
      values.put("lon", (int)(waypoint.longitude * 1000000.0D));
      values.put("time", waypoint.timestamp);
      values.put("alt", waypoint.altitude);
      return values;
   }

   /**
    * Files the current cursor row into the nested map point id to (extension id to value) and
    * reads nothing else. A null trkpt_id files the row under -1, a null trkext_id under extension
    * -1, and a null value stays null. Because the inner map holds one value per extension id, a
    * later row with the same point and id replaces the earlier one, which is why
    * fillTrackPointExtensions gathers tag rows separately.
    */
   public final void bulkInsertTrackExtension(Cursor cursor, Map<Long, Map<Integer, String>> extensions) {
      int pointIdIndex = cursor.getColumnIndexOrThrow("trkpt_id");
      int extensionIdIndex = cursor.getColumnIndexOrThrow("trkext_id");
      int valueIndex = cursor.getColumnIndexOrThrow("trkext_value");
      long pointId;
      if (!cursor.isNull(pointIdIndex)) {
         pointId = cursor.getLong(pointIdIndex);
      } else {
         pointId = -1L;
      }

      int extensionId;
      if (!cursor.isNull(extensionIdIndex)) {
         extensionId = cursor.getInt(extensionIdIndex);
      } else {
         extensionId = -1;
      }

      String value;
      if (!cursor.isNull(valueIndex)) {
         value = cursor.getString(valueIndex);
      } else {
         value = null;
      }

      Map<Integer, String> pointExtensions = extensions.get(pointId);
      if (pointExtensions == null) {
         pointExtensions = new HashMap<>();
      }

      pointExtensions.put(extensionId, value);
      extensions.put(pointId, pointExtensions);
   }

   /**
    * Reads one point row. lat and lon become degrees by dividing by one million, so 47123456 gives
    * 47.123456. The row's _id is kept in sequence, which fillTrackPointExtensions uses to find the
    * point's extension rows.
    */
   public TrackPoint trackPointFromCursor(Cursor cursor) {
      TrackPoint point = new TrackPoint();
      int idIndex = cursor.getColumnIndexOrThrow("_id");
      int latIndex = cursor.getColumnIndexOrThrow("lat");
      int lonIndex = cursor.getColumnIndexOrThrow("lon");
      int altIndex = cursor.getColumnIndexOrThrow("alt");
      int depthIndex = cursor.getColumnIndexOrThrow("depth");
      int timeIndex = cursor.getColumnIndexOrThrow("time");
      int bearingIndex = cursor.getColumnIndexOrThrow("bearing");
      int accuracyIndex = cursor.getColumnIndexOrThrow("accuracy");
      int speedIndex = cursor.getColumnIndexOrThrow("speed");
      if (!cursor.isNull(latIndex)) {
         point.latitude = (double)cursor.getInt(latIndex) * 1.0D / 1000000.0D;
      }

      if (!cursor.isNull(lonIndex)) {
         point.longitude = (double)cursor.getInt(lonIndex) * 1.0D / 1000000.0D;
      }

      // A null alt sets altitude to 0 and leaves altitudeValid untouched; only a stored alt sets
      // it true.
      if (!cursor.isNull(altIndex)) {
         point.altitude = cursor.getFloat(altIndex);
         point.altitudeValid = true;
      } else {
         point.altitude = 0.0D;
      }

      // depth is read into sigma, the field trackPointValues writes it from.
      if (!cursor.isNull(depthIndex)) {
         point.sigma = cursor.getFloat(depthIndex);
      }

      if (!cursor.isNull(timeIndex)) {
         point.timestamp = cursor.getLong(timeIndex);
      }

      if (!cursor.isNull(bearingIndex)) {
         point.bearing = cursor.getFloat(bearingIndex);
      }

      if (!cursor.isNull(speedIndex)) {
         point.speed = cursor.getFloat(speedIndex);
      }

      if (!cursor.isNull(accuracyIndex)) {
         point.accuracy = cursor.getFloat(accuracyIndex);
      }

      if (!cursor.isNull(idIndex)) {
         point.sequence = cursor.getLong(idIndex);
      }

      return point;
   }

   /**
    * Every getColumnIndexOrThrow runs before the RouteArea is built, so a cursor lacking any of
    * these columns throws IllegalArgumentException and no map is returned.
    */
   public RouteArea mapFromCursor(Cursor cursor) {
      int idIndex = cursor.getColumnIndexOrThrow("_id");
      int parentIndex = cursor.getColumnIndexOrThrow("parent_id");
      int nameIndex = cursor.getColumnIndexOrThrow("name");
      int fileNameIndex = cursor.getColumnIndexOrThrow("fname");
      int fileTimeIndex = cursor.getColumnIndexOrThrow("ftime");
      int maxLatIndex = cursor.getColumnIndexOrThrow("maxlat");
      int minLatIndex = cursor.getColumnIndexOrThrow("minlat");
      int maxLonIndex = cursor.getColumnIndexOrThrow("maxlon");
      int minLonIndex = cursor.getColumnIndexOrThrow("minlon");
      int widthIndex = cursor.getColumnIndexOrThrow("w");
      int heightIndex = cursor.getColumnIndexOrThrow("h");
      int pointsIndex = cursor.getColumnIndexOrThrow("points");
      int scaleIndex = cursor.getColumnIndexOrThrow("scale");
      int minZoomIndex = cursor.getColumnIndexOrThrow("minzoom");
      int maxZoomIndex = cursor.getColumnIndexOrThrow("maxzoom");
      int calibratedIndex = cursor.getColumnIndexOrThrow("iscalibrated");
      int creditsIndex = cursor.getColumnIndexOrThrow("credits");
      int overlayIndex = cursor.getColumnIndexOrThrow("overlay");
      RouteArea map = new RouteArea();
      if (!cursor.isNull(idIndex)) {
         map.routeId = cursor.getLong(idIndex);
      }

      if (!cursor.isNull(parentIndex)) {
         map.lastUpdate = cursor.getLong(parentIndex);
      }

      if (!cursor.isNull(nameIndex)) {
         map.name = cursor.getString(nameIndex);
      }

      if (!cursor.isNull(fileNameIndex)) {
         map.source = cursor.getString(fileNameIndex);
      }

      if (!cursor.isNull(fileTimeIndex)) {
         map.timeMillis = cursor.getLong(fileTimeIndex);
      }

      if (!cursor.isNull(pointsIndex)) {
         map.pointCount = cursor.getInt(pointsIndex);
      }

      if (!cursor.isNull(maxLatIndex)) {
         map.maxLat = cursor.getInt(maxLatIndex);
      }

      if (!cursor.isNull(minLatIndex)) {
         map.minLat = cursor.getInt(minLatIndex);
      }

      if (!cursor.isNull(maxLonIndex)) {
         map.maxLon = cursor.getInt(maxLonIndex);
      }

      if (!cursor.isNull(minLonIndex)) {
         map.minLon = cursor.getInt(minLonIndex);
      }

      if (!cursor.isNull(minZoomIndex)) {
         map.minZoom = cursor.getInt(minZoomIndex);
      }

      if (!cursor.isNull(maxZoomIndex)) {
         map.maxZoom = cursor.getInt(maxZoomIndex);
      }

      // center of the bounding box
      map.count = map.maxLat - (map.maxLat - map.minLat) / 2;
      // With the line above, maxLat 48000000 and minLat 47000000 give count 47500000. minLon
      // 8000000 and maxLon 9000001 give visibleCount 8500000, because integer division drops the
      // remainder. Where a bound column was null, the field's default is used in this arithmetic.
      map.visibleCount = map.minLon + (map.maxLon - map.minLon) / 2;
      if (!cursor.isNull(scaleIndex)) {
         map.scale = cursor.getFloat(scaleIndex);
      }

      if (!cursor.isNull(widthIndex)) {
         map.tileCount = cursor.getInt(widthIndex);
      }

      if (!cursor.isNull(heightIndex)) {
         map.selected = cursor.getInt(heightIndex);
      }

      if (!cursor.isNull(calibratedIndex)) {
         // Any non-zero iscalibrated value counts as true when passed to enable().
         map.enable(cursor.getInt(calibratedIndex) != 0);
      }

      if (!cursor.isNull(creditsIndex)) {
         map.label = cursor.getString(creditsIndex);
      }

      if (!cursor.isNull(overlayIndex)) {
         map.index = cursor.getInt(overlayIndex);
      }

      return map;
   }

   /**
    * Reads one track row into a new Track and its stats object, leaving a field at its default
    * wherever the column is null.
    */
   public Track trackFromCursor(Cursor cursor) {
      int idIndex = cursor.getColumnIndexOrThrow("_id");
      int nameIndex = cursor.getColumnIndexOrThrow("name");
      int descIndex = cursor.getColumnIndexOrThrow("desc");
      int typeIndex = cursor.getColumnIndexOrThrow("type_id");
      int startIdIndex = cursor.getColumnIndexOrThrow("start_id");
      int totalStartTimeIndex = cursor.getColumnIndexOrThrow("totalstarttime");
      int startTimeIndex = cursor.getColumnIndexOrThrow("starttime");
      int stopTimeIndex = cursor.getColumnIndexOrThrow("stoptime");
      int stopIdIndex = cursor.getColumnIndexOrThrow("stop_id");
      int pointsIndex = cursor.getColumnIndexOrThrow("points");
      int maxLatIndex = cursor.getColumnIndexOrThrow("maxlat");
      int minLatIndex = cursor.getColumnIndexOrThrow("minlat");
      int maxLonIndex = cursor.getColumnIndexOrThrow("maxlon");
      int minLonIndex = cursor.getColumnIndexOrThrow("minlon");
      int centerLatIndex = cursor.getColumnIndexOrThrow("cenlat");
      int centerLonIndex = cursor.getColumnIndexOrThrow("cenlon");
      int totalIndex = cursor.getColumnIndexOrThrow("total");
      int areaIndex = cursor.getColumnIndexOrThrow("area");
      int totalTimeIndex = cursor.getColumnIndexOrThrow("totaltime");
      int movingTimeIndex = cursor.getColumnIndexOrThrow("movingtime");
      int maxSpeedIndex = cursor.getColumnIndexOrThrow("maxspeed");
      int minAltIndex = cursor.getColumnIndexOrThrow("minalt");
      int maxAltIndex = cursor.getColumnIndexOrThrow("maxalt");
      int fallIndex = cursor.getColumnIndexOrThrow("fall");
      int riseIndex = cursor.getColumnIndexOrThrow("rise");
      int hashIndex = cursor.getColumnIndexOrThrow("v");
      int colorIndex = cursor.getColumnIndexOrThrow("color");
      Track track = new Track();
      TrackStatistics stats = track.stats;
      if (!cursor.isNull(idIndex)) {
         track.id = cursor.getLong(idIndex);
      }

      if (!cursor.isNull(nameIndex)) {
         track.name = cursor.getString(nameIndex);
      }

      if (!cursor.isNull(descIndex)) {
         track.description = cursor.getString(descIndex);
      }

      if (!cursor.isNull(typeIndex)) {
         track.state = cursor.getInt(typeIndex);
      }

      if (!cursor.isNull(startIdIndex)) {
         track.startTime = cursor.getInt(startIdIndex);
      }

      if (!cursor.isNull(totalStartTimeIndex)) {
         stats.startTime = cursor.getLong(totalStartTimeIndex);
      }

      if (!cursor.isNull(startTimeIndex)) {
         stats.firstTime = cursor.getLong(startTimeIndex);
      }

      if (!cursor.isNull(stopTimeIndex)) {
         stats.lastTime = cursor.getLong(stopTimeIndex);
      }

      if (!cursor.isNull(stopIdIndex)) {
         track.endTime = cursor.getInt(stopIdIndex);
      }

      if (!cursor.isNull(pointsIndex)) {
         track.pointCount = cursor.getInt(pointsIndex);
      }

      if (!cursor.isNull(centerLatIndex)) {
         track.centerLat = cursor.getInt(centerLatIndex);
      }

      if (!cursor.isNull(centerLonIndex)) {
         track.centerLon = cursor.getInt(centerLonIndex);
      }

      if (!cursor.isNull(areaIndex)) {
         track.area = cursor.getFloat(areaIndex);
      }

      if (!cursor.isNull(totalIndex)) {
         stats.distance = cursor.getFloat(totalIndex);
      }

      if (!cursor.isNull(totalTimeIndex)) {
         stats.duration = cursor.getLong(totalTimeIndex);
      }

      if (!cursor.isNull(movingTimeIndex)) {
         stats.movingDuration = cursor.getLong(movingTimeIndex);
      }

      // Bounds are set only when all four columns are present. The arguments are passed in the
      // order minLon, maxLat, maxLon, minLat, and the track's crossesDateline is copied from stats
      // right after setBounds.
      if (!cursor.isNull(maxLatIndex) && !cursor.isNull(minLatIndex) && !cursor.isNull(maxLonIndex) && !cursor.isNull(minLonIndex)) {
         int maxLat = cursor.getInt(maxLatIndex);
         int minLat = cursor.getInt(minLatIndex);
         int maxLon = cursor.getInt(maxLonIndex);
         stats.setBounds(cursor.getInt(minLonIndex), maxLat, maxLon, minLat);
         track.crossesDateline = stats.crossesDateline;
      }

      if (!cursor.isNull(maxSpeedIndex)) {
         stats.maxSpeed = cursor.getFloat(maxSpeedIndex);
      }

      if (!cursor.isNull(minAltIndex)) {
         double minAltitude = cursor.getFloat(minAltIndex);
         stats.altitudeRange.course = minAltitude;
      }

      if (!cursor.isNull(maxAltIndex)) {
         double maxAltitude = cursor.getFloat(maxAltIndex);
         stats.altitudeRange.speed = maxAltitude;
      }

      if (!cursor.isNull(riseIndex)) {
         stats.ascent = cursor.getFloat(riseIndex);
      }

      if (!cursor.isNull(fallIndex)) {
         stats.descent = cursor.getFloat(fallIndex);
      }

      // Column v, which trackValues fills from hash or getHashValue(), is read into hashSalt.
      if (!cursor.isNull(hashIndex)) {
         track.hashSalt = cursor.getString(hashIndex);
      }

      if (!cursor.isNull(colorIndex)) {
         track.color = cursor.getInt(colorIndex);
      }

      return track;
   }

   /**
    * Reads one group row, the counterpart of waypointGroupValues, keeping defaults for null
    * columns.
    */
   public WaypointGroup waypointGroupFromCursor(Cursor cursor) {
      int idIndex = cursor.getColumnIndexOrThrow("_id");
      int nameIndex = cursor.getColumnIndexOrThrow("name");
      int iconIndex = cursor.getColumnIndexOrThrow("icon");
      int activeIndex = cursor.getColumnIndexOrThrow("active");
      int proximityIndex = cursor.getColumnIndexOrThrow("proximity");
      WaypointGroup group = new WaypointGroup();
      if (!cursor.isNull(idIndex)) {
         group.id = cursor.getLong(idIndex);
      }

      if (!cursor.isNull(nameIndex)) {
         group.name = cursor.getString(nameIndex);
      }

      if (!cursor.isNull(iconIndex)) {
         group.iconPath = cursor.getString(iconIndex);
      }

      if (!cursor.isNull(activeIndex)) {
         group.sortOrder = cursor.getInt(activeIndex);
      }

      if (!cursor.isNull(proximityIndex)) {
         group.size = cursor.getFloat(proximityIndex);
      }

      return group;
   }

   public Waypoint waypointFromCursor(Cursor cursor) {
      int idIndex = cursor.getColumnIndexOrThrow("_id");
      int nameIndex = cursor.getColumnIndexOrThrow("name");
      int descIndex = cursor.getColumnIndexOrThrow("desc");
      int groupIndex = cursor.getColumnIndexOrThrow("wptgrp_id");
      int activeIndex = cursor.getColumnIndexOrThrow("active");
      int proximityIndex = cursor.getColumnIndexOrThrow("proximity");
      int iconIndex = cursor.getColumnIndexOrThrow("icon");
      int timeIndex = cursor.getColumnIndexOrThrow("time");
      int latIndex = cursor.getColumnIndexOrThrow("lat");
      int lonIndex = cursor.getColumnIndexOrThrow("lon");
      int altIndex = cursor.getColumnIndexOrThrow("alt");
      Waypoint waypoint = new Waypoint();
      if (!cursor.isNull(idIndex)) {
         waypoint.wayPointId = cursor.getLong(idIndex);
      }

      if (!cursor.isNull(nameIndex)) {
         waypoint.name = cursor.getString(nameIndex);
      }

      if (!cursor.isNull(descIndex)) {
         waypoint.description = cursor.getString(descIndex);
      }

      if (!cursor.isNull(groupIndex)) {
         waypoint.sourceId = cursor.getLong(groupIndex);
      }

      if (!cursor.isNull(activeIndex)) {
         waypoint.icon = cursor.getInt(activeIndex);
      }

      if (!cursor.isNull(proximityIndex)) {
         waypoint.radius = cursor.getFloat(proximityIndex);
      }

      if (!cursor.isNull(iconIndex)) {
         waypoint.trackName = cursor.getString(iconIndex);
      }

      if (!cursor.isNull(timeIndex)) {
         waypoint.timestamp = cursor.getLong(timeIndex);
      }

      // Coordinates are set through the setters only when both lat and lon are present, and they
      // are converted from millionths back to degrees.
      if (!cursor.isNull(latIndex) && !cursor.isNull(lonIndex)) {
         waypoint.setLatitude((double)cursor.getInt(latIndex) * 1.0D / 1000000.0D);
         waypoint.setLongitude((double)cursor.getInt(lonIndex) * 1.0D / 1000000.0D);
      }

      if (!cursor.isNull(altIndex)) {
         waypoint.altitude = cursor.getFloat(altIndex);
      }

      return waypoint;
   }

   /**
    * Removes the map row, then its map points by map_id, then every map row whose parent_id is
    * this id.
    */
   public void deleteMap(long id) {
      this.database.delete(RouteArea.MAPS_URI, "_id=" + id, null);
      this.database.delete(MapPoint.CONTENT_URI, "map_id=" + id, null);
      this.database.delete(RouteArea.MAPS_URI, " parent_id=" + id, null);
   }

   public void deleteMessage(long id) {
      this.database.delete(SmsTracker.REPORTS_URI, "_id=" + id, null);
   }

   /**
    * Point and extension rows are removed only when findTrack loads the track, while the track row
    * delete runs in every case.
    */
   public void deleteTrack(long id) {
      Track track = this.findTrack(id);
      if (track != null) {
         this.database.delete(TrackContract.trackPointsUri, "track_id=" + id, null);
         this.database.delete(TrackContract.extensionUri, "track_id=" + id, null);
      }

      this.database.delete(Track.CONTENT_URI, "_id=" + id, null);
   }

   public void deleteWaypoint(long id) {
      this.findWaypoint(id);
      this.database.delete(Waypoint.CONTENT_URI, "_id=" + id, null);
   }

   /**
    * Returns the lowest-id message of the given type. It returns null when the query throws, when
    * it returns no cursor, or when it finds no row. The LIMIT rides on the sort-order argument.
    */
   public WaypointRecord findMessageByType(int type) {
      Cursor cursor;
      try {
         cursor = this.database.query(SmsTracker.REPORTS_URI, null, "type=" + type, null, "_id LIMIT 1");
         if (cursor == null) {
            return null;
         }
      } catch (Exception e) {
         return null;
      }

      try {
         if (!cursor.moveToFirst()) {
            return null;
         }

         return this.messageFromCursor(cursor);
      } catch (RuntimeException e) {
         Logger2.logErrorWithException("SynoVia SE", "Caught an unexpected exception.", e);
         return null;
      } finally {
         cursor.close();
      }
   }

   /**
    * Returns the track with this id, or null. Query and read errors are logged rather than thrown.
    */
   public Track findTrack(long id) {
      String selection = "_id=" + id;
      Track track = null;
      Cursor cursor = null;
      try {
         cursor = this.database.query(Track.CONTENT_URI, null, selection, null, null);
         // moveToNext on a fresh cursor lands on the first row, so only the first match is read.
         if (cursor != null && cursor.moveToNext()) {
            track = this.trackFromCursor(cursor);
         }
      } catch (RuntimeException e) {
         Logger2.logErrorWithException("SynoVia SE", "Caught unexpected exception.", e);
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }

      return track;
   }

   public Waypoint findWaypoint(long id) {
      // An exception from the query itself is not caught here; only errors while reading the row
      // are logged.
      Cursor cursor = this.database.query(Waypoint.CONTENT_URI, null, "_id=" + id, null, null);
      if (cursor != null) {
         try {
            if (cursor.moveToFirst()) {
               return this.waypointFromCursor(cursor);
            }
         } catch (RuntimeException e) {
            Logger2.logErrorWithException("SynoVia SE", "Exception.", e);
         } finally {
            cursor.close();
         }
      }

      return null;
   }

   /**
    * Returns the first waypoint whose name matches exactly, or null. String.valueOf turns a null
    * name into the text null, and that text is what gets searched for.
    */
   public Waypoint findWaypointByName(String name) {
      // quotes in the name are doubled so they stay inside the SQL literal
      Cursor cursor = this.database.query(Waypoint.CONTENT_URI, null, "name='" + String.valueOf(name).replace("'", "''") + "'", null, null);
      Waypoint waypoint = null;
      if (cursor != null) {
         try {
            if (cursor.moveToFirst()) {
               waypoint = this.waypointFromCursor(cursor);
            }
         } catch (RuntimeException e) {
            Logger2.logErrorWithException("SynoVia SE", "Exception.", e);
         } finally {
            cursor.close();
         }
      }

      return waypoint;
   }

   /**
    * Returns the group with this id, or null, logging a failed read.
    */
   public WaypointGroup findWaypointGroup(long id) {
      Cursor cursor = this.database.query(WaypointGroup.contentUri, null, "_id=" + id, null, null);
      if (cursor != null) {
         try {
            if (cursor.moveToFirst()) {
               return this.waypointGroupFromCursor(cursor);
            }
         } catch (RuntimeException e) {
            Logger2.logErrorWithException("SynoVia SE", "Exception.", e);
         } finally {
            cursor.close();
         }
      }

      return null;
   }

   /**
    * Lists tracks with type_id 2 or more in _id order, so rows of state 0 or 1 are left out. A
    * null cursor or no rows gives a new empty list, never null.
    */
   public List<Track> getAllTracks() {
      Cursor cursor = this.queryTracks("type_id>=2");
      if (cursor != null && cursor.moveToFirst()) {
         ArrayList<Track> tracks = new ArrayList<>(cursor.getCount());

         do {
            tracks.add(this.trackFromCursor(cursor));
         } while(cursor.moveToNext());

         cursor.close();
         return tracks;
      } else {
         if (cursor != null) {
            cursor.close();
         }

         return new ArrayList<>();
      }
   }

   /**
    * Returns every waypoint row in _id order. When there are no rows or no cursor, it returns an
    * empty list.
    */
   public List<Waypoint> getAllWaypoints() {
      Cursor cursor = this.database.query(Waypoint.CONTENT_URI, null, "", null, "_id");
      if (cursor != null && cursor.moveToFirst()) {
         ArrayList<Waypoint> waypoints = new ArrayList<>(cursor.getCount());

         do {
            waypoints.add(this.waypointFromCursor(cursor));
         } while(cursor.moveToNext());

         cursor.close();
         return waypoints;
      } else {
         if (cursor != null) {
            cursor.close();
         }

         return new ArrayList<>();
      }
   }

   /**
    * The chart data items as insertMapItem stores them; null when the query fails.
    */
   public java.util.concurrent.CopyOnWriteArrayList<SailtimerData> getMapItems() {
      // No cursor yields null, but no rows yield an empty list, so callers must handle both.
      Cursor cursor = this.database.query(SailtimerData.NV_DATA_URI, null, "", null, "_id");
      if (cursor == null) {
         return null;
      }
      java.util.concurrent.CopyOnWriteArrayList<SailtimerData> items = new java.util.concurrent.CopyOnWriteArrayList<>();
      while (cursor.moveToNext()) {
         // insertMapItem writes width and height into the lat and lon columns; here lat and lon go
         // to the constructor along with name, type, file and icon, and _id is set on recordId
         // afterwards.
         SailtimerData item = new SailtimerData(cursor.getString(cursor.getColumnIndexOrThrow("name")), cursor.getString(cursor.getColumnIndexOrThrow("type")),
               cursor.getString(cursor.getColumnIndexOrThrow("file")), 1, cursor.getInt(cursor.getColumnIndexOrThrow("lat")),
               cursor.getInt(cursor.getColumnIndexOrThrow("lon")), cursor.getString(cursor.getColumnIndexOrThrow("icon")));
         item.recordId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
         items.add(item);
      }
      cursor.close();
      return items;
   }

   public List<WaypointGroup> getAllWaypointGroups() {
      Cursor cursor = this.database.query(WaypointGroup.contentUri, null, "", null, "_id");
      if (cursor != null && cursor.moveToFirst()) {
         ArrayList<WaypointGroup> groups = new ArrayList<>(cursor.getCount());

         do {
            groups.add(this.waypointGroupFromCursor(cursor));
         } while(cursor.moveToNext());

         cursor.close();
         return groups;
      } else {
         if (cursor != null) {
            cursor.close();
         }

         return new ArrayList<>();
      }
   }

   /**
    * Top-level maps are those with parent_id below 1. sortMode 1 sorts by name ignoring case, 3
    * sorts by scale ascending, and any other value sorts by _id.
    */
   public List<RouteArea> getMaps(int sortMode) {
      String order;
      if (sortMode == 1) {
         order = "name COLLATE NOCASE ASC";
      } else if (sortMode == 3) {
         order = "scale ASC";
      } else {
         order = "_id";
      }

      Cursor cursor = this.queryMaps("parent_id<1", order);
      if (cursor != null && cursor.moveToFirst()) {
         ArrayList<RouteArea> maps = new ArrayList<>(cursor.getCount());

         do {
            maps.add(this.mapFromCursor(cursor));
         } while(cursor.moveToNext());

         cursor.close();
         return maps;
      } else {
         if (cursor != null) {
            cursor.close();
         }

         return new ArrayList<>();
      }
   }

   /**
    * Returns overlay maps (overlay = 1) whose parent_id is 0 or -1, so maps under another map are
    * skipped. sortMode works as in getMaps.
    */
   public List<RouteArea> getOverlayMaps(int sortMode) {
      String order;
      if (sortMode == 1) {
         order = "name COLLATE NOCASE ASC";
      } else if (sortMode == 3) {
         order = "scale ASC";
      } else {
         order = "_id";
      }

      Cursor cursor = this.queryMaps("(overlay = 1 AND parent_id = 0) OR (overlay = 1 AND parent_id = -1) ", order);
      if (cursor != null && cursor.moveToFirst()) {
         ArrayList<RouteArea> maps = new ArrayList<>(cursor.getCount());

         do {
            maps.add(this.mapFromCursor(cursor));
         } while(cursor.moveToNext());

         cursor.close();
         return maps;
      } else {
         if (cursor != null) {
            cursor.close();
         }

         return new ArrayList<>();
      }
   }

   /**
    * Returns the largest _id among the track's points, found by a subquery on the trackpoints
    * table; points 10, 11 and 12 of track 3 give 12. It returns -1 when the track has no points or
    * the query or read fails.
    */
   public long getLastTrackPointId(long trackId) {
      String[] projection = new String[]{"_id"};
      Cursor cursor;
      try {
         cursor = this.database.query(TrackContract.trackPointsUri, projection, "_id=(select max(_id) from trackpoints WHERE track_id=" + trackId + ")", null, null);
      } catch (Exception e) {
         Logger2.logErrorWithException("SynoVia SE", "Caught an unexpected exception.", e);
         cursor = null;
      }

      long lastId = -1L;
      if (cursor != null) {
         try {
            if (cursor.moveToFirst()) {
               lastId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            }
         } catch (RuntimeException e) {
            Logger2.logErrorWithException("SynoVia SE", "Caught an unexpected exception.", e);
         } finally {
            cursor.close();
         }
      }

      return lastId;
   }

   /**
    * Inserts an NvChartSet row, writing rowId as _id only when it is zero or more, and returns the
    * provider's Uri.
    */
   public Uri insertMapInfo(NvChartSet chartSet) {
      DatabaseProvider2 database = this.database;
      Uri uri = NvChartSet.CONTENT_URI;
      ContentValues values = new ContentValues();
      if (chartSet.rowId >= 0L) {
         values.put("_id", chartSet.rowId);
      }

      values.put("name", chartSet.name);
      values.put("prodid", chartSet.type);
      values.put("cmode", chartSet.grp);
      values.put("date", chartSet.time);
      values.put("cs", chartSet.callsign);
      return database.insert(uri, values);
   }

   /**
    * Writes the fields getMapItems reads back: width goes into lat and height into lon, with
    * recordId as _id only when zero or more.
    */
   public Uri insertMapItem(SailtimerData item) {
      DatabaseProvider2 database = this.database;
      Uri uri = SailtimerData.NV_DATA_URI;
      ContentValues values = new ContentValues();
      if (item.recordId >= 0L) {
         values.put("_id", item.recordId);
      }

      values.put("name", item.name);
      values.put("type", item.label);
      values.put("file", item.note);
      values.put("icon", item.tag);
      values.put("lat", item.width);
      values.put("lon", item.height);
      return database.insert(uri, values);
   }

   /**
    * Stores the point's x and y with its destination latitude and longitude as given, not scaled
    * to millionths, under map_id so deleteMap removes it with its map.
    */
   public Uri insertMapPoint(MapPoint mapPoint) {
      DatabaseProvider2 database = this.database;
      Uri uri = MapPoint.CONTENT_URI;
      ContentValues values = new ContentValues();
      if (mapPoint.id >= 0L) {
         values.put("_id", mapPoint.id);
      }

      values.put("x", mapPoint.point.x);
      values.put("y", mapPoint.point.y);
      values.put("lat", mapPoint.destination.latitude);
      values.put("lon", mapPoint.destination.longitude);
      values.put("map_id", mapPoint.mapId);
      values.put("point_type", mapPoint.pointType);
      return database.insert(uri, values);
   }

   /**
    * Inserts a message row that messageFromCursor and findMessageByType read back.
    */
   public Uri insertMessage(WaypointRecord message) {
      DatabaseProvider2 database = this.database;
      Uri uri = SmsTracker.REPORTS_URI;
      ContentValues values = new ContentValues();
      if (message.id >= 0L) {
         values.put("_id", message.id);
      }

      values.put("type", message.type);
      values.put("number", message.phone);
      values.put("message", message.message);
      values.put("time", message.timestamp);
      return database.insert(uri, values);
   }

   /**
    * Only name and size are stored, with size going under the prodid column.
    */
   public Uri insertProduct(NvChartFileRecord product) {
      DatabaseProvider2 database = this.database;
      Uri uri = NvChartFileRecord.CONTENT_URI;
      ContentValues values = new ContentValues();
      values.put("name", product.name);
      values.put("prodid", product.size);
      return database.insert(uri, values);
   }

   public Uri insertTrack(Track track) {
      return this.database.insert(Track.CONTENT_URI, this.trackValues(track));
   }

   /**
    * Inserts the point, then takes the new row id from the last path segment of the returned Uri
    * and writes the point's extension rows under it. The provider's Uri must end in the numeric
    * row id, or parseLong throws.
    */
   public Uri insertTrackPoint(TrackPoint point, long trackId, long typeId) {
      Uri uri = this.database.insert(TrackContract.trackPointsUri, trackPointValues(point, trackId, typeId));
      this.insertTrackPointExtensions(point, trackId, typeId, Long.parseLong(uri.getLastPathSegment()));
      return uri;
   }

   // extension ids: 1 tilt, 2 distance, 3 note, 4 tag, 5 map item label
   public int insertTrackPointExtensions(TrackPoint point, long trackId, long typeId, long pointId) {
      int count = 0;
      // A distance of -1 means unset, and tilt is stored only alongside a set distance.
      if (point.distance != -1.0F) {
         this.database.insert(TrackContract.extensionUri, trackExtensionValues(trackId, typeId, pointId, 1, Float.toString(point.tilt)));
         this.database.insert(TrackContract.extensionUri, trackExtensionValues(trackId, typeId, pointId, 2, Float.toString(point.distance)));
         count = 0 + 1;
      }

      if (point.note != null) {
         this.database.insert(TrackContract.extensionUri, trackExtensionValues(trackId, typeId, pointId, 3, point.note));
         ++count;
      }

      if (point.tags != null) {
         // Each tag gets its own row, and every one of them has extension id 4.
         for (String tag : point.tags) {
            this.database.insert(TrackContract.extensionUri, trackExtensionValues(trackId, typeId, pointId, 4, tag));
            ++count;
         }
      }

      if (point.label != null) {
         this.database.insert(TrackContract.extensionUri, trackExtensionValues(trackId, typeId, pointId, 5, point.label));
         ++count;
      }

      return count;
   }

   /**
    * Converts the first count points to rows and inserts them in one call, returning the
    * provider's count. A count of -1 means the whole array, and count must not exceed
    * points.length. Only point rows are written here; extension rows are not.
    */
   public int bulkInsertTrackPoints(TrackPoint[] points, int count, long trackId, long typeId) {
      if (count == -1) {
         count = points.length;
      }

      ContentValues[] values = new ContentValues[count];

      for(int i = 0; i < count; ++i) {
         values[i] = trackPointValues(points[i], trackId, typeId);
      }

      return this.database.bulkInsert(TrackContract.trackPointsUri, values);
   }

   /**
    * Reads one message row, leaving defaults where columns are null.
    */
   public WaypointRecord messageFromCursor(Cursor cursor) {
      int idIndex = cursor.getColumnIndexOrThrow("_id");
      int typeIndex = cursor.getColumnIndexOrThrow("type");
      int numberIndex = cursor.getColumnIndexOrThrow("number");
      int messageIndex = cursor.getColumnIndexOrThrow("message");
      int timeIndex = cursor.getColumnIndexOrThrow("time");
      WaypointRecord message = new WaypointRecord();
      if (!cursor.isNull(idIndex)) {
         message.id = cursor.getLong(idIndex);
      }

      if (!cursor.isNull(typeIndex)) {
         message.type = cursor.getInt(typeIndex);
      }

      if (!cursor.isNull(numberIndex)) {
         message.phone = cursor.getString(numberIndex);
      }

      if (!cursor.isNull(messageIndex)) {
         message.message = cursor.getString(messageIndex);
      }

      if (!cursor.isNull(timeIndex)) {
         message.timestamp = cursor.getLong(timeIndex);
      }

      return message;
   }

   /**
    * Passes the caller's selection and order text to the provider unchanged.
    */
   public Cursor queryMaps(String selection, String order) {
      if (this.database == null) {
         return null;
      } else {
         return this.database.query(RouteArea.MAPS_URI, null, selection, null, order);
      }
   }

   /**
    * Builds the filter and order for one track's points of one type. A startId above 0 adds
    * _id>=startId for paging. Type 0 sorts by time and other types sort by _id, and a positive
    * limit is appended to the order text. For track 7, startId 0, limit 50, type 2 and descending,
    * the selection is track_id=7 AND type_id=2 and the order is _id DESC LIMIT 50.
    */
   public Cursor queryTrackPoints(long trackId, long startId, int limit, int typeId, boolean descending) {
      // Locale.US keeps the %d numbers in ASCII digits whatever the device locale is.
      Locale locale = Locale.US;
      String selection;
      if (startId > 0L) {
         selection = String.format(locale, "%s=%d AND %s>=%d AND %s=%d", "track_id", trackId, "_id", startId, "type_id", typeId);
      } else {
         selection = String.format(locale, "%s=%d AND %s=%d", "track_id", trackId, "type_id", typeId);
      }

      StringBuilder order = new StringBuilder();
      String direction;
      if (typeId == 0) {
         order.append("time ");
         if (descending) {
            direction = "DESC";
         } else {
            direction = "ASC";
         }

         order.append(direction);
      } else {
         order.append("_id ");
         if (descending) {
            direction = "DESC";
         } else {
            direction = "ASC";
         }

         order.append(direction);
      }

      String sortOrder = order.toString();
      if (limit > 0) {
         sortOrder = sortOrder + " LIMIT " + limit;
      }

      return this.database.query(TrackContract.trackPointsUri, null, selection, null, sortOrder);
   }

   /**
    * Returns tracks matching the raw selection, ordered by _id.
    */
   public Cursor queryTracks(String selection) {
      return this.database.query(Track.CONTENT_URI, null, selection, null, "_id");
   }

   /**
    * Replaces all stored points of the track: it deletes them, then inserts track.points in
    * iteration order with the track's state as type_id. Extension rows are neither removed nor
    * written here.
    */
   public void saveTrackPoints(Track track) {
      this.database.delete(TrackContract.trackPointsUri, "track_id=" + track.id, null);
      // points are written in batches of 100
      TrackPoint[] batch = new TrackPoint[100];
      // 250 points go out as batches of 100, 100 and 50. The array is reused, and because only the
      // first count entries are read, leftovers from an earlier batch never reach the database.
      Iterator<TrackPoint> iterator = track.points.iterator();
      int count = 0;

      while (iterator.hasNext()) {
         batch[count] = iterator.next();
         if (++count == 100) {
            this.bulkInsertTrackPoints(batch, count, track.id, (long)track.state);
            count = 0;
         }
      }

      // Sends the partial last batch; with 200 points count is 0 here and nothing more is sent.
      if (count > 0) {
         this.bulkInsertTrackPoints(batch, count, track.id, (long)track.state);
      }

   }

   /**
    * Returns one group's waypoints in ascending _id. A startId above 0 starts at that id, so
    * passing the last id seen plus one with a limit pages through the group. Group 4 with startId
    * 0 and limit 20 gives wptgrp_id=4 and _id ASC LIMIT 20.
    */
   public Cursor queryWaypoints(long groupId, long startId, int limit) {
      String selection;
      if (startId > 0L) {
         selection = String.format(Locale.US, "%s=%d AND %s>=%d", "wptgrp_id", groupId, "_id", startId);
      } else {
         selection = String.format(Locale.US, "%s=%d", "wptgrp_id", groupId);
      }

      String order;
      if (limit > 0) {
         order = "_id ASC LIMIT " + limit;
      } else {
         order = "_id ASC";
      }

      return this.database.query(Waypoint.CONTENT_URI, null, selection, null, order);
   }

   /**
    * Rewrites the row whose _id equals routeId with all the columns from mapValues, including _id
    * itself when routeId is zero or more.
    */
   public void updateMap(RouteArea map) {
      DatabaseProvider2 database = this.database;
      Uri uri = RouteArea.MAPS_URI;
      ContentValues values = this.mapValues(map);
      StringBuilder where = new StringBuilder();
      where.append("_id=");
      where.append(map.routeId);
      database.update(uri, values, where.toString(), null);
   }

   /**
    * Rewrites the row whose _id equals track.id with all the columns from trackValues, recomputing
    * the stored hash value for non-zero states.
    */
   public void updateTrack(Track track) {
      DatabaseProvider2 database = this.database;
      Uri uri = Track.CONTENT_URI;
      ContentValues values = this.trackValues(track);
      StringBuilder where = new StringBuilder();
      where.append("_id=");
      where.append(track.id);
      database.update(uri, values, where.toString(), null);
   }

   /**
    * Returns true only when exactly one row changed. Zero rows, several rows or an exception give
    * false, and the exception is logged.
    */
   public boolean updateWaypoint(Waypoint waypoint) {
      try {
         int updated = this.database.update(Waypoint.CONTENT_URI, waypointValues(waypoint), "_id=" + waypoint.wayPointId, null);
         boolean result;
         if (updated == 1) {
            result = true;
         } else {
            result = false;
         }

         return result;
      } catch (RuntimeException e) {
         Logger2.logErrorWithException("SynoVia SE", "Caught unexpected exception.", e);
         return false;
      }
   }

   /**
    * Passes each stored point of the track to track.addPoint, up to limit when it is positive and
    * in the order queryTrackPoints picks for the state. It rebuilds the track's statistics with a
    * TrackRecorder and returns the _id of the last row read, or -1 when there is no cursor or no
    * row. Extensions are not read here; fillTrackPointExtensions adds them afterwards.
    */
   public long loadTrackPoints(Track track, int limit, boolean descending) {
      AppSettings.isShowRouteHints(SynoVia.getAppContext());
      System.currentTimeMillis();
      TrackRecorder recorder = null;

      Cursor cursor;
      try {
         cursor = this.queryTrackPoints(track.id, -1L, limit, track.state, descending);
      } catch (Exception e) {
         Logger2.logErrorWithException("dbMngr", "Exception.", e);
         cursor = null;
      }

      long lastId = -1L;
      if (cursor == null) {
         Logger2.logError("SynoVia SE", "Cannot get a locations cursor!");
         return -1L;
      }

      try {
         int idIndex = cursor.getColumnIndexOrThrow("_id");
         if (cursor.moveToFirst()) {
            int index = 0;

            do {
               TrackPoint point = this.trackPointFromCursor(cursor);
               // The recorder is created from the first point's timestamp and resumed at it, then
               // every point, the first included, goes through addLocation.
               if (recorder == null) {
                  recorder = new TrackRecorder(point.timestamp);
                  recorder.resume(point.timestamp);
               }

               recorder.addLocation(point, point.timestamp);
               track.addPoint(point);
               // A label creates a MapItem whose kind is the point's row position in this load.
               // The label must contain ';' or substring throws; the catch below logs that,
               // leaving stats as they were and returning the last id read.
               if (point.label != null) {
                  track.hasMapItems = true;
                  if (track.mapItems == null) {
                     track.mapItems = new ArrayList<>();
                  }

                  String label = point.label;
                  // the part before ';' holds the item's coordinates
                  String coordinates = label.substring(0, label.indexOf(";"));
                  MapItem item = new MapItem();
                  item.kind = index;
                  TileMath.parseCoords(coordinates).toString();
                  // coords comes from parsing the text before ';', and label is that value
                  // formatted back by TileMath. rotation starts at 0 because only
                  // fillTrackPointExtensions parses the part after ';'.
                  item.label = TileMath.formatCoords(item.coords = TileMath.parseCoords(coordinates));
                  item.rotation = 0.0D;
                  track.mapItems.add(item);
               }

               ++index;
               // lastId follows each row, so after the loop it holds the id of the last row in the
               // chosen order.
               lastId = cursor.getLong(idIndex);
            } while(cursor.moveToNext());

            // Stats are replaced only when at least one row was read; an empty result keeps the
            // track's earlier stats.
            track.stats = recorder.getStats();
            for (Double distance : track.distances) {
               distance.doubleValue();
            }
         }
      } catch (RuntimeException e) {
         Logger2.logErrorWithException("SynoVia SE", "Exception. ", e);
      } finally {
         cursor.close();
      }

      return lastId;
   }

   /**
    * Applies the track's extension rows to the points already in track.points, matching trkpt_id
    * to each point's sequence, so the points must be loaded first. Returns false when the count
    * query finds no rows or fails, and true otherwise, even if reading the rows then fails.
    */
   public boolean fillTrackPointExtensions(Track track, FlagHolder flags) {
      System.currentTimeMillis();
      long trackId = track.id;
      int count = 0;

      try {
         // A null cursor throws on moveToFirst and lands in the catch like any other failure,
         // leaving count at 0.
         Cursor countCursor = this.database.query(TrackContract.extensionUri, new String[]{"count(*)"}, "track_id=" + trackId, null, null);
         countCursor.moveToFirst();
         count = countCursor.getInt(0);
         countCursor.close();
      } catch (RuntimeException e) {
         // a failed count is treated as no extensions
      }

      if (count > 0) {
         HashMap<Long, Map<Integer, String>> extensions = new HashMap<>();
         // every tag row of a point, since all tag rows share extension id 4
         HashMap<Long, HashSet<String>> tags = new HashMap<>();
         Cursor cursor = null;

         try {
            // Reads all extension rows of the track in provider order. A failure is logged and
            // keeps the rows filed before it.
            cursor = this.database.query(TrackContract.extensionUri, null, "track_id=" + track.id, null, null);
            if (cursor != null && cursor.moveToFirst()) {
               do {
                  // bulkInsertTrackExtension files the row in extensions. For tag rows the set
                  // below adds the value as well, so a point with tags a and b ends with both
                  // rather than only the one read last.
                  this.bulkInsertTrackExtension(cursor, extensions);
                  int tagIdIndex = cursor.getColumnIndexOrThrow("trkext_id");
                  if (!cursor.isNull(tagIdIndex) && cursor.getInt(tagIdIndex) == 4) {
                     int tagPointIndex = cursor.getColumnIndexOrThrow("trkpt_id");
                     long tagPointId = cursor.isNull(tagPointIndex) ? -1L : cursor.getLong(tagPointIndex);
                     HashSet<String> pointTags = tags.get(tagPointId);
                     if (pointTags == null) {
                        pointTags = new HashSet<>();
                        tags.put(tagPointId, pointTags);
                     }

                     pointTags.add(cursor.getString(cursor.getColumnIndexOrThrow("trkext_value")));
                  }
               } while(cursor.moveToNext());
            }
         } catch (RuntimeException e) {
            Logger2.logErrorWithException("SynoVia SE", "Caught unexpected exception.", e);
         } finally {
            if (cursor != null) {
               cursor.close();
            }
         }

         // index is each point's position in track.points and becomes the kind of any MapItem
         // built for it.
         int index = 0;
         for (TrackPoint point : track.points) {
            // Points with no rows filed under their sequence keep their fields as loaded.
            if (extensions.containsKey(point.sequence)) {
               for (Map.Entry<Integer, String> entry : extensions.get(point.sequence).entrySet()) {
                  switch (entry.getKey().intValue()) {
                     case 1:
                        // Values come back as the text Float.toString wrote, so a tilt stored as
                        // 12.5 parses back to 12.5.
                        point.tilt = Float.valueOf(entry.getValue());
                        break;
                     case 2:
                        point.distance = Float.valueOf(entry.getValue());
                        break;
                     case 3:
                        point.note = entry.getValue();
                        break;
                     case 4:
                        if (point.tags == null) {
                           point.tags = new HashSet<>();
                        }

                        // The tag set holds every tag row for this point; the single map value is
                        // used only when the set has none.
                        if (tags.containsKey(point.sequence)) {
                           point.tags.addAll(tags.get(point.sequence));
                        } else {
                           point.tags.add(entry.getValue());
                        }
                        break;
                     case 5:
                        // Any label row sets flags.enabled for the caller, whether or not parsing
                        // the label succeeds.
                        flags.enabled = true;
                        point.label = entry.getValue();
                        if (point.label != null) {
                           track.hasMapItems = true;
                           if (track.mapItems == null) {
                              track.mapItems = new ArrayList<>();
                           }

                           String label = point.label;
                           // "coordinates;rotation"
                           String coordinates = label.substring(0, label.indexOf(";"));
                           MapItem item = new MapItem();
                           item.kind = index;
                           // The text before the first ';' is parsed into coords and formatted
                           // back into label. A label must contain ';' here, because substring
                           // throws otherwise and nothing in this loop catches that.
                           item.label = TileMath.formatCoords(item.coords = TileMath.parseCoords(coordinates));

                           try {
                              String value = point.label;
                              // Text after the first ';' becomes rotation, so a label ending in
                              // ;45.5 gives 45.5. Unparsable text prints a stack trace and leaves
                              // rotation at its default.
                              item.rotation = Double.valueOf(value.substring(value.indexOf(";") + 1));
                           } catch (NumberFormatException e) {
                              e.printStackTrace();
                           }

                           track.mapItems.add(item);
                        }
                        break;
                     default:
                        break;
                  }
               }
            }

            ++index;
         }

         // true means extension rows were counted, not that every row was read or applied.
         return true;
      } else {
         return false;
      }
   }

   /**
    * Inserts the first count waypoints of the list in one batch; returns the number inserted.
    */
   public int bulkInsertWaypoints(List<Waypoint> waypoints, int count) {
      // The array size is the smaller of count and the list size, so a count past the end inserts
      // the whole list. Each waypoint keeps its own _id when it is zero or more, unlike in
      // insertWaypoint.
      ContentValues[] values = new ContentValues[Math.min(count, waypoints.size())];
      for (int i = 0; i < values.length; i++) {
         values[i] = waypointValues(waypoints.get(i));
      }
      return this.database.bulkInsert(Waypoint.CONTENT_URI, values);
   }

   public Uri insertWaypoint(Waypoint waypoint) {
      // Clearing the id on the caller's object makes waypointValues leave _id out of the row. The
      // object keeps -1 afterwards; the new id is only in the returned Uri.
      waypoint.wayPointId = -1L;
      return this.database.insert(Waypoint.CONTENT_URI, waypointValues(waypoint));
   }
}
