/*
 * Reads records in sequence. The first record holds the field descriptions, which fill fields with
 * each tag's subfield labels and formats. Every later record is split into fields, decoded by
 * those formats into rows of values, and dispatched by tag into the TrackStore. Decoding state
 * carries over from field to field within a record: rcnm and rcid from VRID or FRID, and
 * pointerIndex for VRPT. The scale factors set by DSPM apply to every later record, so DSPM must
 * come before any coordinates for them to be scaled right.
 */
package app.s57;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads an S-57 exchange file (ISO/IEC 8211 records) into a TrackStore: the data set header,
 * the vector records (nodes, edges and soundings) and the feature records with their attributes
 * and spatial pointers. A catalogue (.031) gives one bounds entry for each cell that it lists; a
 * cell's coordinates widen the store's global bounds, which give the cell's extent.
 */
public class S57Decoder {

    public static boolean debugFlag = false;

    /** Key offsets that keep edge inner points and soundings apart from vector record keys. */
    private static final long EDGE_POINTS = 1L << 62, SOUNDINGS = 1L << 61;

    /** Subfield formats of each field tag, from the data descriptive record. */
    private final HashMap<String, Field> fields = new HashMap<>();

    /**
     * Used until a DSPM field replaces them: YCOO 473000000 / 10000000 gives 47.3 degrees, and
     * VE3D 125 / 10 gives 12.5.
     */
    private double coordFactor = 10000000.0, soundingFactor = 10.0;

    /**
     * labels and formats are parallel arrays, one entry per subfield, and values decodes only when
     * their lengths match.
     */
    private static class Field {
        String[] labels;
        String[] formats;
        /** Index of the first repeating subfield, or -1. */
        int repeatFrom = -1;
    }

    public void decode(InputStream input, TrackStore store, boolean full) throws IOException {
        // Defaults for a file without DSID or DSPM; later fields overwrite them.
        store.tag = "0";
        store.timeMark = 1;
        byte[] record;
        boolean first = true;
        while ((record = readRecord(input)) != null) {
            if (first) {
                readDescriptions(record);
                first = false;
            } else {
                readData(record, store);
            }
        }
    }

    /** One whole record, or null at the end of the stream. */
    private static byte[] readRecord(InputStream input) throws IOException {
        // Each record starts with a 24-byte leader. An end of stream before its first byte is the
        // normal end; an end partway through throws.
        byte[] leader = new byte[24];
        int n = 0;
        while (n < 24) {
            int r = input.read(leader, n, 24 - n);
            if (r < 0) {
                if (n == 0) {
                    return null;
                }
                throw new IOException("truncated leader");
            }
            n += r;
        }
        // The first five leader characters give the whole record length including the leader, e.g.
        // "00312" for 312 bytes. The loop below keeps reading because a single read may return
        // fewer bytes.
        int length = Integer.parseInt(new String(leader, 0, 5, StandardCharsets.US_ASCII).trim());
        byte[] record = new byte[length];
        // The leader is kept at the front so directory and field offsets count from the start of
        // the record.
        System.arraycopy(leader, 0, record, 0, 24);
        while (n < length) {
            int r = input.read(record, n, length - n);
            if (r < 0) {
                throw new IOException("truncated record");
            }
            n += r;
        }
        return record;
    }

    private interface FieldVisitor {
        void field(String tag, byte[] record, int start, int end) throws IOException;
    }

    /** Walks the directory of a record and hands each field's bytes on. */
    private static void forEachField(byte[] record, FieldVisitor visitor) throws IOException {
        // Leader bytes 12 to 16 give where the field area starts. Bytes 20, 21 and 23 give the
        // digit widths of each directory entry's length, position and tag; widths 3, 4 and 4 make
        // 11-byte entries read from offset 24.
        int base = number(record, 12, 5);
        int sizeLength = record[20] - '0', sizePosition = record[21] - '0', sizeTag = record[23] - '0';
        int entry = sizeLength + sizePosition + sizeTag;
        // The directory ends at the field terminator 0x1e, or when no whole entry fits in the
        // record.
        for (int p = 24; p + entry <= record.length && record[p] != 0x1e; p += entry) {
            String tag = new String(record, p, sizeTag, StandardCharsets.US_ASCII);
            int len = number(record, p + sizeTag, sizeLength);
            int pos = number(record, p + sizeTag + sizeLength, sizePosition);
            // A field's bytes run from base + position for its length, clipped to the record's
            // end.
            visitor.field(tag, record, base + pos, Math.min(record.length, base + pos + len));
        }
    }

