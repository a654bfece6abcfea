/*
 * Tests the search-by-model and add-camera dialogs of MainActivity running on local storage. Each
 * test gets a fresh activity and reaches dialog views through the tag of their fragment. search()
 * types into the search dialog and returns the title of a showing alert, or null when results were
 * listed instead. enter() fires the field's focus-loss listener by hand, because that listener is
 * what validates the value and rebuilds the URL. The tests also add random public cameras until
 * the shipped set runs out.
 */
package com.calretra.dvrwebcam.data;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calretra.dvrwebcam.MainActivity;
import com.calretra.dvrwebcam.R;
import com.calretra.dvrwebcam.adapter.CamGridViewAdapter;
import com.calretra.dvrwebcam.util.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SearchByModelTest {
    private MainActivity mActivity;

    /**
     * Runs before every test, so each test starts with its own activity and grid. The Dropbox type
     * is only there for the login path.
     */
    @Before
    public void start() {
        Constants.mCloudType = Constants.CloudType.Dropbox;
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mActivity.onUseLocalStore();
        idle();
    }

    /**
     * Runs the tasks already due on the main looper without moving the clock.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails with a NullPointerException when no fragment has the tag, for example after the dialog
     * has closed.
     */
    private View find(String tag, int id) {
        return ((DialogFragment) mActivity.getFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(id);
    }

    private String search(String text) {
        ((EditText) find("SearchByModelDialogFragment", R.id.searchEditText)).setText(text);
        find("SearchByModelDialogFragment", R.id.searchButton).performClick();
        idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog keeps returning the last alert even after it is dismissed. Checking
        // isShowing is what lets a search with results return null.
        return alert != null && alert.isShowing() ? shadowOf(alert).getTitle().toString() : null;
    }

    // types a value and moves the focus on, as a user leaving the field does
    private void enter(int id, String text) {
        EditText edit = (EditText) find("AddIpCamDialogFragment", id);
        edit.setText(text);
        // Calls the listener directly because a test has no real focus change.
        // getOnFocusChangeListener returns null if the field has none, which would throw here.
        edit.getOnFocusChangeListener().onFocusChange(edit, false);
        idle();
    }

    private String text(int id) {
        return ((TextView) find("AddIpCamDialogFragment", id)).getText().toString();
    }

    private CamGridViewAdapter grid() {
        return (CamGridViewAdapter) ((android.widget.GridView) mActivity.findViewById(R.id.camGridView)).getAdapter();
    }

    @Test
    public void searchPickFillAndAdd() {
        shadowOf(mActivity).clickMenuItem(R.id.search_by_model);
        idle();
        // Padding a two-letter text with spaces still yields the "Search Text Required" alert.
        assertEquals("Search Text Required", search(" ax "));
        // Dismissing the alert keeps it from being read as the result of the next search.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertEquals("No Camera Found", search("nosuchcam"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        assertNull(search("axis"));
        ListView list = (ListView) find("SearchByModelDialogFragment", R.id.resultListView);
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Axis - 2100", ((TextView) row.findViewById(R.id.textViewMain)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.textViewSub)).getText().toString().contains("/axis-cgi/mjpg/video.cgi"));
        // Asks the search handler directly, bypassing the dialog: among the "jpeg" matches,
        // exactly one has the brand Generic.
        assertEquals(1, IpCamModelSearchHandler.getInfoWithSearch(mActivity, "jpeg").stream().filter(i -> i.mBrand.equals("Generic")).count());

        search("dvr");
        list = (ListView) find("SearchByModelDialogFragment", R.id.resultListView);
        // Picking row 0 closes the search dialog and opens the add-camera dialog filled from the
        // chosen model.
        list.performItemClick(null, 0, 0);
        idle();
        assertNull(mActivity.getFragmentManager().findFragmentByTag("SearchByModelDialogFragment"));

        ((EditText) find("AddIpCamDialogFragment", R.id.userIDEditText)).setText("admin");
        ((EditText) find("AddIpCamDialogFragment", R.id.passwordEditText)).setText("pw");
        enter(R.id.camHostEditText, "cam.example");
        // empty port: ":{PORT}" dropped; id and size take their defaults
        assertEquals("http://cam.example/cgi-bin/snapshot.cgi?chn=1&size=320x240&u=admin&p=pw", text(R.id.urlEditText));
        assertEquals("Generic - DVR (JPEG)", text(R.id.camNameEditText));
        // Each rejected value shows an alert and puts back the field's previous content: empty
        // port, id 1, width 320. The URL therefore keeps its earlier form.
        enter(R.id.camPortEditText, "70000");
        assertEquals("Invalid Port Number", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("", text(R.id.camPortEditText));
        enter(R.id.camIdEditText, "65");
        assertEquals("Invalid Camera ID", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("1", text(R.id.camIdEditText));
        enter(R.id.camWidthEditText, "-1");
        assertEquals("Invalid Camera Width", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("320", text(R.id.camWidthEditText));

        // After these, the template gives ":8080" after the host, chn=3 and size=640x480 once the
        // height is in.
        enter(R.id.camPortEditText, "8080");
        enter(R.id.camIdEditText, "3");
        enter(R.id.camWidthEditText, "640");
        String url = "http://cam.example:8080/cgi-bin/snapshot.cgi?chn=3&size=640x480&u=admin&p=pw";
        // the last field still has the focus when Add is tapped
        ((EditText) find("AddIpCamDialogFragment", R.id.camHeightEditText)).setText("480");
        // No focus change ran for the height, so the Add handler has to read the field itself for
        // the stored URL to contain 480.
        find("AddIpCamDialogFragment", R.id.addButton).performClick();
        idle();
        // The camera is stored under the name generated from the model.
        IpCam stored = mActivity.mIpCamDatabaseHandler.getIpCamWithName("Generic - DVR (JPEG)");
        assertEquals(url, stored.mUrl);
        assertEquals("admin", stored.mUserID);
        assertEquals(1, grid().mIpCamList.size());
    }

    @Test
    public void randomPublicCameraLandsInGridAndDatabase() {
        shadowOf(mActivity).clickMenuItem(R.id.add_random);
        idle();
        IpCam cam = (IpCam) grid().mIpCamList.get(0);
        // Passing the URL as the message shows it if the pattern fails. The pattern requires a
        // lowercase host under ".example".
        assertTrue(cam.mUrl, cam.mUrl.matches("http://[a-z]+\\.example/.*"));
        assertEquals(cam.mUrl, mActivity.mIpCamDatabaseHandler.getIpCamWithName(cam.mName).mUrl);
        assertEquals(1, mActivity.mIpCamDatabaseHandler.getAllIpCams().size());
    }

    @Test
    public void randomPublicCameraRunsOut() {
        // four public cameras ship: each add takes one not stored yet, the fifth adds nothing
        for (int i = 0; i < 5; i++) {
            shadowOf(mActivity).clickMenuItem(R.id.add_random);
            idle();
        }
        Set<String> names = new HashSet<String>();
        // The set drops repeated names, so a size of 4 here proves the four cameras differ.
        for (IpCam cam : grid().mIpCamList) names.add(cam.mName);
        assertEquals(4, grid().mIpCamList.size());
        assertEquals(4, names.size());
        assertEquals(4, mActivity.mIpCamDatabaseHandler.getAllIpCams().size());
    }
}
