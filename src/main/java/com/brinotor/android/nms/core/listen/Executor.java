package com.brinotor.android.nms.core.listen;

/**
 * Delivers one event of an NMSWatcher to one of its listeners.
 */
public abstract class Executor {

    public abstract void processEvent(NMSWatcher.NMSAbstractListener listener, Object event);
}
