/*
 * An Event holding one public string field and no behavior of its own.
 */
package com.brinotor.android.nms.bus.events;

import com.brinotor.android.nms.bus.Event;

public class AutenticationEvent implements Event {

	public String empty;

}
