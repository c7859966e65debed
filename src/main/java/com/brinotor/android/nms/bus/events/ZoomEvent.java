/*
 * Zoom requests for a bound object. In and Out implement Event and each declare their own animate
 * flag, set from the animated argument.
 */
package com.brinotor.android.nms.bus.events;

import com.brinotor.android.nms.bus.Event;

public class ZoomEvent {

	public Event.Bindable obj;

	 public ZoomEvent(Event.Bindable obj) {
		this.obj = obj;
	}

	public static class In extends ZoomEvent implements Event {

		public In(Bindable obj, boolean animated) {
			super(obj);
			this.animate = animated;
		}

		public boolean animate;

	}
	public static class Out extends ZoomEvent implements Event {

		public Out(Bindable obj, boolean animated) {
			super(obj);
			this.animate = animated;
		}

		public boolean animate;

	}
	
}
