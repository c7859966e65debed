/*
 * Routes events between Java and native code. send() looks up a Java handler registered with
 * addExecutor() under the event's canonical class name, runs it if one exists, then hands the name
 * and event to the native sendEvent(). receiveEvent() only logs what arrives. Bus watchers are
 * kept in a copy-on-write list through ListenerListOwner, and dispatch work is meant to reach the
 * main thread through a Handler bound to the main looper.
 */
package com.brinotor.android.nms.bus;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.brinotor.android.nms.bus.events.LoginDidChangeStatusEvent;
import com.brinotor.android.nms.core.listen.ListenerListOwner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class NMSdkBus {

	private static final String TAG = NMSdkBus.class.getSimpleName();

	public static NMSdkBus instance = null;

	/**
	 * Copy-on-write, so the loop in getDispatchForEvent() walks a snapshot even while listeners
	 * are added or removed.
	 */
	private CopyOnWriteArrayList<BusWatcherInterface> listeners = new CopyOnWriteArrayList<BusWatcherInterface>();

	private static final String LISTENER_TYPE_WATCHER = "LISTENER_TYPE_WATCHER";
	
	private Handler mHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Keyed by canonical event class name; a second addExecutor() call for the same name replaces
	 * the first handler.
	 */
	public static Map<String, OnEventListener> executor = new HashMap<String, OnEventListener>();
	
	public interface OnEventListener {
		public void onEvent(Event e);
	}
	
	public static void addExecutor(String eventName, OnEventListener listener)
	{
		executor.put(eventName, listener);
	}
	/*
	 * TODO - manage dispatch
	 */
	public class Dispatcher {
		public CopyOnWriteArrayList<BusWatcherInterface> targets;

		public void addListener(BusWatcherInterface listener) {
			targets.add(listener);
		}

		public void dispatch() {
		}
	}

	/**
	 * Only a LoginDidChangeStatusEvent selects watchers, and then only those implementing
	 * OnLoginListener; any other event selects none.
	 */
	private Dispatcher getDispatchForEvent(Event e) {
		Dispatcher dispatcher = new Dispatcher();
		CopyOnWriteArrayList<BusWatcherInterface> dispatchList = new CopyOnWriteArrayList<BusWatcherInterface>();

		for (BusWatcherInterface listener : listeners) {
			if (e instanceof LoginDidChangeStatusEvent
					&& listener instanceof OnLoginListener) {
				dispatcher.addListener(listener);
			}
		}
		return dispatcher;
	}

	private void dispatch() {
	}

	private void dispatch(final Event e) {

		getDispatchForEvent(e);

		// Runs on the main thread, posting there when called from another thread
		final Runnable run = new Runnable() {

			@Override
			public void run() {
				dispatch(e);
			}

		};

		// A thread with no looper gets null from myLooper(), which differs from the main looper,
		// so it posts as well.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mHandler.post(run);
		} else {
			run.run();
		}

	}

	public void addListener(BusWatcherInterface listener) {
		ListenerListOwner.addListenerToList(TAG, listeners, listener,
				LISTENER_TYPE_WATCHER);

	}

	public void removeListener(BusWatcherInterface listener) {
		ListenerListOwner.removeListenerFromList(TAG, listeners, listener,
				LISTENER_TYPE_WATCHER);
	}

	public interface BusWatcherInterface extends ListenerListOwner.AbstractListener {
	}

	public interface OnLoginListener extends BusWatcherInterface {
		void onChangeStatus(int status);
	}

	public static class SimpleOnLoginListener implements OnLoginListener {
		@Override
		public void onChangeStatus(int status) {

		}
	}

	public static void send(Event e) {

		// For a nested class the name uses dots, e.g.
		// "com.brinotor.android.nms.bus.events.TouchEvent.Down", not "$".
		OnEventListener listener = executor.get(e.getClass().getCanonicalName());
		if (listener != null) {
			listener.onEvent(e);
		}
		
		// The native sendEvent() is reached whether or not a Java executor matched the name.
		sendEvent(e.getClass().getCanonicalName(), e);

	}

	public static void receiveEvent(final Event e) {
		Log.i(TAG,
				"Received event from JNI BUS:"
						+ (e != null ? e.getClass().getCanonicalName()
								: "unknown"));

	}
	
	

	private static native void sendEvent(String eventName, Event event);

	private static NMSdkBus getInstance() {
		if (instance == null) {
			instance = new NMSdkBus();
		}

		return instance;
	}

}
