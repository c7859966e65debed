/*
 * Bridges the public BrinotorMobileServices object to its native library. Each interface method
 * forwards to a native method and passes the inherited ref, typed as the wrapped
 * BrinotorMobileServices, so the native side knows which instance is meant. initializeWithSettings
 * reads device and display facts from the Android context and sends them down through
 * setDeviceInfo and setDisplayInfo before the native initialization call receives the settings,
 * listener and package name. Four listener fields each hold the one callback currently registered
 * with a watcher class, and the synchronized setters swap them. Screen taps are converted to
 * scrolled content coordinates before hit-testing.
 */
package com.brinotor.android.nms.core.ntv;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.brinotor.android.nms.NMSEnum;
import com.brinotor.android.nms.NMSInitializationListener;
import com.brinotor.android.nms.NMSSettings;
import com.brinotor.android.nms.BrinotorMobileServices;
import com.brinotor.android.nms.R;
import com.brinotor.android.nms.core.JNIHelper;
import com.brinotor.android.nms.core.listen.NMSLoginWatcher;
import com.brinotor.android.nms.core.listen.NMSProductWatcher;
import com.brinotor.android.nms.core.listen.NMSSearchWatcher;
import com.brinotor.android.nms.core.protocol.BrinotorMobileServicesInterface;
import com.brinotor.android.nms.model.CGPoint;
import com.brinotor.android.nms.model.CGRect;

import java.util.UUID;

public class BrinotorMobileServicesNative extends NMSDelegateObject<BrinotorMobileServices> implements BrinotorMobileServicesInterface {
    public BrinotorMobileServicesNative(BrinotorMobileServices delegate) {
        super(delegate);
    }

    /**
     * These two are instance natives for the native object's lifetime; the natives below are
     * static and take the wrapped object as an explicit argument instead.
     */
    private native long create(BrinotorMobileServices nms);
    private native void destroy(BrinotorMobileServices nms);

    private static native boolean disableDownloadAreaSelectorAndConfirm(BrinotorMobileServices nms, boolean bConfirm, int left, int bottom, int right, int top);
    private static native boolean disableGPSServices(BrinotorMobileServices nms);
    private static native boolean enableDownloadAreaSelector(BrinotorMobileServices nms);
    private static native boolean enableGPSServices(BrinotorMobileServices nms);
    private static native boolean geoObjectsAtPoint(BrinotorMobileServices nms, CGPoint firstPoint, CGPoint secondPoint);
    private static native String getLoginPageUrl();
    private static native String getUserName(BrinotorMobileServices nms);
    private static native void initializeWithSettings(BrinotorMobileServices nms, NMSSettings settings, NMSInitializationListener listener, String appName);
    private static native boolean isBrinotorUserLoggedIn(BrinotorMobileServices nms);
    private static native void logout(BrinotorMobileServices nms);

    /**
     * Unlike the other calls, performLogin takes no instance argument, so the native side receives
     * only the credentials.
     */
    private static native boolean performLogin(String username, String password);

    private static native boolean RefreshProductsList(BrinotorMobileServices nms);
    private static native boolean searchGeoObjectsByCategory(BrinotorMobileServices nms, int category);
    private static native boolean searchGeoObjectsByName(BrinotorMobileServices nms, String pattern);
    private static native void setDeviceInfo(BrinotorMobileServices nms, String deviceUDID, String systemVersion, String deviceModel, boolean isTablet);
    private static native void setDisplayInfo(BrinotorMobileServices nms, float scale, int width, int height);
    private static native boolean SetThirdPartyUserId(BrinotorMobileServices nms, String id);
    private static native boolean IsThirdPartyUserLoggedIn(BrinotorMobileServices nms);
    private static native boolean IsBrinotorLoginMode(BrinotorMobileServices nms);
    private static native void shutDown(BrinotorMobileServices nms);

    /**
     * These private wrappers fill in ref; initializeWithSettings calls them, and must do so before
     * the native initialization call.
     */
    private void setDeviceInfo(String deviceUDID, String systemVersion, String deviceModel, boolean isTablet) {
        setDeviceInfo(ref, deviceUDID, systemVersion, deviceModel, isTablet);
    }

    private void setDisplayInfo(float scale, int width, int height) {
        setDisplayInfo(ref, scale, width, height);
    }

    /**
     * Each field remembers the listener currently added to a watcher, so the matching setter can
     * remove it before adding a replacement; null means none is registered.
     */
    private BrinotorMobileServices.OnObjectsAtPointListener objectsAtPointListener;
    private BrinotorMobileServices.OnAuthenticationListener authListener;
    private BrinotorMobileServices.OnRefreshProductsListListener productListener;
    private BrinotorMobileServices.OnSearchWithStatusListListener searchListener;

    private static final String TAG = "BrinotorMobileServicesNative";

    @Override
    public <T> long create(T callee) {
        // The callee argument is ignored; the native object is always created for ref.
        return create(ref);
    }

    @Override
    public <T> void destroy(T callee) {
        destroy(ref);
    }


    @Override
    public boolean disableDownloadAreaSelectorAndConfirm(boolean bConfirm, CGRect rcArea) {
        // The rectangle is passed as getLlx, getLly, getUrx, getUry into the native left, bottom,
        // right, top slots, so these four getters must stay in the order of that signature.
        return disableDownloadAreaSelectorAndConfirm(ref, bConfirm, rcArea.getLlx(), rcArea.getLly(), rcArea.getUrx(), rcArea.getUry());
    }

