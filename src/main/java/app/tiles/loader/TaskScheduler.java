/*
 * Carries EdgeFiller, which fills the border of a byte raster by repeating its outermost interior
 * pixels. The raster is laid out in rows of width + 2 * height bytes, with height used as the
 * border thickness and stride as the number of interior rows. padEdges fills one side per call,
 * selected by its type; corner blocks are never written.
 */
package app.tiles.loader;

import app.data.BorderSide;

public interface TaskScheduler {

    class EdgeFiller {
        public final byte[] data;
        public final int width;
        public final int stride;
        public final int height;

        public EdgeFiller(byte[] data, int width, int stride, int height) {
            this.data = data;
            this.width = width;
            this.stride = stride;
            this.height = height;
        }

        /**
         * With width 4, border 1 and 4 rows, a row is 6 bytes. Type 1 copies byte 7 into 6, then
         * byte 13 into 12, and so on; the data array must hold (width + 2 * height) * (stride + 2
         * * height) bytes.
         */
        public void padEdges(int type) {
            int offsetSrc, offsetDst, stepLine;
            int rows;
            int columns;
            int increment;
            int delta = 2 * height;

            // For vertical sides, increment 0 repeats one source pixel across the border, and
            // delta moves the destination to the same side of the next row.
            if (BorderSide.isVertical(type)) {
                rows = stride;
                columns = height;
                increment = 0;
                if (type == 1) {
                    // Type 1 copies the first interior column into the left border; the other
                    // vertical type copies the last column into the right border.
                    offsetSrc = (width + 2 * height)*height + height;
                    offsetDst = (width + 2 * height)*height;
                }
                else {
                    offsetSrc = (width + 2 * height)*height + height + width - 1;
                    offsetDst = (width + 2 * height)*height + height + width;
                }
                stepLine = width + 2 * height;
                delta = width + height;
            }
            else {
                columns = width;
                rows = height;
                increment = 1;
                // For horizontal sides, stepLine rewinds the source to the start of the same
                // interior row, so every border row receives a copy of it. Type 2 fills the top
                // rows from the first interior row; the other type fills the bottom rows from the
                // last one.
                if (type == 2) {
                    offsetSrc = (width + 2 * height)*height + height;
                    offsetDst = height;
                    stepLine = -width;
                }
                else {
                    offsetSrc = (width + 2 * height)*(height + stride - 1) + height;
                    offsetDst = (width + 2 * height)*(height + stride) + height;
                    stepLine = -width;
                }
            }

            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < columns; j++) {
                    data[offsetDst++] = data[offsetSrc];
                    offsetSrc += increment;
                }
                offsetDst += delta;
                offsetSrc += stepLine;
            }

        }
    }
}
