/*
 * Sorts ChartMeta entries ascending by order; orders 3 and 5 compare as -2, so 3 sorts first.
 */
package app.chart;

import java.util.Comparator;

public class TileOrderComparator implements Comparator {
	@Override
	public int compare(Object arg0, Object arg1) {
		return ((ChartDatabase.ChartMeta) arg0).order - ((ChartDatabase.ChartMeta) arg1).order;
	}

	public TileOrderComparator(ChartDatabase database) {
	}
}
