/*
 * Abstract base joining gesture, scale and Runnable callbacks; subclasses must implement the scale
 * methods and run().
 */
package gestures;

import android.view.GestureDetector;
import android.view.ScaleGestureDetector;

public abstract class GestureListener
		extends GestureDetector.SimpleOnGestureListener
		implements ScaleGestureDetector.OnScaleGestureListener, Runnable
{
}
