/*
 * Geo object exposing an image through a getter, with no setter here. Creation, destruction and
 * detail loading are native.
 */
package com.brinotor.android.nms;

import android.graphics.Bitmap;

/*
 * NMSGeoObjectPP
 */
public final class NMSGeoObjectPP extends NMSGeoObject {

	/* Private Data Members */

	private Bitmap image;

	/* Public Methods */

	public Bitmap getImage() {
		return image;
	}

	/* Public */

	@Override
	public native long create();

	@Override
	public native void destroy();

	@Override
	public native void loadDetails();

}
