package com.calretra.dvrwebcam.data;

/**
 * One camera model of the model database. mUrlTemplate holds the placeholders {SERVER_IP}, {PORT},
 * {CAM_ID}, {WIDTH}, {HEIGHT}, {USERNAME} and {PASSWORD}.
 */
public class IpCamModelInfo
{
	public String mBrand;
	public String mModel;
	public String mType;
	public String mUrlTemplate;
}
