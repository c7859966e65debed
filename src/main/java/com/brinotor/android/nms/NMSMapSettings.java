/*
 * Holds map display settings as raw int codes, flags and numeric levels. The enum getters
 * translate each int code into an NMSEnum value through a switch, and every unmatched code falls
 * back to a fixed default. The copy constructor duplicates every field, including the private
 * min/max bounds, and NMSMapSettingsEdit starts from that copy. Public fields can be written
 * directly, but within this class the private bounds are assigned only by the copy constructor.
 */
package com.brinotor.android.nms;

@SuppressWarnings("JavadocReference")
public class NMSMapSettings {

    /**
     * Code read by getType: 0 gives the standard type and any other value, negatives included,
     * gives the advanced type.
     */
    public int mapTypeInt;

    /**
     * Code read by getMapMode: only 1 selects sonar charts, and every other value selects the
     * default mode.
     */
    public int mapModeInt;

    /**
     * Code read by getDepthUnit: 1 is feet, 2 is fathoms, anything else is meters.
     */
    public int depthUnitInt;

    /**
     * Code read by getSpeedUnit: 1 is MPH, 2 is KPH, anything else is knots.
     */
    public int speedUnitInt;

    /**
     * Code read by getDistanceUnit: 1 is nautical miles, 2 is statute miles, anything else is
     * kilometers.
     */
    public int distanceUnitInt;

    /**
     * Code read by getDepthContoursDensity: 0 low, 1 medium, 2 high, and any other value very
     * high.
     */
    public int depthContoursDensityInt;

    public boolean easyViewEnabled;

    public int depthContours;

    /**
     * Bounds that go with depthContours. No setter exists for them, so they hold only what the
     * copy constructor brought over, or 0.
     */
    private int depthContoursMin;
    private int depthContoursMax;

    public boolean depthContoursAll;

    public int depthAreas;

    private int depthAreasMin;
    private int depthAreasMax;

    public int poolWaterLevel;

    private int poolWaterLevelMin;
    private int poolWaterLevelMax;

    public int shallowDepthLimit;

    private int shallowDepthLimitMin;
    private int shallowDepthLimitMax;

    public boolean seabedAreaEnabled;

    public boolean fishingModeEnabled;

    public int fishingAreaRangeLower;

    private int fishingAreaRangeLowerMin;
    private int fishingAreaRangeLowerMax;

    public int fishingAreaRangeUpper;

    private int fishingAreaRangeUpperMin;
    private int fishingAreaRangeUpperMax;

    /**
     * Leaves every int at 0 and every flag false. The getters then report the standard type,
     * default mode, meters, knots, kilometers and low contour density.
     */
    public NMSMapSettings() {}

    /**
     * Copies field by field, so a null original throws NullPointerException. A field added to the
     * class must also be copied here, or copies and edit objects silently reset it to its default.
     */
    public NMSMapSettings(NMSMapSettings original) {
        mapTypeInt = original.mapTypeInt;
        mapModeInt = original.mapModeInt;
        depthUnitInt = original.depthUnitInt;
        speedUnitInt = original.speedUnitInt;
        distanceUnitInt = original.distanceUnitInt;
        depthContoursDensityInt = original.depthContoursDensityInt;
        easyViewEnabled = original.easyViewEnabled;

        depthContours = original.depthContours;
        depthContoursMin = original.depthContoursMin;
        depthContoursMax = original.depthContoursMax;

        depthContoursAll = original.depthContoursAll;

        depthAreas = original.depthAreas;
        depthAreasMin = original.depthAreasMin;
        depthAreasMax = original.depthAreasMax;

        poolWaterLevel = original.poolWaterLevel;
        poolWaterLevelMin = original.poolWaterLevelMin;
        poolWaterLevelMax = original.poolWaterLevelMax;

        shallowDepthLimit = original.shallowDepthLimit;
        shallowDepthLimitMin = original.shallowDepthLimitMin;
        shallowDepthLimitMax = original.shallowDepthLimitMax;

        seabedAreaEnabled = original.seabedAreaEnabled;

        fishingModeEnabled = original.fishingModeEnabled;

        fishingAreaRangeLower = original.fishingAreaRangeLower;
        fishingAreaRangeLowerMin = original.fishingAreaRangeLowerMin;
        fishingAreaRangeLowerMax = original.fishingAreaRangeLowerMax;

        fishingAreaRangeUpper = original.fishingAreaRangeUpper;
        fishingAreaRangeUpperMin = original.fishingAreaRangeUpperMin;
        fishingAreaRangeUpperMax = original.fishingAreaRangeUpperMax;
    }

    /**
     * Same result as the no-arg constructor: a new instance holding all-default values.
     */
    public static NMSMapSettings mapSettings() {
        return new NMSMapSettings();
    }

