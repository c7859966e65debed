/*
 * Computes routes between track points, either with an in-process routing engine or with a bound
 * router service, turns the returned GPX or GeoJSON into track points, turn hints and way/node
 * statistics, and stores the result as a track. startRouteThread splits the input into groups by
 * point type and processes the groups in order on a background thread. Routed groups go through
 * executeRouting or routeSegment, then parseRouteData, parseGeoJson, parseMessages and
 * describeWayTag. The collected points, duration and fuel then go to buildRoute, and the new track
 * id is posted to a Handler. Static fields carry state from one call to the next: profileKey must
 * be set before executeRouting runs, buildRoute relies on lastNode and trackBuilder, and nogoAreas
 * keeps growing across calls.
 */
package app.routing;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import btools.routingapp.IBRouterService;

import de.dortetia.synovia.SynoVia;

import app.geo2.TileMath;

import app.router.RoutedTrack;
import app.router.NogoWaypoint;
import app.router.RoutingEngine;
import app.router.RoutingParams;
import app.router.Waypoint;

import app.text.HintTranslator;

import app.files.Logger2;
import app.files.StoragePaths;

import app.geo.FileUriUtil;

import app.model.MapGroup;
import app.model.MapItem;

import app.settings.AppSettings;

import synovia.tiles.GeoUtils;
import app.track.ProgressMathLow;
import app.track.RouteManager;
import app.track.Track;
import app.track.TrackManager;
import app.track.TrackDatabase;
import app.track.TrackPoint;
import app.track.TrackRecorder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static methods and static fields are declared here, so all callers share one set of routing
 * state.
 */
