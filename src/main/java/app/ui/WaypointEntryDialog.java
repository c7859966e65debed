/*
 * Builds the waypoint edit dialog. It inflates the layout, fills the name, description, radius,
 * icon spinner, group spinner, image gallery and position text from the waypoint, and gives each
 * button its own listener. Static fields keep the current waypoint, activity and two views, so
 * PositionUpdateHandler can refresh them when messages arrive. Each createDialog call overwrites
 * these fields, so only the latest dialog is refreshed.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import app.geo.GeoFormat;
import app.track.Waypoint;
import app.track.WaypointGroup;
import app.track.WaypointManager;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.prefs.GPSPrefs;
import de.dortetia.synovia.sailtimer.R;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class WaypointEntryDialog {

	/**
	 * Set by createDialog. PositionUpdateHandler writes to these views, so messages must come only
	 * after a dialog has been created.
	 */
	public static Button positionButton;
	public static TextView descriptionView;
	public static ArrayList<String> groupNames;
	public static Waypoint waypoint;
	public static boolean googleKeyboard;
	public static Activity activity;

	public static AlertDialog createDialog(Activity activity, int index, Waypoint wp) {
		LayoutInflater factory = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View layout = factory.inflate(R.layout.dialog_waypoint_entry, null);
		layout.setMinimumWidth(400);
		WaypointEntryDialog.activity = activity;
		String keyBoardId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
		// When the default input method's id has this prefix, the radius uses the default locale
		// and its decimal separator; otherwise it uses the US locale and a dot.
		googleKeyboard = keyBoardId != null && keyBoardId.startsWith("com.google.android.inputmethod");
		waypoint = wp;
		final long sourceId = wp.sourceId;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(wp.name);
		builder.setView(layout);

		EditText nameText = (EditText) layout.findViewById(R.id.name_edit);
		descriptionView = (TextView) layout.findViewById(R.id.desc_edit);
		EditText radiusText = (EditText) layout.findViewById(R.id.dist_edit);
		final Spinner iconSpinner = (Spinner) layout.findViewById(R.id.group_visibility);
		iconSpinner.setOnItemSelectedListener(new TrackEntryIndexListener(index));
		final Spinner groupSpinner = (Spinner) layout.findViewById(R.id.group_id);
		groupSpinner.setOnItemSelectedListener(new TrackEntryTimeListener(index));

		nameText.setText(wp.name);
		descriptionView.setText(wp.description);
		Locale locale = googleKeyboard ? Locale.getDefault() : Locale.US;
		// Shows one decimal place, so radius 25 appears as 25.0, or 25,0 in a comma locale.
		radiusText.setText(String.format(locale, "%3.1f", wp.radius));
		if (googleKeyboard) {
			// Limits input to digits and the same separator used in the formatted text, so the
			// value typed can be read back the same way.
			radiusText.setKeyListener(DigitsKeyListener.getInstance("0123456789" + DecimalFormatSymbols.getInstance().getDecimalSeparator()));
		} else {
			radiusText.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
		}

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(SynoVia.getAppContext(), R.array.entry_visibility, R.layout.spinner_row_text);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		iconSpinner.setAdapter(adapter);

		// The icon value is used directly as the spinner position.
		iconSpinner.setSelection(wp.icon);

		groupNames = null;
		groupNames = new ArrayList<String>();
		for (WaypointGroup g : WaypointManager.getGroups()) {
			groupNames.add(g.name);
		}
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(SynoVia.getAppContext(), R.layout.spinner_row_text, groupNames);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		groupSpinner.setAdapter(adapter2);
		// first entry unless the waypoint's group is found
		int selectedIndex = 0;
		long groupID = wp.sourceId;
		// The index is counted in WaypointManager.groups, while the names come from getGroups().
		// The spinner lands on the right name only if both lists have the same order. For example,
		// a match on the third group gives 2.
		if (WaypointManager.groups.size() > 0 && groupID != -1) {
			int position = 0;
			for (WaypointGroup g : WaypointManager.groups) {
				if (g.id == groupID) {
					selectedIndex = position;
					break;
				}
				position++;
			}
		}

		groupSpinner.setSelection(selectedIndex);

		Gallery gallery = (Gallery) layout.findViewById(R.id.gallery1);
		final PositionFragment galleryAdapter = new PositionFragment(WaypointManager.imageCache);
		gallery.setAdapter(galleryAdapter);
		// The highlight follows the image of the waypoint stored at index, while the scroll
		// follows wp. keyIndex gives 0 for a name not in the cache.
		galleryAdapter.selectedIndex = WaypointManager.imageCache.keyIndex(WaypointManager.getWaypointAt(index).trackName);
		gallery.setSelection(WaypointManager.imageCache.keyIndex(wp.trackName));
		gallery.setOnItemClickListener(new SelectionItemClickListener(galleryAdapter));
		Button emailIconButton = (Button) layout.findViewById(R.id.edit_desc);
		emailIconButton.setOnClickListener(new EditDescriptionClickListener(index, wp));
		positionButton = (Button) layout.findViewById(R.id.editposition);
		String[] longLat = GeoFormat.formatTrackPosition(wp.toTrackPoint(), GPSPrefs.getLocFormat(SynoVia.getAppContext()));

		positionButton.setText(longLat[0] + "\n" + longLat[1]);

		positionButton.setOnClickListener(new PositionEditClickListener(activity, index, wp));
		Button addressButton = (Button) layout.findViewById(R.id.get_address);
		addressButton.setOnClickListener(new LocationLookupListener(wp));

		// The OK listener gets the input views and reads their values only when pressed.
		builder.setPositiveButton(R.string.ok, new SaveSettingsListener(nameText, radiusText, iconSpinner, groupSpinner, gallery, galleryAdapter));

		// Cancel receives the sourceId captured before any editing took place.
		builder.setNegativeButton(R.string.cancel, new SetLongValueListener(sourceId));
		// The dialog is created before the image listeners below, because they need it in order to
		// close it.
		final AlertDialog dialog = builder.create();

		Button currentPositionButton = (Button) layout.findViewById(R.id.get_position);
		currentPositionButton.setOnClickListener(new GeocodeListener(wp));

		((ImageView) layout.findViewById(R.id.move_position)).setOnClickListener(new ActionDialogClickListener(index, dialog));
		((ImageView) layout.findViewById(R.id.bearing_position)).setOnClickListener(new WaypointDialogOkListener(index, dialog));
		((ImageView) layout.findViewById(R.id.show_position)).setOnClickListener(new WaypointShowListener(dialog, index));

		return dialog;
	}

	/**
	 * What -1 refreshes the position button from the waypoint, what 2 refreshes the description,
	 * and any other value is ignored.
	 */
	public static class PositionUpdateHandler extends Handler {

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case -1: {
				String[] longLat = GeoFormat.formatTrackPosition(waypoint.toTrackPoint(), GPSPrefs.getLocFormat(SynoVia.getAppContext()));
				positionButton.setText(longLat[0] + "\n" + longLat[1]);

				break;
			}
			case 2: {
				descriptionView.setText(waypoint.description);

				break;
			}
			}
		}

	}

}
