/*
 * Sends ICMP echo requests through raw sockets from the rocksaw native library, summarizes the
 * replies, and defines the table formats for ping settings and ping results. pingHost resolves a
 * name and opens an IPv4 or IPv6 raw socket under a shared lock. It then calls ping, which builds
 * the request with createICMPEchoRequest, writes it, waits in receiveEchoReply and turns the reply
 * into a PingRequestResult with createPingResult. Round-trip time comes from a System.nanoTime
 * stamp written into the request payload and read back from the echoed reply. handlePingRequests
 * folds a list of these results into a PingInfo holding loss, timing and an online verdict.
 */
package com.renretec.linkserver.util.ping;

import com.savarese.rocksaw.net.RawSocket;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.device.service.CommonFieldFormat;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;

import org.savarese.vserv.tcpip.ICMPEchoPacket;
import org.savarese.vserv.tcpip.OctetConverter;

public class PingHelper
{
    /**
     * IANA protocol numbers passed to the raw socket: 1 for ICMP and 58 for ICMPv6; 17 is UDP's
     * number.
     */
    public static final  int    ICMP_PROTOCOL                 = 1;
    public static final  int    ICMPV6_PROTOCOL               = 58;
    public static final  int    UDP_PROTOCOL                  = 17;

    /**
     * ICMPv6 echo message types, returned by ICMPv6PingerPacket where the IPv4 class returns 8 and
     * 0.
     */
    private static final int    ICMPV6_TYPE_ECHO_REQUEST      = 128;
    private static final int    ICMPV6_TYPE_ECHO_REPLY        = 129;

    public static final  String VF_RESULT_SUCCESSFUL          = "successful";

    static
    {
        // A load failure is only logged, so class initialization itself does not fail.
        try
        {
            System.loadLibrary("rocksaw");
        }
        catch (Throwable t)
        {
            Log.CORE.error("Failed to load 'rocksaw' library: " + t.getMessage(), t);
        }
    }

    /**
     * pingHost holds this lock while creating a socket, so concurrent pings open raw sockets one
     * at a time.
     */
    private static Object RAW_SOCKET_CREATION_MUTEX = new Object();

    /**
     * The timeout in milliseconds applies to both send and receive. It is cast to int, so a long
     * above Integer.MAX_VALUE does not keep its value; the settings format caps the timeout at
     * Integer.MAX_VALUE.
     */
    public static RawSocket createSocket(int protocolFamily, int protocol, long timeout) throws IOException, SocketException
    {
        final RawSocket socket = new RawSocket();
        socket.open(protocolFamily, protocol);
        final int timeoutAsInt = (int)timeout;
        try
        {
            socket.setSendTimeout(timeoutAsInt);
            socket.setReceiveTimeout(timeoutAsInt);
        }
        catch (SocketException se)
        {
            // If plain socket timeouts are refused, select-based timeouts are switched on and both
            // are set again; a second SocketException reaches the caller.
            socket.setUseSelectTimeout(true);
            socket.setSendTimeout(timeoutAsInt);
            socket.setReceiveTimeout(timeoutAsInt);
        }
        return socket;
    }

    /**
     * Shared counter behind getNewProcessID; the first value it hands out is 36.
     */
    private static int PROCESS_ID = 35;

    /**
     * IPv4 echo packet. The IPv6 subclass overrides its four hooks, so createICMPEchoRequest, ping
     * and receiveEchoReply work the same for both families.
     */
    private static class ICMPv4PingerPacket extends ICMPEchoPacket
    {
        ICMPv4PingerPacket(int size)
        {
            super(size);
        }

        /**
         * The IPv4 ICMP checksum covers only the ICMP message, so host and socket are not needed
         * here.
         */
        protected void computeSendChecksum(InetAddress host, RawSocket socket) throws IOException
        {
            computeICMPChecksum();
        }

        /**
         * The read starts at offset 0 of data, matching a parser that expects a 20-byte IP header
         * before the ICMP message; 4 bytes receive the sender's address.
         */
        public void receiveReply(RawSocket socket, byte[] data) throws IOException, InterruptedIOException
        {
            socket.read(data, new byte[4]);
        }

