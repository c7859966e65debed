/*
 * Collects parsed track data in memory: timestamped samples in three time-keyed maps, time ranges,
 * tracks keyed by id, and per-key bounds that also widen one global bounding box. Callers feed it
 * through addPoint, addSample, addBounds and startTrack, and startTrack resolves a numeric kind
 * code through KindRegistry's primary and secondary tables. addPoint and addSample append times to
 * primaryRange and secondaryRange, which the constructor leaves null, so both must be assigned
 * before those calls. clear empties the sample and block maps and the per-kind track lists but
 * leaves trackMap, boundsMap, globalBounds and the ranges untouched.
 */
package app.s57;

import androidx.collection.LongSparseArray;
import androidx.collection.SparseArrayCompat;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;

public class TrackStore {

    public String tag;
    public String sourceName;
    public String categoryName;
    public String prefix;
    public String keyName;
    public String suffix;
    public long timeStart;
    public long timeEnd;
    public long timeFirst;
    public long timeLast;
    public long timeMark;
    /**
     * Holds addPoint samples of any kind other than 1 or 3, one per time.
     */
    public SampleMap sampleA = new SampleMap();
    /**
     * Holds addPoint samples of kinds 1 and 3; only kind 1 also records its time in primaryRange.
     */
    public SampleMap sampleB = new SampleMap();
    public BlockMap blockMap = new BlockMap();
    public BlockMap blocksB = new BlockMap();
    /**
     * Holds addSample samples, each built with kind 5 and a z value.
     */
    public SampleMap sampleC = new SampleMap();
    /**
     * Replaced by every startTrack call; the initial instance has kind UNKOBJ and segment index 1.
     */
    public Track currentTrack = new Track();
    public EnumTrackMap enumTracks = new EnumTrackMap();
    public TrackMap trackMap = new TrackMap();
    /**
     * Starts with each min above its max, so the first accepted addBounds entry overwrites every
     * edge and later entries can only widen it.
     */
    public Bounds globalBounds = new Bounds();
    public Range primaryRange;
    public Range secondaryRange;
    /**
     * Created by the first addBounds call, even when that call's key is skipped.
     */
    public BoundsMap boundsMap;

    public TrackStore(boolean flag) {
    }

    /**
     * which equal to 1 sets the start; any other value, such as 0 or 2, sets the end.
     */
    public void setRange(long value, int which) {
        if (which == 1) {
            this.primaryRange.start = value;
        } else {
            this.primaryRange.end = value;
        }

    }

    public void clear() {
        this.sampleA.clear();
        this.sampleB.clear();
        this.blockMap.clear();
        this.enumTracks.clear();
        this.sampleC.clear();
        this.blocksB.clear();
    }

    /**
     * Argument order is maxY, minY, minX, maxX: texts "10", "5", "-3", "4" give minY 5, maxY 10,
     * minX -3, maxX 4, and a fresh global box takes exactly those values.
     */
    public void addBounds(String key, String maxYText, String minYText, String minXText, String maxXText, int index) {
        if (this.boundsMap == null) {
            this.boundsMap = new BoundsMap();
        }

        // Keys ending in .031 are ignored and change neither map nor global box.
        if (!key.endsWith(".031")) {
            try {
                // All four strings are parsed before any state changes, so one bad number leaves
                // boundsMap and globalBounds as they were.
                double maxY = Double.valueOf(maxYText);
                double minY = Double.valueOf(minYText);
                double minX = Double.valueOf(minXText);
                double maxX = Double.valueOf(maxXText);
                Bounds bounds = new Bounds();
                bounds.minY = minY;
                bounds.minX = minX;
                bounds.maxY = maxY;
                bounds.maxX = maxX;
                bounds.index = index;
                Bounds global = this.globalBounds;
                if (minY < global.minY) {
                    global.minY = minY;
                }

                if (maxY > global.maxY) {
                    global.maxY = maxY;
                }

                if (minX < global.minX) {
                    global.minX = minX;
                }

                if (maxX > global.maxX) {
                    global.maxX = maxX;
                }

                // A repeated key replaces the earlier Bounds, but the global box keeps any extent
                // the old entry added.
                this.boundsMap.put(key, bounds);
            } catch (NumberFormatException e) {
                return;
            }
        }

    }

    public void addSample(long time, double x, double y, double z) {
        // Every time is appended, duplicates included, while sampleC keeps only the last sample
        // for a given time.
        this.secondaryRange.values.add(time);
        this.sampleC.put(time, new Sample(x, y, z));
    }

    public void addPoint(long time, double x, double y, int kind) {
        // Kind 1 is the only kind that records its time in primaryRange; kinds 1 and 3 share
        // sampleB, and a later sample at the same time replaces the earlier one.
        if (kind == 1) {
            this.primaryRange.values.add(time);
            this.sampleB.put(time, new Sample(x, y, kind));
        } else if (kind == 3) {
            this.sampleB.put(time, new Sample(x, y, kind));
        } else {
            this.sampleA.put(time, new Sample(x, y, kind));
        }

    }

