/*
 * A scale gesture sample: bound object, x and y, timestamp, sequence id and factor, all set once
 * by the constructor. Start, Change and End implement Event and differ only in type, so the bus
 * routes them by their canonical class names.
 */
package com.brinotor.android.nms.bus.events;

import com.brinotor.android.nms.bus.Event;

public class ScaleEvent {

	public Event.Bindable obj;
	public float x;
	public float y;
	public long when;
	public int seqId;
	/**
	 * Stored as passed in; no subtype alters it.
	 */
	public float factor;
	
		
	public static class Start extends ScaleEvent implements Event {
		
	      public Start(Bindable obj, float x, float y, long when, int seqId,
				float factor) {
			super(obj, x, y, when, seqId, factor);
		}

	}

	public static class Change extends ScaleEvent implements Event {

		public Change(Bindable obj, float x, float y, long when, int seqId,
				float factor) {
			super(obj, x, y, when, seqId, factor);
		}
		
	}
	
	public static class End extends ScaleEvent implements Event {

		public End(Bindable obj, float x, float y, long when, int seqId,
				float factor) {
			super(obj, x, y, when, seqId, factor);
		}
		
	}

	public ScaleEvent(Event.Bindable obj, float x, float y, long when, int seqId, float factor) {
		this.obj = obj;
		this.x = x;
		this.y = y;
		this.when = when;
		this.seqId = seqId;
		this.factor = factor;
	}
}
