/*
 * An Event holding one public integer counter and no other state.
 */
package com.brinotor.android.nms.bus.events;

import com.brinotor.android.nms.bus.Event;

public class KeepAliveEvent implements Event {

	public int counter;

}
