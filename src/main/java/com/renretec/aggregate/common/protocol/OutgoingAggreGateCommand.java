/*
 * Builds a command as an ordered list of parameter strings and frames it. getContent escapes each
 * parameter and joins them between START and END, and send writes that text as UTF-8 to a channel.
 * The construct methods drop anything added before and lay out a reply or an event. The escaping
 * is the inverse of IncomingAggreGateCommand's parsing, which lets a sender read back its own
 * framed ID.
 */
package com.renretec.aggregate.common.protocol;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A command being built for sending: its parameters are added one by one, or set at once by the
 * construct methods. See AggreGateCommandUtils for the framing and the command layouts.
 */
public class OutgoingAggreGateCommand
{
	private final List<String> params = new ArrayList<String>();
	
	public OutgoingAggreGateCommand()
	{
	}
	
	/**
	 * Appends a parameter (null allowed) and returns this command.
	 */
	public OutgoingAggreGateCommand addParam(String param)
	{
		params.add(param);
		return this;
	}
	
	/**
	 * Makes this command a reply with the given code to the command with the given ID; results
	 * are added with addParam.
	 */
	public void constructReply(String id, String replyCode)
	{
		// Clearing first means parameters appended before this call are lost.
		params.clear();
		addParam(AggreGateCommandUtils.COMMAND_REPLY).addParam(id).addParam(replyCode);
	}
	
	/**
	 * Makes this command an event sent to the client. The ID, creation time and listener code may
	 * be null.
	 */
	public void constructEvent(String context, String event, int level, String encodedData, Long id, Date creationtime, Integer listenerCode)
	{
		params.clear();
		addParam(AggreGateCommandUtils.COMMAND_EVENT);
		addParam(context);
		addParam(event);
		addParam(String.valueOf(level));
		addParam(encodedData);
		// Absent optional values become null parameters, framed as the null mark rather than as
		// empty strings; the creation time is sent as epoch milliseconds.
		addParam(id != null ? id.toString() : null);
		addParam(creationtime != null ? String.valueOf(creationtime.getTime()) : null);
		addParam(listenerCode != null ? listenerCode.toString() : null);
	}
	
	/**
	 * The framed command: START, escaped parameters separated by SEPARATOR, END.
	 */
	public String getContent()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append(AggreGateCommandUtils.START);
		
		// Separators go only between parameters, so zero parameters give just START END and one
		// null parameter gives START ESCAPE NULL_MARK END.
		for (int i = 0; i < params.size(); i++)
		{
			if (i > 0)
			{
				sb.append(AggreGateCommandUtils.SEPARATOR);
			}
			
			appendEscaped(sb, params.get(i));
		}
		
		sb.append(AggreGateCommandUtils.END);
		
		return sb.toString();
	}
	
	/**
	 * Writes the content, UTF-8 encoded, to the channel.
	 */
	public void send(WritableByteChannel channel) throws IOException
	{
		ByteBuffer buf = ByteBuffer.wrap(getContent().getBytes(StandardCharsets.UTF_8));
		
		// A single write may take only part of the buffer, so writing repeats until every byte has
		// been handed to the channel.
		while (buf.hasRemaining())
		{
			channel.write(buf);
		}
	}
	
	private static void appendEscaped(StringBuilder sb, String param)
	{
		if (param == null)
		{
			// Null becomes escape plus null mark, whereas an empty string writes nothing and is
			// read back as "".
			sb.append(AggreGateCommandUtils.ESCAPE).append(AggreGateCommandUtils.NULL_MARK);
			return;
		}
		
		for (int i = 0; i < param.length(); i++)
		{
			char c = param.charAt(i);
			
			// A frame character inside a value is prefixed by an escape, so a value containing a
			// separator still arrives as one parameter.
			if (c == AggreGateCommandUtils.START || c == AggreGateCommandUtils.END || c == AggreGateCommandUtils.SEPARATOR || c == AggreGateCommandUtils.ESCAPE)
			{
				sb.append(AggreGateCommandUtils.ESCAPE);
			}
			
			sb.append(c);
		}
	}
}
