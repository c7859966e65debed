/*
 * Checks that creating RerunService alone, with no start command, starts SynoVia with a true
 * "Rerun" extra. It then checks that a later start carrying "Rerun" false makes the service stop
 * itself.
 */
package de.dortetia.synovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** When the system recreates RerunService after a kill, it restarts SynoVia with "Rerun". */
@RunWith(RobolectricTestRunner.class)
public class RerunServiceTest {

    @Test
    public void recreatedServiceRerunsSynoViaAndAConfirmedExitEndsIt() {
        Application app = RuntimeEnvironment.getApplication();
        // create() runs only the service's onCreate, with no start command, so the activity start
        // asserted below has to come from onCreate.
        ServiceController<RerunService> service = Robolectric.buildService(RerunService.class).create();
        // getNextStartedActivity takes the oldest recorded start off the queue; if onCreate
        // started nothing it returns null, and the next line fails.
        Intent rerun = shadowOf(app).getNextStartedActivity();
        assertEquals(SynoVia.class.getName(), rerun.getComponent().getClassName());
        assertTrue(rerun.getBooleanExtra("Rerun", false));

        // the start that SynoVia sends on a confirmed exit
        service.withIntent(new Intent(app, RerunService.class).putExtra("Rerun", false)).startCommand(0, 1);
        // isStoppedBySelf is true only after the service called stopSelf on itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
