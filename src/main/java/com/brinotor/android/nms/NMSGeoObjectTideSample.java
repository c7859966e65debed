/*
 * Mutable holder for one tide sample's date, height and icon. Its constructors are private, so
 * outside code cannot call new on it. The public setters can change each field afterwards.
 */
package com.brinotor.android.nms;

import android.graphics.Bitmap;

import java.util.Date;

/*
 * NMSGeoObjectTideSample
 */
public final class NMSGeoObjectTideSample {

	/* Private Data Members */

	private Date date;
	private double height;
	private Bitmap icon;

	/* Private Constructors */

	private NMSGeoObjectTideSample() {
		super();
	}

	private NMSGeoObjectTideSample(Date date, double height, Bitmap icon) {
		super();
		this.date = date;
		this.height = height;
		this.icon = icon;
	}

	/* Public Methods */

	public Date getDate() {
		return date;
	}

	public double getHeight() {
		return height;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public void setDate(final Date date) {
		this.date = date;
	}

	public void setHeight(final double height) {
		this.height = height;
	}

	public void setIcon(final Bitmap icon) {
		this.icon = icon;
	}

}
