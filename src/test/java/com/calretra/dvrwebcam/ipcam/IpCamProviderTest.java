/*
 * Robolectric tests of network cameras against a local HTTP server. CamServer serves, per path,
 * either a single JPEG per request or an endless MJPEG stream, optionally behind basic auth, and
 * records when requests arrive or are denied. A test serves a path and adds an IpCam for its URL
 * directly through the fragment. It then polls the binder's display bitmap for the expected colour
 * or for the default picture. Other checks cover the retry timing after a 401, the add dialog's
 * Test button, and the stream being closed once its camera is deleted; RecordingTest reuses
 * CamServer, jpeg and addCam.
 */
package com.calretra.dvrwebcam.ipcam;

import static com.calretra.dvrwebcam.ipcam.BuiltInCamTest.idle;
import static com.calretra.dvrwebcam.ipcam.BuiltInCamTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.graphics.*;
import android.widget.EditText;

import com.calretra.CalretraLib.utils.LogQueue;
import com.calretra.dvrwebcam.MainActivity;
import com.calretra.dvrwebcam.R;
import com.calretra.dvrwebcam.data.IpCam;
import com.calretra.dvrwebcam.fragment.AllIpCamFragment;
import com.calretra.dvrwebcam.util.Constants;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IpCamProviderTest {
    // a camera on 127.0.0.1: per path a JPEG a request or an MJPEG stream, optionally behind basic auth
    public static class CamServer {
        /**
         * Bound to port 0 on the loopback address, so the system picks a free port for each test;
         * url() reads it back.
         */
        public final HttpServer mServer;
        /**
         * Handlers run on pool threads while the test reads these lists, hence the thread-safe
         * lists. A time goes into mDeniedTimes while mDeny is set, and into mRequestTimes
         * otherwise.
         */
        public final List<Long> mRequestTimes = new CopyOnWriteArrayList<>(), mDeniedTimes = new CopyOnWriteArrayList<>();
        // from then on every request gets 401
        public volatile boolean mDeny = false;
        // responses that ended because the client closed the connection
        public final AtomicInteger mClosedByClient = new AtomicInteger();

        public CamServer() throws IOException {
            mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A cached pool gives each request its own thread, so an MJPEG handler that loops
            // forever does not hold up other requests.
            mServer.setExecutor(Executors.newCachedThreadPool());
            mServer.start();
        }

        public String url(String path) {
            return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
        }

        public void serve(String path, boolean mjpeg, String user, String pass, byte[]... frames) {
            var c = mServer.createContext(path, ex -> {
                (mDeny ? mDeniedTimes : mRequestTimes).add(System.currentTimeMillis());
                try (OutputStream out = ex.getResponseBody()) {
                    if (mDeny) {
                        // Length -1 sends a 401 with no body.
                        ex.sendResponseHeaders(401, -1);
                    } else if (!mjpeg) {
                        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
                        // A fixed length: the client gets one frame per request and must ask again
                        // for the next.
                        ex.sendResponseHeaders(200, frames[0].length);
                        out.write(frames[0]);
                    } else {
                        ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
                        // Length 0 means a chunked body with no set end, so the stream lasts until
                        // a write fails.
                        ex.sendResponseHeaders(200, 0);
                        // Frames rotate every 100 ms; the loop is left only through the exception
                        // thrown once a write fails.
                        for (int i = 0; ; i++) {
                            // the first part of each round goes without Content-Length
                            String len = i % frames.length == 0 ? "" : "Content-Length: " + frames[i % frames.length].length + "\r\n";
                            out.write(("--frame\r\nContent-Type: image/jpeg\r\n" + len + "\r\n").getBytes());
                            out.write(frames[i % frames.length]);
                            // CRLF closing the part before the next boundary.
                            out.write("\r\n".getBytes());
                            out.flush();
                            Thread.sleep(100);
                        }
                    }
                } catch (Exception e) {
                    // client went away
                    mClosedByClient.incrementAndGet();
                }
            });
            // Only when a user is given: the authenticator then answers wrong or missing
            // credentials with 401 before the handler runs, so such requests are not timed.
            if (user != null) c.setAuthenticator(new BasicAuthenticator("cam") {
                @Override
                public boolean checkCredentials(String u, String p) {
                    // Both user and password must match exactly; the challenge names realm cam.
                    return u.equals(user) && p.equals(pass);
                }
            });
        }
    }

    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private CamServer mCam;

    @Before
    public void start() throws IOException {
        Constants.mCloudType = Constants.CloudType.Dropbox;
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        mActivity.onUseLocalStore();
        idle();
        mCam = new CamServer();
    }

    @After
    public void stop() {
        mController.pause().stop();
        // Stops at once, without waiting for open exchanges such as a running MJPEG stream.
        mCam.mServer.stop(0);
    }

    /**
     * A frame of one solid colour at the grid's size, at JPEG quality 90.
     */
    public static byte[] jpeg(int color) {
        Bitmap b = Bitmap.createBitmap(Constants.mImageWidth, Constants.mImageHeight, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    public static IpCam addCam(MainActivity activity, String url, String user, String pass) {
        IpCam cam = new IpCam();
        // The nanoTime suffix keeps names distinct when one test adds several cameras; the log
        // queue is named after the camera.
        cam.mLogQueue = new LogQueue(cam.mName = "cam" + System.nanoTime());
        cam.mUrl = url;
        cam.mUserID = user;
        cam.mPassword = pass;
        // Added straight through the fragment, skipping the add dialog; the tests then find its
        // provider and display info in the binder.
        activity.mAllIpCamFragment.doAddIpCam(cam);
        return cam;
    }

    private boolean tileShows(IpCam cam, int color) throws InterruptedException {
        return waitFor(() -> {
            Bitmap b = mActivity.mIpCamBinder.getDisplayInfoForIpCam(cam).mBitmap;
            // Compares only the top three bits of each channel of the centre pixel, ignoring
            // alpha, so JPEG error is tolerated: red 0xFF0000 decoded as 0xF80406 still masks to
            // 0xE00000.
            return b != null && (b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xe0e0e0) == (color & 0xe0e0e0);
        }, 4000);
    }

    private boolean tileShowsDefault(IpCam cam) throws InterruptedException {
        // The default picture decoded here is compared with sameAs, pixel for pixel.
        Bitmap def = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.default_cam_image);
        // a frame decoded just before the error may still replace it until the retry
        return waitFor(() -> def.sameAs(mActivity.mIpCamBinder.getDisplayInfoForIpCam(cam).mBitmap), 15000);
    }

    @Test
    public void jpegFrameReachesTile() throws Exception {
        mCam.serve("/jpeg", false, null, null, jpeg(Color.RED));
        // Empty credentials, on a path with no authenticator.
        assertTrue(tileShows(addCam(mActivity, mCam.url("/jpeg"), "", ""), Color.RED));
        // each frame requests the next
        assertTrue(mCam.mRequestTimes.size() > 1);
    }

    @Test
    public void mjpegFramesReachTile() throws Exception {
        mCam.serve("/mjpeg", true, null, null, jpeg(Color.RED), jpeg(Color.GREEN), jpeg(Color.BLUE));
        IpCam cam = addCam(mActivity, mCam.url("/mjpeg"), null, null);
        // Green, blue, then red again: the tile follows the stream into its second round, whose
        // red part has no Content-Length, all over a single request.
        assertTrue(tileShows(cam, Color.GREEN));
        assertTrue(tileShows(cam, Color.BLUE));
        assertTrue(tileShows(cam, Color.RED));
        assertEquals(1, mCam.mRequestTimes.size());
    }

    @Test
    public void basicAuthCredentials() throws Exception {
        mCam.serve("/auth", false, "admin", "secret", jpeg(Color.BLUE));
        assertTrue(tileShows(addCam(mActivity, mCam.url("/auth"), "admin", "secret"), Color.BLUE));
        // Wrong password: every request gets 401 and the tile keeps the default picture.
        assertTrue(tileShowsDefault(addCam(mActivity, mCam.url("/auth"), "admin", "wrong")));
    }

    @Test
    public void errorShowsDefaultPictureAndRetriesAfter5s() throws Exception {
        mCam.serve("/flaky", false, null, null, jpeg(Color.RED));
        IpCam cam = addCam(mActivity, mCam.url("/flaky"), null, null);
        assertTrue(tileShows(cam, Color.RED));
        // From now on the handler answers 401.
        mCam.mDeny = true;
        assertTrue(tileShowsDefault(cam));
        // A second denied request shows that the client retried.
        assertTrue(waitFor(() -> mCam.mDeniedTimes.size() >= 2, 10000));
        long gap = mCam.mDeniedTimes.get(1) - mCam.mDeniedTimes.get(0);
        // A retry 5 s after the error, with up to 2 s allowed for polling and scheduling.
        assertTrue("retry after " + gap, gap >= 5000 && gap < 7000);
    }

    @Test
    public void testButtonReportsResult() throws Exception {
        mCam.serve("/jpeg", false, null, null, jpeg(Color.RED));
        mCam.serve("/mjpeg", true, null, null, jpeg(Color.RED));
        // /auth is tested below without credentials, so that case is expected to fail.
        mCam.serve("/auth", false, "admin", "secret", jpeg(Color.RED));
        shadowOf(mActivity).clickMenuItem(R.id.add_by_url);
        idle();
        // The add-by-URL dialog; its URL field is reused for each case.
        DialogFragment f = (DialogFragment) mActivity.getFragmentManager().findFragmentByTag("AddIpCamDialogFragment");
        ((EditText) f.getDialog().findViewById(R.id.camNameEditText)).setText("Door");
        for (String[] c : new String[][] {{"/jpeg", "Test Completed Successfully"}, {"/mjpeg", "Test Completed Successfully"}, {"/auth", "Test Failed"}}) {
            ((EditText) f.getDialog().findViewById(R.id.urlEditText)).setText(mCam.url(c[0]));
            f.getDialog().findViewById(R.id.testButton).performClick();
            idle();
            // String.valueOf turns a null title into text that matches neither expected title, so
            // polling goes on.
            assertTrue(waitFor(() -> c[1].equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 10000));
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            alert.dismiss();
        }
    }

    @Test
    public void deletedMjpegCameraClosesItsStream() throws Exception {
        mCam.serve("/mjpeg", true, null, null, jpeg(Color.RED));
        assertTrue(tileShows(addCam(mActivity, mCam.url("/mjpeg"), null, null), Color.RED));
        // Deletes the only tile through its menu and confirms the dialog.
        BuiltInCamTest.tileMenu(mActivity, AllIpCamFragment.DeleteCamera);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Exactly one response ended by a failed write: the stream of the deleted camera.
        assertTrue(waitFor(() -> mCam.mClosedByClient.get() == 1, 5000));
    }
}
