/*
 * Holds the immutable outcome of a device synchronization. Callers test isSuccessful, which looks
 * only at the code, and use toString as the text of errors.
 */
package com.renretec.aggregate.common.device.sync;

/**
 * Outcome of a device synchronization: a code and an optional message. Code 0 is success; the
 * others tell why it stopped: 10 device suspended, 20 dependency failed, 30 refused by the driver,
 * 40 connection failed, 50 interrupted, 60 disconnected, 70 error.
 */
public class SynchronizationResult
{
	private final int code;
	private final String message;
	
	public SynchronizationResult(int code)
	{
		// A null message leaves toString with the code alone, e.g. "Synchronization result 40".
		this(code, null);
	}
	
	public SynchronizationResult(int code, String message)
	{
		this.code = code;
		this.message = message;
	}
	
	public boolean isSuccessful()
	{
		return code == 0;
	}
	
	/**
	 * The code and the message, if any; used as the text of errors.
	 */
	@Override
	public String toString()
	{
		return "Synchronization result " + code + (message != null ? ": " + message : "");
	}
}
