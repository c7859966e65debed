/*
 * Pairs every object class except UNKOBJ with its numeric code, in two EnumMaps filled once in the
 * static block. Codes are assigned by position: the n-th constant after UNKOBJ takes the n-th
 * number of the primary array, and the constants after those take the inland numbers in turn.
 */
package app.s57;

import java.util.EnumMap;

/**
 * The object classes of the S-57 object catalogue (IHO S-57 edition 3.1, appendix A) and of its
 * Inland ENC extension, with the numeric codes (OBJL) that a cell's feature records carry.
 * UNKOBJ stands for any code found in neither table.
 */
public class KindRegistry {

    /**
     * The declaration order is the code table. Inserting, removing or moving a constant shifts the
     * codes of all later constants. UNKOBJ must stay first because the fill loops start at index
     * 1.
     */
    public enum Kind {
        UNKOBJ, ADMARE, AIRARE, ACHBRT, ACHARE, BCNCAR, BCNISD, BCNLAT, BCNSAW, BCNSPP,
        BERTHS, BRIDGE, BUISGL, BUAARE, BOYCAR, BOYINB, BOYISD, BOYLAT, BOYSAW, BOYSPP,
        CBLARE, CBLOHD, CBLSUB, CANALS, CANBNK, CTSARE, CAUSWY, CTNARE, CHKPNT, CGUSTA,
        COALNE, CONZNE, COSARE, CTRPNT, CONVYR, CRANES, CURENT, CUSZNE, DAMCON, DAYMAR,
        DWRTCL, DWRTPT, DEPARE, DEPCNT, DISMAR, DOCARE, DRGARE, DRYDOC, DMPGRD, DYKCON,
        EXEZNE, FAIRWY, FNCLNE, FERYRT, FSHZNE, FSHFAC, FSHGRD, FLODOC, FOGSIG, FORSTC,
        FRPARE, GATCON, GRIDRN, HRBARE, HRBFAC, HULKES, ICEARE, ICNARE, ISTZNE, LAKARE,
        LAKSHR, LNDARE, LNDELV, LNDRGN, LNDMRK, LIGHTS, LITFLT, LITVES, LOCMAG, LOKBSN,
        LOGPON, MAGVAR, MARCUL, MIPARE, MORFAC, NAVLNE, OBSTRN, OFSPLF, OSPARE, OILBAR,
        PILPNT, PILBOP, PIPARE, PIPOHD, PIPSOL, PONTON, PRCARE, PRDARE, PYLONS, RADLNE,
        RADRNG, RADRFL, RADSTA, RTPBCN, RDOCAL, RDOSTA, RAILWY, RAPIDS, RCRTCL, RECTRC,
        RCTLPT, RSCSTA, RESARE, RETRFL, RIVERS, RIVBNK, ROADWY, RUNWAY, SNDWAV, SEAARE,
        SPLARE, SBDARE, SLCONS, SISTAT, SISTAW, SILTNK, SLOTOP, SLOGRD, SMCFAC, SOUNDG,
        SPRING, SQUARE, STSLNE, SUBTLN, SWPARE, TESARE, TS_PRH, TS_PNH, TS_PAD, TS_TIS,
        T_HMON, T_NHMN, T_TIMS, TIDEWY, TOPMAR, TSELNE, TSSBND, TSSCRS, TSSLPT, TSSRON,
        TSEZNE, TUNNEL, TWRTPT, UWTROC, UNSARE, VEGATN, WATTUR, WATFAL, WEDKLP, WRECKS,
        TS_FEB, ARCSLN, ASLXIS, NEWOBJ, M_ACCY, M_CSCL, M_COVR, M_HDAT, M_HOPA, M_NPUB,
        M_NSYS, M_PROD, M_QUAL, M_SDAT, M_SREL, M_UNIT, M_VDAT, C_AGGR, C_ASSO, C_STAC,
        NOTMRK, WTWAXS, WTWPRF, BRGARE, BUNSTA, COMARE, HRBBSN, LKBSPT, PRTARE, REFDMP,
        RTPLPT, TERMNL, TRNBSN, WTWARE, WTWGAG, TISDGE, VEHTRF, EXCNST
    }

    /** Standard object classes: codes 1 to 163, meta objects 300 up, collections 400 up. */
    public static final EnumMap<Kind, Integer> primaryKinds = new EnumMap<>(Kind.class);

    /** Inland ENC object classes, codes 17000 up. */
    public static final EnumMap<Kind, Integer> secondaryKinds = new EnumMap<>(Kind.class);

    static {
        // 179 numbers: 163 from 1 up, 13 from 300 and 3 from 400. So ADMARE (index 1) gets 1,
        // M_ACCY (index 164) gets 300, and C_AGGR (index 177) gets 400.
        int[] primary = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126, 127, 128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141, 142, 143, 144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157, 158, 159, 160, 161, 162, 163, 300, 301, 302, 303, 304, 305, 306, 307, 308, 309, 310, 311, 312, 400, 401, 402};
        // 18 numbers for the last 18 constants.
        int[] inland = {17019, 17020, 17021, 17022, 17023, 17024, 17025, 17026, 17027, 17028, 17029, 17030, 17031, 17032, 17033, 17034, 17035, 17036};
        Kind[] all = Kind.values();
        for (int i = 0; i < primary.length; i++) {
            // Index 1 + i skips UNKOBJ, so it appears in neither map.
            primaryKinds.put(all[1 + i], primary[i]);
        }
        for (int i = 0; i < inland.length; i++) {
            // The inland constants begin right after the primary ones, at index 180 (NOTMRK gets
            // 17019). With 198 constants, index 197 (EXCNST, 17036) is the last, so the two arrays
            // cover every constant after UNKOBJ exactly.
            secondaryKinds.put(all[1 + primary.length + i], inland[i]);
        }
    }
}
