/*
 * Shows the bundled HTML manual in a WebView, choosing the German or the default page from the
 * locale, and turns link clicks into app actions. Links ending in share, logcat, errorsend or
 * prefs run sharing, log capture, an emailed error report or a preferences export. http, https and
 * market links open in other apps, and any other link loads inside the WebView. Log capture runs
 * in a fixed order: writeLogcat sets the static logDir and dumps logcat to log.txt, buildLogZip
 * packs logs found under logDir into a new zip, and sendErrorReport attaches that zip to a mail
 * intent.
 */
package de.dortetia.synovia.display;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.SynoVia_App;
import de.dortetia.synovia.prefs.GPSPrefs;
import de.dortetia.synovia.sailtimer.R;

import synovia.services.LocaleContextFactory;
import app.files.Logger2;
import app.files.StoragePaths;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Help Activity
 *
 * show help with android webkit view
 */
public class AboutActivity extends Activity {
	private final static String NEWLINE = System.getProperty("line.separator");
	/**
	 * Directory prefix for every log file. File names are appended to it as plain strings with no
	 * separator added. onCreate and writeLogcat both set it, and buildLogZip only reads it, so one
	 * of them must run before buildLogZip.
	 */
	public static String logDir;
	
	@Override
	public void attachBaseContext(Context base) {

		// The app's chosen language is compared with the incoming context's locale. If they
		// differ, for example app "de" on an "en" device, the base is wrapped in a localized
		// context so resources resolve in the app language.
		String lang = SynoVia_App.getLanguage();
		String newLang = base.getResources().getConfiguration().locale.getLanguage();
		
		if (!lang.equals(newLang)) {
			Context c = LocaleContextFactory.createLocalizedContext(lang, base);
			super.attachBaseContext(c);
		} else
			super.attachBaseContext(base);

	}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_main);
		ActionBar ab = getActionBar();
		// The up arrow's press arrives as android.R.id.home in onOptionsItemSelected.
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);
		
	    
	    // Uses the export directory when internal storage is selected, otherwise the root
	    // directory. writeLogcat recomputes the same value itself.
	    logDir = ((StoragePaths.useInternalStorage == true)? 
	    		StoragePaths.exportDir : StoragePaths.rootDir);

		WebView web = (WebView) findViewById(R.id.main);
		WebSettings set = web.getSettings();
		set.setJavaScriptEnabled(true);
		// turn off caching and database
		set.setDatabaseEnabled(false);
		// With caching off, the asset pages are read again on each load instead of coming from a
		// cache.
		set.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// first have a helper class WebChromeClient or WebViewClient to set our
		// code to event again
		web.setWebViewClient(new WebViewClient() {
			// API before 24
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String command = url;
				if (command.endsWith("share")) {
					try {
						// Plain-text send intent with a subject, the localized share text and a
						// store link, offered through a chooser. Any failure is swallowed.
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, "SynoVia");
                        String t = "\n" + getResources().getString(R.string.share_txt) + "\n\n";
						sendIntent.putExtra(Intent.EXTRA_TEXT, t + "https://play.google.com/store/apps/details?id=com.example.synovia \n\n");
						startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share)));
					} catch (Exception e) {
					}
				} else if (command.endsWith("logcat") == true) {
					// Build zip for log files
					try {
						// log.txt must be written first because buildLogZip zips it. On failure a
						// toast appears, and returning true keeps the WebView on the current page.
						if (!writeLogcat(AboutActivity.this)) {
							Toast.makeText(SynoVia.getAppContext(), "Log write problem", Toast.LENGTH_LONG).show();
							return true;
						}
						// The returned zip path is not used here, so the archive simply stays in
						// logDir.
						buildLogZip();
						Toast.makeText(SynoVia.getAppContext(), "Write Log",Toast.LENGTH_LONG).show();
					} catch (Exception e) {
					}
                } else if (command.endsWith("errorsend")) {
                    try {
                        if (!writeLogcat(AboutActivity.this)) {
                            Toast.makeText(SynoVia.getAppContext(), "Log write problem", Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // The path of the new zip becomes the attachment of the error report.
                        String fileName = buildLogZip();
                        sendErrorReport(AboutActivity.this, fileName);
                    } catch (Exception e) {
                    }
                } else if (command.endsWith("prefs") == true) {
                    // Neither GPSPrefs call is wrapped in try, so an exception from them leaves
                    // this callback.
                    GPSPrefs.exportPrefs(SynoVia.getAppContext());
                    Toast.makeText(SynoVia.getAppContext(), "Export Prefs", Toast.LENGTH_LONG).show();
                    GPSPrefs.writePrefsFile(SynoVia.getAppContext(), "x.x");
                }else if (command.startsWith("http://") == true || command.startsWith("https://") == true) {
                    try {
                        // Any app that handles ACTION_VIEW opens the link. If no such app exists,
                        // the exception is swallowed and the page stays as it is.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(command)));
                    } catch (Exception e) {
                    }
                } else if (command.startsWith("market://") == true) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(command)));
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        view.loadUrl(command);
                    } catch (Exception e) {
                    }
                    return true;
                }
				return true;
			}

            // Only for API 24 and later.
			@Override
			@TargetApi(Build.VERSION_CODES.N)
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // API 24+ callback with the same dispatch, taking the URL from the request. Here
                // http and https are tested in separate branches that do the same thing.
                String command = request.getUrl().toString();
				if (command.endsWith("share")) {
					try {
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, "SynoVia");
						String t = "\n" + getResources().getString(R.string.share_txt) + "\n\n";
						sendIntent.putExtra(Intent.EXTRA_TEXT, t + "https://play.google.com/store/apps/details?id=com.example.synovia \n\n");
						startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share)));
					} catch (Exception e) {
					}
				} else if (command.endsWith("logcat") == true) {
					// Build zip for log files
					try {
						if (!writeLogcat(AboutActivity.this)) {
							Toast.makeText(SynoVia.getAppContext(), "Log write problem", Toast.LENGTH_LONG).show();
							return true;
						}
						buildLogZip();
						Toast.makeText(SynoVia.getAppContext(), "Write Log",Toast.LENGTH_LONG).show();
					} catch (Exception e) {
					}
                } else if (command.endsWith("errorsend")) {
                    try {
                        if (!writeLogcat(AboutActivity.this)) {
                            Toast.makeText(SynoVia.getAppContext(), "Log write problem", Toast.LENGTH_LONG).show();
                            return true;
                        }
                        String fileName = buildLogZip();
                        sendErrorReport(AboutActivity.this, fileName);
                    } catch (Exception e) {
                    }
                } else if (command.endsWith("prefs") == true) {
                    GPSPrefs.exportPrefs(SynoVia.getAppContext());
                    Toast.makeText(SynoVia.getAppContext(), "Export Prefs", Toast.LENGTH_LONG).show();
                    GPSPrefs.writePrefsFile(SynoVia.getAppContext(), "x.x");
                } else if (command.startsWith("http://") == true) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(command)));
					} catch (Exception e) {
					}
                } else if (command.startsWith("https://") == true) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(command)));
                    } catch (Exception e) {
                    }
                } else if (command.startsWith("market://") == true) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(command)));
					} catch (Exception e) {
					}
				} else {
                    try {
                        view.loadUrl(command.toString());
                    } catch (Exception e) {
                    }
					return true;
				}
				return true;
			}

		});


        // Language comes from the application context, not from this activity's possibly localized
        // context. Only "de", in any case, selects the German manual.
        Configuration cfg = getApplicationContext().getResources().getConfiguration();
        if(cfg.locale.getLanguage().equalsIgnoreCase("de"))
            web.loadUrl("file:///android_asset/manual_de/index_sailtimer_de.html");
        else
            web.loadUrl("file:///android_asset/manual/index_sailtimer.html");
	
    }


	@Override
	public void onResume() {
		super.onResume();// Always call the superclass method first
	}



	////////////////////////////////////////////////////////////////////////////////
	// build log for debug
	public static String buildLogZip() {
		// The "*" name exists only so getParentFile yields the directory that logDir points into.
		String fn = logDir + "log.txt*";
		java.io.File f = new java.io.File(fn);
		java.io.File dir = f.getParentFile();
		ArrayList<File> files = new ArrayList<File>();
		// Keeps visible regular files whose lowercased name starts with "log.txt", for example
		// log.txt or log.txt.1.
		files.addAll(java.util.Arrays.asList(dir.listFiles(new FileFilter() {
			public String[] prefixes = { "log.txt" };

			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory() == true)
					return false;
				if (pathname.isHidden() == true)
					return false;
				String name = pathname.getName().toLowerCase();
				for (String p : prefixes) {
					if (name.startsWith(p))
						return true;
				}
				return false;
			}
		})));
		// Absolute paths go into the archive list. Entry names later keep only the part after the
		// last slash.
		ArrayList<String> txtFileArray = new ArrayList<String>();
		for (File file : files)
			txtFileArray.add(file.getAbsolutePath());

		// add system traces.txt
		try {
			// If traces.txt exists it is added here and again by the /data/anr listing below. The
			// second putNextEntry then throws ZipException for the duplicate name, and the
			// per-file catch skips it.
			File tracesFile = new File("/data/anr/traces.txt");
			if (tracesFile.exists() == true)
				txtFileArray.add("/data/anr/traces.txt");
		} catch (Exception e) {
		}
		// Adds every entry of /data/anr, subdirectories included. A directory cannot be opened by
		// FileInputStream, so the per-file catch skips it.
		f = new File("/data/anr/");
		if (f.isDirectory()) {
			File[] fs = f.listFiles();
			if (fs != null) {
				int n = fs.length;
				for (int i = 0; i < n; ++i) {
					txtFileArray.add(fs[i].getAbsolutePath());
				}
			}
		}
		try {
			// error.log and test.log are only marked for deletion at VM exit. The log.txt files
			// are deleted right after zipping.
			File ef = new File(logDir + "error.log");
			if (ef.exists() == true) {
				txtFileArray.add(logDir + "error.log");
				ef.deleteOnExit();
			}
		} catch (Exception e) {
		}
		try {
			File ef = new File(logDir + "test.log");
			if (ef.exists() == true) {
				txtFileArray.add(logDir + "test.log");
				ef.deleteOnExit();
			}
		} catch (Exception e) {
		}

		// Picks the first free name. If log.zip and log_0.zip exist, the loop ends at log_1.zip
		// with i equal to 2.
		fn = logDir + "log.zip";
		int i = 0;
		while (new File(fn).exists() == true) {
			fn = logDir + "log_" + i + ".zip";
			i++;
		}
		try {
			FileOutputStream dest = new FileOutputStream(fn);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
			// A 2048-byte buffer copies each file into its entry piece by piece.
			byte data[] = new byte[2048];
			int n = txtFileArray.size();
			for (i = 0; i < n; ++i) {
				// A per-file try means one unreadable or duplicate file leaves the rest of the
				// archive intact.
				try {
					FileInputStream fi = new FileInputStream(txtFileArray.get(i));
					BufferedInputStream origin = new BufferedInputStream(fi, 2048);
					ZipEntry entry = new ZipEntry(txtFileArray.get(i).substring(txtFileArray.get(i).lastIndexOf("/") + 1));
					out.putNextEntry(entry);
					int count;

					while ((count = origin.read(data, 0, 2048)) != -1) {
						out.write(data, 0, count);
					}
					origin.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Closing writes the zip's central directory, and the archive cannot be read without
			// it.
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// delete log files ...
		for (File file : files)
			file.delete();
		// Exceptions above are only printed, so this path is returned whether or not the zip was
		// written. By now the log.txt files from the listing have been deleted.
		return fn;
	}



	////////////////////////////////////////////////////////////////////////////////
	// build log for debug
	public static boolean writeLogcat(Context ctx) {
		// Recomputed here so the buildLogZip call that follows uses the current storage choice.
		logDir = ((StoragePaths.useInternalStorage == true)? 
				StoragePaths.exportDir : StoragePaths.rootDir);
		Display display = null;
		try {
			// ctx must be an Activity. For any other context the cast throws, and false is
			// returned before anything is logged.
			display = ((Activity) ctx).getWindowManager().getDefaultDisplay();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		final int width = display.getWidth();
		final int height = display.getHeight();
		final DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		final String vstring = ctx.getString(R.string.app_version);
		// Device details are logged at error level so they end up in the logcat dump taken below.
		Logger2.logError("SynoVia SE", "screen: " + width + " x " + height + " dpi " + metrics.densityDpi);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) ctx.getSystemService(ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
			// Memory figures are in MiB, divided as integers before the cast. A totalMem of
			// 3670016000 bytes gives 3500 and prints as "3500.0M". The percentage uses the
			// unrounded byte values.
			Logger2.logError("SynoVia SE", String.format("memory info: max %3.1fM avail. %3.1fM %3.1f %%", (double) (mi.totalMem / 1048576L), (double) (mi.availMem / 1048576L),
					mi.availMem / (double) mi.totalMem * 100.0));
		}
		Logger2.logError("SynoVia SE", "memory heap: max " + (Runtime.getRuntime().maxMemory() / 1048576L) + "M total " + (Runtime.getRuntime().totalMemory() / 1048576L) + "M free "
				+ (Runtime.getRuntime().freeMemory() / 1048576L) + "M");
		StringBuilder sbuf = new StringBuilder();
		sbuf.append("carrier: ").append(Build.BRAND).append(" ");
		sbuf.append("model: ").append(Build.MODEL).append(" ");
		sbuf.append("system: ").append(Build.VERSION.RELEASE).append(" ");
		sbuf.append("sdk: ").append(Build.VERSION.SDK_INT).append(" ");
		// Fixed version text, followed by the app_version string resource.
		sbuf.append("SynoVia SE").append(": ").append("1.12.9").append(" ");
		sbuf.append(vstring);
		Logger2.logError("SynoVia SE", sbuf.toString());
		try {
			// -d dumps the current buffer and exits, -v time adds timestamps, and -f writes to
			// logDir plus log.txt. exec splits the command on whitespace, so logDir must not
			// contain spaces.
			String command = "logcat -d -v time " + " -f " + logDir + "log.txt SynoVia:D ";
			Process process = Runtime.getRuntime().exec(command);
			// Waits for the command to finish.
			int procResult = process.waitFor();
			// Only exit code 0 counts as success. Any other code is logged and reported as false.
			if (procResult == 0) {
				return true;
			} else {
				Logger2.logError("SynoVia SE", "logcat exit " + procResult);
				return false;
			}
		} catch (InterruptedException e) {
			Logger2.logErrorWithException("SynoVia SE", "logcat ", e);
			return false;
		} catch (IOException e) {
			Logger2.logErrorWithException("SynoVia SE", "logcat ", e);
			return false;
		} catch (Exception e) {
			Logger2.logErrorWithException("SynoVia SE", "logcat ", e);
			return false;
		}
	}

	/**
	 * send error report
	 * @param context
	 * @param areaName
	 */
	public static void sendErrorReport(final Context context, final String areaName) {
		// areaName is the full path of the zip returned by buildLogZip.
		Intent mailIntent = new Intent(Intent.ACTION_SEND);
        mailIntent.setType("text/plain");
        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"bugreports@mail.example"});
		mailIntent.putExtra(Intent.EXTRA_SUBJECT, "SynoVia Error report");
		mailIntent.putExtra(Intent.EXTRA_TEXT, "Log comes here");
		File lf = new File(areaName);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri uri = FileProvider.getUriForFile(context,"com.example.synovia.sailtimer",lf);
                mailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                mailIntent.setDataAndType(uri, "text/plain");
                mailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                String uriString = (new URI("file", "//" + areaName, null)).toASCIIString();
                mailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uriString));
            }
            // NEW_TASK lets the chooser start even when context is not an Activity.
            mailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// If the chooser cannot start, the bare intent is started directly, and an exception
			// from that call is not caught.
			context.startActivity(Intent.createChooser(mailIntent, context.getResources().getText(R.string.send_mail)));
		} catch (Exception e) {
			Logger2.logErrorWithException("SynoVia SE", "log export", e);
			context.startActivity(mailIntent);
		}
	}



    ///////////////////////////////////////////////////////////////////////////
//Menu stuff

    /**
     * Handles item selections
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow acts like Back. Every other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
