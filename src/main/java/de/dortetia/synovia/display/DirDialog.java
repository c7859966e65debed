package de.dortetia.synovia.display;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.HiddenFileFilter;
import de.dortetia.synovia.sailtimer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * File and folder picker. Extras: START_PATH (folder to open), FORMAT_FILTER (file name endings
 * that are listed; all files when missing), CAN_SELECT_FILE (default true) and CAN_SELECT_DIR
 * (default false: the Select button picks the folder shown). The pick is returned with
 * RESULT_OK in the extra RESULT_PATH; back returns RESULT_CANCELED.
 */
public class DirDialog extends ListActivity {
	public File currentDir;
	public String[] formatFilter;
	public boolean canSelectFile;
	public boolean canSelectDir;
	/** Entries of the list: the parent folder first (when there is one), then folders, then files. */
	public ArrayList<File> entries = new ArrayList<File>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dir_dialog);
		Intent intent = getIntent();
		formatFilter = intent.getStringArrayExtra("FORMAT_FILTER");
		canSelectFile = intent.getBooleanExtra("CAN_SELECT_FILE", true);
		canSelectDir = intent.getBooleanExtra("CAN_SELECT_DIR", false);
		String start = intent.getStringExtra("START_PATH");
		File dir = new File(start == null ? "/" : start);
		// A start path that is a file, or missing, opens the nearest existing folder above it.
		while (dir != null && !dir.isDirectory())
			dir = dir.getParentFile();
		Button select = (Button) findViewById(R.id.select);
		select.setVisibility(canSelectDir ? View.VISIBLE : View.GONE);
		select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWith(currentDir);
			}
		});
		showDir(dir == null ? new File("/") : dir);
	}

	/** Lists the folder: hidden entries are left out, folders and matching files sorted by name. */
	public final void showDir(File dir) {
		currentDir = dir;
		((TextView) findViewById(R.id.path)).setText(dir.getAbsolutePath());
		entries.clear();
		ArrayList<File> dirs = new ArrayList<File>();
		ArrayList<File> files = new ArrayList<File>();
		File[] list = dir.listFiles(new HiddenFileFilter(this));
		if (list != null) {
			Arrays.sort(list);
			for (File f : list) {
				if (f.isDirectory())
					dirs.add(f);
				else if (matches(f.getName()))
					files.add(f);
			}
		}
		ArrayList<String> names = new ArrayList<String>();
		if (dir.getParentFile() != null) {
			entries.add(dir.getParentFile());
			names.add("..");
		}
		for (File f : dirs) {
			entries.add(f);
			names.add(f.getName() + "/");
		}
		for (File f : files) {
			entries.add(f);
			names.add(f.getName());
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	/** True when no filter is set or the name ends with one of the filter's endings, any case. */
	public final boolean matches(String name) {
		if (formatFilter == null)
			return true;
		String lower = name.toLowerCase();
		for (String ending : formatFilter) {
			if (lower.endsWith(ending.toLowerCase()))
				return true;
		}
		return false;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		File f = entries.get(position);
		if (f.isDirectory())
			showDir(f);
		else if (canSelectFile)
			finishWith(f);
	}

	public final void finishWith(File f) {
		Intent result = new Intent();
		result.putExtra("RESULT_PATH", f.getAbsolutePath());
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
}
