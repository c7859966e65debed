package app.ui;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import app.geo.BitmapCache;

/**
 * Gallery adapter over the waypoint icons of a BitmapCache, in the cache's key order (the order
 * that BitmapCache.keyIndex counts in). The icon at selectedIndex is highlighted.
 */
public class PositionFragment extends BaseAdapter {
	public final BitmapCache cache;
	/** The icon paths, index for index with the gallery. */
	public final String[] datums;
	public int selectedIndex = -1;

	public PositionFragment(BitmapCache cache) {
		this.cache = cache;
		synchronized (cache) {
			datums = cache.keySet().toArray(new String[0]);
		}
	}

	@Override
	public int getCount() {
		return datums.length;
	}

	@Override
	public Object getItem(int position) {
		return datums[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(parent.getContext());
		view.setImageBitmap(cache.getBitmap(datums[position]));
		view.setLayoutParams(new Gallery.LayoutParams(64, 64));
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		view.setBackgroundColor(position == selectedIndex ? Color.rgb(255, 160, 0) : Color.TRANSPARENT);
		return view;
	}
}
