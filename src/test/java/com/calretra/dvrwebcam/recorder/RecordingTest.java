/*
 * End-to-end recording tests. Segments recorded from built-in and network cameras are uploaded to
 * a Dropbox root redirected to a temporary directory, and uploaded() finds the .mp4 files there.
 * FFmpegFrameGrabber then decodes them to check codec, audio, bitrate and colour. Other tests
 * cover the 8-hour trial with its purchase dialog, and the cleaner that removes old segments.
 * setUp supplies two cameras, a local HTTP camera server and a synthetic microphone, start() then
 * builds the activity either logged in or on the local store, and tearDown resets the static state
 * the tests change.
 */
package com.calretra.dvrwebcam.recorder;

import static com.calretra.dvrwebcam.ipcam.BuiltInCamTest.addBuiltInCam;
import static com.calretra.dvrwebcam.ipcam.BuiltInCamTest.addCameras;
import static com.calretra.dvrwebcam.ipcam.BuiltInCamTest.idle;
import static com.calretra.dvrwebcam.ipcam.BuiltInCamTest.nv21;
import static com.calretra.dvrwebcam.ipcam.BuiltInCamTest.previewFrame;
import static com.calretra.dvrwebcam.ipcam.BuiltInCamTest.tileMenu;
import static com.calretra.dvrwebcam.ipcam.BuiltInCamTest.waitFor;
import static com.calretra.dvrwebcam.ipcam.IpCamProviderTest.addCam;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.*;
import android.view.View;
import android.widget.*;

import com.calretra.dvrwebcam.MainActivity;
import com.calretra.dvrwebcam.R;
import com.calretra.dvrwebcam.data.IpCam;
import com.calretra.dvrwebcam.data.SmtpConfig;
import com.calretra.dvrwebcam.fragment.AllIpCamFragment;
import com.calretra.dvrwebcam.ipcam.BuiltInCamTest;
import com.calretra.dvrwebcam.ipcam.IpCamProviderTest;
import com.calretra.dvrwebcam.util.Constants;
import com.calretra.dvrwebcam.util.PrefUtil;
import com.calretra.dvrwebcam.util.Util;
import com.calretra.inAppBilling.IabHelper;
import com.calretra.inAppBilling.Purchase;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.*;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = BuiltInCamTest.ShadowYuvImage.class)
public class RecordingTest {
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    /**
     * Fresh for each test; uploads end up under it.
     */
    private File mDropbox;
    private IpCamProviderTest.CamServer mCam;

    @Before
    public void setUp() throws Exception {
        Constants.mCloudType = Constants.CloudType.Dropbox;
        mDropbox = Files.createTempDirectory("dropbox").toFile();
        // Points the Dropbox root at the temporary directory, so uploads land where uploaded()
        // looks.
        System.setProperty("dropbox.root", mDropbox.getPath());
        mCam = new IpCamProviderTest.CamServer();
        // Registered before any activity is built, since each test calls start() later.
        addCameras();
        // the microphone: an 882 Hz tone, delivered in real time
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // size bytes hold size/2 16-bit samples, and sleeping for them at 44100 Hz
                // delivers audio in real time; for example, 4096 bytes take 46 ms.
                try { Thread.sleep(size / 2 * 1000L / 44100); } catch (InterruptedException e) { }
                // i + 1 < size leaves an odd last byte unwritten.
                for (int i = 0; i + 1 < size; i += 2) {
                    // i counts bytes, so sample k = i/2 has phase k * 2π/50: a period of 50
                    // samples gives 44100 / 50 = 882 Hz, at amplitude 8000.
                    short s = (short) (8000 * Math.sin(i * Math.PI / 50));
                    // Little-endian: low byte first, then high byte.
                    data[offset + i] = (byte) s;
                    data[offset + i + 1] = (byte) (s >> 8);
                }
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        // Null when a test failed before start() built the activity.
        if (mController != null) mController.pause().stop();
        mCam.mServer.stop(0);
        ShadowAudioRecord.clearSource();
        ShadowCamera.clearCameraInfo();
        // Static purchase state that trialEndsAfter8HoursUnlessPurchased changes; it is cleared so
        // later tests start with nothing purchased.
        IabHelper.mInventory.mPurchaseMap.clear();
        // Restores the segment duration that tests shorten.
        Constants.mSegmentDurationInSeconds = 60;
        System.clearProperty("dropbox.root");
    }

