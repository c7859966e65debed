/*
 * Tide geo object holding a prediction date. destroy and loadDetails are native, while create is
 * written in Java.
 */
package com.brinotor.android.nms;

import java.util.Date;

/*
 * NMSGeoObjectTide
 */
public final class NMSGeoObjectTide extends NMSGeoObject {

	/* Private Data Members */

	private Date predictionDate;

	/* Public Methods */

	public Date getPredictionDate() {
		return predictionDate;
	}

	public void setPredictionDate(Date predictionDate) {
		this.predictionDate = predictionDate;
	}

	/* Public */

	@Override
	public long create() {
		// No native object is created here; the result is always 0.
		return 0;
	}

	@Override
	public native void destroy();

	@Override
	public native void loadDetails();

}