        public int getRequestPacketType()
        {
            // ICMP echo request type; the matching reply type is 0.
            return 8;
        }

        public int getReplyPacketType()
        {
            return 0;
        }
    }

    /**
     * The IPv6 checksum must include a pseudo-header built from both addresses, and replies are
     * placed after an IPv4-sized header slot.
     */
    private static class ICMPv6PingerPacket extends ICMPv4PingerPacket
    {
        ICMPv6PingerPacket(int size)
        {
            super(size);
        }

        /**
         * Adds the big-endian 16-bit words of source and destination, then the 32-bit upper-layer
         * length as two 16-bit halves, then next-header 58, giving the unfolded pseudo-header sum.
         * Each loop pass consumes two bytes, so both arrays need an even length, as 16-byte IPv6
         * addresses have.
         */
        private int computeVirtualHeaderTotal( byte[] destination, byte[] source, int icmpLength )
        {
            int total = 0;
            int a_index = 0;
            int b_index = 0;

            while( a_index < source.length )
            {
                total += ((source[a_index++] & 0xff) << 8) | (source[a_index++] & 0xff);
            }

            while( b_index < destination.length )
            {
                total += ((destination[b_index++] & 0xff) << 8) | (destination[b_index++] & 0xff);
            }

            // Pseudo header must be long type
            total += icmpLength >>> 16;
            total += icmpLength & 0xffff;
            total += ICMPV6_PROTOCOL; // Next header (0x3A)

            return total;
        }

        /**
         * start is the end of the 20-byte header slot. start + 2 is the checksum field, after the
         * one-byte type and one-byte code. The pseudo-header sum is passed in as the starting
         * total.
         */
        private int computeChecksum( byte[] destination, byte[] source )
        {
            int start = getIPHeaderByteLength();
            int index = start + 2;
            int ipLength = getIPPacketLength();
            int icmpLength = getICMPPacketByteLength();

            return _computeChecksum_( start,
                                      index,
                                      ipLength,
                                      computeVirtualHeaderTotal( destination, source, icmpLength ),
                                      true );
        }

        @Override
        protected void computeSendChecksum(InetAddress host, RawSocket socket) throws IOException
        {
            // The pseudo-header needs the local address the system would use to reach host; 16
            // bytes hold an IPv6 address.
            byte[] localAddress = new byte[16];
            socket.getSourceAddressForDestination(host, localAddress);
            computeChecksum(host.getAddress(), localAddress);
        }

        @Override
        public void receiveReply(RawSocket socket, byte[] data) throws IOException, InterruptedIOException
        {
            // The ICMP message is read into the buffer at offset getIPHeaderByteLength, which is
            // 20, where the IPv4 layout expects it. This lets the same 20-byte-header receive
            // parser read type, identifier and payload for both families.
            socket.read(data, getIPHeaderByteLength(),
                          getICMPPacketByteLength(), new byte[16]);
        }

        @Override
        public int getRequestPacketType()
        {
            return ICMPV6_TYPE_ECHO_REQUEST;
        }

        @Override
        public int getReplyPacketType()
        {
            return ICMPV6_TYPE_ECHO_REPLY;
        }
    }

    /**
     * Wraps to 0 after 0xffff so the value fits the 16-bit ICMP identifier field; after 65535 the
     * next value is 0.
     */
    public static int getNewProcessID()
    {
        ++PROCESS_ID;
        if (PROCESS_ID > 0xffff)
        {
            PROCESS_ID = 0;
        }
        return PROCESS_ID;
    }

