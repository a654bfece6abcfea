package com.calretra.dvrwebcam.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Picks cameras from the public camera database that ships in the assets (table pubcams: name,
 * url, user_id, password).
 */
public class PubCamSearchHandler
{
	private static final String TAG = "PubCamSearchHandler";
	private static final String DB_FILE_NAME = "pubcams.db";

	public static String getTag()
	{
		return TAG;
	}

	public static String getDbFileName()
	{
		return DB_FILE_NAME;
	}

	public static void initDB(Context context, String tag, String dbFileName)
	{
		IpCamModelSearchHandler.initDB(context, tag, dbFileName);
	}

	/**
	 * A random row of the database whose name no stored camera has, or null when there is none.
	 */
	public static PubCamInfo getRandomPubCam(Context context)
	{
		PubCamInfo info = null;
		try
		{
			SQLiteDatabase db = IpCamModelSearchHandler.openDB(context, DB_FILE_NAME);
			IpCamDatabaseHandler ipCamDb = new IpCamDatabaseHandler(context);
			Cursor cursor = db.query("pubcams", new String[] { "name", "url", "user_id", "password" },
					null, null, null, null, "RANDOM()");
			while (info == null && cursor.moveToNext())
			{
				if (ipCamDb.getIpCamWithName(cursor.getString(0)) != null) continue;
				info = new PubCamInfo();
				info.mName = cursor.getString(0);
				info.mUrl = cursor.getString(1);
				info.mUserId = cursor.getString(2);
				info.mPassword = cursor.getString(3);
			}
			cursor.close();
			ipCamDb.close();
			db.close();
		}
		catch (Exception e)
		{
			Log.d(TAG, "getRandomPubCam ex: " + e);
		}
		return info;
	}
}
