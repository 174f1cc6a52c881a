/*
 * Wraps one SQLite database holding two tables, SANGYONGGU and MSG, behind methods that return
 * booleans or Cursors. The inner DatabaseHelper creates and seeds the tables the first time the
 * database file is made. open() must run before any other method because it is what assigns mDb,
 * and close() releases that handle. Write methods catch exceptions and report failure as false,
 * while read methods hand open Cursors to the caller. getMSGEntries and haveNextPage take the same
 * 1-based page number and page size for paging through messages.
 */
package com.obtalor.ers.pentaone.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obtalor.ers.pentaone.BaseApplication;
import com.obtalor.ers.pentaone.utils.LogUtil;

public class SqliteAdapter {
	//attribute
	private static final String appClassName = BaseApplication.class.getName();
	/**
	 * Null until open() assigns it; every query method uses it directly.
	 */
	public SQLiteDatabase mDb;
	public DatabaseHelper mDbHelper;
	public Context mContext;
	
	//inner class
	private class DatabaseHelper extends SQLiteOpenHelper
	{
		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) 
		{
			super(context, name, factory, version);
		}
		/**
		 * SQLiteOpenHelper calls this only when the database file does not yet exist; the tables
		 * are created before the two seed rows so the INSERTs have a target.
		 */
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			//create table
			
			db.execSQL(SqliteProperties.CREATE_TABLE_SANGYONGGU);
			db.execSQL(SqliteProperties.CREATE_TABLE_MSG);
			db.execSQL(SqliteProperties.INSERT_INIT_SANGYONGGU);
			db.execSQL(SqliteProperties.INSERT_INIT_SANGYONGGU2);
            			
		}
		/**
		 * Only logs, so existing tables and rows are left as they are when the version number
		 * rises.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			LogUtil.d(appClassName, "onUpgrade");
		}
	}

/**
 * Only builds the helper; no database file is opened or created until open() asks the helper for
 * one.
 */
