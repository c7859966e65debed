package de.dortetia.synovia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;
import androidx.documentfile.provider.DocumentFile;
import app.gps.LoggerHost;
import app.files.Logger2;
import app.geo.GeoFormat;
import geo.UtmCoordinate;
import app.map.NullSafeStrings;
import app.settings.AppSettings;
import app.track.WaypointManager;
import synovia.tiles.LayoutDownloadTask;
import de.dortetia.synovia.display.MainTabActivity;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.sailtimer.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class SynoVia extends MainTabActivity implements SharedPreferences.OnSharedPreferenceChangeListener, LoggerHost {

	private static final String DEBUG_NAME = "SynoVia";
	private static final String INTENT_LAST_STR = "last_intent_str";
	public static int dockMode;
	public static int currentTab;
	public static int defaultTab = 1;

	public static MapFragmentBase mapFragment;

	public static int currentLayer;
	public static ImageView compassImage2;

	public static Handler uiHandler;

	public static Location anchorLocation = new Location("Anchor");
	public static int lastRotation = -1;
	
	public static Display defaultDisplay = null;

	public static boolean autoDock = true;
	public static boolean canSwitch = true;
	
	public ImageView compassImage;
	public ImageView bottomImage;
	public ImageView bottomButton;
	public ImageView bigImage;
	public ImageView iconTop;

	public IntentFilter packageFilter;
	public ScrollView scrollView;

	@Override
	public void onStop() {
		super.onStop();

		long stopTime = System.currentTimeMillis();
		ScreenStateReceiver.screenOn = false;

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
			setForeground(false);

		unbindServices();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	public void adjustButtonLayout() {

		if (iconTop == null)
			return;

		if (bottomImage == null)
			return;

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		float widthPx = 48;
		float heightPx = 48;

		float density = getResources().getDisplayMetrics().density;

		if (lastRotation == Surface.ROTATION_0) {
			if (currentTab == 0) {

				if (dockMode == 0) {
					// icon view
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (widthPx * density), (int) (heightPx * density));
					iconTop.setLayoutParams(lp);
				} else {
					// fill whole line
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (widthPx * density) * 3,
							(int) (heightPx * density));
					iconTop.setLayoutParams(lp);
				}
			} else {

				View infoElement = findViewById(R.id.info_fragment_container);

				if (infoElement != null) {
					// if dual pane: icon view - justify icon view to the left

					if (dockMode == 0) {
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (widthPx * density), (int) (heightPx * density));
						iconTop.setLayoutParams(lp);
					} else {
						// fill whole line
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (widthPx * density) * 3,
								(int) (heightPx * density));
						iconTop.setLayoutParams(lp);
					}
				} else {
					// no dual pane: invisible icon
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, 48);
					iconTop.setLayoutParams(lp);
				}
			}

		} else {

			View infoElement = findViewById(R.id.info_fragment_container);
			if (infoElement != null) {
				// if dual pane: icon view - justify icon view to the left
				
				if (dockMode == 0) {
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (widthPx * density), (int) (heightPx * density));
					iconTop.setLayoutParams(lp);
				} else {
					// fill whole line
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (widthPx * density) * 3,
							(int) (heightPx * density));
					iconTop.setLayoutParams(lp);
				}
			} else {
				// no dual pane: invisible icon
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, 48);
				iconTop.setLayoutParams(lp);
			}
		}
	}
	public static class ScreenStateReceiver extends BroadcastReceiver {
		public static boolean screenOn = true;

		@Override
		public void onReceive(Context context, Intent intent) {
			NullSafeStrings.toStringIfPresent(intent);
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				screenOn = false;
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				screenOn = true;
			} else {
				return;
			}
		}
	}

	public final void handleIntent(final Intent intent) {

		try {

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					String s = intent.getAction();

					if (intent.hasExtra("used") == true)
						return;

					if (s.equals(Intent.ACTION_VIEW)) {
						Uri uri = null;
						String scheme = intent.getScheme();
						String type = intent.getType();
						try {
							uri = intent.getData();
						} catch (Exception e) {
						}
						;

						NullSafeStrings.toStringIfPresent(uri);

						if (scheme == null && uri.toString().equals("newwpt") == true) {
							// new waypoint uri
							if (currentTab != 0) {
								defaultTab = currentTab;
								currentTab = 0;
								applyTab(SynoVia.this, currentTab);
								showInfoFragment(SynoVia.this, currentTab);
							}
							setKeepScreenOn(true);

							if (mapFragment == null || mapFragment.mapView == null) {
								AppSettings.setViewMode(getAppContext(), 15);
							} else {
								mapFragment.setViewMode(15);
							}

						} else if (scheme != null && scheme.equals("geo") == true) {
							// geo: uri

							String str;
							try {
								Uri u = intent.getData();
								str = u.getSchemeSpecificPart();
							} catch (Exception ex) {
								Logger2.logErrorWithException(DEBUG_NAME, "Exception.", ex);
								return;
							}

							int qu = str.indexOf("q=");

							double lat = 0;
							double lng = 0;
							String name = "none";

							if (str.length() > 0 && qu == -1) {

								// option 1: Latitude, Longitude[, AltitudeInMeter]
								// option 2: /[UTM zone Number / Letter]! Easting Northing
								// examples:
								// geo:41.4167343330078,1.92099583148956
								// geo:41.4167343330078,1.92099583148956,MyLocation
								// geo:46.94488437,7.44597856
								// geo:/33S!304556.176350! 5200674.174150

								String pos = str;

								String[] pos2 = pos.split(",");

								if (pos2.length == 1) {
									// UTM:
									// geo:/33S!304556.176350! 5200674.174150
									// or:
									// geo:/320000E 5000000N

									pos = pos2[0];
									while (pos.startsWith("/") == true) {
										pos = pos.substring(1);
									}

									UtmCoordinate utm;
									try {
										utm = new UtmCoordinate(pos);
										lat = utm.toLatLng().getLatitude();
										lng = utm.toLatLng().getLongitude();
									} catch (Exception ex) {
										Logger2.logErrorWithException(DEBUG_NAME, "Exception.", ex);
									}

								} else {
									try {
										lat = Double.parseDouble(pos2[0]);
										lng = Double.parseDouble(pos2[1]);
										if (pos2.length == 3) {
											double alt = Double.parseDouble(pos2[2]);
										}
									} catch (NumberFormatException ex) {

									}
								}

							} else if (qu != -1) {

								String str2 = str.substring(qu + 2);

								// option1: oruxmaps: geo:0,0?q=49.53518,10.33723(Meine Location 123)
								// or geo:0,0?q=Berlin

								String preLQ = str.substring(0, str.indexOf("?"));

								String[] pos2 = preLQ.split(",");
								if (pos2.length == 1)
									pos2 = str2.split(",");
								try {
									lat = Double.parseDouble(pos2[0].trim());
									lng = Double.parseDouble(pos2[1].trim());
									if (pos2.length == 3) {
										double alt = Double.parseDouble(pos2[2]);
									}
								} catch (NumberFormatException ex) {
								}

								if (str2.length() > 0) {
									if (str2.startsWith("loc:") == true && str2.indexOf("(") > 0) {
										int lookahead = str2.indexOf("(");
										String pre = str2.substring(4, lookahead).trim();
										String post = str2.substring(lookahead + 1);
										name = str2.substring(str2.indexOf("(") + 1, str2.indexOf(")"));

										try {
											String[] pos3 = pre.trim().split(",");
											lat = Double.parseDouble(pos3[0]);
											lng = Double.parseDouble(pos3[1]);
											if (pos3.length == 3) {
												// 3rd coordinate = Altitude in m
												double alt = Double.parseDouble(pos3[2]);
											}
										} catch (NumberFormatException ex) {
										}

									}
									// normal wpt name
									else if (str2.indexOf("(") > 0) {
										int lookahead = str2.indexOf("(");
										String pre = str2.substring(0, lookahead);
										String post = str2.substring(lookahead + 1);
										name = str2.substring(str2.indexOf("(") + 1, str2.indexOf(")"));

										try {
											String[] pos3 = pre.trim().split(",");
											lat = Double.parseDouble(pos3[0]);
											lng = Double.parseDouble(pos3[1]);
											if (pos3.length == 3) {
												// 3rd coordinate = Altitude in m
												double alt = Double.parseDouble(pos3[2]);
											}
										} catch (NumberFormatException ex) {
										}

									}
									// no wpt name
									else {
										name = str2;
									}

								}

							}

							if (lat == 0 && lng == 0 || lat == 1 && lng == 1) {

								Geocoder geocoder = new Geocoder(getAppContext());

								try {
									name = GeoFormat.decodeSpaces(name);

									List<Address> addressList = geocoder.getFromLocationName(name, 5);

									if (addressList != null && addressList.size() > 0) {
										// Latitude and Longitude of the given Address
										Address address = addressList.get(0);
										if (address.hasLatitude()) {
											lat = address.getLatitude();
											lng = address.getLongitude();
										}
									}
								} catch (IOException ex) {
									Logger2.logErrorWithException(DEBUG_NAME, "Geocoder ", ex);
								}

							}

							// N29" 22.475 E35"03.890
							// 29.37458333, 35.06483333

							// geo:0,0?q=29.3656 35.0104 (Corona)
							// geo:29.3656, 35.0104 ( Corona )
							if (lat == 0 || lng == 0 || lat == 1 || lng == 1) {

								Logger2.showToast(getApplicationContext(), getAppContext().getResources().getText(R.string.no_position).toString());

							} else {

								WaypointManager.setPendingWaypoint(GeoFormat.decodeSpaces(name), lat, lng, null);

								if (currentTab != 0) {
									defaultTab = currentTab;
									currentTab = 0;
									applyTab(SynoVia.this, currentTab);
									showInfoFragment(SynoVia.this, currentTab);
								}

								if (mapFragment == null || mapFragment.mapView == null) {
									AppSettings.setViewMode(getAppContext(), 5);
								} else {
									mapFragment.setViewMode(5);
								}

							}

						} else if (scheme != null && scheme.equals("http") == true || scheme != null && scheme.equals("https") == true) {
							// http(s) map link

							String str;
							try {
								Uri u = intent.getData();
								str = u.getSchemeSpecificPart();
							} catch (Exception ex) {
								Logger2.logErrorWithException(DEBUG_NAME, "Exception.", ex);
								return;
							}

							int qu = str.indexOf("q=");

							// extract position + name
							String fullStr = str;
							str = str.substring(qu + 2);

							Logger2.logError("", "str: " + fullStr + " :: " + str);

							if (str.startsWith("loc:") == true) {
								str = str.substring(4);
							}

							int commaPos = str.indexOf("(");

							String name = "no name";
							String posStr = "";

							try {
								if (commaPos != -1) {
									posStr = str.substring(0, commaPos);

									if (commaPos <= 1) {

										int amPos = str.indexOf("&");
										if (amPos > 0) {
											posStr = str.substring(commaPos + 1, amPos);
										} else {
											posStr = str.substring(commaPos) + "1"; // make sure the error case will not confuse to zeros
										}
									}

								} else {
									posStr = str;
								}

								if (str.indexOf("(") > 5 && str.indexOf(")") > str.indexOf("(")) {
									name = str.substring(str.indexOf("(") + 1, str.indexOf(")"));
								}

							} catch (Exception ex) {
								Logger2.logError("", "str: " + str);
								Logger2.logErrorWithException(DEBUG_NAME, "Exception.", ex);
							}
							;

							try {
								String[] pos2 = posStr.trim().split(",");
								double lat = Double.parseDouble(pos2[0]);
								double lng = Double.parseDouble(pos2[1]);
								if (lat != 0 && lng != 0 && lat != 1 && lng != 1) {

									WaypointManager.addOrUpdateWaypoint(getAppContext(), GeoFormat.decodeSpaces(name), lat, lng, System.currentTimeMillis());

									AppSettings.setLastWpt(getAppContext(), WaypointManager.getCurrentIndex());

									if (currentTab != 0) {
										defaultTab = currentTab;
										currentTab = 0;
										applyTab(SynoVia.this, currentTab);
										showInfoFragment(SynoVia.this, currentTab);
									}

									AppSettings.setViewMode(getAppContext(), 3);
									mapFragment.setViewMode(3);

								} else {
									Toast.makeText(getApplicationContext(), getAppContext().getResources().getText(R.string.no_position), Toast.LENGTH_LONG)
											.show();
								}
							} catch (java.lang.NumberFormatException ex) {
								// no coordinates in the link: import it as a file
								importFile(SynoVia.this, uri);
							}

						} else if (scheme != null && scheme.equals("file") == true) {

							if (uri == null) {
								return;
							}

							final String path = uri.getPath();

							
							String pathLower = path.toLowerCase();
							
							if (pathLower.endsWith(".kml") || pathLower.endsWith(".kml.txt") || pathLower.endsWith(".gpx")
									|| pathLower.endsWith(".tcx") || pathLower.endsWith(".igc")) {

								if (intent.hasExtra("route") == true) {
									logTo(SynoVia.this, path, 1);
									return;
								}

								showImportDialog(SynoVia.this, path);

							} else if (pathLower.endsWith(".osz") || pathLower.endsWith(".mbtiles") || pathLower.endsWith(".map")) {

								// show dialog: load or add as map extension?
								logTo(SynoVia.this, path, 4);

							} else if (pathLower.endsWith(".exe") ) {
								logTo(SynoVia.this, path, 5);
							}
						}
						else if (scheme != null && scheme.equals("content") == true) {

							NullSafeStrings.toStringIfPresent(uri);

							if (uri == null) {
								return;
							}

							try {

								DocumentFile documentFile = DocumentFile.fromSingleUri(getAppContext(), uri);

								documentFile.isFile();
								NullSafeStrings.toStringIfPresent(documentFile.getParentFile());
								documentFile.getName();
								NullSafeStrings.toStringIfPresent(documentFile.getUri());
								documentFile.getName();
								documentFile.canRead();
								documentFile.getType();

								String streamType2 = "";
								if (uri.toString().toLowerCase().endsWith("gpx")
										|| documentFile.getName().toLowerCase().endsWith("gpx") == true) {
									streamType2 = "gpx";
								} else if (uri.toString().toLowerCase().endsWith("kml")
										|| documentFile.getName().toLowerCase().endsWith("kml") == true) {
									streamType2 = "kml";
								} else if (uri.toString().toLowerCase().endsWith("geojson")
										|| documentFile.getName().toLowerCase().endsWith("geojson") == true) {
									streamType2 = "geojson";
								}

								if (streamType2.equalsIgnoreCase("gpx") || streamType2.equalsIgnoreCase("kml")) {

									InputStream is = getContentResolver().openInputStream(uri);

									BufferedReader reader = new BufferedReader(new InputStreamReader(is));

									String line = "";
									String result = "";

									File f = new File(getApplicationContext().getExternalFilesDir(null).getAbsolutePath(), "temp." + streamType2);
									if (f.exists()) {
										f.delete();
									}

									FileOutputStream fos = new FileOutputStream(f);

									while ((line = reader.readLine()) != null) {
										fos.write((line + "\n").getBytes());
									}
									fos.close();
									reader.close();
									is.close();

									File f1 = f;

									reader = new BufferedReader(new FileReader(f1));

									// collect the first lines of the file
									int count = 0;
									while ((line = result + reader.readLine()) != null && count < 3) {
										result = line + "\n";
										count++;
									}

									reader.close();

									// KML or GPX File?

									final String contextRs = line.toLowerCase();

									if (contextRs.contains("<kml")) {
										// is kml file
										// rename temp.gpx to temp.kml
										f1.renameTo(
												new File(getApplicationContext().getExternalFilesDir(null).getAbsolutePath(), "temp." + "kml"));

										f = new File(getApplicationContext().getExternalFilesDir(null).getAbsolutePath(), "temp." + "kml");

									}

									// .. read file and delete afterwards

									showImportDialog(SynoVia.this, f.getAbsolutePath());
									f.deleteOnExit();

								} else {
									if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
										NullSafeStrings.toStringIfPresent(documentFile.getUri());
										documentFile.getName();
										documentFile.canRead();
									}
									return;
								}

							} catch (FileNotFoundException e) {
								Logger2.logErrorWithException(DEBUG_NAME, "Exception.", e);
							} catch (IOException | NullPointerException e) {
								Logger2.logErrorWithException(DEBUG_NAME, "Exception.", e);
							}

						} else if (scheme != null && scheme.equals("orux-mf-theme") || scheme != null && scheme.equals("backcountrynav-action")
								|| scheme != null && scheme.equals("locus-actions") || scheme != null && scheme.equals("mf-theme")
								|| scheme != null && scheme.equals("bikecomputer-mf-theme") || uri.toString().contains("Elevate.zip")) {

							if (uri == null) {
								return;
							}

							String layoutString = uri.toString();

							new LayoutDownloadTask(SynoVia.this).execute(layoutString);

						}
					}

					AppSettings.setString(SynoVia.this, INTENT_LAST_STR, SynoVia.this.getIntent().getAction() + " " + SynoVia.this.getIntent().getDataString());
					
					getIntent().putExtra("used", true);
				}

			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

}
