/*
 * Picks a symbol name for a chart feature from its kind and a few of its attribute values. The
 * static initializer fills lookupTable with one map per kind, from a space-separated attribute key
 * to a symbol string, and a kind's empty key acts as its default. buildSymbol writes the tokens
 * chosen for the track's kind into keyBuilder, asks lookupTable for that exact key, then calls
 * findSymbol with scoreMode on to rank keys by shared tokens, then tries a key holding every query
 * token, then the empty-key default, logging and returning null if all fail. keyBuilder, scoreMode
 * and currentAttr are static fields that each buildSymbol call overwrites.
 */
package app.s57;

import android.os.Build;

import androidx.collection.ArrayMap;

import app.files.Logger2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Holds only static members, so the table, the key buffer and the mode flag exist once for the
 * whole process and every caller works on the same instances.
 */
public class SymbolLookup {

    /**
     * Filled once by the static initializer below. Both methods read its entries field directly, a
     * map from kind to an ArrayMap of key to symbol. A kind with no map in entries makes
     * findSymbol return null at once, and makes buildSymbol skip straight to its logged miss.
     */
    public static AttributeStore lookupTable = new AttributeStore();
    /**
     * Reused for every query instead of allocating a new builder. buildSymbol clears it at the
     * start, so after a call it still holds that call's untrimmed query: a leading space followed
     * by tokens that each begin with a space.
     */
    public static StringBuilder keyBuilder = new StringBuilder();
    /**
     * Picks the branch in findSymbol: true scores every key and takes the highest, false returns
     * the first key sharing any token. buildSymbol sets it false on entry and true just before its
     * own findSymbol call, and it is left true after that call returns until the next buildSymbol
     * resets it.
     */
    public static boolean scoreMode = false;
    /**
     * Scratch slot for the attribute value buildSymbol is currently reading. Each read overwrites
     * it, so after a call it holds whatever was read last, which may be null when the final
     * attribute was absent.
     */
    public static AttributeFormatter.AttributeValue currentAttr;

