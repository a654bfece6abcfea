/*
 * Tests MySegmentUploader directly and provides static helpers shared by the flavor tests.
 * segmentUploader builds an uploader for a named camera whose provider returns a fixed start time
 * and collects user messages; clip writes a zero-filled file; waitGone polls until an upload has
 * deleted its local clip. The tests here start the activity on the local store instead of logging
 * in. They then drive a failing upload, completion handling, and a stop racing a segment timer
 * tick.
 */
package com.calretra.dvrwebcam.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calretra.CalretraLib.utils.LogQueue;
import com.calretra.dvrwebcam.MainActivity;
import com.calretra.dvrwebcam.data.IpCam;
import com.calretra.dvrwebcam.ipcam.AbsProvider;
import com.calretra.dvrwebcam.util.Constants;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MySegmentUploaderTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /** A camera whose provider reports the segment's start and keeps the messages it is given. */
    static MySegmentUploader segmentUploader(MainActivity activity, String camName, Date started, List<String> messages) {
        // The camera name feeds the camera folder name: "cam" becomes cam_cam in the flavor tests.
        IpCam cam = new IpCam();
        cam.mName = camName;
        cam.mLogQueue = new LogQueue(camName);
        MySegmentUploader uploader = new MySegmentUploader(cam, activity);
        // Replacing mProvider after construction fixes the segment start time and routes user
        // messages into the caller's list.
        uploader.mProvider = new AbsProvider(cam, activity) {
            @Override
            public Date getRecordingStartedDt() {
                return started;
            }

            @Override
            public void showUserMessage(String message) {
                messages.add(message);
            }
        };
        return uploader;
    }

    static File clip(File dir, String name, int size) throws Exception {
        File f = new File(dir, name);
        // Creates missing parents, such as a latest folder that the flavor tests fill before
        // uploading.
        f.getParentFile().mkdirs();
        // Writes size zero bytes, replacing any existing file with that name.
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    static void waitGone(File f) throws Exception {
        // Up to 1500 rounds of 20 ms, about 30 s; a timeout is not reported here, so the caller's
        // assertions must catch it.
        for (int i = 0; i < 1500 && f.exists(); i++) Thread.sleep(20);
        // Drains the main looper so work the upload posted to the main thread runs before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity startLocal() {
        // Dropbox is chosen because the expected messages name Dropbox.
        Constants.mCloudType = Constants.CloudType.Dropbox;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onUseLocalStore();
        return activity;
    }

    @Test
    public void doneUploadAddsBytesDeletesFileAndWarnsWhenSlow() throws Exception {
        MainActivity activity = startLocal();
        List<String> messages = new ArrayList<>();
        // 204800 bytes is 200 KB.
        File local = clip(mTmp.getRoot(), "seg.mp4", 204800);
        QueueInfo info = new QueueInfo(new Date(), local.getPath());

        // 200 KB in 200 s: slower than twice the segment length
        segmentUploader(activity, "cam", new Date(), messages).processDoneNotificationDelegate(info, true, 200);

        // All 204800 bytes are counted, and the local file is deleted once the upload is done.
        assertEquals(204800, activity.mStatsKeeper.mBytesTransferred, 0);
        assertFalse(local.exists());
        // 200 KB over 200 s gives the 1 KB/s quoted in the message.
        assertTrue(messages.get(0), messages.get(0).startsWith("Your connection to Dropbox is slow (at 1 KB/s)."));
    }

    @Test
    public void failedUploadShowsMessageAndIsQueuedAgainThreeTimes() throws Exception {
        // the store's root is a plain file, so no folder can be made there
        System.setProperty("dropbox.root", mTmp.newFile("notAFolder").getPath());
        MainActivity activity = startLocal();
        activity.mAbsUploader = new DropboxUploader(new DropboxAPI<AndroidAuthSession>(new AndroidAuthSession()));
        List<String> messages = new ArrayList<>();
        File local = clip(mTmp.getRoot(), "seg.mp4", 1000);

        segmentUploader(activity, "cam", new Date(), messages).doUpload(0.5, local.getPath());
        waitGone(local);

        assertFalse(local.exists());
        // Four messages: the first attempt plus three queued retries, each of them failing.
        assertEquals(4, messages.size());
        for (String m : messages) assertTrue(m, m.startsWith("Unable to upload to Dropbox."));
        // No bytes are counted for a clip that never reached the store.
        assertEquals(0, activity.mStatsKeeper.mBytesTransferred, 0);
    }

    @Test
    public void stopWhileSegmentTickRunsLeavesRecordingStopped() throws Exception {
        MainActivity activity = startLocal();
        IpCam cam = new IpCam();
        cam.mName = "cam";
        cam.mLogQueue = new LogQueue("cam");
        // inTick signals that the tick is inside stopRecording, and go releases it.
        CountDownLatch inTick = new CountDownLatch(1), go = new CountDownLatch(1);
        boolean[] recording = {true};
        MySegmentUploader uploader = new MySegmentUploader(cam, activity);
        uploader.mProvider = new AbsProvider(cam, activity) {
            @Override
            public boolean isRecording() { return recording[0]; }

            @Override
            public boolean startRecording(String path) { return recording[0] = true; }

            @Override
            public void stopRecording() {
                // the tick's stop waits here until stopUploader has been called
                if (inTick.getCount() > 0) {
                    // Only the first call blocks; after countDown, any later stopRecording, such
                    // as one from stopUploader, passes straight through.
                    inTick.countDown();
                    try { go.await(); } catch (InterruptedException e) { }
                }
                recording[0] = false;
            }
        };
        // mStarted and a current recording file give the tick a running segment to close.
        uploader.mStarted = true;
        uploader.mCurrentRecordingFile = clip(mTmp.getRoot(), "seg.mp4", 1000).getPath();

        Thread tick = new Thread(uploader::mRecordingTimer_Tick);
        tick.start();
        inTick.await();
        Thread stop = new Thread(uploader::stopUploader);
        stop.start();
        // Gives stopUploader 300 ms to run or block while the tick is still paused inside
        // stopRecording.
        Thread.sleep(300);
        go.countDown();
        tick.join();
        stop.join();

        // Had the tick started a new recording after the stop, startRecording would have left this
        // flag true.
        assertFalse(recording[0]);
    }
}
