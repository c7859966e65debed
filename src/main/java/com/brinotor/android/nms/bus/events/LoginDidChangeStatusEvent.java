package com.brinotor.android.nms.bus.events;

import com.brinotor.android.nms.bus.Event;

/**
 * Sent when the sign-in status changes; NMSdkBus hands it to its OnLoginListener watchers.
 */
public class LoginDidChangeStatusEvent implements Event {
}
