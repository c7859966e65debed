package app.dock;

import android.view.View;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.MapFragmentBase;

public class SecondaryContextMenuListener implements View.OnClickListener {

    public final DockView owner;

    public SecondaryContextMenuListener(DockView dockView) {
        this.owner = dockView;
    }

    @Override
    public void onClick(View view) {
        // Ignored while input is locked. The owner's context must be an SynoVia, or the cast
        // throws ClassCastException.
        if (MapFragmentBase.inputLocked) return;
        ((SynoVia) this.owner.context).showContextMenu(this.owner.overlayButton);
    }
}
