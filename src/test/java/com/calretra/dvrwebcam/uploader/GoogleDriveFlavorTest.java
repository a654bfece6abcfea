/*
 * Drives the Google Drive flavor end to end against a local Drive server that keeps its items
 * under a temporary folder. Login goes through the account picker: a Google account is added to
 * the AccountManager shadow, the picker result is returned, and the activity resumes and connects
 * in the background. Because of that, tests poll with idle() until an uploader or a toast appears.
 * Uploads use the MySegmentUploaderTest helpers. The checks read folders and files back through
 * the same Drive client the uploader holds, using child(), read() and camFolder().
 */
package com.calretra.dvrwebcam.uploader;

import static com.calretra.dvrwebcam.uploader.MySegmentUploaderTest.clip;
import static com.calretra.dvrwebcam.uploader.MySegmentUploaderTest.segmentUploader;
import static com.calretra.dvrwebcam.uploader.MySegmentUploaderTest.waitGone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.calretra.CalretraLib.network.GoogleDriveUtil;
import com.calretra.dvrwebcam.MainActivity;
import com.calretra.dvrwebcam.R;
import com.calretra.dvrwebcam.util.Constants;
import com.calretra.dvrwebcam.util.PrefUtil;
import com.calretra.stubs.DriveStandInServer;
import com.google.api.services.drive.Drive;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleDriveFlavorTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private File mStore;
    /**
     * Local Drive server, started fresh in setUp and stopped in tearDown.
     */
    private DriveStandInServer mServer;
    private final SimpleDateFormat mDay = new SimpleDateFormat("yyyyMMdd");

    @Before
    public void setUp() throws Exception {
        mStore = mTmp.newFolder("drive");
        // Directory where the local server keeps its items; quotaViewShowsUsedOfTotal writes a
        // metadata file straight into it.
        System.setProperty("dvrwebcam.driveDir", mStore.getPath());
        mServer = DriveStandInServer.start();
        Constants.mCloudType = Constants.CloudType.GoogleDrive;
    }

    @After
    public void tearDown() {
        mServer.stop();
        // Only userLeavesWhileConnecting sets this property; clearing it keeps later tests from
        // aiming at its closed socket.
        System.clearProperty("dvrwebcam.driveRootUrl");
    }

    private static void idle() throws Exception {
        // The short sleep lets background threads make progress before the main looper is drained.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Login as a user does it: the account picker opens, returns an account, the app resumes and connects. */
    private MainActivity login() throws Exception {
        // The account picker needs an existing Google account to offer.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("me@example.com", "com.google"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // The activity must have started the picker for a result, and its intent is needed to send
        // the answer back.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(picker);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com"));
        controller.pause().resume();
        // Waits up to 250 rounds of 20 ms, about 5 s, until connected or until a toast reports
        // failure; the unreachable-Drive test relies on the toast ending this wait.
        for (int i = 0; i < 250 && activity.mAbsUploader == null && ShadowToast.getLatestToast() == null; i++) idle();
        // Ten more rounds let work posted after the connection settle before the caller asserts.
        for (int i = 0; i < 10; i++) idle();
        return activity;
    }

    private void upload(MainActivity activity, String started, double score) throws Exception {
        File local = clip(mTmp.getRoot(), "seg.mp4", 1000);
        segmentUploader(activity, "cam", new SimpleDateFormat("yyyyMMdd_HHmmss").parse(started), new ArrayList<>())
                .doUpload(score, local.getPath());
        waitGone(local);
    }

    private static String child(Drive drive, String parentId, String title, boolean folder) {
        // Returns the child's id, or null when no such child exists, which the cleaner test
        // asserts for a removed folder.
        return (String) GoogleDriveUtil.getChildID(parentId, title, folder, drive).mObj;
    }

    private static byte[] read(Drive drive, String id) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Downloads the file's content rather than its metadata.
        drive.files().get(id).executeMediaAndDownloadTo(out);
        return out.toByteArray();
    }

    private static String camFolder(Drive drive) {
        String app = child(drive, "root", "DVR.Webcam", true);
        // Walks from root to DVR.Webcam to cam_cam, giving null when the app folder is missing.
        return app == null ? null : child(drive, app, "cam_cam", true);
    }

    @Test
    public void loginLeadsToMainScreenAndClipsLandInDayFolderListedInFolderJson() throws Exception {
        MainActivity activity = login();
        assertTrue(activity.mAbsUploader instanceof GoogleDriveUploader);
        assertNotNull(activity.findViewById(R.id.camGridView));

        upload(activity, "20260102_030405", 0.756);
        upload(activity, "20260102_030505", 0.5);

        // Two clips of 1000 bytes each add up to 2000 transferred bytes.
        assertEquals(2000, activity.mStatsKeeper.mBytesTransferred, 0);
        Drive drive = ((GoogleDriveUploader) activity.mAbsUploader).mDrive;
        // The day folder is named after today, not after the clips' start times.
        String day = child(drive, camFolder(drive), mDay.format(new Date()), true);
        // Folder.json in the day folder lists the clips in upload order; scores 0.756 and 0.5
        // become _75 and _50 in the titles.
        List<FolderIndex> index = FolderIndex.deserializeAll(new ByteArrayInputStream(read(drive, child(drive, day, "Folder.json", false))));
        assertEquals(2, index.size());
        assertEquals("DVRWebcam_20260102_030405_75.mp4", index.get(0).Title);
        assertEquals("DVRWebcam_20260102_030505_50.mp4", index.get(1).Title);
        for (FolderIndex entry : index) {
            // Each entry's FileID must match the real file with that title, and that file must
            // hold all 1000 bytes.
            assertEquals(child(drive, day, entry.Title, false), entry.FileID);
            assertEquals(1000, read(drive, entry.FileID).length);
        }
    }

    @Test
    public void unreachableDriveLeavesLoginOpenWithMessage() throws Exception {
        // The server is stopped before login, so the connection attempt fails.
        mServer.stop();
        MainActivity activity = login();
        assertNull(activity.mAbsUploader);
        // The failure is reported by a toast, and no uploader is kept.
        assertEquals("Unable to connect to Google Drive.", ShadowToast.getTextOfLatestToast());
        assertTrue(((DialogFragment) activity.getFragmentManager().findFragmentByTag("LoginFragment")).getDialog().isShowing());
    }

    @Test
    public void userLeavesWhileConnecting() throws Exception {
        // a Drive that holds the request until the user has left
        ServerSocket drive = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The 10 s timeout makes accept fail instead of hanging if the app never connects to this
        // port.
        drive.setSoTimeout(10000);
        // Redirects the app's Drive requests to the socket, which was opened on any free loopback
        // port.
        System.setProperty("dvrwebcam.driveRootUrl", "http://127.0.0.1:" + drive.getLocalPort() + "/");
        Throwable[] crash = new Throwable[1];
        // Records exceptions that escape any thread, such as the background connect, so a crash
        // after the activity is gone shows up in the test.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        try {
            shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("me@example.com", "com.google"));
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            shadowOf(controller.get()).receiveResult(shadowOf(controller.get()).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com"));
            controller.pause().resume();
            // Blocks until the app's request arrives, so the connection is still in progress
            // during the steps below.
            Socket request = drive.accept();
            // Cancel on the connecting dialog, then back, which finishes the activity
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            controller.get().finish();
            controller.pause().stop().destroy();
            // Closing both sockets only after the activity is destroyed makes the pending request
            // fail with nobody left on screen.
            drive.close();
            request.close();
            // Waits about 5 s for either a toast or a crash; either one ends the wait, but only a
            // crash fails the test.
            for (int i = 0; i < 250 && ShadowToast.getLatestToast() == null && crash[0] == null; i++) idle();
            assertNull(crash[0]);
        } finally {
            // Restores the JVM-wide handler so other tests are unaffected; closing the server
            // socket a second time is harmless.
            Thread.setDefaultUncaughtExceptionHandler(null);
            drive.close();
        }
    }

    @Test
    public void cleanerRemovesDayFoldersOlderThanRetainDaysPlusOne() throws Exception {
        MainActivity activity = login();
        PrefUtil.saveRetainDays(3);
        Drive drive = ((GoogleDriveUploader) activity.mAbsUploader).mDrive;
        // Creates the app and camera folders before any upload, so the upload has to find and
        // reuse them.
        String app = (String) GoogleDriveUtil.createSubFolder("root", "DVR.Webcam", drive).mObj;
        String cam = (String) GoogleDriveUtil.createSubFolder(app, "cam_cam", drive).mObj;
        String old = mDay.format(new Date(System.currentTimeMillis() - 4 * 86400000L));
        String kept = mDay.format(new Date(System.currentTimeMillis() - 3 * 86400000L));
        GoogleDriveUtil.createSubFolder(cam, old, drive);
        GoogleDriveUtil.createSubFolder(cam, kept, drive);

        // Score 0 here; the resulting file name is not checked.
        upload(activity, "20260102_030405", 0);

        // The camera folder id is unchanged, so the upload did not create a second cam_cam.
        assertEquals(cam, camFolder(drive));
        assertNull(child(drive, cam, old, true));
        assertNotNull(child(drive, cam, kept, true));
        // The upload created today's folder.
        assertNotNull(child(drive, cam, mDay.format(new Date()), true));
    }

    @Test
    public void quotaViewShowsUsedOfTotal() throws Exception {
        // an item of 1.5 GB kept by the stand-in (<id>.json holds its metadata)
        Files.write(new File(mStore, "big.json").toPath(),
                "{\"id\":\"big\",\"title\":\"big.bin\",\"mimeType\":\"video/mp4\",\"parents\":[{\"id\":\"root\"}],\"fileSize\":\"1610612736\"}".getBytes());
        MainActivity activity = login();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment settings = (DialogFragment) activity.getFragmentManager().findFragmentByTag("SettingsDialogFragment");
        TextView detail = settings.getDialog().findViewById(R.id.quotaDetailTextView);
        // Polls about 5 s until the quota text, filled in asynchronously, contains GB.
        for (int i = 0; i < 250 && !detail.getText().toString().contains("GB"); i++) idle();
        // The quota title names the Drive flavor.
        assertEquals("Google Drive Quota:", ((TextView) settings.getDialog().findViewById(R.id.quotaTitleTextView)).getText().toString());
        // The 1610612736 bytes from big.json are 1.5 × 2^30, shown as 1.50 GB; the test sets no
        // total, so 15.00 GB is what the server reports.
        assertEquals("1.50 GB used of 15.00 GB total.", detail.getText().toString());
    }
}