    public void startTrack(long trackId, long mode, int segmentIndex, long kindCode) {
        KindRegistry.Kind unknownKind = KindRegistry.Kind.UNKOBJ;
        this.currentTrack = new Track();
        Iterator<KindRegistry.Kind> primaryIterator = KindRegistry.primaryKinds.keySet().iterator();

        // Look the kind code up in the primary table first, then in the secondary one
        KindRegistry.Kind kind;
        // The first kind whose table value equals kindCode wins, so a code present in both tables
        // resolves from the primary one; when neither matches, kind becomes UNKOBJ.
        do {
            if (!primaryIterator.hasNext()) {
                Iterator<KindRegistry.Kind> secondaryIterator = KindRegistry.secondaryKinds.keySet().iterator();

                do {
                    if (!secondaryIterator.hasNext()) {
                        kind = unknownKind;
                        break;
                    }

                    kind = secondaryIterator.next();
                } while (KindRegistry.secondaryKinds.get(kind).intValue() != kindCode);

                // Leaves the outer loop as well, whether the secondary search matched or fell back
                // to UNKOBJ.
                break;
            }

            kind = primaryIterator.next();
        } while (KindRegistry.primaryKinds.get(kind).intValue() != kindCode);

        this.currentTrack.segments = new Segment(segmentIndex);
        this.currentTrack.kind = kind;
        // An unknown kind is kept in trackMap only when mode is 2; otherwise the new track stays
        // reachable only through currentTrack with trackId 0. A repeated trackId overwrites the
        // earlier track.
        if (kind != unknownKind || mode == 2L) {
            this.trackMap.put(trackId, this.currentTrack);
            this.currentTrack.trackId = trackId;
        }
    }

    public class BlockMap extends LongSparseArray<Range> {
    }

    /**
     * values lists times appended by addPoint or addSample; start and end change only through
     * setRange, which touches primaryRange alone.
     */
    public static class Range {
        public ArrayList<Long> values = new ArrayList();
        public long start = 0L;
        public long end = 0L;
    }

    /**
     * kind is 1 from the no-argument constructor, the caller's value from the two-coordinate one
     * and 5 from the three-coordinate one, the only constructor that sets z.
     */
    public static class Sample {
        public double x;
        public double y;
        public int kind;
        public double z;

        public Sample() {
            this.kind = 1;
            this.x = 0.0D;
            this.y = 0.0D;
            this.z = 0.0D;
        }

        public Sample(double x, double y, int kind) {
            this.x = x;
            this.y = y;
            this.kind = kind;
            this.z = 0.0D;
        }

        public Sample(double x, double y, double z) {
            this.kind = 5;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    public class SampleMap extends LongSparseArray<Sample> {
    }

    /**
     * Inner class, so each Track needs an enclosing TrackStore; its parameter map, event list and
     * level map start empty and belong to that track alone.
     */
    public class Track {
        public long trackId = 0L;
        public Segment segments;
        public int level = 1;
        public KindRegistry.Kind kind;
        public TrackStore.EventList events;
        public TrackStore.ValueMap params;
        public TrackStore.LevelMap levels;

        public Track() {
            this.segments = new Segment(1);
            this.kind = KindRegistry.Kind.UNKOBJ;
            this.params = new TrackStore.ValueMap();
            this.events = new TrackStore.EventList();
            this.levels = new TrackStore.LevelMap();
        }
    }

    public class Segment {
        public int index;
        public ArrayList<Point2> points;

        public Segment(int index) {
            this.index = index;
            this.points = new ArrayList<>();
            new ArrayList<>();
        }
    }

    public static class Point2 {
        public long time;
        public boolean visible;
        public boolean valid;

        /**
         * Defaults to time 0 with both flags true.
         */
        public Point2() {
            this.time = 0L;
            this.visible = true;
            this.valid = true;
        }

        public Point2(long time, boolean visible, boolean valid) {
            this.time = time;
            this.visible = visible;
            this.valid = valid;
        }
    }

    public class EnumTrackMap extends EnumMap<KindRegistry.Kind, ArrayList<Track>> {
        public EnumTrackMap() {
            super(KindRegistry.Kind.class);
        }
    }

    public class TrackMap extends LongSparseArray<Track> {
    }

    /**
     * Per kind, maps an int key to a map of attribute values.
     */
    public class LevelMap extends EnumMap<KindRegistry.Kind, TrackStore.IndexMap> {
        public LevelMap() {
            super(KindRegistry.Kind.class);
        }
    }

    public class IndexMap extends SparseArrayCompat<TrackStore.ValueMap> {
    }

    public class EventList extends ArrayList<Event2> {
    }

    public static class Event2 {
        public long time;
        public int type;

        public Event2(long time, int type) {
            this.time = time;
            this.type = type;
        }
    }

    public static class ValueMap extends HashMap<AttributeCodes.AttributeCode, AttributeFormatter.AttributeValue> {
    }

    /**
     * Default mins exceed default maxes, so any accepted value replaces them; index stays -1
     * unless assigned.
     */
    public static class Bounds {
        public double minY = 90.0D;
        public double minX = 180.0D;
        public double maxY = -90.0D;
        public double maxX = -180.0D;
        public int index = -1;
    }

    public static class BoundsMap extends HashMap<String, Bounds> {
    }
}
