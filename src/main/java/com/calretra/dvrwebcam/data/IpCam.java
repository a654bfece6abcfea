package com.calretra.dvrwebcam.data;

import com.calretra.CalretraLib.utils.LogQueue;

import java.util.Comparator;

/**
 * One camera: an IP camera by URL or a built-in camera. Cameras are told apart by name (the Add
 * dialog keeps names unique), so a copy read from the database matches the grid's instance in the
 * binder maps and the grid list.
 */
public class IpCam
{
	// database row id, set by IpCamDatabaseHandler
	public long mID = -1;
	public String mName;
	public String mUrl;
	public String mUserID;
	public String mPassword;
	public boolean mIsBuiltIn = false;
	public boolean mEnableMic = false;
	public int mBuiltInCameraID = 0;
	public LogQueue mLogQueue;

	/**
	 * The name with every character other than letters, digits, '-' and '_' replaced by '_', for
	 * file and folder names.
	 */
	public String getPathSaveName()
	{
		return mName.replaceAll("[^A-Za-z0-9_\\-]", "_");
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof IpCam && mName.equals(((IpCam) o).mName);
	}

	@Override
	public int hashCode()
	{
		return mName.hashCode();
	}

	public static class IpCamComparator implements Comparator<IpCam>
	{
		@Override
		public int compare(IpCam lhs, IpCam rhs)
		{
			return lhs.mName.compareToIgnoreCase(rhs.mName);
		}
	}
}
