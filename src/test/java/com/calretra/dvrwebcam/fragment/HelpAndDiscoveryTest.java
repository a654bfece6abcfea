/*
 * Tests the help, about, support mail and network-discovery paths that start from MainActivity's
 * menu, using helper methods shared from MainScreenTest. Mail buttons are checked through the
 * started intent, a chooser wrapping an ACTION_SEND, which sent() unwraps. Discovery registers a
 * JmDNS "_camsource._tcp" service on loopback and waits for the activity's discovery dialog to
 * list it. If multicast never delivers the service, the resolved event is handed to the discovery
 * service's listener through reflection. Picking the listed row must add the camera to the grid
 * and the database.
 */
package com.calretra.dvrwebcam.fragment;

import static com.calretra.dvrwebcam.MainScreenTest.click;
import static com.calretra.dvrwebcam.MainScreenTest.dialog;
import static com.calretra.dvrwebcam.MainScreenTest.idle;
import static com.calretra.dvrwebcam.MainScreenTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calretra.CalretraLib.Services.BonjourDiscoverService;
import com.calretra.dvrwebcam.MainActivity;
import com.calretra.dvrwebcam.MainScreenTest;
import com.calretra.dvrwebcam.R;
import com.calretra.dvrwebcam.data.IpCam;
import com.calretra.dvrwebcam.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.impl.JmDNSImpl;
import javax.jmdns.impl.ServiceEventImpl;

/** How to View, About, support mail and cameras found on the network, reached from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndDiscoveryTest {

    /**
     * getNextStartedActivity removes the intent it returns, so each call checks the next activity
     * started. It returns null if none is left, and then this fails.
     */
    static Intent sent(MainActivity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void howToViewOpensAndMailsTheDvrPage() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_howtoview);
        idle();
        HowToDialogFragment howTo = (HowToDialogFragment) dialog(activity, "HowToDialogFragment");
        Button link = (Button) howTo.getView().findViewById(R.id.howtoLinkButton);
        assertEquals(Constants.mAppMyDvrPage(), link.getText().toString());
        click(howTo, R.id.howtoLinkButton);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Uri equality compares the string form, so this checks the exact page address.
        assertEquals(Uri.parse(Constants.mAppMyDvrPage()), view.getData());

        click(howTo, R.id.howtoEmailButton);
        Intent send = sent(activity);
        assertEquals("text/html", send.getType());
        // The HTML body must hold a link to the same page the button opens.
        assertTrue(send.getStringExtra(Intent.EXTRA_HTML_TEXT).contains("<a href=\"" + Constants.mAppMyDvrPage() + "\">"));
        click(howTo, R.id.howtoDoneButton);
        // Done removes the fragment, so looking it up by tag finds nothing.
        assertNull(dialog(activity, "HowToDialogFragment"));
    }

    @Test
    public void aboutShowsNameAndVersionAndDoneCloses() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle();
        click(dialog(activity, "SettingsDialogFragment"), R.id.aboutButton);
        AboutDialogFragment about = (AboutDialogFragment) dialog(activity, "AboutDialogFragment");
        // The expected text is the app name, a newline, and "Version 1.0".
        assertEquals(Constants.mAppName() + "\nVersion 1.0",
                ((TextView) about.getView().findViewById(R.id.aboutTextView)).getText().toString());
        click(about, R.id.aboutDoneButton);
        assertNull(dialog(activity, "AboutDialogFragment"));
        // Opens the same dialog directly, without going through settings.
        activity.showAboutView();
        idle();
        assertTrue(dialog(activity, "AboutDialogFragment").getDialog().isShowing());
    }

    @Test
    public void supportMailFromSettingsAndFailedRecording() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle();
        click(dialog(activity, "SettingsDialogFragment"), R.id.emailButton);
        // The settings button mails a different address from the failed-recording path checked
        // below.
        assertEquals("support@helpdesk.example", sent(activity).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // the camera stops, so recording can't start again
        IpCam cam = MainScreenTest.add(activity, "Porch");
        activity.mIpCamBinder.getSegmentUploaderForIpCam(cam).stopUploader();
        activity.mIpCamBinder.getProviderForIpCam(cam).stopProvider();
        MainScreenTest.tileMenu(activity, cam, AllIpCamFragment.StartRecording);
        // The positive button of the confirmation alert asks to start recording. With the uploader
        // and provider stopped, this produces the failure alert.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unable to Start Recording", shadowOf(failed).getTitle());
        // The negative button of the failure alert starts the support mail, whose body carries the
        // log and the camera name.
        failed.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        Intent send = sent(activity);
        assertEquals("support@support.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Log: \n\nCamera: Porch"));
    }

    @Test
    public void camerasOnTheNetworkAreListedAndAdded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        int port;
        // Binding port 0 lets the system pick a free port. The socket closes right away, so
        // nothing listens there; the port is only advertised and used in the name.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        JmDNS camera = JmDNS.create(InetAddress.getByName("127.0.0.1"));
        // Only onCreate runs here. The finally block destroys the service.
        ServiceController<BonjourDiscoverService> service = Robolectric.buildService(BonjourDiscoverService.class).create();
        try {
            // named after its port, so that a camera of another run on this machine is told apart
            String name = "Yard Cam " + port, shown = name + " (127.0.0.1:" + port + ")";
            // Advertises the camera with the given name and port and empty text. The trailing dot
            // makes it a fully qualified mDNS type.
            ServiceInfo info = ServiceInfo.create("_camsource._tcp.local.", name, port, "");
            camera.registerService(info);
            MainActivity activity = start();
            shadowOf(activity).clickMenuItem(R.id.add_calretra);
            idle();
            CalretraIpCamDialogFragment found = (CalretraIpCamDialogFragment) dialog(activity, "CalretraIpCamDialogFragment");
            // Opening the dialog must have bound exactly one service.
            assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
            ListView list = (ListView) found.getView().findViewById(R.id.calretraCamListView);
            // Up to 80 passes of 100 ms real sleep plus one simulated second, so this gives up
            // after about 8 s of real time.
            for (int i = 0; i < 80 && position(list, shown) < 0; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            if (position(list, shown) < 0) {
                // multicast doesn't reach here: hand the service's own listener the resolved event
                Field listener = BonjourDiscoverService.class.getDeclaredField("mServiceListener");
                listener.setAccessible(true);
                ((ServiceListener) listener.get(service.get())).serviceResolved(
                        new ServiceEventImpl((JmDNSImpl) camera, info.getType(), info.getName(), info));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            int i = position(list, shown);
            assertTrue(i >= 0);
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            idle();
            assertNull(dialog(activity, "CalretraIpCamDialogFragment"));
            IpCam cam = MainScreenTest.find(activity, name);
            // The added URL is built from the resolved host and port, with a trailing slash.
            assertEquals("http://127.0.0.1:" + port + "/", cam.mUrl);
            assertEquals("http://127.0.0.1:" + port + "/", activity.mIpCamDatabaseHandler.getIpCamWithName(name).mUrl);
        } finally {
            // The finally block always runs, so the JmDNS instance and the service do not outlive
            // the test even when an assertion fails.
            camera.close();
            service.destroy();
        }
    }

    /**
     * A linear search that compares each adapter item to the text with equals, so items must be
     * equal Strings. Returns -1 when nothing matches, including an empty list.
     */
    private static int position(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(list.getAdapter().getItem(i))) return i;
        }
        return -1;
    }
}