    private static void widen(TrackStore.Bounds bounds, double lat, double lon) {
        bounds.minY = Math.min(bounds.minY, lat);
        bounds.maxY = Math.max(bounds.maxY, lat);
        bounds.minX = Math.min(bounds.minX, lon);
        bounds.maxX = Math.max(bounds.maxX, lon);
    }

    private static int number(byte[] b, int off, int len) {
        return Integer.parseInt(new String(b, off, len, StandardCharsets.US_ASCII).trim());
    }

    private void readDescriptions(byte[] record) throws IOException {
        // Leader bytes 10 and 11 give how many field control characters precede each description;
        // they are skipped. Tag "0000" is the file control field, not a data field.
        final int controls = number(record, 10, 2);
        forEachField(record, (tag, rec, start, end) -> {
            if (tag.equals("0000")) {
                return;
            }
            String text = new String(rec, start + controls, end - start - controls, StandardCharsets.ISO_8859_1);
            // A description splits at unit terminators 0x1f into name, labels and format, keeping
            // empty parts. Anything with fewer than three parts has no subfields and is not
            // recorded.
            String[] parts = text.split("\u001f", -1);
            if (parts.length < 3) {
                return;
            }
            Field f = new Field();
            String labels = parts[1];
            ArrayList<String> names = new ArrayList<>();
            for (String label : labels.split("!")) {
                // A leading '*' starts the repeating group. "*YCOO!XCOO" gives labels YCOO and
                // XCOO with repeatFrom 0.
                if (label.startsWith("*")) {
                    f.repeatFrom = names.size();
                    label = label.substring(1);
                }
                names.add(label);
            }
            f.labels = names.toArray(new String[0]);
            // The field terminator and the outer parentheses are removed, so expand gets only the
            // list inside.
            String format = parts[2].replace("\u001e", "").trim();
            ArrayList<String> formats = new ArrayList<>();
            expand(format.substring(format.indexOf('(') + 1, format.lastIndexOf(')')), formats);
            f.formats = formats.toArray(new String[0]);
            fields.put(tag, f);
        });
    }

