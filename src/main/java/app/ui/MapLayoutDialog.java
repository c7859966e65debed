/*
 * Builds the map layout dialog. Its list shows the visible entries of MapManager.mapSettings and
 * preselects the style stored in default preferences under mapStyle.prefKey. A row click records
 * the pending choice in the static selectedLayout, where "hallo" means no change. Two text links
 * open secondary dialogs: one toggles the chosen layout's elements in the "map_layout"
 * preferences, and one lists MapManager.extensions. OK stores the pending style and reports status
 * 1 to the callback if anything changed, otherwise 0.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.resource.MapStyle;
import app.resource.MapStyleEntry;
import app.track.MapManager;

import de.dortetia.synovia.sailtimer.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class MapLayoutDialog extends Dialog {

	protected MapLayoutDialog(){
		// dont't allocate Object
		super(null);
	}
	
	/**
	 * Sentinel "hallo" stands for no new style picked; the field is static, so createLayoutDialog
	 * resets it each time it builds a dialog.
	 */
	public static String selectedLayout = "hallo";

	/**
	 * Read by the OK handler: when true, the status is 1 even if no new style was picked.
	 */
	public static boolean layoutChanged = false;
	public interface LayoutResultCallback {
		void onResult(int status);
	}

	/**
	 * Returns the dialog unshown, so the caller decides when to show it; the callback runs only
	 * from the OK button.
	 */
	public static AlertDialog createLayoutDialog(
			Activity activity, 
			LayoutResultCallback callback) {

		final LayoutInflater factory = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View textEntryView = factory.inflate(R.layout.dialog_list_map_styles, null);

		AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences mapLayout = activity.getSharedPreferences("map_layout", Context.MODE_PRIVATE);

		alert.setTitle(R.string.menu_layout);
		String lang = Locale.getDefault().getLanguage();

		final MapStyle mapStyle = MapManager.mapSettings;

		final ListView listStyleView = (ListView) textEntryView.findViewById(R.id.list_styles);
		final TextView tv1 = (TextView) textEntryView.findViewById(R.id.tv_map_entries);
		final TextView tv2 = (TextView) textEntryView.findViewById(R.id.tv_map_languages);

		selectedLayout = "hallo";
		// Without style settings, both the list and the elements link are hidden; the languages
		// link is still handled further down.
		if (mapStyle == null) {
			listStyleView.setVisibility(View.GONE);
			tv1.setVisibility(View.GONE);
		}
		else {
			Map<String, MapStyleEntry> map = mapStyle.entries;
			listStyleView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			final String currentValue = sp.getString(mapStyle.prefKey, mapStyle.defaultValue);
			selectedLayout = "hallo";
			final ArrayList<String> labels = new ArrayList<String>();
			int count = 0;
			int selectedIndex = -1;
			// Only visible entries become rows, and count is the row position, so selectedIndex is
			// a row index. Example: entries A (hidden), B and C with C stored give labels [B, C]
			// and selectedIndex 1. If the stored key is not visible, selectedIndex stays -1.
			for (MapStyleEntry e : map.values()) {
				if (e.visible) {
					labels.add(e.getLabel(lang));
					if (currentValue.equals(e.key)) 
						selectedIndex = count;
					
					count++;
				}
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
					android.R.layout.simple_list_item_single_choice,
					labels);
			listStyleView.setAdapter(adapter);
			listStyleView.setItemChecked(selectedIndex, true);

				tv1.setText(R.string.layout_elements);
				tv1.setTypeface(null, Typeface.BOLD);
				tv1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Elements are shown for the pending choice if there is one, otherwise for
						// the stored style.
						String layout = !selectedLayout.equals("hallo") ? selectedLayout : currentValue;
						final LayoutInflater factory = (LayoutInflater) activity
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						final AlertDialog.Builder alert2 = new AlertDialog.Builder(
								activity);
						android.preference.PreferenceManager
								.getDefaultSharedPreferences(activity);
						final SharedPreferences mapLayout = activity.getSharedPreferences(
								"map_layout", Context.MODE_PRIVATE);
						final ScrollView scrollView = new ScrollView(activity);
						final LinearLayout elementLayout = new LinearLayout(activity);
						elementLayout.setOrientation(LinearLayout.VERTICAL);
						elementLayout.setMinimumWidth(200);
						scrollView.addView(elementLayout);
						alert2.setTitle(R.string.menu_layout);
						String lang1 = Locale.getDefault().getLanguage();
						MapStyle style = MapManager.mapSettings;
						elementLayout.removeAllViews();
						// one check box per element of the chosen layout
						for (MapStyleEntry element : style.findEntry(style.entries.get(layout).key).children) {
							CheckBox box = new CheckBox(activity);
							box.setText(element.getLabel(lang1));
							box.setChecked(mapLayout.getBoolean(element.key, element.defaultChecked));
							box.setOnCheckedChangeListener(new PreferenceToggleListener(mapLayout, element));
							elementLayout.addView(box);
						}
						alert2.setView(scrollView);
						// The Marker passed to ElementsConfirmListener has an empty mark, so
						// confirming the elements reports nothing back here.
						alert2.setPositiveButton(R.string.ok, new ElementsConfirmListener(handlePositionResult));
						alert2.create().show();
					}

					private final BaseDialog.Marker handlePositionResult = new BaseDialog.Marker() {
						@Override
						public void mark(int status) {
						}
					};
					
				});
				
				// Maps the clicked row back to its entry by counting visible entries only, in the
				// same order the labels were built. Clicking the stored style resets
				// selectedLayout to "hallo".
				listStyleView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						int index = -1;
						for (MapStyleEntry e : map.values()) {
							if (e.visible) {
								index++;
								if (index == position) {
									if (!e.key.equals(currentValue)) {
										listStyleView.setItemChecked(position, true);
										selectedLayout = e.key;
										break;
									} else {
										selectedLayout = "hallo";
										break;
									}
								}
							}
						}
					}
				});
		}

		// Only visibility depends on extensions; the link still gets its text and click listener.
		if (MapManager.extensions == null) 
			tv2.setVisibility(View.GONE);
		
		tv2.setText(R.string.layout_languages);
		tv2.setTypeface(null, Typeface.BOLD);
		tv2.setOnClickListener(new View.OnClickListener() {
			 
			@Override
			public void onClick(View v) {
				Activity act = activity;
				final Activity oldActivity = HostDialog.activity;
				final LayoutInflater factory = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final AlertDialog.Builder alert2 = new AlertDialog.Builder(
						activity);
				SharedPreferences sp = android.preference.PreferenceManager
						.getDefaultSharedPreferences(activity);

				SharedPreferences mapLayout = activity.getSharedPreferences(
						"map_layout", Context.MODE_PRIVATE);
				final ScrollView scrollView = new ScrollView(activity);
				final LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setMinimumWidth(200);
				scrollView.addView(layout);
				// HostDialog.activity is pointed at this activity before the language list dialog
				// is built and shown.
				HostDialog.activity = activity;
				alert2.setTitle(R.string.layout_languages);

				if (MapManager.extensions != null) {
					// Index 0 is "none" and extension i moves to i + 1; for example, extensions
					// [de, fr] give [none, de, fr].
					CharSequence[] cs = new CharSequence[MapManager.extensions.length + 1];
					cs[0] = "none";
					for (int i = 0; i < MapManager.extensions.length; i++) {
						cs[i + 1] = MapManager.extensions[i];
						}
					alert2.setItems(cs, new LanguageChoiceListener());
				}
				alert2.create().show();
			}
		});

		alert.setView(textEntryView);
		alert.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {

						dialog.dismiss();
						int status = 0;
						
						// Example: a new style picked gives status 1 and writes it under prefKey.
						// With no pick, the status is 1 only when layoutChanged or
						// BaseDialog.settingsChanged is set, otherwise 0.
						if (!selectedLayout.equals("hallo")) {
							status = 1;
							sp.edit().putString(
									mapStyle.prefKey,
									selectedLayout).apply();
						}
						else
							if (layoutChanged || BaseDialog.settingsChanged)
								status = 1;
						
						callback.onResult(status);
						
					}
				});

		return alert.create();
	}

}
