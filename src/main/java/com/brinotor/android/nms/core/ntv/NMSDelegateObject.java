package com.brinotor.android.nms.core.ntv;

import com.brinotor.android.nms.core.JNIHelper;

/**
 * Base class for Java objects paired with a native peer. Subclasses create the peer in the
 * constructor and destroy it on finalization.
 */
public abstract class NMSDelegateObject<T> {
    /**
     * Points to the native object.
     */
    public long mHandle;

    /**
     * Java object we're delegating calls to.
     */
    public final T ref;

    public NMSDelegateObject(T ref) {
        // Must come before create(), because subclass create overrides read this.ref rather than
        // their argument.
        this.ref = ref;
        JNIHelper.check();
        // Runs before any subclass field initializer, so subclass fields are still unset here. The
        // returned handle is discarded, and mHandle only changes through setHandle.
        create(ref);
    }

    /**
     * Create native object pair.
     *
     * @param ref The Java object.
     */
    public abstract <T> long create(T ref);

    /**
     * Destroy native object pair.
     *
     * @param ref The Java object.
     */
    public abstract <T> void destroy(T ref);

    @Override
    public void finalize() {
        // Runs on the finalizer thread, and only if the object becomes unreachable.
        destroy(ref);
    }

    /**
     * @return Handle to the native object.
     */
    public long getHandle() {
        return mHandle;
    }

    /**
     * Sets the handle that corresponds to this object in the native layer.
     *
     * @param handle the native handle.
     */
    public void setHandle(long handle) {
        mHandle = handle;
    }
}
