/*
 * A Dialog whose current instance, title and subtitle views and info adapter sit in static fields,
 * so listeners such as DismissClickListener can reach them.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import app.track.AircraftInfo;

public class InfoDialog extends Dialog {
	public static InfoDialog current;
	public static AircraftInfo infoAdapter;
	public static TextView titleView;
	public static TextView subtitleView;

	public InfoDialog(Context context) {
		super(context);
	}
}
