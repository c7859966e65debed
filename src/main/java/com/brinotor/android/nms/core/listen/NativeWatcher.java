/*
 * Holds a native handle: subclasses allocate it in create(), called from the constructor, and
 * release it in destroy(), called from finalize().
 */
package com.brinotor.android.nms.core.listen;

public abstract class NativeWatcher<T> {
  public long mHandle;

  public NativeWatcher() {
    create();
  }

  public void finalize() {
    destroy();
  }

  public long getHandle() {
    return mHandle;
  }

  public abstract long create();

  public abstract void destroy();

  public void setHandle(long handle) {
    mHandle = handle;
  }
}