public class RouteHelper
{
   /**
    * Returns at once; the work runs on a new thread and its result arrives as a track id on
    * uiHandler. from must hold at least one point, because the type of its first point is read
    * directly. Profile 3 selects bicycle and 4, 5 and 6 select motorcar; every other value selects
    * foot. Profiles 5 and 6 also send boat settings, and profile 5 adds fuel to the description.
    */
   public static void startRouteThread(final List<TrackPoint> from, final List<TrackPoint> ways, final List<TrackPoint> countries, final List<TrackPoint> nogos, final int profile, final int fastMode, final int exportMode, final int exportIdx, final String exportFormat, final String remoteProfile, final Handler uiHandler, final TrackDatabase trackDatabase, final IBRouterService routerService)
   {
      // Created without an explicit Looper, so Android binds it to the calling thread's Looper;
      // startRouteThread must be called on a thread that has one, such as the main thread.
      final Handler localHandler = new Handler(new Handler.Callback() {
         @Override
         public boolean handleMessage(Message msg)
         {
            // A non-negative what is a stored track id, which is recorded as the pending route
            // before the same value is passed to the UI handler.
            if (msg.what >= 0)
            {
               RouteManager.setPendingRoute(msg.what);
            }
            // Every message is forwarded unchanged, so the UI receives the same track id that was
            // recorded.
            uiHandler.sendEmptyMessage(msg.what);
            return true;
         }
      });
      // split routing modes
      final List<MapGroup> modeGroups = new ArrayList<MapGroup>();
      // MapGroup.count is reused here to hold the point type of the group, 1 for routed and 0 for
      // straight, not a number of items.
      MapGroup group = new MapGroup();
      group.count = from.get(0).type;
      modeGroups.add(group);
      // A point whose type differs from its group ends that group and also starts the next one, so
      // neighbouring groups share it. Example with types 1,1,0,0,1: group A (type 1) gets p0, p1
      // and p2, and group B (type 0) gets p2, p3 and p4. A type change on the last point opens no
      // new group.
      for (int i = 0; i < from.size(); i++)
      {
         TrackPoint trackPoint = from.get(i);
         group.items.add(trackPoint);
         if (trackPoint.type != group.count)
         {
            if (i + 1 != from.size())
            {
               group = new MapGroup();
               group.count = trackPoint.type;
               group.items.add(trackPoint);
               modeGroups.add(group);
            }
         }
      }
      // One stats object collects way, surface and node totals across all groups of this run and
      // is handed to buildRoute at the end.
      final RouteStats stats = new RouteStats();
      new Thread("RouteManager-Thread")
      {
         @Override
         public void run()
         {
            // Running totals over all groups: duration in milliseconds, fuel, and the joined route
            // descriptions.
            long trackDuration = 0;
            double trackFuel = 0;
            String routeDescriptions = "";
            ArrayList<TrackPoint> currentPoints = new ArrayList<>();
            // Stored in a static field so the thread can pass it to buildRoute after the groups
            // are processed.
            trackHost = trackDatabase;
            for (MapGroup g : modeGroups)
            {
               TrackPoint point;
               if (g.count == 1)
               {
                  // all segments are routed separate in m == 1
                  MapGroup routed;
                  // Without a bound service the segment is routed in this process by
                  // executeRouting, which reads its input from a Bundle built the same way as a
                  // service request.
                  if (routerService == null)
                  {
                     // no router service bound: route with the built-in engine
                     routingInProgress = true;
                     String segmentDir = StoragePaths.rootDir + "segments4";
                     // executeRouting and writeTimeoutData read the profile from this static
                     // field, so it must be set before the call below.
                     profileKey = remoteProfile;
                     // Copies the group's coordinates into the parallel arrays that executeRouting
                     // expects under "lats" and "lons".
                     double[] lats = new double[g.items.size()];
                     double[] lons = new double[g.items.size()];
                     int count = 0;
                     for (TrackPoint gp : g.items)
                     {
                        lats[count] = gp.latitude;
                        lons[count] = gp.longitude;
                        count++;
                     }
                     // mkdir creates only the last directory level, so the parent of the export
                     // directory must already exist.
                     File sdir = new File(StoragePaths.exportDir);
                     if (!sdir.exists())
                     {
                        sdir.mkdir();
                        sdir.setWritable(true);
                        sdir.setReadable(true);
                     }
                     // Profiles 4, 5 and 6 all use the motorcar profile name; the boat profiles
                     // differ only through the extra parameters built below.
                     String profileName = "foot";
                     if (profile == 3)
                     {
                        profileName = "bicycle";
                     }
                     if (profile == 4)
                     {
                        profileName = "motorcar";
                     }
                     if (profile == 5)
                     {
                        profileName = "motorcar";
                     }
                     if (profile == 6)
                     {
                        profileName = "motorcar";
                     }
                     // Example: exportIdx 2 and exportFormat "json" give exportDir +
                     // "brouter2.json".
                     File resultFile = new File(StoragePaths.exportDir + "brouter" + exportIdx + "." + exportFormat);
                     // The old result file is removed first, so finding resultFile afterwards means this
                     // run wrote it.
                     if (resultFile.exists())
                     {
                        resultFile.delete();
                     }
                     Bundle params = new Bundle();
                     // With an empty format no result path is passed, so executeRouting returns
                     // the track as text instead of writing the file.
                     if (exportFormat.length() > 0)
                     {
                        params.putString("pathToFileResult", resultFile.getAbsolutePath());
                     }
                     params.putDoubleArray("lats", lats);
                     params.putDoubleArray("lons", lons);
                     params.putString("fast", fastMode == 1 ? "1" : "0");
                     if (exportMode != -1)
                     {
                        // Stored as an int because executeRouting reads "direction" with getInt.
                        params.putInt("direction", exportMode);
                     }
                     params.putString("v", profileName);
                     params.putString("trackFormat", exportFormat);
                     StringBuffer extra;
                     // The extra parameters are key=value pairs joined by '&', which
                     // executeRouting splits into a map. Locale.US keeps the decimal point, so a
                     // boat height of 3 becomes "boat_height=3.0". shortest_way is the inverse of
                     // fastMode: fastMode 1 gives shortest_way=0.
                     if (profile == 5)
                     {
                        extra = new StringBuffer();
                        extra.append(String.format(Locale.US, "boat_height=%3.1f", AppSettings.getBoatHeight(SynoVia.getAppContext())));
                        extra.append(String.format(Locale.US, "&boat_width=%3.1f", AppSettings.getBoatWidth(SynoVia.getAppContext())));
                        extra.append(String.format(Locale.US, "&boat_draft=%3.1f", AppSettings.getBoatDraft(SynoVia.getAppContext())));
                        extra.append(String.format(Locale.US, "&boat_length=%3.1f", AppSettings.getBoatLength(SynoVia.getAppContext())));
                        extra.append(String.format(Locale.US, "&literHour=%3.1f", AppSettings.getBoatEngineLiter(SynoVia.getAppContext())));
                        extra.append(String.format(Locale.US, "&shortest_way=%d", (fastMode == 1) ? 0 : 1));
                        extra.append(String.format(Locale.US, "&turnInstructionMode=%d", 4));
                     }
                     else if (profile == 6)
                     {
                        extra = new StringBuffer();
                        extra.append(String.format(Locale.US, "boat_height=%3.1f", AppSettings.getBoatHeight(SynoVia.getAppContext())));
                        extra.append(String.format(Locale.US, "&shortest_way=%d", (fastMode == 1) ? 0 : 1));
                        extra.append(String.format(Locale.US, "&turnInstructionMode=%d", 4));
                     }
                     else
                     {
                        extra = new StringBuffer(String.format(Locale.US, "turnInstructionMode=%d", 4));
                     }
                     params.putString("extraParams", extra.toString());
                     if (null != remoteProfile)
                     {
                        params.putString("remoteProfile", remoteProfile);
                     }
                     // Collects the routed points, hint items, duration (timestamp) and energy
                     // (scale) for this group.
                     routed = new MapGroup();
                     try
                     {
                        // Returns null when the track was written to resultFile or when no track
                        // was found, an error message, or the track text when no result path was
                        // given.
                        String result = executeRouting(segmentDir, params);
                        // A null result means either that the track was written to resultFile or that no
                        // track was found and no error was reported; resultFile.exists() tells the two
                        // apart.
                        if (result == null)
                        {
                           if (resultFile.exists())
                           {
                              // KML results are imported through RouteManager and not parsed into
                              // routed, so this group adds no points, duration or fuel here.
                              if (resultFile.getAbsolutePath().endsWith(".kml"))
                              {
                                 RouteManager.importKml(resultFile.getAbsolutePath());
                              }
                              else if (!resultFile.getAbsolutePath().endsWith(".gpx") && resultFile.getAbsolutePath().endsWith(".json") && resultFile.exists())
                              {
                                 FileInputStream stream = null;
                                 StringBuilder builder = new StringBuilder();
                                 try
                                 {
                                    stream = new FileInputStream(resultFile);
                                    // Reads one byte at a time, appending each byte as one char,
                                    // until available() reports nothing left.
                                    while (stream.available() > 0)
                                    {
                                       builder.append(String.valueOf((char) stream.read()));
                                    }
                                 }
                                 catch (Exception e)
                                 {
                                    // read errors are ignored, whatever was read gets parsed
                                 }
                                 finally
                                 {
                                    if (stream != null)
                                    {
                                       try
                                       {
                                          stream.close();
                                       }
                                       catch (IOException e)
                                       {
                                       }
                                    }
                                 }
                                 // The file content goes through the same GeoJSON parser as a JSON
                                 // string returned directly.
                                 result = builder.toString();
                                 parseGeoJson(routed, result, stats);
                              }
                           }
                        }
                        else if (!result.startsWith("{"))
                        {
                           if (!result.startsWith("<"))
                           {
                              Logger2.showToast(SynoVia.getAppContext(), result);
                           }
                        }
                        else
                        {
                           // JSON returned as text is parsed straight into routed, filling its
                           // points, totals and hints.
                           parseGeoJson(routed, result, stats);
                        }
                     }
                     catch (Exception e)
                     {
                        e.printStackTrace();
                        Logger2.showToast(SynoVia.getAppContext(), "Error in profile: " + e.getLocalizedMessage());
                     }
                     // Reached after success and after a caught failure, so the flag does not stay
                     // set.
                     routingInProgress = false;
                  }
                  else
                  {
                     // With a bound service the segment is sent to it; routeSegment returns an
                     // empty group if nothing could be parsed.
                     routed = routeSegment(g.items, countries, nogos, profile, fastMode, exportMode, exportFormat, remoteProfile, stats, routerService);
                  }
                  // itemsById maps a point index to its hint. The hint text and turn value are
                  // copied onto the point, and the value is appended to the label: text "A" with
                  // turnValue 45 gives the label "A;45". Keys at or past the end of the point list
                  // are skipped.
                  for (Map.Entry<Integer, MapItem> entry : routed.itemsById.entrySet())
                  {
                     // skip hints outside the routed points
                     if (entry.getKey() < routed.items.size())
                     {
                        point = routed.items.get(entry.getKey());
                        if (point != null)
                        {
                           MapItem item = entry.getValue();
                           point.label = item.text;
                           point.turnValue = item.turnValue;
                           point.label += ";" + (int) item.turnValue;
                        }
                     }
                  }//item for-loop
                  // The routed points are appended in group order, so currentPoints follows the
                  // whole route from start to end.
                  currentPoints.addAll(routed.items);
                  // In a routed group, timestamp holds the duration in milliseconds and scale
                  // holds the energy, which is added to the fuel total.
                  trackDuration += routed.timestamp;
                  trackFuel += routed.scale;
                  // Clearing the lists leaves the TrackPoint objects intact, because currentPoints
                  // already holds references to them.
                  routed.itemsById.clear();
                  routed.items.clear();
                  // A separator is added only once the collected text is longer than two
                  // characters, so the first description starts without one.
                  routeDescriptions += (routeDescriptions.length() > 2 ? ",\n" : "") + routed.description;
               }//m=1 Abschnitt fertig
               else if (g.count == 0)
               {
                  // try to set elevation
                  if ((profile != 5) && (profile != 6))
                  {
                     for (TrackPoint point2 : g.items)
                     {
                        // A local lookup comes first; NaN means no elevation is available there.
                        point2.altitude = ElevationSampler.getElevation(point2.latitude, point2.longitude);
                        if (Double.isNaN(point2.altitude))
                        {
                           // no local elevation: let the router service route a tiny track at this point
                           double[] lats = new double[2];
                           double[] lons = new double[2];
                           lats[0] = point2.latitude;
                           lons[0] = point2.longitude;
                           lats[1] = point2.latitude + 1e-09;
                           lons[1] = point2.longitude + 1e-09;
                           Bundle params = new Bundle();
                           params.putDoubleArray("lats", lats);
                           params.putDoubleArray("lons", lons);
                           params.putString("fast", "0");
                           params.putString("v", "foot");
                           params.putString("trackFormat", "gpx");
                           params.putString("turnInstructionFormat", "osmand");
                           // The response is also saved to brouterwpt.gpx; the old copy is deleted
                           // first so the file holds only this response.
                           File wptFile = new File(StoragePaths.exportDir + "brouterwpt.gpx");
                           if (!wptFile.getParentFile().exists())
                           {
                              wptFile.getParentFile().mkdir();
                           }
                           wptFile.delete();
                           double ele = Double.NaN;
                           IBRouterService service = RouteManager.getRouterService();
                           if (service == null)
                           {
                              // With no service the altitude becomes 0.0, which is not NaN and is
                              // therefore marked valid below.
                              ele = 0.0;
                           }
                           else
                           {
                              try
                              {
                                 String track = service.getTrackFromParams(params);
                                 if (track != null)
                                 {
                                    FileUriUtil.writeTextToFile(wptFile, track);
                                    ele = parseElevation(track);
                                 }
                              }
                              catch (Exception e)
                              {
                                 e.printStackTrace();
                              }
                           }
                           point2.altitude = ele;
                        }
                        // Any altitude still NaN is marked invalid and stored as 0, so later code
                        // never sees NaN.
                        point2.altitudeValid = !Double.isNaN(point2.altitude);
                        if (!point2.altitudeValid)
                        {
                           point2.altitude = 0;
                        }
                     }
                  }
                  // m=0 geradeaus sofort anhängen
                  currentPoints.addAll(g.items);
                  // Straight groups with at least two points add time and fuel estimated from the
                  // boat's best speed and engine setting.
                  if (g.items.size() > 1) // un-routed region between two manuel/bt points
                  {
                     // The speed setting is scaled by 1.85 * 1000. Example: a setting of 10 gives
                     // 18500, so a distance of 37000 takes 2 hours, which is 7,200,000 ms below.
                     double speed = (double) AppSettings.getBoatBestSpeed(SynoVia.getAppContext()) * 1.85f * 1000.0;
                     double dist = 0;
                     // Despite its name this holds the engine-liter setting, which is multiplied
                     // by hours: 2 hours at 5 gives 10.
                     double meters = (double) AppSettings.getBoatEngineLiter(SynoVia.getAppContext());
                     // Adds up the distance between each pair of neighbours. The break at i + 2 ==
                     // size keeps i + 1 in range: with 3 points, pairs (0,1) and (1,2) are added
                     // and the loop stops.
                     for (int i = 0; i < g.items.size(); i++)
                     {
                        dist += TrackManager.distanceBetween(g.items.get(i), g.items.get(i + 1));
                        if (i + 2 == g.items.size())
                        {
                           break;
                        }
                     }
                     long timeFor_unrouted_nodes_distance = (long) ((dist / speed) * 60 * 60 * 1000);
                     trackDuration += timeFor_unrouted_nodes_distance;
                     trackFuel += (dist / speed) * meters;
                     if (null != stats)
                     {
                        // Unrouted distance is reported under the way key "direct", next to the
                        // way types found in routed groups.
                        if (stats.wayCounts.get("direct") == null)
                        {
                           stats.wayCounts.put("direct", 0.0);
                        }
                        double d = stats.wayCounts.get("direct").doubleValue() + dist;
                        stats.wayCounts.put("direct", d);
                     }
                  }
                  // Only the list is emptied; the points themselves were already copied into
                  // currentPoints.
                  g.items.clear();
               }
            }//outerloop modegroups
            // Stores all collected points as one track; buildRoute returns -1 when nothing was
            // stored.
            long track_id = buildRoute(currentPoints, profile, "BRouter", trackDuration, trackFuel, routeDescriptions, trackHost, stats);
            if (track_id != -1)
            {
               // Only a stored track is reported; when buildRoute returns -1 the UI gets no
               // message.
               localHandler.sendEmptyMessage((int) track_id);
            }
         }
      }.start();
   }

