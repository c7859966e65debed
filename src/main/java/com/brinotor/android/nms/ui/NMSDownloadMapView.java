package com.brinotor.android.nms.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.brinotor.android.nms.model.CGRect;

/**
 * The download area selector: the middle half of the map, framed, with the rest dimmed.
 */
public class NMSDownloadMapView extends View {

    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint();

    public NMSDownloadMapView(Context context) {
        super(context);
        dimPaint.setColor(0x66000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    private Rect area() {
        int w = getWidth(), h = getHeight();
        return new Rect(w / 4, h / 4, w - w / 4, h - h / 4);
    }

    /**
     * The selected area in view pixels: lower left (left, bottom), upper right (right, top).
     */
    public CGRect getSelectedRect() {
        Rect r = area();
        return new CGRect(r.left, r.bottom, r.right, r.top);
    }

    /**
     * The map under the selector moved or zoomed: the selector is drawn again.
     */
    public void onZoomChanged() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect r = area();
        canvas.drawRect(0, 0, getWidth(), r.top, dimPaint);
        canvas.drawRect(0, r.bottom, getWidth(), getHeight(), dimPaint);
        canvas.drawRect(0, r.top, r.left, r.bottom, dimPaint);
        canvas.drawRect(r.right, r.top, getWidth(), r.bottom, dimPaint);
        canvas.drawRect(r, framePaint);
    }
}