    /**
     * Example: packetSize 64 gives dataSize 84. createICMPEchoRequest subtracts the 20-byte IP
     * header slot and the 8-byte echo header, leaving 56 ICMP data bytes, with the timestamp at
     * offset 28.
     */
    public static PingRequestResult ping(RawSocket socket, InetAddress host, int identifier, int sequence, long timeout, int packetSize) throws IOException
    {
        int dataSize = packetSize + 20;
        ICMPv4PingerPacket sendPacket = createICMPEchoRequest(host, socket, identifier, sequence, dataSize);
        // The written bytes start after the IP header slot; only the ICMP message, from offset for
        // length bytes, goes to the socket.
        int offset = getOffset(sendPacket);
        int dataOffset = getDataOffset(sendPacket, offset);

        // Generate payload.
        byte[] sBuf = new byte[dataSize];
        sendPacket.getData(sBuf);

        sendPacket.computeICMPChecksum();
        sendPacket.computeIPChecksum();

        int length = sendPacket.getICMPPacketByteLength();
        socket.write(host, sBuf, offset, length);

        // Gives the read 100 bytes of room beyond the request size.
        byte[] rBuf = new byte[dataSize + 100];
        ICMPEchoPacket recvPacket = receiveEchoReply(sendPacket, socket, rBuf, identifier, timeout);

        PingRequestResult request;
        // A null from receiveEchoReply means the timeout passed, so the result is unsuccessful and
        // carries no exception.
        if (recvPacket != null)
        {
            request = createPingResult(host, sendPacket, dataOffset, rBuf, recvPacket);
        }
        else
        {
            request = new PingRequestResult();
            request.setSuccess(false);
        }
        return request;
    }

    /**
     * Reads the nanoTime stamp echoed back at dataOffset and converts the difference to whole
     * milliseconds by truncation: 3,700,000 ns gives 3.7, stored as 3. TTL comes from the reply,
     * and the byte count is the request's ICMP data length.
     */
    private static PingRequestResult createPingResult(InetAddress host, ICMPEchoPacket sendPacket, int dataOffset, byte[] rBuf, ICMPEchoPacket recvPacket) throws UnknownHostException
    {
        long now = System.nanoTime();
        long time = OctetConverter.octetsToLong(rBuf, dataOffset);

        double res = (double) (now - time) / 1e6;

        final PingRequestResult request = new PingRequestResult();

        request.setBytesCount(sendPacket.getICMPDataByteLength());
        request.setSuccess(true);
        request.setTtl(recvPacket.getTTL());
        request.setTime((int) res);
        request.setPingTime(new Date(System.currentTimeMillis()));
        return request;
    }

    /**
     * A null or empty name yields an unsuccessful result with no exception and no ping time. An
     * unknown host yields a result carrying a DeviceException. Socket creation errors are thrown
     * as DeviceException. Errors while pinging are recorded on the result. The socket is closed in
     * every case that reaches ping; a close failure throws, and the result is dropped. The
     * sequence number is always 0.
     */
    public static final PingRequestResult pingHost(String hostName, long timeout, int processID, int packetSize) throws DeviceException
    {
        PingRequestResult request = new PingRequestResult();

        if (hostName == null || hostName.length() == 0)
        {
            request.setSuccess(false);
            return request;
        }
        
        InetAddress host;

        RawSocket socket;

        try
        {
            host = InetAddress.getByName(hostName);
            synchronized (RAW_SOCKET_CREATION_MUTEX)
            {
                // The address type picks both the socket family and the protocol, and must agree
                // with createICMPEchoRequest, which picks the packet class by the same test.
                if (host instanceof Inet6Address)
                {
                    socket = createSocket(RawSocket.PF_INET6, ICMPV6_PROTOCOL, timeout);
                }
                else
                {
                    socket = createSocket(RawSocket.PF_INET, ICMP_PROTOCOL, timeout);
                }
            }

        }
        catch (java.net.UnknownHostException ex)
        {
            request.setPingTime(new Date(System.currentTimeMillis()));
            request.setSuccess(false);
            request.setException(new DeviceException(Cres.get().getString("unknownHost") + hostName, ex));

            return request;
        }
        catch (Exception ex)
        {
            throw new DeviceException("Error creating icmp raw socket: " + ex.getMessage(), ex);
        }

        Log.DEVICE.debug("Pinging " + hostName);

        try
        {
            request = ping(socket, host, processID, 0, timeout, packetSize);
        }
        catch (Exception ex)
        {
            // Here request is still the object created at the start, so the exception is recorded
            // on it.
            request.setPingTime(new Date(System.currentTimeMillis()));
            request.setSuccess(false);
            request.setException(ex);
        }

        try
        {
            socket.close();
        }
        catch (Exception ex)
        {
            throw new DeviceException("Error closing raw socket: " + ex.getMessage(), ex);
        }
        return request;
    }



