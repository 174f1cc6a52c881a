package com.talrifen.deviceAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import com.obtalor.ers.pentaone.AppStart;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** ContactSet creates (ContactNew), updates (ContactUpdata) and finds contacts in the contacts provider. */
public class ContactTest extends DeviceApiTest {
	private static final String KIM = "{\"contactname\":{\"displayname\":\"Kim Minsu\",\"familyname\":\"Kim\","
			+ "\"givenname\":\"Minsu\",\"middlename\":\"\",\"prefix\":\"\",\"suffix\":\"\"},"
			+ "\"phonenumbers\":[{\"value\":\"010-1234-5678\",\"type\":\"6\",\"label\":\"\"}],"
			+ "\"organizations\":[{\"title\":\"Engineer\",\"company\":\"Obtalor\",\"department\":\"R&D\",\"type\":\"10\",\"label\":\"\"}]";

	@Before
	public void contacts() throws Exception {
		exec("p1", "ContactSet", "constructor", "{}");
	}

	@Test
	public void createsAfterTheGrantAndFinds() throws Exception {
		exec("p1", "ContactSet", "setNewContact", KIM + "}");
		grantWhenAsked(4); // READ_CONTACTS, WRITE_CONTACTS
		JSONObject created = json("p1", "_onsuccess", "\"reason\":1");
		JSONObject kim = created.getJSONArray("contacts").getJSONObject(0);
		assertEquals("Kim Minsu", kim.getJSONObject("contactname").getString("displayname"));
		assertEquals("010-1234-5678", kim.getJSONArray("phonenumbers").getJSONObject(0).getString("value"));
		assertEquals("6", kim.getJSONArray("phonenumbers").getJSONObject(0).getString("type"));

		exec("p1", "ContactSet", "getFine", "{\"field\":\"phonenumbers\",\"value\":\"1234\"}");
		JSONArray found = json("p1", "_onsuccess", "\"reason\":3").getJSONArray("contacts");
		assertEquals(1, found.length());
		assertEquals(kim.getString("uniqueid"), found.getJSONObject(0).getString("uniqueid"));
	}

	@Test
	public void updatesTheContactAndRenamesItsGroup() throws Exception {
		grantContacts();
		String id = create(KIM + ",\"categories\":[{\"value\":\"\",\"type\":\"\",\"label\":\"Friends\"}]}");
		exec("p1", "ContactSet", "setContactUpdata", "{\"uniqueid\":\"" + id + "\",\"organizations\":[{\"title\":\"CTO\","
				+ "\"company\":\"Obtalor\",\"department\":\"R&D\",\"type\":\"10\",\"label\":\"\"}],"
				+ "\"categories\":[{\"value\":\"\",\"type\":\"\",\"label\":\"Family\"}]}");
		JSONObject kim = json("p1", "_onsuccess", "\"reason\":2").getJSONArray("contacts").getJSONObject(0);
		assertEquals("CTO", kim.getJSONArray("organizations").getJSONObject(0).getString("title"));
		try (Cursor groups = app.getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
				new String[] {ContactsContract.Groups.TITLE}, null, null, null)) {
			groups.moveToFirst();
			assertEquals("Family", groups.getString(0));
		}
	}

	@Test
	public void categoryOfAContactInNoGroupChangesNothing() throws Exception {
		grantContacts();
		ContentValues team = new ContentValues();
		team.put(ContactsContract.Groups.TITLE, "Team");
		app.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, team);
		String id = create(KIM + "}");
		exec("p1", "ContactSet", "setContactUpdata", "{\"uniqueid\":\"" + id + "\","
				+ "\"categories\":[{\"value\":\"\",\"type\":\"\",\"label\":\"Family\"}]}");
		json("p1", "_onsuccess", "\"reason\":2");
		try (Cursor groups = app.getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
				new String[] {ContactsContract.Groups.TITLE}, null, null, null)) {
			assertTrue(groups.moveToFirst());
			assertEquals("Team", groups.getString(0));
			assertFalse(groups.moveToNext());
		}
	}

	@Test
	public void addressKeepsCityAndRegionInTheirColumns() throws Exception {
		grantContacts();
		String id = create(KIM + ",\"addresses\":[{\"street\":\"Sejong-daero 110\",\"city\":\"Jung-gu\",\"region\":\"Seoul\","
				+ "\"postcode\":\"04524\",\"country\":\"KR\",\"type\":\"1\",\"label\":\"\"}]}");
		try (Cursor postal = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] {StructuredPostal.CITY, StructuredPostal.REGION}, ContactsContract.Data.MIMETYPE + "=?",
				new String[] {StructuredPostal.CONTENT_ITEM_TYPE}, null)) {
			postal.moveToFirst();
			assertEquals("Jung-gu/Seoul", postal.getString(0) + "/" + postal.getString(1));
		}
		exec("p1", "ContactSet", "getFine", "{\"field\":\"uniqueid\",\"value\":\"" + id + "\"}");
		JSONObject address = json("p1", "_onsuccess", "\"reason\":3").getJSONArray("contacts").getJSONObject(0)
				.getJSONArray("addresses").getJSONObject(0);
		assertEquals("Jung-gu/Seoul", address.getString("city") + "/" + address.getString("region"));
	}

	private void grantContacts() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
	}

	private String create(String contact) throws Exception {
		exec("p1", "ContactSet", "setNewContact", contact);
		String id = json("p1", "_onsuccess", "\"reason\":1").getJSONArray("contacts").getJSONObject(0).getString("uniqueid");
		AppStart.mark();
		return id;
	}
}