   /**
    * Routes a long list through the service in chunks and replaces the list's contents with the
    * routed points. The first chunk has 20 points. Each later chunk starts with a copy of the
    * previous chunk's last point, followed by up to 20 new points. Example with 45 points: points
    * 0–19, then the split point plus 20–39, then the split point plus 40–44. The chunk is sent as
    * soon as the last input point is reached.
    */
   public static void routeInChunks(List<TrackPoint> points, List<TrackPoint> ways, List<TrackPoint> countries, List<TrackPoint> nogos, int profile, int fastMode, String exportFormat, IBRouterService routerService)
   {
      // With fewer than two points there is nothing to route, and the list is left unchanged.
      if (points.size() < 2)
      {
         // no routing, only node
         return;
      }
      List<TrackPoint> currentPoints = new ArrayList<>();
      TrackPoint lastGroupPoint = new TrackPoint();
      TrackPoint splitPoint = new TrackPoint();
      int count = 0;
      List<TrackPoint> routedPoints = new ArrayList<>();
      MapGroup group;
      for (int i = 0; i < points.size(); i++)
      {
         if (count < 20)
         {
            currentPoints.add(points.get(i));
            count++;
            // otherwise the last point will be lost
            if (i == points.size() - 1)
            {
               // Forcing the count to 20 on the last input point sends a final, shorter chunk
               // instead of dropping it.
               count = 20;
            }
         }
         if (count == 20)
         {
            // save last point -> actual point
            lastGroupPoint.copyFrom(points.get(i));
            // On a successful parse, routeSegment replaces the contents of currentPoints with the
            // routed points through parseRouteData, so currentPoints holds routed output
            // afterwards.
            group = RouteHelper.routeSegment(currentPoints, countries, nogos, profile, fastMode, -1, exportFormat, null, null, routerService);
            // group.items are the same objects now held in currentPoints, so the hints set here
            // end up in routedPoints.
            for (Map.Entry<Integer, MapItem> entry : group.itemsById.entrySet())
            {
               // skip hints outside the routed points
               if (entry.getKey() < group.items.size())
               {
                  TrackPoint point = group.items.get(entry.getKey());
                  if (point != null)
                  {
                     MapItem item = entry.getValue();
                     point.label = item.text;
                     point.turnValue = item.turnValue;
                  }
               }
            }
            // More than one point means routing worked. Otherwise only the chunk's end point is
            // kept, and a new object is made so that later copies cannot overwrite the one just
            // added.
            if (group.items.size() > 1)
            {
               routedPoints.addAll(currentPoints);
            }
            else
            {
               // no points found, only add the last point
               routedPoints.add(lastGroupPoint);
               lastGroupPoint = new TrackPoint();
            }
            currentPoints.clear();
            // splitPoint is one object reused for every chunk; copyFrom overwrites its fields with
            // the end point of the chunk just routed.
            splitPoint.copyFrom(lastGroupPoint);
            currentPoints.add(splitPoint);
            count = 0;
         }// count max routpoints
      }
      // The caller's list is changed in place and now holds the routed points.
      points.clear();
      points.addAll(routedPoints);
   }

   /**
    * Builds a request for the bound router service, sends it synchronously and parses the answer
    * into a new group. When RouteManager.jsonExport is set, coordinates go as "lon,lat" pairs
    * joined by '|' and JSON output is requested; otherwise they go as lat/lon arrays and GPX is
    * requested. On success the contents of segment are replaced by the routed points. With no
    * service an empty group is returned and nothing is sent.
    */
   public static MapGroup routeSegment(List<TrackPoint> segment, List<TrackPoint> ways, List<TrackPoint> countries, int profile, int fastMode, int exportMode, String exportFormat, String remoteProfile, RouteStats stats, IBRouterService routerService)
   {
      routingInProgress = true;
      File sdir = new File(StoragePaths.exportDir);
      if (!sdir.exists())
      {
         sdir.mkdir();
         sdir.setWritable(true);
         sdir.setReadable(true);
      }
      String profileName = "foot";
      if (profile == 3)
      {
         profileName = "bicycle";
      }
      if (profile == 4)
      {
         profileName = "motorcar";
      }
      if (profile == 5)
      {
         profileName = "motorcar";
      }
      if (profile == 6)
      {
         profileName = "motorcar";
      }
      Bundle params = new Bundle();
      if (RouteManager.jsonExport)
      {
         // Example: points at (lat 46.5, lon 8.6) and (lat 46.6, lon 8.7) give
         // "8.6,46.5|8.7,46.6".
         StringBuilder coords = new StringBuilder();
         int count = 0;
         for (TrackPoint gp : segment)
         {
            if (count > 0)
            {
               coords.append("|");
            }
            coords.append(gp.longitude);
            coords.append(",");
            coords.append(gp.latitude);
            count++;
         }
         params.putString("lonlats", coords.toString());
         // The same lon,lat|lon,lat encoding is used for the ways list (sent as "polylines") and
         // the countries list (sent as "polygons").
         if (ways != null)
         {
            coords.setLength(0);
            count = 0;
            for (TrackPoint gp : ways)
            {
               if (count > 0)
               {
                  coords.append("|");
               }
               coords.append(gp.longitude);
               coords.append(",");
               coords.append(gp.latitude);
               count++;
            }
            params.putString("polylines", coords.toString());
         }
         if (countries != null)
         {
            coords.setLength(0);
            count = 0;
            for (TrackPoint gp : countries)
            {
               if (count > 0)
               {
                  coords.append("|");
               }
               coords.append(gp.longitude);
               coords.append(",");
               coords.append(gp.latitude);
               count++;
            }
            params.putString("polygons", coords.toString());
         }
         params.putString("fast", fastMode == 1 ? "1" : "0");
         if (exportMode != -1)
         {
            // Sent as a string in this request, unlike the int that executeRouting reads.
            params.putString("direction", "" + exportMode);
         }
         // maxRunningTime is given in seconds, as a string.
         params.putString("maxRunningTime", "60");
         params.putInt("timode", 4);
         params.putString("v", profileName);
         params.putString("trackFormat", "json");
         params.putInt("exportWaypoints", 0);
         int alternativeIdx = 0;
         params.putInt("alternativeidx", alternativeIdx);
      }
      else
      {
         double[] lats = new double[segment.size()];
         double[] lons = new double[segment.size()];
         int count = 0;
         for (TrackPoint gp : segment)
         {
            lats[count] = gp.latitude;
            lons[count] = gp.longitude;
            count++;
         }
         params.putDoubleArray("lats", lats);
         params.putDoubleArray("lons", lons);
         params.putString("fast", fastMode == 1 ? "1" : "0");
         if (exportMode != -1)
         {
            params.putString("direction", "" + exportMode);
         }
         params.putString("maxRunningTime", "60");
         params.putString("v", profileName);
         params.putString("trackFormat", "gpx");
      }
      // The same extra parameter string as in startRouteThread, so both routing paths send the
      // same boat settings.
      StringBuffer extra;
      if (profile == 5)
      {
         extra = new StringBuffer();
         extra.append(String.format(Locale.US, "boat_height=%3.1f", AppSettings.getBoatHeight(SynoVia.getAppContext())));
         extra.append(String.format(Locale.US, "&boat_width=%3.1f", AppSettings.getBoatWidth(SynoVia.getAppContext())));
         extra.append(String.format(Locale.US, "&boat_draft=%3.1f", AppSettings.getBoatDraft(SynoVia.getAppContext())));
         extra.append(String.format(Locale.US, "&boat_length=%3.1f", AppSettings.getBoatLength(SynoVia.getAppContext())));
         extra.append(String.format(Locale.US, "&literHour=%3.1f", AppSettings.getBoatEngineLiter(SynoVia.getAppContext())));
         extra.append(String.format(Locale.US, "&shortest_way=%d", (fastMode == 1) ? 0 : 1));
         extra.append(String.format(Locale.US, "&turnInstructionMode=%d", 4));
      }
      else if (profile == 6)
      {
         extra = new StringBuffer();
         extra.append(String.format(Locale.US, "boat_height=%3.1f", AppSettings.getBoatHeight(SynoVia.getAppContext())));
         extra.append(String.format(Locale.US, "&shortest_way=%d", (fastMode == 1) ? 0 : 1));
         extra.append(String.format(Locale.US, "&turnInstructionMode=%d", 4));
      }
      else
      {
         extra = new StringBuffer(String.format(Locale.US, "turnInstructionMode=%d", 4));
      }
      params.putString("extraParams", extra.toString());
      if (null != remoteProfile)
      {
         params.putString("remoteProfile", remoteProfile);
      }
      MapGroup modeGroup = new MapGroup();
      // The request built above is discarded when no service is bound; callers get a group with no
      // points.
      if (routerService == null)
      {
         routingInProgress = false;
         return modeGroup;
      }
      try
      {
         // A blocking call to the service; any exception, including a failure of the service
         // connection, is caught below and leaves modeGroup empty.
         String gpx = routerService.getTrackFromParams(params);
         parseRouteData(gpx, segment, modeGroup, stats, exportFormat, 0);
         routingInProgress = false;
      }
      catch (Exception e)
      {
         routingInProgress = false;
         e.printStackTrace();
      }
      // Cleared again after the try so the flag is reset on every path out of the method.
      routingInProgress = false;
      return modeGroup;
   }

