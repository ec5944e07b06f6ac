/*
 * Defines the image upload table's name, its column names and its CREATE statement, plus the
 * create and upgrade steps that MBServiceDatabase delegates to. MBServiceDatabase's queries and
 * ContentValues keys use the same column constants. Renaming one therefore changes the schema
 * together with every read and write.
 */
package com.cyvorio.mobileserver.data;

import android.database.sqlite.SQLiteDatabase;

class MBServiceTable
{
	public static final String TABLE_IMAGEUPLOAD = "image_uploads";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_SECURITY_ID = "securityid";
	public static final String COLUMN_PERSONTOSERVE_ID = "persontoserveid";
	public static final String COLUMN_ATTEMPT_ID = "attemptid";
	public static final String COLUMN_WORKORDER_ID = "workorderid";
	public static final String COLUMN_WORKORDERNUMBER = "workordernumber";
	public static final String COLUMN_PATH = "path";
	public static final String COLUMN_TOKEN = "token";
	public static final String COLUMN_URI_LOCATION = "urilocation";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_LASTATTEMPT = "lastattempt";
 
	/**
	 * Only attemptid and urilocation accept NULL, so a row missing path, token, status or
	 * lastattempt cannot be stored.
	 */
	private static final String DATABASE_CREATE = "create table " 
					+ TABLE_IMAGEUPLOAD
					+ "(" 
					+ COLUMN_ID + " integer primary key autoincrement, " 
					+ COLUMN_SECURITY_ID + " integer not null, "
					+ COLUMN_WORKORDER_ID + " integer not null, "
					+ COLUMN_WORKORDERNUMBER + " integer not null, "
					+ COLUMN_PERSONTOSERVE_ID + " integer not null, "
					+ COLUMN_ATTEMPT_ID + " integer null, "
					+ COLUMN_PATH + " text not null, "
					+ COLUMN_TOKEN + " text not null, "
					+ COLUMN_STATUS + " text not null,"
					+ COLUMN_LASTATTEMPT + " text not null,"
					+ COLUMN_URI_LOCATION + " text null"
					+ ");";
 
	public static void onCreate(SQLiteDatabase database)
	{
		database.execSQL(DATABASE_CREATE);
	}
 
	public static void onUpgrade(SQLiteDatabase database, int oldVersion,int newVersion)
	{
		// Any upgrade discards every queued upload and recreates an empty table; oldVersion and
		// newVersion are not consulted.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_IMAGEUPLOAD);
		onCreate(database);
	}
}
