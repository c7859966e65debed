/*
 * Draws tile contents onto an Android canvas. drawLayers walks each layer of a TileGrid, each
 * holding the same number of item lists, and visits every list in reverse order. It dispatches on
 * each primitive's mapped type to draw arcs, shaded bitmaps or polylines. The renderer owns one
 * AndroidTileCanvas, one reusable path that is rewound for each polyline, and a TileBuffer. The
 * canvas's shading buffers are created lazily and reused across items. fillBackground paints a
 * colour over the whole canvas when its alpha is non-zero, and drawOverlays draws overlay items in
 * their sorted order relative to a tile's origin.
 */
package app.render2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;

import app.androidgraphics.AndroidPathGeometry;
import app.androidgraphics.AndroidShapePaint;
import app.androidgraphics.AndroidTileCanvas;
import app.bitmap.BitmapHolder;
import app.bitmap.TileBuffer;
import app.geometry.BoundsRect;
import geo.TileCoord;
import geo.TileDrawState;
import app.graphics.GraphicsProvider;
import app.graphics.NauticalGeometry;
import app.graphics.ShapePaint;
import app.graphics.TileImage;
import app.graphics.TileRenderSettings;
import app.graphics.TileRenderTarget;
import app.rendering.TileGrid;

import de.dortetia.synovia.data.GeoTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class CanvasRenderer {
    /**
     * Every drawing step casts this to AndroidTileCanvas, and pathCanvas to AndroidPathGeometry,
     * so both must stay these Android implementations.
     */
    public final TileRenderTarget canvas;
    public final NauticalGeometry pathCanvas;
    public final TileBuffer imageRenderer;

    public CanvasRenderer(GraphicsProvider graphicFactory) {
        this.canvas = new AndroidTileCanvas();
        this.pathCanvas = new AndroidPathGeometry();
        this.imageRenderer = new TileBuffer();
    }

    public void drawLayers(TileGrid tileLayer) {
        // The list count of layer 0 is used for every layer, so all layers must hold at least that
        // many lists; an empty layer collection makes this get(0) throw.
        int tileSize = tileLayer.layers.get(0).size();

        for (int mask = 0, maskLen = tileLayer.layers.size(); mask < maskLen; mask++) {
            // draw all tile layers of this overlays
            List<List<TileItem>> layers = tileLayer.layers.get(mask);

            for (int i = 0; i < tileSize; ++i) {
                List<TileItem> list = layers.get(i);

                // Items in each list are visited from the last to the first.
                for (int j = list.size() - 1; j >= 0; --j) {
                    TileItem item = list.get(j);

                    Primitive primitive = item.shape;
                    // typeOf maps the primitive's type() code onto the case labels below; a value
                    // matching no label draws nothing.
                    switch (GeoTypes.typeOf(primitive.type())) {
                        case 0: {
                            // circle or arc
                            ArcPrimitive arcPrimitive = (ArcPrimitive) item.shape;
                            TileDrawState centre = arcPrimitive.centre;
                            float x = (float) centre.x;
                            float radius = arcPrimitive.radius;
                            float y = (float) centre.y;
                            // Bounding square of the circle: centre (100,50) with radius 10 gives
                            // (90,40)-(110,60).
                            RectF bounds = new RectF(x - radius, y - radius, x + radius, y + radius);
                            int startAngle = arcPrimitive.startAngle;
                            int sweepAngle = arcPrimitive.sweepAngle;
                            ShapePaint shapePaint = item.paint;
                            AndroidTileCanvas androidCanvas = (AndroidTileCanvas) canvas;
                            // A transparent paint skips both the arc and its edge lines.
                            if (!shapePaint.isTransparent()) {
                                // With useCenter false the arc is not closed to the centre; the
                                // edge lines below are drawn separately.
                                androidCanvas.canvas.drawArc(bounds, startAngle, sweepAngle, false,
                                        ((AndroidShapePaint) shapePaint).paint);
                                // a partial arc gets a line from the centre at each end
                                if (startAngle != 0 || sweepAngle != 360) {
                                    // setAlpha after Color.TRANSPARENT yields half-transparent black,
                                    // 0x80000000.
                                    Paint paint = new Paint();
                                    paint.setColor(Color.TRANSPARENT);
                                    paint.setStyle(Paint.Style.STROKE);
                                    paint.setStrokeWidth(2.0F);
                                    paint.setAntiAlias(true);
                                    paint.setAlpha(128);
                                    float right = bounds.right;
                                    float left = bounds.left;
                                    float halfWidth = (right - left) / 2.0F;
                                    // The edge lines run 30 px past the rim, since their length is
                                    // the radius plus 30.
                                    float lineLength = 30.0F + halfWidth;
                                    float centreX = halfWidth + left;
                                    float top = bounds.top;
                                    float centreY = (bounds.bottom - top) / 2.0F + top;
                                    // Shifting by 180 degrees and then subtracting cos and sin
                                    // from the centre points the line along the original start
                                    // angle, since cos(a-180) = -cos a. Example: start 90, centre
                                    // (100,100), radius 10 gives lineLength 40, an angle of -90
                                    // and an end point of (100,140), which is straight down, as
                                    // drawArc measures angles clockwise.
                                    startAngle -= 180;
                                    double startRad = startAngle * Math.PI / 180.0;
                                    float startX = centreX - (float) Math.cos(startRad) * lineLength;
                                    float startY = centreY - (float) Math.sin(startRad) * lineLength;
                                    androidCanvas.canvas.drawLine(centreX, centreY, startX, startY, paint);
                                    // Adding the sweep to the shifted start puts the second line
                                    // along the arc's end direction.
                                    double endRad = (startAngle + sweepAngle) * Math.PI / 180.0;
                                    float endX = centreX - (float) Math.cos(endRad) * lineLength;
                                    float endY = centreY - lineLength * (float) Math.sin(endRad);
                                    androidCanvas.canvas.drawLine(centreX, centreY, endX, endY, paint);
                                }
                            }
                            break;
                        }
                        case 1: {
                            // shaded bitmap
                            GpsFix shading = (GpsFix) primitive;
                            // A shaded item carries an optional image, source and target
                            // rectangles in pixels, and an alpha that is scaled by 255 below.
                            TileImage image = shading.image;
                            BoundsRect source = shading.sourceRect;
                            BoundsRect target = shading.targetRect;
                            float alpha = shading.alpha;
                            AndroidTileCanvas androidCanvas = (AndroidTileCanvas) canvas;
                            // Paired with the restore after both branches, which undoes every clip
                            // this item sets.
                            androidCanvas.canvas.save();
                            // Created on first use per canvas and kept for later shaded items.
                            if (androidCanvas.shadingBuffers == null) {
                                androidCanvas.shadingBuffers = new AndroidTileCanvas.ShadingBuffers(null);
                            }
                            AndroidTileCanvas.ShadingBuffers buffers = androidCanvas.shadingBuffers;
                            // Example: alpha 0.5 becomes 127 after the int cast truncates 127.5.
                            buffers.alphaPaint.setAlpha((int) (alpha * 255.0F));
                            Paint alphaPaint = buffers.alphaPaint;
                            // Without an image, the neutral bitmap tints the whole canvas at the
                            // shading alpha, limited to the target when one is given.
                            if (image == null) {
                                if (target != null) {
                                    // Older releases use REPLACE, which discards any earlier clip;
                                    // API 26 and above use the overload that intersects with the
                                    // current clip.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        androidCanvas.canvas.clipRect((float) target.left, (float) target.top,
                                                (float) target.right, (float) target.bottom);
                                    } else {
                                        androidCanvas.canvas.clipRect((float) target.left, (float) target.top,
                                                (float) target.right, (float) target.bottom, Region.Op.REPLACE);
                                    }
                                }
                                Canvas drawCanvas = androidCanvas.canvas;
                                // A source rectangle of (0,0)-(1,1) stretches the neutral bitmap's
                                // single top-left pixel over the full canvas size.
                                Bitmap neutralBitmap = buffers.neutralBitmap;
                                Rect srcRect = buffers.srcRect;
                                srcRect.left = 0;
                                srcRect.top = 0;
                                srcRect.right = 1;
                                srcRect.bottom = 1;
                                int width = drawCanvas.getWidth();
                                int height = androidCanvas.canvas.getHeight();
                                Rect dstRect = buffers.dstRect;
                                dstRect.left = 0;
                                dstRect.top = 0;
                                dstRect.right = width;
                                dstRect.bottom = height;
                                drawCanvas.drawBitmap(neutralBitmap, srcRect, dstRect, alphaPaint);
                            } else {
                                // This branch needs a BitmapHolder image and non-null source and
                                // target rectangles.
                                Bitmap bitmap = ((BitmapHolder) image).bitmap;
                                double targetRight = target.right;
                                double targetLeft = target.left;
                                // Scale from source pixels to target pixels per axis: a source
                                // width of 256 drawn into a target width of 128 gives scaleX 0.5.
                                double scaleX = (targetRight - targetLeft) / (source.right - source.left);
                                double targetBottom = target.bottom;
                                double targetTop = target.top;
                                double scaleY = (targetBottom - targetTop) / (source.bottom - source.top);
                                // Only when both axes shrink is the bitmap drawn directly through
                                // a matrix; enlarging or mixed scales go through the padded buffer
                                // below.
                                if (scaleX < 1.0 && scaleY < 1.0) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        androidCanvas.canvas.clipRect((float) targetLeft, (float) targetTop,
                                                (float) targetRight, (float) targetBottom);
                                    } else {
                                        androidCanvas.canvas.clipRect((float) targetLeft, (float) targetTop,
                                                (float) targetRight, (float) targetBottom, Region.Op.REPLACE);
                                    }
                                    // The matrix is created once and reset before each use, so no
                                    // earlier transform carries over.
                                    if (buffers.matrix == null) {
                                        buffers.matrix = new Matrix();
                                    }
                                    buffers.matrix.reset();
                                    Matrix matrix = buffers.matrix;
                                    // Pre-operations apply in reverse order of the calls, so a
                                    // source point is first moved by -source.left/top, then
                                    // scaled, then moved to target.left/top. Example: source.left
                                    // 64, scaleX 0.5 and target.left 10 map x=64 to 10 and x=128
                                    // to 42.
                                    matrix.preTranslate((float) target.left, (float) target.top);
                                    matrix.preScale((float) scaleX, (float) scaleY);
                                    matrix.preTranslate((float) -source.left, (float) -source.top);
                                    androidCanvas.canvas.drawBitmap(bitmap, matrix, alphaPaint);
                                } else {
                                    // copy a padded part of the source into the buffer bitmap, then draw the buffer
                                    double leftExtra = source.left - Math.floor(source.left) + 1.0;
                                    // Each side is padded to one pixel beyond the whole pixel
                                    // containing the edge, but never past the image bounds.
                                    // Example: source.left 10.3 gives leftExtra 1.3 and leftPad
                                    // 1.3, while source.left 0.5 gives leftPad 0.5. On the right,
                                    // source.right 20.3 gives rightExtra 1.7, capped at the pixels
                                    // left in the image.
                                    double leftPad = Math.min(source.left, leftExtra);
                                    double scaledLeftPad = scaleX * leftPad;
                                    double rightExtra = Math.floor(source.right) + 2.0 - source.right;
                                    double imageWidth = image.getWidth();
                                    double sourceRight = source.right;
                                    double rightPad = Math.min(imageWidth - sourceRight, rightExtra);
                                    // The buffer width is the scaled source span plus both scaled
                                    // pads, rounded up: span 10, scaleX 2 and pads 1.3 and 1.7
                                    // give ceil(20 + 3.4 + 2.6) = 26.
                                    int bufferWidth = (int) Math.ceil((source.right - source.left) * scaleX
                                            + (scaleX * rightPad + scaledLeftPad));
                                    double sourceTop = source.top;
                                    double topExtra = sourceTop - Math.floor(sourceTop) + 1.0;
                                    double topPad = Math.min(source.top, topExtra);
                                    double scaledTopPad = scaleY * topPad;
                                    double bottomExtra = Math.floor(source.bottom) + 2.0 - source.bottom;
                                    double imageHeight = image.getHeight();
                                    double sourceBottom = source.bottom;
                                    double bottomPad = Math.min(imageHeight - sourceBottom, bottomExtra);
                                    int bufferHeight = (int) Math.ceil((source.bottom - source.top) * scaleY
                                            + (scaleY * bottomPad + scaledTopPad));
                                    // The padded source rectangle is rounded to whole pixels:
                                    // source.left 10.3 minus leftPad 1.3 gives srcLeft 9.
                                    int srcLeft = (int) Math.round(source.left - leftPad);
                                    int srcTop = (int) Math.round(source.top - topPad);
                                    int srcRight = (int) Math.round(source.right + rightPad);
                                    int srcBottom = (int) Math.round(source.bottom + bottomPad);
                                    Canvas bufferCanvas = buffers.bufferCanvas;
                                    Bitmap sourceBitmap;
                                    // When the padded region starts at the image's top-left
                                    // corner, the bitmap is copied one pixel to the right into a
                                    // new bitmap that is one pixel wider. srcLeft and srcRight
                                    // both move by one, so the same pixels are sampled from the
                                    // shifted copy.
                                    if (srcLeft == 0 && srcTop == 0) {
                                        srcRight++;
                                        sourceBitmap = Bitmap.createBitmap(srcRight, srcBottom, bitmap.getConfig());
                                        bufferCanvas.setBitmap(sourceBitmap);
                                        bufferCanvas.drawBitmap(bitmap, 1.0F, 0.0F, null);
                                        srcLeft++;
                                    } else {
                                        sourceBitmap = bitmap;
                                    }
                                    Rect srcRect = buffers.srcRect;
                                    srcRect.left = srcLeft;
                                    srcRect.top = srcTop;
                                    srcRect.right = srcRight;
                                    srcRect.bottom = srcBottom;
                                    Rect dstRect = buffers.dstRect;
                                    dstRect.left = 0;
                                    dstRect.top = 0;
                                    dstRect.right = bufferWidth;
                                    dstRect.bottom = bufferHeight;
                                    Bitmap.Config config = bitmap.getConfig();
                                    Bitmap buffer = buffers.bufferBitmap;
                                    // An existing buffer is reused when it is at least as large
                                    // and has the same config, after being cleared to transparent
                                    // with SRC. Otherwise it is recycled and replaced by one of
                                    // exactly the needed size.
                                    if (buffer != null) {
                                        if (buffer.getWidth() >= bufferWidth && buffer.getHeight() >= bufferHeight
                                                && buffer.getConfig().equals(config)) {
                                            buffers.bufferCanvas.setBitmap(buffer);
                                            buffers.bufferCanvas.drawColor(Color.argb(0, 0, 0, 0), PorterDuff.Mode.SRC);
                                        } else {
                                            buffer.recycle();
                                            buffer = Bitmap.createBitmap(bufferWidth, bufferHeight, config);
                                            buffers.bufferCanvas.setBitmap(buffer);
                                        }
                                    } else {
                                        buffer = Bitmap.createBitmap(bufferWidth, bufferHeight, config);
                                        buffers.bufferCanvas.setBitmap(buffer);
                                    }
                                    buffers.bufferBitmap = buffer;
                                    bufferCanvas.setBitmap(buffer);
                                    // Scales the padded source into the buffer's top-left area of
                                    // bufferWidth by bufferHeight pixels.
                                    bufferCanvas.drawBitmap(sourceBitmap, srcRect, dstRect, androidCanvas.bitmapPaint);
                                    androidCanvas.canvas.clipRect((float) target.left, (float) target.top,
                                            (float) target.right, (float) target.bottom);
                                    // The buffer is drawn shifted back by the scaled pads, so the
                                    // unpadded source area lands on target.left/top and the clip
                                    // above trims the padding. Example: target.left 50 with
                                    // scaledLeftPad 2.6 draws at x 47.
                                    int drawLeft = (int) Math.round(target.left - scaledLeftPad);
                                    int drawTop = (int) Math.round(target.top - scaledTopPad);
                                    androidCanvas.canvas.drawBitmap(buffer, drawLeft, drawTop, alphaPaint);
                                }
                            }
                            androidCanvas.canvas.restore();
                            break;
                        }
                        case 2: {
                            // polyline
                            AisTarget aisTarget = (AisTarget) primitive;
                            // create adjusted shape
                            if (aisTarget.relativeCoordinates == null) {
                                // Relative coordinates are computed once and cached on the
                                // primitive, and later draws reuse them. Each absolute point is
                                // offset by minus the tile origin, so (300,520) on a tile whose
                                // origin is (256,512) becomes (44,8).
                                TileDrawState xy = aisTarget.tile.origin();
                                aisTarget.relativeCoordinates = new TileDrawState[aisTarget.getAbsoluteCoordinates().length][];
                                for (int k = 0; k < aisTarget.relativeCoordinates.length; ++k) {
                                    aisTarget.relativeCoordinates[k] = new TileDrawState[aisTarget.absoluteCoordinates[k].length];
                                    for (int l = 0; l < aisTarget.relativeCoordinates[k].length; ++l)
                                        aisTarget.relativeCoordinates[k][l] = aisTarget.absoluteCoordinates[k][l].offset(-xy.x, -xy.y);
                                }
                            }
                            TileDrawState[][] coordinates = aisTarget.relativeCoordinates;
                            // The item's offset is used as a rotation angle; a non-zero value
                            // transforms each part before it is added to the path.
                            float rotatedAngle = item.offset;
                            ((AndroidPathGeometry) pathCanvas).path.rewind();
                            // All parts go into one rewound path, each begun with moveTo, so they
                            // become separate sub-paths drawn by a single drawPath call.
                            for (TileDrawState[] tile : coordinates) {
                                if (rotatedAngle != 0)
                                    tile = CoordinateUtils.transform(tile, rotatedAngle);
                                // A part with fewer than two points cannot form a segment and is
                                // skipped.
                                if (tile.length < 2) {
                                    continue;
                                }

                                ((AndroidPathGeometry) pathCanvas).path.moveTo((float) tile[0].x, (float) tile[0].y);
                                for (int k = 1; k < tile.length; ++k) {
                                    ((AndroidPathGeometry) pathCanvas).path.lineTo((int) tile[k].x, (int) tile[k].y);
                                }
                            }
                            ((AndroidTileCanvas) canvas).drawPath(pathCanvas, item.paint);
                        }
                    }
                }
            }
        }
    }

    public void fillBackground(int color) {
        // The mask takes the top byte of an ARGB colour and undoes the sign extension that >> adds
        // when the top bit is set: 0x80FF0000 gives 128. A fully transparent colour draws nothing,
        // and any other is blended over the existing content with SRC_OVER.
        int alpha = (color >> 24) & 0xff;
        if (alpha > 0) {
            ((AndroidTileCanvas) canvas).canvas.drawColor(color,
                    (alpha == 0) ? PorterDuff.Mode.CLEAR : PorterDuff.Mode.SRC_OVER);
        }
    }

    public void drawOverlays(Set<items.TileItem> overlays, TileCoord tile) {
        // The set is copied into a list and sorted by the items' natural ordering, which fixes the
        // draw order; the set itself is left untouched.
        ArrayList<items.TileItem> itemList = new ArrayList<>(overlays);
        Collections.sort(itemList);

        for (items.TileItem item : itemList) {
            // Each item receives the tile's origin, the renderer's shared TileBuffer and no extra
            // render settings.
            item.draw(canvas, tile.origin(), imageRenderer, TileRenderSettings.NONE);
        }
    }
}
