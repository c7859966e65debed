/*
 * Adds setters on top of a copy of an existing NMSMapSettings, so edits apply to a separate
 * instance and leave the object they were read from unchanged. The enum setters store the enum's
 * ordinal into the same int code fields the base getters switch on. A value therefore reads back
 * as the same constant only when its ordinal equals the code that getter maps to it. The numeric
 * setters store values as given.
 */
package com.brinotor.android.nms;

/**
 * The editable subclass of the NMSMapSettings class.
 * The only difference here is the setters that are accessible.
 */
@SuppressWarnings("JavadocReference")
public final class NMSMapSettingsEdit extends NMSMapSettings {

    /**
     * The original must be non-null. It is also the only source of the private min/max bounds,
     * since this class offers no setters for them.
     */
    public NMSMapSettingsEdit(NMSMapSettings original) {
        super(original);
    }

    public void setDepthAreas(int depthAreas) {
        this.depthAreas = depthAreas;
    }

    public void setDepthContours(int depthContours) {
        this.depthContours = depthContours;
    }

    public void setDepthContoursAll(boolean depthContoursAll) {
        this.depthContoursAll = depthContoursAll;
    }

    /**
     * Passing null throws NullPointerException from ordinal(), and the field keeps its previous
     * value.
     */
    public void setDepthContoursDensity(NMSEnum.NMSDepthContoursDensity density) {
        this.depthContoursDensityInt = density.ordinal();
    }

    public void setDepthUnit(NMSEnum.NMSDepthUnit depthUnit) {
        this.depthUnitInt = depthUnit.ordinal();
    }

    public void setDistanceUnit(NMSEnum.NMSDistanceUnit distanceUnit) {
        this.distanceUnitInt = distanceUnit.ordinal();
    }

    public void setEasyViewEnabled(boolean easyViewEnabled) {
        this.easyViewEnabled = easyViewEnabled;
    }

    /**
     * Stored without checking against the lower-range bounds or against fishingAreaRangeUpper, so
     * a lower above the upper is accepted.
     */
    public void setFishingAreaRangeLower(int fishingAreaRangeLower) {
        this.fishingAreaRangeLower = fishingAreaRangeLower;
    }

    public void setFishingAreaRangeUpper(int fishingAreaRangeUpper) {
        this.fishingAreaRangeUpper = fishingAreaRangeUpper;
    }

    public void setFishingModeEnabled(boolean fishingModeEnabled) {
        this.fishingModeEnabled = fishingModeEnabled;
    }

    public void setMapMode(NMSEnum.NMSMapMode mapMode) {
        this.mapModeInt = mapMode.ordinal();
    }

    public void setPoolWaterLevel(int poolWaterLevel) {
        this.poolWaterLevel = poolWaterLevel;
    }

    public void setSeabedAreaEnabled(boolean seabedAreaEnabled) {
        this.seabedAreaEnabled = seabedAreaEnabled;
    }

    public void setShallowDepthLimit(int shallowDepthLimit) {
        this.shallowDepthLimit = shallowDepthLimit;
    }

    public void setSpeedUnit(NMSEnum.NMSSpeedUnit speedUnit) {
        this.speedUnitInt = speedUnit.ordinal();
    }
}
