/*
 * Groups the SDK's enumerations as nested types of a class that has no instances. Each enum lists
 * the choices for one setting or status, such as units, GPS mode, map mode or the stages of a
 * search.
 */
package com.brinotor.android.nms;

/**
 * The enumerations of the SDK. The native side and NMSMapSettings pass them by ordinal, so the
 * constants keep the order of those codes.
 */
public final class NMSEnum {

    /**
     * Private so the class serves only as a holder for its enums.
     */
    private NMSEnum() { }

    /**
     * Low has ordinal 0 and the values rise from there, so reordering these constants would change
     * the code the native side receives.
     */
    public enum NMSDepthContoursDensity {
        NMSDepthContoursDensityLow, NMSDepthContoursDensityMedium, NMSDepthContoursDensityHigh, NMSDepthContoursDensityVeryHigh
    }

    public enum NMSDepthUnit {
        NMSDepthUnitMeters, NMSDepthUnitFeet, NMSDepthUnitFathoms
    }

    public enum NMSDistanceUnit {
        NMSDistanceUnitKilometers, NMSDistanceUnitNauticalMiles, NMSDistanceUnitStatuteMiles
    }

    public enum NMSFrameworkMode {
        NMSFrameworkModeProduction
    }

    public enum NMSGeoObjectSearchStatus {
        NMSGeoObjectSearchStart, NMSGeoObjectSearchInProgress, NMSGeoObjectSearchEnd
    }

    public enum NMSGPSMode {
        NMSGPSModeUnlinked, NMSGPSModeNorthUp, NMSGPSModeCompass, NMSGPSModeCourseUp, NMSGPSModeCourseUpUnlinked
    }

    public enum NMSLanguage {
        NMSLanguageEnglish
    }

    public enum NMSMapMode {
        NMSMapModeDefault, NMSMapModeSonarCharts
    }

    public enum NMSMapSettingsType {
        NMSMapSettingsTypeStandard, NMSMapSettingsTypeAdvanced
    }

    public enum NMSSearchCategory {
        NMSSearchCategoryTide, NMSSearchCategoryCurrent
    }

    public enum NMSSpeedUnit {
        NMSSpeedUnitKnots, NMSSpeedUnitMPH, NMSSpeedUnitKPH
    }
}