    static {
        // Every key below is either empty or a run of space-separated tokens, each an attribute
        // code glued to its value text, such as BCNSHP3 or COLOUR2,6; findSymbol and the fallbacks
        // return values exactly as stored. ACHARE has only the empty key. buildSymbol appends a
        // CATACH token for it, so a query such as CATACH1 shares no token with the empty key,
        // misses every earlier step, and gets ACHARE02 from the empty-key fallback. With no CATACH
        // value the query is empty and names the default key directly.
        lookupTable.store(KindRegistry.Kind.ACHARE, "", "ACHARE02");
        lookupTable.store(KindRegistry.Kind.ACHBRT, "", "ACHBRT07");
        lookupTable.store(KindRegistry.Kind.AIRARE, "", "AIRARE02");
        // BCNCAR has no branch in buildSymbol, so its query there comes from the final else and
        // trims to the empty string. Splitting an empty string gives one empty token, and
        // splitting any non-empty key here never yields an empty token, so in findSymbol's scoring
        // only the empty key can match such a query; for this kind that is BCNGEN03.
        lookupTable.store(KindRegistry.Kind.BCNCAR, "BCNSHP1", "BCNSTK02");
        lookupTable.store(KindRegistry.Kind.BCNCAR, "BCNSHP3 COLOUR2,6", "BCNTOW68");
        lookupTable.store(KindRegistry.Kind.BCNCAR, "BCNSHP3 COLOUR2,6,2", "BCNTOW70");
        lookupTable.store(KindRegistry.Kind.BCNCAR, "BCNSHP3 COLOUR6,2", "BCNTOW69");
        lookupTable.store(KindRegistry.Kind.BCNCAR, "BCNSHP3 COLOUR6,2,6", "BCNTOW71");

        lookupTable.store(KindRegistry.Kind.BCNCAR, "BCNSHP3", "BCNTOW01");
        lookupTable.store(KindRegistry.Kind.BCNCAR, "BCNSHP4", "BCNLTC01");
        lookupTable.store(KindRegistry.Kind.BCNCAR, "BCNSHP5", "BCNGEN01");
        lookupTable.store(KindRegistry.Kind.BCNCAR, "BCNSHP7", "BCNGEN01");
        lookupTable.store(KindRegistry.Kind.BCNCAR, "CATCAM1", "BCNCAR01");
        lookupTable.store(KindRegistry.Kind.BCNCAR, "CATCAM2", "BCNCAR02");
        lookupTable.store(KindRegistry.Kind.BCNCAR, "CATCAM3", "BCNCAR03");
        lookupTable.store(KindRegistry.Kind.BCNCAR, "CATCAM4", "BCNCAR04");
        lookupTable.store(KindRegistry.Kind.BCNCAR, "COLOUR2,6", "BCNGEN68");
        lookupTable.store(KindRegistry.Kind.BCNCAR, "COLOUR2,6,2", "BCNGEN70");
        lookupTable.store(KindRegistry.Kind.BCNCAR, "COLOUR6,2", "BCNGEN69");
        lookupTable.store(KindRegistry.Kind.BCNCAR, "COLOUR6,2,6", "BCNGEN71");
        lookupTable.store(KindRegistry.Kind.BCNCAR, "", "BCNGEN03");

        lookupTable.store(KindRegistry.Kind.BCNISD, "BCNSHP1", "BCNSTK02");
        lookupTable.store(KindRegistry.Kind.BCNISD, "BCNSHP3 COLOUR2,3,2", "BCNTOW76");
        lookupTable.store(KindRegistry.Kind.BCNISD, "BCNSHP3", "BCNTOW01");
        lookupTable.store(KindRegistry.Kind.BCNISD, "BCNSHP4", "BCNLTC01");
        lookupTable.store(KindRegistry.Kind.BCNISD, "BCNSHP5 COLOUR2,3,2", "BCNTOW76");
        lookupTable.store(KindRegistry.Kind.BCNISD, "BCNSHP5", "BCNGEN01");
        lookupTable.store(KindRegistry.Kind.BCNISD, "BCNSHP7", "BCNGEN01");
        lookupTable.store(KindRegistry.Kind.BCNISD, "COLOUR2,3,2", "BCNGEN76");
        lookupTable.store(KindRegistry.Kind.BCNISD, "", "BCNGEN03");

        // BCNLAT queries from buildSymbol carry a BCNSHP token then a COLOUR token, in that order,
        // and the stored keys list them in the same order so the query string can equal a key. If
        // the two formatted values are 1 and 3, lookup is asked for BCNSHP1 COLOUR3, stored here
        // as BCNSTK60.
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP1 COLOUR1,3", "BCNSTK78");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP1 COLOUR1,4", "BCNSTK77");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP1 COLOUR1,4,1", "BCNSTK77");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP1 COLOUR3", "BCNSTK60");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP1 COLOUR3,4,3", "BCNLAT21");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP1 COLOUR4", "BCNSTK61");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP1 COLOUR4,3,4", "BCNLAT22");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP1 COLOUR6", "BCNSTK08");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP1", "BCNSTK02");

        // BCNSHP tokens get no extra weight in findSymbol, unlike BOYSHP. A query BCNSHP2 COLOUR1
        // has no stored key; BCNSHP2 CATLAM1, BCNSHP2 COLOUR3 and every other BCNSHP2 key each
        // score 1, and BCNSHP7 COLOUR1 also scores 1 through its colour token, so the winner is
        // whichever of these tied keys comes first after sorting.
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP2 CATLAM1", "PRICKE03");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP2 CATLAM2", "PRICKE04");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP2 COLOUR3", "BCNLAT21");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP2 COLOUR3,4,3", "BCNLAT21");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP2 COLOUR4", "BCNLAT22");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP2 COLOUR4,3,4", "BCNLAT22");
        // The BCNLAT query holds only shape and colour tokens, so keys that add CATLAM or COLPAT
        // are reached through scoring. For query BCNSHP3 COLOUR1,4, which is not stored, BCNSHP3
        // CATLAM1 COLOUR1,4 COLPAT1 scores 2, while other BCNSHP3 keys and BCNSHP1 COLOUR1,4 score
        // 1 each, so BCNTOW66 wins outright.
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP3 CATLAM1 COLOUR1,4 COLPAT1", "BCNTOW66");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP3 CATLAM1 COLOUR4,1 COLPAT1", "BCNTOW65");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP3 CATLAM2 COLOUR1,3 COLPAT1", "BCNTOW63");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP3 CATLAM2 COLOUR3,1 COLPAT1", "BCNTOW64");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP3 CATLAM4 COLOUR3,4,3 COLPAT1", "BCNTOW74");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP3 COLOUR3", "BCNTOW60");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP3 COLOUR3,4,3", "BCNLAT15");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP3 COLOUR4", "BCNTOW61");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP3 COLOUR4,3,4", "BCNLAT16");

        // BCNSHP3 alone is the query when the colour attribute is absent, and it yields BCNTOW01.
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP3", "BCNTOW01");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP4 COLOUR3", "BCNTOW60");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP4 COLOUR3,4,3", "BCNLAT15");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP4 COLOUR4", "BCNTOW61");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP4 COLOUR4,3,4", "BCNLAT16");

        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP4", "BCNLTC01");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP5 CATLAM1 COLOUR3", "BCNSTK60");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP5 CATLAM1 COLOUR4", "BCNSTK61");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP5 CATLAM1", "BCNGEN60");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP5 CATLAM2 COLOUR3", "BCNSTK60");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP5 CATLAM2", "BCNGEN01");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP5 CATLAM8", "BCNGEN61");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP5 COLOUR3", "BCNLAT15");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP5 COLOUR3,4,3", "BCNLAT15");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP5 COLOUR4", "BCNLAT16");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP5 COLOUR4,3,4", "BCNLAT16");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP5", "BCNGEN01");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP6 COLOUR4,3,4", "BCNLAT16");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP6 CONVIS1", "CAIRNS11");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP6", "CAIRNS01");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP7 COLOUR1", "BCNTOW05");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP7 COLOUR3", "BCNLAT21");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP7 COLOUR3,4,3", "BCNLAT21");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP7 COLOUR4", "BCNLAT22");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP7 COLOUR4,3,4", "BCNLAT22");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "BCNSHP7", "BCNGEN01");
        // Keys that start with COLOUR serve queries with no shape value: COLOUR4 is asked for
        // directly and yields BCNGEN61. A query COLOUR3,4 has no key, and since COLOUR3,4,3 is a
        // different token it shares nothing with any key here, so it falls past findSymbol and the
        // all-token search to the empty-key default BCNGEN01.
        lookupTable.store(KindRegistry.Kind.BCNLAT, "COLOUR3", "BCNGEN60");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "COLOUR3,1", "BCNGEN64");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "COLOUR3,4,3", "BCNLAT15");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "COLOUR4", "BCNGEN61");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "COLOUR4,1", "BCNGEN65");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "COLOUR4,3,4", "BCNLAT16");
        lookupTable.store(KindRegistry.Kind.BCNLAT, "", "BCNGEN01");

        // BCNSAW is not one of buildSymbol's branches either, so through buildSymbol its query is
        // empty and resolves to BCNSAW13 stored at the end of this group.
        lookupTable.store(KindRegistry.Kind.BCNSAW, "BCNSHP1", "BCNSAW21");
        lookupTable.store(KindRegistry.Kind.BCNSAW, "BCNSHP2", "BCNSAW21");
        lookupTable.store(KindRegistry.Kind.BCNSAW, "BCNSHP3", "BCNTOW01");
        lookupTable.store(KindRegistry.Kind.BCNSAW, "BCNSHP4", "BCNLTC01");
        lookupTable.store(KindRegistry.Kind.BCNSAW, "BCNSHP5", "BCNGEN01");
        lookupTable.store(KindRegistry.Kind.BCNSAW, "BCNSHP7 COLOUR3,1", "BCNSTK78");
        lookupTable.store(KindRegistry.Kind.BCNSAW, "BCNSHP7", "BCNGEN01");
        lookupTable.store(KindRegistry.Kind.BCNSAW, "COLOUR3,1", "BCNSTK78");
        lookupTable.store(KindRegistry.Kind.BCNSAW, "", "BCNSAW13");

        // BCNSPP uses the same BCNSHP-then-COLOUR query as BCNLAT. With formatted values 3 and
        // 4,1, lookup is asked for BCNSHP3 COLOUR4,1 and gets BCNTOW65; the COLPAT2 variant stored
        // just before it differs by one token and so is only chosen by scoring.
        lookupTable.store(KindRegistry.Kind.BCNSPP, "BCNSHP1 COLOUR1", "BCNSTK05");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "BCNSHP1 COLOUR3", "BCNSTK60");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "BCNSHP1 COLOUR4", "BCNSTK61");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "BCNSHP1 COLOUR6", "BCNSTK08");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "BCNSHP1", "BCNSTK02");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "BCNSHP3 COLOUR8,1", "BCNTOW90");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "BCNSHP3 COLOUR2", "BCNTOW89");
        // Scoring example for this kind: query BCNSHP3 COLOUR2,1,2 is not stored. This key holds
        // both tokens and scores 2, every other BCNSHP3 key scores 1 on the shape, and no other
        // key holds that colour token, so BCNTOW87 wins.
        lookupTable.store(KindRegistry.Kind.BCNSPP, "BCNSHP3 COLOUR2,1,2 COLPAT1", "BCNTOW87");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "BCNSHP3 COLOUR4", "BCNTOW61");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "BCNSHP3 COLOUR4,1 COLPAT2", "BCNTOW85");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "BCNSHP3 COLOUR4,1", "BCNTOW65");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "BCNSHP3 COLOUR6", "BCNTOW62");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "BCNSHP3 COLOUR1", "BCNTOW05");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "BCNSHP3", "BCNTOW01");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "BCNSHP4 COLOUR1", "BCNTOW91");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "BCNSHP4 COLOUR1,2", "BCNTOW86");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "BCNSHP4 COLOUR2", "BCNTOW89");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "BCNSHP4 COLOUR2,1", "BCNTOW88");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "BCNSHP4 COLOUR3", "BCNTOW60");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "BCNSHP4 COLOUR8", "BCNTOW90");

        lookupTable.store(KindRegistry.Kind.BCNSPP, "BCNSHP4 CATSPM16", "BCNLTC01");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "BCNSHP4", "BCNLTC01");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "BCNSHP5 CATLAM1 COLOUR4", "BCNSTK61");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "BCNSHP5 COLOUR1", "BCNSTK05");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "BCNSHP5 COLOUR6", "BCNSTK08");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "BCNSHP5", "BCNGEN01");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "BCNSHP6 CONVIS1", "CAIRNS11");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "BCNSHP6", "CAIRNS01");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "BCNSHP7 COLOUR6", "BCNSTK62");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "BCNSHP7", "BCNGEN01");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "BOYSHP1 COLOUR5,3,1,5 COLPAT1,2", "BCNCON81");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "CATSPM18 COLOUR6", "NOTBRD12");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "CATSPM18", "NOTBRD11");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "CATSPM44", "BCNGEN01");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "CATSPM52", "BCNDEF13");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "COLOUR1", "BCNGEN05");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "COLOUR11", "BCNGEN79");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "COLOUR2", "BCNGEN80");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "COLOUR3", "BCNGEN60");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "COLOUR3,1", "BCNSTK78");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "COLOUR3,4,3", "BCNSTK79");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "COLOUR4", "BCNGEN61");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "COLOUR4,1", "BCNSTK81");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "COLOUR4,3,4", "BCNSTK80");
        lookupTable.store(KindRegistry.Kind.BCNSPP, "COLOUR6", "BCNSPR62");
        // A BCNSPP query such as BCNSHP9 COLOUR9 shares no token with any key above, so scoring
        // finds no candidate and the search ends here at BCNGEN01.
        lookupTable.store(KindRegistry.Kind.BCNSPP, "", "BCNGEN01");

        // Kinds with a single empty key, like BERTHS here, get their symbol from the empty query
        // that buildSymbol's final else branch produces.
        lookupTable.store(KindRegistry.Kind.BERTHS, "", "BRTHNO01");

        // BOYCAR queries list BOYSHP, CATCAM, CATLAM and COLOUR tokens in that order, each only
        // when present. With shape 1 and colour 2,6, lookup is asked for BOYSHP1 COLOUR2,6, stored
        // here as BOYCON69.
        lookupTable.store(KindRegistry.Kind.BOYCAR, "BOYSHP1 COLOUR2,6", "BOYCON69");
        lookupTable.store(KindRegistry.Kind.BOYCAR, "BOYSHP1 COLOUR2,6,2", "BOYCON71");
        lookupTable.store(KindRegistry.Kind.BOYCAR, "BOYSHP1 COLOUR6,2", "BOYCON70");
        lookupTable.store(KindRegistry.Kind.BOYCAR, "BOYSHP1 COLOUR6,2,6", "BOYCON72");
        lookupTable.store(KindRegistry.Kind.BOYCAR, "BOYSHP1", "BOYCON01");

        lookupTable.store(KindRegistry.Kind.BOYCAR, "BOYSHP2 COLOUR2,6", "BOYCAN68");
        lookupTable.store(KindRegistry.Kind.BOYCAR, "BOYSHP2 COLOUR2,6,2", "BOYCAN70");
        lookupTable.store(KindRegistry.Kind.BOYCAR, "BOYSHP2 COLOUR6,2", "BOYCAN69");
        lookupTable.store(KindRegistry.Kind.BOYCAR, "BOYSHP2 COLOUR6,2,6", "BOYCAN71");
        lookupTable.store(KindRegistry.Kind.BOYCAR, "BOYSHP2", "BOYCAN01");

        lookupTable.store(KindRegistry.Kind.BOYCAR, "BOYSHP3 COLOUR2,6", "BOYSPH68");
        lookupTable.store(KindRegistry.Kind.BOYCAR, "BOYSHP3 COLOUR2,6,2", "BOYSPH70");
        lookupTable.store(KindRegistry.Kind.BOYCAR, "BOYSHP3 COLOUR6,2", "BOYSPH69");
        lookupTable.store(KindRegistry.Kind.BOYCAR, "BOYSHP3 COLOUR6,2,6", "BOYSPH71");
        lookupTable.store(KindRegistry.Kind.BOYCAR, "BOYSHP3", "BOYSPH01");

        // If a BOYCAR query carries shape 4, category 1 and colour 2,6 together, no key holds all
        // three. In findSymbol BOYSHP4 CATCAM1 scores 3, because the shape counts twice, and
        // BOYSHP4 COLOUR2,6 also scores 3, so the two tie; both map to BOYPIL68, so the tie does
        // not change the result.
        lookupTable.store(KindRegistry.Kind.BOYCAR, "BOYSHP4 CATCAM1", "BOYPIL68");
        lookupTable.store(KindRegistry.Kind.BOYCAR, "BOYSHP4 CATCAM2", "BOYPIL70");
        lookupTable.store(KindRegistry.Kind.BOYCAR, "BOYSHP4 CATCAM3", "BOYPIL69");
        lookupTable.store(KindRegistry.Kind.BOYCAR, "BOYSHP4 CATCAM4", "BOYPIL71");
        lookupTable.store(KindRegistry.Kind.BOYCAR, "BOYSHP4 COLOUR2,6", "BOYPIL68");
        lookupTable.store(KindRegistry.Kind.BOYCAR, "BOYSHP4 COLOUR2,6,2", "BOYPIL70");
        lookupTable.store(KindRegistry.Kind.BOYCAR, "BOYSHP4 COLOUR6,2", "BOYPIL69");
        lookupTable.store(KindRegistry.Kind.BOYCAR, "BOYSHP4 COLOUR6,2,6", "BOYPIL71");
        lookupTable.store(KindRegistry.Kind.BOYCAR, "BOYSHP4", "BOYPIL01");

        lookupTable.store(KindRegistry.Kind.BOYCAR, "BOYSHP5 CATCAM1", "BOYSPR68");
        lookupTable.store(KindRegistry.Kind.BOYCAR, "BOYSHP5 CATCAM2", "BOYSPR70");
        lookupTable.store(KindRegistry.Kind.BOYCAR, "BOYSHP5 CATCAM3", "BOYSPR69");
        lookupTable.store(KindRegistry.Kind.BOYCAR, "BOYSHP5 CATCAM4", "BOYSPR71");
        lookupTable.store(KindRegistry.Kind.BOYCAR, "BOYSHP5 COLOUR2,6", "BOYSPR68");
        lookupTable.store(KindRegistry.Kind.BOYCAR, "BOYSHP5 COLOUR2,6,2", "BOYSPR70");
        lookupTable.store(KindRegistry.Kind.BOYCAR, "BOYSHP5 COLOUR6,2", "BOYSPR69");
        lookupTable.store(KindRegistry.Kind.BOYCAR, "BOYSHP5 COLOUR6,2,6", "BOYSPR71");
        lookupTable.store(KindRegistry.Kind.BOYCAR, "BOYSHP5", "BOYSPR01");

        lookupTable.store(KindRegistry.Kind.BOYCAR, "BOYSHP6", "BOYBAR01");
        lookupTable.store(KindRegistry.Kind.BOYCAR, "BOYSHP7", "BOYSUP01");
        lookupTable.store(KindRegistry.Kind.BOYCAR, "BOYSHP8", "BOYSPR01");

        // Keys without a shape serve queries where BOYSHP is absent: CATCAM3 alone yields
        // BOYCAR03.
        lookupTable.store(KindRegistry.Kind.BOYCAR, "CATCAM1", "BOYCAR01");
        lookupTable.store(KindRegistry.Kind.BOYCAR, "CATCAM2", "BOYCAR02");
        lookupTable.store(KindRegistry.Kind.BOYCAR, "CATCAM3", "BOYCAR03");
        lookupTable.store(KindRegistry.Kind.BOYCAR, "CATCAM4", "BOYCAR04");
        // A BOYCAR query sharing no token with these keys, such as shape 9 alone, reaches BOYGEN03
        // at buildSymbol's last fallback.
        lookupTable.store(KindRegistry.Kind.BOYCAR, "", "BOYGEN03");

        // BOYINB has no branch in buildSymbol, so its query there is empty and the empty key gives
        // BOYINB01.
        lookupTable.store(KindRegistry.Kind.BOYINB, "BOYSHP6 COLOUR6", "BOYBAR62");
        lookupTable.store(KindRegistry.Kind.BOYINB, "BOYSHP7 COLOUR6", "BOYSUP62");
        lookupTable.store(KindRegistry.Kind.BOYINB, "", "BOYINB01");

        lookupTable.store(KindRegistry.Kind.BOYISD, "BOYSHP1 COLOUR1,11 COLPAT1", "BOYCON77");
        lookupTable.store(KindRegistry.Kind.BOYISD, "BOYSHP1 COLOUR2.3.2", "BOYCON63");
        lookupTable.store(KindRegistry.Kind.BOYISD, "BOYSHP1", "BOYCON01");

        lookupTable.store(KindRegistry.Kind.BOYISD, "BOYSHP2 COLOUR2,3,2", "BOYCAN76");
        lookupTable.store(KindRegistry.Kind.BOYISD, "BOYSHP2", "BOYCAN01");

        lookupTable.store(KindRegistry.Kind.BOYISD, "BOYSHP3", "BOYSPH01");

        lookupTable.store(KindRegistry.Kind.BOYISD, "BOYSHP4 COLOUR2,3", "BOYPIL72");
        lookupTable.store(KindRegistry.Kind.BOYISD, "BOYSHP4 COLOUR2,3,2", "BOYPIL72");
        lookupTable.store(KindRegistry.Kind.BOYISD, "BOYSHP4", "BOYPIL01");

        lookupTable.store(KindRegistry.Kind.BOYISD, "BOYSHP5 COLOUR2,3,2", "BOYSPR72");
        lookupTable.store(KindRegistry.Kind.BOYISD, "BOYSHP5", "BOYSPR01");

        lookupTable.store(KindRegistry.Kind.BOYISD, "BOYSHP6", "BOYBAR01");
        lookupTable.store(KindRegistry.Kind.BOYISD, "BOYSHP7", "BOYSUP01");
        lookupTable.store(KindRegistry.Kind.BOYISD, "BOYSHP8", "BOYSPR01");
        lookupTable.store(KindRegistry.Kind.BOYISD, "", "BOYGEN03");

        // BOYLAT uses the buoy query order. With shape 1 and colour 3,4,3, lookup is asked for
        // BOYSHP1 COLOUR3,4,3 and gets BOYCON66 from a key further down this group.
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP1 COLOUR2", "BOYCON64");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP1 COLOUR3", "BOYCON60");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP1 COLOUR3,4 COLPAT1", "BOYSPH79");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP1 COLOUR3,4,3 COLPAT1", "BOYCON66");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP1 COLOUR3,4,3", "BOYCON66");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP1 COLOUR4", "BOYCON61");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP1 COLOUR4,1", "BOYCON73");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP1 COLOUR4,1,4,1,4", "BOYCON65");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP1 COLOUR4,3", "BOYCON68");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP1 COLOUR4,3,4", "BOYCON67");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP1 COLOUR6", "BOYCON62");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP1", "BOYCON01");

        // A query BOYSHP2 COLOUR3,4,3,4 is not stored and no key holds that colour token, so every
        // BOYSHP2 key in this group scores 2 from the doubled shape and all tie. The result is
        // whichever sorts first; every BOYSHP2 value here starts with BOYCAN.
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP2 CATLAM7 COLOUR3,1,3,1", "BOYCAN83");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP2 COLOUR3", "BOYCAN60");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP2 COLOUR3,1", "BOYCAN74");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP2 COLOUR3,1,3,1,3", "BOYCAN74");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP2 COLOUR3,4", "BOYCAN75");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP2 COLOUR3,4,3", "BOYCAN72");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP2 COLOUR4", "BOYCAN61");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP2 COLOUR4,3,4 COLPAT1", "BOYCAN73");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP2 COLOUR4,3,4", "BOYCAN73");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP2 COLOUR6", "BOYCAN63");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP2", "BOYCAN01");

        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP3 CATLAM23 COLOUR6", "BOYSPH62");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP3 COLOUR3,4 COLPAT1", "BOYSPH66");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP3 COLOUR3,4", "BOYSPH74");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP3 COLOUR3,4,3,4,3", "BOYSPH74");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP3 COLOUR4,3 COLPAT1", "BOYSPH67");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP3", "BOYSPH01");

        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP4 CATLAM2 COLOUR3", "BOYPIL60");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP4 CATLAM2 COLOUR4", "BOYPIL61");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP4 COLOUR3", "BOYPIL60");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP4 COLOUR3,4,3 COLPAT1", "BOYPIL66");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP4 COLOUR3,4,3", "BOYPIL66");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP4 COLOUR4", "BOYPIL61");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP4 COLOUR4,3 COLPAT1", "BOYPIL74");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP4 COLOUR4,3,4 COLPAT1", "BOYPIL67");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP4 COLOUR4,3,4", "BOYPIL67");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP4", "BOYPIL01");

        // With shape 5 and colour 4,3, the query BOYSHP5 COLOUR4,3 is stored here and yields
        // BOYSPR01.
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP5 COLOUR1", "BOYSPR05");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP5 COLOUR3,4,3", "BOYSPR66");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP5 COLOUR3", "BOYSPR60");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP5 COLOUR4,3,4", "BOYSPR61");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP5 COLOUR4,3", "BOYSPR01");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP5 COLOUR4", "BOYSPR61");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP5", "BOYSPR01");

        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP6", "BOYBAR01");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP7", "BOYSUP01");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "BOYSHP8", "BOYSPR01");

        // When BOYSHP is absent but CATLAM and COLOUR are present, the query has the
        // CATLAM-then-COLOUR order used by these keys: CATLAM2 COLOUR4 yields BOYLAT13.
        lookupTable.store(KindRegistry.Kind.BOYLAT, "CATLAM1 COLOUR3", "BOYLAT24");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "CATLAM1 COLOUR4", "BOYLAT23");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "CATLAM1 COLOUR4", "BOYPIL61");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "CATLAM2 COLOUR3", "BOYLAT14");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "CATLAM2 COLOUR3", "BOYPIL60");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "CATLAM2 COLOUR4", "BOYLAT13");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "CATLAM3 COLOUR3,4,3", "BOYLAT24");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "CATLAM3 COLOUR4,3,4", "BOYLAT23");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "CATLAM4 COLOUR3,4,3", "BOYLAT14");
        lookupTable.store(KindRegistry.Kind.BOYLAT, "CATLAM4 COLOUR4,3,4", "BOYLAT13");

        lookupTable.store(KindRegistry.Kind.BOYLAT, "", "BOYGEN03");

        // BOYSAW shares the buoy query order; shape 3 with colour 3,1 gives BOYSHP3 COLOUR3,1 and
        // the symbol BOYSPH65.
        lookupTable.store(KindRegistry.Kind.BOYSAW, "BOYSHP1 COLOUR3,1", "BOYCON78");

        lookupTable.store(KindRegistry.Kind.BOYSAW, "BOYSHP3 COLOUR3,1 COLPAT2", "BOYSPH65");
        lookupTable.store(KindRegistry.Kind.BOYSAW, "BOYSHP3 COLOUR3,1", "BOYSPH65");
        lookupTable.store(KindRegistry.Kind.BOYSAW, "BOYSHP3", "BOYSPH01");

        // Shape 4 with colour 3 gives BOYSHP4 COLOUR3 and BOYPIL73, the same value the patterned
        // keys below store.
        lookupTable.store(KindRegistry.Kind.BOYSAW, "BOYSHP4 COLOUR3", "BOYPIL73");
        lookupTable.store(KindRegistry.Kind.BOYSAW, "BOYSHP4 COLOUR3,1 COLPAT2", "BOYPIL73");
        lookupTable.store(KindRegistry.Kind.BOYSAW, "BOYSHP4 COLOUR3,1", "BOYPIL73");
        lookupTable.store(KindRegistry.Kind.BOYSAW, "BOYSHP4", "BOYPIL01");

        lookupTable.store(KindRegistry.Kind.BOYSAW, "BOYSHP5 COLOUR3,1", "BOYSPR04");
        lookupTable.store(KindRegistry.Kind.BOYSAW, "BOYSHP5", "BOYSPR65");
        lookupTable.store(KindRegistry.Kind.BOYSAW, "BOYSHP6", "BOYBAR01");
        lookupTable.store(KindRegistry.Kind.BOYSAW, "BOYSHP7", "BOYSUP01");
        lookupTable.store(KindRegistry.Kind.BOYSAW, "BOYSHP8", "BOYSPR01");
        lookupTable.store(KindRegistry.Kind.BOYSAW, "", "BOYGEN03");

        // BOYSPP keys that add CATSPM or COLPAT tokens are never the whole query buildSymbol
        // writes, since that query carries only shape, category CATCAM or CATLAM, and colour; they
        // take part through scoring on the tokens they share.
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP1 CATSPM19", "BOYSPP15");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP1 CATSPM54", "BOYSPP15");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP1 COLOUR1,11", "BOYCON77");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP1 COLOUR1,11,1 COLPAT1", "BOYCON80");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP1 COLOUR3", "BOYCON60");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP1 COLOUR4,1 COLPAT1", "BOYCON73");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP1 COLOUR4,1,4,1,4 COLPAT1", "BOYCON65");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP1 COLOUR5,3,1,5 COLPAT1,2", "BOYCON81");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP1 COLOUR6", "BOYCON62");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP1", "BOYCON01");

        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP2 CATSPM14 COLOUR1", "BOYMOR31");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP2 CATSPM14", "BOYMOR03");

        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP2 CATSPM19", "BOYSPP25");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP2 CATSPM54", "BOYSPP25");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP2 CATSPM8 COLOUR3", "BOYCAN60");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP2 COLOUR1", "BOYCAN65");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP2 COLOUR1,11 COLPAT1", "BOYCAN77");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP2 COLOUR1,11", "BOYCAN77");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP2 COLOUR1,11,1 COLPAT1", "BOYCAN78");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP2 COLOUR11", "BOYCAN79");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP2 COLOUR11,1 COLPAT1", "BOYCAN81");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP2 COLOUR2", "BOYCAN64");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP2 COLOUR3", "BOYCAN60");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP2 COLOUR3,1 COLPAT1", "BOYCAN80");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP2 COLOUR3,4 COLPAT1", "BOYCAN75");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP2 COLOUR4", "BOYCAN61");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP2 COLOUR6", "BOYCAN63");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP2 INFORMwhite/orange", "BOYCAN77");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP2", "BOYCAN62");

        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP3 COLOUR1", "BOYSPH05");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP3 COLOUR1,11 COLPAT1", "BOYSPH77");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP3 COLOUR1,11", "BOYSPH77");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP3 COLOUR3", "BOYSPH60");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP3 COLOUR3,4,3 COLPAT1", "BOYSPH66");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP3 COLOUR6", "BOYSPH62");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP3", "BOYSPH01");

        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP4 CATSPM54", "BOYSPP11");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP4 COLOUR1,11 COLPAT1", "BOYPIL81");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP4 COLOUR1,11", "BOYPIL81");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP4 COLOUR11", "BOYPIL59");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP4 COLOUR3", "BOYPIL60");
        // A query BOYSHP4 COLOUR3,1 has no key of its own. Scoring gives this key and the COLPAT4
        // key below 3 points each, 2 for the shape and 1 for the colour, while other BOYSHP4 keys
        // get 2, so the result is BOYPIL73 or BOYPIL78 depending on how the tie falls.
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP4 COLOUR3,1 COLPAT2", "BOYPIL73");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP4 COLOUR3,1 COLPAT4", "BOYPIL78");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP4 COLOUR4", "BOYPIL61");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP4 COLOUR4,3", "BOYPIL74");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP4 COLOUR6", "BOYPIL62");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP4", "BOYPIL01");

        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP5 CATSPM54", "BOYSPP11");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP5 COLOUR6", "BOYSPR62");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP5", "BOYSPR01");

        // Shape 6 with colour 4 gives BOYSHP6 COLOUR4 and BOYBAR61.
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP6 COLOUR3", "BOYBAR60");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP6 COLOUR4", "BOYBAR61");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP6 COLOUR6", "BOYBAR62");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP6", "BOYBAR01");

        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP7 COLOUR3,1 COLPAT1", "BOYSUP66");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP7 COLOUR3,1 COLPAT2", "BOYSUP65");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP7 COLOUR6", "BOYSUP62");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP7", "BOYSUP01");

        lookupTable.store(KindRegistry.Kind.BOYSPP, "BOYSHP8", "BOYSPR01");

        lookupTable.store(KindRegistry.Kind.BOYSPP, "CATSPM15", "BOYSUP03");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "CATSPM52", "BOYDEF03");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "CATSPM9", "BOYSUP01");
        // COLOUR6 is the only key here with neither shape nor category, so a query of colour 6
        // alone resolves to BOYSPH62.
        lookupTable.store(KindRegistry.Kind.BOYSPP, "COLOUR6", "BOYSPH62");
        lookupTable.store(KindRegistry.Kind.BOYSPP, "", "BOYGEN03");

        lookupTable.store(KindRegistry.Kind.BUAARE, "", "BUAARE02");

        // BUISGL queries are built from COLOUR, COLPAT and FUNCTN, never CONVIS1, so these CONVIS1
        // keys are reached through scoring on their function token.
        lookupTable.store(KindRegistry.Kind.BUISGL, "CONVIS1 FUNCTN20", "BUIREL13");
        lookupTable.store(KindRegistry.Kind.BUISGL, "CONVIS1 FUNCTN21", "BUIREL13");
        lookupTable.store(KindRegistry.Kind.BUISGL, "CONVIS1 FUNCTN22", "BUIREL14");
        lookupTable.store(KindRegistry.Kind.BUISGL, "CONVIS1 FUNCTN23", "BUIREL14");
        lookupTable.store(KindRegistry.Kind.BUISGL, "CONVIS1 FUNCTN24", "BUIREL14");
        lookupTable.store(KindRegistry.Kind.BUISGL, "CONVIS1 FUNCTN25", "BUIREL14");
        lookupTable.store(KindRegistry.Kind.BUISGL, "CONVIS1 FUNCTN26", "BUIREL15");
        lookupTable.store(KindRegistry.Kind.BUISGL, "CONVIS1 FUNCTN27", "BUIREL15");
        lookupTable.store(KindRegistry.Kind.BUISGL, "CONVIS1 FUNCTN33", "POSGEN03");
        lookupTable.store(KindRegistry.Kind.BUISGL, "CONVIS1 FUNCTN35", "TNKCON12");
        lookupTable.store(KindRegistry.Kind.BUISGL, "CONVIS1", "BUISGL11");

        // With function 20 alone lookup is asked for FUNCTN20 and gets BUIREL01. A query COLOUR1
        // FUNCTN20 is not stored; CONVIS1 FUNCTN20 and FUNCTN20 each score 1 on the function
        // token, so the result is BUIREL13 or BUIREL01 depending on the tie.
        lookupTable.store(KindRegistry.Kind.BUISGL, "FUNCTN2", "HRBFAC13");
        lookupTable.store(KindRegistry.Kind.BUISGL, "FUNCTN20", "BUIREL01");
        lookupTable.store(KindRegistry.Kind.BUISGL, "FUNCTN21", "BUIREL01");
        lookupTable.store(KindRegistry.Kind.BUISGL, "FUNCTN22", "BUIREL04");
        lookupTable.store(KindRegistry.Kind.BUISGL, "FUNCTN23", "BUIREL04");
        lookupTable.store(KindRegistry.Kind.BUISGL, "FUNCTN24", "BUIREL04");
        lookupTable.store(KindRegistry.Kind.BUISGL, "FUNCTN25", "BUIREL04");
        lookupTable.store(KindRegistry.Kind.BUISGL, "FUNCTN26", "BUIREL05");
        lookupTable.store(KindRegistry.Kind.BUISGL, "FUNCTN27", "BUIREL05");
        lookupTable.store(KindRegistry.Kind.BUISGL, "FUNCTN3", "HRBFAC16");
        lookupTable.store(KindRegistry.Kind.BUISGL, "FUNCTN33", "POSGEN03");
        lookupTable.store(KindRegistry.Kind.BUISGL, "FUNCTN35", "TNKCON02");
        lookupTable.store(KindRegistry.Kind.BUISGL, "FUNCTN4", "HRBFAC18");
        lookupTable.store(KindRegistry.Kind.BUISGL, "FUNCTN5", "HRBFAC18");

        lookupTable.store(KindRegistry.Kind.BUISGL, "", "BUISGL01");

        // Each of these kinds stores only a default and has no branch in buildSymbol, so its query
        // is empty and lookup is asked for the empty key directly.
        lookupTable.store(KindRegistry.Kind.CGUSTA, "", "CGUSTA02");
        lookupTable.store(KindRegistry.Kind.CRANES, "", "CRANES01");
        lookupTable.store(KindRegistry.Kind.CTNARE, "", "CHINFO06");
        lookupTable.store(KindRegistry.Kind.CTRPNT, "", "POSGEN04");
        lookupTable.store(KindRegistry.Kind.CTSARE, "", "CHINFO07");

        // CURENT maps both its keys to CURENT01; buildSymbol's query for it is empty, so the empty
        // key is the one asked for.
        lookupTable.store(KindRegistry.Kind.CURENT, "CURVEL", "CURENT01");
        lookupTable.store(KindRegistry.Kind.CURENT, "", "CURENT01");

        // DAMCON stores no empty key. buildSymbol appends a CATDAM token, so CATDAM3 finds
        // CHINFO06; with any other value, or none, every fallback comes up empty, the miss is
        // logged and buildSymbol returns null.
        lookupTable.store(KindRegistry.Kind.DAMCON, "CATDAM3", "CHINFO06");

        // DAYMAR and TOPMAR queries list COLOUR, COLPAT and TOPSHP tokens in that order. With
        // colour 3, shape 24 and no pattern, lookup is asked for COLOUR3 TOPSHP24, stored below as
        // TOPSHP12.
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR1 TOPSHP12", "TOPSHP51");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR1 TOPSHP19", "TOPSHP21");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR1 TOPSHP20", "TOPSHP83");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR1 TOPSHP21", "TOPSHP95");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR1,1,2,1 COLPAT6,4 TOPSHP12", "TOPSHP77");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR1,1,3 COLPAT6 TOPSHP33", "TOPSHP00");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR1,1,3 COLPAT6,5 TOPSHP33", "TOPSHP00");

        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR1,1,3,1 COLPAT6 TOPSHP12", "TOPSHP76");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR1,1,3,1 COLPAT6,4 TOPSHP12", "TOPSHP76");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR1,1,6,1 COLPAT6,4 TOPSHP12", "TOPSHP78");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR1,11 COLPAT2 TOPSHP12", "TOPSHP62");

        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR1,11 COLPAT2 TOPSHP22", "TOPSHP03");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR1,11 COLPAT2 TOPSHP23", "TOPSHP01");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR1,11 COLPAT6 TOPSHP12", "TOPSHP71");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR1,11 COLPAT6 TOPSHP19", "TOPSHP25");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR1,11,1 COLPAT2 TOPSHP19", "TOPSHP34");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR1,2 COLPAT2 TOPSHP21", "TOPSHP99");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR1,2 COLPAT6 TOPSHP19", "TOPSHP40");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR1,2,1 COLPAT2 TOPSHP21", "TOPSHPA5");


        // Some values carry more text after a semicolon. findSymbol and the fallbacks in
        // buildSymbol return the stored string whole, so a caller gets the symbol name together
        // with that suffix and must split it itself.
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR1,2,1 COLPAT2 TOPSHP6", "TOPSHPT8;TE('%s','OBJNAM',2,1,2,'15110',-1,-1,CHBLK,21");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR1,2,1 COLPAT6,4 TOPSHP12", "TOPSHP73;TE('%s','OBJNAM',2,1,2,'15110',-1,-1,CHBLK,21");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR1,3 COLPAT1 TOPSHP21", "TOPSHPA9");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR1,3 COLPAT2 TOPSHP12", "TOPSHP65");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR1,3 COLPAT2 TOPSHP20", "TOPSHP87");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR1,3 COLPAT2 TOPSHP21", "TOPSHP92");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR1,3 COLPAT6 TOPSHP12", "TOPSHP69");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR1,3 COLPAT6 TOPSHP19", "TOPSHP39");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR1,3,1 COLPAT2 TOPSHP21", "TOPSHP94");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR1,3,1 COLPAT6 TOPSHP12", "TOPSHP63");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR1,3,1 COLPAT6 TOPSHP33", "TOPSHPS1");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR1,3,1 COLPAT6,4 TOPSHP12", "TOPSHP72");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR1,3,1,1,3 COLPAT6,4 TOPSHP12", "TOPSHP21");


        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR1,4 COLPAT2 TOPSHP21", "TOPSHP93");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR1,4,1 COLPAT6,4 TOPSHP12", "TOPSHP64");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR11 COLPAT6 TOPSHP12", "TOPSHP55");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR11 TOPSHP12", "TOPSHP55");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR11 TOPSHP19", "TOPSHP36");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR11 TOPSHP24", "TOPSHP11");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR11 TOPSHP26", "TOPSHPD1");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR11,1 COLPAT1 TOPSHP20", "TOPSHP84");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR11,1 COLPAT2 TOPSHP12", "TOPSHP61");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR11,1 COLPAT6 TOPSHP12", "TOPSHP67");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR11,1 COLPAT6 TOPSHP19", "TOPSHP31");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR11,1 COLPAT6 TOPSHP20", "TOPSHP79");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR11,1 COLPAT6,4 TOPSHP19", "TOPSHP38");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR11,11 COLPAT1 TOPSHP19", "TOPSHP41");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR11,2 COLPAT2 TOPSHP20", "TOPSHP81;TE('%s','OBJNAM',2,1,2,'15110',-1,-1,CHBLK,21");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR11,2 COLPAT2 TOPSHP24", "TOPSHP13");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR11,2 COLPAT2 TOPSHP25", "TOPSHP05");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR11,2,11 COLPAT2 TOPSHP24", "TOPSHP17");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR2 TOPSHP10", "TOPMAR28");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR2 TOPSHP19", "TOPSHP23");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR2 TOPSHP20", "TOPSHP82");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR2,1,2 COLPAT2 TOPSHP21", "TOPSHPA1");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR2,2 COLPAT6 TOPSHP19", "TOPSHP37");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR3 TOPSHP19", "TOPSHP22");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR3 TOPSHP21", "TOPSHPA6");
        // Scoring example: query COLOUR3 COLPAT1 TOPSHP24 is not stored. This key shares COLOUR3
        // and TOPSHP24 for 2 points; no DAYMAR key holds COLPAT1 together with TOPSHP24 or
        // COLOUR3, so every other key scores at most 1 and TOPSHP12 wins.
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR3 TOPSHP24", "TOPSHP12");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR3 TOPSHP25", "TOPSHP06");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR3 TOPSHP3", "TOPSHPD3");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR3,1 COLPAT1 TOPSHP12", "TOPSHP58");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR3,1 COLPAT1 TOPSHP19", "TOPSHP42");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR3,1 COLPAT1 TOPSHP20", "TOPSHP85");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR3,1 COLPAT1 TOPSHP21", "TOPSHPB0");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR3,1 COLPAT2 TOPSHP19", "TOPSHP32");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR3,1 COLPAT2 TOPSHP20", "TOPSHP88");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR3,1 COLPAT2 TOPSHP21", "TOPSHP91");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR3,1 COLPAT4 TOPSHP12", "TOPSHP74");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR3,1 COLPAT6 TOPSHP20", "TOPSHP80");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR3,1 COLPAT6 TOPSHP21", "TOPSHPA4");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR3,1 COLPAT6 TOPSHP24", "TOPSHP16");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR3,1,1,3 COLPAT4 TOPSHP12", "TOPSHP74");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR3,1,3 COLPAT2 TOPSHP20", "TOPSHP89;TE('%s','OBJNAM',2,1,2,'15110',-1,-1,CHBLK,21");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR3,1,3 COLPAT2 TOPSHP21", "TOPSHP90");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR3,1,3 COLPAT5,2 TOPSHP21", "TOPSHP90");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR3,1,3,6 COLPAT5,2 TOPSHP21", "TOPSHP96");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR3,2 COLPAT2 TOPSHP21", "TOPSHP98");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR3,2 COLPAT2 TOPSHP22", "TOPSHP04");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR3,2 COLPAT2 TOPSHP23", "TOPSHP02");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR3,2,3 COLPAT2 TOPSHP21", "TOPSHPA0");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR3,3 COLPAT6 TOPSHP24", "TOPSHP20");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR3,3 TOPSHP19", "TOPSHP47");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR3,3 TOPSHP24", "TOPSHP20");

        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR3,3,4 COLPAT6,1 TOPSHP24", "TOPSHP09;TE('%s','OBJNAM',2,1,2,'15110',-1,-1,CHBLK,21");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR3,3,6 COLPAT6 TOPSHP24", "TOPSHP15;TE('%s','OBJNAM',2,1,2,'15110',-1,-1,CHBLK,21");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR3,3,6 COLPAT6,1 TOPSHP24", "TOPSHP08");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR3,4 COLPAT2 TOPSHP21", "TOPSHPA2");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR3,4,3 COLPAT2 TOPSHP21", "TOPSHPA3");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR3,4,3 COLPAT6 TOPSHP19", "TOPSHP29");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR3,6 COLPAT6 TOPSHP24", "TOPSHP19");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR4 TOPSHP1", "TOPSHP12");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR4 TOPSHP19", "TOPSHP24");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR4 TOPSHP24", "TOPSHP14");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR4,1,2 TOPSHP19", "TOPSHP28");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR4,2 COLPAT2 TOPSHP21", "TOPSHPA8");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR4,3,4 COLPAT2 TOPSHP21", "TOPSHPA7");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR4,3,4 COLPAT6 TOPSHP19", "TOPSHP33");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR4,3,4 COLPAT6,1 TOPSHP19", "TOPSHP43");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR4,4 COLPAT6 TOPSHP19", "TOPSHP48");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR4,4 COLPAT6 TOPSHP24", "TOPSHPU1");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR4,4 COLPAT6 TOPSHP3", "TOPSHPD2");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR4,4 TOPSHP19", "TOPSHP48");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR4,4,3 COLPAT6,1 TOPSHP19", "TOPSHP43");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR4,4,6 COLPAT6 TOPSHP19", "TOPSHP30");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR6 TOPSHP19", "TOPSHP35");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR6 TOPSHP24", "TOPSHP10");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR6,2,6 COLPAT2 TOPSHP21", "TOPSHP97");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR6,6 COLPAT6 TOPSHP12", "TOPSHP70");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR6,6 COLPAT6 TOPSHP19", "TOPSHP44");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "COLOUR6,6 COLPAT6 TOPSHP24", "TOPSHP18");

        // Shape-only keys serve queries with TOPSHP but neither COLOUR nor COLPAT, such as
        // TOPSHP22 giving TOPSHQ22. A query COLOUR9 TOPSHP27 is not stored; only the TOPSHP27 key
        // shares a token, scoring 1, so TOPSHQ27 is returned.
        lookupTable.store(KindRegistry.Kind.DAYMAR, "TOPSHP15", "TOPSHQ15");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "TOPSHP16", "TOPSHQ16");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "TOPSHP17", "TOPSHQ17");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "TOPSHP18", "TOPSHQ18");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "TOPSHP19", "DAYSQR01");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "TOPSHP19", "TOPSHQ19");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "TOPSHP20", "DAYSQR01");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "TOPSHP20", "TOPSHQ20");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "TOPSHP21", "DAYSQR01");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "TOPSHP21", "TOPSHQ21");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "TOPSHP22", "TOPSHQ22");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "TOPSHP23", "TOPSHQ23");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "TOPSHP24", "DAYTRI01");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "TOPSHP24", "TOPSHQ24");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "TOPSHP25", "DAYTRI05");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "TOPSHP25", "TOPSHQ25");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "TOPSHP26", "TOPSHQ26");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "TOPSHP27", "TOPSHQ27");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "TOPSHP28", "TOPSHQ28");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "TOPSHP29", "TOPSHQ29");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "TOPSHP30", "TOPSHQ30");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "TOPSHP31", "TOPSHQ31");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "TOPSHP32", "TOPSHQ32");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "TOPSHP6", "TOPSHQ06");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "TOPSHP7", "TOPSHQ07");
        lookupTable.store(KindRegistry.Kind.DAYMAR, "TOPSHP8", "TOPSHQ08");

        // DAYSQR01 is the default when nothing else applies, for example a query COLOUR9 TOPSHP99
        // that shares no token with any key above.
        lookupTable.store(KindRegistry.Kind.DAYMAR, "", "DAYSQR01");

        // DISMAR queries carry only CATDIS: category 1 gives DISMAR06, and an unlisted category
        // shares no token and falls to DISMAR03.
        lookupTable.store(KindRegistry.Kind.DISMAR, "CATDIS1", "DISMAR06");
        lookupTable.store(KindRegistry.Kind.DISMAR, "CATDIS3", "DISMAR05");
        lookupTable.store(KindRegistry.Kind.DISMAR, "", "DISMAR03");

        lookupTable.store(KindRegistry.Kind.DMPGRD, "", "CHINFO07");

        // FOGSIG's branch appends a CATFOG token, yet only the empty key is stored, so with a
        // category value the exact lookup misses, scoring finds no shared token, and FOGSIG01
        // comes from the empty-key fallback.
        lookupTable.store(KindRegistry.Kind.FOGSIG, "", "FOGSIG01");

        lookupTable.store(KindRegistry.Kind.FORSTC, "CONVIS1", "FORSTC11");
        lookupTable.store(KindRegistry.Kind.FORSTC, "", "FORSTC01");

        // FSHFAC has no branch in buildSymbol, so its query is empty and the empty key supplies
        // FSHHAV01.
        lookupTable.store(KindRegistry.Kind.FSHFAC, "CATFIF1", "FSHFAC03");
        lookupTable.store(KindRegistry.Kind.FSHFAC, "CATFIF2", "FSHFAC02");
        lookupTable.store(KindRegistry.Kind.FSHFAC, "CATFIF3", "FSHFAC02");
        lookupTable.store(KindRegistry.Kind.FSHFAC, "CATFIF4", "FSHFAC02");
        lookupTable.store(KindRegistry.Kind.FSHFAC, "", "FSHHAV01");

        lookupTable.store(KindRegistry.Kind.GATCON, "CATGAT2", "GATCON04");
        lookupTable.store(KindRegistry.Kind.GATCON, "CATGAT3", "GATCON04");
        lookupTable.store(KindRegistry.Kind.GATCON, "CATGAT4", "GATCON03");
        lookupTable.store(KindRegistry.Kind.GATCON, "", "GATCON04");

        // HRBFAC queries hold one CATHAF token. Category 4 is asked for as CATHAF4 and gets
        // HRBFAC09; a category not listed here, such as 7, shares no token with any key and falls
        // through to HRBFAC10.
        lookupTable.store(KindRegistry.Kind.HRBFAC, "CATHAF1", "ROLROL01");
        lookupTable.store(KindRegistry.Kind.HRBFAC, "CATHAF12", "HRBFAC13");
        lookupTable.store(KindRegistry.Kind.HRBFAC, "CATHAF13", "HRBFAC14");
        lookupTable.store(KindRegistry.Kind.HRBFAC, "CATHAF14", "HRBFAC15");
        lookupTable.store(KindRegistry.Kind.HRBFAC, "CATHAF15", "HRBFAC16");
        lookupTable.store(KindRegistry.Kind.HRBFAC, "CATHAF16", "HRBFAC17");
        lookupTable.store(KindRegistry.Kind.HRBFAC, "CATHAF17", "HRBFAC18");
        lookupTable.store(KindRegistry.Kind.HRBFAC, "CATHAF4", "HRBFAC09");
        lookupTable.store(KindRegistry.Kind.HRBFAC, "CATHAF5", "SMCFAC02");
        lookupTable.store(KindRegistry.Kind.HRBFAC, "CATHAF6", "HRBFAC11");
        lookupTable.store(KindRegistry.Kind.HRBFAC, "CATHAF9", "HRBFAC12");
        lookupTable.store(KindRegistry.Kind.HRBFAC, "", "HRBFAC10");

        lookupTable.store(KindRegistry.Kind.HULKES, "", "HULKES01");

        lookupTable.store(KindRegistry.Kind.ICNARE, "", "CHINFO07");

        // LIGHTS has no empty key, so a query that shares no token with any key here ends in a
        // logged miss and a null result. Without a sector and without a nominal range, the query
        // is the category token, if any, then COLOUR; category 1,18 with colour 3 gives CATLIT1,18
        // COLOUR3 and LIGHTS11.
        lookupTable.store(KindRegistry.Kind.LIGHTS, "CATLIT1 COLOUR1", "LIGHTS13");
        lookupTable.store(KindRegistry.Kind.LIGHTS, "CATLIT1,18 COLOUR3", "LIGHTS11");
        lookupTable.store(KindRegistry.Kind.LIGHTS, "CATLIT1,18 COLOUR4", "LIGHTS12");
        lookupTable.store(KindRegistry.Kind.LIGHTS, "CATLIT1,18 COLOUR6", "LIGHTS13");
        lookupTable.store(KindRegistry.Kind.LIGHTS, "CATLIT10 COLOUR6", "LIGHTS13");

        // These keys pair a category with a CIRCLE token, which buildSymbol writes in place of
        // COLOUR when the nominal range is 10 or more. CATLIT17 CIRCLE1 is stored; CATLIT1 CIRCLE1
        // is not, and scoring then ties CATLIT17 CIRCLE1, CIRCLE1 and CATLIT1 COLOUR1 at 1 point
        // each.
        lookupTable.store(KindRegistry.Kind.LIGHTS, "CATLIT17 CIRCLE1", "CIRCLE1");
        lookupTable.store(KindRegistry.Kind.LIGHTS, "CATLIT17 CIRCLE4", "CIRCLE4");
        lookupTable.store(KindRegistry.Kind.LIGHTS, "CATLIT17 COLOUR1", "LIGHTS13");

        lookupTable.store(KindRegistry.Kind.LIGHTS, "CATLIT20 COLOUR3", "LIGHTS14");
        lookupTable.store(KindRegistry.Kind.LIGHTS, "CATLIT20 COLOUR4", "LIGHTS14");

        lookupTable.store(KindRegistry.Kind.LIGHTS, "CATLIT4,11 COLOUR6", "LIGHTS13");
        lookupTable.store(KindRegistry.Kind.LIGHTS, "CATLIT4,12 COLOUR1", "LIGHTS13");
        lookupTable.store(KindRegistry.Kind.LIGHTS, "CATLIT4,12,14 COLOUR1", "LIGHTS13");
        lookupTable.store(KindRegistry.Kind.LIGHTS, "CATLIT4,12 COLOUR3", "LIGHTS11");
        lookupTable.store(KindRegistry.Kind.LIGHTS, "CATLIT4,12 COLOUR4", "LIGHTS12");
        lookupTable.store(KindRegistry.Kind.LIGHTS, "CATLIT4,12 COLOUR6", "LIGHTS13");
        lookupTable.store(KindRegistry.Kind.LIGHTS, "CATLIT4,13 COLOUR1", "LIGHTS13");
        lookupTable.store(KindRegistry.Kind.LIGHTS, "CATLIT4,13,15 COLOUR1", "LIGHTS13");
        lookupTable.store(KindRegistry.Kind.LIGHTS, "CATLIT4,13 COLOUR4", "LIGHTS12");
        lookupTable.store(KindRegistry.Kind.LIGHTS, "CATLIT4,13 COLOUR6", "LIGHTS13");
        lookupTable.store(KindRegistry.Kind.LIGHTS, "CATLIT5 COLOUR1,4", "LIGHTDEF");
        lookupTable.store(KindRegistry.Kind.LIGHTS, "CATLIT5 COLOUR3", "LIGHTS11");
        lookupTable.store(KindRegistry.Kind.LIGHTS, "CATLIT6 COLOUR3", "LIGHTS11");

        // CIRCLE keys without a category are what a sectored light asks for, since that branch
        // writes only the CIRCLE token: colour 3,1 gives CIRCLE3,1 and the value CIRCLE3.
        lookupTable.store(KindRegistry.Kind.LIGHTS, "CIRCLE1", "CIRCLE1");
        lookupTable.store(KindRegistry.Kind.LIGHTS, "CIRCLE3", "CIRCLE3");
        lookupTable.store(KindRegistry.Kind.LIGHTS, "CIRCLE3,1", "CIRCLE3");
        lookupTable.store(KindRegistry.Kind.LIGHTS, "CIRCLE4", "CIRCLE4");
        lookupTable.store(KindRegistry.Kind.LIGHTS, "COLOUR1", "LIGHTS13");
        lookupTable.store(KindRegistry.Kind.LIGHTS, "COLOUR11", "LIGHTS11");
        lookupTable.store(KindRegistry.Kind.LIGHTS, "COLOUR3", "LIGHTS11");
        lookupTable.store(KindRegistry.Kind.LIGHTS, "COLOUR4", "LIGHTS12");
        lookupTable.store(KindRegistry.Kind.LIGHTS, "COLOUR6", "LIGHTS13");

        // LITFLT has no branch in buildSymbol, so its colour keys take part only through direct
        // findSymbol calls and the empty query gives LITFLT01.
        lookupTable.store(KindRegistry.Kind.LITFLT, "COLOUR3,1", "LITFLT10");
        lookupTable.store(KindRegistry.Kind.LITFLT, "COLOUR4", "LITFLT61");
        lookupTable.store(KindRegistry.Kind.LITFLT, "", "LITFLT01");

        lookupTable.store(KindRegistry.Kind.LITVES, "COLOUR3", "LITVES60");
        lookupTable.store(KindRegistry.Kind.LITVES, "COLOUR4", "LITVES61");
        lookupTable.store(KindRegistry.Kind.LITVES, "", "LITVES01");

        lookupTable.store(KindRegistry.Kind.LNDARE, "", "LNDARE01");
        lookupTable.store(KindRegistry.Kind.LNDELV, "", "POSGEN04");

        // LNDMRK queries hold CATLMK then FUNCTN. With category 17 and function 33, lookup is
        // asked for CATLMK17 FUNCTN33 and gets TOWERS01 from the key stored further down.
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK1 CONVIS1", "CAIRNS11");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK1", "CAIRNS01");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK10 CONVIS1", "MONUMT12");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK10 FUNCTN33", "MONUMT12");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK10", "MONUMT02");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK12 CONVIS1", "MONUMT12");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK12", "MONUMT02");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK13 CONVIS1", "MONUMT12");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK13", "MONUMT02");
        // Scoring example: query CATLMK15 FUNCTN21 is not stored. This key scores 3, 2 for the
        // doubled category and 1 for the function; the other CATLMK15 keys score 2 and other
        // FUNCTN21 keys score 1, so BUIREL13 wins outright.
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK15 CONVIS1 FUNCTN20", "BUIREL13");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK15 CONVIS1 FUNCTN21", "BUIREL13");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK15 CONVIS1", "DOMES011");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK15 CONVIS1", "DOMES011");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK15 FUNCTN20", "BUIREL01");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK15", "DOMES001");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK16 CONVIS1", "RASCAN11");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK16", "RASCAN01");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 COLOUR1 FUNCTN33", "TOWERS05");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 COLOUR1", "TOWERS05");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 COLOUR1,2 COLPAT1 FUNCTN33", "TOWERS79");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 COLOUR1,2 COLPAT1", "TOWERS88");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 COLOUR1,2 COLPAT2", "TOWERS96");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 COLOUR1,2 COLPAT3", "TOWERS97");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 COLOUR1,2,1 COLPAT1 FUNCTN33", "TOWERS51");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 COLOUR1,3 COLPAT1", "TOWERS52");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 COLOUR1,3 COLPAT2", "TOWERS50");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 COLOUR1,3,1 COLPAT1 FUNCTN33", "TOWERS72");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 COLOUR1,4 COLPAT1 FUNCTN33", "TOWERS48");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 COLOUR1,6,1 COLPAT1", "TOWERS67");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 COLOUR1,7,1 COLPAT1", "TOWERS66");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 COLOUR2,1 COLPAT1 FUNCTN33", "TOWERS83");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 COLOUR2,1 COLPAT1", "TOWERS83");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 COLOUR2,1 COLPAT2", "TOWERS49");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 COLOUR2,1 COLPAT3 FUNCTN33", "TOWERS94");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 COLOUR2,1,2 COLPAT1 FUNCTN33", "TOWERS92");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 COLOUR2,1,7 COLPAT1 FUNCTN33", "TOWERS93");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 COLOUR2,3,2 COLPAT1 FUNCTN33", "TOWERS73");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 COLOUR3 FUNCTN33", "TOWERS60");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 COLOUR3,1 COLPAT1", "TOWERS53");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 COLOUR3,1 COLPAT4 FUNCTN33", "TOWERS98");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 COLOUR3,1,3,1 COLPAT1", "TOWERS85");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 COLOUR4 FUNCTN33", "TOWERS61");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 COLOUR6 FUNCTN33", "TOWERS62");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 COLOUR7 FUNCTN17", "TOWERS65");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 COLOUR7 FUNCTN33", "TOWERS65");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 COLOUR8 FUNCTN33", "TOWERS59");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 CONVIS1 FUNCTN20", "BUIREL13");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 CONVIS1 FUNCTN20", "BUIREL13");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 CONVIS1 FUNCTN21", "BUIREL13");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 CONVIS1 FUNCTN21", "BUIREL13");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 CONVIS1 FUNCTN33", "TOWERS03");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 CONVIS1 FUNCTN33", "TOWERS03");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 CONVIS1", "TOWERS03");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 FUNCTN20", "BUIREL01");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 FUNCTN31", "TOWERS15");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 FUNCTN31,33", "TOWERS15");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 FUNCTN33", "TOWERS01");
        // CATLMK17 alone is the query when no function is given, and it yields TOWERS01.
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17", "TOWERS01");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK18 CONVIS1", "WNDMIL12");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK18", "WNDMIL02");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK19 CONVIS1", "WIMCON11");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK19", "WIMCON01");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK20 CONVIS1 FUNCTN20", "BUIREL13");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK20 CONVIS1 FUNCTN21", "BUIREL13");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK20 CONVIS1 FUNCTN26", "BUIREL15");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK20 CONVIS1 FUNCTN27", "BUIREL15");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK20 CONVIS1", "POSGEN03");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK20 FUNCTN20", "BUIREL01");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK20 FUNCTN21", "BUIREL13");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK20", "POSGEN01");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK3 CONVIS1", "CHIMNY11");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK3", "CHIMNY01");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK4 CONVIS1", "DSHAER11");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK4", "DSHAER01");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK5 CONVIS1", "FLGSTF01");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK5", "FLGSTF01");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK6 CONVIS1", "FLASTK11");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK6", "FLASTK01");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK7 CONVIS1", "MSTCON14");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK7", "MSTCON04");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK8 CONVIS1", "POSGEN03");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK8", "POSGEN03");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK9 CONVIS1", "MONUMT12");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK9", "MONUMT02");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CONVIS1", "POSGEN03");

        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 FUNCTN32", "DSHAER11");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK17 FUNCTN34", "DSHAER11");
        lookupTable.store(KindRegistry.Kind.LNDMRK, "CATLMK7 FUNCTN31", "MSTCON14");


        // Only queries sharing no token with any LNDMRK key reach this default, for example
        // category 11 with no function, since no key holds CATLMK11.
        lookupTable.store(KindRegistry.Kind.LNDMRK, "", "POSGEN01");

        lookupTable.store(KindRegistry.Kind.LNDRGN, "", "POSGEN04");
        lookupTable.store(KindRegistry.Kind.LOCMAG, "", "LOCMAG01");
        lookupTable.store(KindRegistry.Kind.MAGVAR, "", "MAGVAR01");
        lookupTable.store(KindRegistry.Kind.MARCUL, "", "MARCUL02");
        lookupTable.store(KindRegistry.Kind.MIPARE, "", "CHINFO06");

        lookupTable.store(KindRegistry.Kind.MORFAC, "BOYSHP3 CATMOR7 COLOUR6", "BOYMOR11");
        lookupTable.store(KindRegistry.Kind.MORFAC, "BOYSHP3 CATMOR7", "BOYMOR01");
        lookupTable.store(KindRegistry.Kind.MORFAC, "BOYSHP3 COLOUR6", "BOYSPH62");
        lookupTable.store(KindRegistry.Kind.MORFAC, "BOYSHP3", "BOYSPH01");
        lookupTable.store(KindRegistry.Kind.MORFAC, "BOYSHP6 CATMOR7", "BOYMOR03");
        // MORFAC queries carry only CATMOR: category 7 is asked for as CATMOR7 and yields
        // BOYMOR11, while an unlisted category such as 4 falls to MORFAC03.
        lookupTable.store(KindRegistry.Kind.MORFAC, "CATMOR1", "MORFAC03");
        lookupTable.store(KindRegistry.Kind.MORFAC, "CATMOR2", "MORFAC04");
        lookupTable.store(KindRegistry.Kind.MORFAC, "CATMOR3", "PILPNT02");
        lookupTable.store(KindRegistry.Kind.MORFAC, "CATMOR5", "PILPNT02");
        lookupTable.store(KindRegistry.Kind.MORFAC, "CATMOR7", "BOYMOR11");
        lookupTable.store(KindRegistry.Kind.MORFAC, "", "MORFAC03");

        // NOTMRK queries hold CATNMK then FNCTNM. Category 44 with function 4 gives CATNMK44
        // FNCTNM4 and NMKRCD01; category 44 with no function gives CATNMK44, whose stored value
        // carries a comma suffix that is returned as part of the string.
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK1 FNCTNM1", "NMKPRH02");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK1", "NMKPRH02");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK10 FNCTNM1", "NMKPRH10");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK100 FNCTNM5", "NMKINF48");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK101 FNCTNM5", "NMKINF49");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK102 FNCTNM5", "NMKINF50");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK11 FNCTNM1", "NMKPRH11");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK12 FNCTNM1", "NMKPRH12");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK12", "NMKPRH12");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK13 FNCTNM1", "NMKPRH13");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK13", "NMKPRH13");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK14", "NMKPRH14");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK223 FNCTNM2", "NMKREG01");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK23 FNCTNM2", "NMKREG02");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK235 FNCTNM2", "NMKREG01");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK24 FNCTNM2", "NMKREG03");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK31 FNCTNM2", "NMKREG10");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK32 FNCTNM2", "NMKREG01");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK33 FNCTNM2", "NMKREG11");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK34 FNCTNM2", "NMKREG12");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK35 FNCTNM2", "NMKREG13");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK36 FNCTNM2", "NMKREG14");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK37 FNCTNM2", "NMKREG15");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK38 FNCTNM3", "NMKREG16");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK39 FNCTNM3", "NMKREG17");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK41 FNCTNM3", "NMKREG01");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK42 FNCTNM3", "NMKREG19");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK43 FNCTNM3", "NMKREG20");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK44 FNCTNM4", "NMKRCD01");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK44", "NMKRCD01,ORIENT");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK45 FNCTNM4", "NMKRCD02");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK45", "NMKRCD02,ORIENT");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK46 FNCTNM4", "NMKRCD03");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK46", "NMKRCD03,ORIENT");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK47 FNCTNM4", "NMKRCD04");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK47", "NMKRCD04,ORIENT");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK48 FNCTNM4", "NMKRCD05");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK49 FNCTNM4", "NMKRCD06");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK5 FNCTNM1", "NMKPRH06");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK50 FNCTNM5", "NMKINF01");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK50", "NMKINF01,ORIENT");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK51 FNCTNM5", "NMKINF02");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK52 FNCTNM5", "NMKINF03");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK53 FNCTNM5", "NMKINF04");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK54 FNCTNM5", "NMKINF05");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK55 FNCTNM5", "NMKINF06");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK56 FNCTNM5", "NMKINF06");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK58 FNCTNM5", "NMKINF53");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK6 FNCTNM1", "NMKPRH07");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK71 FNCTNM5", "NMKINF19");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK72 FNCTNM5", "NMKINF20");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK73 FNCTNM5", "NMKINF21");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK74 FNCTNM5", "NMKINF22");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK75 FNCTNM5", "NMKINF23");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK76 FNCTNM5", "NMKINF24");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK77 FNCTNM5", "NMKINF25");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK78 FNCTNM5", "NMKINF26");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK79 FNCTNM5", "NMKINF27");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK8 FNCTNM1", "NMKPRH08");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK80 FNCTNM5", "NMKINF28");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK81 FNCTNM5", "NMKINF29");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK90 FNCTNM5", "NMKINF38");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK92", "NMKINF40,ORIENT");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK95 FNCTNM5", "NMKINF43");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK96 FNCTNM5", "NMKINF44");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK97 FNCTNM5", "NMKINF45");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK98 FNCTNM5", "NMKINF46");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK99 FNCTNM5", "NMKINF47");
        // A query with a function but no category, such as FNCTNM1, is stored here and gives
        // NOTMRK01. With an unlisted category, say CATNMK57 FNCTNM5, every key holding FNCTNM5
        // scores 1, this FNCTNM5 key included, so which of the many tied values wins is not fixed.
        lookupTable.store(KindRegistry.Kind.NOTMRK, "FNCTNM1", "NOTMRK01");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "FNCTNM4", "NOTMRK02");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "FNCTNM5", "NOTMRK03");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "CATNMK14 FNCTNM1", "NMKPRH14");
        lookupTable.store(KindRegistry.Kind.NOTMRK, "", "NOTMRK02");

        // OBSTRN queries put CATOBS before WATLEV and pad single-digit water levels to two digits.
        // OBSTRN has no empty key, so a query sharing no token with these keys is logged and
        // returns null.
        lookupTable.store(KindRegistry.Kind.OBSTRN, "CATOBS5 WATLEV3", "FSHHAV01");
        lookupTable.store(KindRegistry.Kind.OBSTRN, "CATOBS5", "FSHHAV01");

        // Category 6 alone is asked for as CATOBS6 and yields FOULGND1.
        lookupTable.store(KindRegistry.Kind.OBSTRN, "CATOBS6", "FOULGND1");
        lookupTable.store(KindRegistry.Kind.OBSTRN, "CATOBS7", "FOULGND1");
        lookupTable.store(KindRegistry.Kind.OBSTRN, "CATOBS8", "FLTHAZ02");
        lookupTable.store(KindRegistry.Kind.OBSTRN, "CATOBS9", "ACHARE02");
        lookupTable.store(KindRegistry.Kind.OBSTRN, "CATOBS10", "FLTHAZ02");

        // A water level of 3 becomes WATLEV03 in the query and so matches this key when no
        // category is present, giving UWTROC03.
        lookupTable.store(KindRegistry.Kind.OBSTRN, "WATLEV03", "UWTROC03");
        lookupTable.store(KindRegistry.Kind.OBSTRN, "WATLEV07", "FLTHAZ02");

        lookupTable.store(KindRegistry.Kind.OFSPLF, "", "OFSPLF01");
        lookupTable.store(KindRegistry.Kind.PILBOP, "", "PILBOP02");

        // PILPNT queries carry only COLOUR: colour 3 gives PILPNT03, and an unlisted colour such
        // as 1 shares no token and falls to the default PILPNT02.
        lookupTable.store(KindRegistry.Kind.PILPNT, "COLOUR3", "PILPNT03");
        lookupTable.store(KindRegistry.Kind.PILPNT, "COLOUR6", "PILPNT02");
        lookupTable.store(KindRegistry.Kind.PILPNT, "", "PILPNT02");

        lookupTable.store(KindRegistry.Kind.PIPARE, "", "CHINFO07");
        lookupTable.store(KindRegistry.Kind.PRCARE, "", "PRCARE12");

        // PRDARE queries carry only CATPRA; category 8 gives CATPRA8 and TNKCON02. With no empty
        // key stored, an unlisted category such as 11 matches no token, since CATPRA1 and CATPRA10
        // are different tokens, and ends in a logged miss and null.
        lookupTable.store(KindRegistry.Kind.PRDARE, "CATPRA1", "PRDINS02");
        lookupTable.store(KindRegistry.Kind.PRDARE, "CATPRA10", "PRDINS02");
        lookupTable.store(KindRegistry.Kind.PRDARE, "CATPRA2", "PRDINS02");
        lookupTable.store(KindRegistry.Kind.PRDARE, "CATPRA3", "PRDINS02");
        lookupTable.store(KindRegistry.Kind.PRDARE, "CATPRA4", "PRDINS02");
        lookupTable.store(KindRegistry.Kind.PRDARE, "CATPRA5 CONVIS1", "FLASTK11");
        lookupTable.store(KindRegistry.Kind.PRDARE, "CATPRA5", "FLASTK01");
        lookupTable.store(KindRegistry.Kind.PRDARE, "CATPRA6", "TMBYRD01");
        lookupTable.store(KindRegistry.Kind.PRDARE, "CATPRA7", "PRDINS02");
        lookupTable.store(KindRegistry.Kind.PRDARE, "CATPRA8 CONVIS1", "TNKCON12");
        lookupTable.store(KindRegistry.Kind.PRDARE, "CATPRA8", "TNKCON02");
        lookupTable.store(KindRegistry.Kind.PRDARE, "CATPRA9 CONVIS1", "WIMCON11");
        lookupTable.store(KindRegistry.Kind.PRDARE, "CATPRA9", "WIMCON01");

        lookupTable.store(KindRegistry.Kind.PYLONS, "", "POSGEN03");
        lookupTable.store(KindRegistry.Kind.RADRFL, "", "RADRFL03");
        // RADSTA has no branch in buildSymbol, so its empty query gives POSGEN01 from the empty
        // key.
        lookupTable.store(KindRegistry.Kind.RADSTA, "CATRAS2", "RDOSTA02");
        lookupTable.store(KindRegistry.Kind.RADSTA, "", "POSGEN01");
        lookupTable.store(KindRegistry.Kind.RCTLPT, "", "RCTLPT52");

        // RDOCAL likewise resolves through its empty key to RDOCAL02 when built by buildSymbol.
        lookupTable.store(KindRegistry.Kind.RDOCAL, "TRAFIC1", "RDOCAL02");
        lookupTable.store(KindRegistry.Kind.RDOCAL, "TRAFIC2", "RDOCAL02");
        lookupTable.store(KindRegistry.Kind.RDOCAL, "TRAFIC3", "RDOCAL02");
        lookupTable.store(KindRegistry.Kind.RDOCAL, "TRAFIC4", "RDOCAL03");
        lookupTable.store(KindRegistry.Kind.RDOCAL, "", "RDOCAL02");

        lookupTable.store(KindRegistry.Kind.RDOSTA, "CATROS10", "RDOSTA02");
        lookupTable.store(KindRegistry.Kind.RDOSTA, "", "RDOSTA02");

        lookupTable.store(KindRegistry.Kind.RETRFL, "", "RETRFL02");
        lookupTable.store(KindRegistry.Kind.RSCSTA, "", "RSCSTA02");
        lookupTable.store(KindRegistry.Kind.RTPBCN, "", "RTPBCN02");

        // SILTNK queries carry only CATSIL: category 3 gives TOWERS01, and an unlisted category
        // falls to TNKCON02.
        lookupTable.store(KindRegistry.Kind.SILTNK, "CATSIL1", "SILBUI01");
        lookupTable.store(KindRegistry.Kind.SILTNK, "CATSIL2", "TNKCON02");
        lookupTable.store(KindRegistry.Kind.SILTNK, "CATSIL3", "TOWERS01");
        lookupTable.store(KindRegistry.Kind.SILTNK, "CATSIL4", "TOWERS02");
        lookupTable.store(KindRegistry.Kind.SILTNK, "", "TNKCON02");

        lookupTable.store(KindRegistry.Kind.SISTAT, "", "SISTAT02");
        lookupTable.store(KindRegistry.Kind.SISTAW, "", "SISTAT02");
        lookupTable.store(KindRegistry.Kind.SLCONS, "", "MORFAC03");
        lookupTable.store(KindRegistry.Kind.SLOGRD, "", "HILTOP01");
        // SLOTOP has no branch in buildSymbol, so its empty query gives HILTOP01.
        lookupTable.store(KindRegistry.Kind.SLOTOP, "CONVIS1", "HILTOP11");
        lookupTable.store(KindRegistry.Kind.SLOTOP, "", "HILTOP01");
        lookupTable.store(KindRegistry.Kind.SMCFAC, "CATSCF35", "SMCFAC02");
        lookupTable.store(KindRegistry.Kind.SMCFAC, "", "SMCFAC02");

        lookupTable.store(KindRegistry.Kind.SNDWAV, "", "SNDWAV02");
        lookupTable.store(KindRegistry.Kind.SPLARE, "", "CHINFO06");
        lookupTable.store(KindRegistry.Kind.SPRING, "", "SPRING02");

        // TOPMAR shares the colour, pattern, shape query with DAYMAR. Colour 2 with shape 13 gives
        // COLOUR2 TOPSHP13 and TOPMAR05. A query COLOUR2 TOPSHP15 is not stored and no key holds
        // TOPSHP15, so every COLOUR2 key ties at 1.
        lookupTable.store(KindRegistry.Kind.TOPMAR, "COLOUR1 TOPSHP12", "TOPSHP51");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "COLOUR1,11 COLPAT6 TOPSHP12", "TOPMAR98");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "COLOUR1,11 TOPSHP12", "TOPMAR99");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "COLOUR1,2 TOPSHP6", "TOPSHPT5");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "COLOUR1,3 COLPAT3 TOPSHP24", "TOPSHPU2");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "COLOUR1,3 COLPAT3 TOPSHP7", "TOPSHPI3");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "COLOUR11 TOPSHP23", "TOPSHP07");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "COLOUR11,2 TOPSHP6", "TOPSHPT6");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "COLOUR2 TOPSHP4", "TOPMAR32");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "COLOUR2 TOPSHP10", "TOPMAR08");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "COLOUR2 TOPSHP11", "TOPMAR07");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "COLOUR2 TOPSHP12", "TOPSHP52");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "COLOUR2 TOPSHP13", "TOPMAR05");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "COLOUR2 TOPSHP14", "TOPMAR06");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "COLOUR2,1 TOPSHP6", "TOPSHPT4");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "COLOUR2,11 TOPSHP6", "TOPSHPT7");
        // COLOUR3 alone, with no pattern or shape, is stored and yields TOPMAR91.
        lookupTable.store(KindRegistry.Kind.TOPMAR, "COLOUR3", "TOPMAR91");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "COLOUR3,1 COLPAT2 TOPSHP6", "TOPSHPT2");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "COLOUR4 INFORMsquare|SG", "TOPSHP48");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "COLOUR4", "TOPMAR92");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "COLOUR6 TOPSHP12", "TOPSHP53");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "COLOUR6 TOPSHP17", "TOPSHPJ1");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "COLOUR6 TOPSHP24", "TOPSHP10");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "COLOUR6 TOPSHP8", "TOPSHPP2");

        lookupTable.store(KindRegistry.Kind.TOPMAR, "TOPSHP10", "TOPMAR08");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "TOPSHP11", "TOPMAR07");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "TOPSHP13", "TOPMAR05");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "TOPSHP14", "TOPMAR06");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "TOPSHP17", "TOPSHQ17");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "TOPSHP19", "TOPSHQ19");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "TOPSHP20", "TOPSHQ20");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "TOPSHP21", "TOPSHQ21");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "TOPSHP22", "TOPSHQ22");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "TOPSHP23", "TOPSHQ23");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "TOPSHP24", "TOPSHQ24");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "TOPSHP25", "TOPSHQ25");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "TOPSHP26", "TOPSHQ26");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "TOPSHP27", "TOPSHQ27");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "TOPSHP28", "TOPSHQ28");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "TOPSHP29", "TOPSHQ29");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "TOPSHP30", "TOPSHQ30");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "TOPSHP31", "TOPSHQ31");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "TOPSHP32", "TOPSHQ32");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "TOPSHP6", "TOPSHQ06");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "TOPSHP7", "TOPSHQ07");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "TOPSHP8", "TOPSHQ08");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "TOPSHP98", "ZZZZZZ01");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "COLOUR1 TOPSHP17", "TOPSHPJ3");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "COLOUR2 TOPSHP19", "TOPSHP23");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "COLOUR2 TOPSHP22", "TOPSHPR1");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "COLOUR2 TOPSHP6", "TOPSHPT3");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "COLOUR2 TOPSHP7", "TOPSHPI2");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "COLOUR3 TOPSHP12", "TOPSHP54");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "COLOUR3 TOPSHP3", "TOPMAR10");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "COLOUR3 TOPSHP5", "TOPSHP24");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "COLOUR3 TOPSHP6", "TOPSHPT1");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "COLOUR4 TOPSHP1", "TOPSHP12");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "COLOUR6 TOPSHP1", "TOPSHP10");
        lookupTable.store(KindRegistry.Kind.TOPMAR, "COLOUR6 TOPSHP7", "TOPSHPI1");

        // TOPMAR30 is reached when a query shares no token with any TOPMAR key, such as COLOUR9
        // with no shape.
        lookupTable.store(KindRegistry.Kind.TOPMAR, "", "TOPMAR30");

        // TS_FEB has no branch in buildSymbol, so its empty query gives CURDEF01.
        lookupTable.store(KindRegistry.Kind.TS_FEB, "CAT_TS1", "FLDSTR01");
        lookupTable.store(KindRegistry.Kind.TS_FEB, "CAT_TS2", "EBBSTR01");
        lookupTable.store(KindRegistry.Kind.TS_FEB, "CAT_TS3", "CURENT01");
        lookupTable.store(KindRegistry.Kind.TS_FEB, "", "CURDEF01");
        lookupTable.store(KindRegistry.Kind.TS_PAD, "", "TIDSTR01");
        lookupTable.store(KindRegistry.Kind.TS_PNH, "", "TIDSTR01");
        lookupTable.store(KindRegistry.Kind.TS_PRH, "", "TIDSTR01");
        lookupTable.store(KindRegistry.Kind.TS_TIS, "", "TIDSTR01");

        lookupTable.store(KindRegistry.Kind.T_HMON, "", "TIDEHT01");
        lookupTable.store(KindRegistry.Kind.T_NHMN, "", "TIDEHT01");
        lookupTable.store(KindRegistry.Kind.T_TIMS, "", "TIDEHT01");
        // UWTROC has no empty key. Water level 4 becomes WATLEV04 and yields UWTROC04; a level of
        // 1 becomes WATLEV01, shares no token here, and ends in a logged miss with a null result.
        lookupTable.store(KindRegistry.Kind.UWTROC, "WATLEV03", "UWTROC03");
        lookupTable.store(KindRegistry.Kind.UWTROC, "WATLEV04", "UWTROC04");
        lookupTable.store(KindRegistry.Kind.UWTROC, "WATLEV05", "UWTROC04");
        lookupTable.store(KindRegistry.Kind.VEGATN, "CATVEG13", "TREPNT04");
        lookupTable.store(KindRegistry.Kind.VEGATN, "CATVEG14", "TREPNT04");
        lookupTable.store(KindRegistry.Kind.VEGATN, "CATVEG15", "TREPNT04");
        lookupTable.store(KindRegistry.Kind.VEGATN, "CATVEG16", "TREPNT04");
        lookupTable.store(KindRegistry.Kind.VEGATN, "CATVEG17", "TREPNT04");
        lookupTable.store(KindRegistry.Kind.VEGATN, "CATVEG18", "TREPNT04");
        lookupTable.store(KindRegistry.Kind.VEGATN, "CATVEG19", "TREPNT04");
        lookupTable.store(KindRegistry.Kind.VEGATN, "CATVEG20", "TREPNT04");
        lookupTable.store(KindRegistry.Kind.VEGATN, "CATVEG21", "TREPNT05");
        lookupTable.store(KindRegistry.Kind.VEGATN, "CATVEG22", "TREPNT04");
        lookupTable.store(KindRegistry.Kind.VEGATN, "CATVEG3", "TREPNT04");
        lookupTable.store(KindRegistry.Kind.VEGATN, "CATVEG4", "TREPNT04");
        lookupTable.store(KindRegistry.Kind.VEGATN, "CATVEG5", "TREPNT04");
        lookupTable.store(KindRegistry.Kind.VEGATN, "CATVEG6", "TREPNT04");
        lookupTable.store(KindRegistry.Kind.VEGATN, "CATVEG7", "TREPNT05");
        lookupTable.store(KindRegistry.Kind.WATTUR, "", "WATTUR02");
        // WEDKLP resolves through its empty key to WEDKLP03 when built by buildSymbol.
        lookupTable.store(KindRegistry.Kind.WEDKLP, "CATWED1", "WEDKLP03");
        lookupTable.store(KindRegistry.Kind.WEDKLP, "", "WEDKLP03");
        // WRECKS queries carry only CATWRK: category 2 gives WRECKS02, and an unlisted category
        // such as 7 shares no token and falls to the default WRECKS02.
        lookupTable.store(KindRegistry.Kind.WRECKS, "CATWRK1", "WRECKS01");
        lookupTable.store(KindRegistry.Kind.WRECKS, "CATWRK2", "WRECKS02");
        lookupTable.store(KindRegistry.Kind.WRECKS, "CATWRK3", "FOULGND1");
        lookupTable.store(KindRegistry.Kind.WRECKS, "CATWRK4", "WRECKS04");
        lookupTable.store(KindRegistry.Kind.WRECKS, "CATWRK5", "WRECKS05");
        lookupTable.store(KindRegistry.Kind.WRECKS, "", "WRECKS02");


    }

    /**
     * Returns a symbol for the query tokens in part without needing an exact key, or null. The
     * caller sets scoreMode first: when true every key is scored and the highest wins; when false
     * the first key sharing any token is returned. A kind with no stored map gives null at once.
     */
    public static String findSymbol(KindRegistry.Kind kind, String part) {
        // Splitting an empty query gives a single empty token, which can only equal the single
        // empty token of the kind's empty key.
        String[] parts = part.split(" ");
        ArrayMap<String, String> store = lookupTable.entries.get(kind);
        if (store == null) return null;
        String bestKey = null;
        // Holds only keys that share at least one token with the query, each paired with its
        // score.
        HashMap<String, Integer> cands = new HashMap<>();

        // Scoring branch; buildSymbol turns scoreMode on before calling here after its exact
        // lookup misses.
        if (scoreMode) {
            for (int i = 0; i < parts.length; i++) {
                parts[i].startsWith("COLOUR");
            }
            // score each key by the tokens it shares with the query; buoy shape and landmark category count double

            for (String k : store.keySet()) {
                // A key's tokens go into a set so each query token is one membership test;
                // repeated query tokens are each counted. For query BOYSHP4 COLOUR3 against key
                // BOYSHP4 COLOUR3 the count is 1 for BOYSHP4, 1 more for its shape, and 1 for
                // COLOUR3, giving 3.
                HashSet<String> inkeys = new HashSet<>(Arrays.asList(k.split(" ")));
                int cnt = 0;
                for (int i = 0; i < parts.length; i++) {
                    String s = parts[i];
                    if (inkeys.contains(s)) {
                        cnt++;
                        // contains checks for the substring anywhere in the matched token, so any
                        // shared token holding BOYSHP gets the bonus.
                        if (s.contains("BOYSHP")) {
                            cnt++;
                        }
                        if (s.contains("CATLMK")) {
                            cnt++;
                        }
                    }
                }
                // Keys with no shared token are never candidates. If none qualify, cands stays
                // empty, bestKey stays null, and the method falls through to return null.
                if (cnt > 0) {
                    cands.put(k, cnt);
                }
            }

            // Any exception while ranking leaves bestKey null. The method then returns null and
            // buildSymbol moves on to its own fallbacks.
            try {
                Map.Entry<String, Integer> cand = null;
                // Streams and Comparator.reversed are available from API level 24, the N release;
                // older devices take the Collections.sort path below, which also puts the highest
                // score first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Sorts by score, highest first, and keeps that order in a LinkedHashMap. The
                    // stream API promises a stable sort only for ordered streams, and a HashMap
                    // entry stream is not ordered, so which of several equal-score keys comes
                    // first is not specified.
                    Map<String, Integer> sorted = cands.entrySet().stream()
                            .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                            .collect(
                                    Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1,
                                            LinkedHashMap::new));
                    if (sorted.size() > 0) {
                        // The first entry carries the highest score.
                        cand = sorted.entrySet().iterator().next();
                    }
                } else {
                    // Same ranking without streams, for devices below API level 24, using a copied
                    // list and an explicit comparator.
                    Set<Map.Entry<String, Integer>> entries = cands.entrySet();
                    List<Map.Entry<String, Integer>> listedEntries = new ArrayList<>(entries);
                    // Collections.sort is stable and sorts in descending order because second is
                    // compared against first. Keys with equal scores therefore stay in HashMap
                    // iteration order. That order comes from string hash codes, not from the order
                    // of the store calls.
                    Collections.sort(listedEntries, new Comparator<Map.Entry<String, Integer>>() {
                        @Override
                        public int compare(Map.Entry<String, Integer> first, Map.Entry<String, Integer> second) {
                            return second.getValue().compareTo(first.getValue());
                        }
                    });
                    if (listedEntries.size() > 0) {
                        cand = listedEntries.iterator().next();
                    }
                }
                if (cand != null) {
                    bestKey = cand.getKey();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bestKey != null) {
                // bestKey came from store's own key set, so get returns its stored value; that is
                // null only if null itself was stored.
                String symbol = store.get(bestKey);
                if (symbol == null) {
                    return null;
                }
                return symbol;
            }

        } else {

            // first key that shares any token with the query
            for (String k : store.keySet()) {
                // Every pair of equal tokens adds to cnt, but the loop returns on the first key
                // with any match, so cnt is only tested against zero. Keys are tried in the
                // ArrayMap's iteration order, which follows the keys' hash codes rather than the
                // order of the store calls.
                String[] inkeys = k.split(" ");
                int cnt = 0;
                for (int i = 0; i < inkeys.length; i++) {
                    for (int j = 0; j < parts.length; j++) {
                        if (inkeys[i].equals(parts[j])) {
                            if (scoreMode) {
                                String s = parts[j];
                            }
                            cnt++;
                        }
                    }
                }

                if (cnt > 0) {
                    return store.get(k);
                }
            }
        }
        // Reached when no key shared a token with the query, or when ranking threw and left
        // bestKey null.
        return null;
    }

    /**
     * Builds the attribute query for the track's kind and resolves it in four steps: exact lookup,
     * findSymbol scoring, a key holding every query token, and the kind's empty key. Returns the
     * stored symbol string, or null after logging when every step fails. Overwrites keyBuilder,
     * scoreMode and currentAttr.
     */
    public static String buildSymbol(TrackStore.Track track) {
        // Local aliases for the three codes that several branches below read.
        AttributeCodes.AttributeCode COLOUR = AttributeCodes.AttributeCode.COLOUR;
        AttributeCodes.AttributeCode COLPAT = AttributeCodes.AttributeCode.COLPAT;
        AttributeCodes.AttributeCode FUNCTN = AttributeCodes.AttributeCode.FUNCTN;

        // Clearing then seeding with one space means every query starts with whitespace; the key
        // is trimmed before each use, so a branch that appends nothing leaves an empty query.
        keyBuilder.setLength(0);
        keyBuilder.append(" ");

        // Resets the flag an earlier call's fallback may have left true.
        scoreMode = false;

        scoreMode = false;

        // Only BCNSHP then COLOUR are read for these two kinds. If the shape formats as 5 and the
        // colour as 3,4,3, the trimmed query is BCNSHP5 COLOUR3,4,3, which the table maps to
        // BCNLAT15 for BCNLAT.
        if (track.kind == KindRegistry.Kind.BCNSPP || track.kind == KindRegistry.Kind.BCNLAT) {
            currentAttr = track.params.get(AttributeCodes.AttributeCode.BCNSHP);
            if (currentAttr != null) {
                keyBuilder.append(" BCNSHP").append(AttributeFormatter.format(currentAttr, AttributeCodes.AttributeCode.BCNSHP));
            }
            currentAttr = track.params.get(COLOUR);
            if (currentAttr != null) {
                keyBuilder.append(" COLOUR").append(AttributeFormatter.format(currentAttr, COLOUR));
            }
        } else if (track.kind == KindRegistry.Kind.BOYSAW || track.kind == KindRegistry.Kind.BOYCAR || track.kind == KindRegistry.Kind.BOYLAT || track.kind == KindRegistry.Kind.BOYSPP) {

            // For buoys the token order is BOYSHP, CATCAM, CATLAM, COLOUR, the same order as the
            // multi-token keys stored for these kinds; absent attributes simply drop out of the
            // query.
            currentAttr = track.params.get(AttributeCodes.AttributeCode.BOYSHP);
            if (currentAttr != null) {
                keyBuilder.append(" BOYSHP").append(AttributeFormatter.format(currentAttr, AttributeCodes.AttributeCode.BOYSHP));
            }

            currentAttr = track.params.get(AttributeCodes.AttributeCode.CATCAM);
            if (currentAttr != null) {
                keyBuilder.append(" CATCAM").append(AttributeFormatter.format(currentAttr, AttributeCodes.AttributeCode.CATCAM));
            }
            currentAttr = track.params.get(AttributeCodes.AttributeCode.CATLAM);
            if (currentAttr != null) {
                keyBuilder.append(" CATLAM").append(AttributeFormatter.format(currentAttr, AttributeCodes.AttributeCode.CATLAM));
            }

            currentAttr = track.params.get(COLOUR);
            if (currentAttr != null) {
                keyBuilder.append(" COLOUR").append(AttributeFormatter.format(currentAttr, COLOUR));
            }
        } else if (track.kind == KindRegistry.Kind.WRECKS) {
            // WRECKS, ACHARE, MORFAC, FOGSIG and SILTNK each contribute a single category token,
            // so their query is either that one token or empty.
            currentAttr = track.params.get(AttributeCodes.AttributeCode.CATWRK);
            if (currentAttr != null) {
                keyBuilder.append(" CATWRK").append(AttributeFormatter.format(currentAttr, AttributeCodes.AttributeCode.CATWRK));
            }
        } else if (track.kind == KindRegistry.Kind.ACHARE) {
            currentAttr = track.params.get(AttributeCodes.AttributeCode.CATACH);
            if (currentAttr != null) {
                keyBuilder.append(" CATACH").append(AttributeFormatter.format(currentAttr, AttributeCodes.AttributeCode.CATACH));
            }
        } else if (track.kind == KindRegistry.Kind.MORFAC) {
            currentAttr = track.params.get(AttributeCodes.AttributeCode.CATMOR);
            if (currentAttr != null) {
                keyBuilder.append(" CATMOR").append(AttributeFormatter.format(currentAttr, AttributeCodes.AttributeCode.CATMOR));
            }
        } else if (track.kind == KindRegistry.Kind.FOGSIG) {
            currentAttr = track.params.get(AttributeCodes.AttributeCode.CATFOG);
            if (currentAttr != null) {
                keyBuilder.append(" CATFOG").append(AttributeFormatter.format(currentAttr, AttributeCodes.AttributeCode.CATFOG));
            }
        } else if (track.kind == KindRegistry.Kind.SILTNK) {
            currentAttr = track.params.get(AttributeCodes.AttributeCode.CATSIL);
            if (currentAttr != null) {
                keyBuilder.append(" CATSIL").append(AttributeFormatter.format(currentAttr, AttributeCodes.AttributeCode.CATSIL));
            }
        } else if (track.kind == KindRegistry.Kind.LNDMRK) {
            // LNDMRK reads CATLMK and FUNCTN only; stored keys that also hold CONVIS1 or COLOUR
            // tokens can win only through scoring.
            currentAttr = track.params.get(AttributeCodes.AttributeCode.CATLMK);
            if (currentAttr != null) {
                keyBuilder.append(" CATLMK").append(AttributeFormatter.format(currentAttr, AttributeCodes.AttributeCode.CATLMK));
            }
            currentAttr = track.params.get(FUNCTN);
            if (currentAttr != null) {
                keyBuilder.append(" FUNCTN").append(AttributeFormatter.format(currentAttr, FUNCTN));
            }
        } else if (track.kind == KindRegistry.Kind.PILPNT) {
            // PILPNT contributes only its colour token.
            currentAttr = track.params.get(COLOUR);
            if (currentAttr != null) {
                keyBuilder.append(" COLOUR").append(AttributeFormatter.format(currentAttr, COLOUR));
            }

        } else if (track.kind == KindRegistry.Kind.LIGHTS) {
            // A light with SECTR1 gets only a CIRCLE token built from its colour, and no category:
            // colour 3 gives CIRCLE3. If colour is also absent the query is empty, and with no
            // empty LIGHTS key the call ends in a logged null.
            if (track.params.containsKey(AttributeCodes.AttributeCode.SECTR1)) {
                currentAttr = track.params.get(COLOUR);
                if (currentAttr != null) {
                    keyBuilder.append(" CIRCLE").append(AttributeFormatter.format(currentAttr, COLOUR));
                }
            } else {
                currentAttr = track.params.get(AttributeCodes.AttributeCode.CATLIT);
                if (currentAttr != null) {
                    keyBuilder.append(" CATLIT").append(AttributeFormatter.format(currentAttr, AttributeCodes.AttributeCode.CATLIT));
                }
                currentAttr = track.params.get(AttributeCodes.AttributeCode.VALNMR);
                if (currentAttr != null) {
                    // lights with a nominal range of 10 or more are drawn as circles
                    float r = Float.parseFloat(AttributeFormatter.format(currentAttr, AttributeCodes.AttributeCode.VALNMR));
                    currentAttr = track.params.get(COLOUR);
                    // If the category formats as 1,18 and the colour as 4, range 5 gives
                    // CATLIT1,18 COLOUR4 and LIGHTS12; range 15 gives CATLIT1,18 CIRCLE4, which
                    // has no key and is left to scoring.
                    if (r < 10) {
                        keyBuilder.append(" COLOUR").append(AttributeFormatter.format(currentAttr, COLOUR));
                    } else {
                        keyBuilder.append(" CIRCLE").append(AttributeFormatter.format(currentAttr, COLOUR));
                    }
                } else {
                    // Without a range, colour is written as a COLOUR token exactly as in the
                    // short-range case.
                    currentAttr = track.params.get(COLOUR);
                    keyBuilder.append(" COLOUR").append(AttributeFormatter.format(currentAttr, COLOUR));
                }
            }
        } else if (track.kind == KindRegistry.Kind.DAYMAR || track.kind == KindRegistry.Kind.TOPMAR) {
            // Colour, pattern and top shape are written in that order, the same order as the
            // stored DAYMAR and TOPMAR keys.
            currentAttr = track.params.get(COLOUR);
            if (currentAttr != null) {
                keyBuilder.append(" COLOUR").append(AttributeFormatter.format(currentAttr, COLOUR));
            }
            currentAttr = track.params.get(COLPAT);
            if (currentAttr != null) {
                keyBuilder.append(" COLPAT").append(AttributeFormatter.format(currentAttr, COLPAT));
            }
            currentAttr = track.params.get(AttributeCodes.AttributeCode.TOPSHP);
            if (currentAttr != null) {
                keyBuilder.append(" TOPSHP").append(AttributeFormatter.format(currentAttr, AttributeCodes.AttributeCode.TOPSHP));
            }
        } else if (track.kind == KindRegistry.Kind.BUISGL) {
            // The stored BUISGL keys have no COLOUR or COLPAT tokens, so when either is present
            // the exact lookup cannot equal a key and the FUNCTN token alone carries the scoring.
            currentAttr = track.params.get(COLOUR);
            if (currentAttr != null) {
                keyBuilder.append(" COLOUR").append(AttributeFormatter.format(currentAttr, COLOUR));
            }
            currentAttr = track.params.get(COLPAT);
            if (currentAttr != null) {
                keyBuilder.append(" COLPAT").append(AttributeFormatter.format(currentAttr, COLPAT));
            }
            currentAttr = track.params.get(FUNCTN);
            if (currentAttr != null) {
                keyBuilder.append(" FUNCTN").append(AttributeFormatter.format(currentAttr, FUNCTN));
            }
        } else if (track.kind == KindRegistry.Kind.UWTROC || track.kind == KindRegistry.Kind.OBSTRN) {
            // single-digit values are zero-padded to match keys such as WATLEV03
            currentAttr = track.params.get(AttributeCodes.AttributeCode.CATOBS);
            if (currentAttr != null) {
                // The category value is written unpadded, matching keys such as CATOBS5.
                String value = AttributeFormatter.format(currentAttr, AttributeCodes.AttributeCode.CATOBS);
                keyBuilder.append(" CATOBS").append(value);
            }
            currentAttr = track.params.get(AttributeCodes.AttributeCode.WATLEV);
            if (currentAttr != null) {
                String value = AttributeFormatter.format(currentAttr, AttributeCodes.AttributeCode.WATLEV);
                // Water level 3 gives WATLEV03; a two-digit value such as 12 is written unchanged.
                keyBuilder.append(" WATLEV").append(value.length() == 1 ? "0" + value : value);
            }
        } else if (track.kind == KindRegistry.Kind.RTPBCN) {
            // RTPBCN stores only an empty key, so a CATRTB token makes every step before the
            // default miss, and the default RTPBCN02 results.
            currentAttr = track.params.get(AttributeCodes.AttributeCode.CATRTB);
            if (currentAttr != null) {
                keyBuilder.append(" CATRTB").append(AttributeFormatter.format(currentAttr, AttributeCodes.AttributeCode.CATRTB));
            }


        } else if (track.kind == KindRegistry.Kind.NOTMRK) {
            // The category comes before the function, so category 45 with function 4 gives
            // CATNMK45 FNCTNM4.
            currentAttr = track.params.get(AttributeCodes.AttributeCode.CATNMK);
            if (currentAttr != null) {
                keyBuilder.append(" CATNMK").append(AttributeFormatter.format(currentAttr, AttributeCodes.AttributeCode.CATNMK));
            }
            currentAttr = track.params.get(AttributeCodes.AttributeCode.FNCTNM);
            if (currentAttr != null) {
                keyBuilder.append(" FNCTNM").append(AttributeFormatter.format(currentAttr, AttributeCodes.AttributeCode.FNCTNM));
            }
        } else if (track.kind == KindRegistry.Kind.HRBFAC) {
            // HRBFAC contributes one CATHAF token, looked up as in the HRBFAC group of the table.
            currentAttr = track.params.get(AttributeCodes.AttributeCode.CATHAF);
            if (currentAttr != null) {
                keyBuilder.append(" CATHAF").append(AttributeFormatter.format(currentAttr, AttributeCodes.AttributeCode.CATHAF));
            }
        } else if (track.kind == KindRegistry.Kind.DISMAR) {
            currentAttr = track.params.get(AttributeCodes.AttributeCode.CATDIS);
            if (currentAttr != null) {
                keyBuilder.append(" CATDIS").append(AttributeFormatter.format(currentAttr, AttributeCodes.AttributeCode.CATDIS));
            }
        } else if (track.kind == KindRegistry.Kind.PRDARE) {
            // PRDARE contributes one CATPRA token; with no empty key stored, an unlisted category
            // ends in a logged null.
            currentAttr = track.params.get(AttributeCodes.AttributeCode.CATPRA);
            if (currentAttr != null) {
                keyBuilder.append(" CATPRA").append(AttributeFormatter.format(currentAttr, AttributeCodes.AttributeCode.CATPRA));
            }
        } else if (track.kind == KindRegistry.Kind.DAMCON) {
            currentAttr = track.params.get(AttributeCodes.AttributeCode.CATDAM);
            if (currentAttr != null) {
                keyBuilder.append(" CATDAM").append(AttributeFormatter.format(currentAttr, AttributeCodes.AttributeCode.CATDAM));
            }
        } else {
            // Kinds without a branch append one more space, and the trimmed query is empty; lookup
            // is then asked for the empty key, which is where single-entry kinds store their
            // symbol.
            keyBuilder.append(" ");
        }


        // keyBuilder always holds at least the seeded space, so the block below always runs and
        // this placeholder is replaced by its result, which may be null.
        String symbol = "*";
        if (keyBuilder.length() > 0) {
            // The exact lookup uses the trimmed query as the key; a null result sends the call
            // into the fallbacks.
            String s = lookupTable.lookup(track.kind, keyBuilder.toString().trim());
            if (s == null) {
                // findSymbol reads this flag to take its scoring branch; it stays true after this
                // call returns until the next buildSymbol resets it.
                scoreMode = true;
                s = findSymbol(track.kind, keyBuilder.toString().trim());
                if (s == null) {
                    // fall back to a key containing every query token, else the kind's default entry
                    String[] parts = keyBuilder.toString().trim().split(" ");
                    ArrayMap<String, String> store = lookupTable.entries.get(track.kind);
                    if (store != null) {
                        for (String k : store.keySet()) {
                            String[] inkeys = k.split(" ");
                            int cnt = 0;
                            for (int i = 0; i < inkeys.length; i++) {
                                for (int j = 0; j < parts.length; j++) {
                                    if (inkeys[i].equals(parts[j])) {
                                        cnt++;
                                    }
                                }
                            }
                            // cnt counts matching token pairs, so it reaches parts.length when
                            // each query token appears once in the key. For query CATWRK7 under
                            // WRECKS no key holds that token, cnt stays 0 against the one token,
                            // and the default below supplies WRECKS02.
                            if (cnt == parts.length) {
                                s = store.get(k);
                                break;
                            }
                        }
                        if (s == null) {
                            // The empty key is the kind's default; kinds that never stored one,
                            // such as LIGHTS, OBSTRN and UWTROC, leave s null here.
                            s = store.get("");
                        }
                    }
                    if (s == null) {
                        // The bars around the untrimmed query keep its leading spaces visible in
                        // the log line.
                        Logger2.logError("s57", " 3rd not found " + track.kind + " |" + keyBuilder.toString() + "| ");
                    }
                }
            }
            // Callers receive null when every step failed, and otherwise the stored string
            // unchanged, including any suffix after a comma or semicolon.
            symbol = s;
        }
        return symbol;
    }
}
