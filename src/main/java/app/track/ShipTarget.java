/*
 * Map overlay entry for a ship whose label is built by toString. With an AIS target attached, the
 * message type picks the label: fixed texts for types 9, 4, 8, 1444 and 21, and a vessel line with
 * type, speed, range and closest approach otherwise. Without a target the entry's own fields are
 * used.
 */
package app.track;

import track.AisTarget;

public class ShipTarget extends OverlayItem
{

	public String name = "";
	public String callsign = "";
	public String region = "";
	public String status = "";
	public double speed = 0.0;
	public AisTarget target;
	
	public String toString()
	{
		if(target != null)
		{
			StringBuilder builder = new StringBuilder();
			int type = target.messageType;
			if(type == 9)
			{
				builder.append("Aircraft ");
				builder.append(target.mmsi);
			}
			else if(type == 4)
			{
				builder.append("Base Station ");
				builder.append(target.mmsi);
			}
			else if(type == 8)
			{
				builder.append("Weather ");
				builder.append(target.mmsi);
			}
			else if(type == 1444)
			{
				builder.append("Safety Msg ");
				builder.append(target.mmsi);
			}
			else if(type == 21)
			{
				builder.append("AtoN ");
				builder.append(target.prefixText);
				builder.append(", ");
				builder.append(AisManager.getAidTypeName(target.typeCode));
			}
			else
			{
				builder.append(target.prefixText.length() > 0 ? target.prefixText : target.mmsi);
				builder.append(", ");
				builder.append(AisManager.getShipTypeName(target.typeCode));
				builder.append(", ");
				builder.append(String.format("%3.1f kn", target.speed));
				builder.append(String.format(", %3.1f nm", target.closestRange));
				// tcpa 1.75 prints 1:45, the whole part as hours and the fraction times 60 as
				// minutes.
				if(target.tcpa > 0.0)
				{
					// hours shown as h:mm
					builder.append(String.format(", %d:%02d, %3.1f nm", (int) target.tcpa,
						(int) (target.tcpa * 60.0 % 60.0), target.cpa));
				}
			}
			return builder.toString();
		}
		// Zero or negative speed prints -- in place of a speed.
		if(speed > 0.0)
			return String.format("%s, %s, %s, %3.1f kn, %3.1f nm", 
				callsign.length() > 0 ? callsign : name, region, status, speed, value);
		else
			return String.format("%s, %s, %s, --, %3.1f nm", 
				callsign.length() > 0 ? callsign : name, region, status, value);
	}
}
