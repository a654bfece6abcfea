/*
 * Runs the app against the Dropbox uploader with its store redirected to a temporary folder, then
 * checks the result as plain files on disk. Each test logs in through the login dialog and hands
 * one clip to a segment uploader built by the MySegmentUploaderTest helpers. It then waits until
 * the local clip is deleted and inspects the folders under the store root. Constants.mCloudType is
 * static, so setUp sets it before any activity is built.
 */
package com.calretra.dvrwebcam.uploader;

import static com.calretra.dvrwebcam.uploader.MySegmentUploaderTest.clip;
import static com.calretra.dvrwebcam.uploader.MySegmentUploaderTest.segmentUploader;
import static com.calretra.dvrwebcam.uploader.MySegmentUploaderTest.waitGone;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.os.Looper;
import android.widget.TextView;

import com.calretra.dvrwebcam.MainActivity;
import com.calretra.dvrwebcam.R;
import com.calretra.dvrwebcam.util.Constants;
import com.calretra.dvrwebcam.util.PrefUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DropboxFlavorTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private File mStore;
    /**
     * Day folder name the uploads are expected to use. It comes from the current date, not the
     * clip's start time, which is why a clip started in 2026 still lands under today.
     */
    private final String mToday = new SimpleDateFormat("yyyyMMdd").format(new Date());

    @Before
    public void setUp() throws Exception {
        mStore = mTmp.newFolder("dropbox");
        // Points the Dropbox store at the temporary folder, so uploads become local files that the
        // assertions can read.
        System.setProperty("dropbox.root", mStore.getPath());
        Constants.mCloudType = Constants.CloudType.Dropbox;
    }

    /** Login as a user does it: the Login button, then the app resumes from the sign-in step. */
    private MainActivity login() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Drains posted work so the login dialog fragment is attached before it is looked up by
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("LoginFragment");
        dialog.getDialog().findViewById(R.id.loginButton).performClick();
        // No uploader exists right after the click; one appears only once the activity resumes.
        assertNull(activity.mAbsUploader);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Uploads one clip of camera "cam" through the logged-in uploader. */
    private void upload(MainActivity activity, Date started) throws Exception {
        File local = clip(mTmp.getRoot(), "seg.mp4", 1000);
        segmentUploader(activity, "cam", started, new ArrayList<>()).doUpload(0.756, local.getPath());
        // Uploading deletes the local clip, so its disappearance marks the upload as finished.
        waitGone(local);
    }

    @Test
    public void loginLeadsToMainScreenAndSegmentLandsInLatest() throws Exception {
        MainActivity activity = login();
        assertTrue(activity.mAbsUploader instanceof DropboxUploader);
        assertNotNull(activity.findViewById(R.id.camGridView));

        // Score 0.756 is expected in the name as _75, not _76, so the score is cut to whole
        // percent rather than rounded.
        upload(activity, new SimpleDateFormat("yyyyMMdd_HHmmss").parse("20260102_030405"));

        assertTrue(new File(mStore, "cam_cam/" + mToday + "/latest/DVRWebcam_20260102_030405_75.mp4").isFile());
    }

    @Test
    public void olderClipsMoveOutOfLatestAndNewestFourStay() throws Exception {
        File latest = new File(mStore, "cam_cam/" + mToday + "/latest");
        // Six older clips, named 100001 to 100006 on today's date, already sit in latest before
        // any login.
        for (int i = 1; i <= 6; i++) clip(latest, "DVRWebcam_" + mToday + "_10000" + i + "_0.mp4", 10);

        upload(login(), new SimpleDateFormat("yyyyMMdd_HHmmss").parse(mToday + "_110000"));

        String[] kept = latest.list();
        Arrays.sort(kept);
        // After the 110000 upload, latest holds the four newest older clips plus the new one, five
        // files in all.
        assertArrayEquals(new String[]{"DVRWebcam_" + mToday + "_100003_0.mp4", "DVRWebcam_" + mToday + "_100004_0.mp4",
                "DVRWebcam_" + mToday + "_100005_0.mp4", "DVRWebcam_" + mToday + "_100006_0.mp4",
                "DVRWebcam_" + mToday + "_110000_75.mp4"}, kept);
        // The two oldest clips were moved one level up, into the day folder itself.
        assertTrue(new File(latest.getParentFile(), "DVRWebcam_" + mToday + "_100001_0.mp4").isFile());
        assertTrue(new File(latest.getParentFile(), "DVRWebcam_" + mToday + "_100002_0.mp4").isFile());
    }

    @Test
    public void cleanerRemovesDayFoldersOlderThanRetainDaysPlusOne() throws Exception {
        MainActivity activity = login();
        // With 3 retain days, a folder from four days back must go and one from three days back
        // must stay.
        PrefUtil.saveRetainDays(3);
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        File old = new File(mStore, "cam_cam/" + day.format(new Date(System.currentTimeMillis() - 4 * 86400000L)));
        File kept = new File(mStore, "cam_cam/" + day.format(new Date(System.currentTimeMillis() - 3 * 86400000L)));
        old.mkdirs();
        kept.mkdirs();

        upload(activity, new Date());

        assertFalse(old.exists());
        assertTrue(kept.exists());
    }

    @Test
    public void quotaViewShowsUsedOfTotal() throws Exception {
        // 10L << 30 is 10 × 2^30 bytes, matching the 10.00 GB total in the expected text.
        System.setProperty("dropbox.quota", String.valueOf(10L << 30));
        try (RandomAccessFile f = new RandomAccessFile(new File(mStore, "big.bin"), "rw")) {
            // 3L << 29 is 1610612736 bytes, or 1.5 × 2^30, shown as 1.50 GB used.
            f.setLength(3L << 29);
        }
        MainActivity activity = login();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        shadowOf(Looper.getMainLooper()).idle();
        TextView detail = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("SettingsDialogFragment"))
                .getDialog().findViewById(R.id.quotaDetailTextView);
        // Polls up to 250 rounds of 20 ms, about 5 s, because the quota text is filled in
        // asynchronously and contains GB only once filled.
        for (int i = 0; i < 250 && !detail.getText().toString().contains("GB"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Cleared before the assertion, so even a failing check leaves no quota override behind
        // for later tests.
        System.clearProperty("dropbox.quota");
        assertEquals("1.50 GB used of 10.00 GB total.", detail.getText().toString());
    }

    @Test
    public void uploadLeavesNoOpenHandleOnTheClip() throws Exception {
        upload(login(), new Date());

        // Linux lists the process's open files in /proc/self/fd
        String clip = new File(mTmp.getRoot(), "seg.mp4").getPath();
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // Each entry links to an open file, so a target starting with the clip path means
                // the upload still holds the clip open.
                String target = Files.readSymbolicLink(fd.toPath()).toString();
                assertFalse(target, target.startsWith(clip));
            } catch (IOException closedMeanwhile) {
            }
        }
    }
}
