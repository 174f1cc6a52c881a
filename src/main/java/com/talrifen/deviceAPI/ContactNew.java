/*
 * Creates one new Android contact and fills it from a JSON description by writing rows through the
 * ContentResolver. setNewContact inserts an empty raw contact and keeps its id. It then walks the
 * JSON keys in a fixed order and hands each element to a matching setContact* method. Each of
 * those methods fills the shared mValues with raw_contact_id, a mimetype and the data columns,
 * inserts one row into ContactsContract.Data and clears mValues. The setters therefore need
 * setNewContact to have run first, because mValues is created there and mRawContactId is set
 * there.
 */
package com.talrifen.deviceAPI;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import com.talrifen.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

public class ContactNew {

	private static final String LOG_TAG = "ContactNew";
	/**
	 * Static, so every instance and the static setContact share it. Each constructor call
	 * overwrites it, and setContact works only after some instance has been built.
	 */
	private static Context mCtx = null;
	
	/**
	 * Used only at the end of setNewContact, where its getFine result is logged.
	 */
	private Contact m_cContact = null;
	/**
	 * Overwritten on every setContactPhone call, so it holds the number of the last phone
	 * processed.
	 */
	private static String m_strPhone = "";
	/**
	 * Shared scratch row. It is created in setNewContact, filled by one setter, inserted, then
	 * cleared. It stays null until setNewContact runs.
	 */
	private ContentValues mValues = null;
	private Uri mRawContactUri = null;
	/**
	 * Stamped into raw_contact_id of every data row. It stays 0 until setNewContact assigns the
	 * new raw contact's id.
	 */
	private long mRawContactId = 0;


	/**
	 * Static, so each new instance replaces the one held for all instances.
	 */
	private static ContactDefined m_cContactdefine = null;


	public ContactNew(Context ctx)
	{
		m_cContact = new Contact("");
		m_cContactdefine = new ContactDefined();
		mCtx = ctx;
	}

	/**
	 * Finds Apache Commons Codec's Base64 by reflection at runtime and invokes its static
	 * decodeBase64(byte[]). The receiver passed to invoke is ignored for a static method. Any
	 * exception, including the class being absent, is printed and gives a null result.
	 */
	public static byte[] decodeBase64(byte[] data) {
		byte[] base64 = null;
		try {
			Class<?> base64Class = Class.forName("org.apache.commons.codec.binary.Base64");
			Method decodeBase64Method = base64Class.getMethod("decodeBase64", byte[].class);
			base64 = (byte[]) decodeBase64Method.invoke(base64Class, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return base64;
	}

	/**
	 * Static path, separate from setNewContact. It uses a local ContentValues, so the instance
	 * field and mRawContactId are left untouched. It inserts an empty raw contact, then one
	 * phone-mimetype row with a fixed number and type code 2. It returns the raw contact id as a
	 * string.
	 */
	public static String setContact() {
		
		String rawId = "";
		ContentValues mValues = new ContentValues();

		Uri rawContactUri = mCtx.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, mValues);
		// parseId takes the last path segment of the returned URI, which is the new row's id.
		long mRawContactId = ContentUris.parseId(rawContactUri);
		mValues.clear();
		
		mValues.put("raw_contact_id", mRawContactId);
		mValues.put("data1", "1111111");
		mValues.put("data2", 2);
		mValues.put("mimetype", "vnd.android.cursor.item/phone_v2");
		Uri dataUri = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
		long mRawId = ContentUris.parseId(dataUri);
		mValues.clear();
		rawId = String.valueOf(mRawContactId);
		
		return rawId;
	}
	
	/**
	 * Selects the data rows of the current raw contact by putting the id into a quoted literal. It
	 * logs only the row and column counts and returns nothing.
	 */
	private void testQuery()
	{
		String[] projectio = 
			{
				ContactsContract.Data.CONTACT_ID,
				ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME
			};
		String select = ContactsContract.Data.RAW_CONTACT_ID + " = '" + mRawContactId + "'";

			Log.e(LOG_TAG, "select : "+select);
			Cursor query = mCtx.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI,
				projectio,
				select,
				null,
				"display_name COLLATE LOCALIZED ASC");
			Log.e(LOG_TAG, "query.getCount(); : "+query.getCount());
			Log.e(LOG_TAG, "query.getColumnCount(); : "+query.getColumnCount());

	}

