/*
 * Keeps a WebView from loading links itself: http and https addresses open through an ACTION_VIEW
 * intent, and "intent:" links go as data to the connected plugin whose service matches. Every URL
 * returns true, so the WebView stays on its current page.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.dortetia.synovia.SynoVia;

import java.util.HashMap;

public class IntentUrlWebViewClient extends WebViewClient {

	public final Activity activity;

	public IntentUrlWebViewClient(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
		if (urlNewString.startsWith("https://")
				|| urlNewString.startsWith("http://")) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(urlNewString));
				this.activity.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;

		} else if (urlNewString.startsWith("intent:")) {
			// The seven-character "intent:" prefix is removed, so "intent:abc/x" leaves "abc/x".
			String urlNew = urlNewString.substring(7);

			if (SynoVia.installedPlugins != null
					&& SynoVia.installedPlugins.size() > 0) {
				String serviceName = "";
				// The first installed plugin whose label starts the remaining text supplies the
				// service name; with no match it stays empty.
				for (int ii = 0; ii < SynoVia.installedPlugins.size(); ii++) {
					HashMap<String, String> pluginMap = SynoVia.installedPlugins
							.get(ii);
					if (urlNew.startsWith(pluginMap.get("label"))) {
						serviceName = pluginMap.get("servicename");
						break;
					}
				}

				if (SynoVia.pluginConnections != null
						&& SynoVia.pluginConnections.size() > 0) {
					// Every connection whose package appears in the service name receives the text
					// with the current time in milliseconds, so several plugins can get the same
					// link.
					for (int ii = 0; ii < SynoVia.pluginConnections.size(); ii++) {
						if (serviceName
								.contains(SynoVia.pluginConnections.get(ii).pluginPackage)) {
							SynoVia.pluginConnections.get(ii).sendData(urlNew,
									System.currentTimeMillis());
						}
					}
				}
			}

			return true;
		}

		return true;
	}
}
