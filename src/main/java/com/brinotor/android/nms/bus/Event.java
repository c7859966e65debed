package com.brinotor.android.nms.bus;

/**
 * An event that NMSdkBus carries between Java and the native side.
 */
public interface Event {

    /**
     * The object an event is about, e.g. the map view that was touched.
     */
    interface Bindable {
    }
}
