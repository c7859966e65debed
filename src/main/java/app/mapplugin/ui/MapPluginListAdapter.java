/*
 * Feeds an expandable list with one header row per ChartBundle from the groups list, and gives
 * each header action icons that end the hosting Activity. The action icon opens a market URI for
 * type 1 bundles, or returns the bundle's download extras through setResult for type 2 bundles.
 * The delete icon is shown only for type 2 and returns a deletion request the same way. The
 * context must be an Activity, because both action handlers cast it to one. getChildrenCount
 * returns 0, so the list never shows child rows.
 */
package app.mapplugin.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.dortetia.synovia.sailtimer.R;

import java.util.HashMap;
import java.util.List;

public class MapPluginListAdapter extends BaseExpandableListAdapter {

	public Context context;
	public List<ChartBundle> groups;
	/**
	 * Child lists keyed by String; the caller fills them and this class only reads them.
	 */
	public HashMap<String, List<ChartChild>> children;

	public MapPluginListAdapter(Context context, List<ChartBundle> groups,
			HashMap<String, List<ChartChild>> children) {

		this.context = context;
		this.groups = groups;
		this.children = children;

	}

	public Object getChild(int groupPosition, int childPosititon) {
		return this.children.get(this.groups.get(groupPosition)).get(childPosititon);
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {

		final ChartChild child = (ChartChild) getChild(groupPosition, childPosition);

		// A new row is inflated only when the list offers no recycled view. A reused view keeps
		// its old text and image, so both are reset below.
		if (convertView == null) {
			convertView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.mapplugin_list_item, null);
		}

		TextView txtListChild = (TextView) convertView.findViewById(R.id.lblListItem);
		final TextView costText = (TextView) convertView.findViewById(R.id.lblListItemCost);
		final ImageView ivState = (ImageView) convertView.findViewById(R.id.imageState);

		txtListChild.setText(null);
		ivState.setImageResource(R.drawable.menuitem_checked);

		return convertView;
	}

	/**
	 * With 0 here the expandable list creates no child rows, so groups expand to nothing whatever
	 * the children map holds.
	 */
	public int getChildrenCount(int groupPosition) {

		return 0;

	}

	public Object getGroup(int groupPosition) {
		return this.groups.get(groupPosition);
	}

	public int getGroupCount() {
		return this.groups.size();
	}

	/**
	 * Group ids are plain positions, which fits hasStableIds returning false.
	 */
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		final ChartBundle bundle = this.groups.get(groupPosition);

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.mapplugin_list_group, null);
		}

		TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
		lblListHeader.setTypeface(null, Typeface.BOLD);
		lblListHeader.setText(bundle.title);

		ImageView todo = (ImageView) convertView.findViewById(R.id.ivTodo);
		// Only type 2 rows swap the action icon to the download drawable; other types keep the one
		// set in the layout.
		if (bundle.type == 2) {
			todo.setImageResource(R.drawable.common_download);
		}
		todo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {

					// Type 1 opens a market URI built from bundle.link and then finishes without
					// sending a result.
					if (bundle.type == 1) {
						// Market
						String url = "market://details?id=" + bundle.link;

						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

					}
					if (bundle.type == 2) {
						// Reuses the Intent that launched this Activity to carry the map extras
						// back. Its existing extras travel along, and keys with the same name are
						// overwritten.
						Intent intent = ((Activity) context).getIntent();
						intent.putExtra("map_download", bundle.link);
						intent.putExtra("map_id", bundle.id);
						intent.putExtra("map_copy", bundle.copy);
						intent.putExtra("map_lat", bundle.lat);
						intent.putExtra("map_lon", bundle.lon);
						intent.putExtra("map_zoom", bundle.zoom);
						// Result übergeben
						((Activity) context).setResult(Activity.RESULT_OK, intent);
					}
					// Beenden
					((Activity) context).finish();
				} catch (Exception e) {
					// Any failure here is only printed, and the Activity then stays open because
					// finish is skipped. Examples are a context that is not an Activity, or no
					// activity to handle the market URI.
					e.printStackTrace();
				}
			}
		});

		ImageView info = (ImageView) convertView.findViewById(R.id.ivInfo);
		info.setVisibility(View.GONE);
		info.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(context).setTitle("Info").setMessage("")
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}).setIcon(R.drawable.alert_dialog_icon).show();
			}
		});

		ImageView delete = (ImageView) convertView.findViewById(R.id.ivDelete);
		// Visibility is set in both branches because a recycled header view may still carry the
		// previous row's setting.
		if (bundle.type != 2) {
			delete.setVisibility(View.GONE);
		} else {
			delete.setVisibility(View.VISIBLE);
		}
		delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (bundle.type == 2) {
					Intent intent = ((Activity) context).getIntent();
					intent.putExtra("map_delete", bundle.link);
					// Here map_id carries the title, whereas the download branch puts bundle.id
					// under the same key.
					intent.putExtra("map_id", bundle.title);
					// Result übergeben
					((Activity) context).setResult(Activity.RESULT_OK, intent);
				}
				// Beenden
				((Activity) context).finish();
			}
		});

		return convertView;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