    /**
     * requests must be non-empty; an empty list makes the loss division throw ArithmeticException.
     * The average is the integer mean of successful times only and stays unset when none
     * succeeded. Loss is an integer percent: 7 successes out of 10 gives 300 / 10 = 30.
     */
    public static PingInfo handlePingRequests(List<PingRequestResult> requests, int offlineCriterion)
    {
        PingInfo pi = new PingInfo();

        pi.setPingRequests(requests);

        int succeeded = 0;
        int averageTime = 0;
        for (PingRequestResult pr : requests)
        {
            if (pr.isSuccess())
            {
                succeeded++;
                averageTime += pr.getTime();
            }
        }
        if (succeeded > 0)
        {
            pi.setAverageTime(averageTime / succeeded);
        }
        pi.setPacketLoss((100 * (requests.size() - succeeded)) / requests.size());
        
        // Last time is taken only from the newest entry, and only if that entry succeeded.
        PingRequestResult pr = requests.get(requests.size()-1);
        
        if (pr.isSuccess())
        {
            pi.setLastTime(pr.getTime());
        }
        
        boolean success = false;

        // The host counts as reachable if any of the last offlineCriterion results succeeded: with
        // 100 results and a criterion of 5, indices 99 down to 95 are checked. A larger criterion
        // checks the whole list; 0 or a negative value checks nothing and gives false.
        for (int i = requests.size() - 1; i>=Math.max(0, requests.size()-offlineCriterion); i--)
        {
            success |= requests.get(i).isSuccess();
        }

        pi.setSuccessful(success);
        return pi;
    }

    public static final String  ENABLED_FIELD           = "enabled";
    public static final String  VF_PING_SETTINGS_PACKET_DATA_SIZE = "packetDataSize";
    public static final String  VF_PING_SETTINGS_REQUEST_COUNT    = "requestCount";
    public static final String  VF_PING_SETTINGS_TIMEOUT          = "timeout";
    public static final String PACKET_LOSS_FIELD    = "packetLoss";
    public static final String AVERAGE_TIME_FIELD   = "averageTime";
    public static final String LAST_TIME_FIELD      = "lastTime";
    public static final String VF_PING_OFFLINECRITERION = "offlineCriterion";

    /**
     * These non-final statics are read by the static blocks below. Statics initialize in textual
     * order, so these must stay above those blocks, or the blocks would see 0.
     */
    public static int DEFAULT_PING_TIMEOUT = 5000;
    public static int DEFAULT_PACKET_SIZE = 64;
    public static int DEFAULT_OFFLINE_CRITERION = 5;
    public static int MIN_TIMEOUT_MILLIS = 1;
    public static int DEFAULT_REQUEST_NUMBER = 100;

    public static TableFormat VFT_PING_SETTINGS_SHORT   = new TableFormat(1, 1);
    static
    {
        // Packet data size: int, default 64, valid from 32 to 256.
        final FieldFormat dataSizeF = FieldFormat.create("<" + VF_PING_SETTINGS_PACKET_DATA_SIZE + "><I><A=" + DEFAULT_PACKET_SIZE + "><D=" + Lsres.get().getString("pingPacketDataSize")+"><V=<L=32 256>>");
        VFT_PING_SETTINGS_SHORT.addField(dataSizeF);
    }

