/*
 * Dialog button listener that posts message code -3, carrying the constructor argument in arg1, to
 * CoordinateFormatter.mapHandler, then cancels the dialog.
 */
package app.ui;

import android.content.DialogInterface;
import android.os.Message;

public class MessageSendListener implements DialogInterface.OnClickListener {

	public final int arg;

	public MessageSendListener(int arg) {
		this.arg = arg;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Pass the stored argument to the handler
		Message message = Message.obtain(CoordinateFormatter.mapHandler, -3);
		message.arg1 = arg;
		message.sendToTarget();
		dialog.cancel();
	}

}
