/*
 * Shows a short toast with the text of a string resource when run, so the message can be handed to
 * anything that accepts a Runnable.
 */
package app.files;

import android.content.Context;
import android.widget.Toast;

public class ToastRunnable implements Runnable {

    public final Context context;
    public final int messageResId;

    public ToastRunnable(Context context, int messageResId) {
        this.context = context;
        this.messageResId = messageResId;
    }

    @Override
    public void run() {
        Toast.makeText(context, context.getText(messageResId), Toast.LENGTH_SHORT).show();
    }
}
