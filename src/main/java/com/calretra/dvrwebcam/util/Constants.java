package com.calretra.dvrwebcam.util;

public class Constants {

    public enum AppType { Google }

    public enum CloudType { Dropbox, OneDrive, GoogleDrive }

    public static AppType mAppType = AppType.Google;

    // One cloud per build; a run or test picks it with -Ddvrwebcam.cloudType=Dropbox|OneDrive|GoogleDrive.
    public static CloudType mCloudType = CloudType.valueOf(System.getProperty("dvrwebcam.cloudType", "Dropbox"));

    // size of the frames shown and recorded
    public static int mImageWidth = 320;
    public static int mImageHeight = 240;

    // length of one recorded segment
    public static int mSegmentDurationInSeconds = 60;

    public static String mAppName() {
        return "DVR.Webcam";
    }

    public static String mAppWebpage() {
        return "http://dvrwebcam.example";
    }

    public static String mAppMyDvrPage() {
        return mAppWebpage() + "/MyDVR";
    }

    public static String mProviderName() {
        if (mCloudType == CloudType.OneDrive) return "OneDrive";
        else if (mCloudType == CloudType.GoogleDrive) return "Google Drive";
        return "Dropbox";
    }

    public static String mUnlimitedSKU() {
        return "unlimited_recording";
    }

    public static String mAppKey() {
        return "billing-public-key";
    }
}