	/**
	 * Empties the shared row, so setNewContact must already have created mValues.
	 */
	public void ContactClose() {
		mValues.clear();
	}

	/**
	 * Decodes the whole array. BitmapFactory returns null when the bytes are not a decodable
	 * image.
	 */
	public Bitmap byteArrayToBitmap(byte[] data) {
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
	
	/**
	 * Writes one StructuredPostal row. All seven keys are read with getString before anything is
	 * put. A single missing key therefore throws, is caught below, and no row is inserted.
	 */
	public void setContactAddress(JSONObject filter)
	{
		
		try {			
			// Parses a fresh JSONObject from the text form, so reads never touch the caller's
			// object.
			JSONObject jobj = new JSONObject(filter.toString());
			
			String strCountry = jobj.getString("country");
			String strPostalCode = jobj.getString("postcode");
			String strLocality = jobj.getString("city");
			String strRegion = jobj.getString("region");
			String strStreetAddress = jobj.getString("street");
			// The numeric type code is read from the "type" key, and the custom label from
			// "label".
			String strPreformattedAddress = jobj.getString("type");
			String strType =  jobj.getString("label");
			String strLabel = "";
			
			// raw_contact_id goes in even if every address field below is skipped, so the row can
			// carry only type, label and mimetype.
			mValues.put("raw_contact_id", mRawContactId);
			
			// A value is written only when it is neither empty nor the literal "undefined".
			// Contact.m_strTempName ends up holding the last accepted field, in street, city,
			// region, postcode, country order.
			if(!strStreetAddress.equals("") && strStreetAddress != null && !strStreetAddress.equals("undefined") && strStreetAddress != "undefined"){
				Contact.m_strTempName = strStreetAddress;
				mValues.put("data4", strStreetAddress); // StructuredPostal.STREET
			}
			
			if(!strLocality.equals("") && strLocality != null && !strLocality.equals("undefined") && strLocality != "undefined"){
				Contact.m_strTempName = strLocality;
				mValues.put("data7", strLocality); // StructuredPostal.CITY
			}
			if(!strRegion.equals("") && strRegion != null && !strRegion.equals("undefined") && strRegion != "undefined"){
				Contact.m_strTempName = strRegion;
				mValues.put("data8", strRegion); // StructuredPostal.REGION
			}
			if(!strPostalCode.equals("") && strPostalCode != null && !strPostalCode.equals("undefined") && strPostalCode != "undefined"){
				Contact.m_strTempName = strPostalCode;
				mValues.put("data9", strPostalCode); // StructuredPostal.POSTCODE
			}
			if(!strCountry.equals("") && strCountry != null && !strCountry.equals("undefined") && strCountry != "undefined"){
				Contact.m_strTempName = strCountry;
				mValues.put("data10", strCountry); // StructuredPostal.COUNTRY
			}
			
			// Maps "10" to TYPE_WORK, "4" to TYPE_HOME and "7" to TYPE_OTHER. "0" gives
			// TYPE_CUSTOM and takes its label from "label". Any other code leaves nTmp at 0, the
			// same value as TYPE_CUSTOM, but with an empty label; for example "3" gives data2 0
			// and data3 "".
			if(!strPreformattedAddress.equals("") && strPreformattedAddress != null && !strPreformattedAddress.equals("undefined") && strPreformattedAddress != "undefined"){
				int nTmp = 0;

				if("10".equals(strPreformattedAddress)){
					nTmp = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK;
				}
				else if("0".equals(strPreformattedAddress)){
					strLabel = strType;
					nTmp = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM;
				}
				else if("4".equals(strPreformattedAddress)){
					nTmp = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME;
				}
				else if("7".equals(strPreformattedAddress)){
					nTmp = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
				}
				
				mValues.put("data2", nTmp); // StructuredPostal.TYPE
			}
			// LABEL is always put, as the empty string unless the type was "0".
			mValues.put("data3", strLabel); // StructuredPostal.LABEL
			mValues.put("mimetype",CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);

			// mValues is cleared right after the insert so the next setter starts from an empty
			// row.
			Uri dataUri = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
			long mRawId = ContentUris.parseId(dataUri);
			mValues.clear();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Creates a group and then adds a GroupMembership row for the current raw contact. All three
	 * keys must exist, but only "label" affects what is written; it becomes the group title and
	 * the lookup key.
	 */
	public void setContactCategories(JSONObject filter)
	{
			
		try {			
			JSONObject jobj = new JSONObject(filter.toString());
			
			String strLabel = jobj.getString("value");
			String strType = jobj.getString("type");
			String strValue = jobj.getString("label");
			String strMimetype = "";
			long groupId = 0;

			// With an empty or "undefined" label the group is inserted without a title.
			if(!strValue.equals("") && strValue != null && !strValue.equals("undefined") && strValue != "undefined"){
				mValues.put("title", strValue); // Groups.TITLE
			}
			mValues.put("deleted", 0);
			mValues.put("should_sync", 1);
			mValues.put("group_visible", 1);
		
			// The group row is inserted before the scan below, so a title match may be this new
			// group or an older group with the same title.
			Uri groupUri = mCtx.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, mValues);
			groupId = ContentUris.parseId(groupUri);
			mValues.clear();
		
			String[] projectio = {
				ContactsContract.Groups._ID, // 0
				ContactsContract.Groups.TITLE, // 1
				ContactsContract.Groups.SOURCE_ID			// 2
			};
			
			// Scans every group. With ascending _ID order, the last title match wins, which is the
			// one with the highest _ID. With no match, the id of the group just inserted is used.
			Cursor query = mCtx.getContentResolver().query(
					ContactsContract.Groups.CONTENT_URI, // 대상 const -
					projectio,
					null, // where
					null, // where 절 ?에 들어갈 변수
					ContactsContract.Groups._ID); // sort

			while (query.moveToNext()) {
				if(strValue.equals(query.getString(1))){
					strMimetype = query.getString(0);
				}
			}
			// The cursor is closed before mValues is reused for the membership row.
			query.close();
			if(strMimetype.equals("")){
				strMimetype = String.valueOf(groupId);
			}

			mValues.put("raw_contact_id", mRawContactId);		
			// The group id is put as a string, either the matched _ID or the new group's id.
			mValues.put(CommonDataKinds.GroupMembership.GROUP_ROW_ID, strMimetype); // GroupMembership.GROUP_ROW_ID
			mValues.put("mimetype", CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);

			Uri dataUri = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
			long mRawId = ContentUris.parseId(dataUri);
			mValues.clear();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Writes one Email row. "10" maps to TYPE_WORK, "4" to TYPE_HOME, "6" to TYPE_MOBILE and "7"
	 * to TYPE_OTHER. "0" gives TYPE_CUSTOM with the "label" text. Other codes put 0 with an empty
	 * label.
	 */
	public void setContactEmail(JSONObject filter)
	{
		try {			
			JSONObject jobj = new JSONObject(filter.toString());
			
			String strEmailAddress = jobj.getString("value");
			String strType = jobj.getString("type");
			String label = jobj.getString("label");
			String strLabel = "";
			
			mValues.put("raw_contact_id", mRawContactId);
			
			if(!strEmailAddress.equals("") && strEmailAddress != null && !strEmailAddress.equals("undefined") && strEmailAddress != "undefined"){
				Contact.m_strTempName = strEmailAddress;
				mValues.put("data1", strEmailAddress); // Email.ADDRESS
			}
			
			if(!strType.equals("") && strType != null && !strType.equals("undefined") && strType != "undefined"){
				int nTmp = 0;

				if("10".equals(strType)){
					nTmp = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
				}
				else if("0".equals(strType)){
					strLabel = label;
					nTmp = ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM;
				}
				else if("4".equals(strType)){
					nTmp = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
				}
				else if("6".equals(strType)){
					nTmp = ContactsContract.CommonDataKinds.Email.TYPE_MOBILE;
				}
				else if("7".equals(strType)){
					nTmp = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
				}
				mValues.put("data2", nTmp); // Email.TYPE
			}
			mValues.put("data3", strLabel); // Email.LABEL
			mValues.put("mimetype", CommonDataKinds.Email.CONTENT_ITEM_TYPE);

			Uri dataUri = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
			long mRawId = ContentUris.parseId(dataUri);
			mValues.clear();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes one Im row. "label" is read, and so must be present, but it is never written. For the
	 * type only "7" is mapped, to TYPE_OTHER; every other accepted code puts 0.
	 */
	public void setContactIms(JSONObject filter)
	{
		try {			
			JSONObject jobj = new JSONObject(filter.toString());
			
			String strData = jobj.getString("value");
			String strType = jobj.getString("type");
			String strLabel = jobj.getString("label");	
			String strPType = jobj.getString("ptype");
			String strPLabel = jobj.getString("plabel");
			String strProtocolLabel = "";
			
			mValues.put("raw_contact_id", mRawContactId);
			
			if(!strData.equals("") && strData != null && !strData.equals("undefined") && strData != "undefined"){
				Contact.m_strTempName = strData;
				mValues.put("data1", strData); 
			}

			if(!strType.equals("") && strType != null && !strType.equals("undefined") && strType != "undefined"){
				int nTmp = 0;
				
				if("7".equals(strType)){
					nTmp = ContactsContract.CommonDataKinds.Im.TYPE_OTHER;
				}
				
				mValues.put("data2", nTmp); // Im.TYPE
			}
			// Maps the "ptype" code to a protocol. For "0" the custom protocol name is taken from
			// "plabel". Unlisted codes put 0, and data6 then stays empty.
			if(!strPType.equals("") && strPType != null && !strPType.equals("undefined") && strPType != "undefined"){
				int nTmp = 0;  
				
				if("1".equals(strPType)){
					nTmp = ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM; 
				}
				else if("0".equals(strPType)){
					strProtocolLabel = strPLabel;
					nTmp = ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM; 
				}
				else if("6".equals(strPType)){
					nTmp = ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK; 
				}
				else if("7".equals(strPType)){
					nTmp = ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ; 
				}
				else if("8".equals(strPType)){
					nTmp = ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER; 
				}
				else if("2".equals(strPType)){
					nTmp = ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN; 
				}
				else if("5".equals(strPType)){
					nTmp = ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ; 
				}
				else if("4".equals(strPType)){
					nTmp = ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE; 
				}
				else if("3".equals(strPType)){
					nTmp = ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO; 
				}

				mValues.put("data5", nTmp); // Im.PROTOCOL
			}
			mValues.put("data6", strProtocolLabel); // Im.CUSTOM_PROTOCOL
			mValues.put("mimetype", CommonDataKinds.Im.CONTENT_ITEM_TYPE);

			Uri dataUri = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
			long mRawId = ContentUris.parseId(dataUri);
			mValues.clear();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes one StructuredName row. All six keys must exist or nothing is inserted.
	 * Contact.m_strTempName ends as the last accepted part, in display, family, given, middle,
	 * prefix, suffix order. For example, with only given "Ann" and suffix "Jr" it ends as "Jr".
	 */
	public void setContactName(JSONObject filter)
	{
		try {			
			JSONObject jobj = new JSONObject(filter.toString());
			
			String DisplayName = jobj.getString("displayname");
			String FamilyName = jobj.getString("familyname");
			String GivenName = jobj.getString("givenname");
			String MiddleName = jobj.getString("middlename");
			String Prefix = jobj.getString("prefix");
			String Suffix = jobj.getString("suffix");
				
			mValues.put("raw_contact_id", mRawContactId);

			if(!DisplayName.equals("") && DisplayName != null && !DisplayName.equals("undefined") && DisplayName != "undefined"){
				Contact.m_strTempName = DisplayName;
				mValues.put("data1", DisplayName);
			}
	
			if(!FamilyName.equals("") && FamilyName != null && !FamilyName.equals("undefined") && FamilyName != "undefined"){
				Contact.m_strTempName = FamilyName;
				mValues.put("data3", FamilyName); // StructuredName.FAMILY_NAME;
			}

			if(!GivenName.equals("") && GivenName != null && !GivenName.equals("undefined") && GivenName != "undefined"){
				Contact.m_strTempName = GivenName;
				mValues.put("data2", GivenName); // StructuredName.GIVEN_NAME;
			}

			if(!MiddleName.equals("") && MiddleName != null && !MiddleName.equals("undefined") && MiddleName != "undefined"){
				Contact.m_strTempName = MiddleName;
				mValues.put("data5", MiddleName); // StructuredName.MIDDLE_NAME;
			}

			if(!Prefix.equals("") && Prefix != null && !Prefix.equals("undefined") && Prefix != "undefined"){
				Contact.m_strTempName = Prefix;
				mValues.put("data4", Prefix); // StructuredName.PREFIX;
			}

			if(!Suffix.equals("") && Suffix != null && !Suffix.equals("undefined") && Suffix != "undefined"){
				Contact.m_strTempName = Suffix;
				mValues.put("data6", Suffix); // StructuredName.SUFFIX;
			}
			
			mValues.put("mimetype", CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);

			Uri dataUri = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
			long mRawId = ContentUris.parseId(dataUri);
			mValues.clear();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Inserts a Nickname row only for a non-empty value that is not "undefined". Otherwise nothing
	 * is inserted and mValues is left as it was.
	 */
	public void setContactNickname(String filter)
	{					
		if(!filter.equals("") && filter != null && !filter.equals("undefined") && filter != "undefined"){
			Contact.m_strTempName = filter;
			mValues.put("raw_contact_id", mRawContactId);
			mValues.put("data1", filter);
			mValues.put("mimetype",CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);

			Uri dataUri = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
			long mRawId = ContentUris.parseId(dataUri);
			mValues.clear();
		}
	}
	
	public void setContactNote(String filter)
	{					
		if(!filter.equals("") && filter != null && !filter.equals("undefined") && filter != "undefined"){
			// Turns CRLF line breaks into LF before storing, so "a\r\nb" is saved as "a\nb".
			filter = filter.replace("\r\n", "\n");
			Contact.m_strTempName = filter;
			mValues.put("raw_contact_id", mRawContactId);
			mValues.put("data1", filter);
			mValues.put("mimetype", CommonDataKinds.Note.CONTENT_ITEM_TYPE);

			Uri dataUri = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
			long mRawId = ContentUris.parseId(dataUri);
			mValues.clear();
		}
	}
	
	/**
	 * Writes one Organization row. "10" maps to TYPE_WORK and "7" to TYPE_OTHER. "0" gives
	 * TYPE_CUSTOM with the "label" text. Other codes put 0 with an empty label.
	 */
	public void setContactOrgan(JSONObject filter)
	{
		try {			
			JSONObject jobj = new JSONObject(filter.toString());
			
			String Title = jobj.getString("title");
			String Name = jobj.getString("company");
			String Department = jobj.getString("department");
			String strType = jobj.getString("type");
			String label = jobj.getString("label");
			String strLabel = "";
									
			mValues.put("raw_contact_id", mRawContactId);
			
			if(!Name.equals("") && Name != null && !Name.equals("undefined") && Name != "undefined"){
				Contact.m_strTempName = Name;
				mValues.put("data1", Name); // Organization.COMPANY
			}
			if(!Department.equals("") && Department != null && !Department.equals("undefined") && Department != "undefined"){
				Contact.m_strTempName = Department;
				mValues.put("data5", Department); // Organization.DEPARTMENT
			}
			if(!Title.equals("") && Title != null && !Title.equals("undefined") && Title != "undefined"){
				Contact.m_strTempName = Title;
				mValues.put("data4", Title); // Organization.TITLE
			}

			if(!strType.equals("") && strType != null && !strType.equals("undefined") && strType != "undefined"){
				int nTmp = 0;

				if("10".equals(strType)){
					nTmp = ContactsContract.CommonDataKinds.Organization.TYPE_WORK;
				}
				else if("0".equals(strType)){
					strLabel = label;
					nTmp = ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM;
				}
				else if("7".equals(strType)){
					nTmp = ContactsContract.CommonDataKinds.Organization.TYPE_OTHER;
				}
				
				mValues.put("data2", nTmp); // Organization.TYPE
			}
			mValues.put("data3", strLabel); // Organization.LABEL
			mValues.put("mimetype", CommonDataKinds.Organization.CONTENT_ITEM_TYPE);

			Uri dataUri = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
			long mRawId = ContentUris.parseId(dataUri);
			mValues.clear();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Unlike the other setters, it writes the number, type and label without the empty or
	 * "undefined" check. The type starts as TYPE_CUSTOM. "0", "5" and "8" keep TYPE_CUSTOM, and
	 * any unlisted code becomes TYPE_OTHER; for example "5" gives TYPE_CUSTOM with an empty label.
	 */
	public void setContactPhone(JSONObject filter)
	{
				
		try {
			
			JSONObject jobj = new JSONObject(filter.toString());
			
			String phoneNum = jobj.getString("value");
			String phoneType = jobj.getString("type");
			String strLabel = jobj.getString("label");
			int phone = ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;

			m_strPhone = phoneNum;
			
			if("4".equals(phoneType))
				phone = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
			else if("6".equals(phoneType))
				phone = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
			else if("10".equals(phoneType))
				phone = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
			else if("3".equals(phoneType))
				phone = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
			else if("2".equals(phoneType))
				phone = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME;
			else if("9".equals(phoneType))
				phone = ContactsContract.CommonDataKinds.Phone.TYPE_PAGER;
			else if("1".equals(phoneType))
				phone = ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK;
			else if(!"0".equals(phoneType) && !"5".equals(phoneType) && !"8".equals(phoneType))
				phone = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;

			// the label is only kept for the custom type
			if(!"0".equals(phoneType))
				strLabel = "";
			
			Contact.m_strTempName = phoneNum;
			
			mValues.put("raw_contact_id", mRawContactId);
			mValues.put("data1", phoneNum);
			mValues.put("data2", phone);
			mValues.put("data3", strLabel);
			mValues.put("mimetype", CommonDataKinds.Phone.CONTENT_ITEM_TYPE);

			Uri dataUri = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
			long mRawId = ContentUris.parseId(dataUri);
			
			// Logs the id of the data row just inserted.
			Log.e(LOG_TAG, ""+mRawId);
			mValues.clear();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts a Photo row. The image text is Base64-decoded into data15 only when it is usable. If
	 * decodeBase64 fails, data15 is put as null.
	 */
	public void setContactPhotos(JSONObject filter)
	{
		try {
			
			JSONObject jobj = new JSONObject(filter.toString());
			String strImage = jobj.getString("imagedata");

			mValues.put("raw_contact_id", mRawContactId);
			
			if(!strImage.equals("") && strImage != null && !strImage.equals("undefined") && strImage != "undefined"){
				Log.e(LOG_TAG, "Photo Contact New!!!");
				// getBytes uses the platform default charset, which is adequate because Base64
				// text is ASCII.
				byte[] mContactImageByte =  decodeBase64(strImage.getBytes());
				mValues.put("data15", mContactImageByte);
			}
			mValues.put("mimetype",CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
	
			Uri dataUri = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
			long mRawId = ContentUris.parseId(dataUri);
			mValues.clear();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes one Website row. "label" is read, and so must be present, but it is not written.
	 */
	public void setContactWeb(JSONObject filter)
	{
		try {			
			JSONObject jobj = new JSONObject(filter.toString());
			
			String strUrl = jobj.getString("value");
			String strType = jobj.getString("type");
			String strLabel = jobj.getString("label");
			
			mValues.put("raw_contact_id", mRawContactId);
			
			if(!strUrl.equals("") && strUrl != null && !strUrl.equals("undefined") && strUrl != "undefined"){
				Contact.m_strTempName = strUrl;
				mValues.put("data1", strUrl); // Website.URL
			}
			
			// Any type other than "12" leaves data2 unset, so the provider's default applies.
			if(!strType.equals("") && strType != null){
				// Website.TYPE_HOMEPAGE
				if("12".equals(strType))
					mValues.put("data2", 1);
			}
			mValues.put("mimetype", CommonDataKinds.Website.CONTENT_ITEM_TYPE);

			Uri dataUri = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
			long mRawId = ContentUris.parseId(dataUri);
			mValues.clear();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Stores the string as it is in the Event start-date column, with the birthday type. Empty or
	 * "undefined" values insert nothing.
	 */
	public void setContactbirthday(String filter)
	{					
		if(!filter.equals("") && filter != null && !filter.equals("undefined") && filter != "undefined"){
			Contact.m_strTempName = filter;
			mValues.put("raw_contact_id", mRawContactId);
			mValues.put("data1", filter);
			mValues.put("data2", ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
			mValues.put("mimetype", CommonDataKinds.Event.CONTENT_ITEM_TYPE);

			Uri dataUri = mCtx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mValues);
			long mRawId = ContentUris.parseId(dataUri);
			mValues.clear();
		}
	}
	
	
	
	/**
	 * Entry point for building a contact. It must be called before any setter, because it creates
	 * mValues and sets mRawContactId. The raw contact row is created before the JSON is parsed, so
	 * it exists even when the input holds no usable keys.
	 */
	public void setNewContact(JSONObject json)
	{
				
			// ContentValues 클래스 : 키와 값을 한쌍으로 가지는 클래스
		
			mValues = new ContentValues();

			// An empty ContentValues inserts a raw contact with all columns at their defaults.
			mRawContactUri = mCtx.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, mValues);		//URI 반환
			mRawContactId = ContentUris.parseId(mRawContactUri);//ID 번호 반환
			mValues.clear();

			try {
				JSONObject jobj = new JSONObject(json.toString());

				// optString returns "" for an absent key, so a missing section is skipped. A
				// present key that is not an array makes getJSONArray throw, which ends processing
				// of every later key; rows already inserted stay.
				if(jobj.optString("phonenumbers").toString().length() != 0)
				{
					JSONArray phoneNumbers = jobj.getJSONArray("phonenumbers");
					int size = phoneNumbers.length();

					if(size != 0)
					{
						for(int i =0; i < size; i++)
						{
							JSONObject contactphone = phoneNumbers.getJSONObject(i);
							// The filter name is set before each setter call. The categories and
							// birthday sections do not set it, so it keeps the value left by an
							// earlier section.
							Contact.m_strTempFilter = "phonenumbers";
							setContactPhone(contactphone);
						}
					}
				}
				if(jobj.optString("ims").toString().length() != 0)
				{
					JSONArray ims = jobj.getJSONArray("ims");
					int size = ims.length();

					if(size != 0)
					{
						for(int i =0; i < size; i++)
						{
							JSONObject contactims = ims.getJSONObject(i);
							Contact.m_strTempFilter = "ims";
							setContactIms(contactims);
						}
					}
				}
				if(jobj.optString("urls").toString().length() != 0)
				{
					JSONArray urls = jobj.getJSONArray("urls");
					int size = urls.length();
					if(size != 0)
					{
						for(int i =0; i < size; i++)
						{
							JSONObject contacturls = urls.getJSONObject(i);
							Contact.m_strTempFilter = "urls";
							setContactWeb(contacturls);
						}
					}
				}
				if(jobj.optString("emails").toString().length() != 0)
				{
					JSONArray emails = jobj.getJSONArray("emails");
					int size = emails.length();

					if(size != 0)
					{
						for(int i =0; i < size; i++)
						{
							JSONObject contactemail = emails.getJSONObject(i);
							Contact.m_strTempFilter = "emails";
							setContactEmail(contactemail);
						}
					}
				}
				if(jobj.optString("addresses").toString().length() != 0)
				{
					JSONArray addresses = jobj.getJSONArray("addresses");
					int size = addresses.length();

					if(size != 0)
					{
						for(int i =0; i < size; i++)
						{
							JSONObject contactadds = addresses.getJSONObject(i);
							Contact.m_strTempFilter = "addresses";
							setContactAddress(contactadds);
						}
					}
				}
				if(jobj.optString("organizations").toString().length() != 0)
				{
					JSONArray orgs = jobj.getJSONArray("organizations");
					int size = orgs.length();

					if(size != 0)
					{
						for(int i =0; i < size; i++)
						{
							JSONObject contactOrgn = orgs.getJSONObject(i);
							Contact.m_strTempFilter = "organizations";
							setContactOrgan(contactOrgn);
						}
					}
				}
				if(jobj.optString("photos").toString().length() != 0)
				{
					JSONArray photos = jobj.getJSONArray("photos");
					int size = photos.length();

					if(size != 0)
					{
						for(int i =0; i < size; i++)
						{
							JSONObject contactimgs = photos.getJSONObject(i);
							Contact.m_strTempFilter = "photos";
							setContactPhotos(contactimgs);
						}
					}
				}

				// Each category element creates a group and a membership row through
				// setContactCategories.
				if(jobj.optString("categories").toString().length() != 0){
					JSONArray categories = jobj.getJSONArray("categories");
					int size = categories.length();
					if(size != 0){
						for(int i =0; i < size; i++){
							JSONObject contactCate = categories.getJSONObject(i);
							setContactCategories(contactCate);
						}
					}					
				}

				// contactname is handled as a single object, not an array.
				if(jobj.optString("contactname").toString().length() != 0)
				{
					JSONObject contactname = jobj.getJSONObject("contactname");
					Contact.m_strTempFilter = "contactname";
					setContactName(contactname);
				}
				if(jobj.optString("nickname").toString().length() != 0)
				{
					String nickname = jobj.getString("nickname");
					Contact.m_strTempFilter = "nickname";
					setContactNickname(nickname);
				}
				if(jobj.optString("birthday").toString().length() != 0)
				{
					String birthday = jobj.getString("birthday");
					setContactbirthday(birthday);
				}
				if(jobj.optString("note").toString().length() != 0)
				{
					String note = jobj.getString("note");
					Contact.m_strTempFilter = "note";
					setContactNote(note);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Logs the result of getFine for "uniqueid" and the new raw contact id.
			Log.e(LOG_TAG, ""+m_cContact.getFine("uniqueid", String.valueOf(mRawContactId)));
		
	
	}


}
