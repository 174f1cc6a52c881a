/*
 * Holds the constants that SqliteAdapter builds on: the database file name and version, table and
 * column names, positional column indexes, the CREATE TABLE statements and two seed INSERTs. Each
 * SQL string is assembled from the name constants when the class loads, so renaming a column
 * constant changes both the schema and the queries built from it. The MSG direction and party
 * codes are strings because every MSG column is declared TEXT.
 */
package com.obtalor.ers.pentaone.sqlite;

public class SqliteProperties 
{
	/**
	 * Log tag string; SqliteAdapter logs under the application class name instead.
	 */
	public static final String TAG = "SmsDBAdapter";
	public static final String DATABASE_NAME = "databases.db";
	/**
	 * Passed to SQLiteOpenHelper; raising it sends existing databases through onUpgrade instead of
	 * onCreate.
	 */
	public static final int DATABASE_VERSION = 1;

	public static final String TABLE_SANGYONGGU = "SANGYONGGU";
	public static final String SANGYONGGU_COLUMN_KEY = "_id";
	public static final String SANGYONGGU_COLUMN_CONTENTS = "CONTENTS";
	public static final String SANGYONGGU_COLUMN_ESSENTIAL = "ESSENTIAL";
	/**
	 * These positions assume select * returns columns in CREATE TABLE order: _id, CONTENTS,
	 * ESSENTIAL; isEssentialRec reads ESSENTIAL at index 2.
	 */
	public static final int SANGYONGGU_COLUMN_KEY_INDEX = 0;
	public static final int SANGYONGGU_COLUMN_CONTENTS_INDEX = 1;
	public static final int SANGYONGGU_COLUMN_ESSENTIAL_INDEX = 2;
	
	public static final String TABLE_MSG = "MSG";
	public static final String MSG_COLUMN_KEY = "_id";
	public static final String MSG_COLUMN_INOUT_FLAG = "INOUT_FLAG";
	public static final String MSG_COLUMN_TIME = "TIME";
	public static final String MSG_COLUMN_NAME = "NAME";
	public static final String MSG_COLUMN_RECEIVER_ID = "RECEIVER_ID";
	public static final String MSG_COLUMN_CONTENTS = "CONTENTS";
	public static final String MSG_COLUMN_REPLYABLE = "REPLYABLE";
	public static final String MSG_COLUMN_USER_FLAG = "USER_FLAG";
	/**
	 * Same positional rule for the eight MSG columns in CREATE TABLE order, from _id at 0 to
	 * USER_FLAG at 7.
	 */
	public static final int MSG_COLUMN_KEY_INDEX = 0;
	public static final int MSG_COLUMN_INOUT_FLAG_INDEX = 1;
	public static final int MSG_COLUMN_TIME_INDEX = 2;
	public static final int MSG_COLUMN_NAME_INDEX = 3;
	public static final int MSG_COLUMN_RECEIVER_ID_INDEX = 4;
	public static final int MSG_COLUMN_CONTENTS_INDEX = 5;
	public static final int MSG_COLUMN_REPLYABLE_INDEX = 6;
	public static final int MSG_COLUMN_USER_FLAG_INDEX = 7;
	
	
	/* 발신/수신 */
	public static final String MSG_HOW_SEND 	= "1";//발신
	public static final String MSG_HOW_RECEIVE 	= "2";//수신
	
	/**
	 * Party codes run 1 to 7, then 9 and 10; this set has no code 8.
	 */
	public static final String MSG_WHO_COUNSELLOR	= "1";
	public static final String MSG_WHO_COOPERATION	= "2";
	public static final String MSG_WHO_COMPANY 		= "3";
	public static final String MSG_WHO_SM_INS 		= "4";
	public static final String MSG_WHO_INS 			= "5";
	public static final String MSG_WHO_JUNGJUNGBI 	= "6";
	public static final String MSG_WHO_MBR 			= "7";
	
	public static final String MSG_WHO_COUNSELLOR_2	= "9";
	public static final String MSG_WHO_CUSTOMER = "10";
	
	
	
	//SANGYONGGU 쿼리
	public static final String CREATE_TABLE_SANGYONGGU ="CREATE TABLE " + TABLE_SANGYONGGU +" (" + SANGYONGGU_COLUMN_KEY + " INTEGER PRIMARY KEY AUTOINCREMENT, "
	+ SANGYONGGU_COLUMN_CONTENTS + " TEXT NOT NULL, "
	+ SANGYONGGU_COLUMN_ESSENTIAL + " TEXT NOT NULL);";
	
	//MSG 쿼리
		public static final String CREATE_TABLE_MSG = "CREATE TABLE "
			 			+ TABLE_MSG + " ("
						+ MSG_COLUMN_KEY + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ MSG_COLUMN_INOUT_FLAG  + " TEXT NOT NULL, "
						+ MSG_COLUMN_TIME + " TEXT NOT NULL, "
						+ MSG_COLUMN_NAME + " TEXT NOT NULL, "
						+ MSG_COLUMN_RECEIVER_ID + " TEXT NOT NULL, "
						+ MSG_COLUMN_CONTENTS + " TEXT NOT NULL, "
						+ MSG_COLUMN_REPLYABLE + " TEXT NOT NULL, "
						+ MSG_COLUMN_USER_FLAG	+ " TEXT NOT NULL);";
					
	
	/**
	 * Seed phrase texts are embedded directly between single quotes in the INSERT strings below,
	 * so they must not themselves contain a single quote.
	 */
	public static final String SANGYONGGU_DEFUALT_CONTENTS = "고객님 교통체증으로 인하여 예정된 시간보다 지연되고 있으니 양해 바랍니다.";
	public static final String SANGYONGGU_DEFUALT_CONTENTS2 = "출동시간이 약 15분 정도 소요될 예정입니다. 최대한 빨리 도착하도록 하겠습니다.";
	/**
	 * Both seed rows run from onCreate with ESSENTIAL 'y', which isEssentialRec reports as yes; on
	 * a fresh table AUTOINCREMENT gives them _id 1 and 2.
	 */
	public static final String INSERT_INIT_SANGYONGGU = "INSERT INTO " + SqliteProperties.TABLE_SANGYONGGU + " (" + SqliteProperties.SANGYONGGU_COLUMN_CONTENTS + ", " + SqliteProperties.SANGYONGGU_COLUMN_ESSENTIAL + ") VALUES (" + "'" + SqliteProperties.SANGYONGGU_DEFUALT_CONTENTS + "','y');";
	public static final String INSERT_INIT_SANGYONGGU2 = "INSERT INTO " + SqliteProperties.TABLE_SANGYONGGU + " (" + SqliteProperties.SANGYONGGU_COLUMN_CONTENTS + ", " + SqliteProperties.SANGYONGGU_COLUMN_ESSENTIAL + ") VALUES (" + "'" + SqliteProperties.SANGYONGGU_DEFUALT_CONTENTS2 + "','y');";
	
}
