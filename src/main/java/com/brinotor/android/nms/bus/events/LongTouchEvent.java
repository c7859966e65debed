/*
 * A long-touch sample: bound object, x and y, timestamp and sequence id, set once by the
 * constructor. Only the nested classes implement Event, so only they can be passed to
 * NMSdkBus.send().
 */
package com.brinotor.android.nms.bus.events;

import com.brinotor.android.nms.bus.Event;

public class LongTouchEvent {
	

    public Event.Bindable obj;
	public float x;
	public float y;
	public long when;
	public int seqId;
	
	

	public static class Move extends LongTouchEvent implements Event {

		public Move(Bindable obj, float x, float y, long when, int seqId) {
			super(obj, x, y, when, seqId);
		}

		
	}
	
	/**
	 * Extends TouchEvent rather than LongTouchEvent, as Up does too.
	 */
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

	public LongTouchEvent(Event.Bindable obj, float x, float y, long when, int seqId) {
		this.obj = obj;
		this.x = x;
		this.y = y;
		this.when = when;
		this.seqId = seqId;
	}

}
