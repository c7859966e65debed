package menu;

import android.view.Menu;
import android.view.MenuItem;

/**
 * The options menu of the main screen: built in onCreateOptionsMenu, acted on in
 * onOptionsItemSelected.
 */
public interface MenuActions {
    boolean onCreateOptionsMenu(Menu menu);

    boolean onOptionsItemSelected(MenuItem item);
}