public SqliteAdapter(Context ctx) 
{
	this.mDbHelper = new DatabaseHelper(ctx, SqliteProperties.DATABASE_NAME, null, SqliteProperties.DATABASE_VERSION);
	this.mContext = ctx;
}

	//method
	public void close() 
	{
		mDb.close();
	}
	
	/**
	 * Deletes each MSG row whose _id appears in arrStr, binding every id as a parameter; returns
	 * false if execSQL throws.
	 */
	public boolean delMSG(String[] arrStr) 
	{
		
		int length = arrStr.length;
		StringBuilder sb = new StringBuilder();
		// One placeholder per id with commas between them, so three ids give ?,?,? inside the IN
		// list.
		for(int i=0; i<length; i++){
			sb.append("?");
			if(i!=length-1)
				sb.append(",");
		}
		
		String Query = "DELETE FROM MSG WHERE _id IN(" + sb.toString() + ")";
		LogUtil.d(appClassName, "delMSG query : " + Query);
		
		try {
			mDb.execSQL(Query, arrStr);
			return true;
		}
		catch (Exception e) {
			return false;
		}
		
	}
	
	/**
	 * The id is inlined as a quoted literal; the integer affinity of the _id key makes SQLite
	 * compare it as a number.
	 */
	public boolean delSyg(int nRowId) 
	{
		String Query = "DELETE FROM SANGYONGGU WHERE _id = '" + nRowId + "'";
		
		try {
			mDb.execSQL(Query);
			return true;
		}
		catch (Exception e) {
			return false;
		}
		
	}

	/**
	 * Returns every SANGYONGGU row in a Cursor that the caller is responsible for closing.
	 */
	public Cursor getAllSygEntries() 
	{
		String query = "select * from " + SqliteProperties.TABLE_SANGYONGGU;
		
		return mDb.rawQuery(query, null);
	}
	
	public Cursor getMSGEntries(int nPage, int nCount) 
	{
		// Pages are 1-based: nPage 3 with nCount 20 gives offset 40, so rows 41 to 60 of the list
		// sorted newest-first by _id descending.
		int intOffSet = (nPage - 1) * nCount;
		String str_limit = String.valueOf(nCount);
		String str_offSet = String.valueOf(intOffSet);
		
		String query = "select * from " + SqliteProperties.TABLE_MSG + " ORDER BY " + SqliteProperties.MSG_COLUMN_KEY + " desc" + " LIMIT " + str_limit + " OFFSET " + str_offSet;
		
		LogUtil.d(appClassName, "getMSGEntries query : " + query);
		return mDb.rawQuery(query, null);
	}
	
	public boolean haveNextPage(int nPage, int nCount)
	{
		// Rows shown up to and including page nPage: page 2 of size 20 gives 40, so a next page
		// exists only when more than 40 rows are stored (45 gives true, 40 gives false).
		int curCnt = nPage * nCount;
		
		String query = "select count(" + SqliteProperties.MSG_COLUMN_KEY + ") from " + SqliteProperties.TABLE_MSG;
		
		LogUtil.d(appClassName, "haveNextPage query : " + query);
		Cursor pCur = null;
		try{
		pCur = mDb.rawQuery(query, null);
		}
		catch(Exception e){
			LogUtil.d(appClassName, "e : " + e);
		}
		
		// count() yields exactly one row, so its first column holds the total.
		pCur.moveToFirst();
		int totalCnt = pCur.getInt(0);
		pCur.close();
		
		LogUtil.d(appClassName, "totalCnt: " + totalCnt);
		LogUtil.d(appClassName, "curCnt: " + curCnt);
		if(curCnt<totalCnt)
			return true;
		else
			return false;
	}
	
	
	/**
	 * Looks up the SANGYONGGU row by _id and maps its ESSENTIAL column to "yes" or "no";
	 * "connectFail" is returned only when rawQuery itself throws.
	 */
	public String isEssentialRec(int position) 
	{
		String Query = "select * from " + SqliteProperties.TABLE_SANGYONGGU + " WHERE _id = '" + position + "'";
		Cursor pCur = null;
		
		try{
			pCur = mDb.rawQuery(Query, null);
		} catch (Exception e) {
			return "connectFail";
		}
		
		pCur.moveToFirst();

		String strEssential = pCur.getString(SqliteProperties.SANGYONGGU_COLUMN_ESSENTIAL_INDEX);
		pCur.close();
		// Seed rows carry 'y' and rows from insertSyg carry 'n', so seeded phrases answer yes and
		// phrases added later answer no.
		if (strEssential.equals("y"))
			return "yes";
		else 
			return "no";
	}

	/**
	 * Values bind to columns by position, not by name: who fills NAME, name fills RECEIVER_ID and
	 * howReceive fills REPLYABLE. Every MSG column is NOT NULL, so a null argument makes execSQL
	 * throw and the method return false.
	 */
	public boolean insertMSG(String inoutFlag, String time, String who, String name, String contents, String howReceive, String userFlag) 
	{
		String Query = "INSERT INTO "
	 			+ SqliteProperties.TABLE_MSG + " ("
				+ SqliteProperties.MSG_COLUMN_INOUT_FLAG  + ", "
				+ SqliteProperties.MSG_COLUMN_TIME + ", "
				+ SqliteProperties.MSG_COLUMN_NAME + ", "
				+ SqliteProperties.MSG_COLUMN_RECEIVER_ID + ", "
				+ SqliteProperties.MSG_COLUMN_CONTENTS + ", "
				+ SqliteProperties.MSG_COLUMN_REPLYABLE + ", "
				+ SqliteProperties.MSG_COLUMN_USER_FLAG	+ ") VALUES ("
				+ "?,?,?,?,?,?,?);";

	
		
		LogUtil.d(appClassName, "insertMSG query : " + Query);
		
		try {
			mDb.execSQL(Query, new Object[] { inoutFlag, time, who, name, contents, howReceive, userFlag });
			return true;
		}
		catch (Exception e) {
			return false;
		}
		
	}


	public boolean insertSyg(String contents) 
	{
		// New phrases are stored with ESSENTIAL 'n'; contents is bound as a parameter, so it needs
		// no quoting.
		String Query = "INSERT INTO " + SqliteProperties.TABLE_SANGYONGGU + " (" + SqliteProperties.SANGYONGGU_COLUMN_CONTENTS + ", " + SqliteProperties.SANGYONGGU_COLUMN_ESSENTIAL + ") VALUES (" + "?,'n');";
		
		try {
			mDb.execSQL(Query, new Object[] { contents });
			return true;
		}
		catch (Exception e) {
			return false;
		}
		
		
	}

	/**
	 * Falls back to a read-only handle when a writable one cannot be obtained, in which case later
	 * writes fail and return false. Returns this so open() can be chained after the constructor.
	 */
	public SqliteAdapter open() throws SQLException 
	{
		try
		{
			mDb = mDbHelper.getWritableDatabase();		
		}
		catch(Exception e)
		{
			mDb = mDbHelper.getReadableDatabase();
		}
		return this;
	}

	/**
	 * Changes only CONTENTS; ESSENTIAL keeps its value, so a seeded phrase stays essential after
	 * editing.
	 */
	public boolean updateSyg(int position, String contents) 
	{
		String Query = "UPDATE " + SqliteProperties.TABLE_SANGYONGGU + " SET " + SqliteProperties.SANGYONGGU_COLUMN_CONTENTS + " = ? WHERE _id = '" + position + "'";
		
		try {
			mDb.execSQL(Query, new Object[] { contents });
			return true;
		}
		catch (Exception e) {
			return false;
		}

	}

}
