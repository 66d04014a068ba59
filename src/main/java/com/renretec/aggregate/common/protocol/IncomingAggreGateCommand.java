/*
 * Parses a framed command string into a fixed list of parameter strings. Escaped frame characters
 * are unescaped, and an escaped NULL_MARK that fills a whole parameter becomes a null entry. The
 * constructor parses once, so the list never changes afterwards. The getters read positions by
 * index, and the command type at position 0 decides how getId and getReplyCode read positions 1
 * and 2. Reading back an OutgoingAggreGateCommand's content lets a sender recover the ID it
 * framed.
 */
package com.renretec.aggregate.common.protocol;

import java.util.ArrayList;
import java.util.List;

import com.renretec.aggregate.common.util.SyntaxErrorException;

/**
 * A received command, parsed from its framed content (see AggreGateCommandUtils). An empty
 * content between START and END has no parameters.
 */
public class IncomingAggreGateCommand
{
	private final List<String> params = new ArrayList<String>();
	
	public IncomingAggreGateCommand(String content) throws SyntaxErrorException
	{
		parse(content);
	}
	
	/**
	 * Reads back the content of an outgoing command.
	 */
	public IncomingAggreGateCommand(OutgoingAggreGateCommand cmd) throws SyntaxErrorException
	{
		this(cmd.getContent());
	}
	
	/**
	 * Collects characters between START and END into current until an unescaped SEPARATOR, so n
	 * separators always give n+1 parameters; for example START a SEPARATOR SEPARATOR b END yields
	 * "a", "" and "b".
	 */
	private void parse(String content) throws SyntaxErrorException
	{
		int length = content.length();
		
		if (length < 2 || content.charAt(0) != AggreGateCommandUtils.START || content.charAt(length - 1) != AggreGateCommandUtils.END)
		{
			throw new SyntaxErrorException("Command is not enclosed between start and end characters");
		}
		
		int last = length - 1;
		
		// Without this return, the add after the loop would record one empty parameter for content
		// that is only START END.
		if (last == 1)
		{
			return;
		}
		
		StringBuilder current = new StringBuilder();
		// Set when the parameter being collected was written as the null mark; it is cleared at
		// each separator.
		boolean isNull = false;
		
		for (int i = 1; i < last; i++)
		{
			char c = content.charAt(i);
			
			if (c == AggreGateCommandUtils.ESCAPE)
			{
				// An escape must be followed by a character that comes before the END at position
				// last.
				if (i + 1 >= last)
				{
					throw new SyntaxErrorException("Escape character at the end of a command");
				}
				
				char next = content.charAt(++i);
				
				if (next == AggreGateCommandUtils.NULL_MARK)
				{
					// Here i is below last, so i + 1 is at most last and stays in range. The null
					// mark must stand alone: nothing collected before it, no earlier null mark,
					// and directly followed by a separator or END.
					char after = content.charAt(i + 1);
					
					if (current.length() > 0 || isNull || (after != AggreGateCommandUtils.SEPARATOR && i + 1 != last))
					{
						throw new SyntaxErrorException("Null mark inside a parameter at position " + i);
					}
					
					isNull = true;
				}
				else if (next == AggreGateCommandUtils.START || next == AggreGateCommandUtils.END || next == AggreGateCommandUtils.SEPARATOR || next == AggreGateCommandUtils.ESCAPE)
				{
					current.append(next);
				}
				else
				{
					throw new SyntaxErrorException("Invalid escape sequence at position " + i);
				}
			}
			else if (c == AggreGateCommandUtils.SEPARATOR)
			{
				// A null-marked parameter is stored as null, which keeps it distinct from an empty
				// string.
				params.add(isNull ? null : current.toString());
				current.setLength(0);
				isNull = false;
			}
			else if (c == AggreGateCommandUtils.START || c == AggreGateCommandUtils.END)
			{
				throw new SyntaxErrorException("Unescaped frame character at position " + i);
			}
			else
			{
				current.append(c);
			}
		}
		
		// The last parameter has no trailing separator, so it is added here; content holding only
		// the null mark thus yields one null parameter.
		params.add(isNull ? null : current.toString());
	}
	
	public int getNumberOfParameters()
	{
		return params.size();
	}
	
	/**
	 * The parameter at the index, or null when it is null or missing.
	 */
	public String getParameter(int index)
	{
		// A missing index reads as null, just like an explicit null parameter, so callers cannot
		// tell the two apart; a negative index still reaches get and throws.
		return index < params.size() ? params.get(index) : null;
	}
	
	/**
	 * Command type: message, operation, reply or event.
	 */
	public String getCommandType()
	{
		return getParameter(0);
	}
	
	/**
	 * Message ID of a message or operation, or the ID of the answered command for a reply.
	 */
	public String getId()
	{
		// In an event, position 1 holds the context rather than an ID, so null is returned for
		// events.
		return AggreGateCommandUtils.COMMAND_EVENT.equals(getCommandType()) ? null : getParameter(1);
	}
	
	public boolean isReply()
	{
		return AggreGateCommandUtils.COMMAND_REPLY.equals(getCommandType());
	}
	
	/**
	 * Reply code of a reply, null for other commands.
	 */
	public String getReplyCode()
	{
		// The reply layout is type, ID, code, so the code sits at position 2.
		return isReply() ? getParameter(2) : null;
	}
}
