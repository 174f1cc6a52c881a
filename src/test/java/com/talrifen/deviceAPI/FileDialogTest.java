package com.talrifen.deviceAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** open shows FileDialogActivity on the SD card; OK sends "_onclose" with virtual paths, cancel reason 0. */
public class FileDialogTest extends DeviceApiTest {
	private static final String OPEN = "{\"strTitle\":\"Pick\",\"constOpenMode\":1,\"strInitialPath\":\"\","
			+ "\"strFileName\":\"\",\"defaultextension\":false,\"filter\":\"Text|*.txt\",\"filterindex\":0,"
			+ "\"EnvironmentPath\":2}";

	@Before
	public void sdCard() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		new File(root, "docs").mkdirs();
		new File(root, "docs/c.txt").createNewFile();
		new File(root, "a.txt").createNewFile();
		new File(root, "b.doc").createNewFile();
		exec("f1", "FileDialog", "constructor", "{}");
	}

	@Test
	public void browsesAndReturnsTheChosenFile() throws Exception {
		FileDialogActivity dialog = open();
		ListView list = views(dialog.getWindow().getDecorView(), ListView.class).get(0);
		Button up = button(dialog, "upper");
		assertTrue(items(list).containsAll(List.of("a.txt", "docs/")));
		assertFalse(items(list).contains("b.doc"));
		assertFalse(up.isEnabled());

		click(list, "docs/");
		assertEquals(List.of("c.txt"), items(list));
		assertTrue(up.isEnabled());
		up.performClick();
		assertTrue(items(list).contains("a.txt"));
		assertFalse(up.isEnabled());

		click(list, "a.txt");
		button(dialog, "fd_ok").performClick();
		JSONObject closed = json("f1", "_onclose", "reason");
		assertEquals(1, closed.getInt("reason"));
		assertEquals("undefined", closed.getString("path"));
		JSONObject file = closed.getJSONArray("virtualfiles").getJSONObject(0);
		assertEquals("a.txt", file.getString("filename"));
		assertEquals("%SD_CARD%a.txt", file.getString("fullpath"));
		assertEquals("%SD_CARD%", file.getString("path"));
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void cancelAndMissingCard() throws Exception {
		button(open(), "fd_cancel").performClick();
		assertEquals("{\"reason\":0,\"virtualfiles\":\"\",\"path\":\"\"}", event("f1", "_onclose", "reason"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		exec("f1", "FileDialog", "open", OPEN);
		event("f1", "_onerror", "{\"errorcode\":\"1003\",\"errormsg\":\"sdcard is not mounted\"}");
	}

	private FileDialogActivity open() throws Exception {
		exec("f1", "FileDialog", "open", OPEN);
		Intent intent = started(FileDialogActivity.class.getName());
		return Robolectric.buildActivity(FileDialogActivity.class, intent).setup().get();
	}

	private static List<String> items(ListView list) {
		List<String> items = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			items.add((String) list.getAdapter().getItem(i));
		}
		return items;
	}

	private static void click(ListView list, String item) {
		int position = items(list).indexOf(item);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static Button button(FileDialogActivity dialog, String text) {
		String label = dialog.getString(dialog.getResources().getIdentifier(text, "string", dialog.getPackageName()));
		for (Button button : views(dialog.getWindow().getDecorView(), Button.class)) {
			if (label.contentEquals(((TextView) button).getText())) {
				return button;
			}
		}
		throw new AssertionError("no button " + text);
	}

	private static <T extends View> List<T> views(View view, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			found.addAll(views(((ViewGroup) view).getChildAt(i), type));
		}
		return found;
	}
}
