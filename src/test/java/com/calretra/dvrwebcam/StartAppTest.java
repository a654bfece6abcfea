/*
 * Starts MainActivity under Robolectric with a chosen cloud type and checks what it shows first.
 * The static Constants.mCloudType is set before each activity is built, so the activity picks its
 * login dialog from it. The main looper is then idled so the dialog fragment tagged
 * "LoginFragment" is present. One test saves that dialog as an image and text dump, one checks
 * which login fragment class each cloud type gets, and one switches to local storage and waits for
 * the camera grid's stats line.
 */
package com.calretra.dvrwebcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.calretra.dvrwebcam.fragment.LoginFragment_Dropbox;
import com.calretra.dvrwebcam.fragment.LoginFragment_GoogleDrive;
import com.calretra.dvrwebcam.fragment.LoginFragment_OneDrive;
import com.calretra.dvrwebcam.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: MainActivity under Robolectric. Run alone (see README) it prints what the screen
 * shows and saves a picture of it as target/screen-<cloud>.png; the cloud comes from -Dcloud.type.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    /**
     * Sets the static cloud type first so the activity built next sees it. Idling the main looper
     * runs the posted fragment work, so the login dialog exists once this returns.
     */
    private MainActivity start(Constants.CloudType cloudType) {
        Constants.mCloudType = cloudType;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void start() throws Exception {
        // The cloud name comes from the system property dvrwebcam.cloudType and defaults to
        // Dropbox. valueOf is case-sensitive and throws IllegalArgumentException for any name that
        // is not an enum constant.
        Constants.CloudType cloudType = Constants.CloudType.valueOf(System.getProperty("dvrwebcam.cloudType", "Dropbox"));
        MainActivity activity = start(cloudType);

        // findFragmentByTag returns null when no fragment has the tag, so a missing login dialog
        // fails here with a NullPointerException.
        Dialog dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("LoginFragment")).getDialog();
        View screen = dialog.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collectText(screen, text);
        System.out.println("== " + cloudType + " screen:\n" + text);

        // The bitmap takes the decor view's laid-out size, and createBitmap rejects a zero width
        // or height. NATIVE graphics mode makes draw() produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory. FileOutputStream fails if target/ does
        // not exist.
        File png = new File("target/screen-" + cloudType + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved " + png.getAbsolutePath());
        assertTrue(png.length() > 0);
        assertTrue(text.toString().contains(Constants.mAppName()));
    }

    @Test
    public void eachCloudShowsItsLoginDialog() {
        // Indexed by ordinal, so the array order must match the enum's declaration order. Any
        // extra enum constant would overrun the array.
        Class<?>[] expected = {LoginFragment_Dropbox.class, LoginFragment_OneDrive.class, LoginFragment_GoogleDrive.class};
        for (Constants.CloudType cloudType : Constants.CloudType.values()) {
            // Each pass builds a fresh activity with the next cloud type.
            Fragment login = start(cloudType).getFragmentManager().findFragmentByTag("LoginFragment");
            assertEquals(expected[cloudType.ordinal()], login.getClass());
            assertTrue(((DialogFragment) login).getDialog().isShowing());
        }
    }

    @Test
    public void localStoreLeadsToCameraGridAndStats() {
        MainActivity activity = start(Constants.CloudType.Dropbox);
        activity.onUseLocalStore();
        TextView stats = (TextView) activity.findViewById(R.id.stats_textview);
        // the stats line is written by a timer thread through the UI thread
        for (int i = 0; i < 250 && stats.getText().length() == 0; i++) {
            // Each pass moves the simulated clock 20 ms and sleeps 20 ms of real time so the timer
            // thread can post. With 250 passes at most, this gives up after about 5 s real and 5 s
            // simulated, and the assertion below then fails.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }

        assertNotNull(activity.mAllIpCamFragment);
        assertNotNull(activity.findViewById(R.id.camGridView));
        assertTrue(((GridView) activity.findViewById(R.id.camGridView)).isShown());
        // The local store starts with no cameras, so the count reads 0.
        assertTrue(stats.getText().toString().startsWith("Cameras: 0, Recording Time: "));
    }

    /**
     * Walks the tree depth-first and adds each non-empty TextView text on its own line. A view
     * that is not VISIBLE is skipped together with all its children.
     */
    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