    /**
     * The clone is taken after the block above has run, so it already contains packetDataSize;
     * enabled is then inserted at index 0 ahead of it.
     */
    public static TableFormat VFT_PING_SETTINGS   = VFT_PING_SETTINGS_SHORT.clone();
    static
    {
        final FieldFormat enabledField = FieldFormat.create("<" + ENABLED_FIELD + "><B><D=" + Cres.get().getString("enabled") + "><A=" + true + ">");
        VFT_PING_SETTINGS.addField(enabledField, 0);

        // Request count has a minimum of 1, the offline criterion a minimum of 2, and the timeout
        // is a long in milliseconds with a minimum of MIN_TIMEOUT_MILLIS, edited as a period.
        final FieldFormat requestField  = FieldFormat.create("<" + VF_PING_SETTINGS_REQUEST_COUNT + "><I><D=" + Lsres.get().getString("pingNumberOfRequests")  + "><A=" + DEFAULT_REQUEST_NUMBER + "><V=<L=1 " + Integer.MAX_VALUE + ">>");
        VFT_PING_SETTINGS.addField(requestField);

        final FieldFormat finalFailCriterion = FieldFormat.create("<"+ VF_PING_OFFLINECRITERION +"><I><A=" + DEFAULT_OFFLINE_CRITERION + "><D=" + Lsres.get().getString("pingOfflineCriterion") + "><V=<L=2 " + Integer.MAX_VALUE + ">>");
        VFT_PING_SETTINGS.addField(finalFailCriterion);

        FieldFormat timeoutMF = FieldFormat.create("<" + VF_PING_SETTINGS_TIMEOUT + "><L><A=" + DEFAULT_PING_TIMEOUT + "><D=" + Lsres.get().getString("pingTimeout") + "><V=<L=" + MIN_TIMEOUT_MILLIS + " " + Integer.MAX_VALUE + ">><E=" + "period" + "><O=" + LongFieldFormat.encodePeriodEditorOptions(0, 1) + ">");
        VFT_PING_SETTINGS.addField(timeoutMF);
        // Ties the enabled property of each of the four settings to the value of the enabled
        // field.
        VFT_PING_SETTINGS.addBinding(VF_PING_SETTINGS_REQUEST_COUNT + "#" + ENABLED_FIELD, "{" + ENABLED_FIELD + "}");
        VFT_PING_SETTINGS.addBinding(VF_PING_SETTINGS_TIMEOUT + "#" + ENABLED_FIELD, "{" + ENABLED_FIELD + "}");
        VFT_PING_SETTINGS.addBinding(VF_PING_SETTINGS_PACKET_DATA_SIZE + "#" + ENABLED_FIELD, "{" + ENABLED_FIELD + "}");
        VFT_PING_SETTINGS.addBinding(VF_PING_OFFLINECRITERION + "#" + ENABLED_FIELD, "{" + ENABLED_FIELD + "}");
    }

    /**
     * Result row: success flag, average round-trip time, loss percent as a float shown with a bar
     * editor, and last round-trip time.
     */
    public static TableFormat VFT_PING              = new TableFormat(1, 1);
    static
    {
        VFT_PING.addField(CommonFieldFormat.FF_SUCCESSFUL);

        final FieldFormat averageTimeField = FieldFormat.create("<" + AVERAGE_TIME_FIELD + "><I><D=" + Lsres.get().getString("pingAverageRoundTime")+"><F=RN>");
        VFT_PING.addField(averageTimeField);

        final FieldFormat packetLossField = FieldFormat.create("<" + PACKET_LOSS_FIELD + "><F><D=" + Lsres.get().getString("pingPacketLossPercents") + "><F=R><E=" + "bar" + ">");
        VFT_PING.addField(packetLossField);

        final FieldFormat lastTimeField = FieldFormat.create("<" + LAST_TIME_FIELD + "><I><D=" + Lsres.get().getString("pingLastTime") + "><F=RN>");
        VFT_PING.addField(lastTimeField);
        // When averageTime is non-null, the row is named with the localized labels, for example
        // average RTT 12 ms and packet loss 0%; otherwise it gets the localized failure text.
        VFT_PING.setNamingExpression(new Expression("{" + PingHelper.AVERAGE_TIME_FIELD + "} != null ? ('"
                                                    + Lsres.get().getString("pingAverageRTT") + ": ' + {"
                                                    + PingHelper.AVERAGE_TIME_FIELD + "} + ' "
                                                    + Lsres.get().getString("pingMilliseconds") + ", "
                                                    + Lsres.get().getString("pingPacketLoss") + ": ' + {"
                                                    + PingHelper.PACKET_LOSS_FIELD + "}+'%') : '"
                                                    + Lsres.get().getString("pingFailed") + "'"));
    }


