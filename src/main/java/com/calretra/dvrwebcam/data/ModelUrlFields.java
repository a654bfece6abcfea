package com.calretra.dvrwebcam.data;

/**
 * The values entered for a camera model, as text, to fill its URL template.
 */
public class ModelUrlFields
{
	public String mHost;
	public String mPort;
	public String mCamID;
	public String mWidth;
	public String mHeight;
	public IpCamModelInfo mModelInfo;
}
