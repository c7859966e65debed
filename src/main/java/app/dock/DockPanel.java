/*
 * Abstract View base for dock panels: subclasses bind their label views, load preferences and
 * refresh on update.
 */
package app.dock;

import android.content.Context;
import android.view.View;

public abstract class DockPanel extends View {


    public abstract void bindViews(View v);

    public abstract void getPrefs();

    public abstract void update();

    public DockPanel(Context context) {
        super(context);
    }
}
