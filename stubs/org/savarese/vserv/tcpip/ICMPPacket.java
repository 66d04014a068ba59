// Stand-in for the vserv-tcpip packet helpers (org.savarese.vserv), which no registry serves: only
// the members the server calls. ICMP header fields and checksum computed for real (RFC 792).
package org.savarese.vserv.tcpip;

/**
 * An ICMP message inside an IPv4 packet: the ICMP header starts right after the IP header.
 */
public abstract class ICMPPacket extends IPPacket
{
	private static final int OFFSET_TYPE = 0;
	private static final int OFFSET_CODE = 1;
	private static final int OFFSET_CHECKSUM = 2;
	
	public ICMPPacket(int size)
	{
		super(size);
	}
	
	/**
	 * Length of the ICMP header of this kind of message.
	 */
	public abstract int getICMPHeaderByteLength();
	
	public int getCombinedHeaderByteLength()
	{
		return getIPHeaderByteLength() + getICMPHeaderByteLength();
	}
	
	/**
	 * Sets the IP total length so that the message carries that many data bytes after its header.
	 */
	public void setICMPDataByteLength(int length)
	{
		setIPPacketLength(getCombinedHeaderByteLength() + Math.max(length, 0));
	}
	
	public int getICMPDataByteLength()
	{
		return getIPPacketLength() - getCombinedHeaderByteLength();
	}
	
	/**
	 * Length of the whole ICMP message, header and data.
	 */
	public int getICMPPacketByteLength()
	{
		return getIPPacketLength() - getIPHeaderByteLength();
	}
	
	public void setType(int type)
	{
		_data_[getIPHeaderByteLength() + OFFSET_TYPE] = (byte) type;
	}
	
	public int getType()
	{
		return _data_[getIPHeaderByteLength() + OFFSET_TYPE] & 0xff;
	}
	
	public void setCode(int code)
	{
		_data_[getIPHeaderByteLength() + OFFSET_CODE] = (byte) code;
	}
	
	public int getCode()
	{
		return _data_[getIPHeaderByteLength() + OFFSET_CODE] & 0xff;
	}
	
	/**
	 * Computes the checksum over the whole ICMP message and stores it in the ICMP header.
	 */
	public void computeICMPChecksum()
	{
		int start = getIPHeaderByteLength();
		_computeChecksum_(start, start + OFFSET_CHECKSUM, getIPPacketLength(), 0, true);
	}
}