    @Override
    public boolean disableGPSServices() {
        return disableGPSServices(ref);
    }

    @Override
    public boolean enableDownloadAreaSelector() {
        return enableDownloadAreaSelector(ref);
    }

    @Override
    public boolean enableGPSServices() {
        return enableGPSServices(ref);
    }

    @Override
    public boolean geoObjectsAtPoint(Point pointInScreen) {
        // Screen points are relative to the visible view, so the view's current scroll offset is
        // added to get content coordinates; for example, with the view scrolled to (100, 40), a
        // tap at (10, 20) becomes (110, 60).
        int scrollOffsetX = BrinotorMobileServices.getCurrentView().getScrollX();
        int scrollOffsetY = BrinotorMobileServices.getCurrentView().getScrollY();

        CGPoint contentPoint = CGPoint.CGPointMake(scrollOffsetX + pointInScreen.x, scrollOffsetY + pointInScreen.y);

        // The same content point is passed as both the first and the second point argument.
        return geoObjectsAtPoint(ref, contentPoint, contentPoint);
    }

    @Override
    public String getLoginUrl() {
        return getLoginPageUrl();
    }

    @Override
    public String getUserName() {
        return getUserName(ref);
    }

    @Override
    public void initializeWithSettings(NMSSettings settings, NMSInitializationListener listener) {
        Context context = JNIHelper.getContext();

        // A new random UUID is generated on every call, so the identifier sent to the native side
        // differs between initializations and between runs.
        String deviceUDID = UUID.randomUUID().toString();

        String systemVersion = Build.VERSION.RELEASE; // ex: "4.1.1"
        String deviceModel = Build.MODEL; //ex: "Nexus 7"

        // The tablet flag comes from the isTablet boolean resource, so it follows whichever
        // resource qualifier Android selects for the device.
        boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);
        setDeviceInfo(deviceUDID, systemVersion, deviceModel, isTablet);

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Density is the DisplayMetrics scale factor, and width and height are in physical pixels
        // for the current configuration.
        setDisplayInfo(displayMetrics.density, displayMetrics.widthPixels, displayMetrics.heightPixels);

        String appName = context.getPackageName();

        Log.i(TAG, "systemVersion:" + systemVersion);
        Log.i(TAG, "deviceModel:" + deviceModel);
        Log.i(TAG, "isTablet:" + (isTablet ? "true" : "false"));
        Log.i(TAG, "appName:" + appName);

        // This runs last so that the native initialization sees the device and display info
        // already set above; the package name serves as the application name.
        initializeWithSettings(ref, settings, listener, appName);
    }

    @Override
    public boolean isBrinotorLoginMode() {
        return IsBrinotorLoginMode(ref);
    }

    @Override
    public boolean isBrinotorUserLoggedIn() {
        return isBrinotorUserLoggedIn(ref);
    }

    @Override
    public boolean isThirdPartyUserLoggedIn() {
        return IsThirdPartyUserLoggedIn(ref);
    }

    @Override
    public boolean login(String username, String password) {
        return performLogin(username, password);
    }

    @Override
    public void logout() {
        logout(ref);
    }

    @Override
    public boolean refreshProductsList() {
        return RefreshProductsList(ref);
    }

    @Override
    public boolean searchGeoObjectsByCategory(NMSEnum.NMSSearchCategory category) {
        // The category crosses to native code as its enum ordinal, so reordering or inserting
        // constants in NMSSearchCategory changes the integer sent; for example, the third constant
        // sends 2.
        return searchGeoObjectsByCategory(ref, category.ordinal());
    }

    @Override
    public boolean searchGeoObjectsByName(String pattern) {
        return searchGeoObjectsByName(ref, pattern);
    }

    /**
     * The setter is synchronized so that two threads replacing the listener cannot both remove the
     * same old one or leave two registered; passing null only unregisters the current listener.
     */
    @Override
    public synchronized void setOnAuthentication(BrinotorMobileServices.OnAuthenticationListener newListener) {
        if (authListener != null)
            NMSLoginWatcher.removeListener(authListener);

        authListener = newListener;

        if (authListener != null)
            NMSLoginWatcher.addListener(authListener);
    }

    /**
     * This listener shares NMSSearchWatcher with setOnSearchWithStatus but keeps its own field, so
     * replacing one of these listeners never removes the other.
     */
    @Override
    public synchronized void setOnObjectsAtPoint(BrinotorMobileServices.OnObjectsAtPointListener newListener) {
        if (objectsAtPointListener != null)
            NMSSearchWatcher.removeListener(objectsAtPointListener);

        objectsAtPointListener = newListener;

        if (objectsAtPointListener != null)
            NMSSearchWatcher.addListener(objectsAtPointListener);
    }

    @Override
    public synchronized void setOnRefreshProducts(BrinotorMobileServices.OnRefreshProductsListListener newListener) {
        if (productListener != null)
            NMSProductWatcher.removeListener(productListener);

        productListener = newListener;

        if (productListener != null)
            NMSProductWatcher.addListener(productListener);
    }

    @Override
    public synchronized void setOnSearchWithStatus(BrinotorMobileServices.OnSearchWithStatusListListener newListener) {
        if (searchListener != null)
            NMSSearchWatcher.removeListener(searchListener);

        searchListener = newListener;

        if (searchListener != null)
            NMSSearchWatcher.addListener(searchListener);
    }

    @Override
    public boolean setThirdPartyUserId(String id) {
        return SetThirdPartyUserId(ref, id);
    }

    @Override
    public void shutDown() {
        shutDown(ref);
    }

}
