// Stand-in for the vserv-tcpip packet helpers (org.savarese.vserv), which no registry serves: only
// the members the server calls. Conversions between numbers and big-endian (network order) bytes.
package org.savarese.vserv.tcpip;

/**
 * Converts numbers to and from big-endian byte sequences.
 */
public final class OctetConverter
{
	private OctetConverter()
	{
	}
	
	/**
	 * The 4 bytes from offset as an int, most significant first.
	 */
	public static int octetsToInt(byte[] octets, int offset)
	{
		return ((octets[offset] & 0xff) << 24) | ((octets[offset + 1] & 0xff) << 16) | ((octets[offset + 2] & 0xff) << 8) | (octets[offset + 3] & 0xff);
	}
	
	/**
	 * The 8 bytes from offset as a long, most significant first.
	 */
	public static long octetsToLong(byte[] octets, int offset)
	{
		long result = 0;
		for (int i = 0; i < 8; i++)
		{
			result = (result << 8) | (octets[offset + i] & 0xff);
		}
		return result;
	}
	
	/**
	 * Writes the long into the 8 bytes from offset, most significant first.
	 */
	public static void longToOctets(long value, byte[] octets, int offset)
	{
		for (int i = 7; i >= 0; i--)
		{
			octets[offset + i] = (byte) value;
			value >>>= 8;
		}
	}
}
