/*
 * Immutable record of a native error: a numeric code and three texts, set once in the constructor
 * and read through getters.
 */
package com.brinotor.android.nms.core;

/**
 * An error reported by the native side, e.g. to NMSInitializationListener.onError().
 */
public class NSError {

    private final int errorCode;
    private final String errorDescription;
    private final String errorFailureReason;
    private final String errorRecoverySuggestion;

    /**
     * The strings are stored as given, without checks, so any of them may be null.
     */
    public NSError(int errorCode, String errorDescription, String errorFailureReason, String errorRecoverySuggestion) {
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
        this.errorFailureReason = errorFailureReason;
        this.errorRecoverySuggestion = errorRecoverySuggestion;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public String getErrorFailureReason() {
        return errorFailureReason;
    }

    public String getErrorRecoverySuggestion() {
        return errorRecoverySuggestion;
    }
}
