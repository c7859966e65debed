/*
 * Assigns each chart track a display priority byte from a table filled once when the class loads.
 * The static initializer stores, for each object kind, rows that pair an attribute combination
 * string with a category name such as "Area 2" or "Hazards". priorityOf takes the track's kind,
 * uses holds to find the longest stored combination whose attributes the track carries, looks up
 * that row's category and turns it into one of the priority bytes through two switches. The shared
 * textBuffer carries the chosen combination from the search to the lookup, and the static block
 * creates both the table and the buffer before any call can run.
 */
package app.s57;

import androidx.collection.ArrayMap;

import java.util.EnumMap;

public class PriorityLookup {
    /**
     * Ten constants, declared in the same order in which the priority bytes below rise, from
     * PRIO_NODATA up to PRIO_MARINERS.
     */
    public enum Priority {
        PRIO_NODATA,
        PRIO_GROUP1,
        PRIO_AREA_1,
        PRIO_AREA_2,
        PRIO_SYMB_POINT,
        PRIO_SYMB_LINE,
        PRIO_SYMB_AREA,
        PRIO_ROUTEING,
        PRIO_HAZARDS,
        PRIO_MARINERS
    }

    /**
     * Returned when the kind has no usable row, when the row's category is "No data", or when the
     * category is not one of the names priorityOf knows; it is below every other priority value.
     */
    public static byte unknownPriority = -1;
    /**
     * These bytes are public, static and not final, and priorityOf reads them on each call, so
     * changing one at runtime changes every result given after that.
     */
    public static byte group1Priority = 2;
    public static byte area1Priority = 8;
    public static byte area2Priority = 9;
    public static byte extraPriority = 11;
    public static byte pointPriority = 12;
    public static byte linePriority = 13;
    public static byte areaSymbolPriority = 14;
    public static byte routingPriority = 15;
    public static byte hazardsPriority = 16;
    public static byte marinersPriority = 17;

    /**
     * Created and filled once by the static initializer; priorityOf reads its entries map by kind
     * to list the combinations, then calls lookup with the chosen one.
     */
    public static AttributeStore ruleTable;
    /**
     * A single scratch buffer shared by every call of priorityOf; it holds the best combination
     * found so far and is overwritten on each call.
     */
    public static StringBuilder textBuffer;

