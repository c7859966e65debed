/*
 * Base for map objects whose details a subclass loads through loadDetails and hands back through
 * setDetails. One optional completion listener is registered with NMSGeoObjectWatcher by
 * setOnComplete. setDetails stores the details under the object lock, fires the completion event,
 * queues the listener's removal on the main looper and drops it. Later loads therefore notify no
 * one until a new listener is set. finalize unregisters any pending listener and then calls
 * destroy.
 */
package com.brinotor.android.nms;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.brinotor.android.nms.core.listen.NMSGeoObjectWatcher;
import com.brinotor.android.nms.core.listen.NMSWatcher;
import com.brinotor.android.nms.core.ntv.NMSObject;
import com.brinotor.android.nms.model.NMSLocationCoordinate2D;

import java.util.Map;

/*
 * NMSGeoObject
 */
public abstract class NMSGeoObject extends NMSObject {

	/* Public Types */

	public interface OnCompleteListener extends NMSWatcher.NMSAbstractListener {
		void onComplete();
	}

	/* Private Data Members */

	private OnCompleteListener listener;
	private Map<String, Object> details;
	private Bitmap icon;
	private boolean detailsLoaded;
	private NMSLocationCoordinate2D position;

	/* Destructor */

	@Override
	public void finalize() {
		if (listener != null) {
			NMSGeoObjectWatcher.removeListener(listener);
		}
		destroy();
	}

	/* Public Methods */

	public Map<String, Object> getDetails() {
		synchronized (this) { return details; }
	}

	public Bitmap getIcon() {
		return icon;
	}

	public NMSLocationCoordinate2D getPosition() {
		return position;
	}

	public boolean isDetailsLoaded() {
		synchronized (this) { return detailsLoaded; }
	}

	public abstract void loadDetails();

	public void setDetails(Object details) {
		synchronized (this) {
			// The cast checks only for Map, so a non-Map argument throws ClassCastException before
			// detailsLoaded is set.
			this.details = (Map<String, Object>) details;
			detailsLoaded = true;
		}
		if (listener != null) {
			final OnCompleteListener done = listener;
			NMSGeoObjectWatcher.onCompleteEvent(done);
			// Off the main thread the event is only posted there, so the removal queues behind it.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					NMSGeoObjectWatcher.removeListener(done);
				}
			});
			listener = null;
		}
	}

	public void setOnComplete(final OnCompleteListener newListener) {
		// The old listener is unregistered first, so at most one listener per object is registered
		// with the watcher.
		if (listener != null) {
			NMSGeoObjectWatcher.removeListener(listener);
		}
		listener = newListener;
		if (newListener != null) {
			NMSGeoObjectWatcher.addListener(newListener);
		}
	}

}