   /**
    * Saves a service response to exportDir/brouter<idx>.<trackFormat> and parses it into
    * modeGroup. JSON goes to parseGeoJson. Text starting with '<' is read line by line as GPX,
    * taking track points, a track-length comment and turn lines. Anything else is shown as an
    * error. After a parse that yields points, the contents of segment are replaced by them.
    */
   public static void parseRouteData(String in, List<TrackPoint> segment, MapGroup modeGroup, RouteStats stats, String trackFormat, int idx)
   {
      File resultFile = new File(StoragePaths.exportDir + "brouter" + idx + "." + trackFormat);
      // The old file is removed first, so after a null or error response no file from an earlier
      // run remains.
      if (resultFile.exists())
      {
         resultFile.delete();
      }
      String gpx = in;
      if (null == gpx)
      {
         // A null response leaves both segment and modeGroup untouched.
         Logger2.showToast(SynoVia.getAppContext(), "no data");
         return;
      }
      else
      {
         if (gpx.startsWith("{"))
         {
            FileUriUtil.writeTextToFile(resultFile, gpx);
            parseGeoJson(modeGroup, gpx, stats);
         }
         else if (gpx.startsWith("<"))
         {
            FileUriUtil.writeTextToFile(resultFile, gpx);
            // Each trkpt is expected on its own line, with its <ele> on the same line. Example:
            // <trkpt lon="8.66" lat="46.56"><ele>1682.0</ele> gives lon 8.66, lat 46.56 (cut at
            // the quote before <ele) and altitude 1682.0.
            String[] list = gpx.split("\n");
            // Reset so that a response without a track-length line gives zero duration and energy.
            modeGroup.timestamp = 0;
            modeGroup.scale = 0;
            for (int i = 0; i < list.length; i++)
            {
               String line = list[i];
               if (line.contains("trkpt lon=\""))
               {
                  //                   <trkpt lon="8.663656" lat="46.562024">
                  //                   <ele>1682.0</ele>
                  //              <trkpt lon="8.661716" lat="46.546316"/>
                  try
                  {
                     TrackPoint node = new TrackPoint();
                     node.longitude = Double.valueOf(line.substring(line.indexOf("trkpt lon=\"") + "trkpt lon=\"".length(), line.indexOf("\" lat")));
                     if (line.indexOf("<ele>") > 0)
                     {
                        node.latitude = Double.valueOf(line.substring(line.indexOf(" lat=\"") + " lat=\"".length(), line.indexOf("\"><ele")));
                        node.altitude = Double.valueOf(line.substring(line.indexOf("<ele>") + "<ele>".length(), line.indexOf("</ele>")));
                        node.altitudeValid = true;
                     }
                     else
                     {
                        // Without <ele> the latitude ends at the next quote after lat=", and the
                        // point is marked as having no valid altitude.
                        node.latitude = Double.valueOf(line.substring(line.indexOf(" lat=\"") + " lat=\"".length(), line.indexOf("\"", line.indexOf(" lat=\"") + " lat=\"".length())));
                        node.altitudeValid = false;
                     }
                     modeGroup.items.add(node);
                  }
                  catch (NumberFormatException e)
                  {
                     e.printStackTrace();
                  }
               }
               else if (line.contains("track-length"))
               {
                  try
                  {
                     // The energy value is whatever follows "energy=", with any trailing "kwh" cut
                     // off, then trimmed.
                     String sub = line.substring(line.indexOf("energy=") + "energy=".length());
                     if (sub.indexOf("kwh") != -1)
                     {
                        sub = sub.substring(0, sub.indexOf("kwh"));
                     }
                     // The time after "time=" is read as hours and minutes. "1h 25m " gives
                     // 3,600,000 + 1,500,000 = 5,100,000 ms, and "25m " alone gives 1,500,000.
                     // Text with neither unit gives 0.
                     String subTime = line.substring(line.indexOf("time=") + "time=".length());
                     if (subTime.indexOf("h ") != -1)
                     {
                        modeGroup.timestamp = Integer.decode(subTime.substring(0, subTime.indexOf("h "))) * 1000 * 60 * 60;
                        subTime = subTime.substring(subTime.indexOf("h ") + "h ".length());
                        if (subTime.indexOf("m ") != -1)
                        {
                           subTime = subTime.substring(0, subTime.indexOf("m "));
                           modeGroup.timestamp += Integer.decode(subTime) * 1000 * 60;
                        }
                     }
                     else if (subTime.indexOf("m ") != -1)
                     {
                        modeGroup.timestamp = Integer.decode(subTime.substring(0, subTime.indexOf("m "))) * 1000 * 60;
                     }
                     else
                     {
                        modeGroup.timestamp = 0;
                     }
                     modeGroup.scale = Double.parseDouble(sub.trim());
                  }
                  catch (NumberFormatException e)
                  {
                     e.printStackTrace();
                  }
               }
               else if (line.contains("$turn$"))
               {
                  // The first seven characters of the trimmed line are dropped and the rest is
                  // split on ';'. Field 0 is the text, 1 the point index, 2 and 3 latitude and
                  // longitude, and 4 the turn value. "A;12;46.5;8.6;90" stores text "A" and value
                  // 90 under index 12.
                  String[] temp = line.trim().substring(7).trim().split(";");
                  try
                  {
                     MapItem item = new MapItem();
                     item.text = temp[0].trim();
                     item.index = Integer.decode(temp[1].trim());
                     item.turnValue = Integer.decode(temp[4].trim());
                     double lat = Double.parseDouble(temp[2]);
                     double lon = Double.parseDouble(temp[3]);
                     modeGroup.itemsById.put(item.index, item);
                  }
                  catch (NumberFormatException e)
                  {
                     e.printStackTrace();
                  }
               }
            }
            // A response with no track points leaves segment unchanged.
            if (modeGroup.items.size() <= 0)
            {
               return;
            }
         }
         else
         {
            Logger2.showToast(SynoVia.getAppContext(), gpx);
            return;
         }
         // Reached after JSON parsing as well as after GPX parsing, so both replace the caller's
         // list with the parsed points.
         segment.clear();
         segment.addAll(modeGroup.items);
      }
   }

   /**
    * Returns the elevation of the first trkpt line whose <ele> value parses as a number, or NaN
    * when no line gives one.
    */
   public static double parseElevation(final String in)
   {
      String[] list = in.split("\n");
      double ele = Double.NaN;
      for (int i = 0; i < list.length; i++)
      {
         String line = list[i];
         if (line.contains("trkpt lon=\""))
         {
            //                   <trkpt lon="8.663656" lat="46.562024">
            //                   <ele>1682.0</ele>
            //              <trkpt lon="8.661716" lat="46.546316"/>
            try
            {
               ele = Double.valueOf(line.substring(line.indexOf("<ele>") + "<ele>".length(), line.indexOf("</ele>")));
               return ele;
            }
            catch (NumberFormatException e)
            {
               e.printStackTrace();
            }
         }
      }
      return ele;
   }

   /**
    * Reads the first feature of a GeoJSON response, either at the top level or wrapped in a "JSON"
    * object. Its coordinates become points, with missing values read as 0.0. Per-point times,
    * message statistics, total time and energy, and voice hints go into modeGroup. The return
    * value is -1 in every case; the results go into modeGroup and into the static lastNode.
    */
   public static long parseGeoJson(MapGroup modeGroup, final String in, RouteStats stats)
   {
      long t = -1;
      JSONObject parser = null;
      JSONArray geoCoords = null;
      JSONArray coordinateLengths = null;
      // lastNode is reset here and ends up holding the last coordinate parsed.
      lastNode = null;
      try
      {
         parser = new JSONObject(in);
         JSONArray features;
         if (parser.has("JSON"))
         {
            features = parser.getJSONObject("JSON").getJSONArray("features");
         }
         else
         {
            features = parser.getJSONArray("features");
         }
         JSONObject properties = features.getJSONObject(0).getJSONObject("properties");
         if (properties.has("times"))
         {
            coordinateLengths = properties.getJSONArray("times");
         }
         if (properties.has("name"))
         {
            modeGroup.title = properties.getString("name");
         }
         geoCoords = features.getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates");
         List<TrackPoint> items = new ArrayList<>();
         for (int i = 0; i < geoCoords.length(); i++)
         {
            JSONArray geoC = geoCoords.getJSONArray(i);
            // 0 longitude 1 latitude 2 altitude
            double lon = geoC.optDouble(0, 0.0);
            double lat = geoC.optDouble(1, 0.0);
            double alt = geoC.optDouble(2, 0.0);
            TrackPoint node = new TrackPoint();
            node.latitude = lat;
            node.longitude = lon;
            node.altitude = alt;
            node.altitudeValid = true;
            if (coordinateLengths != null)
            {
               // Each time is converted to long before being multiplied by 1000, so fractions of a
               // second are dropped: 12.5 becomes 12000 ms.
               long timeSeconds = 1000 * (long) coordinateLengths.getDouble(i);
               node.timestamp = timeSeconds;
            }
            items.add(node);
            lastNode = node;
         }
         // Parsing messages like surfaces
         if (stats != null && properties.has("messages"))
         {
            JSONArray messages = properties.getJSONArray("messages");
            parseMessages(items, messages, stats);
            modeGroup.description = String.valueOf(messages);
         }
         // total-time is in seconds and is stored as milliseconds. Energy is divided by 3.6E06, so
         // 7,200,000 becomes 2.0.
         long totalTime = properties.optLong("total-time", 0);
         double totalEnergy = properties.optDouble("total-energy", 0);
         modeGroup.items.addAll(items);
         modeGroup.timestamp = totalTime * 1000;
         modeGroup.scale = totalEnergy / 3.6E06;
         // Voice hints are parsed after the points are added, because parseVoiceHints looks points
         // up by index in modeGroup.items.
         if (properties.has("voicehints"))
         {
            JSONArray voiceHints = properties.getJSONArray("voicehints");
            if (voiceHints != null)
            {
               parseVoiceHints(modeGroup, voiceHints);
            }
         }
      }
      catch (JSONException e)
      {
         Logger2.logError("RouterBRouterHelper", "Geo Json Parser: " + e);
         Logger2.showToast(SynoVia.getAppContext(), e.getLocalizedMessage());
      }
      return t;
   }

