package com.brinotor.android.nms;

import com.brinotor.android.nms.core.NSError;

/**
 * Told the outcome of BrinotorMobileServices.initializeWithSettings().
 */
public interface NMSInitializationListener {

    void onSuccess();

    void onError(NSError error);
}
