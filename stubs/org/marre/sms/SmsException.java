// Stand-in for smsj (org.marre), the SMS library, which no registry serves: only the members the
// server calls.
package org.marre.sms;

/**
 * Error sending an SMS.
 */
public class SmsException extends Exception
{
	public SmsException(String message)
	{
		super(message);
	}
}
