package btools.routingapp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;

import app.files.StoragePaths;

/**
 * Stand-in for the segment installer of the BRouter library, which is not to be had here. The
 * real one downloads routing data tiles (*.rd5) into segments4/ of the data folder; this one
 * shows that folder and the tiles in it, so that they can be put there by hand.
 */
public class BInstallerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File dir = new File(StoragePaths.rootDir + "segments4");
		StringBuilder text = new StringBuilder(dir.getAbsolutePath()).append('\n');
		String[] names = dir.list();
		if (names != null)
			for (String name : names)
				if (name.endsWith(".rd5"))
					text.append('\n').append(name);
		TextView view = new TextView(this);
		view.setText(text);
		setContentView(view);
	}
}
