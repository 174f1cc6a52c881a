package com.talrifen.deviceAPI;

import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;

/**
 * The script's contact field names and type codes, and their mapping from the contacts
 * provider's values (the reverse of what ContactNew and ContactUpdata write).
 */
public class ContactDefined {

	// Field names of the script's contact object
	public static final String UNIQUEID = "uniqueid";
	public static final String PHONENUMBERS = "phonenumbers";
	public static final String IMS = "ims";
	public static final String URLS = "urls";
	public static final String EMAILS = "emails";
	public static final String ADDRESSES = "addresses";
	public static final String ORGANIZATIONS = "organizations";
	public static final String CONTACTNAME = "contactname";
	public static final String NICKNAME = "nickname";
	public static final String BIRTHDAY = "birthday";
	public static final String NOTE = "note";

	// Type codes of the script
	public static final String TYPE_CUSTOM = "0";
	public static final String TYPE_CALLBACK = "1";
	public static final String TYPE_FAX_HOME = "2";
	public static final String TYPE_FAX_WORK = "3";
	public static final String TYPE_HOME = "4";
	public static final String TYPE_MOBILE = "6";
	public static final String TYPE_OTHER = "7";
	public static final String TYPE_PAGER = "9";
	public static final String TYPE_WORK = "10";
	public static final String TYPE_HOMEPAGE = "12";

	// IM protocol codes of the script
	public static final String PROTOCOL_CUSTOM = "0";
	public static final String PROTOCOL_AIM = "1";
	public static final String PROTOCOL_MSN = "2";
	public static final String PROTOCOL_YAHOO = "3";
	public static final String PROTOCOL_SKYPE = "4";
	public static final String PROTOCOL_QQ = "5";
	public static final String PROTOCOL_GOOGLE_TALK = "6";
	public static final String PROTOCOL_ICQ = "7";
	public static final String PROTOCOL_JABBER = "8";

	/**
	 * Mimetype of the data rows a field is stored in, or null for a field without one.
	 */
	public static String mimetypeOf(String field) {
		if (PHONENUMBERS.equals(field)) return Phone.CONTENT_ITEM_TYPE;
		if (IMS.equals(field)) return Im.CONTENT_ITEM_TYPE;
		if (URLS.equals(field)) return Website.CONTENT_ITEM_TYPE;
		if (EMAILS.equals(field)) return Email.CONTENT_ITEM_TYPE;
		if (ADDRESSES.equals(field)) return StructuredPostal.CONTENT_ITEM_TYPE;
		if (ORGANIZATIONS.equals(field)) return Organization.CONTENT_ITEM_TYPE;
		if (CONTACTNAME.equals(field)) return StructuredName.CONTENT_ITEM_TYPE;
		if (NICKNAME.equals(field)) return Nickname.CONTENT_ITEM_TYPE;
		if (NOTE.equals(field)) return Note.CONTENT_ITEM_TYPE;
		return null;
	}

	/**
	 * Script type code of a provider type value of the given mimetype.
	 */
	public static String typeCode(String mimetype, int type) {
		if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
			switch (type) {
				case Phone.TYPE_CUSTOM: return TYPE_CUSTOM;
				case Phone.TYPE_CALLBACK: return TYPE_CALLBACK;
				case Phone.TYPE_FAX_HOME: return TYPE_FAX_HOME;
				case Phone.TYPE_FAX_WORK: return TYPE_FAX_WORK;
				case Phone.TYPE_HOME: return TYPE_HOME;
				case Phone.TYPE_MOBILE: return TYPE_MOBILE;
				case Phone.TYPE_PAGER: return TYPE_PAGER;
				case Phone.TYPE_WORK: return TYPE_WORK;
				default: return TYPE_OTHER;
			}
		}
		if (Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
			switch (type) {
				case Email.TYPE_HOME: return TYPE_HOME;
				case Email.TYPE_MOBILE: return TYPE_MOBILE;
				case Email.TYPE_OTHER: return TYPE_OTHER;
				case Email.TYPE_WORK: return TYPE_WORK;
				default: return TYPE_CUSTOM;
			}
		}
		if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimetype)) {
			switch (type) {
				case StructuredPostal.TYPE_HOME: return TYPE_HOME;
				case StructuredPostal.TYPE_OTHER: return TYPE_OTHER;
				case StructuredPostal.TYPE_WORK: return TYPE_WORK;
				default: return TYPE_CUSTOM;
			}
		}
		if (Organization.CONTENT_ITEM_TYPE.equals(mimetype)) {
			switch (type) {
				case Organization.TYPE_OTHER: return TYPE_OTHER;
				case Organization.TYPE_WORK: return TYPE_WORK;
				default: return TYPE_CUSTOM;
			}
		}
		if (Im.CONTENT_ITEM_TYPE.equals(mimetype)) {
			return type == Im.TYPE_OTHER ? TYPE_OTHER : TYPE_CUSTOM;
		}
		if (Website.CONTENT_ITEM_TYPE.equals(mimetype)) {
			return type == Website.TYPE_HOMEPAGE ? TYPE_HOMEPAGE : TYPE_CUSTOM;
		}
		return TYPE_CUSTOM;
	}

	/**
	 * Script protocol code of a provider IM protocol value.
	 */
	public static String protocolCode(int protocol) {
		switch (protocol) {
			case Im.PROTOCOL_AIM: return PROTOCOL_AIM;
			case Im.PROTOCOL_MSN: return PROTOCOL_MSN;
			case Im.PROTOCOL_YAHOO: return PROTOCOL_YAHOO;
			case Im.PROTOCOL_SKYPE: return PROTOCOL_SKYPE;
			case Im.PROTOCOL_QQ: return PROTOCOL_QQ;
			case Im.PROTOCOL_GOOGLE_TALK: return PROTOCOL_GOOGLE_TALK;
			case Im.PROTOCOL_ICQ: return PROTOCOL_ICQ;
			case Im.PROTOCOL_JABBER: return PROTOCOL_JABBER;
			default: return PROTOCOL_CUSTOM;
		}
	}
}
