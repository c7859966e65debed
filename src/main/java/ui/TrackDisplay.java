package ui;

/**
 * How imported areas are shown: the area type (the track state) that an area file opened from
 * outside gets, the first of the types that the area import offers.
 */
public class TrackDisplay {
	public static final int defaultStyle = 2;
}
