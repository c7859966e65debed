/*
 * Mutable holder for one current sample: its date, speed, direction and icon. Both constructors
 * are private, so no code outside this class can call new on it. Any field can be changed
 * afterwards through the public setters.
 */
package com.brinotor.android.nms;

import android.graphics.Bitmap;

import java.util.Date;

/*
 * NMSGeoObjectCurrentSample
 */
public final class NMSGeoObjectCurrentSample {

	/* Private Data Members */

	private Date date;
	private double direction;
	private Bitmap icon;
	private double speed;

	/* Private Constructors */

	private NMSGeoObjectCurrentSample() {
		super();
	}

	/**
	 * The arguments come in the order speed, then direction, which is not the order of the fields.
	 */
	private NMSGeoObjectCurrentSample(
			Date date,
			double speed,
			double direction,
			Bitmap icon) {
		super();
		this.date = date;
		this.speed = speed;
		this.direction = direction;
		this.icon = icon;
	}

	/* Public Methods */

	public Date getDate() {
		return date;
	}

	public double getDirection() {
		return direction;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public double getSpeed() {
		return speed;
	}

	public void setDate(final Date date) {
		this.date = date;
	}

	public void setDirection(final double direction) {
		this.direction = direction;
	}

	public void setIcon(final Bitmap icon) {
		this.icon = icon;
	}

	public void setSpeed(final double speed) {
		this.speed = speed;
	}

}
