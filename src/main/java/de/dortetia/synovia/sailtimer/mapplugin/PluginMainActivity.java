/*
 * Lists the chart bundle plugins installed on the device as groups of an expandable list. onCreate
 * builds a fixed catalogue of bundles and asks the package manager for activities answering the
 * plugin-pick action. It marks a bundle only when a matching activity carries the map-plugin
 * category and its package has a known installer, then drops every unmarked bundle. onStart copies
 * the remaining bundles into the group list and child map shared with the adapter, so the adapter
 * made in onCreate must exist before onStart runs; the activity lifecycle ensures this.
 */
package de.dortetia.synovia.sailtimer.mapplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import de.dortetia.synovia.SynoVia_App;
import de.dortetia.synovia.sailtimer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import app.mapplugin.ui.ChartBundle;
import app.mapplugin.ui.ChartChild;
import app.mapplugin.ui.MapPluginListAdapter;
import synovia.services.LocaleContextFactory;

public class PluginMainActivity extends Activity{

    public ExpandableListView expandableListView;
    public MapPluginListAdapter adapter;

    /**
     * Groups and childMap are handed to the adapter while still empty; onStart refills them.
     */
    public List<ChartBundle> groups;
    public HashMap<String, List<ChartChild>> childMap;

    /**
     * After onCreate's filtering this holds only bundles whose status was set to 2.
     */
    public List<ChartBundle> chartBundles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mapplugin_main);
        setTitle("Windvane" + '\u2122' + " Chart Loader");

        expandableListView = (ExpandableListView) findViewById(R.id.lvExp);

        expandableListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long l) {

            }
        });
        groups = new ArrayList<>();
        childMap = new HashMap<>();

        // Catalogue of every bundle this screen knows; a plugin package not named here is never
        // shown, whatever it declares.
        chartBundles = new ArrayList<>();
        // chartId         chartBundleTitle                 dispOrder  pkgName                                    attribution
        chartBundles.add(new ChartBundle("1_1", "Canada Pacific Bundle",           "1", "de.example.synovia.mapplugin.st.ca1", "CA Hydrographic Service", 51.2678, -128.735, 7));
        chartBundles.add(new ChartBundle("1_2", "Canada Atlantic Coast Bundle",    "1", "de.example.synovia.mapplugin.st.ca2", "CA Hydrographic Service",  44.62,   -63.5, 7));
        chartBundles.add(new ChartBundle("1_4", "Canada Great Lakes Bundle",       "1", "de.example.synovia.mapplugin.st.ca4", "CA Hydrographic Service",  44.15,  -82.3, 7));
        chartBundles.add(new ChartBundle("1_5", "Canada Quebec Bundle",            "1", "de.example.synovia.mapplugin.st.ca5", "CA Hydrographic Service",  46.75,  -71.3, 7));
        chartBundles.add(new ChartBundle("2_0_4", "USA Pacific Coast",             "2", "de.example.synovia.mapplugin.st.us4", "USA-NOAA/NOS",  37.5, -123.2, 7));
        chartBundles.add(new ChartBundle("2_0_5", "USA Atlantic Coast",            "2", "de.example.synovia.mapplugin.st.us5", "USA-NOAA/NOS",  40.2,  -73.3, 7));
        chartBundles.add(new ChartBundle("2_0_6", "USA Gulf Coast",                "2", "de.example.synovia.mapplugin.st.us6", "USA-NOAA/NOS",  29.0,  -90.0, 7));
        chartBundles.add(new ChartBundle("2_0_7", "USA Great Lakes",               "2", "de.example.synovia.mapplugin.st.us7", "USA-NOAA/NOS",  42.5,  -84.7, 7));
        chartBundles.add(new ChartBundle("2_0_8", "USA Alaska",                    "2", "de.example.synovia.mapplugin.st.us8", "USA-NOAA/NOS",  59.8,  -152.3, 7));
        chartBundles.add(new ChartBundle("3_0", "United Kingdom",                  "3", "de.example.synovia.mapplugin.st.uk", "UK Hydrographic Office",  51.5,  1.0, 7));
        chartBundles.add(new ChartBundle("5_0", "New Zealand",                     "5", "de.example.synovia.mapplugin.st.nz", "NZ Crown Copyright",  -41.4,  174.7, 7));

        final PackageManager pm = this.getPackageManager();
        List<ApplicationInfo> packages = new ArrayList<ApplicationInfo>();

        PackageManager manager = this.getPackageManager();
        Intent toSearchFor = new Intent("synovia.intent.action.PICK_PLUGIN");
        toSearchFor.setFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
        // GET_RESOLVED_FILTER fills ResolveInfo.filter, which the category test below reads;
        // without it filter would be null.
        List<ResolveInfo> availableActivities = manager.queryIntentActivities(toSearchFor, PackageManager.GET_RESOLVED_FILTER);
        for (int i = 0; i < availableActivities.size(); i++) {
            ResolveInfo ri = availableActivities.get(i);
            ActivityInfo ai = ri.activityInfo;
            // The action already matched through the query, so only the category is tested;
            // several activities of one package just set status to 2 again.
            if (ri.filter.hasCategory("synovia.intent.category.MAP_PLUGIN")) {
                for (ChartBundle cb : chartBundles) {
                    if (cb.packageName.equals(ri.activityInfo.packageName)) {
                        // An installer package is only known for a package that is installed.
                        String installer = pm.getInstallerPackageName(ri.activityInfo.packageName);
                        if (installer != null) {  // Plugin was installed from an app store or an equivalent installer.
                            cb.status = 2;
                        }
                    }
                }
            }
        }

        // Now go through and remove all of the ChartBundles that are not approved and installed..
        ListIterator<ChartBundle> itr = chartBundles.listIterator();
        // Removal goes through the iterator, because removing from chartBundles inside a for-each
        // loop would throw ConcurrentModificationException. Example: if only the United Kingdom
        // and New Zealand plugins matched, two bundles remain.
        while(itr.hasNext()) {
            ChartBundle cb = itr.next();
            if (cb.status != 2) {
                itr.remove();
            }
        }

        adapter = new MapPluginListAdapter(PluginMainActivity.this, groups, childMap);
        expandableListView.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clearing first keeps groups from gaining duplicates each time the activity returns to
        // the foreground and onStart runs again.
        groups.clear();
        childMap.clear();
        for (ChartBundle cb : chartBundles) {
            groups.add(cb);
            List<ChartChild> chart = new ArrayList<ChartChild>();
            // Each group gets an empty child list keyed by its title; the catalogue titles are
            // distinct, so no entry overwrites another.
            childMap.put(groups.get(groups.size() -1).title, chart);
        }
        // Tells the adapter its data changed so the list redraws with the refilled groups.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void attachBaseContext (Context base)
    {
        // The base context is replaced by one localized to the app's chosen language before it is
        // attached, so resources this activity loads, such as its layout, resolve in that
        // language.
        base = LocaleContextFactory.createLocalizedContext(SynoVia_App.getLanguage(), base);
        super.attachBaseContext(base);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