    static {
        new EnumMap(Priority.class);

        // Display category per object class and attribute combination
        ruleTable = new AttributeStore();

        // Each row is kind, combination, category; a combination is a space-separated list of
        // parts, each a six-character attribute code optionally followed by the value it must
        // have, and the empty combination is the row used when nothing longer matches.
        ruleTable.store(KindRegistry.Kind.ACHARE, "CATACH8", "Area 2");
        ruleTable.store(KindRegistry.Kind.ACHARE, "", "Area 2");
        ruleTable.store(KindRegistry.Kind.ACHBRT, "", "Line Symbol");
        ruleTable.store(KindRegistry.Kind.AIRARE, "CONVIS1", "Area 1");
        ruleTable.store(KindRegistry.Kind.AIRARE, "", "Area 1");
        ruleTable.store(KindRegistry.Kind.BERTHS, "", "Area 2");
        ruleTable.store(KindRegistry.Kind.BRIDGE, "CATBRG2", "Hazards");
        ruleTable.store(KindRegistry.Kind.BRIDGE, "CATBRG3", "Hazards");
        ruleTable.store(KindRegistry.Kind.BRIDGE, "CATBRG4", "Hazards");
        ruleTable.store(KindRegistry.Kind.BRIDGE, "CATBRG5", "Hazards");
        ruleTable.store(KindRegistry.Kind.BRIDGE, "CATBRG7", "Hazards");
        ruleTable.store(KindRegistry.Kind.BRIDGE, "CATBRG8", "Hazards");
        ruleTable.store(KindRegistry.Kind.BRIDGE, "", "Hazards");
        ruleTable.store(KindRegistry.Kind.BUAARE, "", "Area 2");
        // A two-part combination is held only when both parts are held, and at 16 characters it
        // beats "FUNCTN33" or "CONVIS1" alone, so a track carrying both attributes picks this row.
        ruleTable.store(KindRegistry.Kind.BUISGL, "CONVIS1 FUNCTN33", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.BUISGL, "FUNCTN33", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.BUISGL, "CONVIS1", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.BUISGL, "", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.CANALS, "CONDTN", "Area 1");
        ruleTable.store(KindRegistry.Kind.CANALS, "", "Area 1");
        ruleTable.store(KindRegistry.Kind.CAUSWY, "WATLEV4", "Line Symbol");
        ruleTable.store(KindRegistry.Kind.CAUSWY, "", "Line Symbol");
        ruleTable.store(KindRegistry.Kind.CBLARE, "", "Area 2");
        ruleTable.store(KindRegistry.Kind.CHKPNT, "", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.CONVYR, "CONRAD1", "Hazards");
        ruleTable.store(KindRegistry.Kind.CONVYR, "CONRAD3", "Hazards");
        ruleTable.store(KindRegistry.Kind.CONVYR, "", "Hazards");
        ruleTable.store(KindRegistry.Kind.CONZNE, "", "Area 1");
        ruleTable.store(KindRegistry.Kind.COSARE, "", "Area 1");
        ruleTable.store(KindRegistry.Kind.CRANES, "CONVIS1", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.CRANES, "", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.CTNARE, "", "Area 2");
        ruleTable.store(KindRegistry.Kind.CTSARE, "", "Area 2");
        ruleTable.store(KindRegistry.Kind.CUSZNE, "", "Area 1");
        ruleTable.store(KindRegistry.Kind.DAMCON, "CATDAM3", "Area Symbol");
        ruleTable.store(KindRegistry.Kind.DAMCON, "", "Area 2");
        // Each part splits into code DRVAL1 or DRVAL2 and the value "?", so holds requires each
        // formatted value to equal "?" exactly, as with any other value suffix.
        ruleTable.store(KindRegistry.Kind.DEPARE, "DRVAL1? DRVAL2?", "Group 1");
        ruleTable.store(KindRegistry.Kind.DEPARE, "", "Group 1");
        ruleTable.store(KindRegistry.Kind.DMPGRD, "CATDPG5", "Area 2");
        ruleTable.store(KindRegistry.Kind.DMPGRD, "", "Area 2");
        ruleTable.store(KindRegistry.Kind.DOCARE, "CONDTN", "Area 1");
        ruleTable.store(KindRegistry.Kind.DOCARE, "", "Area 1");
        ruleTable.store(KindRegistry.Kind.DRGARE, "", "Group 1");
        ruleTable.store(KindRegistry.Kind.DRYDOC, "", "Point Symbol");
        // The double space makes split yield an empty part between ORIENT and TRAFIC1, which holds
        // skips; the key passed to lookup keeps both spaces, so it matches this row's string
        // exactly.
        ruleTable.store(KindRegistry.Kind.DWRTPT, "ORIENT  TRAFIC1", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.DWRTPT, "ORIENT  TRAFIC2", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.DWRTPT, "ORIENT  TRAFIC3", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.DWRTPT, "ORIENT  TRAFIC4", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.DWRTPT, "", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.DYKCON, "", "Area 2");
        ruleTable.store(KindRegistry.Kind.EXEZNE, "", "Area 1");
        ruleTable.store(KindRegistry.Kind.FAIRWY, "ORIENT  TRAFIC1", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.FAIRWY, "ORIENT  TRAFIC2", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.FAIRWY, "ORIENT  TRAFIC3", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.FAIRWY, "ORIENT  TRAFIC4", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.FAIRWY, "", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.FERYRT, "CATFRY2", "Area 2");
        ruleTable.store(KindRegistry.Kind.FERYRT, "", "Area 2");
        ruleTable.store(KindRegistry.Kind.FLODOC, "", "Line Symbol");
        ruleTable.store(KindRegistry.Kind.FORSTC, "CONVIS1", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.FORSTC, "", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.FRPARE, "", "Area 1");
        ruleTable.store(KindRegistry.Kind.FSHFAC, "CATFIF1", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.FSHFAC, "CATFIF2", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.FSHFAC, "CATFIF3", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.FSHFAC, "CATFIF4", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.FSHFAC, "", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.FSHGRD, "", "Area 2");
        ruleTable.store(KindRegistry.Kind.FSHZNE, "", "Area 1");
        ruleTable.store(KindRegistry.Kind.GATCON, "", "Hazards");
        ruleTable.store(KindRegistry.Kind.GRIDRN, "", "Line Symbol");
        ruleTable.store(KindRegistry.Kind.HRBARE, "", "Area 1");
        ruleTable.store(KindRegistry.Kind.HRBBSN, "", "Area 1");
        ruleTable.store(KindRegistry.Kind.HRBFAC, "CATHAF1", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.HRBFAC, "CATHAF4", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.HRBFAC, "CATHAF5", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.HRBFAC, "", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.HULKES, "", "Line Symbol");
        ruleTable.store(KindRegistry.Kind.ICEARE, "", "Area 2");
        ruleTable.store(KindRegistry.Kind.ICNARE, "", "Area 2");
        ruleTable.store(KindRegistry.Kind.ISTZNE, "", "Line Symbol");
        ruleTable.store(KindRegistry.Kind.LAKARE, "", "Area 1");
        ruleTable.store(KindRegistry.Kind.LNDARE, "", "Area 1");
        // "CATLMK17" splits into code CATLMK and value "17"; the value is compared as text against
        // the formatted attribute, not as a number.
        ruleTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 CONVIS1 FUNCTN33", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 FUNCTN33", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.LNDMRK, "CONVIS1", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.LNDMRK, "", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.LNDRGN, "CATLND12", "Area 2");
        ruleTable.store(KindRegistry.Kind.LNDRGN, "CATLND2", "Area 2");
        ruleTable.store(KindRegistry.Kind.LNDRGN, "", "Area 2");
        ruleTable.store(KindRegistry.Kind.LOCMAG, "", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.LOGPON, "", "Line Symbol");
        ruleTable.store(KindRegistry.Kind.LOKBSN, "", "Area 1");
        ruleTable.store(KindRegistry.Kind.MAGVAR, "", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.MARCUL, "", "Area 2");
        ruleTable.store(KindRegistry.Kind.MIPARE, "", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.MORFAC, "", "Area Symbol");
        ruleTable.store(KindRegistry.Kind.M_COVR, "", "Group 1");
        ruleTable.store(KindRegistry.Kind.M_NSYS, "MARSYS1 ORIENT", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.M_NSYS, "MARSYS2 ORIENT", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.M_NSYS, "ORIENT", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.M_NSYS, "", "Point Symbol");
        // VALSOU is a bare code, so any VALSOU value counts; an obstruction with CATOBS 7 and a
        // sounding matches this 14-character row rather than "CATOBS7" at 7 characters.
        ruleTable.store(KindRegistry.Kind.OBSTRN, "CATOBS7 VALSOU", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.OBSTRN, "CATOBS10", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.OBSTRN, "CATOBS6", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.OBSTRN, "CATOBS7", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.OBSTRN, "CATOBS8", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.OBSTRN, "CATOBS9", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.OBSTRN, "WATLEV7", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.OBSTRN, "", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.OFSPLF, "", "Line Symbol");
        ruleTable.store(KindRegistry.Kind.OSPARE, "", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.PILBOP, "", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.PIPARE, "CATPIP2", "Area 2");
        ruleTable.store(KindRegistry.Kind.PIPARE, "CATPIP3", "Area 2");
        ruleTable.store(KindRegistry.Kind.PIPARE, "PRODCT3", "Area 2");
        ruleTable.store(KindRegistry.Kind.PIPARE, "", "Area 2");
        ruleTable.store(KindRegistry.Kind.PONTON, "", "Line Symbol");
        ruleTable.store(KindRegistry.Kind.PRCARE, "", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.PRDARE, "CATPRA5 CONVIS1", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.PRDARE, "CATPRA8 CONVIS1", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.PRDARE, "CATPRA9 CONVIS1", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.PRDARE, "CATPRA1", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.PRDARE, "CATPRA5", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.PRDARE, "CATPRA6", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.PRDARE, "CATPRA8", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.PRDARE, "CATPRA9", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.PRDARE, "", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.PYLONS, "", "Hazards");
        ruleTable.store(KindRegistry.Kind.RADRNG, "", "Area 2");
        ruleTable.store(KindRegistry.Kind.RAPIDS, "", "Area 2");
        ruleTable.store(KindRegistry.Kind.RCTLPT, "ORIENT", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.RCTLPT, "", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.RECTRC, "CATTRK1 ORIENT  TRAFIC1", "Area Symbol");
        ruleTable.store(KindRegistry.Kind.RECTRC, "CATTRK1 ORIENT  TRAFIC2", "Area Symbol");
        ruleTable.store(KindRegistry.Kind.RECTRC, "CATTRK1 ORIENT  TRAFIC3", "Area Symbol");
        ruleTable.store(KindRegistry.Kind.RECTRC, "CATTRK1 ORIENT  TRAFIC4", "Area Symbol");
        ruleTable.store(KindRegistry.Kind.RECTRC, "CATTRK2 ORIENT  TRAFIC1", "Area Symbol");
        ruleTable.store(KindRegistry.Kind.RECTRC, "CATTRK2 ORIENT  TRAFIC2", "Area Symbol");
        ruleTable.store(KindRegistry.Kind.RECTRC, "CATTRK2 ORIENT  TRAFIC3", "Area Symbol");
        ruleTable.store(KindRegistry.Kind.RECTRC, "CATTRK2 ORIENT  TRAFIC4", "Area Symbol");
        ruleTable.store(KindRegistry.Kind.RECTRC, "ORIENT  TRAFIC1", "Area Symbol");
        ruleTable.store(KindRegistry.Kind.RECTRC, "ORIENT  TRAFIC2", "Area Symbol");
        ruleTable.store(KindRegistry.Kind.RECTRC, "ORIENT  TRAFIC3", "Area Symbol");
        ruleTable.store(KindRegistry.Kind.RECTRC, "ORIENT  TRAFIC4", "Area Symbol");
        ruleTable.store(KindRegistry.Kind.RECTRC, "", "Area Symbol");
        ruleTable.store(KindRegistry.Kind.RESARE, "CATREA23", "Line Symbol");
        ruleTable.store(KindRegistry.Kind.RESARE, "CATREA27", "Line Symbol");
        ruleTable.store(KindRegistry.Kind.RESARE, "CATREA28", "Line Symbol");
        ruleTable.store(KindRegistry.Kind.RESARE, "", "Line Symbol");
        ruleTable.store(KindRegistry.Kind.RIVERS, "", "Area 1");
        ruleTable.store(KindRegistry.Kind.ROADWY, "", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.RUNWAY, "CONVIS1", "Line Symbol");
        ruleTable.store(KindRegistry.Kind.RUNWAY, "", "Line Symbol");
        ruleTable.store(KindRegistry.Kind.SBDARE, "NATSUR11 WATLEV4", "Area 2");
        ruleTable.store(KindRegistry.Kind.SBDARE, "NATSUR14 WATLEV4", "Area 2");
        ruleTable.store(KindRegistry.Kind.SBDARE, "NATSUR9 WATLEV4", "Area 2");
        ruleTable.store(KindRegistry.Kind.SBDARE, "NATSUR WATLEV3", "Area 2");
        ruleTable.store(KindRegistry.Kind.SBDARE, "NATSUR WATLEV4", "Area 2");
        // An SBDARE track that holds none of the combinations above falls back to "No data", which
        // priorityOf turns into unknownPriority.
        ruleTable.store(KindRegistry.Kind.SBDARE, "", "No data");
        ruleTable.store(KindRegistry.Kind.SEAARE, "", "Group 1");
        ruleTable.store(KindRegistry.Kind.SILTNK, "CONVIS1", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.SILTNK, "", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.SLCONS, "", "Routing");
        ruleTable.store(KindRegistry.Kind.SLOGRD, "CATSLO1 CONRAD1", "Area 2");
        ruleTable.store(KindRegistry.Kind.SLOGRD, "CATSLO2 CONRAD1", "Area 2");
        ruleTable.store(KindRegistry.Kind.SLOGRD, "CATSLO3 CONRAD1", "Area 2");
        ruleTable.store(KindRegistry.Kind.SLOGRD, "CATSLO4 CONRAD1", "Area 2");
        ruleTable.store(KindRegistry.Kind.SLOGRD, "CATSLO5 CONRAD1", "Area 2");
        ruleTable.store(KindRegistry.Kind.SLOGRD, "CATSLO7 CONRAD1", "Area 2");
        ruleTable.store(KindRegistry.Kind.SLOGRD, "CATSLO6", "Area 2");
        ruleTable.store(KindRegistry.Kind.SLOGRD, "", "No data");
        ruleTable.store(KindRegistry.Kind.SMCFAC, "", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.SNDWAV, "", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.SPLARE, "", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.SUBTLN, "", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.SWPARE, "", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.TERMNL, "", "Area 1");
        ruleTable.store(KindRegistry.Kind.TESARE, "", "Area 1");
        ruleTable.store(KindRegistry.Kind.TIDEWY, "", "Routing");
        ruleTable.store(KindRegistry.Kind.TRNBSN, "", "Area 1");
        ruleTable.store(KindRegistry.Kind.TSEZNE, "", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.TSSCRS, "", "Area Symbol");
        ruleTable.store(KindRegistry.Kind.TSSLPT, "ORIENT", "Area Symbol");
        ruleTable.store(KindRegistry.Kind.TSSLPT, "ORIENT", "Area Symbol");
        ruleTable.store(KindRegistry.Kind.TSSLPT, "", "Area Symbol");
        ruleTable.store(KindRegistry.Kind.TSSRON, "", "Area Symbol");
        // The code here is CAT_TS and the value "1", "2" or "3"; with ORIENT as well the category
        // is "Point Symbol", while the kind alone falls back to "Area 1", so the category depends
        // on which combination is held.
        ruleTable.store(KindRegistry.Kind.TS_FEB, "CAT_TS1 ORIENT", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.TS_FEB, "CAT_TS2 ORIENT", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.TS_FEB, "CAT_TS3 ORIENT", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.TS_FEB, "", "Area 1");
        ruleTable.store(KindRegistry.Kind.TS_PAD, "", "Area 1");
        ruleTable.store(KindRegistry.Kind.TS_PNH, "", "Area 1");
        ruleTable.store(KindRegistry.Kind.TS_PRH, "", "Area 1");
        ruleTable.store(KindRegistry.Kind.TS_TIS, "", "Area 1");
        // Splits into code BURDEP and value "0", so it is held only when the formatted burial
        // depth is exactly "0".
        ruleTable.store(KindRegistry.Kind.TUNNEL, "BURDEP0", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.TUNNEL, "", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.TWRTPT, "ORIENT  TRAFIC1", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.TWRTPT, "ORIENT  TRAFIC2", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.TWRTPT, "ORIENT  TRAFIC3", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.TWRTPT, "ORIENT  TRAFIC4", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.TWRTPT, "", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.T_HMON, "", "Area 1");
        ruleTable.store(KindRegistry.Kind.T_NHMN, "", "Area 1");
        ruleTable.store(KindRegistry.Kind.T_TIMS, "", "Area 1");
        ruleTable.store(KindRegistry.Kind.UNSARE, "", "No data");
        ruleTable.store(KindRegistry.Kind.VEGATN, "", "Area 2");
        ruleTable.store(KindRegistry.Kind.VEGATN, "CATVEG14", "Area 2");
        ruleTable.store(KindRegistry.Kind.VEGATN, "CATVEG15", "Area 2");
        ruleTable.store(KindRegistry.Kind.VEGATN, "CATVEG16", "Area 2");
        ruleTable.store(KindRegistry.Kind.VEGATN, "CATVEG17", "Area 2");
        ruleTable.store(KindRegistry.Kind.VEGATN, "CATVEG18", "Area 2");
        ruleTable.store(KindRegistry.Kind.VEGATN, "CATVEG19", "Area 2");
        ruleTable.store(KindRegistry.Kind.VEGATN, "CATVEG20", "Area 2");
        ruleTable.store(KindRegistry.Kind.VEGATN, "CATVEG21", "Area 2");
        ruleTable.store(KindRegistry.Kind.VEGATN, "CATVEG22", "Area 2");
        ruleTable.store(KindRegistry.Kind.VEGATN, "CATVEG3", "Area 2");
        ruleTable.store(KindRegistry.Kind.VEGATN, "CATVEG4", "Area 2");
        ruleTable.store(KindRegistry.Kind.VEGATN, "CATVEG5", "Area 2");
        ruleTable.store(KindRegistry.Kind.VEGATN, "CATVEG6", "Area 2");
        ruleTable.store(KindRegistry.Kind.VEGATN, "CATVEG7", "Area 2");
        ruleTable.store(KindRegistry.Kind.VEGATN, "", "No data");
        ruleTable.store(KindRegistry.Kind.WATTUR, "", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.WEDKLP, "", "Area 2");
        ruleTable.store(KindRegistry.Kind.WRECKS, "CATWRK3 VALSOU", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.WRECKS, "CATWRK3", "Point Symbol");
        ruleTable.store(KindRegistry.Kind.WRECKS, "", "Point Symbol");

