/*
 * Shows a web page for choosing a map file and returns the chosen link to the calling activity
 * instead of downloading the file itself. onCreate requests finish when no map directory is set,
 * then loads the "url" extra or a default map index page. It installs a WebView client that
 * catches links ending in .map, .zip, .sqlitedb or .mbtiles and passes them to finishWithDownload.
 * Other downloads the page starts are handed to an outside app through ACTION_VIEW.
 */
package de.dortetia.synovia.display;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.DownloadListener;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.WebViewClientCompat;
import androidx.webkit.WebViewCompat;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.SynoVia_App;

import synovia.services.LocaleContextFactory;
import app.files.Logger2;
import app.settings.MapPrefsFragment;

public class MapsForgeActivity extends AppCompatActivity {

	@Override
	public void attachBaseContext(Context base) {
		String userLanguage = SynoVia_App.getLanguage();

		if (!userLanguage.equals(base.getResources().getConfiguration().locale.getLanguage())) {
			base = LocaleContextFactory.createLocalizedContext(userLanguage, base);
		}

		super.attachBaseContext(base);

	}

	/**
	 * The caller must read the link from the extra key "doenload_url", spelled exactly so,
	 * together with RESULT_OK.
	 */
	public void finishWithDownload(String url) {
		Intent i = new Intent();
		
		i.putExtra("doenload_url", url); 
		setResult(Activity.RESULT_OK, i);
		finish();
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		// Without a map directory, the caller gets RESULT_CANCELED and a toast asks for the path.
		if (MapPrefsFragment.loadMapDir(SynoVia.getAppContext()) == null) {
			Logger2.showToast(SynoVia.getAppContext(), "Define Map Path first");
			setResult(Activity.RESULT_CANCELED, new Intent());
			finish();
		}

		WebViewCompat.getCurrentWebViewPackage(getApplication());

		WebView webView = new WebView(this);
		setContentView(webView);
		setTitle("Download");
		
		try {
			Bundle extras = getIntent().getExtras();
			
			if (extras == null)
				finish();
			
			String startUrl = extras.getString("url");
			
			// A missing "url" extra falls back to the mapsforge download index.
			if (startUrl == null)
				startUrl = "https://download.mapsforge.org/maps/";
			
			WebSettings settings = webView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setDatabaseEnabled(false);
			// Cached pages are used whenever present, even if stale; the network is used only
			// otherwise.
			settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			
			// From API 21 the request-based callback is used, and matching checks only the URL
			// path, so a query string after ".map" still matches. Older versions test the full URL
			// string.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				webView.setWebViewClient(new WebViewClientCompat() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
						Uri uri = request.getUrl();
						
						// Map files are handed back to the caller instead of being loaded
						if (uri.getPath().endsWith(".map")) {
							try {
								finishWithDownload(uri.toString());
								return true;
							}

							catch (Exception e) {
							}
						}

						else if (uri.getPath().endsWith(".zip")) {
							try {
								finishWithDownload(uri.toString());
								return true;
							}

							catch (Exception e) {
							}
						}

						else if (uri.getPath().endsWith(".sqlitedb")) {
							try {
								finishWithDownload(uri.toString());
								return true;
							}

							catch (Exception e) {
							}
						}

						else if (uri.getPath().endsWith(".mbtiles")) {
							try {
								finishWithDownload(uri.toString());
								return true;
							}

							catch (Exception e) {
							}
						}

						// Returning false lets the WebView load any other link itself.
						return false;
					}
				});
			
			else {
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// In this branch every link is handled here: map files end the activity
						// and the rest load into the same view, so true is always returned.
						if (url.endsWith(".map") || url.endsWith(".zip") || url.endsWith(".sqlitedb") || url.endsWith(".mbtiles")) {
							try {
								finishWithDownload(url);
							}

							catch (Exception e) {
							}
						}
						
						else {
							try {
								view.loadUrl(url);
							}

							catch (Exception e) {
							}
						}						
						
						return true;
					}
				});
			}
			
			webView.setDownloadListener(new DownloadListener() {
				@Override
				public void onDownloadStart(String url, String useragent, String contentDisposition, String mimetype, long contentLength) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				}
			});
			
			Configuration co = SynoVia.getAppContext().getResources().getConfiguration();
			co.locale.getLanguage();

			webView.loadUrl(startUrl);
		}
		
		catch (Exception e) {
			// Any setup failure closes the activity.
			e.printStackTrace();
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
