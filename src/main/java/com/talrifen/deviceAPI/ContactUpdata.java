/*
 * Applies a JSON description of a contact to the rows the Android contacts provider already holds
 * for one raw contact. getJsonToString, also reached through setContactUpdata, reads the id into
 * the static m_strContactId first. It then hands each present field to its setter, which parses
 * the entry, maps the caller's type code to a provider type and sends a one-operation update
 * batch. Each batch is selected by that id and the row's MIME type, so setters only rewrite
 * existing rows and never insert. A JSON error inside a setter skips only that entry, while one in
 * getJsonToString itself stops the remaining fields and leaves earlier ones written. Categories
 * rename a group through mValues, which ContactUpdateClose clears.
 */
package com.talrifen.deviceAPI;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Groups;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactUpdata {

	/**
	 * Static, so constructing any instance replaces the object that every instance uses.
	 * getJsonToString hands it the id after all fields are written.
	 */
	private static Contact Contact;
	private static ContactDefined conDefind;
	/**
	 * Static and shared by all instances. Only getJsonToString sets it, and only when the input
	 * has a non-empty uniqueid; otherwise every setter keeps targeting the id left by an earlier
	 * call, and setters called directly use whatever it holds.
	 */
	private static String m_strContactId = "";
	private Context mCtx;
	/**
	 * Lives across setter calls until ContactUpdateClose clears it. setContactCategories puts the
	 * group title here and sends its contents in the group update.
	 */
	private ContentValues mValues = new ContentValues();

	/**
	 * Keeps the context whose content resolver every setter writes through, and reassigns the two
	 * static helpers for all instances.
	 */
	public ContactUpdata(Context context) {
		mCtx = context;
		Contact = new Contact("");
		conDefind = new ContactDefined();
	}

	/**
	 * Reaches the commons-codec Base64 class only by reflection, with no direct reference compiled
	 * in. Any failure, including the class being absent at run time, is printed and yields null,
	 * which setContactPhotos treats as nothing to write.
	 */
	public static byte[] decodeBase64(byte[] params) {
		byte[] bytes = null;
		try {
			Class<?> cls = Class
					.forName("org.apache.commons.codec.binary.Base64");
			Method method = cls.getMethod("decodeBase64",
					new Class[] { byte[].class });
			// decodeBase64 is static, so the receiver passed to invoke is ignored.
			Object obj = method.invoke(cls, new Object[] { params });
			bytes = (byte[]) obj;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytes;
	}

	/**
	 * Drops whatever setContactCategories left in mValues.
	 */
	public void ContactUpdateClose() {
		mValues.clear();
	}

	public void getJsonToString(JSONObject scriptObject) {
		try {
			// Reparsing the text gives a separate copy, so nothing here touches the caller's
			// object.
			JSONObject jsonObj = new JSONObject(scriptObject.toString());

			// optString returns "" for a missing key, so absent fields are skipped. The id is read
			// before any setter runs because every setter selects rows by it.
			if (jsonObj.optString("uniqueid").toString().length() != 0) {
				String procname = "uniqueid";
				m_strContactId = jsonObj.getString(procname);
			}
			// For an array value optString returns its JSON text; "[]" has length 2, so an empty
			// array passes here and is stopped by the length test below. A non-array value makes
			// getJSONArray throw, which jumps to the catch and skips every later field, while
			// fields already handled stay written.
			if (jsonObj.optString("phonenumbers").toString().length() != 0) {
				JSONArray temp = jsonObj.getJSONArray("phonenumbers");
				int len = temp.length();
				if (len != 0) {

					// Each entry sends its own update against all phone rows of the raw contact,
					// so with two entries the second overwrites what the first wrote and the last
					// entry's values end on every matching row. The same holds for every array
					// loop below.
					for (int i = 0; i < len; i++) {
						setContactPhone(temp.getJSONObject(i));
					}
				}
			}
			if (jsonObj.optString("ims").toString().length() != 0) {
				JSONArray temp = jsonObj.getJSONArray("ims");

				int len = temp.length();
				if (len != 0) {

					for (int i = 0; i < len; i++) {
						setContactIms(temp.getJSONObject(i));
					}
				}
			}

			if (jsonObj.optString("urls").toString().length() != 0) {
				JSONArray temp = jsonObj.getJSONArray("urls");

				int len = temp.length();
				if (len != 0) {

					for (int i = 0; i < len; i++) {
						setContactWeb(temp.getJSONObject(i));
					}
				}
			}

			if (jsonObj.optString("emails").toString().length() != 0) {
				JSONArray temp = jsonObj.getJSONArray("emails");

				int len = temp.length();
				if (len != 0) {

					for (int i = 0; i < len; i++) {
						setContactEmail(temp.getJSONObject(i));
					}
				}
			}

			if (jsonObj.optString("addresses").toString().length() != 0) {
				JSONArray temp = jsonObj.getJSONArray("addresses");

				int len = temp.length();
				if (len != 0) {
					for (int i = 0; i < len; i++) {
						setContactAddress(temp.getJSONObject(i));
					}
				}
			}

			if (jsonObj.optString("organizations").toString().length() != 0) {
				JSONArray temp = jsonObj.getJSONArray("organizations");

				int len = temp.length();
				if (len != 0) {

					for (int i = 0; i < len; i++) {
						setContactOrgan(temp.getJSONObject(i));
					}
				}
			}

			if (jsonObj.optString("photos").toString().length() != 0) {
				JSONArray temp = jsonObj.getJSONArray("photos");
				int len = temp.length();

				if (len != 0) {

					for (int i = 0; i < len; i++) {
						setContactPhotos(temp.getJSONObject(i));
					}
				}
			}

			// Each category entry renames a group the contact is in; see setContactCategories.
			if (jsonObj.optString("categories").toString().length() != 0) {
				JSONArray temp = jsonObj.getJSONArray("categories");

				int len = temp.length();
				if (len != 0) {

					for (int i = 0; i < len; i++) {
						setContactCategories(temp.getJSONObject(i));
					}
				}
			}

			// contactname must be an object; a string here makes getJSONObject throw and ends the
			// method before nickname, birthday and note.
			if (jsonObj.optString("contactname").toString().length() != 0) {
				setContactName(jsonObj.getJSONObject("contactname"));
			}

			// This check lets "undefined" through; the scalar setters filter it themselves.
			if (jsonObj.optString("nickname").toString().length() != 0) {
				String procname = "nickname";
				setContactNickname(jsonObj.getString(procname));
			}

			if (jsonObj.optString("birthday").toString().length() != 0) {
				String procname = "birthday";
				setContactbirthday(jsonObj.getString(procname));
			}

			if (jsonObj.optString("note").toString().length() != 0) {
				String procname = "note";
				setContactNote(jsonObj.getString(procname));
			}

			// Reached only when nothing above threw, and called even when the input had no
			// uniqueid, with whatever id m_strContactId still holds.
			Contact.getFine("uniqueid", m_strContactId);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes one address over the raw contact's postal rows. All seven keys are required; a
	 * missing one throws JSONException, which is printed and drops the entry. The street text is
	 * stored both as the street and as the formatted address.
	 */
	public void setContactAddress(JSONObject scriptObject) {
		try {
			String note = "";
			JSONObject jsonObj = new JSONObject(scriptObject.toString());

			String strCountry = jsonObj.getString("country");
			String strPostalCode = jsonObj.getString("postcode");
			String strLocality = jsonObj.getString("city");
			String strRegion = jsonObj.getString("region");
			String strStreetAddress = jsonObj.getString("street");

			String strType = jsonObj.getString("type");
			String strLabel = jsonObj.getString("label");

			// Maps the caller's code to StructuredPostal types: "10" gives 2 (TYPE_WORK), "4"
			// gives 1 (TYPE_HOME), "0" gives 0 (TYPE_CUSTOM) and keeps the label, any other code
			// gives 3 (TYPE_OTHER). Empty or "undefined" leaves type 0 with an empty label. E.g.
			// type "0", label "Cabin" stores custom type labelled Cabin; type "4", label "Cabin"
			// stores home with the label dropped.
			int type = 0;
			if (!strType.equals("") && !strType.equals("undefined")) {
				if ("10".equals(strType)) {
					type = 2;

				} else if ("0".equals(strType)) {
					note = strLabel;
					type = 0;

				} else if ("4".equals(strType)) {
					type = 1;

				} else {
					type = 3;
				}
			}
			try {
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

				// Matches every postal row of the raw contact; when none exists the update changes
				// nothing, since no row is inserted.
				String selection = ContactsContract.Data.RAW_CONTACT_ID + " =? AND "
						+ ContactsContract.Data.MIMETYPE + " =? ";
				String[] args = new String[] { m_strContactId,
						StructuredPostal.CONTENT_ITEM_TYPE };

				operations
						.add(ContentProviderOperation
								.newUpdate(ContactsContract.Data.CONTENT_URI)
								.withSelection(selection, args)
								.withValue(StructuredPostal.FORMATTED_ADDRESS,
										strStreetAddress)
								.withValue(StructuredPostal.STREET,
										strStreetAddress)
								.withValue(StructuredPostal.CITY, strLocality)
								.withValue(StructuredPostal.REGION, strRegion)
								.withValue(StructuredPostal.POSTCODE,
										strPostalCode)
								.withValue(StructuredPostal.COUNTRY, strCountry)
								.withValue(StructuredPostal.TYPE, type)
								.withValue(StructuredPostal.LABEL, note)
								.build());

				// One operation per batch; RemoteException and OperationApplicationException are
				// printed and the entry is lost.
				mCtx.getContentResolver().applyBatch(
						ContactsContract.AUTHORITY, operations);

			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds a group holding the raw contact and sets that group's title to the entry's label. The
	 * rename applies to the group itself, so every member of it sees the new title.
	 */
	public void setContactCategories(JSONObject scriptObject) {
		try {

			JSONObject jsonObj = new JSONObject(scriptObject.toString());

			// value and type are required keys even though only label is used
			jsonObj.getString("value");
			jsonObj.getString("type");
			String strLabel = jsonObj.getString("label");

			String group_id = "";

			String[] projection = { Groups._ID, Groups.TITLE };

			// 연락처에 그룹데이터를 접근
			Cursor mCursor = mCtx.getContentResolver().query(Groups.CONTENT_URI,
					projection, null, null, Groups._ID);
			// Walks every group in _ID order and queries its membership rows. Each group holding
			// the contact overwrites group_id, so with several matches the highest _ID wins;
			// membership in groups 3 and 7 leaves group_id "7".
			while (mCursor.moveToNext()) {
				// 연락처 그룹의 group_id
				String str_group_id = mCursor.getString(0);
				// The group id comes from the provider's own _ID column and is written into the
				// clause directly rather than bound as an argument.
				String SEList = GroupMembership.GROUP_ROW_ID + " = "
						+ str_group_id + " AND " + ContactsContract.Data.MIMETYPE
						+ " = '" + GroupMembership.CONTENT_ITEM_TYPE + "'";

				String[] selectionList = new String[] {
						GroupMembership.GROUP_ROW_ID,
						GroupMembership.RAW_CONTACT_ID,
						ContactsContract.Data.MIMETYPE };
				Cursor phones = mCtx.getContentResolver()
						.query(ContactsContract.Data.CONTENT_URI,
								selectionList, SEList, null,
								ContactsContract.Data._ID);

				while (phones.moveToNext()) {
					// 연락처의 모든 group_id을 가져온 phones 에서
					// mimetype가 group_membership인 것과
					// 저장하려고 하는 먼저 가져왔던 연락처의 id가 일치하는 것을 추출
					if (phones.getString(2).equals(
							GroupMembership.CONTENT_ITEM_TYPE)) {
						// A string comparison, so m_strContactId must be in the decimal form the
						// provider returns: "42" matches, "042" does not.
						if (phones.getString(1).equals(m_strContactId)) {
							// 값이 일치한다면 따라서 해당 그룹의 group_id(group_rows) 값을 가져옴
							group_id = mCursor.getString(0);
						}
					}
				}
				// 커서 닫기
				phones.close();
			}
			// 닫기
			mCursor.close();
			// put replaces any TITLE left by an earlier call, so only the latest label is sent.
			mValues.put(Groups.TITLE, strLabel);
			// A contact in no group has no group to rename.
			if (!group_id.equals("")) {
				mCtx.getContentResolver().update(Groups.CONTENT_URI, mValues,
						Groups._ID + " = " + group_id, null);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes one address over all email rows of the raw contact. The label survives only for code
	 * "0". An empty or "undefined" value writes nothing, though type and label must still be
	 * present.
	 */
	public void setContactEmail(JSONObject scriptObject) {
		try {
			JSONObject jsonObj = new JSONObject(scriptObject.toString());

			String value = jsonObj.getString("value");
			String type = jsonObj.getString("type");

			String note = jsonObj.getString("label");

			// Email types: "10" gives 2 (work), "4" gives 1 (home), "6" gives 4 (mobile), "0"
			// gives 0 (custom) with the label, any other code gives 3 (other). E.g. type "6",
			// label "Spare" stores mobile with an empty label.
			int emailtype = 0;
			if (!type.equals("") && !type.equals("undefined")) {
				if ("10".equals(type)) {
					emailtype = 2;
					note = "";
				} else if ("0".equals(type)) {
					emailtype = 0;
				} else if ("4".equals(type)) {
					emailtype = 1;
					note = "";
				} else if ("6".equals(type)) {
					emailtype = 4;
					note = "";
				} else {
					emailtype = 3;
					note = "";
				}
			} else {
				note = "";
			}

			if (!value.equals("") && !value.equals("undefined")) {
				try {
					ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

					String selection = ContactsContract.Data.RAW_CONTACT_ID
							+ " =? AND " + ContactsContract.Data.MIMETYPE
							+ " =? ";
					String[] args = new String[] {m_strContactId,
							Email.CONTENT_ITEM_TYPE };

					operations
							.add(ContentProviderOperation
									.newUpdate(
											ContactsContract.Data.CONTENT_URI)
									.withSelection(selection, args)
									.withValue(Email.DATA,
											value)
									.withValue(Email.TYPE,
											emailtype)
									.withValue(Email.LABEL, note)
									.build());

					mCtx.getContentResolver().applyBatch(
							ContactsContract.AUTHORITY, operations);

				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (OperationApplicationException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes one IM entry; all five keys are required. Im.TYPE is always TYPE_CUSTOM and the
	 * protocol comes from ptype.
	 */
	public void setContactIms(JSONObject scriptObject) {
		try {
			JSONObject jsonObj = new JSONObject(scriptObject.toString());

			String value = jsonObj.getString("value");
			String imType = jsonObj.getString("type");
			String note = jsonObj.getString("label");
			String ptypeImType = jsonObj.getString("ptype");
			String pnote = jsonObj.getString("plabel");

			// The label is kept only when type is "0"; any other code, empty or "undefined" clears
			// it.
			if (!imType.equals("") && !imType.equals("undefined")) {
				if (!"0".equals(imType)) {
					note = "";
				}
			} else {
				note = "";
			}

			// Maps ptype "0" to "8" to Im protocols. "0" gives PROTOCOL_CUSTOM (-1) and keeps
			// plabel as the custom protocol name; every other case replaces that name with the
			// filtered label. Unknown codes give 0, the value of PROTOCOL_AIM. E.g. type "0",
			// label "Work", ptype "0", plabel "Chat" stores protocol -1 named Chat; type "3",
			// ptype "4" stores Skype with an empty name.
			int ptype = 0;
			if (!ptypeImType.equals("") && !ptypeImType.equals("undefined")) {
				if ("0".equals(ptypeImType)) {
					ptype = Im.PROTOCOL_CUSTOM;

				} else if ("1".equals(ptypeImType)) {
					ptype = Im.PROTOCOL_AIM;
					pnote = note;

				} else if ("2".equals(ptypeImType)) {
					ptype = Im.PROTOCOL_MSN;
					pnote = note;

				} else if ("3".equals(ptypeImType)) {
					ptype = Im.PROTOCOL_YAHOO;
					pnote = note;

				} else if ("4".equals(ptypeImType)) {
					ptype = Im.PROTOCOL_SKYPE;
					pnote = note;

				} else if ("5".equals(ptypeImType)) {
					ptype = Im.PROTOCOL_QQ;
					pnote = note;

				} else if ("6".equals(ptypeImType)) {
					ptype = Im.PROTOCOL_GOOGLE_TALK;
					pnote = note;

				} else if ("7".equals(ptypeImType)) {
					ptype = Im.PROTOCOL_ICQ;
					pnote = note;

				} else if ("8".equals(ptypeImType)) {
					ptype = Im.PROTOCOL_JABBER;
					pnote = note;

				} else {
					ptype = 0;
					pnote = note;
				}
			} else {
				pnote = note;
			}
			// Unlike email and web, the value is written even when empty.
			try {
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

				String selection = ContactsContract.Data.RAW_CONTACT_ID
						+ " =? AND " + ContactsContract.Data.MIMETYPE
						+ " =? ";
				String[] args = new String[] { m_strContactId,
						Im.CONTENT_ITEM_TYPE };

				operations.add(ContentProviderOperation
						.newUpdate(ContactsContract.Data.CONTENT_URI)
						.withSelection(selection, args)
						.withValue(Im.DATA, value)
						.withValue(Im.TYPE, Im.TYPE_CUSTOM)
						.withValue(Im.CUSTOM_PROTOCOL, pnote)
						.withValue(Im.PROTOCOL, ptype)
						.build());

				mCtx.getContentResolver().applyBatch(
						ContactsContract.AUTHORITY, operations);

			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes all six name parts over the raw contact's structured-name rows; all six keys are
	 * required. An entry with every part empty is skipped, but a single empty part is written as
	 * "" and replaces what was stored.
	 */
	public void setContactName(JSONObject strValue) {
		try {
			JSONObject jsonObj = new JSONObject(strValue.toString());

			String strDis = jsonObj.getString("displayname");
			String strFam = jsonObj.getString("familyname");
			String strGiv = jsonObj.getString("givenname");
			String strMid = jsonObj.getString("middlename");
			String strPre = jsonObj.getString("prefix");
			String strSuf = jsonObj.getString("suffix");

			if (strDis.length() == 0 && strFam.length() == 0
					&& strGiv.length() == 0 && strMid.length() == 0
					&& strPre.length() == 0 && strSuf.length() == 0) {
				return;
			}
			try {
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

				// Every setter matches the id against RAW_CONTACT_ID, the id getFine reports as
				// uniqueid.
				String selection = StructuredName.RAW_CONTACT_ID + " =? AND "
						+ ContactsContract.Data.MIMETYPE + " =? ";
				String[] args = new String[] { m_strContactId,
						StructuredName.CONTENT_ITEM_TYPE };

				operations.add(ContentProviderOperation
						.newUpdate(ContactsContract.Data.CONTENT_URI)
						.withSelection(selection, args)
						.withValue(StructuredName.DISPLAY_NAME, strDis)
						.withValue(StructuredName.FAMILY_NAME, strFam)
						.withValue(StructuredName.GIVEN_NAME, strGiv)
						.withValue(StructuredName.MIDDLE_NAME, strMid)
						.withValue(StructuredName.PREFIX, strPre)
						.withValue(StructuredName.SUFFIX, strSuf)
						.build());

				mCtx.getContentResolver().applyBatch(
						ContactsContract.AUTHORITY, operations);
				// Logged at error level after every batch that did not throw.
				Log.e("contact", "@@@ update!!!");
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the name on the raw contact's nickname rows; "" and "undefined" are ignored.
	 */
	public void setContactNickname(String str) {

		if (!str.equals("") && !str.equals("undefined")) {

			try {
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

				// StructuredName.RAW_CONTACT_ID names the same column as Data.RAW_CONTACT_ID used
				// by the other setters.
				String selection = StructuredName.RAW_CONTACT_ID + " =? AND "
						+ ContactsContract.Data.MIMETYPE + " =? ";
				String[] args = new String[] { m_strContactId,
						Nickname.CONTENT_ITEM_TYPE };

				operations
						.add(ContentProviderOperation
								.newUpdate(ContactsContract.Data.CONTENT_URI)
								.withSelection(selection, args)
								.withValue(Nickname.NAME, str)
								.build());

				mCtx.getContentResolver().applyBatch(
						ContactsContract.AUTHORITY, operations);

			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}

		}

	}

	// 메모 데이터
	public void setContactNote(String str) {
		// Same filter and update shape as setContactNickname, applied to note rows.
		if (!str.equals("") && !str.equals("undefined")) {
			try {
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

				String selection = ContactsContract.Data.RAW_CONTACT_ID
						+ " =? AND " + ContactsContract.Data.MIMETYPE
						+ " =? ";
				String[] args = new String[] { m_strContactId,
						Note.CONTENT_ITEM_TYPE };

				operations
						.add(ContentProviderOperation
								.newUpdate(ContactsContract.Data.CONTENT_URI)
								.withSelection(selection, args)
								.withValue(Note.NOTE, str).build());

				mCtx.getContentResolver().applyBatch(
						ContactsContract.AUTHORITY, operations);

			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Writes title, company and department over the raw contact's organization rows. All five keys
	 * are required, and the write happens even when every value is empty.
	 */
	public void setContactOrgan(JSONObject scriptObject) {
		try {
			String strNote = "";
			JSONObject jsonObj = new JSONObject(scriptObject.toString());

			String strTitle = jsonObj.getString("title");
			String company = jsonObj.getString("company");
			String strDepartment = jsonObj.getString("department");

			String sType = jsonObj.getString("type");
			String sLabel = jsonObj.getString("label");

			// "10" gives 1 (TYPE_WORK), "0" gives 0 (TYPE_CUSTOM) with the label, any other code
			// gives 2 (TYPE_OTHER). Empty or "undefined" keeps 0 with an empty label.
			int type = 0;
			if (!sType.equals("") && !sType.equals("undefined")
					&& !sType.equals("undefined")) {

				if ("10".equals(sType)) {
					type = 1;
				} else if ("0".equals(sType)) {
					strNote = sLabel;
					type = 0;
				} else {
					type = 2;
				}
			}
			try {

				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

				String selection = ContactsContract.Data.RAW_CONTACT_ID
						+ " =? AND " + ContactsContract.Data.MIMETYPE
						+ " =? ";
				String[] args = new String[] { m_strContactId,
						Organization.CONTENT_ITEM_TYPE };

				operations
						.add(ContentProviderOperation
								.newUpdate(ContactsContract.Data.CONTENT_URI)
								.withSelection(selection, args)
								.withValue(Organization.COMPANY,
										company)
								.withValue(
										Organization.DEPARTMENT,
										strDepartment)
								.withValue(Organization.TITLE,
										strTitle)
								.withValue(Organization.TYPE,
										type)
								.withValue(Organization.LABEL,
										strNote)
								.build());

				mCtx.getContentResolver().applyBatch(
						ContactsContract.AUTHORITY, operations);

			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Writes one number over all phone rows of the raw contact; value, type and label are
	 * required, and an empty number is still written.
	 */
	public void setContactPhone(JSONObject scriptObject) {
		try {
			String note = "";
			JSONObject jsonObj = new JSONObject(scriptObject.toString());

			String value = jsonObj.getString("value");
			String type = jsonObj.getString("type");
			String strLabel = jsonObj.getString("label");

			// Codes map as "4" home, "6" mobile, "10" work, "3" work fax, "2" home fax, "9" pager,
			// "1" callback, "0" custom with the label, and any other code TYPE_OTHER. Empty or
			// "undefined" leaves 0 (TYPE_CUSTOM) with an empty label. E.g. type "6", label "x"
			// stores TYPE_MOBILE and drops the label.
			int phonetype = 0;
			if (!type.equals("") && !type.equals("undefined")) {
				if ("4".equals(type)) {
					phonetype = Phone.TYPE_HOME;

				} else if ("6".equals(type)) {
					phonetype = Phone.TYPE_MOBILE;

				} else if ("10".equals(type)) {
					phonetype = Phone.TYPE_WORK;

				} else if ("3".equals(type)) {
					phonetype = Phone.TYPE_FAX_WORK;

				} else if ("2".equals(type)) {
					phonetype = Phone.TYPE_FAX_HOME;

				} else if ("9".equals(type)) {
					phonetype = Phone.TYPE_PAGER;

				} else if ("1".equals(type)) {
					phonetype = Phone.TYPE_CALLBACK;

				} else if ("0".equals(type)) {
					note = strLabel;
					phonetype = Phone.TYPE_CUSTOM;

				} else {
					phonetype = Phone.TYPE_OTHER;
				}
			}

			try {
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

				String selection = ContactsContract.Data.RAW_CONTACT_ID + " =? AND "
						+ ContactsContract.Data.MIMETYPE + " =? ";
				String[] args = new String[] { m_strContactId,
						Phone.CONTENT_ITEM_TYPE };

				operations
						.add(ContentProviderOperation
								.newUpdate(ContactsContract.Data.CONTENT_URI)
								.withSelection(selection, args)
								.withValue(Phone.NUMBER, value)
								.withValue(Phone.TYPE, phonetype)
								.withValue(Phone.LABEL, note)
								.build());

				mCtx.getContentResolver().applyBatch(
						ContactsContract.AUTHORITY, operations);

			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes the imagedata Base64 text and writes the bytes as the photo of the raw contact's
	 * photo rows.
	 */
	public void setContactPhotos(JSONObject scriptObject) {
		try {
			JSONObject jsonObj = new JSONObject(scriptObject.toString());

			String type = jsonObj.getString("imagedata");
	
			try {
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

				String selection = ContactsContract.Data.RAW_CONTACT_ID + " =? AND "
						+ ContactsContract.Data.MIMETYPE + " =? ";
				String[] args = new String[] {m_strContactId,
						Photo.CONTENT_ITEM_TYPE };

				// On a decode failure data is null, and the stored photo is left as it was.
				byte[] data = decodeBase64(type.getBytes());
				if (data == null) {
					return;
				}

				operations.add(ContentProviderOperation
						.newUpdate(ContactsContract.Data.CONTENT_URI)
						.withSelection(selection, args)
						.withValue(Photo.PHOTO, data)
						.build());

				mCtx.getContentResolver().applyBatch(
						ContactsContract.AUTHORITY, operations);

			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same as getJsonToString; both take the whole contact object.
	 */
	public void setContactUpdata(JSONObject scriptObject) {

		this.getJsonToString(scriptObject);

	}

	/**
	 * Writes one URL over the raw contact's website rows, only when value is neither empty nor
	 * "undefined".
	 */
	public void setContactWeb(JSONObject scriptObject) {
		try {
			JSONObject jsonObj = new JSONObject(scriptObject.toString());

			String value = jsonObj.getString("value");
			String strHomePage = jsonObj.getString("type");
			
			int hptype = 0;

			// Any type text other than "" or "undefined" stores TYPE_HOMEPAGE (1); otherwise 0,
			// which is TYPE_CUSTOM, with no label set.
			if (!strHomePage.equals("") && !strHomePage.equals("undefined")) {
				hptype = Website.TYPE_HOMEPAGE;
			}

			if (!value.equals("") && !value.equals("undefined")) {
				try {
					ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

					String selection = ContactsContract.Data.RAW_CONTACT_ID
							+ " =? AND " + ContactsContract.Data.MIMETYPE
							+ " =? ";
					String[] args = new String[] { m_strContactId,
							Website.CONTENT_ITEM_TYPE };

					operations
							.add(ContentProviderOperation
									.newUpdate(
											ContactsContract.Data.CONTENT_URI)
									.withSelection(selection, args)
									.withValue(Website.URL, value)
									.withValue(Website.TYPE, hptype)
									.build());
					mCtx.getContentResolver().applyBatch(
							ContactsContract.AUTHORITY, operations);

				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (OperationApplicationException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Stores the string as the event start date exactly as given; no format is checked. The
	 * selection matches every event row of the raw contact, not only birthdays, and Event.TYPE is
	 * left as stored.
	 */
	public void setContactbirthday(String str) {

		if (!str.equals("") && !str.equals("undefined")) {

			try {
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

				String selection = ContactsContract.Data.RAW_CONTACT_ID
						+ " =? AND " + ContactsContract.Data.MIMETYPE
						+ " =? ";
				String[] args = new String[] { m_strContactId,
						Event.CONTENT_ITEM_TYPE };

				operations
						.add(ContentProviderOperation
								.newUpdate(ContactsContract.Data.CONTENT_URI)
								.withSelection(selection, args)
								.withValue(Event.START_DATE,
										str).build());
				mCtx.getContentResolver().applyBatch(
						ContactsContract.AUTHORITY, operations);

			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}

		}

	}

}
