/*
 * Tests the file picker in a temporary folder holding one subfolder with a .DB and a .txt file,
 * filtered by "db".
 */
package com.obmezo.app.kfzkosten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileDialogCNTest extends AppTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Collects the adapter's items, which are the display names showDir builds.
	 */
	private static List<Object> names(ListView list) {
		List<Object> names = new ArrayList<Object>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add(list.getItemAtPosition(i));
		}
		return names;
	}

	@Test
	public void foldersOpenAndOnlyFilteredFilesAreListed() throws Exception {
		File sub = folder.newFolder("sub");
		new File(sub, "a.DB").createNewFile();
		new File(sub, "b.txt").createNewFile();
		Intent in = new Intent().putExtra("START_PATH", folder.getRoot().getPath())
				.putExtra("SELECTION_MODE", SelectionMode.MODE_OPEN).putExtra("FORMAT_FILTER", new String[] { "db" });
		FileDialogCN picker = start(FileDialogCN.class, in).get();
		ListView list = picker.getListView();
		// The root holds no files, so only the parent row and the subfolder are listed.
		assertEquals(Arrays.asList("../", "sub/"), names(list));

		// Opening sub lists only a.DB, since the filter ignores case and drops b.txt; row 0 then
		// leads back up.
		shadowOf(list).performItemClick(1);
		assertEquals(Arrays.asList("../", "a.DB"), names(list));
		shadowOf(list).performItemClick(0);
		assertEquals(Arrays.asList("../", "sub/"), names(list));

		// Back finishes without RESULT_OK, so the caller sees RESULT_CANCELED.
		picker.onBackPressed();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
	}
}