   /**
    * Each hint is an array of at least five integers: point index, command, exit number, turn
    * value and a fifth field, which is read but only checked. The text comes from
    * TileMath.voiceHintText. Hints are stored in itemsById under their point index, so a later
    * hint with the same index replaces an earlier one. The index must lie within modeGroup.items.
    */
   public static void parseVoiceHints(MapGroup modeGroup, JSONArray voiceHints)
   {
      try
      {
         for (int i = 0; i < voiceHints.length(); i++)
         {
            JSONArray hint = voiceHints.getJSONArray(i);
            int index = hint.getInt(0);
            int command = hint.getInt(1);
            int exitNumber = hint.getInt(2);
            int value = hint.getInt(3);
            hint.getInt(4);
            MapItem item = new MapItem();
            item.text = TileMath.voiceHintText(command, exitNumber);
            item.index = index;
            item.turnValue = value;
            double lat = modeGroup.items.get(index).latitude;
            double lon = modeGroup.items.get(index).longitude;
            modeGroup.itemsById.put(index, item);
         }
      }
      catch (JSONException e)
      {
         // The checked JSONException goes out unchecked, so callers need no throws clause;
         // parseGeoJson still catches it.
         throw sneakyThrow(e);
      }
   }

   /**
    * Row 0 is skipped, so the data rows start at index 1. Each row's coordinates are divided by
    * 1,000,000 and compared exactly with the points, and a matching point gets a note from
    * describeWayTag. The row's distance is added to stats by way tag value. Example: 46562024
    * becomes 46.562024, which must equal a point's latitude exactly to match.
    */
   public static void parseMessages(List<TrackPoint> items, JSONArray messages, RouteStats stats)
   {
      // message columns: 0 longitude, 1 latitude (micro-degrees), 3 distance, 9 way tags, 10 node tags
      try
      {
         for (int i = 1; i < messages.length(); i++)
         {
            JSONArray list = messages.getJSONArray(i);
            String ways = list.optString(9);
            String messageExcerpt = list.optString(10);
            double latitude = list.getDouble(1);
            latitude = latitude / 1000000;
            double longitude = list.getDouble(0);
            longitude = longitude / 1000000;
            // Without points, describeWayTag is still called so its node counters keep counting.
            if (items != null)
            {
               TrackPoint nearestNodeToMessage = null;
               for (TrackPoint node : items)
               {
                  if ((node.latitude == latitude) && (node.longitude == longitude))
                  {
                     nearestNodeToMessage = node;
                     break;
                  }
               }
               if (nearestNodeToMessage != null)
               {
                  String wayText = describeWayTag(stats, ways, messageExcerpt);
                  // describeWayTag returns "{}" when nothing matched, so more than two characters
                  // means a real description.
                  if (wayText.length() > 2)
                  {
                     nearestNodeToMessage.note = wayText;
                  }
               }
            }
            else
            {
               describeWayTag(stats, ways, messageExcerpt);
            }
            // Way tags are space-separated key=value pairs; the distance in column 3, or 0 when
            // absent, is added under the tag's value.
            String[] label = ways.split(" ");
            for (int lbl = 0; lbl < label.length; lbl++)
            {
               String[] tags = label[lbl].split("=");
               String w;
               double dist;
               switch (tags[0])
               {
                  case "surface":
                     if (stats.surfaceCounts.get(tags[1]) == null)
                     {
                        stats.surfaceCounts.put(tags[1], 0.0);
                     }
                     dist = stats.surfaceCounts.get(tags[1]).doubleValue();
                     dist += list.optDouble(3, 0);
                     stats.surfaceCounts.put(tags[1], dist);
                     break;
                  case "smoothness":
                     if (stats.smoothnessCounts.get(tags[1]) == null)
                     {
                        stats.smoothnessCounts.put(tags[1], 0.0);
                     }
                     dist = stats.smoothnessCounts.get(tags[1]).doubleValue();
                     dist += list.optDouble(3, 0);
                     stats.smoothnessCounts.put(tags[1], dist);
                     break;
                  // Cycleway tags are counted with a "cycle " prefix, so cycleway=lane is counted
                  // as "cycle lane".
                  case "cycleway":
                     w = "cycle " + tags[1];
                     if (stats.wayCounts.get(w) == null)
                     {
                        stats.wayCounts.put(w, 0.0);
                     }
                     dist = stats.wayCounts.get(w).doubleValue();
                     dist += list.optDouble(3, 0);
                     stats.wayCounts.put(w, dist);
                     break;
                  // Of all route values, only ferry is counted.
                  case "route":
                     if (tags[1].equals("ferry"))
                     {
                        w = tags[1];
                        if (stats.wayCounts.get(w) == null)
                        {
                           stats.wayCounts.put(w, 0.0);
                        }
                        dist = stats.wayCounts.get(w).doubleValue();
                        dist += list.optDouble(3, 0);
                        stats.wayCounts.put(w, dist);
                     }
                     break;
                  case "whitewater":
                     w = tags[1];
                     if (stats.wayCounts.get(w) == null)
                     {
                        stats.wayCounts.put(w, 0.0);
                     }
                     dist = stats.wayCounts.get(w).doubleValue();
                     dist += list.optDouble(3, 0);
                     stats.wayCounts.put(w, dist);
                     break;
                  case "waterway":
                     w = tags[1];
                     // Example: "waterway=canal seamark:type=lock_basin" is counted as "canal
                     // lock_basin".
                     String trackType = findTrackType(label);
                     if (!trackType.contains("unknown"))
                     {
                        // for waterway add the tracktype on place
                        w = w + " " + trackType;
                     }
                     if (stats.wayCounts.get(w) == null)
                     {
                        stats.wayCounts.put(w, 0.0);
                     }
                     dist = stats.wayCounts.get(w).doubleValue();
                     dist += list.optDouble(3, 0);
                     stats.wayCounts.put(w, dist);
                     break;
                  case "highway":
                     w = tags[1];
                     // highway=track is split by track type, for example "track grade2", or "track
                     // unknown" when no type tag is present.
                     if (w.equals("track"))
                     {
                        w = "track " + findTrackType(label);
                     }
                     // highway=cycleway is not counted when a cycleway tag is present
                     if (w.equals("cycleway") && ways.contains("cycleway="))
                     {
                        break;
                     }
                     if (stats.wayCounts.get(w) == null)
                     {
                        stats.wayCounts.put(w, 0.0);
                     }
                     dist = stats.wayCounts.get(w).doubleValue();
                     dist += list.optDouble(3, 0);
                     stats.wayCounts.put(w, dist);
                     break;
               }//switch( tags[0])
            }// for lbl < label.length
         }//for message.length
         // The counters hold running totals for the whole stats object, so each call replaces
         // these node entries with the current totals instead of adding to them.
         if (stats.bridgeFixedCount > 0)
         {
            stats.nodeCounts.put("bridge fixed", (double) stats.bridgeFixedCount);
         }
         if (stats.bridgeOpenedCount > 0)
         {
            stats.nodeCounts.put("bridge opened", (double) stats.bridgeOpenedCount);
         }
         if (stats.lockCount > 0)
         {
            stats.nodeCounts.put("lock", (double) stats.lockCount);
         }
         if (stats.cableCount > 0)
         {
            stats.nodeCounts.put("cable", (double) stats.cableCount);
         }
         if (stats.fordCount > 0)
         {
            stats.nodeCounts.put("ford", (double) stats.fordCount);
         }
         if (stats.portageCount > 0)
         {
            stats.nodeCounts.put("portage", (double) stats.portageCount);
         }
         if (stats.weirCount > 0)
         {
            stats.nodeCounts.put("weir", (double) stats.weirCount);
         }
         if (stats.stepsCount > 0)
         {
            stats.nodeCounts.put("steps", (double) stats.stepsCount);
         }
         if (stats.ferryCount > 0)
         {
            stats.nodeCounts.put("ferry", (double) stats.ferryCount);
         }
      }
      catch (JSONException e)
      {
         throw sneakyThrow(e);
      }
   }

