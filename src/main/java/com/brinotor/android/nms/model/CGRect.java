package com.brinotor.android.nms.model;

/**
 * A rectangle in screen pixels given by its lower left and upper right corners.
 */
public class CGRect {

    private final int llx;
    private final int lly;
    private final int urx;
    private final int ury;

    public CGRect(int llx, int lly, int urx, int ury) {
        this.llx = llx;
        this.lly = lly;
        this.urx = urx;
        this.ury = ury;
    }

    public int getLlx() {
        return llx;
    }

    public int getLly() {
        return lly;
    }

    public int getUrx() {
        return urx;
    }

    public int getUry() {
        return ury;
    }
}
