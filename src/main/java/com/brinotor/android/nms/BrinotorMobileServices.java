package com.brinotor.android.nms;

import android.graphics.Point;

import com.brinotor.android.nms.core.JNIHelper;
import com.brinotor.android.nms.core.NMSMap;
import com.brinotor.android.nms.core.listen.NMSWatcher;
import com.brinotor.android.nms.core.protocol.BrinotorMobileServicesInterface;

import java.util.List;

/** Static entry point of the mobile services. All calls are forwarded to the
 * implementation obtained from NMSMap.impl() when the class is loaded. */
public final class BrinotorMobileServices 
{
	/**
	 * The implementation that every static method forwards to. It is set once, in the static
	 * initializer, before the instance is published.
	 */
	private BrinotorMobileServicesInterface implementation;
	/**
	 * Read by disableDownloadAreaSelectorAndConfirm(), which returns false while it is null.
	 * Nothing in this class assigns it.
	 */
	private static NMSMapView mCurrentMapView;

	
	/** Interface for authentication callback, see setOnAuthentication() */
	public interface OnAuthenticationListener extends NMSWatcher.NMSAbstractListener
	{
		/** Called when the authentication status changes
		 * @param status - the new status */
		void onStatusChanged(String status);
	}
	
	/** Interface for the call back with a refreshed product list */
	public interface OnRefreshProductsListListener extends NMSWatcher.NMSAbstractListener
	{
		/** Received a new product list
		 * @param productList the new list */
		void onRefresh(List<NMSBrinotorProduct> productList);
	}
	
	/** Call back for search results */
	public interface OnSearchWithStatusListListener extends NMSWatcher.NMSAbstractListener
	{
		/** A search returned a status and a list of GeoObjects
		 * @param status
		 * @param geoObjects the geo objects found */
		void onSearchWithStatus(NMSEnum.NMSGeoObjectSearchStatus status, List<NMSGeoObject> geoObjects);
	}
	
	/** Call back for geoObjectsAtPoint() */
	public interface OnObjectsAtPointListener extends NMSWatcher.NMSAbstractListener
	{
		/** Call back for geoObjectsAtPoint() */
		void objectsAtPoint(List<NMSGeoObject> geoObjects);
	}
	
	
	/**
	 * Non-null once class initialization finishes, so the static methods use it without a null
	 * check.
	 */
	private static BrinotorMobileServices instance;

	static {
		// The singleton is published only after its implementation is set
		BrinotorMobileServices services = new BrinotorMobileServices();
		// The new instance goes to NMSMap.impl() before its implementation field is assigned, so
		// during that call the field is still null.
		services.implementation = (BrinotorMobileServicesInterface) NMSMap.impl(services);
		instance = services;
	}

	
	/** Disables the download area selector of the current map view, passing its selected rect.
	 * @return false if there is no current map view
	 * <p>See also: enableDownloadAreaSelector() */	
	static public boolean disableDownloadAreaSelectorAndConfirm(boolean confirm)
	{
		// Only the current view's selector is used
		NMSMapView selectorView = mCurrentMapView;
		// With no current view there is no selected rect to pass on, so the implementation is not
		// called.
		if ( selectorView == null ) return false;
		
		// The rect comes from the local copy, so a change to mCurrentMapView after the null check
		// cannot turn this into a null dereference.
		return instance.implementation.disableDownloadAreaSelectorAndConfirm(confirm, selectorView.getSelectedRect() );
	}

	/** Disables the GPS services.
	 * <p>See also: enableGPSServices() */	
	static public boolean disableGPSServices() {return instance.implementation.disableGPSServices();}
	
	
	/** Enables the download area selector.
	 * <p>See also: disableDownloadAreaSelectorAndConfirm() */
	static public boolean enableDownloadAreaSelector() {return instance.implementation.enableDownloadAreaSelector();}
	
	/** Enables the GPS services.
	 * <p>See also: disableGPSServices() */
	static public boolean enableGPSServices() {return instance.implementation.enableGPSServices();}
	
	/** Requests the geo objects at the given <b>point</b>. The result is delivered
	 * to the listener set with setOnObjectsAtPoint(). */
	static public boolean geoObjectsAtPoint(Point point) {return instance.implementation.geoObjectsAtPoint(point);}
	
	/** Gets the current active map view */	
	public static NMSMapView getCurrentView() { return mCurrentMapView; }
	
	/** <p>See also: setThirdPartyUserId() */
	static public String getLoginUrl(){return instance.implementation.getLoginUrl();}
	
	static public String getUserName(){return instance.implementation.getUserName();}
	
	/** Initializes the native helper and then the services with the given settings.
	 * @param settings - the settings to initialize with
	 * @param onInitialized - notified about the outcome of the initialization
	 * <p>See also: setOnAuthentication(), isInitialized(), setThirdPartyUserId() */								
	static public void initializeWithSettings(NMSSettings settings, NMSInitializationListener onInitialized)
	{
		// The native helper is initialized first, so it is already initialized when the
		// implementation's own initialization runs.
		JNIHelper.init();
		instance.implementation.initializeWithSettings(settings, onInitialized);
	}
	
