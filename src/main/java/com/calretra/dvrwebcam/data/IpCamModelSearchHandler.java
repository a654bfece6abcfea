/*
 * Looks up camera models in a read-only SQLite file that initDB first copies out of the app assets
 * into the app's database folder. getInfoWithSearch opens that copy, matches the search text
 * against brand, model and type, and turns each row into an IpCamModelInfo. Errors are only
 * logged, so a missing or uncopied database yields an empty list. openDB is package-visible and is
 * also used by the public camera search.
 */
package com.calretra.dvrwebcam.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Searches the camera model database that ships in the assets (table models: brand, model, type,
 * url_template).
 */
public class IpCamModelSearchHandler
{
	private static final String TAG = "IpCamModelSearchHandler";
	private static final String DB_FILE_NAME = "ipcam_models.db";

	public static String getTag()
	{
		return TAG;
	}

	public static String getDbFileName()
	{
		return DB_FILE_NAME;
	}

	/**
	 * Copies the asset dbFileName to the app's database folder, replacing an older copy.
	 */
	public static void initDB(Context context, String tag, String dbFileName)
	{
		File dbFile = context.getDatabasePath(dbFileName);
		// Creates the databases folder, which may not exist before the first database is opened.
		dbFile.getParentFile().mkdirs();
		try (InputStream in = context.getAssets().open(dbFileName); OutputStream out = new FileOutputStream(dbFile))
		{
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) > 0) out.write(buffer, 0, len);
		}
		catch (Exception e)
		{
			Log.d(tag, "initDB unable to copy " + dbFileName + ": " + e);
		}
	}

	static SQLiteDatabase openDB(Context context, String dbFileName)
	{
		return SQLiteDatabase.openDatabase(context.getDatabasePath(dbFileName).getPath(), null, SQLiteDatabase.OPEN_READONLY);
	}

	/**
	 * Models whose brand, model or type contains text, by brand and model.
	 */
	public static ArrayList<IpCamModelInfo> getInfoWithSearch(Context context, String text)
	{
		ArrayList<IpCamModelInfo> list = new ArrayList<IpCamModelInfo>();
		try
		{
			SQLiteDatabase db = openDB(context, DB_FILE_NAME);
			// The surrounding % signs make this a substring match, e.g. "axi" matches "Axis",
			// since SQLite LIKE ignores ASCII case.
			String like = "%" + text + "%";
			Cursor cursor = db.query("models", new String[] { "brand", "model", "type", "url_template" },
					"brand LIKE ? OR model LIKE ? OR type LIKE ?", new String[] { like, like, like }, null, null, "brand, model");
			while (cursor.moveToNext())
			{
				IpCamModelInfo info = new IpCamModelInfo();
				info.mBrand = cursor.getString(0);
				info.mModel = cursor.getString(1);
				info.mType = cursor.getString(2);
				info.mUrlTemplate = cursor.getString(3);
				list.add(info);
			}
			cursor.close();
			db.close();
		}
		catch (Exception e)
		{
			Log.d(TAG, "getInfoWithSearch ex: " + e);
		}
		return list;
	}
}
