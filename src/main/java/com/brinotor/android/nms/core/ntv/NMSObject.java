/*
 * Base for objects that own a native handle: the constructor runs JNIHelper.check() and then
 * stores whatever the subclass's create() returns, and finalize calls destroy().
 */
package com.brinotor.android.nms.core.ntv;

import com.brinotor.android.nms.core.JNIHelper;

public abstract class NMSObject {
    public long mHandle;

    public NMSObject () {
        JNIHelper.check();
        mHandle = create();
    }

    public abstract long create();
    public abstract void destroy();

    @Override
    public void finalize() {
        destroy();
    }

    public long getHandle() {
        return mHandle;
    }

    public void setHandle(long _handle) {
        mHandle = _handle;
    }
}
