/*
 * Builds a fixed list of six preset SMTP provider settings: server host, login pattern, TLS flag,
 * port and a hint for the user. Each call to getAll returns a new list of new objects, and callers
 * may read or change the public fields directly.
 */
package com.calretra.dvrwebcam.data;

import java.util.ArrayList;

public class SmtpTemplate
{
	// properties
	public String mProviderName;
	public String mSmtpServer;
	public String mLogin;
	public boolean mTls;
	public int mPort;
	public String mDesc;
	
	// get all templates
	public static ArrayList<SmtpTemplate> getAll()
	{
		ArrayList<SmtpTemplate> retList = new ArrayList<>();
		// Double-brace initialization makes each entry an anonymous subclass, so getClass() on an
		// entry does not equal SmtpTemplate.class.
		retList.add(new SmtpTemplate() {{
			mProviderName = "Google Mail";
			mSmtpServer = "smtp.gmail.com";
			mLogin = "~@gmail.com";
			mTls = true;
			mPort = 587;
			mDesc = "Please enter your complete Gmail email address (for example, \"me@gmail.com\")";
		}});
		retList.add(new SmtpTemplate() {{
			mProviderName = "iCloud";
			mSmtpServer = "smtp.mail.me.com";
			mLogin = "~@icloud.com";
			mTls = true;
			mPort = 587;
			mDesc = "Please enter your complete iCloud email address (for example, \"me@iCloud.com\")";
		}});
		retList.add(new SmtpTemplate() {{
			mProviderName = "Yahoo!";
			mSmtpServer = "smtp.mail.yahoo.com";
			mLogin = "~@yahoo.com";
			mTls = true;
			// This entry uses port 465, while the other five use 587; all six set mTls to true.
			mPort = 465;
			mDesc = "Please enter your complete Yahoo! email address (for example, \"me@yahoo.com\")";
		}});
		retList.add(new SmtpTemplate() {{
			mProviderName = "AOL";
			mSmtpServer = "smtp.aol.com";
			mLogin = "~@aol.com";
			mTls = true;
			mPort = 587;
			mDesc = "Please enter your complete AOL email address (for example, \"me@aol.com\")";
		}});
		retList.add(new SmtpTemplate() {{
			mProviderName = "Outlook.com";
			// Outlook.com and Windows Live Hotmail share this host and port and differ only in
			// login domain and hint text.
			mSmtpServer = "smtp.live.com";
			mLogin = "~@outlook.com";
			mTls = true;
			mPort = 587;
			mDesc = "Please enter your complete Outlook.com email address (for example, \"me@outlook.com\")";
		}});
		retList.add(new SmtpTemplate() {{
			mProviderName = "Windows Live Hotmail";
			mSmtpServer = "smtp.live.com";
			mLogin = "~@live.com";
			mTls = true;
			mPort = 587;
			mDesc = "Please enter your complete Windows Live Hotmail email address (\"me@hotmail.com\" or \"me@live.com\" for instance)";
		}});
		
		return retList;
	}
}
