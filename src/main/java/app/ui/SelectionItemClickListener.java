/*
 * Stores the tapped row's position as the PositionFragment's selected index and asks it to redraw
 * through its notifyDataSetChanged.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

public class SelectionItemClickListener implements AdapterView.OnItemClickListener
{
	public final PositionFragment adapter;
	public SelectionItemClickListener(PositionFragment adapter)
	{
		this.adapter = adapter;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		adapter.selectedIndex = position;
		adapter.notifyDataSetChanged();
	}
}
