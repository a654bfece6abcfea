/*
 * Stores the user's cameras in one SQLite table through SQLiteOpenHelper, mapping IpCam fields to
 * columns with toValues and back with fromCursor. Updates and deletes match on the auto-increment
 * id that addIpCam writes into mID. A camera therefore has to be added, or read back from the
 * table, before it can be updated or deleted. Every read builds fresh IpCam objects, each with its
 * own new LogQueue named after the camera.
 */
package com.calretra.dvrwebcam.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calretra.CalretraLib.utils.LogQueue;

import java.util.ArrayList;

/**
 * The user's cameras in SQLite, one row per IpCam, keyed by IpCam.mID.
 */
public class IpCamDatabaseHandler extends SQLiteOpenHelper
{
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "ipcams.db";
	private static final String TABLE_IPCAMS = "ipcams";
	private static final String KEY_ID = "id";
	private static final String KEY_NAME = "name";
	private static final String KEY_URL = "url";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_IS_BUILT_IN = "is_built_in";
	private static final String KEY_ENABLE_MIC = "enable_mic";
	private static final String KEY_BUILT_IN_CAMERA_ID = "built_in_camera_id";
	/**
	 * The order here is the index order fromCursor reads (0 = id through 7 = built_in_camera_id),
	 * so both must change together.
	 */
	private static final String[] COLUMNS = { KEY_ID, KEY_NAME, KEY_URL, KEY_USER_ID, KEY_PASSWORD, KEY_IS_BUILT_IN, KEY_ENABLE_MIC, KEY_BUILT_IN_CAMERA_ID };

	public IpCamDatabaseHandler(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE " + TABLE_IPCAMS + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ KEY_NAME + " TEXT, " + KEY_URL + " TEXT, " + KEY_USER_ID + " TEXT, " + KEY_PASSWORD + " TEXT, "
				+ KEY_IS_BUILT_IN + " INTEGER, " + KEY_ENABLE_MIC + " INTEGER, " + KEY_BUILT_IN_CAMERA_ID + " INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Any version change drops the table and recreates it empty, so stored cameras do not
		// survive an upgrade.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_IPCAMS);
		onCreate(db);
	}

	private static ContentValues toValues(IpCam ipCam)
	{
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, ipCam.mName);
		values.put(KEY_URL, ipCam.mUrl);
		values.put(KEY_USER_ID, ipCam.mUserID);
		values.put(KEY_PASSWORD, ipCam.mPassword);
		// SQLite has no boolean type, so flags are stored as 1 or 0 and read back with != 0.
		values.put(KEY_IS_BUILT_IN, ipCam.mIsBuiltIn ? 1 : 0);
		values.put(KEY_ENABLE_MIC, ipCam.mEnableMic ? 1 : 0);
		values.put(KEY_BUILT_IN_CAMERA_ID, ipCam.mBuiltInCameraID);
		return values;
	}

	private static IpCam fromCursor(Cursor cursor)
	{
		IpCam ipCam = new IpCam();
		ipCam.mID = cursor.getLong(0);
		ipCam.mName = cursor.getString(1);
		ipCam.mUrl = cursor.getString(2);
		ipCam.mUserID = cursor.getString(3);
		ipCam.mPassword = cursor.getString(4);
		ipCam.mIsBuiltIn = cursor.getInt(5) != 0;
		ipCam.mEnableMic = cursor.getInt(6) != 0;
		ipCam.mBuiltInCameraID = cursor.getInt(7);
		ipCam.mLogQueue = new LogQueue(ipCam.mName);
		return ipCam;
	}

	/**
	 * Inserts the camera and sets its mID.
	 */
	public void addIpCam(IpCam ipCam)
	{
		SQLiteDatabase db = getWritableDatabase();
		// insert returns the new row id, or -1 on failure, which leaves mID looking like that of
		// an unsaved camera.
		ipCam.mID = db.insert(TABLE_IPCAMS, null, toValues(ipCam));
	}

	public void updateIpCam(IpCam ipCam)
	{
		// Rows match by mID, not by name; a camera whose mID is still -1 matches no row, so
		// nothing changes.
		getWritableDatabase().update(TABLE_IPCAMS, toValues(ipCam), KEY_ID + " = ?", new String[] { String.valueOf(ipCam.mID) });
	}

	public void deleteIpCam(IpCam ipCam)
	{
		getWritableDatabase().delete(TABLE_IPCAMS, KEY_ID + " = ?", new String[] { String.valueOf(ipCam.mID) });
	}

	/**
	 * A new IpCam read from the first row with that name, or null.
	 */
	public IpCam getIpCamWithName(String name)
	{
		IpCam ipCam = null;
		// Ordered by id with a limit of "1", so if names repeat, the oldest row wins.
		Cursor cursor = getReadableDatabase().query(TABLE_IPCAMS, COLUMNS, KEY_NAME + " = ?", new String[] { name }, null, null, KEY_ID, "1");
		if (cursor.moveToFirst()) ipCam = fromCursor(cursor);
		cursor.close();
		return ipCam;
	}

	/**
	 * Every stored camera in name order, each with a new LogQueue.
	 */
	public ArrayList<IpCam> getAllIpCams()
	{
		ArrayList<IpCam> list = new ArrayList<IpCam>();
		// COLLATE NOCASE sorts case-insensitively, e.g. "alpha" before "Beta", the same order as
		// IpCam.IpCamComparator.
		Cursor cursor = getReadableDatabase().query(TABLE_IPCAMS, COLUMNS, null, null, null, null, KEY_NAME + " COLLATE NOCASE");
		while (cursor.moveToNext()) list.add(fromCursor(cursor));
		cursor.close();
		return list;
	}
}
