package com.talrifen.deviceAPI;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;

import com.talrifen.Native;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin "ContactSet": creates a device contact (setNewContact, through ContactNew), updates one
 * (setContactUpdata, through ContactUpdata) and finds contacts (getFine). Each answers with
 * "_onsuccess" carrying the contacts concerned, or "_onerror" naming the section and value being
 * written when the provider failed.
 */
public class Contact extends TalrifenPlugin {
	private static final String LOG_TAG = "Contact";

	public static final int REASON_CREATED = 1;
	public static final int REASON_UPDATED = 2;
	public static final int REASON_FOUND = 3;

	public static final String ERROR_CREATE = "1701";
	public static final String ERROR_UPDATE = "1702";
	public static final String ERROR_FIND = "1703";

	/** Last value the helpers wrote. */
	public static String m_strTempName = "";
	/** Section the helpers are writing. */
	public static String m_strTempFilter = "";
	/** Contacts found by the last getFine. */
	private static JSONArray m_foundContacts = new JSONArray();

	public Contact(String objectId) {
		super(objectId);
	}

	@Override
	public void init(JSONObject params) {
	}

	@Override
	public void execute(String method, JSONObject params) {
		TalrifenPermissionManager permissionManager = TalrifenPermissionManager.getInstance();
		permissionManager.setClazz(getClass());
		if (!permissionManager.hasPermissions()) {
			permissionManager.permissionrunUiThread();
			return;
		}
		executeContact(params);
	}

	@Override
	public void onPermissionGranted(JSONObject params) {
		executeContact(params);
	}

	@Override
	public void release(JSONObject params) {
	}

	private void executeContact(JSONObject json) {
		String method = json.optString("method");
		String errorCode = ERROR_FIND;
		m_strTempName = "";
		m_strTempFilter = "";
		m_foundContacts = new JSONArray();
		try {
			JSONObject params = json.getJSONObject("params");
			if (method.equals("setNewContact")) {
				errorCode = ERROR_CREATE;
				ContactNew contactNew = new ContactNew(getManager().getContext());
				contactNew.setNewContact(params);
				contactNew.ContactClose();
				sendSuccess(REASON_CREATED);
			} else if (method.equals("setContactUpdata")) {
				errorCode = ERROR_UPDATE;
				ContactUpdata contactUpdata = new ContactUpdata(getManager().getContext());
				contactUpdata.setContactUpdata(params);
				contactUpdata.ContactUpdateClose();
				sendSuccess(REASON_UPDATED);
			} else if (method.equals("getFine")) {
				getFine(params.getString("field"), params.getString("value"));
				sendSuccess(REASON_FOUND);
			} else {
				Log.w(LOG_TAG, "unknown method " + method);
			}
		} catch (JSONException e) {
			sendError(errorCode, "parameter error: " + e.getMessage());
		} catch (RuntimeException e) {
			Log.e(LOG_TAG, "contact provider error", e);
			sendError(errorCode, "failed at " + m_strTempFilter + " [" + m_strTempName + "]: " + e.getMessage());
		}
	}

