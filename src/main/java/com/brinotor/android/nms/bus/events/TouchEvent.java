/*
 * A touch sample: bound object, x and y, timestamp and sequence id, set once by the constructor.
 * Move, Down and Up are the Event subtypes; the Down and Up of LongTouchEvent also extend this
 * class.
 */
package com.brinotor.android.nms.bus.events;

import com.brinotor.android.nms.bus.Event;

public class TouchEvent {

	public Event.Bindable obj;
	public float x;
	public float y;
	public long when;
	public int seqId;
	
	public static class Move extends TouchEvent implements Event {

		public Move(Bindable obj, float x, float y, long when, int seqId) {
			super(obj, x, y, when, seqId);
		}

		
	}
	
	public static class Down extends TouchEvent implements Event {

		public Down(Bindable obj, float x, float y, long when, int seqId) {
			super(obj, x, y, when, seqId);
		}

		
	}
	
	public static class Up extends TouchEvent implements Event {

		public Up(Bindable obj, float x, float y, long when, int seqId) {
			super(obj, x, y, when, seqId);
		}

		
	}

	/**
	 * The public fields stay writable after construction.
	 */
	public TouchEvent(Event.Bindable obj, float x, float y, long when, int seqId) {
		this.obj = obj;
		this.x = x;
		this.y = y;
		this.when = when;
		this.seqId = seqId;
	}
	
}
