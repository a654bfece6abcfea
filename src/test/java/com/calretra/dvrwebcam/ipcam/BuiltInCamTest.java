/*
 * Robolectric tests of the built-in camera. The Built-in Camera menu item opens a settings dialog
 * that lists the cameras registered with ShadowCamera, and Add or Update stores a single built-in
 * IpCam. The binder's BuiltInCamProvider then turns that camera's preview frames into the grid
 * tile's bitmap. Every test starts a MainActivity on the local store with the camera list emptied,
 * so a test registers cameras with addCameras before it adds one. IpCamProviderTest and
 * RecordingTest reuse the public static helpers, which drive the same activity, grid and binder.
 */
package com.calretra.dvrwebcam.ipcam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.graphics.*;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.calretra.dvrwebcam.MainActivity;
import com.calretra.dvrwebcam.R;
import com.calretra.dvrwebcam.adapter.CamGridViewAdapter;
import com.calretra.dvrwebcam.data.IpCam;
import com.calretra.dvrwebcam.fragment.AllIpCamFragment;
import com.calretra.dvrwebcam.util.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.OutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = BuiltInCamTest.ShadowYuvImage.class)
public class BuiltInCamTest {
    // Robolectric has no YuvImage encoder (a native part of the device): NV21 to RGB, then JPEG
    @Implements(YuvImage.class)
    public static class ShadowYuvImage {
        /**
         * The YuvImage being encoded; its width, height and NV21 bytes are read directly.
         */
        @RealObject
        YuvImage mReal;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            int w = mReal.getWidth(), h = mReal.getHeight();
            byte[] d = mReal.getYuvData();
            int[] px = new int[w * h];
            for (int i = 0; i < w * h; i++) {
                // NV21 keeps w*h luma bytes, then V,U pairs at half resolution, with one chroma
                // row of w bytes for every two pixel rows. Here row/2*w picks that chroma row and
                // col & ~1 picks the pair two columns share. For w = 4, pixel 10 (row 2, column 2)
                // reads V at 16 + 4 + 2 = 22 and U at 23. Chroma is shifted by 128, so neutral
                // chroma becomes 0.
                int uv = w * h + (i / w / 2) * w + (i % w & ~1), y = d[i] & 0xff, v = (d[uv] & 0xff) - 128, u = (d[uv + 1] & 0xff) - 128;
                // Standard full-range conversion factors, with each channel clamped, so luma 255
                // with zero chroma gives white and luma 0 gives black.
                px[i] = Color.rgb(clamp(y + 1.402 * v), clamp(y - 0.344 * u - 0.714 * v), clamp(y + 1.772 * u));
            }
            // Encodes the whole frame at the given quality and returns the result of
            // Bitmap.compress.
            return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }

