/*
 * Applies an AIS message to the ShipTarget already registered under its MMSI, sets its callsign
 * and status from the message type and MMSI prefix, and stores it again in TargetRegistry.targets
 * with the new closest range as its distance.
 */
package app.gps;

import de.dortetia.synovia.SynoVia;

import app.files.Logger2;
import app.track.AisManager;
import track.AisTarget;
import app.track.NamedDistance;
import app.track.ShipTarget;

public class TargetUpdateTask implements Runnable {
	public final AisTarget message;

	public TargetUpdateTask(AisTarget message) {
		this.message = message;
	}

	@Override
	public void run() {
		NamedDistance key = null;
		// A linear scan, because the key also holds a distance; a message for an MMSI with no
		// entry is dropped.
		for(NamedDistance x : TargetRegistry.targets.keySet()) {
			if (x.name.equals(message.mmsi)) {
				key=x;
				break;
			}
		}
		if (key==null) {
			return;
		}
		ShipTarget shipTarget = (ShipTarget) TargetRegistry.targets.get(key);
		if (shipTarget == null) {
			Logger2.logError("", "update test "+message.mmsi + " "+TargetRegistry.targets.size());
		}
		if (shipTarget!=null) {
			// The entry is removed and put back under a new key because its value, which is part
			// of the key, changes below.
			TargetRegistry.targets.remove(key);
			switch (message.messageType) {
			case 21: {
				shipTarget.callsign = message.prefixText;
				shipTarget.status =  "AtoN";
			}
			break;
			case 4:
				shipTarget.callsign = "Base Station "+message.mmsi;
				break;
			case 9:
				shipTarget.callsign = "Aircraft "+message.mmsi;
				break;
			case 14:
				shipTarget.callsign = "Safety Msg "+message.mmsi;
				break;
			case 8:
				if (message.channel== 11 || message.channel== 0x1F) {
					shipTarget.callsign = "Weather "+message.mmsi;
					break;
				}
				// other binary messages are labelled like ships
			default:
			{
				shipTarget.callsign = message.prefixText;
				shipTarget.status = AisManager.getShipTypeName(message.typeCode);
			}
			}
			// These prefix checks run after the switch and override its callsign; for example,
			// MMSI 972000001 becomes "MOB 972000001".
			if (message.mmsi.startsWith("970"))
				shipTarget.callsign = "SART "+message.mmsi;
			if (message.mmsi.startsWith("972"))
				shipTarget.callsign = "MOB "+message.mmsi;
			if (message.mmsi.startsWith("974"))
				shipTarget.callsign = "EPIRB "+message.mmsi;
			shipTarget.region = message.callsign;
			shipTarget.speed = message.speed;
			shipTarget.value = message.closestRange;
			TargetRegistry.targets.put(new NamedDistance(shipTarget.label, shipTarget.value, 1), shipTarget);
			SynoVia.refreshDisplay();
		}
	}
}