   /**
    * Returns the value of the first tag, in array order, whose key is tracktype or seamark:type;
    * "unknown" when there is none.
    */
   public static String findTrackType(String[] tags)
   {
      for (int i = 0; i < tags.length; i++)
      {
         String[] tag = tags[i].split("=");
         if (tag[0].equals("tracktype"))
         {
            return tag[1];
         }
         if (tag[0].equals("seamark:type"))
         {
            return tag[1];
         }
      }
      return "unknown";
   }

   /**
    * Sorts one message into a single category, checked in this order: bridge, lock, cable,
    * portage, ford, weir, steps, ferry. It increments that category's counter in stats and returns
    * {name="…",label="…",text="…"}, or "{}" when no category matches. The text joins the details
    * with "<br/>\n".
    */
   public static String describeWayTag(RouteStats stats, String way, String nodes)
   {
      String desc = "";
      String reason = "";
      // The trailing space makes every tag value end with a space, so indexOf(" ", …) also finds
      // the end of the last value.
      String nodeData = nodes + " ";
      String nodeLabel = "";
      String allLabels = way + " " + nodes + " ";
      nodes += " ";
      way += " ";
      boolean bridge = ("" + nodes).contains("seamark:type=bridge");
      boolean portage = allLabels.contains("put_in") || allLabels.contains("egress") || allLabels.contains("portage_way");
      boolean lock = (way.contains("seamark:type=lock_basin"));
      boolean cable = nodes.contains("seamark:type=cable");
      if (bridge)
      {
         // The counter and reason look for "fixed" in the node tags only, while the label letters
         // look at way and node tags together, so the two can disagree.
         if (nodes.contains("fixed"))
         {
            stats.bridgeFixedCount += 1;
            reason = "bridge fixed";
         }
         else
         {
            stats.bridgeOpenedCount += 1;
            reason = "bridge opened";
         }
         if (allLabels.contains("fixed"))
         {
            nodeLabel = "Bf";
         }
         else
         {
            nodeLabel = "Bo";
         }
         // Example: node tags "seamark:type=bridge …clearance_height_closed=2.5" without "fixed"
         // give the text "height closed 2.5<br/>\n" and the label "Bo H2.5".
         int o = nodes.indexOf("clearance_height_closed");
         if (o != -1)
         {
            desc += "height closed " + nodeData.substring(o + "clearance_height_closed=".length(), nodeData.indexOf(" ", o + "clearance_height_closed=".length())) + "<br/>\n";
            nodeLabel += " H" + nodeData.substring(o + "clearance_height_closed=".length(), nodeData.indexOf(" ", o + "clearance_height_closed=".length()));
            // open only with closed
            o = nodes.indexOf("clearance_height_open");
            if (o != -1)
            {
               desc += "height open " + nodeData.substring(o + "clearance_height_open=".length(), nodeData.indexOf(" ", o + "clearance_height_open=".length())) + "<br/>\n";
               nodeLabel += " Ho" + nodeData.substring(o + "clearance_height_open=".length(), nodeData.indexOf(" ", o + "clearance_height_open=".length()));
            }
         }
         else
         {
            o = nodes.indexOf("clearance_height");
            if (o != -1)
            {
               desc += "height " + nodeData.substring(o + "clearance_height=".length(), nodeData.indexOf(" ", o + "clearance_height=".length())) + "<br/>\n";
               nodeLabel += " H" + nodeData.substring(o + "clearance_height=".length(), nodeData.indexOf(" ", o + "clearance_height=".length()));
            }
         }
         o = nodes.indexOf("clearance_width");
         if (o != -1)
         {
            desc += "width " + nodeData.substring(o + "clearance_width=".length(), nodeData.indexOf(" ", o + "clearance_width=".length())) + "<br/>\n";
            nodeLabel += " W" + nodeData.substring(o + "clearance_width=".length(), nodeData.indexOf(" ", o + "clearance_width=".length()));
         }
      }
      else if (lock)
      {
         stats.lockCount += 1;
         // A lock lists each way tag that starts with "max" or contains "depth" or "draft", one
         // per line.
         String[] list = way.split(" ");
         for (int l = 0; l < list.length; l++)
         {
            if (list[l].startsWith("max"))
            {
               desc += list[l] + "<br/>\n";
            }
            else if (list[l].contains("mindepth"))
            {
               desc += list[l] + "<br/>\n";
            }
            else if (list[l].contains("depth"))
            {
               desc += list[l] + "<br/>\n";
            }
            else if (list[l].contains("draft"))
            {
               desc += list[l] + "<br/>\n";
            }
         }
         reason = "lock";
         nodeLabel = "Lock";
      }
      else if (cable)
      {
         stats.cableCount += 1;
         // Cable and portage list all way and node tags, each space turned into a line break.
         desc = (way + " " + nodes).replace(" ", "<br/>\n");
         reason = "cable";
         nodeLabel = "Cable";
      }
      else if (portage)
      {
         stats.portageCount += 1;
         desc = (way + " " + nodes).replace(" ", "<br/>\n");
         reason = "portage";
         nodeLabel = "Portage";
      }
      else if (allLabels.contains("ford="))
      {
         stats.fordCount += 1;
         desc = allLabels.replace(" ", "<br/>\n");
         reason = "ford";
         nodeLabel = "Ford";
      }
      else if (allLabels.contains("=weir"))
      {
         stats.weirCount += 1;
         desc = allLabels.replace(" ", "<br/>\n");
         reason = "weir";
         nodeLabel = "Weir";
      }
      else if (allLabels.contains("=steps"))
      {
         stats.stepsCount += 1;
         desc = allLabels.replace(" ", "<br/>\n");
         reason = "steps";
         nodeLabel = "Steps";
      }
      else if (allLabels.contains("=ferry"))
      {
         stats.ferryCount += 1;
         desc = allLabels.replace(" ", "<br/>\n");
         reason = "ferry";
         nodeLabel = "Ferry";
      }
      // Example result for a lock: {name="lock",label="Lock",text="maxdraft=2<br/>\n"}.
      return reason.length() > 0 ? "{name=\"" + reason + "\",label=\"" + nodeLabel + "\",text=\"" + desc + "\"}" : "{}";
   }

