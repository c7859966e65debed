/*
 * Drives dock selection through the UI under Robolectric. dockList opens the tool button's menu
 * and picks its "select dock" entry, returning the dialog that lists the panels. The test chooses
 * each entry of that list in turn. It then checks the resulting dock mode and that the panel fills
 * the dock's width. For five of the panels it also checks the type or a view of the shown content.
 */
package app.dock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListAdapter;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.DockFragment;
import de.dortetia.synovia.sailtimer.R;

/** Each dock panel chosen in the tool button's menu, "select dock". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DockPanelsTest {

    /** The tool button's menu, its "select dock" item: the list of the panels. */
    static AlertDialog dockList(SynoVia activity) {
        activity.bottomImage.performClick();
        // Idling the main looper lets the click build its menu dialog before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        // Items are matched by their shown text against the menu_selectdock string; if none
        // matches, nothing is clicked and the menu itself is returned.
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItem(i).toString().equals(activity.getString(R.string.menu_selectdock))) shadowOf(menu).clickOnItem(i);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void eachPanelChosenByItsNameShowsThatPanel() throws Exception {
        SynoVia activity = (SynoVia) LaunchApp.launch();
        // The dock modes of the panels, as the dock menu's items set them.
        Map<String, Integer> modes = Map.of("None", 0, "Track", 1, "Profile", 2, "Route", 3, "Waypoint", 4, "Big numbers", 5, "Satellites", 6);
        String[] names = activity.getResources().getStringArray(R.array.list_menu_dock);
        // Table and string array must both hold seven entries; a name missing from the table would
        // fail at the int unboxing below.
        assertEquals(modes.size(), names.length);
        for (int i = 0; i < names.length; i++) {
            // A fresh list is opened for each index i, and its i-th item is chosen.
            shadowOf(dockList(activity)).clickOnItem(i);
            shadowOf(Looper.getMainLooper()).idle();
            // The panel name is the assertion message, so a failure tells which entry broke.
            assertEquals(names[i], (int) modes.get(names[i]), DockView.dockMode);
            DockView dock = DockFragment.dockView;
            // Each panel spans the dock.
            assertEquals(names[i], dock.getWidth(), dock.getChildAt(0).getWidth());
            // "None" and "Profile" take the default branch and are checked only for mode and
            // width.
            switch (names[i]) {
                case "Track": assertTrue(dock.dockContent instanceof TrackDockView); break;
                case "Route": assertTrue(dock.dockContent instanceof RouteListDock); break;
                case "Satellites": assertTrue(dock.dockContent instanceof GpsDockPanel); break;
                case "Waypoint": assertNotNull(dock.findViewById(R.id.dock_wpt_name)); break;
                case "Big numbers": assertNotNull(dock.findViewById(R.id.big_top)); break;
                default: break;
            }
        }
    }
}
