package com.renretec.aggregate.common.protocol;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Constants and factories of the command protocol between a client and the server.
 * <p>
 * A command is a list of text parameters. On the wire it is framed as START, the parameters
 * separated by SEPARATOR, then END, and sent as UTF-8. Inside a parameter the characters START,
 * END, SEPARATOR and ESCAPE are preceded by ESCAPE; ESCAPE followed by '0' as a whole parameter
 * stands for null. The first parameter is the command type:
 * <ul>
 * <li>message: type, message ID, message code ("S" = start of the session);</li>
 * <li>operation: type, message ID, operation code, context path, then by code: get variable
 * (variable), set variable (variable, encoded value), call function (function, encoded input), add
 * event listener (event, listener code, filter expression), remove event listener (event, listener
 * code), get context info (nothing more);</li>
 * <li>reply: type, ID of the answered command, reply code, then the results ("A": encoded value
 * or output, or description, type and icon of a context) or the error message and its details
 * ("D", "E");</li>
 * <li>event (server to client): type, context path, event name, level, encoded data, event ID,
 * creation time in milliseconds, listener code.</li>
 * </ul>
 * Tables are encoded with the invisible separators of the classic encoding.
 */
public class AggreGateCommandUtils
{
	public static final char START = '\u0002';
	public static final char END = '\u0003';
	public static final char SEPARATOR = '\u001E';
	public static final char ESCAPE = '\u0010';
	public static final char NULL_MARK = '0';
	
	public static final String COMMAND_MESSAGE = "M";
	public static final String COMMAND_OPERATION = "O";
	public static final String COMMAND_REPLY = "R";
	public static final String COMMAND_EVENT = "E";
	
	public static final String MESSAGE_START = "S";
	
	public static final String OPERATION_GET_VARIABLE = "G";
	public static final String OPERATION_SET_VARIABLE = "S";
	public static final String OPERATION_CALL_FUNCTION = "C";
	public static final String OPERATION_ADD_EVENT_LISTENER = "L";
	public static final String OPERATION_REMOVE_EVENT_LISTENER = "R";
	public static final String OPERATION_GET_CONTEXT_INFO = "I";
	
	/**
	 * The command was carried out.
	 */
	public static final String REPLY_CODE_OK = "A";
	
	/**
	 * The command was refused: session not started, context, variable, function or event not
	 * available, no permission, or the context reported an error.
	 */
	public static final String REPLY_CODE_DENIED = "D";
	
	/**
	 * The command was malformed or unknown, or failed unexpectedly.
	 */
	public static final String REPLY_CODE_ERROR = "E";
	
	private static final AtomicLong ID_COUNTER = new AtomicLong();
	
	private AggreGateCommandUtils()
	{
	}
	
	/**
	 * The message that starts a session; operations sent before it are refused.
	 */
	public static OutgoingAggreGateCommand startMessage()
	{
		return new OutgoingAggreGateCommand().addParam(COMMAND_MESSAGE).addParam(generateId()).addParam(MESSAGE_START);
	}
	
	public static OutgoingAggreGateCommand getVariableOperation(String context, String variable)
	{
		return new OutgoingAggreGateCommand().addParam(COMMAND_OPERATION).addParam(generateId()).addParam(OPERATION_GET_VARIABLE).addParam(context).addParam(variable);
	}
	
	private static String generateId()
	{
		return String.valueOf(ID_COUNTER.incrementAndGet());
	}
}
