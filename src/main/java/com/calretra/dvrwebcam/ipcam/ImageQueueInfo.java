/*
 * Holds one preview frame's raw bytes with its pixel width and height.
 */
package com.calretra.dvrwebcam.ipcam;

public class ImageQueueInfo 
{
	public byte[] mBytes;
	public int mWidth;
	public int mHeight;
}
