/*
 * Stores queued image uploads in a local SQLite table whose schema MBServiceTable owns.
 * SQLiteOpenHelper creates the file on the first getWritableDatabase call and hands creation and
 * upgrades to MBServiceTable. getImagesToUpload reads every row with a given status into
 * MBServiceImageRecord objects. addImageUpload, updateImageUpload and deleteImageUpload each write
 * one record keyed by its _id and close the database afterwards.
 */
package com.cyvorio.mobileserver.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class MBServiceDatabase extends SQLiteOpenHelper
{
	private static final String TAG = MBServiceDatabase.class.getSimpleName();

	private static final String DATABASE_NAME = "imageupload.db";
	/**
	 * Raising this number makes the helper call onUpgrade on the next open, which drops the table
	 * along with every queued row.
	 */
	private static final int DATABASE_VERSION = 4;

	public MBServiceDatabase(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase database)
	{
		MBServiceTable.onCreate(database);
	}

	@Override 
	public void onUpgrade(SQLiteDatabase database, int oldVersion,int newVersion)
	{
		MBServiceTable.onUpgrade(database, oldVersion, newVersion);
	}

	public List<MBServiceImageRecord> getImagesToUpload(String status)
	{
		List<MBServiceImageRecord> imageList = new ArrayList<MBServiceImageRecord>();
		
		// The column order in this query fixes the indexes 0 to 10 read below, so adding or moving
		// a column means changing both.
		String selectQuery = "SELECT _id,securityid,workorderid,persontoserveid,attemptid,path,status,lastattempt,workordernumber,token,urilocation FROM " + MBServiceTable.TABLE_IMAGEUPLOAD + " WHERE STATUS=?";
 
		SQLiteDatabase db = this.getWritableDatabase();
		// Status is bound as a parameter and matched literally; String.valueOf turns a null status
		// into the text "null".
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(status) });
 
		// An empty result leaves moveToFirst false, so the method returns an empty list, never
		// null.
		if(cursor != null && cursor.moveToFirst())
		{
			do
			{
				MBServiceImageRecord image = new MBServiceImageRecord();
				
				// Integer columns come back as text and are parsed with parseInt.
				image.set_id(Integer.parseInt(cursor.getString(0)));
				image.setSecurityclientid(Integer.parseInt(cursor.getString(1)));
				image.setWorkorderid(Integer.parseInt(cursor.getString(2)));
				image.setPersontoserveid(Integer.parseInt(cursor.getString(3)));
				// attemptid is the only nullable integer column, so a SQL NULL leaves the record's
				// attemptid null instead of reaching parseInt.
				if(cursor.getString(4) != null)
				{
					image.setAttemptid(Integer.parseInt(cursor.getString(4)));
				}
				image.setPath(cursor.getString(5));
				image.setStatus(cursor.getString(6));
				image.setLastattempt(cursor.getString(7));
				image.setWorkOrderNumber(Integer.parseInt(cursor.getString(8)));
				image.setToken(cursor.getString(9));
				image.setUriLocation(cursor.getString(10));
				 
				imageList.add(image);
			}
			while (cursor.moveToNext());
		}
		// Only the cursor is closed here; the database stays open, whereas the write methods close
		// it.
		if (cursor != null)
			cursor.close();
		
		return imageList;
	}
	
	public void deleteImageUpload(MBServiceImageRecord imageUpload) 
	{
		SQLiteDatabase db = getWritableDatabase();
		// Matches on the primary key alone, so the record's other fields are ignored and an
		// unknown id deletes nothing.
		db.delete(MBServiceTable.TABLE_IMAGEUPLOAD, MBServiceTable.COLUMN_ID + " = ?", new String[] { String.valueOf(imageUpload.get_id()) });
		db.close();
	}

	public void addImageUpload(MBServiceImageRecord imageUpload)
	{
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		
		values.put(MBServiceTable.COLUMN_PATH, imageUpload.getPath());
		values.put(MBServiceTable.COLUMN_WORKORDER_ID, imageUpload.getWorkorderid());
		values.put(MBServiceTable.COLUMN_WORKORDERNUMBER, imageUpload.getWorkOrderNumber());
		values.put(MBServiceTable.COLUMN_SECURITY_ID, imageUpload.getSecurityclientid());
		values.put(MBServiceTable.COLUMN_PERSONTOSERVE_ID, imageUpload.getPersontoserveid());
		// A null attempt id is stored as SQL NULL, which the nullable attemptid column accepts.
		values.put(MBServiceTable.COLUMN_ATTEMPT_ID, imageUpload.getAttemptid());
		values.put(MBServiceTable.COLUMN_STATUS, imageUpload.getStatus());
		values.put(MBServiceTable.COLUMN_LASTATTEMPT, imageUpload.getLastattempt());
		values.put(MBServiceTable.COLUMN_TOKEN, imageUpload.getToken());
		values.put(MBServiceTable.COLUMN_URI_LOCATION, imageUpload.getUriLocation());
		
		// _id is not written, so SQLite assigns the next autoincrement value and the record object
		// keeps its own _id. insert returns -1 instead of throwing when a not-null column such as
		// path or token is null.
		db.insert(MBServiceTable.TABLE_IMAGEUPLOAD, null, values);
		db.close();
	}

	public void updateImageUpload(MBServiceImageRecord imageUpload)
	{
		SQLiteDatabase db = getWritableDatabase();
		
		ContentValues values = new ContentValues();
		
		values.put(MBServiceTable.COLUMN_PATH, imageUpload.getPath());
		values.put(MBServiceTable.COLUMN_WORKORDER_ID, imageUpload.getWorkorderid());
		values.put(MBServiceTable.COLUMN_WORKORDERNUMBER, imageUpload.getWorkOrderNumber());
		values.put(MBServiceTable.COLUMN_SECURITY_ID, imageUpload.getSecurityclientid());
		values.put(MBServiceTable.COLUMN_PERSONTOSERVE_ID, imageUpload.getPersontoserveid());
		values.put(MBServiceTable.COLUMN_ATTEMPT_ID, imageUpload.getAttemptid());
		values.put(MBServiceTable.COLUMN_STATUS, imageUpload.getStatus());
		values.put(MBServiceTable.COLUMN_LASTATTEMPT, imageUpload.getLastattempt());
		values.put(MBServiceTable.COLUMN_TOKEN, imageUpload.getToken());
		values.put(MBServiceTable.COLUMN_URI_LOCATION, imageUpload.getUriLocation());

		String selectQuery = MBServiceTable.COLUMN_ID + " = " + Integer.toString(imageUpload.get_id());
		
		// Every column except _id is overwritten from the record, so null fields become NULL or
		// break the not-null constraints. An id with no matching row updates nothing.
		db.update(MBServiceTable.TABLE_IMAGEUPLOAD, values, MBServiceTable.COLUMN_ID + " = ?", new String[] { String.valueOf(imageUpload.get_id()) });
		db.close();
	}
}