	/**
	 * Finds the raw contacts whose field holds the value ("uniqueid" matches the raw contact id
	 * exactly, the other fields match part of their main value) and returns them as a JSON array
	 * of the script's contact objects. The result is also kept for the reply of the running call.
	 */
	public String getFine(String field, String value) {
		ContentResolver resolver = getManager().getContext().getContentResolver();
		String selection;
		String[] args;
		if (ContactDefined.UNIQUEID.equals(field)) {
			selection = Data.RAW_CONTACT_ID + "=?";
			args = new String[] { value };
		} else {
			selection = Data.MIMETYPE + "=? AND " + Data.DATA1 + " LIKE ?";
			args = new String[] { ContactDefined.mimetypeOf(field), "%" + value + "%" };
		}
		Set<Long> rawContactIds = new LinkedHashSet<Long>();
		if (args[0] != null) {
			Cursor cursor = resolver.query(Data.CONTENT_URI, new String[] { Data.RAW_CONTACT_ID }, selection, args, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					rawContactIds.add(cursor.getLong(0));
				}
				cursor.close();
			}
		}
		JSONArray contacts = new JSONArray();
		for (Long rawContactId : rawContactIds) {
			contacts.put(readContact(resolver, rawContactId));
		}
		m_foundContacts = contacts;
		return contacts.toString();
	}

	private JSONObject readContact(ContentResolver resolver, long rawContactId) {
		JSONObject contact = new JSONObject();
		String[] projection = { Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5,
				Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10 };
		Cursor c = resolver.query(Data.CONTENT_URI, projection, Data.RAW_CONTACT_ID + "=?",
				new String[] { String.valueOf(rawContactId) }, Data._ID);
		try {
			contact.put(ContactDefined.UNIQUEID, String.valueOf(rawContactId));
			while (c != null && c.moveToNext()) {
				String mimetype = c.getString(0);
				JSONObject item = new JSONObject();
				if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
					item.put("displayname", text(c, 1)).put("givenname", text(c, 2)).put("familyname", text(c, 3))
							.put("prefix", text(c, 4)).put("middlename", text(c, 5)).put("suffix", text(c, 6));
					contact.put(ContactDefined.CONTACTNAME, item);
				} else if (Nickname.CONTENT_ITEM_TYPE.equals(mimetype)) {
					contact.put(ContactDefined.NICKNAME, text(c, 1));
				} else if (Note.CONTENT_ITEM_TYPE.equals(mimetype)) {
					contact.put(ContactDefined.NOTE, text(c, 1));
				} else if (Event.CONTENT_ITEM_TYPE.equals(mimetype)) {
					if (c.getInt(2) == Event.TYPE_BIRTHDAY) {
						contact.put(ContactDefined.BIRTHDAY, text(c, 1));
					}
				} else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
					item.put("value", text(c, 1)).put("type", type(c, mimetype)).put("label", text(c, 3));
					append(contact, ContactDefined.PHONENUMBERS, item);
				} else if (Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
					item.put("value", text(c, 1)).put("type", type(c, mimetype)).put("label", text(c, 3));
					append(contact, ContactDefined.EMAILS, item);
				} else if (Website.CONTENT_ITEM_TYPE.equals(mimetype)) {
					item.put("value", text(c, 1)).put("type", type(c, mimetype)).put("label", text(c, 3));
					append(contact, ContactDefined.URLS, item);
				} else if (Im.CONTENT_ITEM_TYPE.equals(mimetype)) {
					item.put("value", text(c, 1)).put("type", type(c, mimetype)).put("label", text(c, 3))
							.put("ptype", ContactDefined.protocolCode(c.getInt(5))).put("plabel", text(c, 6));
					append(contact, ContactDefined.IMS, item);
				} else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimetype)) {
					item.put("street", text(c, 4)).put("city", text(c, 7)).put("region", text(c, 8))
							.put("postcode", text(c, 9)).put("country", text(c, 10))
							.put("type", type(c, mimetype)).put("label", text(c, 3));
					append(contact, ContactDefined.ADDRESSES, item);
				} else if (Organization.CONTENT_ITEM_TYPE.equals(mimetype)) {
					item.put("company", text(c, 1)).put("title", text(c, 4)).put("department", text(c, 5))
							.put("type", type(c, mimetype)).put("label", text(c, 3));
					append(contact, ContactDefined.ORGANIZATIONS, item);
				}
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "contact json error " + e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return contact;
	}

	private static String text(Cursor c, int column) {
		String value = c.getString(column);
		return value == null ? "" : value;
	}

	private static String type(Cursor c, String mimetype) {
		return ContactDefined.typeCode(mimetype, c.isNull(2) ? -1 : c.getInt(2));
	}

	private static void append(JSONObject contact, String field, JSONObject item) throws JSONException {
		JSONArray list = contact.optJSONArray(field);
		if (list == null) {
			list = new JSONArray();
			contact.put(field, list);
		}
		list.put(item);
	}

	private void sendSuccess(int reason) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("eventid", "onsuccess");
			obj.put("reason", reason);
			obj.put("contacts", m_foundContacts);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Native.SendDeviceEvent(getObjectId(), "_onsuccess", obj.toString());
	}

	private void sendError(String errorCode, String errorMsg) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("errorcode", errorCode);
			obj.put("errormsg", errorMsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Native.SendDeviceEvent(getObjectId(), "_onerror", obj.toString());
	}
}
