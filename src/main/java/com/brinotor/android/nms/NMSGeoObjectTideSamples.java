/*
 * Indexed read-only access to a list of tide samples, assigned only through the private
 * setDetails. Each accessor fetches the sample at the index and returns one of its fields.
 */
package com.brinotor.android.nms;

import android.graphics.Bitmap;

import java.util.Date;
import java.util.List;

/*
 * NMSGeoObjectTideSamples
 */
public final class NMSGeoObjectTideSamples {

	/* Private Data Members */

	private List<NMSGeoObjectTideSample> details;

	/* Private Methods */

	private void setDetails(Object rawDetails) {
		// Before this runs, details is null, so getCount and every index accessor depend on it
		// having been called.
		details = (List<NMSGeoObjectTideSample>) rawDetails;
	}

	/* Public Methods */

	public Date dateForSampleAtIndex(final int index) {
		return details.get(index).getDate();
	}

	public int getCount() {
		return details.size();
	}

	public double heightForSampleAtIndex(final int index) {
		return details.get(index).getHeight();
	}

	public Bitmap iconForSampleAtIndex(final int index) {
		return details.get(index).getIcon();
	}

}
