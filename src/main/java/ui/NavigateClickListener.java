package ui;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;

import app.track.Waypoint;

/** The navigate button of a plugin object's dialog: closes it and has the handler go to the object (message 5). */
public class NavigateClickListener implements View.OnClickListener {
    public final Waypoint target;
    public final Handler handler;
    public final Dialog dialog;

    public NavigateClickListener(Waypoint target, Handler handler, Dialog dialog) {
        this.target = target;
        this.handler = handler;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        handler.sendMessage(handler.obtainMessage(5, target));
    }
}
