// Stand-in for smsj (org.marre), the SMS library, which no registry serves: only the members the
// server calls. It reaches no SMS gateway: sending always fails with an SmsException.
package org.marre;

import org.marre.sms.SmsException;

/**
 * Sender of SMS messages through an SMS gateway account.
 */
public class SmsSender
{
	private final String username;
	
	private SmsSender(String username)
	{
		this.username = username;
	}
	
	/**
	 * A sender through the Clickatell HTTP gateway with the account's user name, password and API id.
	 */
	public static SmsSender getClickatellSender(String username, String password, String apiId)
	{
		// The password and API id are dropped here, whereas smsj passes all three to its
		// Clickatell transport.
		return new SmsSender(username);
	}
	
	public void connect() throws SmsException
	{
	}
	
	public void sendUnicodeTextSms(String message, String recipient, String sender) throws SmsException
	{
		throw new SmsException("No SMS gateway is available to this build: message to " + recipient + " from account '" + username + "' not sent");
	}
	
	public void disconnect()
	{
	}
}
