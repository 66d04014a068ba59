/*
 * Adapts a socket's input and output streams to the ByteChannel interface. Reads and writes each
 * hold their own lock, so one reader and one writer can work at once, while two readers or two
 * writers wait for each other. Both check isOpen first and throw ClosedChannelException once the
 * socket is closed.
 */
package com.renretec.aggregate.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.ClosedChannelException;

/**
 * Byte channel over a connected socket, working in blocking mode: a read waits for at least one
 * byte, a write sends the whole buffer. Sockets without an NIO channel, such as SSL sockets, are
 * served through their streams.
 */
public class BlockingChannel implements ByteChannel
{
	private final Socket socket;
	
	private final InputStream in;
	
	private final OutputStream out;
	
	private final Object readLock = new Object();
	
	private final Object writeLock = new Object();
	
	public BlockingChannel(Socket socket) throws IOException
	{
		this.socket = socket;
		this.in = socket.getInputStream();
		this.out = socket.getOutputStream();
	}
	
	/**
	 * Blocks until some bytes arrive. Returns the number of bytes read, or -1 once the peer has
	 * closed the connection.
	 */
	@Override
	public int read(ByteBuffer dst) throws IOException
	{
		if (!isOpen())
		{
			throw new ClosedChannelException();
		}
		
		// A buffer with no free space returns 0 at once instead of blocking, as the ByteChannel
		// contract expects.
		if (!dst.hasRemaining())
		{
			return 0;
		}
		
		synchronized (readLock)
		{
			int count;
			
			if (dst.hasArray())
			{
				// Heap buffers are filled in place through their backing array. On -1 (end of
				// stream) the position stays unchanged.
				count = in.read(dst.array(), dst.arrayOffset() + dst.position(), dst.remaining());
				
				if (count > 0)
				{
					dst.position(dst.position() + count);
				}
			}
			else
			{
				// A direct buffer has no accessible array, so the bytes go through a temporary
				// array sized to the free space and are then copied in.
				byte[] buf = new byte[dst.remaining()];
				
				count = in.read(buf);
				
				if (count > 0)
				{
					dst.put(buf, 0, count);
				}
			}
			
			return count;
		}
	}
	
	/**
	 * Sends all remaining bytes of the buffer and flushes them. Concurrent writers do not interleave.
	 */
	@Override
	public int write(ByteBuffer src) throws IOException
	{
		if (!isOpen())
		{
			throw new ClosedChannelException();
		}
		
		// Captured before writing, so the result is always the full remaining count: for example
		// 100 for a buffer with 100 bytes left, because the stream either writes everything or
		// throws.
		int count = src.remaining();
		
		synchronized (writeLock)
		{
			if (src.hasArray())
			{
				out.write(src.array(), src.arrayOffset() + src.position(), count);
				src.position(src.position() + count);
			}
			else
			{
				byte[] buf = new byte[count];
				src.get(buf);
				out.write(buf);
			}
			
			out.flush();
		}
		
		return count;
	}
	
	@Override
	public boolean isOpen()
	{
		return !socket.isClosed();
	}
	
	/**
	 * Closes the socket, which also ends a read blocked in another thread.
	 */
	@Override
	public void close() throws IOException
	{
		socket.close();
	}
}
