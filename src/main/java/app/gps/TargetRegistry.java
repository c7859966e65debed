/*
 * Keeps the app's targets in static collections shared across threads; several of them order the
 * same OverlayItem objects in different ways. addTarget and removeTarget change the targets map on
 * the UI thread through the SynoVia activity and refresh the display afterwards. selectedTarget
 * holds the target currently chosen.
 */
package app.gps;

import android.content.Context;

import de.dortetia.synovia.SynoVia;

import java.util.Comparator;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;

import app.track.NamedDistance;
import app.track.OverlayItem;

public class TargetRegistry {

	/**
	 * Sorts by value, largest first. The comparator never returns 0, so items with equal values
	 * are all kept as separate entries.
	 */
	public static ConcurrentSkipListSet<OverlayItem> targetsByDistance = new ConcurrentSkipListSet<OverlayItem>(new Comparator<OverlayItem>() {
		@Override
		public int compare(OverlayItem first, OverlayItem second) {
			return second.value>first.value?1:-1;
		}
	});
	
	public static ConcurrentSkipListMap<Integer,OverlayItem> targetsById = new ConcurrentSkipListMap<Integer, OverlayItem>();
	public static ConcurrentSkipListMap<String,OverlayItem> targetsByName = new ConcurrentSkipListMap<String, OverlayItem>();
	public static ConcurrentSkipListMap<NamedDistance, OverlayItem> targets = new ConcurrentSkipListMap<NamedDistance, OverlayItem>();
	/**
	 * The same ordering reversed, smallest value first, with ties also kept.
	 */
	public static TreeSet<OverlayItem> targetsByDistanceReverse = new TreeSet<OverlayItem>(new Comparator<OverlayItem>() {
		@Override
		public int compare(OverlayItem first, OverlayItem second) {
			return second.value<first.value?1:-1;
		}
	});
	public static OverlayItem selectedTarget = null;
	/**
	 * targetsByName is updated at once on the caller's thread, targets only later on the UI
	 * thread. ctx must be an SynoVia.
	 */
	public static void addTarget(Context ctx, String name, final OverlayItem target) {
		targetsByName.put(name, target);
		((SynoVia)ctx).runOnUiThread(new Runnable() { 
			@Override
			public void run()  { 
				targets.put(new NamedDistance(target.label, target.value, 1), target);
		        SynoVia.refreshDisplay();
			}
		});
		
	}


	/**
	 * A null name clears targetsByName, targetsById and targets at once on the calling thread,
	 * leaving the two distance sets and selectedTarget as they are. A name removes only the first
	 * targets key with that name, on the UI thread, and clears selectedTarget if it has that
	 * label.
	 */
	public static void removeTarget(Context ctx, final String name) {
		if (name==null) {
			targetsByName.clear();
			targetsById.clear();
			targets.clear();
		}
		else {
			((SynoVia)ctx).runOnUiThread(new Runnable() { 
				@Override
				public void run() {
					if (selectedTarget!=null && name.equals(selectedTarget.label))
						selectedTarget = null;
					for(NamedDistance k : targets.keySet()) {
						if (k.name.equals(name)) {
							targets.remove(k);
							break;
						}
					}
			        SynoVia.refreshDisplay();
				}
			});
		}
	}

}
