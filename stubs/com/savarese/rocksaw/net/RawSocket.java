// Stand-in for RockSaw (com.savarese.rocksaw), the raw socket library, which no registry serves:
// only the members the server calls. Raw ICMP sockets cannot be opened from pure Java, so open
// always fails with an IOException and every other operation finds the socket not open.
package com.savarese.rocksaw.net;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * A raw IP socket of a protocol family and an IP protocol number.
 */
public class RawSocket
{
	/**
	 * Protocol families, with the Linux values.
	 */
	public static final int PF_INET = 2;
	public static final int PF_INET6 = 10;
	
	private static final String NOT_AVAILABLE = "Raw sockets are not available in this build";
	
	private static final String NOT_OPEN = "Raw socket is not open";
	
	/**
	 * Opens the socket; always fails here.
	 */
	public void open(int protocolFamily, int protocol) throws IOException
	{
		throw new IOException(NOT_AVAILABLE + " (protocol family " + protocolFamily + ", protocol " + protocol + ")");
	}
	
	/**
	 * Closing a socket that is not open does nothing.
	 */
	public void close() throws IOException
	{
	}
	
	public void setSendTimeout(int timeout) throws SocketException
	{
		throw new SocketException(NOT_OPEN);
	}
	
	public void setReceiveTimeout(int timeout) throws SocketException
	{
		throw new SocketException(NOT_OPEN);
	}
	
	/**
	 * Whether timeouts are done with select() instead of socket options.
	 */
	public void setUseSelectTimeout(boolean useSelect)
	{
	}
	
	public void setIPHeaderInclude(boolean include) throws SocketException
	{
		throw new SocketException(NOT_OPEN);
	}
	
	/**
	 * Fills source with the local address the socket would send from to reach the destination.
	 */
	public void getSourceAddressForDestination(InetAddress destination, byte[] source) throws IOException
	{
		throw new SocketException(NOT_OPEN);
	}
	
	/**
	 * Reads one datagram into data; address receives the sender's address.
	 */
	public int read(byte[] data, byte[] address) throws IOException, InterruptedIOException
	{
		throw new SocketException(NOT_OPEN);
	}
	
	/**
	 * Reads one datagram into length bytes of data from offset; address receives the sender's
	 * address.
	 */
	public int read(byte[] data, int offset, int length, byte[] address) throws IOException, InterruptedIOException
	{
		throw new SocketException(NOT_OPEN);
	}
	
	public int write(InetAddress address, byte[] data) throws IOException, InterruptedIOException
	{
		return write(address, data, 0, data.length);
	}
	
	public int write(InetAddress address, byte[] data, int offset, int length) throws IOException, InterruptedIOException
	{
		throw new SocketException(NOT_OPEN);
	}
}
