/*
 * Declares the SDK's operations, from setup and shutdown through sign-in, GPS, download area
 * selection, product refresh and geo object search. BrinotorMobileServices hands each of its
 * static calls to one implementation of this interface.
 */
package com.brinotor.android.nms.core.protocol;

import android.graphics.Point;

import com.brinotor.android.nms.BrinotorMobileServices;
import com.brinotor.android.nms.NMSEnum;
import com.brinotor.android.nms.NMSInitializationListener;
import com.brinotor.android.nms.NMSSettings;
import com.brinotor.android.nms.model.CGRect;

/**
 * What BrinotorMobileServices forwards its static calls to.
 */
public interface BrinotorMobileServicesInterface {
    boolean disableDownloadAreaSelectorAndConfirm(boolean bConfirm, CGRect rcArea);
    boolean disableGPSServices();
    boolean enableDownloadAreaSelector();
    boolean enableGPSServices();
    /**
     * Many operations return a boolean instead of throwing; the interface leaves what false means
     * to the implementation.
     */
    boolean geoObjectsAtPoint(Point pointInScreen);
    String getLoginUrl();
    String getUserName();
    /**
     * Returns nothing and reports the outcome later through the listener's onSuccess or onError.
     */
    void initializeWithSettings(NMSSettings settings, NMSInitializationListener listener);
    boolean isBrinotorLoginMode();
    boolean isBrinotorUserLoggedIn();
    boolean isThirdPartyUserLoggedIn();
    boolean login(String username, String password);
    void logout();
    boolean refreshProductsList();
    boolean searchGeoObjectsByCategory(NMSEnum.NMSSearchCategory category);
    boolean searchGeoObjectsByName(String pattern);
    /**
     * The setOn methods register the callbacks through which later results reach the caller.
     */
    void setOnAuthentication(BrinotorMobileServices.OnAuthenticationListener listener);
    void setOnObjectsAtPoint(BrinotorMobileServices.OnObjectsAtPointListener listener);
    void setOnRefreshProducts(BrinotorMobileServices.OnRefreshProductsListListener listener);
    void setOnSearchWithStatus(BrinotorMobileServices.OnSearchWithStatusListListener listener);
    boolean setThirdPartyUserId(String id);
    void shutDown();
}
