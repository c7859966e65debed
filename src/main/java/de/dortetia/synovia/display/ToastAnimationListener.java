/*
 * Advances an InfoToast's queue whenever its fade-out finishes: the next waiting message is shown,
 * or, with none left, the banner is hidden and marked as not showing.
 */
package de.dortetia.synovia.display;

import android.view.View;
import android.view.animation.Animation;

public class ToastAnimationListener implements Animation.AnimationListener
{
	public final InfoToast toast;

	@Override
	public void onAnimationStart(Animation animation)
	{}

	@Override
	public void onAnimationEnd(Animation animation)
	{
		InfoToast.ToastMessage next = toast.queue.poll();
		if (next != null) { // show next message
			toast.show(next);
		} else { // nothing in the pipeline; hide it.
			toast.current = null;
			toast.toastLayout.setVisibility(View.GONE);
			toast.showing = false;
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{}

	public ToastAnimationListener(InfoToast toast)
	{
		this.toast = toast;
	}
}
