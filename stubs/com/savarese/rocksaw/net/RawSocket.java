// Stand-in for RockSaw (com.savarese.rocksaw), the raw socket library, which no registry serves:
// only the members the server calls. It opens a real raw socket through the C library (socket,
// setsockopt, sendto, recvfrom, poll, close) called with JNA, with the Linux values of the
// constants. Opening needs the right to make raw sockets (root or CAP_NET_RAW); where it is
// missing, or the C library cannot be reached, open fails with an IOException.
package com.savarese.rocksaw.net;

import com.sun.jna.LastErrorException;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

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
	
	private static final int SOCK_RAW = 3;
	private static final int SOL_SOCKET = 1;
	private static final int SO_RCVTIMEO = 20;
	private static final int SO_SNDTIMEO = 21;
	private static final int IPPROTO_IP = 0;
	private static final int IP_HDRINCL = 3;
	private static final short POLLIN = 0x001;
	private static final short POLLOUT = 0x004;
	private static final int EINTR = 4;
	private static final int EAGAIN = 11;
	
	private static final int SOCKADDR_IN_LENGTH = 16;
	private static final int SOCKADDR_IN6_LENGTH = 28;
	private static final int SOCKADDR_STORAGE_LENGTH = 128;
	
	// Any port will do: connecting a datagram socket sends nothing, it only picks a route.
	private static final int ROUTE_PROBE_PORT = 9;
	
	private static final String NOT_OPEN = "Raw socket is not open";
	
	/**
	 * The C library calls used; a failing call throws LastErrorException with errno.
	 */
	private interface CLibrary extends Library
	{
		int socket(int domain, int type, int protocol) throws LastErrorException;
		
		int setsockopt(int fd, int level, int name, Pointer value, int length) throws LastErrorException;
		
		NativeLong sendto(int fd, Pointer buffer, NativeLong length, int flags, Pointer address, int addressLength) throws LastErrorException;
		
		NativeLong recvfrom(int fd, Pointer buffer, NativeLong length, int flags, Pointer address, IntByReference addressLength) throws LastErrorException;
		
		int poll(Pointer fds, NativeLong count, int timeout) throws LastErrorException;
		
		int close(int fd) throws LastErrorException;
	}
	
	/**
	 * Loads the C library on first use, so that a failure surfaces as an IOException from open.
	 */
	private static class C
	{
		static final CLibrary LIB = Native.load("c", CLibrary.class);
	}
	
	private volatile int fd = -1;
	private int family;
	private boolean useSelectTimeout;
	private int sendTimeout;
	private int receiveTimeout;
	
	/**
	 * Opens a raw socket of the protocol family for the IP protocol number.
	 * 
	 * @throws IOException
	 *           if the socket cannot be opened (no right to raw sockets, unknown family or protocol)
	 */
	public void open(int protocolFamily, int protocol) throws IOException
	{
		if (fd >= 0)
		{
			throw new SocketException("Raw socket is already open");
		}
		
		CLibrary lib;
		try
		{
			lib = C.LIB;
		}
		catch (Throwable t)
		{
			throw new IOException("Raw sockets are not available: the C library cannot be loaded: " + t.getMessage(), t);
		}
		
		try
		{
			fd = lib.socket(protocolFamily, SOCK_RAW, protocol);
		}
		catch (LastErrorException ex)
		{
			throw new IOException("Cannot open raw socket (protocol family " + protocolFamily + ", protocol " + protocol + "): " + ex.getMessage(), ex);
		}
		family = protocolFamily;
	}
	
	/**
	 * Closing a socket that is not open does nothing.
	 */
	public void close() throws IOException
	{
		int toClose = fd;
		if (toClose < 0)
		{
			return;
		}
		fd = -1;
		try
		{
			C.LIB.close(toClose);
		}
		catch (LastErrorException ex)
		{
			throw new IOException("Cannot close raw socket: " + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Timeout of each write in milliseconds; 0 waits without end.
	 */
	public void setSendTimeout(int timeout) throws SocketException
	{
		checkOpen();
		if (!useSelectTimeout)
		{
			setTimeoutOption(SO_SNDTIMEO, timeout);
		}
		sendTimeout = timeout;
	}
	
	/**
	 * Timeout of each read in milliseconds; 0 waits without end.
	 */
	public void setReceiveTimeout(int timeout) throws SocketException
	{
		checkOpen();
		if (!useSelectTimeout)
		{
			setTimeoutOption(SO_RCVTIMEO, timeout);
		}
		receiveTimeout = timeout;
	}
	
	/**
	 * Whether timeouts are done by waiting for the socket with poll() before each read and write
	 * instead of with socket options. Takes effect for the timeouts set after it.
	 */
	public void setUseSelectTimeout(boolean useSelect)
	{
		useSelectTimeout = useSelect;
	}
	
	/**
	 * Whether the data written carries its own IPv4 header.
	 */
	public void setIPHeaderInclude(boolean include) throws SocketException
	{
		checkOpen();
		Memory value = new Memory(4);
		value.setInt(0, include ? 1 : 0);
		try
		{
			C.LIB.setsockopt(fd, IPPROTO_IP, IP_HDRINCL, value, 4);
		}
		catch (LastErrorException ex)
		{
			throw new SocketException("Cannot set IP header include: " + ex.getMessage());
		}
	}
	
	/**
	 * Fills source with the local address the socket would send from to reach the destination.
	 */
	public void getSourceAddressForDestination(InetAddress destination, byte[] source) throws IOException
	{
		checkOpen();
		try (DatagramSocket probe = new DatagramSocket())
		{
			probe.connect(destination, ROUTE_PROBE_PORT);
			InetAddress local = probe.getLocalAddress();
			if (local == null || local.isAnyLocalAddress())
			{
				throw new SocketException("No route to " + destination.getHostAddress());
			}
			byte[] address = local.getAddress();
			System.arraycopy(address, 0, source, 0, Math.min(address.length, source.length));
		}
	}
	
	/**
	 * Reads one datagram into data; address receives the sender's address.
	 */
	public int read(byte[] data, byte[] address) throws IOException, InterruptedIOException
	{
		return read(data, 0, data.length, address);
	}
	
	/**
	 * Reads one datagram into length bytes of data from offset; address receives the sender's
	 * address. An IPv4 socket reads the IP header with the message, an IPv6 one only the message.
	 * 
	 * @throws SocketTimeoutException
	 *           if nothing arrives within the receive timeout
	 */
	public int read(byte[] data, int offset, int length, byte[] address) throws IOException, InterruptedIOException
	{
		checkOpen();
		checkRange(data, offset, length);
		
		Memory buffer = new Memory(Math.max(length, 1));
		Memory from = new Memory(SOCKADDR_STORAGE_LENGTH);
		from.clear();
		IntByReference fromLength = new IntByReference(SOCKADDR_STORAGE_LENGTH);
		
		int count;
		for (;;)
		{
			if (useSelectTimeout)
			{
				waitFor(POLLIN, receiveTimeout, "Receive timed out");
			}
			try
			{
				count = C.LIB.recvfrom(fd, buffer, new NativeLong(length), 0, from, fromLength).intValue();
				break;
			}
			catch (LastErrorException ex)
			{
				if (ex.getErrorCode() == EINTR)
				{
					continue;
				}
				if (ex.getErrorCode() == EAGAIN)
				{
					throw new SocketTimeoutException("Receive timed out");
				}
				throw new SocketException("Raw socket read failed: " + ex.getMessage());
			}
		}
		
		buffer.read(0, data, offset, count);
		if (address != null)
		{
			readAddress(from, address);
		}
		return count;
	}
	
	public int write(InetAddress address, byte[] data) throws IOException, InterruptedIOException
	{
		return write(address, data, 0, data.length);
	}
	
	/**
	 * Sends length bytes of data from offset to the address.
	 * 
	 * @throws SocketTimeoutException
	 *           if the socket cannot take the data within the send timeout
	 */
	public int write(InetAddress address, byte[] data, int offset, int length) throws IOException, InterruptedIOException
	{
		checkOpen();
		checkRange(data, offset, length);
		
		Memory buffer = new Memory(Math.max(length, 1));
		buffer.write(0, data, offset, length);
		Memory to = new Memory(SOCKADDR_IN6_LENGTH);
		int toLength = writeAddress(address, to);
		
		for (;;)
		{
			if (useSelectTimeout)
			{
				waitFor(POLLOUT, sendTimeout, "Send timed out");
			}
			try
			{
				return C.LIB.sendto(fd, buffer, new NativeLong(length), 0, to, toLength).intValue();
			}
			catch (LastErrorException ex)
			{
				if (ex.getErrorCode() == EINTR)
				{
					continue;
				}
				if (ex.getErrorCode() == EAGAIN)
				{
					throw new SocketTimeoutException("Send timed out");
				}
				throw new SocketException("Raw socket write to " + address.getHostAddress() + " failed: " + ex.getMessage());
			}
		}
	}
	
	private void checkOpen() throws SocketException
	{
		if (fd < 0)
		{
			throw new SocketException(NOT_OPEN);
		}
	}
	
	private static void checkRange(byte[] data, int offset, int length)
	{
		if (offset < 0 || length < 0 || offset + length > data.length)
		{
			throw new IndexOutOfBoundsException("offset " + offset + ", length " + length + ", array " + data.length);
		}
	}
	
	/**
	 * Sets a struct timeval socket option (two C longs: seconds and microseconds).
	 */
	private void setTimeoutOption(int option, int timeout) throws SocketException
	{
		int timeoutMillis = Math.max(timeout, 0);
		Memory value = new Memory(2L * NativeLong.SIZE);
		if (NativeLong.SIZE == 8)
		{
			value.setLong(0, timeoutMillis / 1000);
			value.setLong(8, (timeoutMillis % 1000) * 1000L);
		}
		else
		{
			value.setInt(0, timeoutMillis / 1000);
			value.setInt(4, (timeoutMillis % 1000) * 1000);
		}
		try
		{
			C.LIB.setsockopt(fd, SOL_SOCKET, option, value, (int) value.size());
		}
		catch (LastErrorException ex)
		{
			throw new SocketException("Cannot set socket timeout: " + ex.getMessage());
		}
	}
	
	/**
	 * Waits with poll() until the socket is ready for the events; a timeout of 0 or less waits
	 * without end.
	 */
	private void waitFor(short events, int timeout, String timeoutMessage) throws IOException
	{
		// struct pollfd: int fd, short events, short revents
		Memory pollFd = new Memory(8);
		long deadline = System.currentTimeMillis() + timeout;
		for (;;)
		{
			pollFd.setInt(0, fd);
			pollFd.setShort(4, events);
			pollFd.setShort(6, (short) 0);
			int wait = timeout > 0 ? (int) Math.max(deadline - System.currentTimeMillis(), 0) : -1;
			try
			{
				if (C.LIB.poll(pollFd, new NativeLong(1), wait) > 0)
				{
					return;
				}
				throw new SocketTimeoutException(timeoutMessage);
			}
			catch (LastErrorException ex)
			{
				if (ex.getErrorCode() != EINTR)
				{
					throw new SocketException("Waiting for raw socket failed: " + ex.getMessage());
				}
			}
		}
	}
	
	/**
	 * Lays the address out as a sockaddr_in or sockaddr_in6 (port 0) and returns its length.
	 */
	private int writeAddress(InetAddress address, Memory to) throws SocketException
	{
		to.clear();
		byte[] bytes = address.getAddress();
		if (family == PF_INET6)
		{
			if (address instanceof Inet4Address)
			{
				// IPv4-mapped IPv6 address
				byte[] mapped = new byte[16];
				mapped[10] = (byte) 0xff;
				mapped[11] = (byte) 0xff;
				System.arraycopy(bytes, 0, mapped, 12, 4);
				bytes = mapped;
			}
			to.setShort(0, (short) PF_INET6);
			to.write(8, bytes, 0, 16);
			to.setInt(24, address instanceof Inet6Address ? ((Inet6Address) address).getScopeId() : 0);
			return SOCKADDR_IN6_LENGTH;
		}
		if (!(address instanceof Inet4Address))
		{
			throw new SocketException("An IPv4 raw socket cannot send to " + address.getHostAddress());
		}
		to.setShort(0, (short) PF_INET);
		to.write(4, bytes, 0, 4);
		return SOCKADDR_IN_LENGTH;
	}
	
	/**
	 * Copies the address bytes of a received sockaddr_in or sockaddr_in6 into address, as many as
	 * it holds.
	 */
	private static void readAddress(Memory from, byte[] address)
	{
		int fromFamily = from.getShort(0);
		if (fromFamily == PF_INET6)
		{
			from.read(8, address, 0, Math.min(16, address.length));
		}
		else if (fromFamily == PF_INET)
		{
			from.read(4, address, 0, Math.min(4, address.length));
		}
	}
}
