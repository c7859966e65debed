/*
 * Shows one message at a time in a banner inflated into the activity's content view, with an
 * optional clickable action, and queues any message that arrives while one is showing. show()
 * makes the banner visible, fades it in and posts hideRunnable for two seconds later. hideRunnable
 * starts the fade-out, and the fade-out's listener either shows the next queued message or hides
 * the banner and clears the showing flag. The showing flag, current and the queue are shared with
 * that listener, so a queued message is only taken when a fade-out ends. Clicking the action hands
 * the current message's data to listener and hides at once.
 */
package de.dortetia.synovia.display;

import android.app.Activity;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import de.dortetia.synovia.sailtimer.R;

import java.util.LinkedList;

/**
 * Information toast with an optional action button.
 */
public class InfoToast
{
	/**
	 * Messages waiting to be shown while another one is showing
	 */
	public LinkedList<ToastMessage> queue = new LinkedList<InfoToast.ToastMessage>();

	public View						toastLayout;

	/**
	 * True from the first show() until a fade-out ends with an empty queue; while it is set,
	 * showMessage queues instead of showing.
	 */
	public boolean					showing;
	public AlphaAnimation			fadeIn;
	public AlphaAnimation			fadeOut;
	public Handler					handler;

	public TextView					messageText;
	public TextView					actionText;

	/**
	 * Called when the action of the current message is clicked
	 */
	public interface ActionCallback
	{
		void onAction(Parcelable data);
	}

	public static class ToastMessage implements Parcelable
	{
		public static final Parcelable.Creator<ToastMessage> CREATOR = new Parcelable.Creator()
																			 {
																				 @Override
																				 public InfoToast.ToastMessage createFromParcel(Parcel source)
																				 {
																					 return new ToastMessage(source);
																				 }

																				 @Override
																				 public ToastMessage[] newArray(int size)
																				 {
																					 return new ToastMessage[size];
																				 }
																			 };

		public final String							text, actionLabel;
		public final Parcelable						actionData;
		public final int							icon;

		public ToastMessage(Parcel source)
		{
			this.text = source.readString();
			this.actionLabel = source.readString();
			this.icon = source.readInt();
			// Fields are read in the order writeToParcel writes them: text, action label, icon,
			// then action data. This class's own loader is used to rebuild the nested action data.
			this.actionData = source.readParcelable(ToastMessage.class.getClassLoader());
		}

		public ToastMessage(String text, String actionLabel, int icon, Parcelable data)
		{
			this.text = text;
			this.actionLabel = actionLabel;
			this.icon = icon;
			this.actionData = data;
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeString(this.text);
			dest.writeString(this.actionLabel);
			dest.writeInt(this.icon);
			dest.writeParcelable(this.actionData, 0);
		}
	}

	/**
	 * Callback for the action button
	 */
	public ActionCallback		listener;

	public final View.OnClickListener		actionClick		= new View.OnClickListener()
																	{
																		@Override
																		public void onClick(View v)
																		{
																			if (InfoToast.this.listener != null && InfoToast.this.current != null) {
																				InfoToast.this.listener.onAction(InfoToast.this.current.actionData);

																				// Removing the pending hide before running it now
																				// stops a second fade-out from starting two seconds
																				// later.
																				InfoToast.this.current = null; // drop and fade out...
																				InfoToast.this.handler.removeCallbacks(InfoToast.this.hideRunnable);
																				InfoToast.this.hideRunnable.run();
																			}
																		}
																	};

	/**
	 * Message on screen now; cleared on an action click and when the banner finally hides, so a
	 * click with no current message does nothing.
	 */
	public ToastMessage		current;

	public final Runnable	hideRunnable	= new Runnable()
												{
													@Override
													public void run()
													{
														InfoToast.this.toastLayout.startAnimation(fadeOut);
													}
												};

	public InfoToast(final Activity activity)
	{
		// Passing the content view as root attaches the inflated layout to it, so the banner
		// overlays the activity; it stays hidden until show().
		View v = activity.getLayoutInflater().inflate(R.layout.dialog_toast, (ViewGroup) activity.findViewById(android.R.id.content));
		this.toastLayout = v.findViewById(R.id.dialog_toast_layout);
		this.toastLayout.setVisibility(View.GONE);
		this.messageText = (TextView) v.findViewById(R.id.textToShow);
		this.actionText = (TextView) v.findViewById(R.id.getRight);
		this.actionText.setOnClickListener(this.actionClick);

		this.fadeIn = new AlphaAnimation(0.0f, 1.0f);
		this.fadeOut = new AlphaAnimation(1.0f, 0.0f);
		// Only the fade-out has the listener, so the queue advances when a message finishes fading
		// out, not when it appears.
		this.fadeOut.setDuration(600);
		this.fadeOut.setAnimationListener(new ToastAnimationListener(this));

		this.handler = new Handler();
	}

	public final void show(final ToastMessage message)
	{
		this.showing = true;

		this.toastLayout.setVisibility(View.VISIBLE);
		this.current = message;
		this.messageText.setText(message.text);

		// With an action label, the text is left-aligned beside the action, whose icon is drawn on
		// its left; without one, the text is centred and the action hidden. An icon of 0 draws no
		// image.
		if (message.actionLabel != null) {
			this.messageText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

			this.actionText.setVisibility(View.VISIBLE);
			this.actionText.setText(message.actionLabel);
			this.actionText.setCompoundDrawablesWithIntrinsicBounds(message.icon, 0, 0, 0);
		} else {
			this.messageText.setGravity(Gravity.CENTER);
			this.actionText.setVisibility(View.GONE);
		}

		this.fadeIn.setDuration(600);
		this.toastLayout.startAnimation(this.fadeIn);

		// Timing: the fade-in takes 600 ms, the hide starts 2000 ms after this call, and the
		// fade-out takes 600 ms, so a message is gone about 2600 ms after show().
		this.handler.postDelayed(this.hideRunnable, 2000);
	}

	/**
	 * Show the toast with the given message
	 * @param message
	 * @param actionLabel
	 */
	public void showMessage(String message, String actionLabel)
	{
		// Messages from here carry no icon and no action data, so an action click passes null to
		// the callback.
		ToastMessage m = new ToastMessage(message, actionLabel, 0, null);
		if (this.showing) { // another message is showing; queue this one until that is hidden.
			this.queue.add(m);
		} else {
			this.show(m);
		}
	}

	/**
	 * Clear pending queue and hide the current message
	 */
	public void clearAndHide()
	{
		this.queue.clear();

		// Hides now instead of waiting for the posted timer; because the queue was just emptied,
		// the fade-out's end hides the banner rather than showing another message.
		this.handler.removeCallbacks(this.hideRunnable);
		this.hideRunnable.run();
	}
}
