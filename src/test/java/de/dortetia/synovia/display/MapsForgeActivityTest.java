package de.dortetia.synovia.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 66: a map catalogue opens in the download page; a map link chosen there goes back to the map list, other links stay in the page. */
@RunWith(RobolectricTestRunner.class)
public class MapsForgeActivityTest {

    static WebResourceRequest link(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void mapLinkIsHandedBackToTheMapList() {
        // as the map list's catalogue entry starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapsForgeActivity.class).putExtra("url", "http://127.0.0.1/maps/");
        ActivityController<MapsForgeActivity> controller = Robolectric.buildActivity(MapsForgeActivity.class, intent).setup();
        MapsForgeActivity activity = controller.get();
        WebView page = (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1/maps/", shadowOf(page).getLastLoadedUrl());
        WebViewClient client = shadowOf(page).getWebViewClient();

        assertFalse(client.shouldOverrideUrlLoading(page, link("http://127.0.0.1/maps/europe/")));
        assertFalse(activity.isFinishing());
        assertTrue(client.shouldOverrideUrlLoading(page, link("http://127.0.0.1/maps/europe/elbe.map")));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("http://127.0.0.1/maps/europe/elbe.map", shadowOf(activity).getResultIntent().getStringExtra("doenload_url"));
    }
}
