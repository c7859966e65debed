/*
 * Carries a wind grid header between client and plugin through Android Parcels. writeToParcel and
 * CREATOR.createFromParcel handle the same fields in the same order, so a new field must go into
 * both at the same place. Only the header travels. The u, v, gust and aux value arrays are never
 * written, and the reader allocates zero-filled arrays sized from the grid instead. assign copies
 * a received header into an existing object and keeps its arrays while the grid size is unchanged.
 */
package de.dortetia.synovia.overlay.plugin.grib;

import android.annotation.SuppressLint;
import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.geo.GeoBounds2;

/**
 * Wind data exchange format between client and plugin.
 */
public class PluginWindData implements Parcelable {
	public static final Parcelable.Creator<PluginWindData> CREATOR = new Parcelable.Creator() {
		@Override
		public Object[] newArray (int size) { return new PluginWindData[size]; }
		@Override
		public Object createFromParcel (Parcel source) { 
			// The constructor arguments are placeholders; type and subtype are overwritten by the
			// first two reads.
			PluginWindData wd = new PluginWindData(2, 10);

			wd.type = source.readInt();
			wd.subtype = source.readInt();
			wd.flags = source.readInt();
			wd.version = source.readInt();
			wd.parts = source.readInt();
			wd.sizeX = source.readInt();
			wd.sizeY = source.readInt();
			wd.timeOffset = source.readLong();
			wd.updateTime = source.readLong();
			wd.startTime = source.readLong();
			wd.endTime = source.readLong();
			wd.referenceTime = source.readLong();
			
			int count = source.readInt();
			// Each time takes 8 bytes, so with 100 bytes left at most 12 times are accepted;
			// negative or huge counts are rejected before any array is allocated.
			if (count < 0 || count > source.dataAvail() / 8) {
				throw new BadParcelableException("Invalid time count " + count);
			}
						
			// Read times
			long[] msTime = new long[count];												
			// writeLongArray stores its own length before the values, so the stream holds the
			// count twice: once from writeInt and once inside the array.
			source.readLongArray(msTime);
			wd.times.clear();
			for (int i=0; i<count; i++) wd.times.add(new Date(msTime[i]));
			
			wd.latitudeStep = source.readFloat();
			wd.longitudeStep = source.readFloat();
			wd.bounds = new GeoBounds2();
			wd.bounds.minX = source.readDouble();
			wd.bounds.minY = source.readDouble();
			wd.bounds.maxX = source.readDouble();
			wd.bounds.maxY = source.readDouble();
			wd.scaleX = source.readDouble();
			wd.scaleY = source.readDouble();
			
			// Grid size
			long cells = (long) wd.sizeX * wd.sizeY;
			if (wd.sizeX < 0 || wd.sizeY < 0 || cells > Integer.MAX_VALUE) {
				throw new BadParcelableException("Invalid grid size " + wd.sizeX + "x" + wd.sizeY);
			}
			int size = (int) cells;
			
			// Value arrays
			wd.uValues = new float[size];
			wd.vValues = new float[size];
			
			// Additional arrays for subtypes 10 and 11
			if (wd.subtype == 10
			|| wd.subtype == 11) {
				wd.gustValues = new float[size];
				wd.auxValues = new float[size];
			}

			return wd;
		}
	};

	public PluginWindData(int type, int subtype) {
		this.type = type;
		this.subtype = subtype;

		bounds = new GeoBounds2();
        endTime = startTime = 0;
	}		
	
	public int type = 2; 
	public int subtype;
  	
	// Grid size
	public int sizeX, sizeY;
	
	public int flags = 0;

	public int version = 1;
		
	// Metadata
	public int parts;
	public long timeOffset = 0;
	public long updateTime;
	public long referenceTime;
	public List<Date> times = new ArrayList<Date>();
	public float latitudeStep;
	public float longitudeStep;
	
	public GeoBounds2 bounds;
	
	// Scaling factors
	public double scaleX, scaleY;
	
	public long endTime, startTime;
	
	/**
	 * Grid values with sizeX * sizeY cells each; the reader creates gustValues and auxValues only
	 * for subtypes 10 and 11.
	 */
	public float[] uValues = null, vValues = null, gustValues = null, auxValues = null;
	
	/**
	 * Takes the header of data received from the plugin: type, grid, times and bounds. The values
	 * stay unless the grid size changed, then they are dropped to be made anew.
	 */
	public void assign(PluginWindData other) {
		if (other == null) return;
		// Arrays survive only when both dimensions match; going from 10 by 20 to 20 by 10 drops
		// them even though the cell count stays 200.
		if (other.sizeX != sizeX || other.sizeY != sizeY) {
			uValues = null;
			vValues = null;
			gustValues = null;
			auxValues = null;
		}
		type = other.type;
		subtype = other.subtype;
		flags = other.flags;
		version = other.version;
		parts = other.parts;
		sizeX = other.sizeX;
		sizeY = other.sizeY;
		timeOffset = other.timeOffset;
		updateTime = other.updateTime;
		startTime = other.startTime;
		endTime = other.endTime;
		referenceTime = other.referenceTime;
		// The list is copied, but the Date objects in it are shared.
		times = new ArrayList<Date>(other.times);
		latitudeStep = other.latitudeStep;
		longitudeStep = other.longitudeStep;
		// bounds is shared by reference, so later changes to other.bounds show through here.
		bounds = other.bounds;
		scaleX = other.scaleX;
		scaleY = other.scaleY;
	}

	@Override
	@SuppressLint("WrongConstant")
	public int describeContents() {
		// Returns the type field as the contents flags rather than a fixed constant.
		return type;
	}
	
	@Override
	public String toString() {
		String result = "Version " + version + " Type " + type + " " + subtype + " Parts " + parts + "\n";
		result += " Size " + sizeX + "x" + sizeY + "\n";
		return result;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) { 						
		dest.writeInt(type);
		dest.writeInt(subtype);
		// The flags parameter shadows the field, so this.flags is needed to write the stored
		// value.
		dest.writeInt(this.flags);
		dest.writeInt(version);
		dest.writeInt(parts);
		dest.writeInt(sizeX);
		dest.writeInt(sizeY);
		dest.writeLong(timeOffset);
		dest.writeLong(updateTime);
		dest.writeLong(startTime);
		dest.writeLong(endTime);
		dest.writeLong(referenceTime);
		
		// Write times
		dest.writeInt(times.size());
		// times must hold no null entries and bounds must be set, or writing throws a
		// NullPointerException.
		long[] msTime = new long[times.size()];
		for (int i=0; i<times.size(); i++) msTime[i] = times.get(i).getTime();						
		dest.writeLongArray(msTime);
		
		dest.writeFloat(latitudeStep);
		dest.writeFloat(longitudeStep);
		dest.writeDouble(bounds.minX);
		dest.writeDouble(bounds.minY);
		dest.writeDouble(bounds.maxX);
		dest.writeDouble(bounds.maxY);
		dest.writeDouble(scaleX);
		dest.writeDouble(scaleY);
	}
}