        private static int clamp(double c) {
            // Truncates after clamping: 255 + 1.402 * 100 = 395.2 gives 255, -12.5 gives 0 and
            // 127.9 gives 127.
            return (int) Math.max(0, Math.min(255, c));
        }
    }

    // a camera that another app holds: opening it fails
    @Implements(Camera.class)
    public static class ShadowBusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void start() {
        // Empties the shadow camera list so no camera carries over from a previous test;
        // noCameraShowsAlert depends on starting with none.
        ShadowCamera.clearCameraInfo();
        Constants.mCloudType = Constants.CloudType.Dropbox;
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        // Takes the local store instead of the login dialog that RecordingTest completes with its
        // Login button; idle then runs whatever that posts.
        mActivity.onUseLocalStore();
        idle();
    }

    @After
    public void stop() {
        // Stops the activity before the shadow camera list is cleared for the next test.
        mController.pause().stop();
        ShadowCamera.clearCameraInfo();
    }

    public static void idle() {
        // Runs every task queued on the main looper, so UI work posted by a click or by a
        // background thread has happened before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        // The condition is checked first, so one that is already true returns at once. Otherwise
        // the main looper is idled every 50 ms, letting main-thread work posted by background
        // threads run, until the deadline passes and false is returned. With a condition that is
        // never true, it is a delay of ms that keeps the UI running.
        for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) return false;
            idle();
        }
        return true;
    }

    public static void addCameras() {
        // The facing constants, 0 for back and 1 for front, also serve as camera ids, so spinner
        // entry 0 is Back Camera and entry 1 is Front Camera, as
        // settingsListCamerasAddStoresAndEditUpdates checks.
        for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
    }

    private View dialogView(int id) {
        // Looks up a view in the shown settings dialog; it throws a NullPointerException when that
        // fragment is absent.
        return ((DialogFragment) mActivity.getFragmentManager().findFragmentByTag("BuiltInCamSettingsFragment")).getDialog().findViewById(id);
    }

    // Add Camera > Built-in Camera, pick an entry, set the mic switch and press Add (or Update)
    public static IpCam addBuiltInCam(MainActivity activity, int entry, boolean mic) {
        // With no camera registered this shows an alert instead (see noCameraShowsAlert) and the
        // fragment below is null, so callers register cameras first.
        shadowOf(activity).clickMenuItem(R.id.action_built_in_camera);
        idle();
        DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag("BuiltInCamSettingsFragment");
        ((Spinner) f.getDialog().findViewById(R.id.camera_name_spinner)).setSelection(entry);
        ((Switch) f.getDialog().findViewById(R.id.mic_switch)).setChecked(mic);
        // Runs the posted selection and switch callbacks before the button is pressed.
        idle();
        f.getDialog().findViewById(R.id.addBuiltInCamButton).performClick();
        idle();
        // the grid's own instance: the binder keys on it
        for (IpCam cam : ((CamGridViewAdapter) ((GridView) activity.findViewById(R.id.camGridView)).getAdapter()).mIpCamList) if (cam.mIsBuiltIn) return cam;
        // Null when the grid holds no built-in camera, for example when the dialog did not add
        // one.
        return null;
    }

    // taps the first tile and picks the item of its menu
    public static void tileMenu(MainActivity activity, int item) {
        GridView grid = (GridView) activity.findViewById(R.id.camGridView);
        // Robolectric does not lay out the GridView, so its item views are created here before
        // child 0 can be clicked.
        shadowOf(grid).populateItems();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // The tap shows a PopupMenu, and the latest one is the tile's menu.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the menu's click listener directly with the item found by its id, as a tap on that
        // item would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        idle();
    }

    // NV21 of the grid's size: luma top on the upper half, bottom on the lower, neutral chroma
    public static byte[] nv21(int top, int bottom) {
        int n = Constants.mImageWidth * Constants.mImageHeight;
        // Luma takes n bytes, plus n/2 bytes of interleaved chroma; for a 4x2 frame, bytes 0-3 get
        // top, 4-7 get bottom and 8-11 get 128.
        byte[] b = new byte[n * 3 / 2];
        // 255 is stored as the byte -1; ShadowYuvImage masks with 0xff and gets 255 back.
        for (int i = 0; i < b.length; i++) b[i] = (byte) (i >= n ? 128 : i >= n / 2 ? bottom : top);
        return b;
    }

    // a preview frame from the camera of this built-in camera's provider
    public static void previewFrame(MainActivity activity, IpCam cam, byte[] nv21) {
        // The cast holds only for a built-in camera; the shadow hands the bytes to the preview
        // callback set on the provider's camera.
        shadowOf(((BuiltInCamProvider) activity.mIpCamBinder.getProviderForIpCam(cam)).mCamera01).invokePreviewCallback(nv21);
    }

    @Test
    public void noCameraShowsAlert() {
        // setUp cleared the camera list, so the menu item finds no camera.
        shadowOf(mActivity).clickMenuItem(R.id.action_built_in_camera);
        idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("No Camera Found", shadowOf(alert).getTitle().toString());
        // No settings dialog is created when there is no camera.
        assertNull(mActivity.getFragmentManager().findFragmentByTag("BuiltInCamSettingsFragment"));
    }

    @Test
    public void settingsListCamerasAddStoresAndEditUpdates() {
        addCameras();
        // Entry 1 is the front camera, whose id is 1.
        IpCam cam = addBuiltInCam(mActivity, 1, false);
        assertEquals("Front Camera", cam.mName);
        assertEquals(1, cam.mBuiltInCameraID);
        assertFalse(cam.mEnableMic);

        // from its tile: Edit Camera opens the same dialog, Update changes the camera
        tileMenu(mActivity, AllIpCamFragment.EditCamera);
        // Opening an existing camera relabels the Add button as Update and preselects its entry.
        assertEquals("Update", ((Button) dialogView(R.id.addBuiltInCamButton)).getText().toString());
        Spinner spinner = (Spinner) dialogView(R.id.camera_name_spinner);
        assertEquals(2, spinner.getCount());
        assertEquals("Back Camera", spinner.getItemAtPosition(0));
        assertEquals(1, spinner.getSelectedItemPosition());
        spinner.setSelection(0);
        ((Switch) dialogView(R.id.mic_switch)).setChecked(true);
        idle();
        dialogView(R.id.addBuiltInCamButton).performClick();
        idle();
        List<IpCam> stored = mActivity.mIpCamDatabaseHandler.getAllIpCams();
        // Update replaces the record rather than adding a second one.
        assertEquals(1, stored.size());
        assertTrue(stored.get(0).mName.equals("Back Camera") && stored.get(0).mBuiltInCameraID == 0 && stored.get(0).mEnableMic);
    }

    @Test
    public void editWhenTheDeviceReportsNoCameraKeepsTheCamera() {
        addCameras();
        addBuiltInCam(mActivity, 1, false);
        // The stored camera stays, but the device now lists no camera when the dialog opens for
        // editing.
        ShadowCamera.clearCameraInfo();
        tileMenu(mActivity, AllIpCamFragment.EditCamera);
        // Pressing Update with no camera listed leaves the stored name unchanged.
        dialogView(R.id.addBuiltInCamButton).performClick();
        idle();
        assertEquals("Front Camera", mActivity.mIpCamDatabaseHandler.getAllIpCams().get(0).mName);
    }

    @Test
    public void menuUpdatesTheStoredCameraInPlace() {
        addCameras();
        IpCam back = addBuiltInCam(mActivity, 0, false);
        // Kept so the test can check that the replaced provider releases the camera it had opened.
        Camera oldCamera = ((BuiltInCamProvider) mActivity.mIpCamBinder.getProviderForIpCam(back)).mCamera01;
        // Add Camera > Built-in Camera again opens the stored camera in Update mode
        IpCam front = addBuiltInCam(mActivity, 1, true);
        List<IpCam> tiles = ((CamGridViewAdapter) ((GridView) mActivity.findViewById(R.id.camGridView)).getAdapter()).mIpCamList;
        // Still one tile and one record: the second add updated the first.
        assertEquals(1, tiles.size());
        assertEquals("Front Camera", front.mName);
        List<IpCam> stored = mActivity.mIpCamDatabaseHandler.getAllIpCams();
        assertEquals(1, stored.size());
        assertTrue(stored.get(0).mName.equals("Front Camera") && stored.get(0).mEnableMic);
        assertTrue(shadowOf(oldCamera).isReleased());
        assertNotNull(mActivity.mIpCamBinder.getProviderForIpCam(front));
    }

    @Test
    public void previewFrameReachesTile() throws Exception {
        addCameras();
        IpCam cam = addBuiltInCam(mActivity, 0, false);
        Camera.Size size = ((BuiltInCamProvider) mActivity.mIpCamBinder.getProviderForIpCam(cam)).mCamera01.getParameters().getPreviewSize();
        // w and h also give the pixel positions checked below.
        int w = size.width, h = size.height;
        assertEquals(Constants.mImageWidth, w);
        // Upper half black, lower half white.
        previewFrame(mActivity, cam, nv21(0, 255));
        assertTrue(waitFor(() -> {
            Bitmap b = mActivity.mIpCamBinder.getDisplayInfoForIpCam(cam).mBitmap;
            // The frame reaches the tile after a delay, so it is polled for up to 5 s. Red above
            // 230 at three quarters down and below 25 at one quarter down shows the picture is not
            // flipped vertically; the margins absorb JPEG error.
            return b != null && b.getWidth() == w && Color.red(b.getPixel(w / 2, h * 3 / 4)) > 230 && Color.red(b.getPixel(w / 2, h / 4)) < 25;
        }, 5000));
    }

    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void busyCameraIsNotRecorded() {
        addCameras();
        // ShadowBusyCamera makes open() throw; the camera is still added and has a provider, but
        // that provider does not record.
        IpCam cam = addBuiltInCam(mActivity, 0, false);
        assertFalse(mActivity.mIpCamBinder.getProviderForIpCam(cam).isRecording());
    }

    @Test
    public void cameraGoneAtRestartIsNotRecorded() {
        addCameras();
        IpCam cam = addBuiltInCam(mActivity, 0, false);
        mController.pause().stop();
        // The camera disappears while the activity is stopped, so on resume the provider finds
        // nothing to open and record.
        ShadowCamera.clearCameraInfo();
        mController.start().resume();
        idle();
        assertFalse(mActivity.mIpCamBinder.getProviderForIpCam(cam).isRecording());
    }
}
