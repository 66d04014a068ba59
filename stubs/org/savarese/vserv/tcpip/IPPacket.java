// Stand-in for the vserv-tcpip packet helpers (org.savarese.vserv), which no registry serves: only
// the members the server calls. The header fields and checksum are computed for real over the
// packet's bytes (RFC 791).
package org.savarese.vserv.tcpip;

/**
 * An IPv4 packet over a byte array: its header fields are read from and written to the array, so a
 * packet laid over a receive buffer reports whatever was last read into it.
 */
public class IPPacket
{
	private static final int OFFSET_VERSION_LENGTH = 0;
	private static final int OFFSET_TOTAL_LENGTH = 2;
	private static final int OFFSET_IDENTIFICATION = 4;
	private static final int OFFSET_TTL = 8;
	private static final int OFFSET_PROTOCOL = 9;
	private static final int OFFSET_HEADER_CHECKSUM = 10;
	private static final int OFFSET_SOURCE = 12;
	private static final int OFFSET_DESTINATION = 16;
	
	protected byte[] _data_;
	
	/**
	 * A packet over a new zeroed array of the given size.
	 */
	public IPPacket(int size)
	{
		_data_ = new byte[size];
	}
	
	/**
	 * Lays the packet over the array itself (not a copy).
	 */
	public void setData(byte[] data)
	{
		_data_ = data;
	}
	
	/**
	 * Copies the packet's bytes into data, as many as both hold.
	 */
	public void getData(byte[] data)
	{
		if (data != _data_)
		{
			System.arraycopy(_data_, 0, data, 0, Math.min(data.length, _data_.length));
		}
	}
	
	public void setIPVersion(int version)
	{
		_data_[OFFSET_VERSION_LENGTH] = (byte) ((_data_[OFFSET_VERSION_LENGTH] & 0x0f) | ((version & 0x0f) << 4));
	}
	
	/**
	 * Header length in 32-bit words (5 for a header without options).
	 */
	public void setIPHeaderLength(int length)
	{
		_data_[OFFSET_VERSION_LENGTH] = (byte) ((_data_[OFFSET_VERSION_LENGTH] & 0xf0) | (length & 0x0f));
	}
	
	public int getIPHeaderByteLength()
	{
		return (_data_[OFFSET_VERSION_LENGTH] & 0x0f) << 2;
	}
	
	/**
	 * Total length of the packet in bytes, header included.
	 */
	public void setIPPacketLength(int length)
	{
		setShort(OFFSET_TOTAL_LENGTH, length);
	}
	
	public int getIPPacketLength()
	{
		return getShort(OFFSET_TOTAL_LENGTH);
	}
	
	public void setIdentification(int id)
	{
		setShort(OFFSET_IDENTIFICATION, id);
	}
	
	public void setTTL(int ttl)
	{
		_data_[OFFSET_TTL] = (byte) ttl;
	}
	
	public int getTTL()
	{
		return _data_[OFFSET_TTL] & 0xff;
	}
	
	public void setProtocol(int protocol)
	{
		_data_[OFFSET_PROTOCOL] = (byte) protocol;
	}
	
	public void setSourceAsWord(int source)
	{
		setInt(OFFSET_SOURCE, source);
	}
	
	public void setDestinationAsWord(int destination)
	{
		setInt(OFFSET_DESTINATION, destination);
	}
	
	/**
	 * Computes the header checksum and stores it in the header.
	 */
	public void computeIPChecksum()
	{
		_computeChecksum_(0, OFFSET_HEADER_CHECKSUM, getIPHeaderByteLength(), 0, true);
	}
	
	/**
	 * Internet checksum (RFC 1071) of the bytes from startOffset up to (not including) endOffset,
	 * with the two bytes at checksumOffset counted as zero and virtualHeaderTotal (a pseudo-header's
	 * 16-bit word sum) added in; an odd last byte is padded with zero.
	 * 
	 * @param update
	 *          whether to store the checksum at checksumOffset
	 * @return the checksum
	 */
	protected final int _computeChecksum_(int startOffset, int checksumOffset, int endOffset, int virtualHeaderTotal, boolean update)
	{
		long total = virtualHeaderTotal & 0xffffffffL;
		int end = Math.min(endOffset, _data_.length);
		
		for (int i = startOffset; i < end; i += 2)
		{
			if (i == checksumOffset)
			{
				continue;
			}
			int high = _data_[i] & 0xff;
			int low = i + 1 < end ? _data_[i + 1] & 0xff : 0;
			total += (high << 8) | low;
		}
		
		while ((total >>> 16) != 0)
		{
			total = (total & 0xffff) + (total >>> 16);
		}
		
		int checksum = (int) (~total & 0xffff);
		
		if (update)
		{
			setShort(checksumOffset, checksum);
		}
		
		return checksum;
	}
	
	protected final int getShort(int offset)
	{
		return ((_data_[offset] & 0xff) << 8) | (_data_[offset + 1] & 0xff);
	}
	
	protected final void setShort(int offset, int value)
	{
		_data_[offset] = (byte) (value >>> 8);
		_data_[offset + 1] = (byte) value;
	}
	
	private void setInt(int offset, int value)
	{
		setShort(offset, value >>> 16);
		setShort(offset + 2, value);
	}
}