        // The buffer is created after the table, at the end of class initialization, so both exist
        // before priorityOf can first be called.
        textBuffer = new StringBuilder();
    }

    // Maps the category stored for the track's object class to its display priority;
    // unmatched categories give unknownPriority.
    public static byte priorityOf(TrackStore.Track track) {
        // Stays unknownPriority unless lookup returns a category.
        byte result = unknownPriority;
        int idx = 0;
        // The buffer is emptied before use so no text from an earlier call reaches the key.
        textBuffer.setLength(0);
        // The key is the longest stored combination that the track's attributes hold, else the
        // empty string, the kind alone.
        ArrayMap<String, String> rows = ruleTable.entries.get(track.kind);
        // For a kind with no rows the buffer stays empty, and lookup still runs with the empty
        // key.
        if (rows != null) {
            // An ArrayMap iterates its keys in the order of its internal arrays, which are sorted
            // by key hash and not by the order of the store calls, so that order only matters
            // between held combinations of equal length.
            for (String combination : rows.keySet()) {
                // Because the length must be strictly greater, the empty combination never enters
                // the buffer, and of two held combinations of equal length the first one iterated
                // wins; testing length first also skips holds for rows that could not win.
                // Example: a landmark with CATLMK 17, CONVIS 1 and FUNCTN 33 ends with the
                // 25-character "CATLMK17 CONVIS1 FUNCTN33" whatever the order, since it is the
                // longest held.
                if (combination.length() > textBuffer.length() && holds(track, combination)) {
                    // Clearing first makes the append replace the earlier best instead of adding
                    // to it.
                    textBuffer.setLength(0);
                    textBuffer.append(combination);
                }
            }
        }

        // Example: a BRIDGE whose CATBRG formats as "2" selects "CATBRG2", whose category is
        // "Hazards"; a BRIDGE without CATBRG leaves the buffer empty and gets the "" row, also
        // "Hazards".
        String value = ruleTable.lookup(track.kind, textBuffer.toString().trim());
        // A null category leaves result at unknownPriority.
        if (value != null) {
            // First the category name becomes an index from 1 to 9; "No data" and any name not
            // listed here fall to 0.
            switch (value) {
                case "Area 1":
                    idx = 1;
                    break;
                case "Area 2":
                    idx = 2;
                    break;
                case "Area Symbol":
                    idx = 3;
                    break;
                case "Group 1":
                    idx = 4;
                    break;
                case "Hazards":
                    idx = 5;
                    break;
                case "Line Symbol":
                    idx = 6;
                    break;
                case "Mariners":
                    idx = 7;
                    break;
                case "Point Symbol":
                    idx = 8;
                    break;
                case "Routing":
                    idx = 9;
                    break;
                default:
                    idx = 0;
            }

            // Then the index selects the priority byte; with "Hazards" the index 5 gives
            // hazardsPriority, 16, and with "Area 2" the index 2 gives area2Priority, 9.
            switch(idx) {
                case 1:
                    result = area1Priority;
                    break;
                case 2:
                    result = area2Priority;
                    break;
                case 3:
                    result = areaSymbolPriority;
                    break;
                case 4:
                    result = group1Priority;
                    break;
                case 5:
                    result = hazardsPriority;
                    break;
                case 6:
                    result = linePriority;
                    break;
                case 7:
                    result = marinersPriority;
                    break;
                case 8:
                    result = pointPriority;
                    break;
                case 9:
                    result = routingPriority;
                    break;
                default:
                    // Reached only for index 0, so "No data" ends at unknownPriority, -1.
                    result = unknownPriority;
            }
        }

        return result;
    }

    /**
     * Whether the track has every attribute of the combination: a part such as "CATDAM3" with
     * that value, a bare name such as "ORIENT" with any value.
     */
    public static boolean holds(TrackStore.Track track, String combination) {
        // Splitting on a single space keeps empty strings for doubled spaces: "ORIENT  TRAFIC1"
        // gives "ORIENT", "" and "TRAFIC1".
        for (String part : combination.split(" ")) {
            // Empty parts from doubled spaces are skipped, as is the single empty part from the
            // empty combination, which therefore always holds.
            if (part.isEmpty()) continue;
            // The first six characters name the attribute; valueOf throws IllegalArgumentException
            // for a name that is no constant of AttributeCode, and substring throws for a part
            // shorter than six characters, so every stored part must start with a full code.
            AttributeCodes.AttributeCode code = AttributeCodes.AttributeCode.valueOf(part.substring(0, 6));
            // A missing attribute fails the whole combination at once, whatever the part's value.
            AttributeFormatter.AttributeValue value = track.params.get(code);
            // A part of exactly six characters such as "CONDTN" only needs the attribute to be
            // present; a longer one such as "CATBRG2" also needs format to give exactly "2",
            // compared with equals.
            if (value == null || (part.length() > 6 && !AttributeFormatter.format(value, code).equals(part.substring(6)))) {
                return false;
            }
        }
        // Reached only when no part failed, including when every part was empty.
        return true;
    }
}