   /**
    * Assembles a summary of stats as HTML text and as JSON text, then stores the points as a new
    * track when there are at least two points and a database. The track gets a description with
    * the duration (plus fuel for profile 5), statistics from a TrackRecorder, and a center
    * latitude and longitude. Returns the new id, or -1 when nothing was stored.
    */
   public static long buildRoute(ArrayList<TrackPoint> routePoints, int profile, String routeName, long duration, double fuelNeeded, String messages, TrackDatabase trackDatabase, RouteStats stats)
   {
      long track_id = -1;
      if (stats != null)
      {
         String txt = "";
         String json = "";
         int cnt = 0;
         // The device language, lowercased, is used to translate the section headings.
         String locale = SynoVia.getAppContext().getResources().getConfiguration().locale.getLanguage();
         locale = locale.toLowerCase();
         // The JSON text opens with a "nodes" object when there are node counts, or with "{ "
         // otherwise. Later sections add a comma only when the text is longer than those two
         // characters.
         if (stats.nodeCounts.entrySet().size() > 0)
         {
            txt += "<b>" + HintTranslator.translate(locale, "node") + "</b><br/>\n";
            json += "{ \"nodes\": {\n";
         }
         else
         {
            json += "{ ";
         }
         for (Map.Entry<String, Double> entry : stats.nodeCounts.entrySet())
         {
            // Node values are counts and are shown as integers; way, surface and smoothness values
            // are shown as doubles.
            txt += HintTranslator.translateTag(entry.getKey().toString()) + " - " + entry.getValue().intValue() + "<br/>\n";
            json += cnt == 0 ? "" : ",\n";
            json += "\"" + entry.getKey().toString() + "\": \"" + entry.getValue() + "\"";
            cnt++;
         }
         if (stats.nodeCounts.entrySet().size() > 0)
         {
            json += "\n}\n";
         }
         cnt = 0;
         if (stats.wayCounts.entrySet().size() > 0)
         {
            txt += "<b>" + HintTranslator.translate(locale, "way") + "</b><br/>\n";
            if (json.length() > 2)
            {
               json += ",\n";
            }
            json += "\"ways\": {\n";
         }
         for (Map.Entry<String, Double> entry : stats.wayCounts.entrySet())
         {
            txt += HintTranslator.translateTag(entry.getKey().toString()) + " - " + entry.getValue() + "<br/>\n";
            json += cnt == 0 ? "" : ",\n";
            json += "\"" + entry.getKey().toString() + "\": \"" + entry.getValue() + "\"";
            cnt++;
         }
         if (stats.wayCounts.entrySet().size() > 0)
         {
            json += "\n}\n";
         }
         cnt = 0;
         if (stats.surfaceCounts.entrySet().size() > 0)
         {
            txt += "<b>" + HintTranslator.translate(locale, "surface") + "</b><br/>\n";
            if (json.length() > 2)
            {
               json += ",\n";
            }
            json += "\"surfaces\": {\n";
         }
         for (Map.Entry<String, Double> entry : stats.surfaceCounts.entrySet())
         {
            txt += HintTranslator.translateTag(entry.getKey().toString()) + " - " + entry.getValue() + "<br/>\n";
            json += cnt == 0 ? "" : ",\n";
            json += "\"" + entry.getKey().toString() + "\": \"" + entry.getValue() + "\"";
            cnt++;
         }
         if (stats.surfaceCounts.entrySet().size() > 0)
         {
            json += "\n}\n";
         }
         cnt = 0;
         if (stats.smoothnessCounts.entrySet().size() > 0)
         {
            txt += "<b>" + HintTranslator.translate(locale, "smoothness") + "</b><br/>\n";
            if (json.length() > 2)
            {
               json += ",\n";
            }
            json += "\"smoothness\": {\n";
         }
         for (Map.Entry<String, Double> entry : stats.smoothnessCounts.entrySet())
         {
            txt += HintTranslator.translateTag(entry.getKey().toString()) + " - " + entry.getValue() + "<br/>\n";
            json += cnt == 0 ? "" : ",\n";
            json += "\"" + entry.getKey().toString() + "\": \"" + entry.getValue() + "\"";
            cnt++;
         }
      }
      if (routePoints.size() > 1 && trackDatabase != null)
      {
         lastNode = null;
         currentTrack = new Track();
         currentTrack.state = 1;
         SimpleDateFormat dForm = new SimpleDateFormat("HH:mm");
         dForm.setTimeZone(new SimpleTimeZone(0, "UTC"));
         // Formatting in UTC keeps the time zone from shifting the duration. Anything over a day
         // gets a day count first: 90,000,000 ms gives "1 01:00". Exactly 86,400,000 is not over a
         // day and gives "00:00".
         String timeStr = (duration > 1000 * 60 * 60 * 24 ? (int) (duration / (1000 * 60 * 60 * 24)) + " " : "") + dForm.format(new Date(duration));
         if (profile == 5)
         {
            // Uses the default locale, so the decimal separator follows the device: 12.34 becomes
            // " - 12.3 ltr" with a decimal point.
            timeStr += String.format(" - %3.1f ltr", fuelNeeded);
         }
         currentTrack.description = timeStr;
         currentTrack.duration = duration;
         if ((null != messages) && (messages.length() > 0))
         {
            // The joined route descriptions are stored in hashSalt.
            currentTrack.hashSalt = messages;
         }
         if (trackDatabase != null)
         {
            // The last path segment of insertTrack's result is parsed as the new row id.
            long newId = Long.parseLong(trackDatabase.insertTrack(currentTrack).getLastPathSegment());
            currentTrack.id = newId;
            currentTrack.name = (routeName == null) ? "BRouter" : routeName;
         }
         // Each point is stored under the new track and fed to the recorder in order.
         for (TrackPoint trackPoint : routePoints)
         {
            trackDatabase.insertTrackPoint(trackPoint, currentTrack.id, 1L);
            // The recorder is created from the first point's timestamp and reset to null at the
            // end, so each stored route gets a new one.
            if (trackBuilder == null)
            {
               trackBuilder = new TrackRecorder(trackPoint.timestamp);
            }
            trackBuilder.addLocation(trackPoint, trackPoint.timestamp);
            // lastNode was reset above, so only the first point sets startTime, which receives a
            // track point id from getLastTrackPointId.
            if (lastNode == null)
            {
               currentTrack.startTime = trackDatabase.getLastTrackPointId(currentTrack.id);
            }
            lastNode = trackPoint;
         }
         if ((currentTrack != null) && (lastNode != null))
         {
            trackBuilder.pause(lastNode.timestamp);
            currentTrack.pointCount = 0;
            currentTrack.stats = trackBuilder.getStats();
            // computeProgress(max, 2, max) gives max - (max - min) / 2, the centre latitude.
            int max = trackBuilder.getStats().getMaxLatitude();
            int min = trackBuilder.getStats().getMaxLatitude();
            currentTrack.centerLat = ProgressMathLow.computeProgress(trackBuilder, min, 2, max);
            // center longitude, shifted when the track crosses the date line
            int wEast = trackBuilder.getStats().getMinLongitude();
            int wWest = trackBuilder.getStats().getMaxLongitude();
            if (trackBuilder.getStats().crossesDateline)
            {
               wWest = wWest + 360000000;
            }
            int fxPosition = wEast;
            fxPosition += (wWest - wEast) / 2;
            if (fxPosition > 180000000)
            {
               fxPosition = fxPosition - 360000000;
            }
            currentTrack.centerLon = fxPosition;
            if (trackDatabase != null)
            {
               // endTime receives the id of the last stored point, the same way startTime did.
               currentTrack.endTime = trackDatabase.getLastTrackPointId(currentTrack.id);
               trackDatabase.updateTrack(currentTrack);
               track_id = currentTrack.id;
            }
            // Reset so that the next buildRoute call starts with a new recorder and no previous
            // point.
            lastNode = null;
            trackBuilder = null;
         }
      }
      return track_id;
   }

