/*
 * Geo object for current data that carries a prediction date set from Java. Creation, destruction
 * and detail loading are native methods.
 */
package com.brinotor.android.nms;

import java.util.Date;

/*************************************************************************
 * NMSGeoObjectCurrent
 */
public final class NMSGeoObjectCurrent extends NMSGeoObject {

	/* Private Data Members */

	private Date predictionDate;

	/* Public Methods */

	public Date getPredictionDate() {
		return predictionDate;
	}

	public void setPredictionDate(final Date predictionDate) {
		this.predictionDate = predictionDate;
	}

	/* Public */

	@Override
	public native long create();

	@Override
	public native void destroy();

	@Override
	public native void loadDetails();

}
