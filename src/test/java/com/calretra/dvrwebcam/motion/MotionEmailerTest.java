/*
 * Checks MotionEmailer against a local GreenMail SMTP server. Without saved SMTP settings
 * tryMotionEmail returns false; with them it sends one email with the frame attached as a JPEG and
 * refuses a second call inside the email interval. After reset it sends again, even with no frame.
 * Sending happens off the calling thread, so the test waits on the server and polls the camera's
 * log queue.
 */
package com.calretra.dvrwebcam.motion;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.calretra.CalretraLib.utils.LogQueue;
import com.calretra.dvrwebcam.data.IpCam;
import com.calretra.dvrwebcam.data.SmtpConfig;
import com.calretra.dvrwebcam.util.PrefUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

@RunWith(RobolectricTestRunner.class)
public class MotionEmailerTest {

    @Test
    public void sendsAtMostOncePerInterval() throws Exception {
        int port;
        // Opens and closes a socket on port 0 to borrow a free port for the SMTP server.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        GreenMail greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        // The login and password that the SmtpConfig saved below must present.
        greenMail.setUser("me@localhost", "me@localhost", "secret");
        greenMail.start();
        try {
            // Preferences are initialised before MotionEmailer or PrefUtil read them.
            PrefUtil.initPref(RuntimeEnvironment.getApplication());
            IpCam cam = new IpCam();
            cam.mName = "Door";
            cam.mLogQueue = new LogQueue(cam.mName);
            MotionEmailer emailer = new MotionEmailer();
            Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            assertFalse("no SMTP settings, no email", emailer.tryMotionEmail(cam, frame));

            SmtpConfig config = new SmtpConfig();
            config.mEmail = config.mLogin = "me@localhost";
            config.mPassword = "secret";
            config.mSmtpServer = "127.0.0.1";
            config.mPort = port;
            // GreenMail here speaks plain SMTP, so TLS is off.
            config.mTls = false;
            config.mTemplateProviderName = "";
            PrefUtil.saveSmtpConfig(config);
            PrefUtil.saveEmailIntervalIdx(0);
            assertEquals(10 * 60 * 1000L, PrefUtil.getEmailInternval());

            assertTrue(emailer.tryMotionEmail(cam, frame));
            assertFalse("inside the interval", emailer.tryMotionEmail(cam, frame));
            assertTrue(greenMail.waitForIncomingEmail(10000, 1));
            MimeMessage mail = greenMail.getReceivedMessages()[0];
            assertEquals("Motion Detection from DVR.Webcam", mail.getSubject());
            MimeMultipart parts = (MimeMultipart) mail.getContent();
            assertEquals("DVR.Webcam.jpg", parts.getBodyPart(0).getFileName());
            assertTrue(parts.getBodyPart(0).isMimeType("image/jpeg"));
            // Up to 500 tries of 20 ms, 10 s in all, for the success line the sender logs.
            for (int i = 0; i < 500 && !cam.mLogQueue.getMessageAsText().contains("MotionEmailer sent email successfully"); i++) Thread.sleep(20);
            assertTrue(cam.mLogQueue.getMessageAsText().contains("MotionEmailer sent email successfully"));

            emailer.reset();
            // reset clears the interval, so this call sends at once even with no frame.
            assertTrue(emailer.tryMotionEmail(cam, null));
            assertTrue(greenMail.waitForIncomingEmail(10000, 2));
            assertEquals(2, greenMail.getReceivedMessages().length);
        } finally {
            greenMail.stop();
        }
    }
}
