/*
 * Holds tile rendering parameters and derives tileSize and scaledTileSize from them in
 * recalculate, which the constructor runs once and callers rerun after changing inputs. The static
 * scales are shared by all instances, and each instance copies mapScale into scale only when
 * created. equals and hashCode use the same eight instance fields.
 */
package app.render3;

import geo2.ListenerSet;

/**
 * Settings used to configure the rendering of map tiles.
 */
public class RenderSettings extends ListenerSet {
	public static float textScale = 1.0F;
	public static float mapScale = 1.0F;
	public static float densityScale = 1.0F;
	/**
	 * the background color (AARRGGBB) of the tiles.
	 */
	public int backgroundColor = 0xffeeeeee;
	public app.graphics.TileRenderSettings mode = app.graphics.TileRenderSettings.NONE;
	public int fixedTileSize; // 0: the tile size is derived from density and scale
	public int scaledTileSize = 179; // recalculated from tileSize and mapScaleFactor
	public float mapScaleFactor = 0.7F;

	/**
	 * the width and height of the tiles, in pixel.
	 */
	public int tileSize = 256;

	public int roundingStep = 64;
	/**
	 * Copied from the static mapScale at construction; later setMapScale calls leave it unchanged.
	 */
	public float scale = mapScale;

	public final void recalculate() {
		// With fixedTileSize 0, densityScale 1.3 and scale 1: 332.8/64 = 5.2 rounds to 5, giving
		// 320; results below 64 become 64. A nonzero fixedTileSize is used as is. scaledTileSize
		// truncates size×0.7, so 256 gives 179.
		int size = this.fixedTileSize == 0 ? Math.max(roundingStep, Math.round((densityScale * 256.0F * scale) / roundingStep) * roundingStep) : this.fixedTileSize;
		this.tileSize = size;
		this.scaledTileSize = (int) (size * this.mapScaleFactor);
	}

	public RenderSettings() {
		// With the defaults (densityScale 1, mapScale 1) this yields tileSize 256 and
		// scaledTileSize 179.
		this.recalculate();
	}

	public static synchronized void setMapScale(float ms) {
		RenderSettings.mapScale = ms;
	}

	/**
	 * @return the density scale multiplied by the scale of these settings.
	 */
	public synchronized float getEffectiveScale() {
		// Example: densityScale 2 and scale 1.5 give 3.
		return RenderSettings.densityScale * this.scale;
	}

	public synchronized layers.MapLayerManager getLayerManager() {
		return null;
	}

	public synchronized int getTileSize() {
		return tileSize;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (!(obj instanceof RenderSettings)) {
			return false;
		} else {
			RenderSettings other = (RenderSettings)obj;
			if (this.backgroundColor != other.backgroundColor) {
				return false;
			} else if (this.mode != other.mode) {
				return false;
			} else if (this.fixedTileSize != other.fixedTileSize) {
				return false;
			} else if (this.scaledTileSize != other.scaledTileSize) {
				return false;
			} else if (Float.floatToIntBits(this.mapScaleFactor) != Float.floatToIntBits(other.mapScaleFactor)) {
				return false;
			} else if (this.tileSize != other.tileSize) {
				return false;
			} else if (this.roundingStep != other.roundingStep) {
				return false;
			} else {
				return Float.floatToIntBits(this.scale) == Float.floatToIntBits(other.scale);
			}
		}
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, with floats compared by bit pattern in both, so equal
		// objects get equal hash codes.
		int result = 1;
		result = 31 * result + this.backgroundColor;
		result = 31 * result + this.mode.hashCode();
		result = 31 * result + this.fixedTileSize;
		result = 31 * result + this.scaledTileSize;
		result = 31 * result + Float.floatToIntBits(this.mapScaleFactor);
		result = 31 * result + this.tileSize;
		result = 31 * result + this.roundingStep;
		result = 31 * result + Float.floatToIntBits(this.scale);
		return result;
	}
}