    /**
     * A 5-word IP header length reserves 20 bytes, and the ICMP data length is dataSize minus the
     * combined header. The increment of sequenceNumber only changes the local copy. The nanoTime
     * stamp is written before computeSendChecksum so the checksum covers it; the checksum must be
     * computed last, because any later payload change would invalidate it.
     */
    public static ICMPv4PingerPacket createICMPEchoRequest(InetAddress host, RawSocket socket, int identifier, int sequenceNumber, int dataSize) throws IOException
    {
        final ICMPv4PingerPacket sendPacket;
        if (host instanceof Inet6Address)
        {
            sendPacket = new ICMPv6PingerPacket(1);
        }
        else
        {
            sendPacket = new ICMPv4PingerPacket(1);
        }

        byte[] sData = new byte[dataSize];
        sendPacket.setData(sData);
        sendPacket.setIPHeaderLength(5);
        sendPacket.setICMPDataByteLength(dataSize - sendPacket.getCombinedHeaderByteLength());
        sendPacket.setType(sendPacket.getRequestPacketType());
        sendPacket.setCode(0);
        sendPacket.setIdentifier(identifier);
        sendPacket.setSequenceNumber(sequenceNumber++);

        final int offset = getOffset(sendPacket);
        final int dataOffset = getDataOffset(sendPacket, offset);

        // Send timestamp goes into the payload for round-trip measurement
        OctetConverter.longToOctets(System.nanoTime(), sData, dataOffset);

        sendPacket.computeSendChecksum(host, socket);

        return sendPacket;
    }

    /**
     * Parser over the receive buffer with the same 20-byte IP header layout; its ICMP data length
     * is fixed at 56 bytes (8 * 7), whatever the request size.
     */
    public static ICMPEchoPacket getICMPReceivePacket( byte[] receiveBuffer )
    {
        final ICMPEchoPacket receivePacket;

        receivePacket = new ICMPEchoPacket( 1 );
        receivePacket.setData(receiveBuffer);
        receivePacket.setIPHeaderLength( 5 );
        receivePacket.setICMPDataByteLength( 8 * 7 );

        return( receivePacket );
    }

    /**
     * Reads into rBuf until a reply has the expected type and identifier; the sequence number is
     * not compared. Elapsed time is checked only after each read returns, so a blocking read
     * follows the socket's own receive timeout. With a 5000 ms timeout, a reply read after 5001 ms
     * returns null even if it matches.
     */
    public static ICMPEchoPacket receiveEchoReply(ICMPv4PingerPacket sendPacket, RawSocket socket, byte[] rBuf, int processID, long timeout) throws IOException
    {
        ICMPEchoPacket recvPacket = getICMPReceivePacket(rBuf);
        recvPacket.getData(rBuf);
        final long startTime = System.currentTimeMillis();

        for (;;)
        {
            sendPacket.receiveReply(socket, rBuf);
            if (timeout < System.currentTimeMillis() - startTime)
            {
                return null;
            }
            if (recvPacket.getType() != sendPacket.getReplyPacketType())
            {
                continue;
            }
            if (recvPacket.getIdentifier() != processID)
            {
                continue;
            }
            break;
        }
        return recvPacket;
    }

    /**
     * The IP header slot length, 20 for a header length of 5, is where the ICMP message begins in
     * both buffers.
     */
    public static int getOffset(ICMPEchoPacket sendPacket)
    {
        return sendPacket.getIPHeaderByteLength();
    }

    /**
     * The ICMP payload starts after the ICMP header: 20 + 8 = 28 for an echo packet.
     */
    public static int getDataOffset(ICMPEchoPacket sendPacket, int offset)
    {
        return offset + sendPacket.getICMPHeaderByteLength();
    }
}
