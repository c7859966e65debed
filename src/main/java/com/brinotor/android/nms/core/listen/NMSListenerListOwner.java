/*
 * Fixes the log tag and listener type name for the NMSWatcher lists, so callers pass only the list
 * and the listener to the inherited ListenerListOwner helpers.
 */
package com.brinotor.android.nms.core.listen;

import java.util.List;

/**
 * The listener lists of the NMSWatchers, kept by the rules of ListenerListOwner.
 */
public abstract class NMSListenerListOwner extends ListenerListOwner {

    private static final String TAG = "NMSWatcher";
    private static final String LISTENER_TYPE = "NMSAbstractListener";

    public static <T extends AbstractListener> boolean addListenerToList(List<T> list, T listener) {
        return addListenerToList(TAG, list, listener, LISTENER_TYPE);
    }

    public static <T extends AbstractListener> void removeListenerFromList(List<T> list, T listener) {
        removeListenerFromList(TAG, list, listener, LISTENER_TYPE);
    }
}