    public int getDepthAreas() {
        return depthAreas;
    }

    public int getDepthAreasMax() {
        return depthAreasMax;
    }

    public int getDepthAreasMin() {
        return depthAreasMin;
    }

    public int getDepthContours() {
        return depthContours;
    }

    /**
     * A value outside 0–2 is not rejected. For example 2 gives High, while 7 or -1 both give
     * VeryHigh.
     */
    public NMSEnum.NMSDepthContoursDensity getDepthContoursDensity() {
        switch (depthContoursDensityInt) {
            case 0:
                return NMSEnum.NMSDepthContoursDensity.NMSDepthContoursDensityLow;
            case 1:
                return NMSEnum.NMSDepthContoursDensity.NMSDepthContoursDensityMedium;
            case 2:
                return NMSEnum.NMSDepthContoursDensity.NMSDepthContoursDensityHigh;
            default:
                return NMSEnum.NMSDepthContoursDensity.NMSDepthContoursDensityVeryHigh;
        }
    }

    public int getDepthContoursMax() {
        return depthContoursMax;
    }

    public int getDepthContoursMin() {
        return depthContoursMin;
    }

    /**
     * A code of 0 and an unknown code such as 5 both resolve to meters, so the two cannot be told
     * apart through this getter.
     */
    public NMSEnum.NMSDepthUnit getDepthUnit() {
        switch (depthUnitInt) {
            case 1:
                return NMSEnum.NMSDepthUnit.NMSDepthUnitFeet;
            case 2:
                return NMSEnum.NMSDepthUnit.NMSDepthUnitFathoms;
            default:
                return NMSEnum.NMSDepthUnit.NMSDepthUnitMeters;
        }
    }

    public NMSEnum.NMSDistanceUnit getDistanceUnit() {
        switch (distanceUnitInt) {
            case 1:
                return NMSEnum.NMSDistanceUnit.NMSDistanceUnitNauticalMiles;
            case 2:
                return NMSEnum.NMSDistanceUnit.NMSDistanceUnitStatuteMiles;
            default:
                return NMSEnum.NMSDistanceUnit.NMSDistanceUnitKilometers;
        }
    }

    public int getFishingAreaRangeLower() {
        return fishingAreaRangeLower;
    }

    public int getFishingAreaRangeLowerMax() {
        return fishingAreaRangeLowerMax;
    }

    public int getFishingAreaRangeLowerMin() {
        return fishingAreaRangeLowerMin;
    }

    public int getFishingAreaRangeUpper() {
        return fishingAreaRangeUpper;
    }

    public int getFishingAreaRangeUpperMax() {
        return fishingAreaRangeUpperMax;
    }

    public int getFishingAreaRangeUpperMin() {
        return fishingAreaRangeUpperMin;
    }

    /**
     * A code of 0 and a code of 2 both give the default mode here.
     */
    public NMSEnum.NMSMapMode getMapMode() {
        switch (mapModeInt) {
            case 1:
                return NMSEnum.NMSMapMode.NMSMapModeSonarCharts;
            default:
                return NMSEnum.NMSMapMode.NMSMapModeDefault;
        }
    }

    public int getPoolWaterLevel() {
        return poolWaterLevel;
    }

    public int getPoolWaterLevelMax() {
        return poolWaterLevelMax;
    }

    public int getPoolWaterLevelMin() {
        return poolWaterLevelMin;
    }

    public int getShallowDepthLimit() {
        return shallowDepthLimit;
    }

    public int getShallowDepthLimitMax() {
        return shallowDepthLimitMax;
    }

    public int getShallowDepthLimitMin() {
        return shallowDepthLimitMin;
    }

    public NMSEnum.NMSSpeedUnit getSpeedUnit() {
        switch (speedUnitInt) {
            case 1:
                return NMSEnum.NMSSpeedUnit.NMSSpeedUnitMPH;
            case 2:
                return NMSEnum.NMSSpeedUnit.NMSSpeedUnitKPH;
            default:
                return NMSEnum.NMSSpeedUnit.NMSSpeedUnitKnots;
        }
    }

    /**
     * Only an exact 0 means standard, so a code of 1 or 3 both report advanced.
     */
    public NMSEnum.NMSMapSettingsType getType() {
        switch (mapTypeInt) {
            case 0:
                return NMSEnum.NMSMapSettingsType.NMSMapSettingsTypeStandard;
            default:
                return NMSEnum.NMSMapSettingsType.NMSMapSettingsTypeAdvanced;
        }
    }

    public boolean isDepthContoursAll() {
        return depthContoursAll;
    }

    public boolean isEasyViewEnabled() {
        return easyViewEnabled;
    }

    public boolean isFishingModeEnabled() {
        return fishingModeEnabled;
    }

    public boolean isSeabedAreaEnabled() {
        return seabedAreaEnabled;
    }

}