    private void start(boolean dropboxLogin) {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        idle();
        if (dropboxLogin) {
            // the user logs in; the app completes the login when it resumes
            ((DialogFragment) mActivity.getFragmentManager().findFragmentByTag("LoginFragment")).getDialog().findViewById(R.id.loginButton).performClick();
            mController.pause().resume();
        } else {
            mActivity.onUseLocalStore();
        }
        idle();
    }

    private static AlertDialog purchaseDialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null unless the latest alert is showing and its message mentions 8 hours, so waitFor can
        // poll for the purchase dialog while other alerts come and go.
        return d != null && d.isShowing() && shadowOf(d).getMessage().toString().contains("8 hours") ? d : null;
    }

    private Dialog openSettings() {
        shadowOf(mActivity).clickMenuItem(R.id.action_settings);
        idle();
        return ((DialogFragment) mActivity.getFragmentManager().findFragmentByTag("SettingsDialogFragment")).getDialog();
    }

    private List<File> uploaded() {
        try {
            // A recursive walk for every .mp4 under the root, whatever folders the upload uses.
            return Files.walk(mDropbox.toPath()).map(p -> p.toFile()).filter(f -> f.getName().endsWith(".mp4")).collect(Collectors.toList());
        } catch (java.io.IOException e) {
            // Treated as no upload yet, so a waitFor polling this keeps going.
            return new ArrayList<>();
        }
    }

    @Test
    public void segmentWithMicAndMotionIsUploaded() throws Exception {
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.setUser("me@localhost", "me@localhost", "pw");
        mail.start();
        try {
            // The nine frames below, 1.2 s apart, take about 10.8 s of a 12-second segment.
            Constants.mSegmentDurationInSeconds = 12;
            // Logged in, so segments are uploaded to the Dropbox root.
            start(true);
            SmtpConfig smtp = new SmtpConfig();
            smtp.mLogin = smtp.mEmail = "me@localhost";
            smtp.mPassword = "pw";
            smtp.mSmtpServer = "127.0.0.1";
            smtp.mPort = mail.getSmtp().getPort();
            smtp.mTemplateProviderName = "";
            PrefUtil.saveSmtpConfig(smtp);
            // Motion detection is on, which sends the email checked below.
            PrefUtil.saveEnableMotion(true);
            // The back camera with the microphone on, so the segment has audio.
            IpCam cam = addBuiltInCam(mActivity, 0, true);
            // black and white in turn, over a second apart: the detector compares from the 7th frame on
            for (int i = 1; i <= 9; i++) {
                // i % 2 * 255 gives white on odd i and black on even i, the same for both halves.
                previewFrame(mActivity, cam, nv21(i % 2 * 255, i % 2 * 255));
                // A 1.2 s pause that keeps idling the main looper.
                waitFor(() -> false, 1200);
            }
            assertTrue(mail.waitForIncomingEmail(5000, 1));
            assertEquals("Motion Detection from DVR.Webcam", mail.getReceivedMessages()[0].getSubject());
            assertTrue(waitFor(() -> uploaded().size() > 0, 30000));
            File mp4 = uploaded().get(0);
            // the segment's highest score, 100 %, is in the uploaded name
            assertTrue(mp4.getName(), mp4.getName().endsWith("_100.mp4"));
            try (FFmpegFrameGrabber g = new FFmpegFrameGrabber(mp4)) {
                g.start();
                assertEquals(avcodec.AV_CODEC_ID_H264, g.getVideoCodec());
                // One channel: the microphone's mono track.
                assertEquals(1, g.getAudioChannels());
                int peak = 0;
                // Reads every audio frame, with samples[0] taken as 16-bit PCM.
                for (Frame f; (f = g.grabSamples()) != null; ) {
                    ShortBuffer s = (ShortBuffer) f.samples[0];
                    while (s.hasRemaining()) peak = Math.max(peak, Math.abs(s.get()));
                }
                // The tone's amplitude is 8000, and more than half of it must survive encoding.
                assertTrue("peak " + peak, peak > 4000);
            }
        } finally {
            mail.stop();
        }
    }

    // a noise JPEG with a red bottom half
    private static byte[] noiseJpeg(Random r) {
        int w = Constants.mImageWidth, h = Constants.mImageHeight;
        int[] px = new int[w * h];
        // Random opaque colours make the top half hard to compress, so a bitrate limit shows in
        // the output.
        for (int i = 0; i < px.length; i++) px[i] = i < px.length / 2 ? 0xff000000 | r.nextInt(0x1000000) : Color.RED;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    @Test
    public void settingsBitrateIsUsedAndNoSoundWithMicOff() throws Exception {
        // 4-second segments, so both cameras upload quickly.
        Constants.mSegmentDurationInSeconds = 4;
        start(true);
        Dialog settings = openSettings();
        ((Spinner) settings.findViewById(R.id.recording_bitrate_spinner)).setSelection(0);
        idle();
        settings.findViewById(R.id.doneButton).performClick();
        idle();
        Random rnd = new Random(1);
        // Four noise frames in rotation, from a seeded Random so every run sees the same pictures.
        mCam.serve("/mjpeg", true, null, null, noiseJpeg(rnd), noiseJpeg(rnd), noiseJpeg(rnd), noiseJpeg(rnd));
        addCam(mActivity, mCam.url("/mjpeg"), null, null);
        // The built-in back camera with its microphone off; its upload carries Back_Camera in its
        // path.
        IpCam builtIn = addBuiltInCam(mActivity, 0, false);
        for (int i = 0; i < 20; i++) {
            // Luma in steps of 10, from 0 to 190, 100 ms apart.
            previewFrame(mActivity, builtIn, nv21(i * 10, i * 10));
            waitFor(() -> false, 100);
        }
        // One segment for each camera.
        assertTrue(waitFor(() -> uploaded().size() == 2, 30000));
        for (File mp4 : uploaded()) {
            try (FFmpegFrameGrabber g = new FFmpegFrameGrabber(mp4)) {
                g.start();
                assertEquals(avcodec.AV_CODEC_ID_H264, g.getVideoCodec());
                // No audio track in either file: the built-in camera's mic is off, and the network
                // camera's file has none either.
                assertEquals(0, g.getAudioChannels());
                // The built-in camera's file is skipped, so the remaining checks are on the
                // network camera.
                if (mp4.getPath().contains("Back_Camera")) continue;
                // 128 Kbps chosen; noise at this size takes what it is given (10 Mbit/s gave over 3 Mbit/s)
                assertTrue("bitrate " + g.getVideoBitrate(), g.getVideoBitrate() < 5 * 128000);
                // Frame 10, well into the segment.
                g.setVideoFrameNumber(10);
                Frame f = g.grabImage();
                // the red half: one full channel (a bitmap's bytes are RGBA on a device, BGRA on this host)
                ByteBuffer px = (ByteBuffer) f.image[0];
                // Three bytes a pixel: the middle of the row three quarters down, inside the red
                // half; b, gr and r are the three channel bytes there.
                int at = (f.imageHeight * 3 / 4) * f.imageStride + f.imageWidth / 2 * 3, b = px.get(at) & 0xff, gr = px.get(at + 1) & 0xff, r = px.get(at + 2) & 0xff;
                assertTrue(b + " " + gr + " " + r, Math.max(b, r) > 200 && Math.min(b, r) < 50 && gr < 50);
            }
        }
    }

    @Test
    public void trialEndsAfter8HoursUnlessPurchased() throws Exception {
        // 2-second segments, so a stop or restart shows within seconds.
        Constants.mSegmentDurationInSeconds = 2;
        // Local store; the purchase query runs at start.
        start(false);
        // at start the query finds no purchase and the purchase dialog shows
        assertTrue(waitFor(() -> purchaseDialog() != null, 10000));
        AlertDialog purchase = purchaseDialog();
        // Pressing the positive button does not unlock unlimited recording.
        purchase.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(mActivity.mIsUnlimitedEnabled);
        Dialog settings = openSettings();
        settings.findViewById(R.id.unlimited_button).performClick();
        idle();
        assertFalse(mActivity.mIsUnlimitedEnabled);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.trial_layout).getVisibility());
        settings.dismiss();

        mCam.serve("/mjpeg", true, null, null, IpCamProviderTest.jpeg(Color.RED));
        IpCam cam = addCam(mActivity, mCam.url("/mjpeg"), null, null);
        // A new camera records while the trial lasts.
        assertTrue(mActivity.mIpCamBinder.getProviderForIpCam(cam).isRecording());
        // 8 hours after start: the next segment does not start, the purchase dialog shows
        mActivity.mStatsKeeper.mStartedDt -= 8 * 3600 * 1000L;
        assertTrue(waitFor(() -> !mActivity.mIpCamBinder.getProviderForIpCam(cam).isRecording(), 10000));
        // A purchase dialog other than the one answered at start.
        assertTrue(waitFor(() -> purchaseDialog() != purchase && purchaseDialog() != null, 10000));
        purchaseDialog().dismiss();

        // test code marks the unlimited SKU owned: Settings shows the unlimited panel, recording starts again
        IabHelper.mInventory.mPurchaseMap.put(Constants.mUnlimitedSKU(), new Purchase(Constants.mUnlimitedSKU(), ""));
        Dialog settings2 = openSettings();
        // The unlimited panel may appear only after a delay, hence the wait.
        assertTrue(waitFor(() -> settings2.findViewById(R.id.unlimited_layout).getVisibility() == View.VISIBLE, 10000));
        assertTrue(mActivity.mIsUnlimitedEnabled);
        settings2.dismiss();
        for (int item : new int[] {AllIpCamFragment.StartRecording, AllIpCamFragment.StopRecording}) {
            tileMenu(mActivity, item);
            // Each menu choice asks for confirmation first.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            // recording goes on past the next segment after Start, stays off after Stop
            Thread.sleep(3000);
            // 3 s covers more than one 2-second segment.
            assertEquals(item == AllIpCamFragment.StartRecording, mActivity.mIpCamBinder.getProviderForIpCam(cam).isRecording());
        }
    }

    @Test
    public void tmpFileCleanerDeletesOldSegments() throws Exception {
        // The app's album folder, where the cleaner looks.
        File album = Util.getAlbumStorageDir("DVR.Webcam");
        long now = System.currentTimeMillis();
        File old = new File(album, "a.mp4"), recent = new File(album, "b.mp4"), other = new File(album, "c.txt");
        for (File f : new File[] {old, recent, other}) {
            assertTrue(f.createNewFile());
            // recent is 29 minutes old while old and other are 31, so the cutoff lies between
            // them, and keeping c.txt shows that only .mp4 files are removed.
            f.setLastModified(now - (f == recent ? 29 : 31) * 60 * 1000L);
        }
        // The cleaner runs once the activity starts; no login is needed.
        start(false);
        assertTrue(waitFor(() -> !old.exists(), 10000));
        assertTrue(recent.exists() && other.exists());

        // the cleaner stops with the activity and runs again when it comes back
        mController.pause().stop();
        // Recreated while the activity is stopped, so its removal shows the cleaner ran again
        // after resume.
        assertTrue(old.createNewFile() && old.setLastModified(now - 31 * 60 * 1000L));
        mController.start().resume();
        assertTrue(waitFor(() -> !old.exists(), 10000));
    }
}
