package com.calretra.dvrwebcam.data;

/**
 * One camera of the public camera database.
 */
public class PubCamInfo
{
	public String mName;
	public String mUrl;
	public String mUserId;
	public String mPassword;
}
