// Stand-in for the vserv-tcpip packet helpers (org.savarese.vserv), which no registry serves: only
// the members the server calls. UDP header fields and checksum computed for real (RFC 768).
package org.savarese.vserv.tcpip;

/**
 * A UDP datagram inside an IPv4 packet: the 8-byte UDP header starts right after the IP header.
 */
public class UDPPacket extends IPPacket
{
	private static final int HEADER_LENGTH = 8;
	private static final int OFFSET_SOURCE_PORT = 0;
	private static final int OFFSET_DESTINATION_PORT = 2;
	private static final int OFFSET_LENGTH = 4;
	private static final int OFFSET_CHECKSUM = 6;
	private static final int UDP_PROTOCOL = 17;
	
	public UDPPacket(int size)
	{
		super(size);
	}
	
	/**
	 * Sets the IP total length so that the datagram carries that many data bytes after its header.
	 */
	public void setUDPDataByteLength(int length)
	{
		setIPPacketLength(getIPHeaderByteLength() + HEADER_LENGTH + Math.max(length, 0));
	}
	
	/**
	 * Sets the UDP header's length field (header and data).
	 */
	public void setUDPPacketLength(int length)
	{
		setShort(getIPHeaderByteLength() + OFFSET_LENGTH, length);
	}
	
	public void setSourcePort(int port)
	{
		setShort(getIPHeaderByteLength() + OFFSET_SOURCE_PORT, port);
	}
	
	public void setDestinationPort(int port)
	{
		setShort(getIPHeaderByteLength() + OFFSET_DESTINATION_PORT, port);
	}
	
	/**
	 * Computes the checksum over the pseudo-header (source, destination, protocol, UDP length) and
	 * the datagram as long as its length field says, and stores it; a zero result is sent as 0xffff.
	 */
	public void computeUDPChecksum()
	{
		int start = getIPHeaderByteLength();
		int udpLength = getShort(start + OFFSET_LENGTH);
		
		int pseudoHeader = 0;
		for (int i = 12; i < 20; i += 2)
		{
			pseudoHeader += getShort(i);
		}
		pseudoHeader += UDP_PROTOCOL + udpLength;
		
		int checksum = _computeChecksum_(start, start + OFFSET_CHECKSUM, start + udpLength, pseudoHeader, false);
		setShort(start + OFFSET_CHECKSUM, checksum == 0 ? 0xffff : checksum);
	}
}
