/*
 * WebViewClient that intercepts every navigation in the view. A URL starting with "http", which
 * includes https, closes the dialog and is opened elsewhere through ACTION_VIEW. Returning true
 * stops the WebView from loading any URL itself, so non-http links do nothing.
 */
package app.ui;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.files.Logger2;

// Opens http links in an external browser and closes the dialog
public class ExternalLinkClient extends WebViewClient {

	public final RouteFilterFragment fragment;
	public final Dialog dialog;

	public ExternalLinkClient(RouteFilterFragment owner, Dialog progressDialog) {
		super();
		fragment = owner;
		dialog = progressDialog;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("http")) {
			dialog.dismiss();
			// Failures, such as no app being able to handle the URL, are logged and not thrown.
			try {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				fragment.getActivity().startActivity(browserIntent);
			} catch (Exception e) {
				Logger2.logErrorWithException("OfflineMapListFragment", "Exception.", e);
			}
		}

		return true;
	}
}