    /** Expands "b11,2b12,3(A,I)" into one format per subfield. */
    private static void expand(String list, ArrayList<String> out) {
        int depth = 0, from = 0;
        for (int i = 0; i <= list.length(); i++) {
            char c = i < list.length() ? list.charAt(i) : ',';
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                String item = list.substring(from, i).trim();
                from = i + 1;
                int d = 0;
                while (d < item.length() && Character.isDigit(item.charAt(d))) {
                    d++;
                }
                // Leading digits are a repeat count; without them the item counts once. A
                // parenthesised item is expanded again once per count.
                int count = d == 0 ? 1 : Integer.parseInt(item.substring(0, d));
                String rest = item.substring(d);
                for (int k = 0; k < count; k++) {
                    if (rest.startsWith("(")) {
                        expand(rest.substring(1, rest.length() - 1), out);
                    } else if (!rest.isEmpty()) {
                        out.add(rest);
                    }
                }
            }
        }
    }

    /** Decodes one field into rows of subfield values (one row unless it repeats). */
    private ArrayList<Object[]> values(String tag, byte[] rec, int start, int end) {
        // An unknown tag, or a description whose label and format counts differ, yields no rows,
        // and readData skips such fields.
        ArrayList<Object[]> rows = new ArrayList<>();
        Field f = fields.get(tag);
        if (f == null || f.formats.length != f.labels.length) {
            return rows;
        }
        // The trailing field terminator is not part of any subfield.
        if (end > start && rec[end - 1] == 0x1e) {
            end--;
        }
        // A one-element array lets value advance the shared read position.
        int[] pos = {start};
        Object[] row = new Object[f.labels.length];
        int i = 0;
        while (pos[0] < end) {
            row[i] = value(f.formats[i], rec, pos, end);
            i++;
            // After a full row, a non-repeating field stops. A repeating field clones the row,
            // keeping values before repeatFrom, and refills from repeatFrom. So 16 bytes of an
            // SG2D with two b24 subfields give two rows. A row left unfinished when the bytes run
            // out is not added.
            if (i == f.labels.length) {
                rows.add(row);
                if (f.repeatFrom < 0) {
                    break;
                }
                row = row.clone();
                i = f.repeatFrom;
            }
        }
        return rows;
    }

    private static Object value(String format, byte[] rec, int[] pos, int end) {
        // Binary formats "bXY" read Y bytes little-endian; X = 2 makes the value signed. Bytes FE
        // FF FF FF as b24 give -2, as b14 give 4294967294.
        char type = format.charAt(0);
        if (type == 'b') {
            int width = format.charAt(2) - '0';
            long v = 0;
            for (int k = width - 1; k >= 0; k--) {
                v = (v << 8) | (rec[pos[0] + k] & 0xff);
            }
            // Shifting left then arithmetically right by 64 - 8 * width copies the top bit of the
            // value into the upper bits.
            if (format.charAt(1) == '2') {
                v = (v << (64 - 8 * width)) >> (64 - 8 * width);
            }
            pos[0] += width;
            return v;
        }
        // A "(n)" suffix gives a fixed width. For type 'B' it is in bits, so B(40) reads 5 bytes.
        int width = -1;
        int open = format.indexOf('(');
        if (open > 0) {
            width = Integer.parseInt(format.substring(open + 1, format.indexOf(')')));
            if (type == 'B') {
                width /= 8;
            }
        }
        int from = pos[0];
        if (width >= 0) {
            pos[0] += width;
        } else {
            while (pos[0] < end && rec[pos[0]] != 0x1f) {
                pos[0]++;
            }
            pos[0]++;
        }
        // For a variable value the terminator itself is excluded; either way the end is clipped to
        // the field's end.
        int to = Math.min(width >= 0 ? pos[0] : pos[0] - 1, end);
        if (type == 'B') {
            byte[] bits = new byte[to - from];
            System.arraycopy(rec, from, bits, 0, bits.length);
            return bits;
        }
        return new String(rec, from, Math.max(0, to - from), StandardCharsets.ISO_8859_1);
    }

    /**
     * Long values pass through and text is parsed after trimming. Empty or non-numeric text gives
     * 0.
     */
    private static long num(Object o) {
        if (o instanceof Long) {
            return (Long) o;
        }
        try {
            return Long.parseLong(o.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Record key of a NAME subfield: RCNM in the upper and RCID in the lower 32 bits. */
    private static long name(Object o) {
        // Byte 0 is the record name and bytes 1 to 4 the record id, little-endian. {110, 5, 0, 0,
        // 0} gives 110 << 32 | 5, the same value key(110, 5) gives, so feature and edge pointers
        // match the vector records' keys.
        byte[] b = (byte[]) o;
        long rcid = (b[1] & 0xffL) | (b[2] & 0xffL) << 8 | (b[3] & 0xffL) << 16 | (b[4] & 0xffL) << 24;
        return (b[0] & 0xffL) << 32 | rcid;
    }

    private static long key(long rcnm, long rcid) {
        return rcnm << 32 | rcid;
    }

    /** State of the record being read. */
    private long rcnm, rcid;
    /**
     * Counts the VRPT pointers read so far in the current record, across rows.
     */
    private int pointerIndex;

    private void readData(byte[] record, final TrackStore store) throws IOException {
        // rcnm 0 until a VRID or FRID in this record sets it, so vector fields arriving first are
        // ignored by the kind checks.
        rcnm = 0;
        pointerIndex = 0;
        forEachField(record, (tag, rec, start, end) -> {
            ArrayList<Object[]> rows = values(tag, rec, start, end);
            if (rows.isEmpty()) {
                return;
            }
            // Non-repeating fields have a single row; the repeating cases below walk all rows.
            Object[] v = rows.get(0);
            switch (tag) {
                case "DSID":
                    store.sourceName = get(tag, v, "DSNM");
                    // A trailing ".digits" is dropped, so "AB5CDEFG.000" and "AB5CDEFG.001" share
                    // the key name "AB5CDEFG".
                    store.keyName = store.sourceName.replaceAll("\\.\\d+$", "");
                    store.tag = get(tag, v, "UPDN").trim();
                    String date = get(tag, v, "UADT").trim();
                    // The update date wins over the issue date when present; the digits are read
                    // as a number, and non-numeric text gives 0.
                    store.timeLast = num(date.isEmpty() ? get(tag, v, "ISDT") : date);
                    break;
                case "DSPM":
                    // Clamped to at least 1, so a missing or zero factor does not divide
                    // coordinates by zero.
                    coordFactor = Math.max(1, num(field(tag, v, "COMF")));
                    soundingFactor = Math.max(1, num(field(tag, v, "SOMF")));
                    store.timeMark = Math.max(1, num(field(tag, v, "DUNI")));
                    break;
                case "CATD":
                    // Backslashes become slashes before the last path part is taken. A third
                    // character that is a digit gives the usage, e.g. "ROOT\\AB4CDEFG.000" gives
                    // 4; otherwise 0.
                    String file = get(tag, v, "FILE").replace('\\', '/');
                    String base = file.substring(file.lastIndexOf('/') + 1);
                    int usage = base.length() > 2 && Character.isDigit(base.charAt(2)) ? base.charAt(2) - '0' : 0;
                    store.addBounds(file, get(tag, v, "NLAT"), get(tag, v, "SLAT"), get(tag, v, "WLON"), get(tag, v, "ELON"), usage);
                    break;
                case "VRID":
                    rcnm = num(field(tag, v, "RCNM"));
                    rcid = num(field(tag, v, "RCID"));
                    // Only rcnm 130 records get a Range, registered under their key; VRPT and SG2D
                    // below then fill it.
                    if (rcnm == 130) {
                        store.primaryRange = new TrackStore.Range();
                        store.blockMap.put(key(rcnm, rcid), store.primaryRange);
                    }
                    break;
                case "VRPT":
                    if (rcnm == 130) {
                        for (Object[] row : rows) {
                            long topi = num(field(tag, row, "TOPI"));
                            // TOPI 1 gives 1 and TOPI 2 gives 2. Any other value gives 1 for the
                            // record's first pointer and 2 for later ones.
                            int which = topi == 2 || (topi != 1 && pointerIndex > 0) ? 2 : 1;
                            store.setRange(name(field(tag, row, "NAME")), which);
                            pointerIndex++;
                        }
                    }
                    break;
                case "SG2D":
                    int i = 0;
                    for (Object[] row : rows) {
                        double lat = num(field(tag, row, "YCOO")) / coordFactor;
                        double lon = num(field(tag, row, "XCOO")) / coordFactor;
                        // Every coordinate widens the global bounds, whatever kind of record it
                        // belongs to.
                        widen(store.globalBounds, lat, lon);
                        if (rcnm == 130) {
                            // Inner points get bit 62, the record id shifted left 20, and the
                            // point index in the low 20 bits. The third point of id 7 is 2^62 | 7
                            // << 20 | 2, which cannot collide with key(rcnm, rcid) values.
                            store.addPoint(EDGE_POINTS | rcid << 20 | i++, lat, lon, 1);
                        } else if (rcnm == 120) {
                            store.addPoint(key(rcnm, rcid), lat, lon, 3);
                        } else if (rcnm == 110) {
                            store.addPoint(key(rcnm, rcid), lat, lon, 2);
                        }
                    }
                    break;
                case "SG3D":
                    // Each SG3D starts a new secondary range under the current record's key. Every
                    // sounding is keyed with bit 61, the id and its index, and its depth is VE3D
                    // divided by soundingFactor.
                    store.secondaryRange = new TrackStore.Range();
                    store.blocksB.put(key(rcnm, rcid), store.secondaryRange);
                    int s = 0;
                    for (Object[] row : rows) {
                        double lat = num(field(tag, row, "YCOO")) / coordFactor, lon = num(field(tag, row, "XCOO")) / coordFactor;
                        widen(store.globalBounds, lat, lon);
                        store.addSample(SOUNDINGS | rcid << 20 | s++, lat, lon, num(field(tag, row, "VE3D")) / soundingFactor);
                    }
                    break;
                case "FRID":
                    // 100 matches none of the vector kinds checked above, so SG2D rows in a
                    // feature record only widen the bounds.
                    rcnm = 100;
                    store.startTrack(num(field(tag, v, "RCID")), num(field(tag, v, "RUIN")),
                            (int) num(field(tag, v, "PRIM")), num(field(tag, v, "OBJL")));
                    break;
                case "ATTF":
                    for (Object[] row : rows) {
                        // ATTF needs FRID earlier in the same record so that currentTrack is this
                        // feature. Empty values decode to null and are not stored.
                        AttributeCodes.AttributeCode code = AttributeCodes.AttributeCode.of((int) num(field(tag, row, "ATTL")));
                        AttributeFormatter.AttributeValue<?> value = AttributeFormatter.decode(code, get(tag, row, "ATVL").trim());
                        if (value != null) {
                            store.currentTrack.params.put(code, value);
                        }
                    }
                    break;
                case "FSPT":
                    for (Object[] row : rows) {
                        // ORNT 2 stores false and any other value true; USAG 2 likewise stores
                        // false.
                        store.currentTrack.segments.points.add(new TrackStore.Point2(name(field(tag, row, "NAME")),
                                num(field(tag, row, "ORNT")) != 2, num(field(tag, row, "USAG")) != 2));
                    }
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * Labels are matched by name within the tag's description. A missing label or an unset value
     * gives "", which num reads as 0.
     */
    private Object field(String tag, Object[] row, String label) {
        String[] labels = fields.get(tag).labels;
        for (int i = 0; i < labels.length; i++) {
            if (labels[i].equals(label)) {
                return row[i] == null ? "" : row[i];
            }
        }
        return "";
    }

    private String get(String tag, Object[] row, String label) {
        return String.valueOf(field(tag, row, label));
    }
}
