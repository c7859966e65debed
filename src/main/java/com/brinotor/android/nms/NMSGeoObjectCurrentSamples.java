/*
 * Read-only indexed view over a list of current samples. The list is set only through the private
 * setDetails, and each accessor returns one field of the sample at the given index.
 */
package com.brinotor.android.nms;

import android.graphics.Bitmap;

import java.util.Date;
import java.util.List;

/*
 * NMSGeoObjectCurrentSamples
 */
public final class NMSGeoObjectCurrentSamples {

	/* Private Data Members */

	private List<NMSGeoObjectCurrentSample> details;

	/* Private Methods */

	private void setDetails(Object rawDetails) {
		// Until this runs, details is null; an index out of range throws from List.get.
		details = (List<NMSGeoObjectCurrentSample>) rawDetails;
	}

	/* Public Methods */

	public Date dateForSampleAtIndex(int index) {
		return details.get(index).getDate();
	}

	public int getCount() {
		return details.size();
	}

	public double getDirectionForSampleAtIndex(int index) {
		return details.get(index).getDirection();
	}

	public Bitmap getIconForSampleAtIndex(int index) {
		return details.get(index).getIcon();
	}

	public double getSpeedForSampleAtIndex(int index) {
		return details.get(index).getSpeed();
	}

}
