/*
 * Ties the public map API to native-backed implementations. start() runs JNIHelper.init() only on
 * its first call. impl() and getImplementor() wrap public objects in their native counterparts.
 * showLogin() puts either the subscriptions screen or the SSO login screen over the current
 * JNIHelper activity, depending on whether the user is logged in.
 */
package com.brinotor.android.nms.core;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brinotor.android.nms.NMSCameraPosition;
import com.brinotor.android.nms.NMSCircle;
import com.brinotor.android.nms.NMSGroundOverlay;
import com.brinotor.android.nms.NMSMapView;
import com.brinotor.android.nms.NMSMarker;
import com.brinotor.android.nms.NMSPolygon;
import com.brinotor.android.nms.NMSPolyline;
import com.brinotor.android.nms.NMSProjection;
import com.brinotor.android.nms.BrinotorMobileServices;
import com.brinotor.android.nms.core.ntv.NMSCameraPositionNative;
import com.brinotor.android.nms.core.ntv.NMSCircleNative;
import com.brinotor.android.nms.core.ntv.NMSGroundOverlayNative;
import com.brinotor.android.nms.core.ntv.NMSMapViewNative;
import com.brinotor.android.nms.core.ntv.NMSMarkerNative;
import com.brinotor.android.nms.core.ntv.NMSPolygonNative;
import com.brinotor.android.nms.core.ntv.NMSPolylineNative;
import com.brinotor.android.nms.core.ntv.NMSProjectionNative;
import com.brinotor.android.nms.core.ntv.BrinotorMobileServicesNative;
import com.brinotor.android.nms.core.protocol.NMSMapViewInterface;
import com.brinotor.android.nms.ui.dialog.SSOLoginFragment;
import com.brinotor.android.nms.ui.dialog.SubscriptionsFragment;

public class NMSMap {

  /**
   * Guards start() so that JNIHelper.init() runs only once; it is read and written only inside the
   * synchronized start().
   */
  private static boolean mStarted = false;

  /**
   * Creates a new NMSMapViewNative on every call; nothing is cached, so repeated calls for the
   * same view give separate implementors.
   */
  public static NMSMapViewInterface getImplementor(NMSMapView nmsMapView) {
    return new NMSMapViewNative(nmsMapView);
  }

  public static <I, E> I impl(E object) {
    if(object instanceof BrinotorMobileServices) {
      return (I)new BrinotorMobileServicesNative((BrinotorMobileServices) object);
    }
    else if(object instanceof NMSCircle) {
      return (I)new NMSCircleNative((NMSCircle) object);
    }
    else if(object instanceof NMSCameraPosition) {
      return (I)new NMSCameraPositionNative((NMSCameraPosition) object);
    }
    else if(object instanceof NMSPolygon) {
      return (I)new NMSPolygonNative((NMSPolygon) object);
    }
    else if(object instanceof NMSPolyline) {
      return (I)new NMSPolylineNative((NMSPolyline) object);
    }
    else if(object instanceof NMSMarker) {
      return (I)new NMSMarkerNative((NMSMarker) object);
    }
    else if(object instanceof NMSGroundOverlay) {
      return (I)new NMSGroundOverlayNative((NMSGroundOverlay) object);
    }
    else if(object instanceof NMSProjection) {
      return (I)new NMSProjectionNative((NMSProjection) object);
    }
    else {
      return null;
    }
  }


  private static void init() {
    JNIHelper.init();
  }

  public static void showLogin(){
    try {
      // The cast throws if the activity is not a FragmentActivity; like any other exception in
      // this method it is caught below and only printed, so no screen is shown.
      FragmentActivity activity = (FragmentActivity)JNIHelper.getActivity();
      FragmentManager fm = activity.getSupportFragmentManager();
      FragmentTransaction ft = null;
      if (BrinotorMobileServices.isBrinotorUserLoggedIn()){
        //show subscriptions
        SubscriptionsFragment frag = new SubscriptionsFragment();
        ft = fm.beginTransaction();
        if (ft == null) return;
        // Replacing android.R.id.content covers the whole activity content, and the back stack
        // entry lets Back remove this screen and bring back the previous content.
        ft.replace(android.R.id.content, frag, SubscriptionsFragment.kTag)
                .addToBackStack(SubscriptionsFragment.kTag);
      }
      else {
        //show login
        SSOLoginFragment frag = new SSOLoginFragment();
        ft = fm.beginTransaction();
        if (ft == null) return;
        ft.replace(android.R.id.content, frag, SSOLoginFragment.kTag)
                .addToBackStack(SSOLoginFragment.kTag);
      }
      // commitAllowingStateLoss lets the transaction go through even after the activity has saved
      // its state, where commit() would throw.
      ft.commitAllowingStateLoss();
    }
    catch (Exception e){
      e.printStackTrace();
    }
  }

  public synchronized static void start(Context cnt) {
    if (!mStarted) {
      NMSMap.init();
      mStarted = true;
    }
  }

}
