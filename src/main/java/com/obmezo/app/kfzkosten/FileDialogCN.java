/*
 * Lets the user browse folders and pick a file. showDir fills the files list and a list of display
 * names for the adapter in the same order, so one list position indexes both. onCreate reads the
 * mode, the filter and the start folder from the launching Intent and shows that folder. Each tap
 * on a folder calls showDir again, and a tap on a file in open mode hands its path back and
 * finishes the activity.
 */
package com.obmezo.app.kfzkosten;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Lists the subfolders of START_PATH and its files whose ending is in FORMAT_FILTER. A tapped
 * folder is opened, a tapped file is returned in RESULT_PATH. Back cancels.
 */
public class FileDialogCN extends ListActivity {

	/**
	 * Display name of the row for the parent folder, which is added only when the folder has a
	 * parent.
	 */
	private static final String PARENT = "../";

	private int selectionMode;
	private String[] formatFilter;
	/**
	 * Entry i is the File behind list row i; showDir clears and rebuilds it for every folder
	 * shown.
	 */
	private final ArrayList<File> files = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent in = getIntent();
		selectionMode = in.getIntExtra("SELECTION_MODE", SelectionMode.MODE_OPEN);
		// May be null, and then accepted lets every file through.
		formatFilter = in.getStringArrayExtra("FORMAT_FILTER");
		String startPath = in.getStringExtra("START_PATH");
		// Without START_PATH the listing starts at the file system root.
		showDir(new File(startPath == null ? "/" : startPath));
	}

	private void showDir(File dir) {
		setTitle(dir.getPath());
		files.clear();
		ArrayList<String> names = new ArrayList<String>();
		if (dir.getParentFile() != null) {
			files.add(dir.getParentFile());
			names.add(PARENT);
		}

		File[] list = dir.listFiles();
		// listFiles gives null for a folder it cannot read; the empty array then leaves only the
		// parent row.
		if (list == null) {
			list = new File[0];
		}
		// Files compare by path, so within one folder the entries sort by name.
		Arrays.sort(list);
		// Folders first, then the files that pass the filter
		for (File f : list) {
			if (f.isDirectory()) {
				files.add(f);
				names.add(f.getName() + "/");
			}
		}
		for (File f : list) {
			if (f.isFile() && accepted(f.getName())) {
				files.add(f);
				names.add(f.getName());
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	private boolean accepted(String name) {
		if (formatFilter == null) {
			return true;
		}
		// Both sides are lowercased with Locale.ROOT, and the dot is prepended here: the filter
		// "db" accepts "a.DB" and rejects "b.txt".
		String lower = name.toLowerCase(Locale.ROOT);
		for (String ext : formatFilter) {
			if (lower.endsWith("." + ext.toLowerCase(Locale.ROOT))) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Valid because showDir added files and names in the same order.
		File f = files.get(position);
		if (f.isDirectory()) {
			showDir(f);
		} else if (selectionMode == SelectionMode.MODE_OPEN) {
			Intent result = new Intent();
			result.putExtra("RESULT_PATH", f.getPath());
			setResult(RESULT_OK, result);
			finish();
		}
	}
}
