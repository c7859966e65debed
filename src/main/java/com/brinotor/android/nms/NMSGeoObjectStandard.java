package com.brinotor.android.nms;

/*
 * NMSGeoObjectStandard: a chart object with no kind of its own (not a tide or current station)
 */
public final class NMSGeoObjectStandard extends NMSGeoObject {

	/* Public */

	@Override
	public native long create();

	@Override
	public native void destroy();

	@Override
	public native void loadDetails();

}
