/*
 * Tests the settings dialog and the SMTP mail dialog of MainActivity, including a real send to a
 * local GreenMail server. start(paid) may first put an unlimited purchase into the static
 * IabHelper inventory. It then polls until the activity's mIsUnlimitedEnabled matches, since that
 * answer arrives from another thread. The @After method clears that static map and stops
 * GreenMail, so the next test starts without them. Dialog views are reached through the tag of
 * their fragment, and spinner changes are followed by idle() so their selection listeners run.
 */
package com.calretra.dvrwebcam.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.calretra.dvrwebcam.MainActivity;
import com.calretra.dvrwebcam.R;
import com.calretra.dvrwebcam.data.SmtpConfig;
import com.calretra.dvrwebcam.util.Constants;
import com.calretra.dvrwebcam.util.PrefUtil;
import com.calretra.inAppBilling.IabHelper;
import com.calretra.inAppBilling.Purchase;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MainActivity mActivity;
    /**
     * Only the email test sets this field; stop() checks it for null.
     */
    private GreenMail mGreenMail;

    private void start(boolean paid) throws Exception {
        // The purchase must be in the inventory before the activity is built for the activity to
        // report unlimited. An unpaid start adds nothing.
        if (paid) IabHelper.mInventory.mPurchaseMap.put(Constants.mUnlimitedSKU(), new Purchase(Constants.mUnlimitedSKU(), ""));
        Constants.mCloudType = Constants.CloudType.Dropbox;
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mActivity.onUseLocalStore();
        // the inventory answers from another thread
        for (int i = 0; i < 500 && mActivity.mIsUnlimitedEnabled != paid; i++) { idle(); Thread.sleep(20); }
        idle();
        assertEquals(paid, mActivity.mIsUnlimitedEnabled);
    }

    @After
    public void stop() {
        IabHelper.mInventory.mPurchaseMap.clear();
        if (mGreenMail != null) mGreenMail.stop();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The system picks a free port and the socket closes on return. Another process could take the
     * port before it is used.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    private View find(String tag, int id) {
        return ((DialogFragment) mActivity.getFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(id);
    }

    /**
     * Shorthands for views in the settings and SMTP dialogs.
     */
    private View settings(int id) { return find("SettingsDialogFragment", id); }
    private View smtp(int id) { return find("SmtpDialogFragment", id); }

    private void openSettings() {
        shadowOf(mActivity).clickMenuItem(R.id.action_settings);
        idle();
    }

    /**
     * setSelection only posts the selection callback, so idle() is what runs the dialog's
     * listener.
     */
    private void select(View spinner, int position) {
        ((Spinner) spinner).setSelection(position);
        idle();
    }

    private String latestAlertTitle() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert exists or the latest one is no longer showing.
        return alert != null && alert.isShowing() ? shadowOf(alert).getTitle().toString() : null;
    }

    @Test
    public void settingsPersistAndShowAgain() throws Exception {
        start(false);
        openSettings();
        ((EditText) settings(R.id.dvr_days_edittext)).setText("0");
        settings(R.id.doneButton).performClick();
        idle();
        assertEquals(7, PrefUtil.getRetainDays());

        openSettings();
        ((EditText) settings(R.id.dvr_days_edittext)).setText("14");
        // Spinner position 2 stores a camera number of 3, which also sets the grid to three
        // columns below.
        select(settings(R.id.camera_number_spinner), 2);
        select(settings(R.id.recording_bitrate_spinner), 3);
        // Position 3 is 1024 Kbps. The byte count in the comment below is 11,059,200,000, and
        // dividing by 1024³ gives 10.2996, shown as "10.30 GB".
        assertEquals(PrefUtil.getBitrateStrings()[3], ((Spinner) settings(R.id.recording_bitrate_spinner)).getSelectedItem());
        // 1024 Kbps for a day: 1024000 / 8 * 86400 bytes
        assertTrue(((TextView) settings(R.id.recording_bitrate_desc_textview)).getText().toString().contains("10.30 GB"));
        // The email row stays hidden until motion detection is switched on, and it follows the
        // switch without an idle.
        assertEquals(View.GONE, settings(R.id.emailContainer).getVisibility());
        ((Switch) settings(R.id.enable_motion_switch)).setChecked(true);
        assertEquals(View.VISIBLE, settings(R.id.emailContainer).getVisibility());
        // Position 1 is a 30-minute interval, stored as 1,800,000 ms.
        select(settings(R.id.email_interval_spinner), 1);
        settings(R.id.doneButton).performClick();
        idle();
        assertEquals(14, PrefUtil.getRetainDays());
        assertEquals(3, PrefUtil.getCameraNumber());
        assertEquals(30 * 60 * 1000L, PrefUtil.getEmailInternval());
        assertEquals(3, ((android.widget.GridView) mActivity.findViewById(R.id.camGridView)).getNumColumns());

        // Reopening must show the stored values again, including the visible email row.
        openSettings();
        assertEquals("14", ((EditText) settings(R.id.dvr_days_edittext)).getText().toString());
        assertEquals(2, ((Spinner) settings(R.id.camera_number_spinner)).getSelectedItemPosition());
        assertEquals(3, ((Spinner) settings(R.id.recording_bitrate_spinner)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) settings(R.id.email_interval_spinner)).getSelectedItemPosition());
        assertTrue(((Switch) settings(R.id.enable_motion_switch)).isChecked());
        assertEquals(View.VISIBLE, settings(R.id.emailContainer).getVisibility());

        // Without the unlimited purchase, the email button shows "Purchase Required" and no SMTP
        // dialog opens.
        settings(R.id.motion_email_button).performClick();
        idle();
        assertEquals("Purchase Required", latestAlertTitle());
        assertNull(mActivity.getFragmentManager().findFragmentByTag("SmtpDialogFragment"));

        ((Switch) settings(R.id.enable_motion_switch)).setChecked(false);
        assertEquals(View.GONE, settings(R.id.emailContainer).getVisibility());
        assertFalse(PrefUtil.getEnableMotion());
    }

    /**
     * Resets toasts so an earlier one is not mistaken for this result. It then polls up to 500
     * times, about 10 s, until a toast or a showing alert appears.
     */
    private void test() throws Exception {
        ShadowToast.reset();
        smtp(R.id.smtp_test_button).performClick();
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null && latestAlertTitle() == null; i++) { Thread.sleep(20); idle(); }
    }

    @Test
    public void emailSettingsSetReloadAndTest() throws Exception {
        int port = freePort();
        // Starts a local SMTP server on a free loopback port with user me@localhost, login me and
        // password secret.
        mGreenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mGreenMail.setUser("me@localhost", "me", "secret");
        mGreenMail.start();
        // Paid, because otherwise the email button only shows "Purchase Required".
        start(true);
        openSettings();
        ((Switch) settings(R.id.enable_motion_switch)).setChecked(true);
        settings(R.id.motion_email_button).performClick();
        idle();

        // a known provider: the entered name goes into the template's login
        select(smtp(R.id.smtp_provider_spinner), 0);
        assertEquals(View.VISIBLE, smtp(R.id.smtp_known_provider_layout).getVisibility());
        ((EditText) smtp(R.id.smtp_known_email_edittext)).setText("me");
        ((EditText) smtp(R.id.smtp_known_pass_edittext)).setText("pw");
        smtp(R.id.smtp_set_button).performClick();
        idle();
        SmtpConfig config = PrefUtil.getSmtpConfig();
        assertEquals("me@gmail.com", config.mLogin);
        assertEquals("me@gmail.com", config.mEmail);
        assertEquals("smtp.gmail.com:587:true", config.mSmtpServer + ":" + config.mPort + ":" + config.mTls);
        // Reopening shows the full stored address, not the short name that was typed.
        settings(R.id.motion_email_button).performClick();
        idle();
        assertEquals("me@gmail.com", ((EditText) smtp(R.id.smtp_known_email_edittext)).getText().toString());
        assertEquals(0, ((Spinner) smtp(R.id.smtp_provider_spinner)).getSelectedItemPosition());

        // The last spinner entry is the custom provider.
        select(smtp(R.id.smtp_provider_spinner), ((Spinner) smtp(R.id.smtp_provider_spinner)).getCount() - 1);
        assertEquals(View.VISIBLE, smtp(R.id.smtp_custom_provider_layout).getVisibility());
        ((EditText) smtp(R.id.smtp_custom_email_edittext)).setText("me@localhost");
        ((EditText) smtp(R.id.smtp_custom_login_edittext)).setText("me");
        ((EditText) smtp(R.id.smtp_custom_pass_edittext)).setText("secret");
        ((EditText) smtp(R.id.smtp_custom_server_edittext)).setText("127.0.0.1");
        ((EditText) smtp(R.id.smtp_custom_port_edittext)).setText("99999");
        ((Switch) smtp(R.id.smtp_custom_tls_switch)).setChecked(false);
        // Port 99999 is rejected with a message alert, and the dialog stays open for correction.
        smtp(R.id.smtp_set_button).performClick();
        idle();
        assertEquals("Please enter a valid port.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        ((EditText) smtp(R.id.smtp_custom_port_edittext)).setText(String.valueOf(freePort()));
        // Nothing listens on this fresh free port, so the test send fails with the "Unable to Send
        // Email" alert.
        test();
        assertEquals("Unable to Send Email", latestAlertTitle());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        ((EditText) smtp(R.id.smtp_custom_port_edittext)).setText(String.valueOf(port));
        // This time the GreenMail port is used, so the send succeeds and the server holds the
        // message.
        test();
        assertEquals("Test email sent!", ShadowToast.getTextOfLatestToast());
        assertEquals("Test Email from DVR.Webcam", mGreenMail.getReceivedMessages()[0].getSubject());
        // to and from the entered address, not the login name
        assertEquals("me@localhost", ((InternetAddress) mGreenMail.getReceivedMessages()[0].getRecipients(Message.RecipientType.TO)[0]).getAddress());
        assertEquals("me@localhost", ((InternetAddress) mGreenMail.getReceivedMessages()[0].getFrom()[0]).getAddress());

        // Set with valid custom values closes the dialog. Reopening it then shows what was stored.
        smtp(R.id.smtp_set_button).performClick();
        idle();
        assertNull(mActivity.getFragmentManager().findFragmentByTag("SmtpDialogFragment"));
        settings(R.id.motion_email_button).performClick();
        idle();
        assertEquals("me@localhost", ((EditText) smtp(R.id.smtp_custom_email_edittext)).getText().toString());
        assertEquals("me", ((EditText) smtp(R.id.smtp_custom_login_edittext)).getText().toString());
        assertEquals(String.valueOf(port), ((EditText) smtp(R.id.smtp_custom_port_edittext)).getText().toString());
        // The TLS switch's off state is stored and restored as well.
        assertFalse(((Switch) smtp(R.id.smtp_custom_tls_switch)).isChecked());
        assertEquals(View.VISIBLE, smtp(R.id.smtp_custom_provider_layout).getVisibility());
    }
}
