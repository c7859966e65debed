/*
 * Loads an S-57 chart cell or catalogue into a TrackStore and turns its decoded records into area
 * and point features, grouped by a scale index taken from each record's SCAMIN. loadChart opens a
 * plain path or a content URI and decodes it. It then copies the cell metadata. For a plain-file
 * .000 cell loaded with updates enabled and without fullDecode, it also merges the readable
 * sibling update files .001 to .009 into the same store. The first update call after a load walks
 * every stored track once and fills the scale buckets and the M_COVR buffer. It then drops the
 * store and sets decoded, so later calls only hand out the built features. onStart empties the
 * feature collections and onStop clears the store, so loadChart must run before update can produce
 * anything.
 */
package app.s57;

import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;

import androidx.documentfile.provider.DocumentFile;

import app.files.Logger2;
import app.track.MapManager;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.data.GeometryTypes;

import features.AreaFeature;
import features.PointFeature;

import geo.GeoCoord;
import geo.KeyValuePair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class S57FileReader extends TrackListener {

    /**
     * Reset to false by loadChart and set true once update has converted the store. While it is
     * true, update skips conversion and only copies out the features it already built.
     */
    public boolean decoded;

    /**
     * Holds the opened File for plain paths and is set to null for content: URIs. The update-file
     * search derives the sibling file names from it.
     */
    public File mapFile;

    /**
     * Cell metadata copied from the store after a non-catalogue decode: timestamp from timeLast,
     * edition from timeMark, title from sourceName and name from keyName. A .031 catalogue load
     * leaves these fields as they were, except edition, which loadChart always resets to 1.
     */
    public long timestamp;
    public String chartTitle;
    public String chartName;
    public long edition;
    /**
     * Scratch value written by the point branches of update with the z of the sample last
     * resolved. Because it is a field, it keeps that last value after update returns.
     */
    public double depth;
    /**
     * Depth thresholds that each loadChart resets to 1.5, 2.0 and 5.0. update compares a depth
     * area's DRVAL1/DRVAL2 range against them to choose the depth tag and the priority step.
     */
    public double shallowDepth, mediumDepth, deepDepth;

    /**
     * Decoded store for the current load, replaced by each loadChart and created by addFeature if
     * absent. update sets it to null after conversion; after that, getBounds, getKeys and
     * getChartTitle fall back to their empty results.
     */
    public TrackStore chart;
    /**
     * Remembers the flag passed to the last loadChart. When it is true, a cell's store is cleared
     * right after its metadata is copied, and update files are not read.
     */
    public boolean fullDecode;

    public CopyOnWriteArrayList<AreaFeature> areaObjects ;
    /**
     * Receives the polygon of each M_COVR area. update adds all of it to the area output
     * regardless of maxScale, unlike the scale buckets.
     */
    public CopyOnWriteArrayList<AreaFeature> areaBuffer  ;
    public CopyOnWriteArrayList<PointFeature> pointObjects;
    public CopyOnWriteArrayList<PointFeature> pointBuffer ;
    /**
     * Features keyed by the scale index derived from each record's SCAMIN; update returns only the
     * buckets whose key is at most maxScale. Both maps are first created in loadChart, so update
     * relies on an earlier loadChart before it reads them.
     */
    public HashMap<Integer, ArrayList<AreaFeature>> areaByScale;
    public HashMap<Integer, ArrayList<PointFeature>> pointByScale;

    /**
     * Coordinates of BOYCAR, BOYLAT, BOYSAW and BOYSPP point features, collected during
     * conversion. The topmark pass prefixes the symbol of a topmark found at one of these
     * positions with BOY_. Lookups go through GeoCoord's equals and hashCode.
     */
    public Set<GeoCoord> buoyPositions;
    /**
     * TOPMAR tracks set aside during the main conversion loop and turned into features after it,
     * when every buoy position is already known.
     */
    public Set<TrackStore.Track> topmarkFeatures;

    /**
     * Multiplier that roundDepth applies before truncating to one decimal; at 1 the depth keeps
     * its own units.
     */
    public float depthScale = 1f;

    /**
     * updateEnabled starts true, so a base cell loaded without fullDecode picks up its update
     * files unless a caller switches it off.
     */
    public S57FileReader() {
        ByteOrder order = ByteOrder.BIG_ENDIAN;
        updateEnabled = true;
    }

    /**
     * Empties the feature lists and scale buckets but leaves decoded and chart unchanged, so the
     * features are rebuilt only after a new loadChart resets decoded. Each bucket list is cleared
     * before its map is cleared, which also empties the list for any holder of a reference to it.
     */
    @Override public void onStart() {
        if (areaObjects!=null) areaObjects.clear();
        if (areaBuffer !=null) areaBuffer .clear();
        if (pointObjects!=null) pointObjects.clear();
        if (pointBuffer!=null) pointBuffer.clear();
        if (areaByScale!=null) {
            for (ArrayList<AreaFeature> areas:areaByScale.values()) {
                areas.clear();
            }
            areaByScale.clear();
        }
        if (pointByScale!=null) {
            for (ArrayList<PointFeature> points:pointByScale.values()) {
                points.clear();
            }
            pointByScale.clear();
        }
    }

    /**
     * Clears the store's content but keeps the chart reference. loadChart also calls this when an
     * exception reaches its outer catch.
     */
    @Override public void onStop() {
        if (chart!=null) {
            chart.clear();
        }
    }

    /**
     * Gates the merge of the .001 to .009 update files onto a plain-file .000 cell.
     */
    public boolean updateEnabled;
    /**
     * Returns false only when the source is missing, not a file or unreadable, or when an
     * exception reaches the outer catch. Decoder exceptions are caught and logged, so a partly
     * decoded store still returns true. Example: file /data/cell.000 with fullDecode false decodes
     * the cell, copies its metadata and then tries cell.001 through cell.009.
     */
    public boolean loadChart(Bundle b, boolean fullDecode) {

        // A missing file key gives the default name. That name takes the plain-file branch and
        // then fails the exists check, unless a file of that name exists.
        String mapFileName = b.getString("file", "xxx");
        b.getString("dir", "null");
        decoded = false;

        this.fullDecode = fullDecode;

        // Metadata and depth thresholds are reset before any check, so even a failed load leaves
        // edition 1 and the default thresholds.
        edition = 1;
        shallowDepth = 1.5 ;
        mediumDepth  = 2.0 ;
        deepDepth    = 5.0 ;

        // Both bucket maps are created together on the first load and reused by later loads; only
        // areaByScale is tested.
        if (areaByScale == null) {
            areaByScale = new HashMap<>();
            pointByScale = new HashMap<>();
        }

        try {

            InputStream input = null;

            // content: URIs are checked through DocumentFile and opened with the application's
            // ContentResolver. Any other name is treated as a file-system path.
            if(mapFileName.startsWith("content:")) {
                mapFile = null;
                DocumentFile df = DocumentFile.fromSingleUri(SynoVia.getAppContext(), Uri.parse(mapFileName));
                // A null DocumentFile raises an exception, which the outer catch turns into onStop
                // and a false result. The other failed checks just log and return false.
                if (df == null) {
                    throw new IllegalArgumentException("mapFile must not be null");
                } else if (!df.exists()) {
                    Logger2.logError("S57FileReader", "not exists " + mapFileName);
                    return false;
                } else if (!df.isFile()) {
                    Logger2.logError("S57FileReader", "not isFile " + mapFileName);
                    return false;
                } else if (!df.canRead()) {
                    Logger2.logError("S57FileReader", "not canRead " + mapFileName);
                    return false;
                }
                input = SynoVia.getAppContext().getContentResolver().openInputStream(Uri.parse(mapFileName));

            } else {
                // For plain paths mapFile is kept, which the update-file search below needs.
                // Failures of exists, isFile and canRead each log and return false.
                mapFile = new File(mapFileName);
                if(!mapFile.exists()) {
                    Logger2.logError("S57FileReader", "not exists " + mapFile.getAbsolutePath());
                    return false;
                } else if (!mapFile.isFile()) {
                    Logger2.logError("S57FileReader", "not isFile");
                    return false;
                } else if(!mapFile.canRead()) {
                    Logger2.logError("S57FileReader", "not canRead " + mapFile.getAbsolutePath());
                    return false;
                }
                input = new FileInputStream(mapFile);
            }

            // Names ending in .031 are decoded as a catalogue with the full-decode flag forced to
            // true, and the resulting bounds index is reordered by sortIndex. No metadata is
            // copied and no update files are read for them.
            if(mapFileName.endsWith(".031")) {

                boolean debug = S57Decoder.debugFlag;
                chart = new TrackStore(true);

                Logger2.logError("S57FileReader","decode catalog " + mapFileName);
                S57Decoder decoder = new S57Decoder();
                try {
                    decoder.decode(input, chart, true);
                } catch (Exception e) {
                    Logger2.logError("S57FileReader","decode catalog "+e.getMessage());
                }

                // sortIndex returns a new map, so the store's boundsMap field is replaced rather
                // than reordered in place. The log line records how long the sort took.
                if(chart.boundsMap!=null) {
                    long t = System.currentTimeMillis();
                    chart.boundsMap = sortIndex(chart.boundsMap);
                    Logger2.logError("S57", "endFile 4 " + (System.currentTimeMillis() - t) + "ms");
                }

            } else {

                boolean debug = S57Decoder.debugFlag;
                chart = new TrackStore(true);

                long t = System.currentTimeMillis();
                S57Decoder decoder = new S57Decoder();
                try {
                    // The caller's fullDecode is passed through here. Decoder exceptions are
                    // logged, and the load carries on with whatever the store holds.
                    decoder.decode(input, chart, fullDecode);
                } catch (Exception e) {
                    Logger2.logError("S57FileReader","decodeChart: "+e.getMessage());
                }
                Logger2.logError("S57FileReader","decode s57: "+ (System.currentTimeMillis()-t)+"ms");
                // These values are read straight after the base decode, so they describe the base
                // cell; update files merged below do not change them.
                timestamp = chart.timeLast;
                edition = chart.timeMark;
                chartTitle = chart.sourceName;
                chartName = chart.keyName;

                // With fullDecode the store is cleared once the metadata has been copied, and the
                // update search below is skipped by its own fullDecode test.
                if (fullDecode) {
                    chart.clear();
                }

                // Updates are applied only to plain-file .000 cells. A content: URI leaves
                // mapFile null in this call.
                if (mapFile!=null && mapFile.getName().endsWith(".000") && updateEnabled && !fullDecode) {

                    // Update names come from the base path with its last character replaced by the
                    // digit i, so cell.000 gives cell.001 through cell.009. They are applied in
                    // that order, so later updates land on top of earlier ones. Missing or
                    // unreadable files are skipped without ending the search.
                    for (int i=1; i<10; i++) {
                        File upd =  new File(mapFile.getAbsolutePath().substring(0,mapFile.getAbsolutePath().length()-1)+i);
                        if (!upd.exists() || !upd.canRead()) continue;

                        upd.getName();
                        upd.canRead();

                        // Each update is decoded into its own store so that its records can be
                        // matched against the base store by track id before being merged.
                        TrackStore c = new TrackStore(true);
                        S57Decoder d = new S57Decoder();
                        try {
                            FileInputStream updInput = new FileInputStream(upd);
                            try {
                                // An IOException from decode is printed and the stream is then
                                // closed. Other exceptions go to the outer handlers, which log
                                // them. In every case the merge below still runs on whatever c
                                // holds.
                                d.decode(updInput, c, false);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            updInput.close();
                        } catch (FileNotFoundException e) {
                            Logger2.logError("S57FileReader","decodeChart: "+e.getMessage());
                        } catch (Exception e) {
                            Logger2.logError("S57FileReader","decodeChart: "+e.getMessage());
                        }

                        chart.tag.compareTo(c.tag);
                        // The merge runs only when comparing the base tag with the update's tag
                        // yields exactly -1. Otherwise the update's records are discarded by
                        // c.clear() further down.
                        if (chart.tag.compareTo(c.tag)==-1) {
                            // overwrite points, track segment points and param values
                            for (int k=0;k<c.trackMap.size();k++) {
                                long s = c.trackMap.keyAt(k);
                                TrackStore.Track trackNew = c.trackMap.get(s);
                                TrackStore.Track trackOrig = chart.trackMap.get(trackNew.trackId);
                                // && binds tighter than ||, so a record with geometry index 1 is
                                // always removed. A record with index 3 is removed only when it
                                // has no points. The removal uses the update's track id, and the
                                // update record itself is not added.
                                if (trackNew.segments.index==1
                                        || trackNew.segments.index==3
                                        && trackNew.segments.points.size()==0) {
                                    chart.trackMap.remove(trackNew.trackId);
                                    continue;
                                }
                                // A track id absent from the base store is copied in along with
                                // the geometry it points to. The track is put into trackMap only
                                // after its points have been copied.
                                if (trackOrig==null) {
                                    // new track
                                    for(TrackStore.Point2 p:trackNew.segments.points) {
                                        if(trackNew.trackId==3893) {
                                            trackNew.trackId = 3893;
                                        }

                                        // Sounding records point at a block in blocksB. The block
                                        // is put into the base store, and each sample it lists is
                                        // copied from sampleC: addSample with depth for kind 5,
                                        // addPoint otherwise.
                                        if(trackNew.kind==KindRegistry.Kind.SOUNDG) {
                                            TrackStore.Range m = c.blocksB.get(p.time);
                                            if(m!=null) {
                                                chart.blocksB.put(p.time, m);
                                                for(long n:m.values) {
                                                    TrackStore.Sample sample = c.sampleC.get(n);
                                                    if(sample!=null) {
                                                        if(sample.kind==5) {
                                                            chart.addSample(n, sample.x, sample.y, sample.z);
                                                        } else {
                                                            chart.addPoint(n, sample.x, sample.y, sample.kind);
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            // For other kinds, a point sample keyed by the point's
                                            // time is copied under the track id. If there is none,
                                            // the time is looked up as an edge in blockMap
                                            // instead.
                                            TrackStore.Sample sample = c.sampleA.get(p.time);
                                            if(sample!=null) {
                                                chart.addPoint(trackNew.trackId, sample.x, sample.y, sample.kind);
                                            } else {
                                                TrackStore.Range range = c.blockMap.get(p.time);
                                                if(range!=null) {
                                                    // A fresh Range becomes the store's primaryRange and
                                                    // is registered under the same key. setRange then
                                                    // marks the start node with 1 and the end node with
                                                    // 2. After that the start node, the inner nodes in
                                                    // order and the end node are added from sampleB,
                                                    // skipping any that are not found.
                                                    chart.primaryRange = new TrackStore.Range();
                                                    chart.blockMap.put(p.time, chart.primaryRange);
                                                    chart.setRange(range.start, 1);
                                                    chart.setRange(range.end, 2);
                                                    TrackStore.Sample sA = c.sampleB.get(range.start);
                                                    if(sA!=null) {
                                                        chart.addPoint(range.start, sA.x, sA.y, sA.kind);
                                                    }
                                                    for(long n:range.values) {
                                                        sA = c.sampleB.get(n);
                                                        if(sA!=null) {
                                                            chart.addPoint(n, sA.x, sA.y, sA.kind);
                                                        }
                                                    }
                                                    sA = c.sampleB.get(range.end);
                                                    if(sA!=null) {
                                                        chart.addPoint(range.end, sA.x, sA.y, sA.kind);
                                                    }

                                                }
                                            }
                                        }
                                    }
                                    chart.trackMap.put(trackNew.trackId, trackNew);
                                } else {
                                    // update track values
                                    if (trackOrig.params!=null)
                                        trackOrig.params.toString();
                                    if (trackNew.params!=null)
                                        trackNew.params.toString();
                                    // An existing track is updated only when the base and the
                                    // update share a geometry index; with different indices the
                                    // base track stays as it is.
                                    if (trackNew.segments.index==trackOrig.segments.index) {

                                        // update param
                                        for (Map.Entry<AttributeCodes.AttributeCode, AttributeFormatter.AttributeValue> pNew : trackNew.params.entrySet()) {
                                            AttributeFormatter.AttributeValue pOrig = trackOrig.params.get(pNew.getKey());
                                            Object newCode = pNew.getKey();
                                            if (newCode!=null) newCode.toString();
                                            Object newValue = pNew.getValue().value;
                                            if (newValue!=null) newValue.toString();
                                            Object oldValue;
                                            if (pOrig==null) oldValue = "no val";
                                            else oldValue = pOrig.value;
                                            if (oldValue!=null) oldValue.toString();
                                            if (pOrig!=null)
                                                pOrig.value = pNew.getValue().value;
                                        }

                                        // move the point position

                                        if(trackNew.segments.points!=null && trackNew.segments.points.size()>0) {
                                            // Sounding positions are not moved. Only a
                                            // single-point update matched to a single-point base
                                            // track gets new coordinates; other shapes are logged
                                            // and left unchanged.
                                            if(trackNew.kind==KindRegistry.Kind.SOUNDG) {
                                                Logger2.logError("S57FileReader", "no sound data");
                                            } else if (trackNew.segments.points.size()==1 && trackOrig.segments.points.size()==1) {
                                                // single point
                                                TrackStore.Point2 p = trackNew.segments.points.get(0);
                                                TrackStore.Sample pNew = c.sampleA.get(p.time);
                                                if(pNew!=null) {
                                                    TrackStore.Point2 puOrig = trackOrig.segments.points.get(0);
                                                    TrackStore.Sample pOrig = chart.sampleA.get(puOrig.time);

                                                    double oldX = pOrig.x;
                                                    // The base sample object is modified in place: x and
                                                    // y take the update's values, while its z and kind
                                                    // stay as they were.
                                                    pOrig.x = pNew.x;
                                                    pOrig.y = pNew.y;

                                                }
                                            } else {
                                                Logger2.logError("S57FileReader", "no pos data "+trackNew.trackId+": " + trackNew.segments.points.size() + " " + trackOrig.segments.points.size());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The update store is cleared after each file, whether or not it was
                        // merged.
                        c.clear();
                    }
                    Logger2.logError("S57FileReader","decode s57 updates: "+ (System.currentTimeMillis()-t)+"ms");
                }
            }
            // The input stream is closed once decoding and merging are done. An exception reaching
            // the catch below clears the store through onStop and returns false.
            if(input!=null) input.close();
        } catch (Exception e) {
            Logger2.logError("S57FileReader","Error generation");
            e.printStackTrace();
            onStop();
            return false;
        }

        return true;
    }


    /**
     * Converts the current store into features on the first call after a load, then appends
     * features on every call. y gets the whole M_COVR buffer plus every area bucket with key at
     * most maxScale, and z gets every point bucket within the same limit. The lists are appended
     * to, not cleared, and bucket order follows HashMap iteration. Example: with buckets 2, 5 and
     * 9 and maxScale 5, buckets 2 and 5 are returned.
     */
    @Override public void update(CopyOnWriteArrayList<AreaFeature> y, CopyOnWriteArrayList<PointFeature> z, int maxScale) {

        long key;
        GeoCoord coord;

        // The two area lists are created together, so only areaObjects is tested; the point lists
        // are checked one by one.
        if(areaObjects==null) {
            areaObjects = new CopyOnWriteArrayList<>();
            areaBuffer  = new CopyOnWriteArrayList<>();
        }

        if(pointObjects==null)
            pointObjects = new CopyOnWriteArrayList<>();
        if(pointBuffer==null)
            pointBuffer = new CopyOnWriteArrayList<>();


        // Conversion needs a store and runs once per load. decoded stays true until the next
        // loadChart, so later calls go straight to copying the buckets.
        if(chart!=null && !decoded) {

            // Shared by every light's description text and reset before each use.
            StringBuffer depthBuffer = new StringBuffer();
            boolean lastWasMCovr = false;

            for(int i=0;i<chart.trackMap.size();i++) {

                key = chart.trackMap.keyAt(i);
                TrackStore.Track t = chart.trackMap.get(key);

                // A missing SCAMIN, or a value that is not a Long, makes the cast throw. The catch
                // then keeps 9999999, and MapManager maps that denominator to its nearest scale
                // index.
                AttributeFormatter.AttributeValue formatterValue = t.params.get(AttributeCodes.AttributeCode.SCAMIN);
                long scale = 9999999;
                try {
                    scale = (Long) formatterValue.value;
                } catch (Exception e) {}
                int scaleIndex = MapManager.findNearestScaleDenominatorIndex(scale);

                int drawId = -1;
                // Only the AREA, LINE and POINT type names map to a branch. Any other name leaves
                // drawId at -1, and the track produces no feature.
                switch(GeometryTypes.typeName(t.segments.index)) {
                    case"AREA":
                        drawId = 0; break;
                    case"LINE":
                        drawId = 1; break;
                    case"POINT":
                        drawId = 2; break;
                }
                switch(drawId) {
                    case 0:
                    {
                        // areas


                        ArrayList<KeyValuePair> list;
                        // The flag is set before the ring is built and is cleared only when a
                        // polygon is stored. So if an M_COVR area yields no points, the flag stays
                        // set and the next area that has points also goes to areaBuffer.
                        if(t.kind.name().equals("M_COVR")) lastWasMCovr = true;

                        // prepare coordinates
                        ArrayList<GeoCoord> points = new ArrayList<>();

                        if(t!=null && t.segments.points!=null && t.segments.points.size()>0) {

                            TrackStore.Range range;

                            int xLatSize = 0;

                            boolean xLatMode = false;

                            for(TrackStore.Point2 p:t.segments.points) {

                                // Points marked invalid are skipped here. The line branch has no
                                // valid test.
                                if(p.valid==false) continue;

                                // Each point's time is the key of an edge in blockMap. The edge
                                // holds a start node, inner node ids in values and an end node,
                                // all resolved through sampleB.
                                range = chart.blockMap.get(p.time);
                                if(range==null) continue;

                                // reversed edge: start at its end node, insert the inner nodes in reverse order
                                if(p.visible==false) {
                                    TrackStore.Sample pStart = chart.sampleB.get(range.end);
                                    if(pStart!=null) points.add(new GeoCoord(pStart.x, pStart.y));
                                    xLatMode = true;
                                    // xLatSize is the list size right after the end node, so each
                                    // inner node is inserted at that same index and pushes the
                                    // earlier inner nodes back. Trace: start S, inner a then b,
                                    // end E. A reversed edge gives E, b, a, then S; a forward edge
                                    // gives S, a, b, E.
                                    xLatSize = points.size();
                                } else {
                                    TrackStore.Sample pStart = chart.sampleB.get(range.start);
                                    if(pStart!=null) points.add(new GeoCoord(pStart.x, pStart.y));
                                    xLatMode = false;
                                }

                                if(range.values.size()>0) {
                                    for(long ccc:range.values) {
                                        TrackStore.Sample pSample = chart.sampleB.get(ccc);
                                        if(pSample==null) continue;
                                        if(xLatMode) {
                                            points.add(xLatSize, new GeoCoord(pSample.x, pSample.y));
                                        } else {
                                            points.add(new GeoCoord(pSample.x, pSample.y));
                                        }
                                    }
                                }

                                if(p.visible==false) {
                                    TrackStore.Sample pStart = chart.sampleB.get(range.start);
                                    // A missing closing node only skips that one append; the nodes
                                    // already added for the edge stay in the ring.
                                    if(pStart==null) continue;
                                    points.add(new GeoCoord(pStart.x, pStart.y));
                                } else {
                                    TrackStore.Sample pStart = chart.sampleB.get(range.end);
                                    if(pStart==null) continue;
                                    points.add(new GeoCoord(pStart.x, pStart.y));
                                }

                            }

                            // Closing the ring repeats the first coordinate at the end, so a ring
                            // built from n collected points holds n+1 entries.
                            if(points.size()>0) {

                                // close the ring
                                points.add(points.get(0));

                                list = new ArrayList<KeyValuePair>();
                                // The base priority comes from PriorityLookup. Only the depth tag
                                // below can raise it; the later RESTRN, TRAFIC and LNDARE rules
                                // change the tag text only.
                                byte ff = PriorityLookup.priorityOf(t);

                                String m = "*";
                                if(t.params.containsKey(AttributeCodes.AttributeCode.DRVAL1)
                                        || t.params.containsKey(AttributeCodes.AttributeCode.DRVAL2)
                                        ) {
                                    // A missing DRVAL1 counts as -1, and a missing DRVAL2 becomes
                                    // DRVAL1 + 0.01. Each later test overrides the earlier one, so
                                    // the deepest threshold both values exceed wins. With the
                                    // defaults 1.5/2.0/5.0, DRVAL1=3 and DRVAL2 missing give
                                    // maxDepth=3.01, so the tag is DEPMD and the priority goes up by 1.
                                    // With DRVAL1 missing, the tag is DEPIT and the priority goes
                                    // up by 3.
                                    double minDepth=-1, maxDepth=0.01+minDepth;
                                    // The tag is assigned only after both casts succeed. If a
                                    // DRVAL value is not a Double, the catch leaves the tag at *
                                    // and the priority unchanged.
                                    try {
                                        AttributeFormatter.AttributeValue formatterValue1 = t.params.get(AttributeCodes.AttributeCode.DRVAL1);
                                        minDepth = formatterValue1 == null ? -1 : (Double) formatterValue1.value;
                                        maxDepth = minDepth + 0.01;
                                        AttributeFormatter.AttributeValue formatterValue2 = t.params.get(AttributeCodes.AttributeCode.DRVAL2);
                                        if(formatterValue2 != null) maxDepth = ((Double)(formatterValue2.value)).doubleValue();
                                        // DEPVS needs a non-negative DRVAL1 and a positive upper
                                        // value. Example: DRVAL1=0 with DRVAL2=1 gives DEPVS and
                                        // +1, because neither value reaches the 1.5 threshold.
                                        m = minDepth >= 0. && maxDepth > 0.
                                                ? "DEPVS"
                                                : "DEPIT";
                                        if(minDepth>=shallowDepth && maxDepth>shallowDepth) m = "DEPMS";
                                        if(minDepth>=mediumDepth && maxDepth>mediumDepth ) m = "DEPMD";
                                        if(minDepth>=deepDepth && maxDepth>deepDepth )   m = "DEPDW";
                                        switch(m) {
                                            case "DEPIT": ff += 3; break;
                                            case "DEPVS": ff += 1; break;
                                            case "DEPMS": ff += 2; break;
                                            case "DEPMD": ff += 1; break;
                                            case "DEPDW": ff += 0; break;
                                            default: break;
                                        }
                                    } catch (Exception e) {}
                                }

                                // Precedence follows the order of these tests: a named LNDARE
                                // overrides the depth tag, RESTRN overrides that, and TRAFIC
                                // overrides all of them.
                                if(t.kind.name().equals("LNDARE")) {
                                    if(t.params.containsKey(AttributeCodes.AttributeCode.OBJNAM)) {
                                        m = "test";
                                    }
                                }

                                if(t.params.containsKey(AttributeCodes.AttributeCode.RESTRN)) {
                                    AttributeFormatter.AttributeValue formatterValue1 = t.params.get(AttributeCodes.AttributeCode.RESTRN);
                                    // Only the text before the first comma is kept, so a value
                                    // formatted as 7,14 gives RESTRN7.
                                    m = formatterValue1 == null ? "RESTRN0"
                                            : "RESTRN"+AttributeFormatter.format(formatterValue1, AttributeCodes.AttributeCode.RESTRN);
                                    if (m.contains(",")) m = m.substring(0, m.indexOf(","));
                                }

                                if(t.params.containsKey(AttributeCodes.AttributeCode.TRAFIC)) {
                                    AttributeFormatter.AttributeValue formatterValue1 = t.params.get(AttributeCodes.AttributeCode.TRAFIC);
                                    m = formatterValue1 == null ? "TRAFIC3"
                                            : "TRAFIC"+AttributeFormatter.format(formatterValue1, AttributeCodes.AttributeCode.TRAFIC);
                                }

                                // The first pair always holds the object class and its tag; any
                                // later pairs carry the name and the orientation.
                                list.add(new KeyValuePair(t.kind.name(), m));

                                // OBJNAM takes precedence over INFORM for the name. Numbers become
                                // their decimal strings, lists their toString form, and any other
                                // OBJNAM type becomes ?.
                                if(t.params.containsKey(AttributeCodes.AttributeCode.OBJNAM)) {
                                    AttributeFormatter.AttributeValue formatterValue1 = t.params.get(AttributeCodes.AttributeCode.OBJNAM);
                                    if(formatterValue1.value instanceof Double) m = Double.toString(((Double)formatterValue1.value).doubleValue());
                                    else if(formatterValue1.value instanceof Long) m = Long.toString(((Long)formatterValue1.value).longValue());
                                    else if(formatterValue1.value instanceof String) m = (String) formatterValue1.value;
                                    else {
                                        if(formatterValue1.value instanceof ArrayList) {
                                            m = ""+((ArrayList)formatterValue1.value).toString();
                                        } else {
                                            m = "?";
                                        }
                                    }
                                    list.add(new KeyValuePair("name", m));
                                } else if(t.params.containsKey(AttributeCodes.AttributeCode.INFORM)) {
                                    AttributeFormatter.AttributeValue formatterValue1 = t.params.get(AttributeCodes.AttributeCode.INFORM);
                                    if(formatterValue1.value instanceof Double) m = Double.toString(((Double)formatterValue1.value).doubleValue());
                                    else if(formatterValue1.value instanceof Long) m = Long.toString(((Long)formatterValue1.value).longValue());
                                    else if(formatterValue1.value instanceof String) m = (String) formatterValue1.value;
                                    else {
                                        if((formatterValue1.value instanceof ArrayList)) {
                                            m = ""+((ArrayList)formatterValue1.value).toString();
                                        } else {
                                            m = (String) formatterValue1.value;
                                        }
                                    }
                                    list.add(new KeyValuePair("name", m));
                                }

                                if(t.params.containsKey(AttributeCodes.AttributeCode.ORIENT)) {
                                    AttributeFormatter.AttributeValue formatterValue1 = t.params.get(AttributeCodes.AttributeCode.ORIENT);
                                    // If the ORIENT key is present with a null entry, orient is 0;
                                    // otherwise the value is read as a Double.
                                    if(formatterValue1 == null) m = "0";
                                    else m = Double.toString(((Double)formatterValue1.value).doubleValue());
                                    list.add(new KeyValuePair("orient", m));
                                }

                                list.toString();

                                // Each area becomes a single-ring AreaFeature with the computed
                                // priority, and the ring array is a new array built from the point
                                // list.
                                AreaFeature currentPolygon = new AreaFeature(ff, list,  new GeoCoord[][]{points.toArray(new GeoCoord[0])}, null);

                                if(lastWasMCovr) {
                                    areaBuffer.add(currentPolygon);
                                    lastWasMCovr = false;
                                } else {

                                    // Buckets are created on first use for each scale index, so
                                    // the map holds only indices that received at least one
                                    // feature.
                                    ArrayList<AreaFeature> areas = areaByScale.get(scaleIndex);
                                    if(areas==null) {
                                        areas = new ArrayList<>();
                                        areaByScale.put(scaleIndex, areas);
                                    }
                                    areas.add(currentPolygon);
                                }
                            }

                        }
                        break;
                    }
                    case 1:
                    {
                        // lines
                        ArrayList<GeoCoord> points = new ArrayList<>();

                        // Lines use the same edge walk as areas, but the reversal state is reset
                        // for every edge, there is no valid test, and the result is not closed
                        // into a ring.
                        if(t!=null && t.segments.points!=null && t.segments.points.size()>0) {

                            TrackStore.Range range;

                            for(TrackStore.Point2 p:t.segments.points) {

                                range = chart.blockMap.get(p.time);
                                if(range==null) continue;

                                TrackStore.Sample pStart = null;

                                // reversed edge: start at its end node, insert the inner nodes in reverse order
                                int xLatSize = 0;
                                boolean xLatMode = false;

                                if(p.visible==false) {
                                    pStart = chart.sampleB.get(range.end);
                                    if(pStart!=null) points.add(new GeoCoord(pStart.x, pStart.y));
                                    xLatMode = true;
                                    xLatSize = points.size();
                                } else {
                                    pStart = chart.sampleB.get(range.start);
                                    if(pStart!=null) points.add(new GeoCoord(pStart.x, pStart.y));
                                    xLatMode = false;
                                }


                                if(range.values.size()>0) {
                                    for(long ccc:range.values) {
                                        TrackStore.Sample pSample = chart.sampleB.get(ccc);
                                        if(pSample==null) continue;
                                        if(xLatMode) {
                                            points.add(xLatSize, new GeoCoord(pSample.x, pSample.y));
                                        } else {
                                            points.add(new GeoCoord(pSample.x, pSample.y));
                                        }
                                    }
                                }

                                if(p.visible==false) {
                                    pStart = chart.sampleB.get(range.start);
                                    if(pStart==null) continue;
                                    points.add(new GeoCoord(pStart.x, pStart.y));
                                } else {
                                    pStart = chart.sampleB.get(range.end);
                                    if(pStart==null) continue;
                                    points.add(new GeoCoord(pStart.x, pStart.y));
                                }
                            }
                            if(points.size()>0) {

                                ArrayList<KeyValuePair> list = new ArrayList<KeyValuePair>();

                                String m="*";
                                // The assignment inside the condition reuses the outer
                                // formatterValue variable. A present UNKATT value is cast to
                                // String and becomes the tag, and a CATSLC attribute then
                                // overrides it.
                                if(t.params.containsKey(AttributeCodes.AttributeCode.UNKATT)
                                        && (formatterValue = t.params.get(AttributeCodes.AttributeCode.UNKATT)) != null) {
                                    m = (String) formatterValue.value;
                                }

                                if(t.params.containsKey(AttributeCodes.AttributeCode.CATSLC)) {
                                    AttributeFormatter.AttributeValue formatterValue1 = t.params.get(AttributeCodes.AttributeCode.CATSLC);
                                    if(formatterValue1 == null) m = "*";
                                    else m = "CATSLC" + AttributeFormatter.format(formatterValue1, AttributeCodes.AttributeCode.CATSLC);
                                }
                                list.add(new KeyValuePair(t.kind.name(), m));

                                if(t.params.containsKey(AttributeCodes.AttributeCode.OBJNAM)) {
                                    AttributeFormatter.AttributeValue formatterValue1 = t.params.get(AttributeCodes.AttributeCode.OBJNAM);
                                    if(formatterValue1 == null) m = "";
                                    else m = (String) formatterValue1.value;
                                    list.add(new KeyValuePair("name", m));
                                }

                                // Lines are stored as open AreaFeature rings with the fixed
                                // unknown priority. They always go into a scale bucket, never into
                                // areaBuffer.
                                AreaFeature ar = new AreaFeature(PriorityLookup.unknownPriority, list, new GeoCoord[][]{points.toArray(new GeoCoord[0])}, null);

                                ArrayList<AreaFeature> areas = areaByScale.get(scaleIndex);
                                if(areas==null) {
                                    areas = new ArrayList<>();
                                    areaByScale.put(scaleIndex, areas);
                                }
                                areas.add(ar);
                            }

                        }
                        break;
                    }
                    case 2:
                    {

                        // depth and coord are reset for each point track. The loop stops at the
                        // first point that resolves to a position, trying sampleA first and then,
                        // for soundings, blocksB before sampleB.
                        depth = 0.;
                        coord = null;

                        if(t!=null && t.segments.points!=null && t.segments.points.size()>0) {

                            TrackStore.Sample sample;

                            for(TrackStore.Point2 p:t.segments.points) {

                                sample = chart.sampleA.get(p.time);
                                if(sample!=null) {
                                    coord = new GeoCoord(sample.x, sample.y);
                                    depth = sample.z;
                                    break;
                                }
                                if(t.kind==KindRegistry.Kind.SOUNDG) {
                                    sample = chart.sampleC.get(p.time);
                                    TrackStore.Range block = chart.blocksB.get(p.time);

                                    if(block!=null) {

                                        // Every sounding in the block becomes its own point
                                        // feature, named by its rounded depth. The continue then
                                        // moves on to the track's next point instead of ending the
                                        // loop.
                                        for(long r:block.values) {
                                            // one point feature per sounding
                                            sample = chart.sampleC.get(r);
                                            if(sample==null) continue;
                                            coord = new GeoCoord(sample.x, sample.y);
                                            depth = sample.z;

                                            ArrayList<KeyValuePair> list = new ArrayList<KeyValuePair>();
                                            list.add(new KeyValuePair(t.kind.name(), "*"));
                                            String s = "";
                                            // roundDepth truncates to one decimal after applying
                                            // depthScale, so a depth of 12.37 is named 12.3 at
                                            // scale 1.
                                            list.add(new KeyValuePair("name", s + roundDepth(depth)));

                                            PointFeature add = new PointFeature(PriorityLookup.pointPriority, list, coord);
                                            ArrayList<PointFeature> points = pointByScale.get(scaleIndex);
                                            if(points==null) {
                                                points = new ArrayList<>();
                                                pointByScale.put(scaleIndex, points);
                                            }
                                            points.add(add);
                                        }
                                        continue;
                                    }

                                    // A sounding point with no block falls back to a sampleB
                                    // position and takes that sample's z as its depth.
                                    sample = chart.sampleB.get(p.time);
                                    if(sample!=null) {
                                        coord = new GeoCoord(sample.x, sample.y);
                                        depth = sample.z;
                                        break;
                                    }

                                } else {
                                    // Other kinds use sampleB as the fallback and keep depth at 0
                                    // when sampleA had no entry.
                                    sample = chart.sampleB.get(p.time);
                                    if(sample!=null) {
                                        coord = new GeoCoord(sample.x, sample.y);
                                        break;
                                    }
                                }

                            }
                        }
                        if(coord!=null) {

                            String m = t.kind.name();
                            ArrayList<KeyValuePair> list = new ArrayList<KeyValuePair>();

                            if(t.kind == KindRegistry.Kind.SOUNDG) {
                                list.add(new KeyValuePair(m, "*"));
                                String s = "";
                                list.add(new KeyValuePair("name", s + roundDepth(depth)));

                                PointFeature add = new PointFeature(PriorityLookup.pointPriority, list, coord);
                                ArrayList<PointFeature> points = pointByScale.get(scaleIndex);
                                if(points==null) {
                                    points = new ArrayList<>();
                                    pointByScale.put(scaleIndex, points);
                                }
                                points.add(add);

                            } else {
                                if(t.kind == KindRegistry.Kind.LNDELV ) {

                                    // if land elevation,
                                    // then add elevation instead of symbol name
                                    m ="*";
                                    list.add(new KeyValuePair(t.kind.name(), m));

                                    formatterValue = t.params.get(AttributeCodes.AttributeCode.ELEVAT);
                                    // Without ELEVAT only the class pair is added, and the general
                                    // OBJNAM, ORIENT, VALSOU and INFORM rules below still run.
                                    if(formatterValue != null) list.add(new KeyValuePair("name", "^" + formatterValue.value));

                                } else if(t.kind == KindRegistry.Kind.LIGHTS) {

                                    // A light that gets no symbol from SymbolLookup still receives
                                    // a class pair with tag *, so every light with a position
                                    // produces a feature.
                                    m = SymbolLookup.buildSymbol(t);
                                    if(m==null) m = "*";
                                    list.add(new KeyValuePair(t.kind.name(), m));

                                    AttributeFormatter.AttributeValue sectorStart = t.params.get(AttributeCodes.AttributeCode.SECTR1);
                                    AttributeFormatter.AttributeValue sectorEnd = t.params.get(AttributeCodes.AttributeCode.SECTR2);

                                    if(sectorStart!=null && sectorEnd!=null) {
                                        double min = (double)sectorStart.value, max = (double)sectorEnd.value;
                                        // A sector whose end is not above its start gets 360 added
                                        // to the end, so SECTR1 300 with SECTR2 45 becomes 300 and
                                        // 405. Both values are then truncated to whole degrees.
                                        if(max<=min)max+=360.;
                                        list.add(new KeyValuePair("sector_start", Integer.toString((int)min)));
                                        list.add(new KeyValuePair("sector_end", Integer.toString((int)max)));
                                    }

                                    AttributeFormatter.AttributeValue lightHeight = t.params.get(AttributeCodes.AttributeCode.HEIGHT);
                                    AttributeFormatter.AttributeValue lightRange = t.params.get(AttributeCodes.AttributeCode.VALNMR);
                                    AttributeFormatter.AttributeValue signalGroup = t.params.get(AttributeCodes.AttributeCode.SIGGRP);
                                    AttributeFormatter.AttributeValue signalPeriod = t.params.get(AttributeCodes.AttributeCode.SIGPER);
                                    AttributeFormatter.AttributeValue lightCharacter = t.params.get(AttributeCodes.AttributeCode.LITCHR);

                                    depthBuffer.setLength(0);

                                    // The name is the light character (F by default), then the
                                    // signal group with no space, then a space. After that come
                                    // the period followed by s, the height followed by m and the
                                    // range followed by nm, each only when present and each
                                    // appended in its string form.
                                    m = (lightCharacter!=null)? AttributeFormatter.formatValue(lightCharacter, AttributeCodes.AttributeCode.LITCHR) : "F";
                                    depthBuffer.append(m);
                                    if(signalGroup!=null) depthBuffer.append(signalGroup.value);
                                    depthBuffer.append(" ");


                                    if(signalPeriod!=null) {
                                        depthBuffer.append(signalPeriod.value );
                                        depthBuffer.append("s ");
                                    }

                                    if(lightHeight!=null) {
                                        depthBuffer.append(lightHeight.value);
                                        depthBuffer.append("m ");
                                    }

                                    if(lightRange!=null) {
                                        depthBuffer.append(lightRange.value);
                                        depthBuffer.append("nm");
                                    }
                                    list.add(new KeyValuePair("name", depthBuffer.toString()));

                                } else if(t.kind == KindRegistry.Kind.TOPMAR) {
                                    // Topmarks are only recorded here. continue leaves the switch
                                    // and moves to the next track, and their scale bucket is
                                    // worked out again in the pass after the loop.
                                    if(topmarkFeatures==null) {
                                        topmarkFeatures = new HashSet<>();
                                    }
                                    topmarkFeatures.add(t);
                                    continue;

                                } else {
                                    // Other kinds get a class pair only when SymbolLookup returns
                                    // a symbol. With no symbol and none of the attributes below,
                                    // the list stays empty and no feature is made.
                                    m = SymbolLookup.buildSymbol(t);
                                    if(m!=null) list.add(new KeyValuePair(t.kind.name(), m));
                                }

                                // OBJNAM takes precedence over WTWDIS for the name pair.
                                if(t.params.containsKey(AttributeCodes.AttributeCode.OBJNAM)) {
                                    AttributeFormatter.AttributeValue formatterValue1 = t.params.get(AttributeCodes.AttributeCode.OBJNAM);
                                    if(formatterValue1 == null) m =("");
                                    else m = (String) formatterValue1.value;
                                    list.add(new KeyValuePair("name", m));
                                } else if(t.params.containsKey(AttributeCodes.AttributeCode.WTWDIS)) {
                                    AttributeFormatter.AttributeValue formatterValue1 = t.params.get(AttributeCodes.AttributeCode.WTWDIS);
                                    if(formatterValue1 == null) m =("");
                                    else m = Double.toString((double)formatterValue1.value);
                                    list.add(new KeyValuePair("name", m));
                                }


                                // NOTMRK points never get an orient pair, even when ORIENT is set.
                                if(t.kind != KindRegistry.Kind.NOTMRK && t.params.containsKey(AttributeCodes.AttributeCode.ORIENT)) {
                                    AttributeFormatter.AttributeValue formatterValue1 = t.params.get(AttributeCodes.AttributeCode.ORIENT);
                                    if(formatterValue1 == null) m = "0";
                                    else m = Double.toString(((double)formatterValue1.value));
                                    list.add(new KeyValuePair("orient", m));
                                }

                                // VALSOU is rounded the same way as soundings, so 4.96 becomes 4.9
                                // at depthScale 1.
                                if(t.params.containsKey(AttributeCodes.AttributeCode.VALSOU)) {
                                    AttributeFormatter.AttributeValue formatterValue1 = t.params.get(AttributeCodes.AttributeCode.VALSOU);
                                    if(formatterValue1 == null) m = "0";
                                    else m = ""+roundDepth(((double)formatterValue1.value));
                                    list.add(new KeyValuePair("valsou", m));
                                }

                                if(t.params.containsKey(AttributeCodes.AttributeCode.INFORM)) {
                                    AttributeFormatter.AttributeValue formatterValue1 = t.params.get(AttributeCodes.AttributeCode.INFORM);
                                    if(formatterValue1 == null) m = "";
                                    else m = (String)formatterValue1.value;
                                    list.add(new KeyValuePair("inform", m));
                                }

                                // Buoy positions are recorded only for buoys that produce a
                                // feature, and this happens before the topmark pass reads them.
                                if(list.size()>0) {

                                    // remember buoy positions so topmarks on buoys get their own symbol
                                    if(t.kind == KindRegistry.Kind.BOYCAR
                                            || t.kind == KindRegistry.Kind.BOYLAT
                                            || t.kind == KindRegistry.Kind.BOYSAW
                                            || t.kind == KindRegistry.Kind.BOYSPP) {
                                        if(buoyPositions==null)buoyPositions=new HashSet<>();
                                        buoyPositions.add(coord);
                                    }

                                    PointFeature pi = new PointFeature(PriorityLookup.pointPriority, list, coord);
                                    ArrayList<PointFeature> points = pointByScale.get(scaleIndex);
                                    if(points==null) {
                                        points = new ArrayList<>();
                                        pointByScale.put(scaleIndex, points);
                                    }
                                    points.add(pi);
                                }
                            }
                        }
                        break;
                    }
                }
            }

			// Topmarks are handled after every other track, so buoyPositions is complete. Each is
			// resolved to a position the same way as the other points and placed in the bucket of
			// its own SCAMIN.
			if (topmarkFeatures != null) {
				for(TrackStore.Track t:topmarkFeatures) {
					AttributeFormatter.AttributeValue formatterValue1 = t.params.get(AttributeCodes.AttributeCode.SCAMIN);
					long scale = 9999999;
					try {
						scale = (Long) formatterValue1.value;
					} catch (Exception ignored) {
					}
					int scaleIndex = MapManager.findNearestScaleDenominatorIndex(scale);

					TrackStore.Sample sample;
					coord = null;
					if (t.segments.points != null && t.segments.points.size() > 0) {
						for (TrackStore.Point2 p : t.segments.points) {

							sample = chart.sampleA.get(p.time);
							if (sample != null) {
								coord = new GeoCoord(sample.x, sample.y);
								depth = sample.z;
								break;
							}
							if (t.kind == KindRegistry.Kind.SOUNDG) {
								sample = chart.sampleC.get(p.time);
								TrackStore.Range block = chart.blocksB.get(p.time);

								if (block != null) {

									for (long r : block.values) {
										// one point feature per sounding
										sample = chart.sampleC.get(r);
										if (sample == null) continue;
										coord = new GeoCoord(sample.x, sample.y);
										depth = sample.z;

										ArrayList<KeyValuePair> list = new ArrayList<>();
										list.add(new KeyValuePair(t.kind.name(), "*"));
										String s = "";
										list.add(new KeyValuePair("name", s + roundDepth(depth)));

										PointFeature add = new PointFeature(PriorityLookup.pointPriority, list, coord);
										ArrayList<PointFeature> points = pointByScale.get(scaleIndex);
										if (points == null) {
											points = new ArrayList<>();
											pointByScale.put(scaleIndex, points);
										}
										points.add(add);
									}
									continue;
								}

								sample = chart.sampleB.get(p.time);
								if (sample != null) {
									coord = new GeoCoord(sample.x, sample.y);
									depth = sample.z;
									break;
								}

							} else {
								sample = chart.sampleB.get(p.time);
								if (sample != null) {
									coord = new GeoCoord(sample.x, sample.y);
									break;
								}
							}
						}
					}
					if (coord != null) {

						ArrayList<KeyValuePair> list = new ArrayList<>();
						String m = t.kind.name();

						// A topmark at the same position as a recorded buoy gets BOY_ in front of
						// its symbol. When SymbolLookup returns null and no buoy matches, the
						// feature is still stored, with no pairs.
						String topm = SymbolLookup.buildSymbol(t);
						if (t.kind == KindRegistry.Kind.TOPMAR) {
							if (buoyPositions != null && buoyPositions.contains(coord))
								topm = "BOY_" + topm;
						}

						if (topm != null) list.add(new KeyValuePair(m, topm));
						PointFeature pi = new PointFeature(PriorityLookup.pointPriority, list, coord);
						ArrayList<PointFeature> points = pointByScale.get(scaleIndex);
						if (points == null) {
							points = new ArrayList<>();
							pointByScale.put(scaleIndex, points);
						}
						points.add(pi);
					}
				}
			}

            // After conversion the track, sample and block maps listed here are emptied and the
            // store reference is dropped. The built features then hold what remains of the chart,
            // and only a new loadChart can rebuild them.
            chart.trackMap.clear();
            chart.sampleC.clear();
            chart.sampleB.clear();
            chart.sampleA.clear();
			chart.blockMap.clear();
			if (buoyPositions != null) buoyPositions.clear();
			if (topmarkFeatures != null) topmarkFeatures.clear();
			chart = null;

            decoded = true;
        }

        // The M_COVR buffer is added ahead of all buckets and ignores maxScale.
        y.addAll(areaBuffer);

        for (Map.Entry<Integer, ArrayList<PointFeature>> entry:pointByScale.entrySet()) if(entry.getKey() <= maxScale) z.addAll(entry.getValue());
        for (Map.Entry<Integer, ArrayList<AreaFeature>> entry :areaByScale.entrySet()) if(entry.getKey() <= maxScale) y.addAll(entry.getValue());
    }


    /**
     * Empties the bounds index of the current store; does nothing when there is no store or no
     * index.
     */
    public void clearIndex() {
        if(chart==null) return;
        if(chart.boundsMap==null) return;
        chart.boundsMap.clear();
    }

    public long getTimestamp() {
        return timestamp;
    }
    public String getChartName() {
        return chartName;
    }

    /**
     * Scales the depth, then truncates toward zero at one decimal. At depthScale 1, 3.47 gives 3.4
     * and -0.26 gives -0.2; at depthScale 2, 3.47 gives 6.9.
     */
    public final double roundDepth(double d) {
        return (double)((int)(10 * d * depthScale)) / 10d;
    }

    /**
     * Copies the store's global bounds into rectF, with top taken from maxY and bottom from minY.
     * Before any load, or after update has dropped the store, all four sides are 0.
     */
    public void getBounds(RectF rectF) {
        if(this.chart==null) {
            rectF.top = rectF.right = rectF.bottom = rectF.left = 0f;
            return;
        }
        TrackStore.Bounds bound = this.chart.globalBounds;
        rectF.left = (float) bound.minX;
        rectF.right = (float) bound.maxX;
        rectF.bottom = (float) bound.minY;
        rectF.top = (float) bound.maxY;
    }

    /**
     * Lists the bounds index keys in the map's iteration order. Returns null, not an empty list,
     * when there is no store or no index.
     */
    public ArrayList<String> getKeys() {
        if(chart==null) return null;
        if(chart.boundsMap==null) return null;
        ArrayList<String> list = new ArrayList<String>();
        for(Map.Entry<String, TrackStore.Bounds> e:chart.boundsMap.entrySet()) {
            list.add(e.getKey());
        }
        return list;
    }

    /**
     * Returns an empty string once the store is gone, even though chartTitle still holds the last
     * title.
     */
    public String getChartTitle() {
        if(chart==null) return "";
        else return chartTitle;
    }

    /**
     * Adds a named bounds entry to the store's index, creating a store first if none exists; the
     * arguments are passed unchanged to addBounds.
     */
    public void addFeature(String key, String p1, String p2, String p3, String p4, int bb) {
        if(chart==null) {
            chart = new TrackStore(true);
        }
        chart.addBounds(key, p1, p2, p3, p4, bb);
    }

    /**
     * Returns a new BoundsMap filled in ascending Bounds.index order, and src itself is not
     * reordered. Collections.sort is stable, so entries with equal indices keep their order from
     * src. Example: indices 7, 2, 7 come out as 2, then the two 7s in their src order.
     */
    public final TrackStore.BoundsMap sortIndex(TrackStore.BoundsMap src) {
        List<Map.Entry<String, TrackStore.Bounds>> list =
                new LinkedList<Map.Entry<String, TrackStore.Bounds>>(src.entrySet());

        Collections.sort(list, new Comparator<Object>() {
            @SuppressWarnings("unchecked")
            public int compare(Object o1, Object o2) {
                // Orders by the difference of the two indices, which is negative when o1's index
                // is the smaller one.
                return ((Map.Entry<String, TrackStore.Bounds>) (o1)).getValue()
                        .index- ((Map.Entry<String, TrackStore.Bounds>) (o2)).getValue().index;
            }
        });

        TrackStore.BoundsMap result = new TrackStore.BoundsMap();
        for (Map.Entry<String, TrackStore.Bounds> entry : list) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

}
