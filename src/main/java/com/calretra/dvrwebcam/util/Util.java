/*
 * Static helpers for random strings, storage folders, email sharing and camera preview setup; the
 * only state shared between calls is one SecureRandom. The two camera helpers read the camera's
 * parameters on each call and only return a choice, leaving the caller to apply it.
 */
package com.calretra.dvrwebcam.util;

import android.app.Fragment;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.text.Html;
import android.util.Log;

import java.io.File;
import java.security.SecureRandom;
import java.util.List;

public class Util {
    private static final String TAG = "Util";
    /**
     * 62 characters, each drawn uniformly by nextInt; a length of 0 gives an empty string.
     */
    private static final String mRandomChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom mRandom = new SecureRandom();

    public static String getRandomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(mRandomChars.charAt(mRandom.nextInt(mRandomChars.length())));
        }
        return sb.toString();
    }

    /**
     * The folder name under the public Movies folder, made if missing.
     */
    public static File getAlbumStorageDir(String albumName) {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), albumName);
        // A failed mkdirs is only logged, so the returned folder may not exist.
        if (!file.exists() && !file.mkdirs()) {
            Log.d(TAG, "Directory not created: " + file.getPath());
        }
        return file;
    }

    /**
     * Starts a send chooser; to may be null. The body goes as plain text or as HTML.
     */
    public static void sendEmail(Fragment fragment, String to, String subject, String body, boolean plainText, boolean html) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (to != null) intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // HTML is used only when html is true and plainText is false; every other combination
        // sends plain text.
        if (html && !plainText) {
            intent.setType("text/html");
            // EXTRA_TEXT gets the rendered text for apps that ignore EXTRA_HTML_TEXT.
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
            intent.putExtra(Intent.EXTRA_HTML_TEXT, body);
        } else {
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        fragment.startActivity(Intent.createChooser(intent, "Send Email"));
    }

    /**
     * The supported preview size whose width is nearest to width, the smaller one on a tie.
     */
    public static Camera.Size getPreviewSize(Camera camera, int width) {
        List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
        if (sizes == null) return null;
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            // Keeps the smaller width on equal distance: for widths 640, 352 and 320 and a target
            // of 336, both 352 and 320 are 16 away and 320 wins. An empty list returns null.
            if (best == null || Math.abs(size.width - width) < Math.abs(best.width - width)
                    || (Math.abs(size.width - width) == Math.abs(best.width - width) && size.width < best.width)) {
                best = size;
            }
        }
        return best;
    }

    /**
     * The highest supported preview frame rate, in the scale of setPreviewFpsRange (fps * 1000).
     */
    public static int getPreviewFrameRate(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        int max = 0;
        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        if (ranges != null) {
            for (int[] range : ranges) {
                max = Math.max(max, range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            }
        }
        // Used when there are no ranges; getPreviewFrameRate is in fps, so 30 becomes 30000 to
        // match the range scale.
        if (max == 0) max = parameters.getPreviewFrameRate() * 1000;
        return max;
    }
}
