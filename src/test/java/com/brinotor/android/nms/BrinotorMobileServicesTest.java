package com.brinotor.android.nms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.brinotor.android.nms.core.NSError;
import com.brinotor.android.nms.ui.dialog.SSOLoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 70: the chart SDK on the stand-in of its native library (stubs/nmsdk.c). */
@RunWith(RobolectricTestRunner.class)
public class BrinotorMobileServicesTest {

    /** The SDK initialises; the sign-in screen refuses the account, no product is owned, a tide search finds nothing. */
    @Test
    public void servicesRunOnTheStandIn() {
        final boolean[] initialized = {false};
        BrinotorMobileServices.initializeWithSettings(NMSSettings.settings(), new NMSInitializationListener() {
            @Override
            public void onSuccess() {
                initialized[0] = true;
            }

            @Override
            public void onError(NSError error) {
                fail(error.getErrorDescription());
            }
        });
        assertTrue(initialized[0]);
        assertTrue(BrinotorMobileServices.isInitialized());

        // initBrinotor's path: the sign-in screen comes up and refuses the account
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        assertTrue(BrinotorMobileServices.brinotorUser());
        shadowOf(Looper.getMainLooper()).idle();
        View login = activity.getSupportFragmentManager().findFragmentByTag(SSOLoginFragment.kTag).getView();
        ((EditText) login.findViewById(R.id.brinotor_user)).setText("skipper");
        ((EditText) login.findViewById(R.id.brinotor_password)).setText("secret");
        login.findViewById(R.id.brinotor_login).performClick();
        assertEquals(activity.getString(R.string.brinotor_login_refused),
                ((TextView) login.findViewById(R.id.brinotor_login_status)).getText().toString());
        assertFalse(BrinotorMobileServices.isBrinotorUserLoggedIn());

        List<List<NMSBrinotorProduct>> refreshed = new ArrayList<>();
        BrinotorMobileServices.setOnRefreshProducts(refreshed::add);
        assertTrue(BrinotorMobileServices.refreshProductsList());
        assertEquals(1, refreshed.size());
        assertTrue(refreshed.get(0).isEmpty());

        List<NMSEnum.NMSGeoObjectSearchStatus> statuses = new ArrayList<>();
        List<NMSGeoObject> found = new ArrayList<>();
        BrinotorMobileServices.setOnSearchWithStatus((status, objects) -> {
            statuses.add(status);
            found.addAll(objects);
        });
        BrinotorMobileServices.searchGeoObjectsByCategory(NMSEnum.NMSSearchCategory.NMSSearchCategoryTide);
        assertEquals(Arrays.asList(NMSEnum.NMSGeoObjectSearchStatus.NMSGeoObjectSearchStart,
                NMSEnum.NMSGeoObjectSearchStatus.NMSGeoObjectSearchEnd), statuses);
        assertTrue(found.isEmpty());
    }
}
