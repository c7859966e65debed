/*
 * An Android Handler with no behavior of its own.
 */
package app.render;

import android.os.Handler;

public class UiHandler extends Handler {
}
