/*
 * The static fields hold the open dialog and its two text views, so refreshNotice can be called
 * from anywhere to reload the selected AIS target by label and redraw it. It returns early when no
 * dialog exists or when the target is not found. The title falls back to mmsi when prefixText is
 * empty.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.widget.TextView;

import app.gps.TargetRegistry;
import app.track.AisManager;
import track.AisTarget;

/**
 * Dialog which shows details about an AIS target.
 *
 */
public class NoticeDialog extends Dialog {
	public static NoticeDialog instance;
	public static TextView bodyView;
	public static TextView titleView;
	public static AisTarget notice;

	public static void refreshNotice() {
		if (null == instance)
			return;

		// Update the AIS target object from the registry
		notice = AisManager
				.getTarget(TargetRegistry.selectedTarget.label);
		if (null == notice)
			return;

		bodyView.setText(Html.fromHtml(notice.toString()));
		titleView.setText(notice.prefixText.length() > 0 ? notice.prefixText
				: notice.mmsi);
	}

	public NoticeDialog(Context context) {
		super(context);
	}
}
