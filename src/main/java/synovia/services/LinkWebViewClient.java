package synovia.services;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.dortetia.synovia.SynoVia;

/**
 * Keeps link navigation inside the WebView; the constructor argument is ignored.
 */
public class LinkWebViewClient extends WebViewClient {

	public LinkWebViewClient(final SynoVia parent) {
		
	}
	
	/**
	 * Returning true tells the WebView framework the app has dealt with the lost renderer, so the
	 * process is not killed.
	 */
	@Override
	public boolean onRenderProcessGone(WebView view,
			RenderProcessGoneDetail detail) {		
		return true;
	}

	/**
	 * Loads each link in the same view and reports it handled; load failures are ignored.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url)
	{
		try {
			view.loadUrl(url);
		} catch (final Exception e) {}

		return true;
	}
	
}
