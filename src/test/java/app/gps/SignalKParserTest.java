package app.gps;

import static de.dortetia.synovia.gps.GPSServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import app.track.AisManager;
import app.track.GpsState;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.gps.GPSService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Which Signal K deltas are the own vessel's and which become targets, and of what kind. */
@RunWith(RobolectricTestRunner.class)
public class SignalKParserTest {

    private static String delta(String context, String values) {
        return "{\"context\":\"" + context + "\",\"updates\":[{\"values\":[" + values + "]}]}";
    }

    private static final String POSITION = "{\"path\":\"navigation.position\",\"value\":{\"latitude\":54.5,\"longitude\":10.5}}";

    @Test
    public void contextsDecideOwnVesselOrTargetKind() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GpsState own = new GpsState();
        SynoVia.gpsService = Robolectric.buildService(GPSService.class).get();
        new AisManager(Robolectric.buildActivity(SynoVia.class).get(), app.getFilesDir() + "/aiscache.db", null);
        GPSService.ownAisMmsi = "211000009";

        // A server without a "self" hello: the first uuid context is the own vessel.
        assertEquals(true, SentenceParser.parseSignalK(delta("vessels.urn:mrn:signalk:uuid:c0d79334", POSITION), own));
        assertEquals("c0d79334", SignalKParser.lastMmsi);
        assertEquals(54.5, own.latitude, 1e-9);

        // (AisManager drops targets that come while it opens its cache, so each is awaited.)
        SentenceParser.parseSignalK(delta("atons.urn:mrn:imo:mmsi:992111111", POSITION), own);
        assertEquals(21, waitFor(() -> AisManager.targets.get("992111111")).messageType);
        SentenceParser.parseSignalK(delta("aircraft.urn:mrn:imo:mmsi:111232511", POSITION), own);
        assertEquals(9, waitFor(() -> AisManager.targets.get("111232511")).messageType);
        // The own transponder's reports are no target.
        assertFalse(SentenceParser.parseSignalK(delta("vessels.urn:mrn:imo:mmsi:211000009", POSITION), own));

        // A vessel that sends own-vessel data (apparent wind) is taken as the own vessel, and its
        // later positions move it.
        String boat = "vessels.urn:mrn:imo:mmsi:244000001";
        SentenceParser.parseSignalK(delta(boat, "{\"path\":\"environment.wind.angleApparent\",\"value\":0.5}"), own);
        assertEquals(boat, SignalKParser.lastMmsi);
        SentenceParser.parseSignalK(delta(boat, "{\"path\":\"navigation.position\",\"value\":{\"latitude\":55.0,\"longitude\":11.0}}"), own);
        assertEquals(55.0, own.latitude, 1e-9);
        Thread.sleep(200);
        assertNull(AisManager.targets.get("244000001"));
        assertNull(AisManager.targets.get("211000009"));
    }
}
