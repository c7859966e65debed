/*
 * Surface lifecycle notices for a bound object, each holding the Surface; Created, Changed and
 * Destroyed are the Event subtypes.
 */
package com.brinotor.android.nms.bus.events;

import android.view.Surface;

import com.brinotor.android.nms.bus.Event;

public class MapViewEvent {

	public Event.Bindable obj;
	public Surface surface;
	
	/**
	 * Nested classes name Bindable unqualified because they inherit it by implementing Event.
	 */
	public static class Destroyed extends MapViewEvent implements Event {

		public Destroyed(Bindable obj, Surface surface) {
			super(obj, surface);
		}

	}

	/**
	 * Only this subtype adds the width and height passed in.
	 */
	public static class Changed extends MapViewEvent implements Event {
		public int width;
		public int height;
		
		public Changed(Bindable obj, Surface surface, int width, int height) {
			super(obj, surface);
			this.width = width;
			this.height = height;
		}

	}

	public static class Created extends MapViewEvent implements Event {

		public Created(Bindable obj, Surface surface) {
			super(obj, surface);
		}

	}

	public MapViewEvent(Event.Bindable obj, Surface surface) {
		this.obj = obj;
		this.surface = surface;
	}
	
}
