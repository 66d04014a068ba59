// Stand-in for the vserv-tcpip packet helpers (org.savarese.vserv), which no registry serves: only
// the members the server calls. Echo request/reply fields computed for real (RFC 792).
package org.savarese.vserv.tcpip;

/**
 * An ICMP echo request or reply: an 8-byte header with identifier and sequence number.
 */
public class ICMPEchoPacket extends ICMPPacket
{
	private static final int HEADER_LENGTH = 8;
	private static final int OFFSET_IDENTIFIER = 4;
	private static final int OFFSET_SEQUENCE = 6;
	
	public ICMPEchoPacket(int size)
	{
		super(size);
	}
	
	@Override
	public int getICMPHeaderByteLength()
	{
		return HEADER_LENGTH;
	}
	
	public void setIdentifier(int id)
	{
		setShort(getIPHeaderByteLength() + OFFSET_IDENTIFIER, id);
	}
	
	public int getIdentifier()
	{
		return getShort(getIPHeaderByteLength() + OFFSET_IDENTIFIER);
	}
	
	public void setSequenceNumber(int sequence)
	{
		setShort(getIPHeaderByteLength() + OFFSET_SEQUENCE, sequence);
	}
}
