/*
 * Sends motion alert emails over SMTP, at most one per configured interval. tryMotionEmail reads
 * the SMTP settings, checks the time since the last email, encodes the frame as JPEG and calls
 * sendEmail. sendEmail builds a JavaMail session and message and hands the message to
 * SendMailTask, which sends it off the calling thread. The outcome comes back through a
 * MotionEmailerCallback on that background thread; the one built here logs it to the camera's log
 * queue. mLastEmailDt is the only shared state, and reset clears it.
 */
package com.calretra.dvrwebcam.motion;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.calretra.CalretraLib.utils.LogQueueItem;
import com.calretra.dvrwebcam.data.IpCam;
import com.calretra.dvrwebcam.data.SmtpConfig;
import com.calretra.dvrwebcam.util.Constants;
import com.calretra.dvrwebcam.util.PrefUtil;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

public class MotionEmailer 
{
	/**
	 * Base callback with an empty method, so callers override only finishedWithStatus; it runs on
	 * the thread doing the send.
	 */
	public static class MotionEmailerCallback
	{
		public void finishedWithStatus(boolean success, String errorMessage)
		{			
		}
	}
	/**
	 * Set when a send is started, not when it succeeds, so a failed send still holds off the next
	 * one for the interval.
	 */
	private Date mLastEmailDt = null;
	public MotionEmailer()
	{		
	}
	
	/**
	 * Returns before the email is sent; if building the message fails, the error is only printed
	 * and the callback is never called.
	 */
	public void sendEmail(SmtpConfig config, String fromAddr, String subject, String msg, byte[] jpegBytes, String fileName, MotionEmailerCallback callback)
	{
		Session session = createSessionObject(config);
		try 
		{
			// Sent to config.mEmail, the entered address; the SMTP login only signs in.
			Message message = createMessage(config.mEmail, subject, msg, fromAddr, jpegBytes, fileName, session);
			new SendMailTask(callback).execute(message);
		} catch (AddressException e) 
		{
			e.printStackTrace();
		} catch (MessagingException e) 
		{
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
	}
	public void reset()
	{
		mLastEmailDt = null;
	}
	/**
	 * Returns true when a send was started, not when it was delivered; with no SMTP config it
	 * returns false and leaves the timer untouched.
	 */
	public boolean tryMotionEmail(IpCam ipCam, Bitmap bitmap)
	{
		boolean ret = false;
		SmtpConfig config = PrefUtil.getSmtpConfig();
		// The elapsed time is in milliseconds, so the configured interval is compared as
		// milliseconds.
		if (config != null && (mLastEmailDt == null || ((new Date().getTime() - mLastEmailDt.getTime()) > PrefUtil.getEmailInternval())))
		{
			mLastEmailDt = new Date();
			byte[] jpegBytes = null;
			String jpegFileName = null;
			if (bitmap != null)
			{
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				// JPEG at quality 80; from MotionDetector this is the 320x240 scaled frame.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
				jpegBytes = os.toByteArray();
				jpegFileName = "DVR.Webcam.jpg";
			}
			// The sender address and the recipient are both config.mEmail.
			sendEmail(config, config.mEmail, "Motion Detection from " + Constants.mAppName(), Constants.mAppName() + 
					" has detected a recent movement from " + ipCam.mName + ".\n\nLog on from " +
					Constants.mAppMyDvrPage() + " to view this camera's DVR recordings.", jpegBytes, jpegFileName, new MotionEmailerCallback()
			{
				// Runs on the send task's background thread after Transport.send returns or fails.
				@Override
				public void finishedWithStatus(boolean success, String errorMessage)
				{
					super.finishedWithStatus(success, errorMessage);
					if (ipCam != null)
					{
						if (success)
						{						
							ipCam.mLogQueue.enqueue("MotionEmailer sent email successfully", LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
						}
						else
						{
							ipCam.mLogQueue.enqueue("MotionEmailer sent email error : " + errorMessage, LogQueueItem.LogQueueItemType.LOGQUEUE_ERROR);
						}
					}
				}
			});
			ret = true;
		}
		return ret;
	}
	
	/**
	 * setText makes a plain-text message first; with an attachment it is replaced by a multipart
	 * holding the JPEG and then the same text, and if building that part throws, the plain-text
	 * body stays.
	 */
	private Message createMessage(String email, String subject, String messageBody, String fromAddr, byte[] jpegBytes, String fileName, Session session) throws MessagingException, UnsupportedEncodingException 
	{
		Message message = new MimeMessage(session);
		// The address also serves as the display name.
		message.setFrom(new InternetAddress(fromAddr, fromAddr));
		message.addRecipient(Message.RecipientType.TO, new InternetAddress(email, email));
		message.setSubject(subject);				
		message.setText(messageBody);
		if (jpegBytes != null && fileName != null)
		{
			try 
			{
				Multipart multipart = new MimeMultipart();
				MimeBodyPart messageBodyPart = new MimeBodyPart();
				ByteArrayDataSource ds = new ByteArrayDataSource(jpegBytes, "image/jpeg");
				messageBodyPart.setDataHandler(new DataHandler(ds));
				messageBodyPart.setFileName(fileName);
				multipart.addBodyPart(messageBodyPart);
				MimeBodyPart messageBodyPart1 = new MimeBodyPart();
				messageBodyPart1.setText(messageBody);
				multipart.addBodyPart(messageBodyPart1);
				message.setContent(multipart);
			} 
			catch (Exception e) 
			{
			}
		}				
		return message;
	}

	/**
	 * Creates a new Session per email with authentication always on and STARTTLS set from
	 * config.mTls; the Authenticator hands over the login and password when the transport asks for
	 * them.
	 */
	private Session createSessionObject(final SmtpConfig config) 
	{
		Properties properties = new Properties();
		properties.put("mail.smtp.auth", "true");
		properties.put("mail.smtp.starttls.enable", String.valueOf(config.mTls));
		properties.put("mail.smtp.host", config.mSmtpServer);
		properties.put("mail.smtp.port", String.valueOf(config.mPort));			
		return Session.getInstance(properties, new Authenticator() 
		{
			@Override
			protected PasswordAuthentication getPasswordAuthentication() 
			{
				return new PasswordAuthentication(config.mLogin, config.mPassword);
			}
		});
	}

	/**
	 * onPreExecute and onPostExecute only call the base class; the send and the callback both
	 * happen in doInBackground.
	 */
	private class SendMailTask extends AsyncTask<Message, Void, Void> 
	{
		private ProgressDialog progressDialog;
		private MotionEmailerCallback mCallback = null;
		
		public SendMailTask(MotionEmailerCallback callback)
		{
			mCallback = callback;
		}
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void aVoid) 
		{
			super.onPostExecute(aVoid);
		}

		@Override
		protected Void doInBackground(Message... messages) 
		{
			try 
			{
				// Blocks while it connects, sends and closes, which is why it runs here; only the
				// first message passed to execute is sent.
				Transport.send(messages[0]);
				if (mCallback != null)
				{
					mCallback.finishedWithStatus(true, "");
				}
			} 
			catch (MessagingException e) 
			{
				e.printStackTrace();
				if (mCallback != null)
				{
					// getMessage can be null, so the callback may receive a null error text.
					mCallback.finishedWithStatus(false, e.getMessage());
				}

			}
			return null;
		}
	}	

}