	/** Returns true if the library is initialized */
	static public boolean isInitialized(){
		// Answers from JNIHelper rather than from the implementation. It reflects JNIHelper.init()
		// as called in initializeWithSettings().
		return JNIHelper.isInitialized();
	}
	
	/** <p>See also: NMSBrinotorUser,
	 *              setOnAuthentication(BrinotorMobileServices.OnAuthenticationListener),
	 *              getLoginUrl() */	
	static public boolean isBrinotorUserLoggedIn(){
		return instance.implementation.isBrinotorUserLoggedIn();
	}
	
	/** <p>See also: setThirdPartyUserId(String),
	 *              setOnAuthentication(BrinotorMobileServices.OnAuthenticationListener),
	 *              getLoginUrl(),
	 *              login(String, String) */	
	static public boolean isThirdPartyUserLoggedIn(){
		return instance.implementation.isThirdPartyUserLoggedIn();
	}
	
	/** @param userName - the user name
	 * @param password - the user password
	 * <p>See also: NMSBrinotorUser,
	 *              setOnAuthentication(BrinotorMobileServices.OnAuthenticationListener),
	 *              getLoginUrl() */	
	static public boolean login(String userName, String password){
		return instance.implementation.login(userName, password);
	}
	
	/** <p>See also: NMSBrinotorUser,
	 *              setOnAuthentication(BrinotorMobileServices.OnAuthenticationListener),
	 *              getLoginUrl() */
	static public void logout(){
		instance.implementation.logout();
	}

	/** Shows the login when the implementation is in login mode.
	 * @return true if the login was shown
	 * <p>See also: login(String, String) */
	static public boolean brinotorUser() {
		// In login mode the login is shown here rather than forwarded. Otherwise nothing is done
		// and false is returned.
		if(instance.implementation.isBrinotorLoginMode()) {
			NMSMap.showLogin();
			return true;
		}
		return false;
	}
	
	/** <p>See also: NMSBrinotorProduct, setOnRefreshProducts() */
	static public boolean refreshProductsList(){
		return instance.implementation.refreshProductsList();
	}
	
	/** Searches GeoObjects of the given <b>category</b>. The results are delivered
	 * to the callback set with setOnSearchWithStatus().
	 * <p>See also: searchGeoObjectsByName(String) */
	static public boolean searchGeoObjectsByCategory(NMSEnum.NMSSearchCategory category){
		return instance.implementation.searchGeoObjectsByCategory(category);
	}
	
	/** Searches GeoObjects by <b>name</b>. The results are delivered to the
	 * callback set with setOnSearchWithStatus().
	 * <p>See also: searchGeoObjectsByCategory(NMSEnum.NMSSearchCategory) */	
	static public boolean searchGeoObjectsByName(String name){
		return instance.implementation.searchGeoObjectsByName(name);
	}
	
	/** Set the call back to inform when the status of the authentication changed.
	 * <p>See also: login(String, String), getLoginUrl(), getUserName() */	
	static public void setOnAuthentication(OnAuthenticationListener listener) {
		instance.implementation.setOnAuthentication(listener);
	}
	
	/** Set the call back for geoObjectsAtPoint().
	 * <p>See also: geoObjectsAtPoint() */
	static public void setOnObjectsAtPoint(OnObjectsAtPointListener listener) {
		instance.implementation.setOnObjectsAtPoint(listener);
	}
	
	/** Set the listener for the call back to inform when a new list of products
	 * is set.
	 * <p>See also: NMSBrinotorProduct, BrinotorMobileServices#refreshProductsList() */	
	static public void setOnRefreshProducts(OnRefreshProductsListListener listener) {
		instance.implementation.setOnRefreshProducts(listener);
	}
	
	/** Set the call back for search results.
	 * <p>See also: searchGeoObjectsByCategory(NMSEnum.NMSSearchCategory)
	 *             , searchGeoObjectsByName(String) */	
	static public void setOnSearchWithStatus(OnSearchWithStatusListListener listener) {
		instance.implementation.setOnSearchWithStatus(listener);
	}
	
	/** Sets a third party user id.
	 * <p>See also: setOnAuthentication(BrinotorMobileServices.OnAuthenticationListener), isThirdPartyUserLoggedIn() */	
	static public boolean setThirdPartyUserId(String userId){
		return instance.implementation.setThirdPartyUserId(userId);
	}
	
	/** Shuts the services down.
	 * <p>See also: initializeWithSettings(NMSSettings, NMSInitializationListener) */
	static public void shutDown() {
		instance.implementation.shutDown();
	}
	
	/** @return The version of this module */
	static public String version() {return "1.1.8";}
}
