package com.calretra.dvrwebcam.data;

/**
 * SMTP settings for the motion email; saved by PrefUtil.
 */
public class SmtpConfig
{
	public String mLogin;
	public String mPassword;
	public String mSmtpServer;
	public int mPort;
	public boolean mTls;
	public String mEmail;
	// empty for a custom provider
	public String mTemplateProviderName;

	/**
	 * Server, port and TLS come from the template; the entered address is login and sender. An
	 * entry without "@" is a user name put in place of "~" in the template's login.
	 */
	public static SmtpConfig getFromTemplate(SmtpTemplate template, String email, String pass)
	{
		SmtpConfig config = new SmtpConfig();
		config.mLogin = email.contains("@") ? email : template.mLogin.replace("~", email);
		config.mPassword = pass;
		config.mSmtpServer = template.mSmtpServer;
		config.mPort = template.mPort;
		config.mTls = template.mTls;
		config.mEmail = config.mLogin;
		config.mTemplateProviderName = template.mProviderName;
		return config;
	}
}
