/*
 * Drives MainActivity under Robolectric as a user would, through option menu items, tile popup
 * menus and dialogs looked up by fragment tag, and checks the result in the grid adapter, the
 * camera database, the binder and the stats keeper. start fixes the cloud type, builds the
 * activity and skips login by choosing local storage. After every action, idle drains the main
 * looper so posted work and fragment transactions finish before asserting. Stored cameras and
 * settings outlive an activity within a test, so a second start shows what the first saved, which
 * the restart checks use.
 */
package com.calretra.dvrwebcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.calretra.CalretraLib.utils.LogQueueItem;
import com.calretra.dvrwebcam.adapter.CamGridViewAdapter;
import com.calretra.dvrwebcam.data.IpCam;
import com.calretra.dvrwebcam.fragment.AllIpCamFragment;
import com.calretra.dvrwebcam.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

/** The main screen as a user drives it: menus, tile popup menus and dialogs of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * A well-formed loopback http URL that the add dialog accepts; no test checks whether anything
     * answers it.
     */
    static final String URL = "http://127.0.0.1:1/";

    public static MainActivity start() {
        // Set before building so the run does not depend on the dvrwebcam.cloudType property.
        Constants.mCloudType = Constants.CloudType.Dropbox;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The same call the Keep Recordings on Device button makes, so the tests run without a
        // cloud login.
        activity.onUseLocalStore();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static DialogFragment dialog(MainActivity activity, String tag) {
        // Null when no fragment with that tag is attached, which the tests use to check that a
        // dialog closed.
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    public static void click(DialogFragment df, int id) {
        df.getView().findViewById(id).performClick();
        idle();
    }

    /** Fills the open add/edit dialog, presses Add/Update and returns the title of any message box. */
    static CharSequence submit(MainActivity activity, String name, String url) {
        View view = dialog(activity, "AddIpCamDialogFragment").getView();
        ((EditText) view.findViewById(R.id.camNameEditText)).setText(name);
        ((EditText) view.findViewById(R.id.urlEditText)).setText(url);
        // Remembers the latest alert dialog; a different one after the click means a message box
        // appeared.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        view.findViewById(R.id.addButton).performClick();
        idle();
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        // Returns the new box's title, such as Camera Name is Required, or null when no box was
        // shown.
        return box == before ? null : shadowOf(box).getTitle();
    }

    public static IpCam add(MainActivity activity, String name) {
        shadowOf(activity).clickMenuItem(R.id.add_by_url);
        idle();
        // Fails at once if the add was rejected, for example for a duplicate name.
        assertNull(submit(activity, name, URL));
        return find(activity, name);
    }

    public static List<IpCam> grid(MainActivity activity) {
        GridView gridView = (GridView) activity.findViewById(R.id.camGridView);
        // The adapter's own list, in the order the tiles are shown.
        return ((CamGridViewAdapter) gridView.getAdapter()).mIpCamList;
    }

    public static IpCam find(MainActivity activity, String name) {
        for (IpCam cam : grid(activity)) if (cam.mName.equals(name)) return cam;
        return null;
    }

    static List<String> names(List<IpCam> cams) {
        List<String> names = new ArrayList<String>();
        for (IpCam cam : cams) names.add(cam.mName);
        return names;
    }

    /** Taps the camera's tile and picks an item of its popup menu. */
    public static void tileMenu(MainActivity activity, IpCam cam, int itemId) {
        GridView gridView = (GridView) activity.findViewById(R.id.camGridView);
        int position = grid(activity).indexOf(cam);
        // Builds the tile view for that position and passes it to performItemClick so the grid's
        // item listener runs as on a tap.
        gridView.performItemClick(gridView.getAdapter().getView(position, null, gridView), position, position);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup is not tapped; its listener is called directly with the item of that id.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }

    @Test
    public void addByUrlChecksStoresSortsAndSurvivesRestart() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.add_by_url);
        idle();
        assertEquals("Add", ((Button) dialog(activity, "AddIpCamDialogFragment").getView().findViewById(R.id.addButton)).getText().toString());
        // A name of only a space counts as missing.
        assertEquals("Camera Name is Required", submit(activity, " ", URL));
        assertEquals("Camera Address is Required", submit(activity, "Zed", ""));
        // An address with a scheme other than http counts as missing, not as invalid.
        assertEquals("Camera Address is Required", submit(activity, "Zed", "ftp://127.0.0.1/"));
        assertEquals("Camera Address Invalid", submit(activity, "Zed", "http://127.0.0.1:1/a b"));
        assertNull(submit(activity, "Zed", URL));
        // A successful add closes the dialog.
        assertNull(dialog(activity, "AddIpCamDialogFragment"));
        IpCam alpha = add(activity, "alpha");
        shadowOf(activity).clickMenuItem(R.id.add_by_url);
        idle();
        assertEquals("Camera Name Already Exists", submit(activity, "Zed", URL));

        // Zed was added first yet alpha is listed first, so the grid is not in insertion order; in
        // plain character order Z would come before a.
        assertEquals(List.of("alpha", "Zed"), names(grid(activity)));
        assertNotNull(activity.mIpCamBinder.getProviderForIpCam(alpha));
        assertNotNull(activity.mIpCamBinder.getSegmentUploaderForIpCam(alpha));
        assertEquals(URL, activity.mIpCamDatabaseHandler.getIpCamWithName("Zed").mUrl);
        assertEquals(2, activity.mStatsKeeper.mCameraCount);

        // A second activity loads the saved cameras and gives them providers again.
        MainActivity again = start();
        assertEquals(List.of("alpha", "Zed"), names(grid(again)));
        assertNotNull(again.mIpCamBinder.getProviderForIpCam(grid(again).get(0)));
    }

    @Test
    public void editChangesTheSameCameraAndDeleteRemovesIt() {
        MainActivity activity = start();
        IpCam cam = add(activity, "Cam B");
        add(activity, "Cam C");

        tileMenu(activity, cam, AllIpCamFragment.EditCamera);
        assertEquals("Update", ((Button) dialog(activity, "AddIpCamDialogFragment").getView().findViewById(R.id.addButton)).getText().toString());
        assertNull(submit(activity, "Cam D", URL + "x"));
        // The same object is still in the grid after the rename, so the edit changes it in place
        // rather than replacing it.
        assertSame(cam, grid(activity).get(1));
        assertEquals("Cam D", cam.mName);
        assertNotNull(activity.mIpCamBinder.getDisplayInfoForIpCam(cam));
        assertNotNull(activity.mIpCamBinder.getProviderForIpCam(cam));
        // The old name is gone and the row count stays 2, so the row was changed rather than a new
        // one added.
        assertNull(activity.mIpCamDatabaseHandler.getIpCamWithName("Cam B"));
        assertEquals(URL + "x", activity.mIpCamDatabaseHandler.getIpCamWithName("Cam D").mUrl);
        assertEquals(2, activity.mIpCamDatabaseHandler.getAllIpCams().size());

        tileMenu(activity, cam, AllIpCamFragment.DeleteCamera);
        // Confirms the delete question.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("Cam C"), names(grid(activity)));
        assertNull(activity.mIpCamBinder.getProviderForIpCam(cam));
        assertNull(activity.mIpCamBinder.getDisplayInfoForIpCam(cam));
        assertNull(activity.mIpCamDatabaseHandler.getIpCamWithName("Cam D"));
        assertEquals(1, activity.mStatsKeeper.mCameraCount);
    }

    @Test
    public void tileStatsLineAndColumns() throws Exception {
        MainActivity activity = start();
        IpCam cam = add(activity, "Porch");
        GridView gridView = (GridView) activity.findViewById(R.id.camGridView);
        View tile = gridView.getAdapter().getView(0, null, gridView);
        assertEquals("Porch", ((TextView) tile.findViewById(R.id.camTitleTextView)).getText().toString());
        // The image view has a drawable even before any frame arrived.
        assertNotNull(((ImageView) tile.findViewById(R.id.camImageView)).getDrawable());

        Bitmap picture = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        activity.mIpCamBinder.getDisplayInfoForIpCam(cam).mBitmap = picture;
        activity.mIpCamBinder.getDisplayInfoForIpCam(cam).setMessage("Connecting ...");
        // Passing the old tile as the convert view checks that a recycled tile is rebound to the
        // new bitmap and message.
        tile = gridView.getAdapter().getView(0, tile, gridView);
        assertSame(picture, ((BitmapDrawable) ((ImageView) tile.findViewById(R.id.camImageView)).getDrawable()).getBitmap());
        assertEquals("Connecting ...", ((TextView) tile.findViewById(R.id.camMessageTextView)).getText().toString());
        // The REC mark must follow the provider's recording state, whichever it is.
        assertEquals(activity.mIpCamBinder.getProviderForIpCam(cam).isRecording(),
                ((TextView) tile.findViewById(R.id.camRecordingTextView)).getText().toString().contains("REC"));

        activity.mStatsKeeper.mBytesTransferred = 3 * 1024 * 1024;
        TextView stats = (TextView) activity.findViewById(R.id.stats_textview);
        // Only the first six characters of the up time are compared, since the time keeps running
        // while the test waits.
        String expected = "Cameras: 1, Recording Time: " + activity.mStatsKeeper.getUpTimeString().substring(0, 6);
        // The stats line is refreshed on its own schedule, so this polls up to 500 times 20 ms,
        // about 10 s, until it shows MB.
        for (int i = 0; i < 500 && !stats.getText().toString().contains("MB"); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(stats.getText().toString(), stats.getText().toString().startsWith(expected));
        assertTrue(stats.getText().toString().endsWith("Data Transferred: " + activity.mStatsKeeper.getBytesString()));

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle();
        Spinner number = (Spinner) dialog(activity, "SettingsDialogFragment").getView().findViewById(R.id.camera_number_spinner);
        // Position 2 selects three cameras per row.
        number.setSelection(2);
        idle();
        assertEquals(3, gridView.getNumColumns());
        // A new activity reads the saved number and also shows three columns.
        assertEquals(3, start().<GridView>findViewById(R.id.camGridView).getNumColumns());
    }

    @Test
    public void viewLogClearAndEmail() {
        MainActivity activity = start();
        IpCam cam = add(activity, "Garage");
        cam.mLogQueue.enqueue("frame timeout", LogQueueItem.LogQueueItemType.LOGQUEUE_ERROR);
        tileMenu(activity, cam, AllIpCamFragment.ViewLog);
        DialogFragment log = dialog(activity, "LogFragment");
        TextView text = (TextView) log.getView().findViewById(R.id.logTextView);
        assertTrue(text.getText().toString().contains("frame timeout"));

        click(log, R.id.logEmailButton);
        // The started activity is the chooser; the SEND intent built for it is its EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("support@vendor.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("frame timeout"));

        click(log, R.id.logClearButton);
        // After Clear the entry is gone from both the camera's queue and the shown text.
        assertFalse(cam.mLogQueue.getMessageAsText().contains("frame timeout"));
        assertFalse(text.getText().toString().contains("frame timeout"));
        click(log, R.id.logDoneButton);
        assertNull(dialog(activity, "LogFragment"));
    }

    @Test
    public void logOpenWhileTheActivityIsRecreated() {
        Constants.mCloudType = Constants.CloudType.Dropbox;
        // Built with its controller instead of start so the test can recreate the activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().onUseLocalStore();
        idle();
        tileMenu(controller.get(), add(controller.get(), "Garage"), AllIpCamFragment.ViewLog);
        // e.g. the device is rotated: the system restores the log dialog without its camera
        controller.recreate();
        idle();
        // After recreation no fragment with the log tag remains, so the restored dialog without a
        // camera is not left open.
        assertNull(dialog(controller.get(), "LogFragment"));
    }

    @Test
    public void hideAndTapToShow() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_hide);
        idle();
        // Confirms the hide question.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(activity.getActionBar().isShowing());
        assertTrue(activity.mAllIpCamFragment.isHidden());
        // A tap on the container brings back the action bar and the camera grid.
        activity.findViewById(R.id.container).performClick();
        idle();
        assertTrue(activity.getActionBar().isShowing());
        assertFalse(activity.mAllIpCamFragment.isHidden());
    }
}
