/*
 * Scans channel bytes for a START byte, collects bytes up to an unescaped END, and turns each
 * frame into an incoming command decoded as UTF-8. The buffer, the partial command and the escape
 * flag persist across calls. As a result, one read can deliver several commands and one command
 * can span several reads.
 */
package com.renretec.aggregate.common.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;

import com.renretec.aggregate.common.util.SyntaxErrorException;

/**
 * Reads framed commands from a channel, one at a time, keeping bytes received past the end of a
 * command for the next one. Bytes outside a frame are skipped. Framing characters are ASCII, so
 * they are found in the UTF-8 byte stream without decoding it.
 */
public class AggreGateCommandReader
{
	private static final int BUFFER_SIZE = 8192;
	
	private final ReadableByteChannel channel;
	
	private final ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
	
	private final ByteArrayOutputStream command = new ByteArrayOutputStream();
	
	private boolean inCommand;
	
	private boolean escaped;
	
	public AggreGateCommandReader(ReadableByteChannel channel)
	{
		this.channel = channel;
		// Flipping at once leaves the buffer empty for reading (limit 0), so the first call goes
		// straight to a channel read.
		buffer.flip();
	}
	
	/**
	 * Blocks until a whole command has arrived and returns it, or returns null when the stream ends.
	 */
	public IncomingAggreGateCommand readCommand() throws IOException, SyntaxErrorException
	{
		while (true)
		{
			while (buffer.hasRemaining())
			{
				byte b = buffer.get();
				
				if (!inCommand)
				{
					if (b == AggreGateCommandUtils.START)
					{
						inCommand = true;
						escaped = false;
						command.reset();
						command.write(b);
					}
					
					continue;
				}
				
				command.write(b);
				
				if (escaped)
				{
					// The byte after ESCAPE never ends the frame; for example, ESCAPE followed by
					// END is stored as data.
					escaped = false;
				}
				else if (b == AggreGateCommandUtils.ESCAPE)
				{
					escaped = true;
				}
				else if (b == AggreGateCommandUtils.END)
				{
					inCommand = false;
					// The text keeps START, END and the escape bytes; bytes still in the buffer
					// wait for the next call.
					return new IncomingAggreGateCommand(new String(command.toByteArray(), StandardCharsets.UTF_8));
				}
			}
			
			buffer.clear();
			
			int count = channel.read(buffer);
			
			buffer.flip();
			
			// Bytes already buffered were processed before this read, so a half-received frame is
			// abandoned at end of stream.
			if (count == -1)
			{
				return null;
			}
		}
	}
}
