/*
 * Keeps the zoom level, map offset and target scale tied to one RenderSettings and animates scale
 * changes on its own worker thread. setZoomLevel clamps the level and either sets the target scale
 * 2^zoom at once or primes AnimationTask with a start value and a 250 ms window and wakes it. The
 * task then advances the scale every 15 ms pass through setTargetScale, which notifies listeners.
 * While remainingSteps is positive, each pass also moves the offset in pixel space. Fields are
 * shared between the caller's thread and the worker, with the target scale guarded by the
 * animator's lock.
 */
package app.render3;

import geo.BoundingBox;

import geo2.ListenerSet;

import app.geo2.TileMath;

import worker.WorkerThread;

public class ZoomAnimator extends ListenerSet implements ZoomControl {
    public final RenderSettings settings;
    public final AnimationTask task;
    public double offsetX;
    public double offsetY;
    public byte minZoom;
    public byte maxZoom;
    public byte zoomLevel;
    public double targetScale;
    public BoundingBox bounds;

    public ZoomAnimator(RenderSettings settings) {
        this.settings = settings;
        // 127 is the largest byte value; minZoom defaults to 0, so the initial clamp range is
        // 0..127.
        this.maxZoom = 127;
        this.task = new AnimationTask();
        // The worker is started here, so every instance owns a running thread until
        // MapRenderer.destroy.
        this.task.start();
    }

    public final void setOffset(double x, double y) {
        if (this.bounds == null) {
            this.offsetX = x;
            this.offsetY = y;
        } else {
            // Each coordinate is clamped into the bounds; x 200 with minX -180 and maxX 180 gives
            // 180.
            this.offsetX = Math.max(Math.min(x, this.bounds.maxX), this.bounds.minX);
            this.offsetY = Math.max(Math.min(y, this.bounds.maxY), this.bounds.minY);
        }
    }

    public final void setZoomLevel(int zoom, boolean animated) {
        // Example: zoom 30 with range 0..127 stays 30, and -3 becomes 0.
        this.zoomLevel = (byte) Math.max(Math.min(zoom, this.maxZoom), this.minZoom);
        if (animated) {
            AnimationTask animation = this.task;
            double currentTargetScale;
            synchronized (this) {
                currentTargetScale = this.targetScale;
            }
            // Example: target scale 1 and zoom 3 give a new scale of 8 and a delta of 7, so the
            // task interpolates from 1 to 8.
            double newTargetScale = Math.pow(2.0D, this.zoomLevel);
            double delta = newTargetScale - currentTargetScale;
            animation.startValue = currentTargetScale;
            // targetValue holds the difference, not the final scale; the task adds startValue
            // back.
            animation.targetValue = delta;
            animation.animating = true;
            long now = System.currentTimeMillis();
            animation.startTime = now;
            animation.endTime = now + 250L;
            synchronized (animation) {
                // notify must be called while holding the task's monitor, hence this block.
                animation.notify();
            }
        } else {
            this.setTargetScale(Math.pow(2.0D, this.zoomLevel));
            synchronized (this) { }
        }
    }

    public void setTargetScale(double byScale) {
        // Stored under the lock, with listeners notified only after it is released.
        synchronized (this) {
            this.targetScale = byScale;
        }
        this.notifyListeners();
    }

    public class AnimationTask extends WorkerThread {
        public boolean animating;
        public long startTime;
        public long endTime;
        public double startValue;
        public double targetValue;
        public int remainingSteps;

        private AnimationTask() {}

        @Override
        public void doWork() throws InterruptedException {
            // Each pass moves the offset by the remaining pixel distance divided by
            // remainingSteps, clamps the result to [0, mapSize] at the current zoom, then restarts
            // the scale animation through setZoomLevel.
            if (remainingSteps != 0) {
                double mapY = TileMath.yToPixel(ZoomAnimator.this.offsetY,  0L);
                double mapX = TileMath.xToPixel(ZoomAnimator.this.offsetX,  0L);

                double deltaY = Math.abs(0 - mapY);
                deltaY /= remainingSteps;

                double deltaX = Math.abs(0 - mapX);
                deltaX /= remainingSteps;

                double verticalSign = Math.signum(mapY - 0);
                double horizontalSign = Math.signum(mapX - 0);


                double moveY = verticalSign*deltaY;
                double moveX = horizontalSign*deltaX;

                remainingSteps--;

                ZoomAnimator outer = ZoomAnimator.this;
                synchronized (outer) {
                    // move the offset by one step in pixel space, clamped to the map size
                    long mapSize = TileMath.getMapSize(outer.zoomLevel, outer.settings.getTileSize());
                    double pixelY = TileMath.yToPixel(outer.offsetY, mapSize) - moveY;
                    double pixelX = TileMath.xToPixel(outer.offsetX, mapSize) - moveX;
                    double clampedY = Math.min(Math.max(0.0, pixelY), (double) mapSize);
                    outer.setOffset(TileMath.pixelToX(Math.min(Math.max(0.0, pixelX), (double) mapSize), mapSize), TileMath.pixelToY(clampedY, mapSize));
                    outer.setZoomLevel(outer.zoomLevel, true);
                }
                outer.notifyListeners();
            }

            if (animating) {
                float progress;
                // At or after endTime the exact final value startValue + targetValue is applied
                // and animating stops.
                if (System.currentTimeMillis() >= endTime) {
                    animating = false;
                    progress = 1.0F;
                    ZoomAnimator.this.setTargetScale(targetValue * progress + startValue);
                    synchronized (ZoomAnimator.this) {
                    }
                } else {
                    // Progress is the elapsed share of 250 ms; after 100 ms it is 0.4, and with
                    // start 1 and delta 7 the scale becomes 3.8.
                    progress = (float) (System.currentTimeMillis() - startTime) / (float) 250;
                    ZoomAnimator.this.setTargetScale(targetValue * progress + startValue);
                }
            }
            // Sleeps 15 ms between passes, so a 250 ms animation gets about 16 updates.
            Thread.sleep(15L);
        }

        @Override
        public boolean hasWork() {
            // The worker has work while steps remain or an animation runs.
            return this.remainingSteps > 0 || this.animating;
        }
    }
}