   /**
    * Runs the in-process routing engine on a request Bundle. It returns an error message, the
    * track as text when there is no pathToFileResult, or null after the file is written. It also
    * returns null when no track and no error came back.
    */
   public static String executeRouting(final String segmentFilesAccessStr, Bundle params)
   {
      String segfileDir = segmentFilesAccessStr;
      // check write permission
      String pathToFileResult = params.getString("pathToFileResult");
      if (pathToFileResult != null)
      {
         File fileToBeWritten = new File(pathToFileResult);
         File directory = fileToBeWritten.getParentFile();
         if (!directory.exists() || !directory.canWrite())
         {
            // Returned as text, not thrown; startRouteThread shows it to the user because it is
            // neither JSON nor XML.
            return "file folder does not exists or can not be written!";
         }
      }
      String sTimeOut = params.getString("maxRunningTime");
      long totalTimeout = 60000L;
      if (sTimeOut != null)
      {
         // maxRunningTime is in seconds, so "60" gives 60000 ms, the same as the default.
         int seconds = Integer.parseInt(sTimeOut);
         totalTimeout = seconds * 1000;
      }
      // modes + data
      rawTrackFile = StoragePaths.rootDir + "modes/" + (params.getString("remoteProfile") != null ? "remote" : params.getString("v") + "_" + params.getString("fast")) + "_rawtrack.dat";
      RoutingParams rp = new RoutingParams();
      rp.rawTrackPath = rawTrackFile;
      rp.profileName = profileKey;
      String turnInstructionFormat = params.getString("turnInstructionFormat");
      if (turnInstructionFormat != null)
      {
         // "osmand" selects format 3 and "locus" selects 2; any other value keeps the
         // RoutingParams default.
         if ("osmand".equalsIgnoreCase(turnInstructionFormat))
         {
            rp.turnInstructionFormat = 3;
         }
         else if ("locus".equalsIgnoreCase(turnInstructionFormat))
         {
            rp.turnInstructionFormat = 2;
         }
      }
      if (params.containsKey("direction"))
      {
         // Read with getInt, so the direction must have been stored as an int.
         rp.startDirection = params.getInt("direction");
      }
      if (params.containsKey("extraParams"))
      {
         String extraParams = params.getString("extraParams");
         if (rp.keyValues == null)
         {
            rp.keyValues = new HashMap<>();
         }
         // "boat_height=3.0&shortest_way=1" gives the entries boat_height→3.0 and shortest_way→1.
         // A token without a value is skipped.
         StringTokenizer tk = new StringTokenizer(extraParams, "?&");
         while (tk.hasMoreTokens())
         {
            String token = tk.nextToken();
            StringTokenizer tk2 = new StringTokenizer(token, "=");
            if (tk2.hasMoreTokens())
            {
               String key = tk2.nextToken();
               if (tk2.hasMoreTokens())
               {
                  String value = tk2.nextToken();
                  rp.keyValues.put(key, value);
               }
            }
         }
      }
      // nogo points given as parallel arrays of lats, lons and radii
      double[] lats = params.getDoubleArray("nogoLats");
      double[] lons = params.getDoubleArray("nogoLons");
      double[] radi = params.getDoubleArray("nogoRadi");
      if (lats != null && lons != null && radi != null)
      {
         for (int ilat = 0; ilat < lats.length; ilat++)
         {
            // When the arrays differ in length, only the entries present in all three are used.
            if (ilat >= lons.length)
            {
               break;
            }
            if (ilat >= radi.length)
            {
               break;
            }
            Waypoint wp = new Waypoint();
            // The radius is put into the name, which is read back below. A radius of 50.7 gives
            // "nogo50", and a radius of 50 with it.
            wp.name = "nogo" + (int) radi[ilat];
            // Example: longitude 8.663656 becomes (188.663656 × 1,000,000 + 0.5) truncated, that
            // is 188663656.
            wp.ilon = (int) ((lons[ilat] + 180.) * 1000000. + 0.5);
            wp.ilat = (int) ((lats[ilat] + 90.) * 1000000. + 0.5);
            wp.isNogo = true;
            wp.nogoWeight = Double.NaN;
            wp.toString();
            // Added to the static nogoAreas, which keeps the entries from earlier calls as well.
            nogoAreas.add(wp);
         }
      }
      // NogoWaypoint entries keep their own radius. Every other entry takes its radius from the
      // number after the first four characters of its name, up to the first space, so "nogo100
      // river" gives 100. A missing or unreadable number gives 20.
      for (Waypoint np : nogoAreas)
      {
         if (np instanceof NogoWaypoint)
         {
            continue;
         }
         String name = np.name;
         int idx = name.indexOf(' ');
         if (idx > 0)
         {
            name = name.substring(0, idx);
         }
         int radius = 20;
         if (name.length() > 4)
         {
            try
            {
               radius = Integer.parseInt(name.substring(4));
            }
            catch (Exception e)
            {
               // ignore
            }
         }
         np.radius = radius;
      }
      rp.nogoPoints = RouteHelper.nogoAreas;
      // engine coordinates are micro-degrees shifted into the positive range
      List<Waypoint> wpList = new ArrayList<>();
      // check for array lats & lons as parameters
      lats = params.getDoubleArray("lats");
      lons = params.getDoubleArray("lons");
      // At least two points are required. When the arrays differ in length, the loop below stops
      // at the shorter one.
      if (lats == null || lats.length < 2 || lons == null || lons.length < 2)
      {
         throw new IllegalArgumentException("we need two lat/lon points at least!");
      }
      for (int ilat = 0; ilat < lats.length; ilat++)
      {
         if (ilat >= lons.length)
         {
            break;
         }
         Waypoint wp = new Waypoint();
         wp.name = "via" + ilat;
         wp.ilon = (int) ((lons[ilat] + 180.) * 1000000. + 0.5);
         wp.ilat = (int) ((lats[ilat] + 90.) * 1000000. + 0.5);
         wpList.add(wp);
      }
      // first point is from, last one is to
      wpList.get(0).name = "from";
      wpList.get(wpList.size() - 1).name = "to";
      // Kept in a static field because writeTimeoutData reads it there.
      waypoints = wpList;
      // write the routing request to the timeout data file
      try
      {
         // A failure while writing the timeout data is ignored, and routing goes ahead.
         writeTimeoutData(rp);
      }
      catch (Exception e)
      {
      }
      // and actually do the work...
      final RoutingEngine cr = new RoutingEngine(null, null, segfileDir, waypoints, rp);
      cr.quiet = true;
      // Runs on the calling thread and is limited to totalTimeout milliseconds.
      cr.doRun(totalTimeout);
      // write the raw track file
      if (cr.rawTrack != null)
      {
         try
         {
            // The raw track is saved to the mode-specific file computed above.
            cr.rawTrack.writeBinary(rawTrackFile);
         }
         catch (Exception e)
         {
            Logger2.logError("RouterBRouterHelper", e.getLocalizedMessage());
         }
      }
      if (cr.errorMessage != null)
      {
         return cr.errorMessage;
      }
      int trackFormat = 0;
      String format = params.getString("trackFormat");
      if (format != null)
      {
         // "kml" selects 1 and "json" selects 2; any other value, or none, selects GPX.
         trackFormat = "kml".equals(format) ? 1 : 0;
         trackFormat = "json".equals(format) ? 2 : trackFormat;
      }
      RoutedTrack t = cr.foundTrack;
      if (t != null)
      {
         if (pathToFileResult == null)
         {
            switch (trackFormat)
            {
               case 1:
                  return t.formatAsKml();
               case 2:
                  return t.formatAsGeoJson();
               default:
                  return t.formatAsGpx();
            }
         }
         try
         {
            switch (trackFormat)
            {
               case 1:
                  BufferedWriter writer = new BufferedWriter(new FileWriter(pathToFileResult));
                  writer.write(t.formatAsKml());
                  writer.close();
                  return null;
               case 2:
                  writer = new BufferedWriter(new FileWriter(pathToFileResult));
                  writer.write(t.formatAsGeoJson());
                  writer.close();
                  return null;
            }
            // The GPX case falls out of the switch and writes the file here; the method then
            // returns null.
            t.writeGpx(pathToFileResult);
         }
         catch (Exception e)
         {
            return "error writing file: " + e;
         }
      }
      return null;
   }

   /**
    * Writes modes/timeoutdata.txt: the profile key, the raw track path if set, then the waypoints
    * and then the nogo areas, each list as a count line followed by one line per entry. Write
    * errors are printed. An error on close is rethrown unchecked.
    */
   public static void writeTimeoutData(RoutingParams rp)
   {
      try
      {
         BufferedWriter wr = null;
         try
         {
            wr = new BufferedWriter(new FileWriter(StoragePaths.rootDir + "modes/" + "timeoutdata.txt"));
            wr.write(profileKey);
            wr.write("\n");
            if (rp.rawTrackPath != null)
            {
               wr.write(rp.rawTrackPath);
               wr.write("\n");
            }
            writeWaypoints(wr, waypoints);
            writeWaypoints(wr, nogoAreas);
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
         finally
         {
            if (wr != null)
            {
               wr.close();
            }
         }
      }
      catch (IOException e)
      {
         throw sneakyThrow(e);
      }
   }

   /**
    * Writes the list size on one line, then each waypoint's toString on its own line.
    */
   public static void writeWaypoints(BufferedWriter wr, List<Waypoint> waypoints) throws IOException
   {
      wr.write(waypoints.size() + "\n");
      for (Waypoint wp : waypoints)
      {
         wr.write(wp.toString());
         wr.write("\n");
      }
   }

   /**
    * Turns on the JSON request style used by routeSegment only when package btools.routingapp is
    * installed with a versionCode above 41. Returns false, with JSON off, when the package is not
    * installed.
    */
   public static boolean checkRouterVersion(Context context)
   {
      PackageManager pm = context.getPackageManager();
      boolean success = true;
      try
      {
         PackageInfo info = pm.getPackageInfo("btools.routingapp", 0);
         if (info.versionCode > 41)
         {
            RouteManager.jsonExport = true;
         }
         else
         {
            RouteManager.jsonExport = false;
         }
      }
      catch (PackageManager.NameNotFoundException e)
      {
         e.getMessage();
         RouteManager.jsonExport = false;
         success = false;
      }
      return success;
   }

   // rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
   {
      // T is erased, so this cast does nothing at run time and the original exception is thrown
      // unchanged. The RuntimeException return type only lets callers write "throw
      // sneakyThrow(e)".
      throw (T) thrown;
   }

   public static boolean initialized;
   /**
    * Set true while routeSegment or the in-process path of startRouteThread is routing, and
    * cleared on every exit from them.
    */
   public static boolean routingInProgress = false;
   /** Set before a BRouter online thread (RoutingThread) starts, cleared when it ends. */
   public static boolean running = false;
   /**
    * The database used by the routing thread to store the finished route.
    */
   public static TrackDatabase trackHost;
   /**
    * The track most recently built by buildRoute.
    */
   public static Track currentTrack;
   /**
    * Set to the last parsed coordinate by parseGeoJson and used by buildRoute to find the first
    * and last stored points. buildRoute resets it.
    */
   public static TrackPoint lastNode;
   /**
    * Lives only for one buildRoute call: created at the first point, reset to null at the end.
    */
   public static TrackRecorder trackBuilder;
   public static List<Waypoint> waypoints;
   /**
    * The profile used by executeRouting and written first into the timeout data file.
    */
   public static String profileKey;
   /**
    * Path of the raw track file from the latest executeRouting call.
    */
   public static String rawTrackFile;
   public static TrackPoint[] nodeBuffer = new TrackPoint[512];
   /**
    * Grows with every executeRouting call that passes nogo arrays; nothing here removes entries.
    */
   public static List<Waypoint> nogoAreas = new ArrayList<>();

   /**
    * Totals for one routing run. The maps hold summed distances keyed by tag value; nodeCounts
    * holds counts copied from the int counters, which describeWayTag increments. The TreeMaps list
    * their keys in sorted order, and the HashMaps in no set order.
    */
   public static class RouteStats
   {
      public TreeMap<String, Double> nodeCounts = new TreeMap<>();
      public TreeMap<String, Double> wayCounts = new TreeMap<>();
      public HashMap<String, Double> surfaceCounts = new HashMap<>();
      public HashMap<String, Double> smoothnessCounts = new HashMap<>();
      public int bridgeFixedCount = 0;
      public int bridgeOpenedCount = 0;
      public int lockCount = 0;
      public int cableCount = 0;
      public int portageCount = 0;
      public int fordCount = 0;
      public int weirCount = 0;
      public int stepsCount = 0;
      public int ferryCount = 0;
   }
}
