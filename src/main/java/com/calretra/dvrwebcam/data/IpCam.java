package com.calretra.dvrwebcam.data;

import com.calretra.CalretraLib.utils.LogQueue;

import java.util.Comparator;

/**
 * One camera: an IP camera by URL or a built-in camera. Equality is identity: the binder maps
 * and the grid list rely on the same instance.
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

	public static class IpCamComparator implements Comparator<IpCam>
	{
		@Override
		public int compare(IpCam lhs, IpCam rhs)
		{
			return lhs.mName.compareToIgnoreCase(rhs.mName);
		}
	}
}
