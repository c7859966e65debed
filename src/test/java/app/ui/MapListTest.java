package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.export.CalibrationOverlay;
import app.track.MapList;
import app.track.MapManager;
import app.track.RouteArea;
import de.dortetia.synovia.LaunchApp;
import de.dortetia.synovia.SynoVia;
import de.dortetia.synovia.display.ListsTabActivityFragment;
import de.dortetia.synovia.display.MapFragmentBase;
import de.dortetia.synovia.display.MapsForgeActivity;
import de.dortetia.synovia.sailtimer.R;

/** The offline maps of the maps tab: a picked file imported, chosen for the map, an image handed to calibration, a map deleted; maps fetched from a catalogue. */
@RunWith(RobolectricTestRunner.class)
public class MapListTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Activity main;
	private Intent opened;
	private ListsTabActivityFragment lists;
	private ActivityController<ListsTabActivityFragment> screen;

	/** Opens the maps tab from the drawer, on its offline list. */
	private RouteFilterFragment open() {
		main.findViewById(R.id.map).performClick();
		opened = shadowOf(main).getNextStartedActivityForResult().intent;
		screen = Robolectric.buildActivity(ListsTabActivityFragment.class, opened).setup();
		lists = screen.get();
		shadowOf(Looper.getMainLooper()).idle();
		RouteListFragment maps = (RouteListFragment) lists.currentFragment;
		maps.tabHost.setCurrentTab(1);
		shadowOf(Looper.getMainLooper()).idle();
		return (RouteFilterFragment) maps.getChildFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	/** The list closes and hands its answer to the main screen. */
	private void closed() {
		assertTrue(lists.isFinishing());
		shadowOf(main).receiveResult(opened, shadowOf(lists).getResultCode(), shadowOf(lists).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int row(RouteFilterFragment list, long id) {
		for (int i = 0; i < list.adapter.getCount(); i++)
			if (list.adapter.getItem(i).routeId == id)
				return i;
		return -1;
	}


	/** The add button's file picker answers with that file. */
	private RouteArea importMap(RouteFilterFragment list, File file) {
		list.getView().findViewById(R.id.add).performClick();
		return picked(list, file);
	}

	/** The picker that the list started answers with that file; the list holds one more map. */
	private RouteArea picked(RouteFilterFragment list, File file) {
		int count = MapManager.maps.size();
		Intent picker = shadowOf(lists).getNextStartedActivityForResult().intent;
		// The list is paused while the picker shows, and takes the picked file when it resumes.
		screen.pause();
		shadowOf(lists).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", file.getPath()));
		screen.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(count + 1, MapManager.maps.size());
		RouteArea map = MapManager.maps.get(count);
		assertTrue(row(list, map.routeId) >= 0);
		return map;
	}

	@Test
	public void importsChoosesCalibratesAndDeletesMaps() throws Exception {
		File lake = MapList.lakeMbtiles(folder.getRoot(), null);
		File bay = new File(folder.getRoot(), "bay.png");
		try (FileOutputStream out = new FileOutputStream(bay)) {
			Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		main = LaunchApp.launch();

		// Chosen: a tap on its row, then Back, shows it on the map.
		RouteFilterFragment list = open();
		RouteArea map = importMap(list, lake);
		int row = row(list, map.routeId);
		list.getListView().performItemClick(null, row, row);
		list.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		closed();
		assertEquals(map.routeId, MapManager.currentMap.routeId);

		// Calibrate, offered for an image, opens the calibration on the map.
		list = open();
		RouteArea image = importMap(list, bay);
		list.onContextItemSelected(RouteListFragment2Test.contextItem(4, row(list, image.routeId)));
		closed();
		assertEquals(image.routeId, MapFragmentBase.savedMapMode);
		assertTrue(SynoVia.mapFragment.mapContainer instanceof CalibrationOverlay);

		// Delete, once confirmed.
		list = open();
		list.onContextItemSelected(RouteListFragment2Test.contextItem(1, row(list, map.routeId)));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1, MapManager.indexOfMapId(map.routeId));
		assertEquals(-1, row(list, map.routeId));

		// Download opens the chosen catalogue; a map file tapped there comes back to the list to be fetched.
		list.getView().findViewById(R.id.download).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Intent catalogue = shadowOf(lists).getNextStartedActivityForResult().intent;
		MapsForgeActivity page = Robolectric.buildActivity(MapsForgeActivity.class, catalogue).setup().get();
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://ftp-stud.hs-esslingen.de/pub/Mirrors/download.mapsforge.org/maps/", shadowOf(web).getLastLoadedUrl());
		WebViewClient links = shadowOf(web).getWebViewClient();
		assertFalse(links.shouldOverrideUrlLoading(web, link("https://download.example/maps/europe/")));
		assertFalse(page.isFinishing());
		assertTrue(links.shouldOverrideUrlLoading(web, link("https://download.example/maps/europe/malta.map")));
		assertTrue(page.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		assertEquals("https://download.example/maps/europe/malta.map", shadowOf(page).getResultIntent().getStringExtra("doenload_url"));
	}

	/**
	 * The folder button's Map set on a folder of three images with world files, 0.1 by 0.05 degrees each, meeting at
	 * 61 N 5.1 E: chosen, the main screen shows each where it lies, also where the three meet; a set of images of
	 * different sizes draws.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void showsMapSetImagesWhereTheyLie() throws Exception {
		File northWest = image(folder.newFolder("coast"), 200, 100, 200, 100);
		main = LaunchApp.launch();
		RouteArea map = mapSet(northWest);
		assertTrue(map.source.endsWith("coast.mapset"));

		// 5 pixels into the north-west image from where the three meet: each where its world file puts it
		assertEquals(Color.MAGENTA, MapList.showOnMainScreen((SynoVia) main, map, 61002500, 5097500, 12, Color.MAGENTA));
		Bitmap shown = MapList.mainScreen();
		assertEquals(Color.MAGENTA, shown.getPixel(shown.getWidth() / 2 - 20, shown.getHeight() / 2 - 20));
		assertEquals(Color.CYAN, shown.getPixel(shown.getWidth() / 2 + 20, shown.getHeight() / 2 - 20));
		assertEquals(Color.YELLOW, shown.getPixel(shown.getWidth() / 2 - 20, shown.getHeight() / 2 + 20));

		// images of 200 x 100, 100 x 50 and 160 x 80 pixels, chosen while the view already lies where they meet: its neighbours at once
		RouteArea fjord = mapSet(image(folder.newFolder("fjord"), 100, 50, 160, 80));
		assertEquals(Color.MAGENTA, MapList.showOnMainScreen((SynoVia) main, fjord, 61002500, 5097500, 12, Color.MAGENTA));
		shown = MapList.mainScreen();
		assertEquals(Color.CYAN, shown.getPixel(shown.getWidth() / 2 + 20, shown.getHeight() / 2 - 20));
		assertEquals(Color.YELLOW, shown.getPixel(shown.getWidth() / 2 - 20, shown.getHeight() / 2 + 20));

		// 80 pixels west of the north-east image's east edge: the north-west image at the screen's west edge
		assertEquals(Color.CYAN, MapList.showOnMainScreen((SynoVia) main, map, 61025000, 5160000, 12, Color.CYAN));
		shown = MapList.mainScreen();
		assertEquals(Color.MAGENTA, shown.getPixel(2, shown.getHeight() / 2));
	}

	/** Map set from the folder button, the picker answering with one image of the folder. */
	private RouteArea mapSet(File image) {
		RouteFilterFragment list = open();
		list.getView().findViewById(R.id.loaddir).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return picked(list, image);
	}

	/**
	 * Three images with world files in a folder, 0.1 by 0.05 degrees each: magenta north-west (200 x 100 pixels), cyan
	 * north-east and yellow south-west of 61 N 5.1 E, of the given sizes. Returns the first.
	 */
	private static File image(File dir, int eastWidth, int eastHeight, int southWidth, int southHeight) throws Exception {
		image(dir, "ne", Color.CYAN, eastWidth, eastHeight, 5.1, 61.05);
		image(dir, "sw", Color.YELLOW, southWidth, southHeight, 5.0, 61.0);
		return image(dir, "nw", Color.MAGENTA, 200, 100, 5.0, 61.05);
	}

	/** An image of one colour, its world file putting its north-west corner at a position. */
	private static File image(File dir, String name, int color, int width, int height, double west, double north) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(dir, name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Files.write(new File(dir, name + ".wld").toPath(), (0.1 / width + "\n0\n0\n" + -0.05 / height + "\n" + west + "\n" + north + "\n").getBytes(StandardCharsets.US_ASCII));
		return file;
	}

	/** A tap on a link of the page. */
	private static WebResourceRequest link(final String url) {
		return new WebResourceRequest() {
			public Uri getUrl() {
				return Uri.parse(url);
			}

			public boolean isForMainFrame() {
				return true;
			}

			public boolean isRedirect() {
				return false;
			}

			public boolean hasGesture() {
				return true;
			}

			public String getMethod() {
				return "GET";
			}

			public Map<String, String> getRequestHeaders() {
				return Collections.emptyMap();
			}
		};
	}
}
