/*
 * Shows a migration guide page in a WebView with three buttons, which either run one step of a
 * three-step storage migration, open the main SynoVia screen or defer. The current step comes from
 * the stored "migration_state" setting. It is forced to 0 when the app data folder is missing, or
 * to 1 when no map folder is stored. Button 2 calls runStep for that step: step 1 copies the
 * external file tree into the app data folder on a thread, step 2 opens the settings screen, and
 * step 3 hands map copying to a MigrationWorker. The background steps report to a Handler on the
 * UI thread, which records the next state and finishes the activity.
 */
package de.dortetia.synovia.display;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.files.StoragePaths;
import synovia.services.LocaleContextFactory;
import app.settings.AppSettings;
import app.settings.MapPrefsFragment;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.SynoVia_App;
import de.dortetia.synovia.sailtimer.R;

import app.geo2.TileMath;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class MigrationActivity extends AppCompatActivity implements View.OnClickListener {
	public String logTag = "MigrationActivity";
	/**
	 * Step selector read by onClick: 0 runs step 1, 1 runs step 2, 2 runs step 3; any other value
	 * makes button 2 do nothing.
	 */
	public int migrationState;
	/**
	 * Written by MigrationWorker on its own thread and read by ProgressUpdater on the UI thread to
	 * show "done/total".
	 */
	public int progressDone = 0, progressTotal = 0;

	/**
	 * Returns true only when Files.copy completes; an IOException is printed and gives false, so
	 * callers can skip follow-up work for that file.
	 */
	public static boolean copyFile(MigrationActivity activity, File source, File target) {
		boolean copied = false;
		try {
			File parentTarget = target.getParentFile();
			if (!parentTarget.exists())
				parentTarget.mkdirs();

			System.currentTimeMillis();
			// The target is removed first because Files.copy without REPLACE_EXISTING throws when
			// the target already exists.
			if (target.exists())
				target.delete();
			Files.copy(source.toPath(), target.toPath());

			copied = true;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return copied;
	}

	/**
	 * When the stored app language differs from the system locale, the base context is swapped for
	 * a localized one before super.attachBaseContext, so this activity's resources load in the
	 * stored language.
	 */
	@Override public void attachBaseContext(Context base) {
		String storedLanguage = SynoVia_App.getLanguage();
		String currentLanguage = base.getResources().getConfiguration().locale.getLanguage();

		if (!storedLanguage.equals(currentLanguage))
			base = LocaleContextFactory.createLocalizedContext(storedLanguage, base);

		super.attachBaseContext(base);
	}

	/**
	 * Only step 2 returns true, after its activity starts synchronously; steps 1 and 3 start a
	 * thread and return false, leaving the state update to their handlers. Below Android Q nothing
	 * runs and false is returned.
	 */
	public final boolean runStep(int step) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

			File externalFiles = new File(StoragePaths.externalRootDir);
			File internalFiles = new File(StoragePaths.appDataDir);

			Thread copyFiles = null;
			if (step == 1) {
				((ProgressBar) this.findViewById(R.id.progressbar1)).setVisibility(View.VISIBLE);
				// The no-argument Handler binds to the looper of the UI thread that runs runStep,
				// so handleMessage and finish() run there. A what of 0 stores "1"; -1 leaves the
				// state unchanged; either way the activity closes.
				@SuppressLint("HandlerLeak") Handler doneHandler = new Handler() {

					@Override public void handleMessage(Message msg) {
						if (msg.what >= 0)
							AppSettings.setString(SynoVia.getAppContext(), "migration_state", "1");
						finish();
					}
				};
				copyFiles = new Thread(new Runnable() { @Override public void run() {

					boolean externalExists = externalFiles.exists();
					boolean internalExists = internalFiles.exists();
					
					// The external tree is copied only when the internal folder is absent and the
					// external one exists. The done message is sent anyway, so the state becomes
					// "1" even when nothing was copied, but not when the copy failed.
					boolean copyFailed = false;
					if (!internalFiles.exists() && externalFiles.exists()) {
						boolean mkdirs = internalFiles.mkdirs();
						copyFailed = !mkdirs;
						if (mkdirs) try {
							TileMath.copyDirectory(externalFiles, internalFiles);
						} catch (IOException e) {
							e.printStackTrace();
							copyFailed = true;
						}	
					}	

					doneHandler.sendEmptyMessage(copyFailed ? -1 : 0);
				}});
			} else if (step == 2) {
				Bundle b = new Bundle();
				b.putInt("set", 12);
				Intent intent = new Intent(this, SettingsTabFragmentActivity.class);
				intent.putExtras(b);
				startActivity(intent);
				// Returning true here is what lets onClick store state "2" once the settings
				// screen is launched.
				return true;
			} else if (step == 3) {

				// Only a positive what stores "10"; MigrationWorker sends 1 when it has walked all
				// map entries.
				@SuppressLint("HandlerLeak") Handler doneHandler = new Handler() {
					@Override public void handleMessage(Message msg) {
						if (msg.what > 0) {
							AppSettings.setString(SynoVia.getAppContext(), "migration_state", "10");
						}
						finish();
					}
				};

				final TextView infoText = (TextView) findViewById(R.id.tv_bar);
				final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar3);
				// The bar and text view are made visible here on the UI thread; the worker changes
				// them only through posted ProgressUpdater runs.
				progressBar.setVisibility(View.VISIBLE);
				infoText.setText("   ");
				infoText.setVisibility(View.VISIBLE);
				copyFiles = new Thread(new MigrationWorker(this, progressBar, doneHandler, infoText));
			} else {
				return false;
			}

			// Reached only for steps 1 and 3, the two branches that assign copyFiles.
			copyFiles.start();
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		// Keeps the screen on while this view stays attached, so a long copy is not interrupted by
		// the screen timing out.
		v.setKeepScreenOn(true);
		Intent intent;
		Bundle extras;

		if (v == findViewById(R.id.btn_1)) {

			// Stores "11" before SynoVia starts.
			AppSettings.setString(this, "migration_state", "11");
			// The "ignore" button stores "11" and launches SynoVia with the launching intent
			// forwarded.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				StoragePaths.initStoragePaths();

			intent = new Intent(this, SynoVia.class);
			Intent myIntent = getIntent();
			String iAction = myIntent.getAction();
			String iData = myIntent.getDataString();
			extras = myIntent.getExtras();
			// Forwards the launching action, data and extras so SynoVia receives the original
			// request.
			intent.setAction(iAction);
			if (iData != null)
				intent.setData(myIntent.getData());
			if (extras != null)
				intent.putExtras(extras);
			startActivity(intent);

		} else if (v == findViewById(R.id.btn_2)) {

			// State 0 returns right after starting step 1 without finishing; the step's handler
			// closes the activity when the copy ends.
			if (migrationState == 0) {

				runStep(1);
				return;

			} else if (migrationState == 1) {

				// Below Android Q runStep(2) returns false, so no state is stored, yet the branch
				// still falls through to finish().
				if (runStep(2))
					AppSettings.setString(this, "migration_state", "2");

			} else {

				// State 2 starts step 3 and returns; the worker's handler finishes the activity
				// later.
				if (migrationState == 2)
					runStep(3);
				return;
			}
		} else if (v == findViewById(R.id.btn_3)) {

			// The "later" button forwards the intent the same way but stores no state, so the
			// migration screen starts from the same step next time.
			intent = new Intent(this, SynoVia.class);
			Intent myIntent = getIntent();
			String iAction = myIntent.getAction();
			String iData = myIntent.getDataString();
			extras = myIntent.getExtras();
			intent.setAction(iAction);
			if (iData != null)
				intent.setData(myIntent.getData());
			if (extras != null)
				intent.putExtras(extras);
			startActivity(intent);
		} else {
			return;
		}

		// Reached after button 1, button 3 and the state-1 branch of button 2.
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.migration_main);

		final WebView webView = (WebView) findViewById(R.id.main);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDatabaseEnabled(false);
		// Caching is off so the bundled page is read fresh from assets on each load.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			@TargetApi(24) public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				String url = request.getUrl().toString();
				if(!url.startsWith("http://") && !url.startsWith("https://")){
					try{view.loadUrl(url);}catch(Exception e){};
					return true;
				}
				try{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}catch(Exception e){}
				return true;
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(!url.startsWith("http://") && !url.startsWith("https://")){
					try{view.loadUrl(url);}catch(Exception e){};
					return true;
				}
				try{
					startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
				}catch(Exception e){}
				return true;
			}
		});

		// "de" in any letter case selects the German page; every other language gets the default
		// page.
		String nation = getApplicationContext().getResources().getConfiguration().locale.getLanguage();
		webView.loadUrl(nation.equalsIgnoreCase("de") ? "file:///android_asset/manual_de/migration_de.html" : "file:///android_asset/manual/migration.html");
		
		migrationState = AppSettings.getMigrationState(SynoVia.getAppContext());

		// The stored state is overridden: a missing app data folder means step 1 is still needed,
		// and a missing map folder means step 2.
		if (!new File(StoragePaths.appDataDir).exists()) {
			migrationState = 0;
		} else if (MapPrefsFragment.loadMapDir(SynoVia.getAppContext()) == null) {
			migrationState = 1;
		}

		Button btn1 = (Button) findViewById(R.id.btn_1);
		btn1.setOnClickListener(this);
		btn1.setText(R.string.ignore);
		Button btn_2 = (Button) findViewById(R.id.btn_2);
		btn_2.setOnClickListener(this);
			
		// Labels read "start 1" to "start 3"; for any other state the button keeps its layout
		// text.
		if (migrationState == 0)
			btn_2.setText(getResources().getString(R.string.start) + " 1");
		else if (migrationState == 1)
			btn_2.setText(getResources().getString(R.string.start) + " 2");
		else if (migrationState == 2)
			btn_2.setText(getResources().getString(R.string.start) + " 3");
		Button btn3 = (Button) findViewById(R.id.btn_3);
		btn3.setOnClickListener(this);
		btn3.setText(R.string.later);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case android.R.id.home:
				// The action bar's home button behaves like the back button.
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
