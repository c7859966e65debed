/*
 * Turns a square grid of 16-bit elevation samples into an 8-bit relief-shading raster, leaving a
 * border around it untouched. On its first call, render builds a byte lookup table from curve. It
 * then streams the samples through a one-row ring buffer and turns the slope at each pixel into a
 * brightness through sampleLookup. levelOf derives a tile's detail level from its stored byte
 * size. equals and hashCode use only the two curve parameters.
 */
package app.tiles.loader;

import java.nio.ByteBuffer;
import java.util.logging.Logger;

/**
 * Shades elevation data read as short values into a byte raster using an elevation curve.
 */
public class SimpleShadingAlgorithm extends ShadingAlgorithm {

    private static final Logger logger = Logger.getLogger(SimpleShadingAlgorithm.class.getName());

    // Elevation curve to use
    public final double linearity;
    /**
     * scale multiplies an elevation difference before it enters the curve; linearity weights the
     * straight-line part of the curve against the sine part.
     */
    public final double scale;

    // Cached lookup table for elevations.
    public byte lookupTable[];
    /**
     * Table index that holds curve(0), so a difference d is found at index d + offset; both fields
     * stay unset until the first render.
     */
    public int offset;

    public SimpleShadingAlgorithm() {

        double linearity = 0.1;

        // Create curve parameters.
        this.linearity = Math.min(1.0,Math.max(0, linearity));

        double scale = 0.666;
        this.scale = Math.max(0, scale);
    }

    @Override
    public byte[] render(ByteBuffer inputData, int size, int stride, int border, TileStore.TileEntry entry) {
        // Ring buffer holding the previous row of samples; each new sample overwrites the one
        // above it once it has been read.
        short[] buffer = new short[stride];
        int outputStride = size + 2 * border;
        byte[] output = new byte[outputStride * outputStride]; // result array

        int sourceOffset,
                value1, value2,
                outValue, ih, iw;

        byte lookupTable[] = this.lookupTable;

        // Create lookup table, enough to account for extreme values
        if (lookupTable == null) {
            double v;

            // Compute appropriate table size
            int min = 0;
            // Walks outward from 0 until the rounded curve reaches the signed byte limits, or for
            // 1024 steps, so the table spans every difference that maps to a distinct byte;
            // sampleLookup clamps larger differences to the end entries.
            while (min > -1024) {
                v = Math.round(curve(min));
                if (v <= -128 || v >= 127) break;
                min--;
            }
            int max = 0;
            while (max < 1024) {
                v = Math.round(curve(max));
                if (v <= -128 || v >= 127) break;
                max++;
            }

            // Reserve and initialize the lookup table
            lookupTable = new byte[(1 + max - min)];
            for (int i = min, l = 0; l < lookupTable.length; i++, l++) {
                lookupTable[l] = (byte) Math.round(curve(i));
            }
            // and the offset, for array index normalization
            offset = (-min);
            this.lookupTable = lookupTable;
        }

        // Index of the first interior pixel: border rows down, border columns in.
        sourceOffset = border * outputStride + border;

        // fill the buffer with source pixels
        int count = 0, pointer = 0;
        short input0 = 0, input1, input2, input3;
        while (count < stride) {
            input2 = inputData.getShort();
            // -32768 marks a missing sample; in the first row it takes the last valid value to its
            // left, or 0 if none came before.
            if (input2 != -32768) input0 = input2;
            buffer[pointer++] = input0;
            count++;
        }

        iw = 1;

        // Each row reads 1 + size samples, a left neighbour plus one per output pixel, so the
        // input must hold stride + size * (size + 1) shorts.
        while (iw <= size) {
            if (pointer >= stride) pointer = 0;

            // first pixel pair of the row
            input0 = buffer[pointer];
            input1 = inputData.getShort();
            if (input1 == -32768) input1 = input0;
            buffer[pointer++] = input1;

            for (ih = 1; ih <= size; ih++) {
                input2 = buffer[pointer];
                input3 = inputData.getShort();
                // A missing sample takes the value directly above it.
                if (input3 == -32768) input3 = input2;
                buffer[pointer++] = input3;

                // apply filtering
                value1 = sampleLookup(lookupTable, -((input1 - input0) + (input3 - input2)));
                value2 = sampleLookup(lookupTable, -((input3 - input1) + (input2 - input0)));
                outValue = Math.min(255, Math.max(0, (value2 + value1 + 127)));
                output[sourceOffset] = (byte) (outValue & 0xff);

                input1 = input3;
                sourceOffset++;
                input0 = input2;
            }
            // Skips the right border of this row and the left border of the next.
            sourceOffset += 2 * border;
            iw++;
        }

        return output;

    }

    public int levelOf(TileStore.TileEntry entry) {
        long dataLength = entry.size;

        // Two bytes per sample, so 132098 bytes gives v = 257 and level 256; a size that is not
        // twice a perfect square gives 0.
        int v = (int) Math.ceil(Math.sqrt(dataLength / 2L));
        if (v * v * 2 != dataLength) return 0;

        return (v - 1);
    }

    /**
     * Looks up a curve value, clamping the index to the table bounds.
     */
    public final byte sampleLookup(byte lookupTable[], int x) {
        x += offset;
        // Index clamping: for example x = -5000 reads entry 0, the lowest byte value in the table.
        x = Math.max(0, Math.min(lookupTable.length - 1, x));
        return lookupTable[x];
    }

    public double curve(double x) {
        x = (scale * x);
        // Limit to  -128 .. 127
        x = Math.max(-128, Math.min(127, x));

        // Blend the linear value with a triple sine curve
        double y = 128 * Math.sin(Math.sin(Math.sin((Math.PI / 2) * x / 128) * (Math.PI / 2)) * (Math.PI / 2));
        return x * linearity + (1 - linearity) * y;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || SimpleShadingAlgorithm.class != o.getClass()) return false;

        SimpleShadingAlgorithm that = (SimpleShadingAlgorithm) o;

        // The cached table and offset are left out, so an instance with a built table equals a
        // fresh one with the same parameters.
        return ((Double.compare(that.linearity, linearity) == 0) && (Double.compare(that.scale, scale) == 0));
    }

    @Override
    public int hashCode() {
        long temp;
        temp = Double.doubleToLongBits(linearity);
        int u = 31 * (int) (temp ^ temp >>> 32);
        temp = Double.doubleToLongBits(scale);
        u += (int) (temp ^ temp >>> 32);
        return u;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SimpleShadingAlgorithm{");
        sb.append("linearity=").append(linearity);
        sb.append(", scale=").append(scale).append('}');
        return sb.toString();
    }
}
