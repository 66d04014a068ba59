/*
 * Runs UDP-based or ICMP-based traceroutes over raw sockets, building each probe packet by hand,
 * including its IPv4 header. udpTraceroute and icmpTraceroute loop over TTL values starting at 1
 * and send packetsOnHop probes per TTL through sendUdpPing or sendICMPPing. They wait for each
 * answer with receiveTracerouteReply and collect the results per hop in insertion order. The
 * compose methods fill a 2000-byte buffer with header fields, a marker byte and a 3-byte sequence
 * number, then compute checksums, and the send methods write the first 64 bytes with IP header
 * inclusion switched on. The only shared state is the static random generator used to pick
 * destination ports.
 */
package com.renretec.linkserver.util.ping;

import com.savarese.rocksaw.net.RawSocket;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.savarese.vserv.tcpip.ICMPEchoPacket;
import org.savarese.vserv.tcpip.OctetConverter;
import org.savarese.vserv.tcpip.UDPPacket;

/**
 * <p>Title: TracerouteHelper class.</p>
 * <p/>
 * <p>Description: class for traceroute operations. This is a helper class. </p>
 * <p/>
 */
public class TracerouteHelper {

    /** This port is used as destination port in UDP probe packets */
    private static final int PROBE_PORT = 61874;
    /** Type of ICMP response packet for INTERNAL USE ONLY */
    private static final int REQUEST_TYPE = 250;
    /** Size of buffer for incoming or outgoing data */
    public static final int MAX_BUF_SIZE = 2000;
    /** Size (in bytes) of UDP probe packet */
    private static final int PROBE_PACKET_LENGTH = 64;
    /** Size (in bytes) of IP data payload in UDP probe packet */
    private static final int PROBE_UDP_PAYLOAD_LENGTH = 36;
    /** Size (in bytes) of UDP packet (header + data) */
    private static final int PROBE_UDP_PACKET_LENGTH = 44;
    /** Type of ICMP responses for TYPE_DESTINATION_UNREACHABLE responses */
    public static final int TYPE_DESTINATION_UNREACHABLE = 3;
    /** Type of ICMP responses for TYPE_TIME_EXCEEDED responses */
    public static final int TYPE_TIME_EXCEEDED = 11;
    /** Code of ICMP packets used by hosts to indicate that a higher-level protocol is not active (CODE_PORT_UNREACHABLE == 3) */
    public static final int CODE_PORT_UNREACHABLE = 3;
    /** Random number generator */
    private static final Random RANDOM_GENERATOR = new Random();

    /**
     * Gets local host address.
     *
     * @return
     * @throws UnknownHostException
     */
    public static InetAddress getLocalHostAddress() throws UnknownHostException {
        // Delegates to InetAddress.getLocalHost, which throws UnknownHostException when the local
        // host name cannot be resolved; the exception is passed on to the caller.
        InetAddress localAddress = null;
        localAddress = InetAddress.getLocalHost();

        return localAddress;
    }

    /**
     * Creates raw socket.
     *
     * @return created socket
     */
    public static RawSocket createRawSocket(long timeout, int protocol) throws IllegalStateException, IOException {
        RawSocket socket = null;
        // Delegates to PingHelper.createSocket with the IPv4 protocol family, so callers choose
        // only the protocol (the UDP or ICMP constant from PingHelper) and the timeout.
        socket = PingHelper.createSocket(RawSocket.PF_INET, protocol, timeout);
        return socket;
    }

    /**
     * Closes a raw socket, ignoring any error raised while closing.
     */
    private static void closeQuietly(RawSocket socket) {
        try {
            // Called from finally blocks, so swallowing the IOException keeps a failing close from
            // replacing the traceroute result being returned or an exception already in flight.
            socket.close();
        } catch (IOException e) {
            // nothing more can be done with the socket
        }
    }

    /**
     * @param destination
     * @param source
     * @param identifier
     * @param timeout
     * @param packetsOnHop
     * @param maxTtl
     * @return
     */
    public static Map<Integer, TracerouteRequestResult[]> udpTraceroute(InetAddress destination, InetAddress source, int identifier, long timeout, int packetsOnHop, int maxTtl) {
        RawSocket socketWrite;
        RawSocket socketRead;
        // Set once a probe is answered with port unreachable; it only stops the outer loop, so the
        // remaining probes for the current hop are still sent.
        boolean hitDestination = false;
        Map<Integer, TracerouteRequestResult[]> results = new LinkedHashMap<Integer, TracerouteRequestResult[]>();
        try {
            // UDP probes go out on one socket while replies, which come back as ICMP, are read on
            // a second; if either socket cannot be created, the method fails with
            // IllegalStateException before any probe is sent.
            socketWrite = createRawSocket(timeout, PingHelper.UDP_PROTOCOL);
            socketRead = createRawSocket(timeout, PingHelper.ICMP_PROTOCOL);
            socketRead.write(destination, new byte[1]);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to prepare sockets for tracert: " + e.getMessage(), e);
        }
        int hop = 1;
        try {
        // TTL runs from 1 up to maxTtl - 1 because the bound is exclusive: for example, maxTtl 30
        // probes hops 1 to 29. Each hop gets a fresh array of packetsOnHop slots keyed by its TTL.
        for (; hop < maxTtl && !hitDestination; hop++) {
            results.put(hop, new TracerouteRequestResult[packetsOnHop]);
            for (int p = 0; p < packetsOnHop; p++) {
                TracerouteRequestResult res;
                try {
                    // The hop number is passed both as the TTL and as the sequence written into
                    // the probe payload.
                    sendUdpPing(socketWrite, hop, destination, source, hop, identifier);
                    res = receiveTracerouteReply(socketRead, identifier, timeout);
                } catch (Exception e) {
                    // A send or receive failure is stored as an error result in the probe's slot
                    // rather than ending the trace; the continue also skips the interrupt check
                    // below.
                    res = new TracerouteRequestResult();
                    res.setError(e.getMessage());
                    results.get(hop)[p] = res;
                    continue;
                }
                results.get(hop)[p] = res;
                // Port unreachable means the probe reached the target host itself. Any other
                // unreachable code ends the whole trace, but only when it arrives on the probe
                // with index 2 (the third of the hop), so with fewer than three probes per hop it
                // never ends the trace this way.
                if (res.getType() == TYPE_DESTINATION_UNREACHABLE) {
                    if (res.getCode() == CODE_PORT_UNREACHABLE) {
                        hitDestination = true;
                        continue;
                    } else if (p == 2) {
                        return results;
                    }
                }
                // Checks the interrupt flag without clearing it and returns the hops gathered so
                // far, so interrupting the caller's thread stops the trace after the current
                // probe.
                if (Thread.currentThread().isInterrupted()) {
                    return results;
                }
            }
        }
        return results;
        } finally {
            // Both sockets are closed on every exit path, including the early returns inside the
            // loop.
            closeQuietly(socketWrite);
            closeQuietly(socketRead);
        }
    }

    /**
     * Runs the same hop-by-hop loop as udpTraceroute, but the probes are ICMP echo requests and
     * one ICMP socket both sends and receives. An echo reply (type 0) marks the destination as
     * reached, which ends the trace after the current hop. A destination unreachable reply ends it
     * at once, but only on the probe with index 2. Failed probes hold an error result in their
     * slot.
     */
    public static Map<Integer, TracerouteRequestResult[]> icmpTraceroute(InetAddress destination, InetAddress source, int identifier, long timeout, int packetsOnHop, int maxTtl) {
        RawSocket socket;
        boolean hitDestination = false;
        Map<Integer, TracerouteRequestResult[]> results = new LinkedHashMap<Integer, TracerouteRequestResult[]>();
        try {
            socket = createRawSocket(timeout, PingHelper.ICMP_PROTOCOL);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to prepare sockets for tracert: " + e.getMessage(), e);
        }
        int hop = 1;
        try {
        for (; hop < maxTtl && !hitDestination; hop++) {
            results.put(hop, new TracerouteRequestResult[packetsOnHop]);
            for (int p = 0; p < packetsOnHop; p++) {
                TracerouteRequestResult res;
                try {
                    sendICMPPing(socket, hop, destination, source, hop, identifier);
                    res = receiveTracerouteReply(socket, identifier, timeout);
                } catch (Exception e) {
                    res = new TracerouteRequestResult();
                    res.setError(e.getMessage());
                    results.get(hop)[p] = res;
                    continue;
                }
                results.get(hop)[p] = res;
                if (res.getType() == TYPE_DESTINATION_UNREACHABLE) {
                    if (p == 2) {
                        return results;
                    }
                } else if (res.getType() == 0) {
                    // Echo reply: destination reached
                    hitDestination = true;
                }

                if (Thread.currentThread().isInterrupted()) {
                    return results;
                }
            }
        }
        return results;
        } finally {
            // Closed on every exit path, including the early returns inside the loop.
            closeQuietly(socket);
        }
    }

    /**
     * Waits for response on a traceroute probe
     *
     * @param socket
     * @param identifier
     * @param timeout
     * @return
     * @throws IOException
     */
    public static TracerouteRequestResult receiveTracerouteReply(RawSocket socket, int identifier, long timeout) throws IOException {
        byte[] receivePacket;
        int inID;
        ICMPEchoPacket pInResponse;
        TracerouteRequestResult res;
        long millis;
        // A fresh 2000-byte buffer is used for each call; pInResponse is obtained from PingHelper
        // for this buffer, and the reply's ICMP type, code and identifier are read through it
        // after each read.
        receivePacket = new byte[MAX_BUF_SIZE];
        pInResponse = PingHelper.getICMPReceivePacket(receivePacket);
        pInResponse.getData(receivePacket);
        // The start time is taken once, so the timeout covers all reads together, including
        // replies that are read and skipped.
        long start = System.currentTimeMillis();
        byte[] address = new byte[4];
        do {
            // The sender's address is written into the address array on each read and is kept in
            // the result that gets returned.
            socket.read(receivePacket, address);
            millis = System.currentTimeMillis() - start;
            // Elapsed time is checked only after a read returns, so a late packet is still read
            // before being turned into a Timeout result with type and code set to -1.
            if (timeout >= millis) {
                // Builds a 16-bit big-endian value from bytes 32 and 33 to compare with the probe
                // identifier; for example, 0x12 and 0x34 give 0x1234 (4660).
                inID = (((receivePacket[32] & 0xFF) << 8) + (receivePacket[33] & 0xFF));
            } else {
                res = new TracerouteRequestResult();
                res.setError("Timeout");
                res.setTime(millis);
                res.setType(-1);
                res.setCode(-1);
                return res;
            }
        } while ((pInResponse.getType() != 0 || pInResponse.getIdentifier() != identifier) && inID != identifier);

        // The reported time is counted in milliseconds from the first read, not from when the
        // probe was sent.
        res = new TracerouteRequestResult();
        res.setAddress(address);
        res.setCode(pInResponse.getCode());
        res.setType(pInResponse.getType());
        res.setTime(millis);
        return res;
    }

    /**
     * Builds an ICMP echo probe with the given TTL and writes its first 64 bytes. IP header
     * inclusion is switched on because the buffer already carries a full IPv4 header with its own
     * TTL, addresses and checksum.
     */
    public static void sendICMPPing(RawSocket socket, int probeTtl, InetAddress dstAddr, InetAddress srcAddr, int sequence, int identifier) throws IllegalArgumentException, InterruptedIOException, IOException {
        byte[] packetData = composeICMPTracertPacket(true, srcAddr, dstAddr, probeTtl, sequence, identifier);
        socket.setIPHeaderInclude(true);
        socket.write(dstAddr, packetData, 0, TracerouteHelper.PROBE_PACKET_LENGTH);
    }

    /**
     * Creates icmp packet
     *
     * @param randomDstPort
     * @param srcAddr
     * @param dstAddr
     * @param probeTtl
     * @param sequence
     * @param identifier
     * @return
     */
    public static byte[] composeICMPTracertPacket(boolean randomDstPort, InetAddress srcAddr, InetAddress dstAddr, int probeTtl, int sequence, int identifier) {
        // Offset 28 lies past a 20-byte IPv4 header (header length 5 words) and the 8-byte echo
        // header, so the marker and sequence go at the start of the ICMP data.
        final int EXTENDED_BAS_HEADER_OFFSET = 28;

        byte[] icmpData = new byte[MAX_BUF_SIZE];

        // The packet is created for a 20-byte IP header and bound to icmpData, which is the array
        // returned at the end.
        ICMPEchoPacket icmpOut = new ICMPEchoPacket(20);
        icmpOut.setData(icmpData);

        icmpOut.setIPVersion(4);
        icmpOut.setProtocol(PingHelper.ICMP_PROTOCOL);

        icmpOut.setIPHeaderLength(5);
        icmpOut.setIPPacketLength(PROBE_PACKET_LENGTH);

        icmpOut.setICMPDataByteLength(PROBE_UDP_PAYLOAD_LENGTH);
        icmpOut.setIPPacketLength(PROBE_UDP_PACKET_LENGTH);

        // Type 8 with code 0 is an ICMP echo request; the identifier is set both in the ICMP
        // header and in the IP identification field.
        icmpOut.setType(8);
        icmpOut.setCode(0);
        icmpOut.setIdentifier(identifier);

        icmpOut.setIdentification(identifier);

        int dstPort;
        if (randomDstPort) {
            do {
                dstPort = RANDOM_GENERATOR.nextInt(35534) + 30000;
            } while (dstPort == PROBE_PORT);
        } else {
            dstPort = PROBE_PORT;
        }

        int offset = EXTENDED_BAS_HEADER_OFFSET;
        // The payload starts with the marker byte 0xFA (250, the same value as REQUEST_TYPE),
        // followed by the sequence in three big-endian bytes. For example, sequence 5 gives 00 00
        // 05 and sequence 70000 gives 01 11 70.
        icmpData[offset] = (byte) 0xFA;

        offset++;
        icmpData[offset] = (byte) (0xFF & (sequence >>> 16));
        icmpData[offset + 1] = (byte) (0xFF & (sequence >>> 8));
        icmpData[offset + 2] = (byte) (0xFF & sequence);
        offset += 3;

        // Both addresses are turned into 32-bit words from their first four octets, matching the
        // IPv4 header built here.
        final int srcIP = OctetConverter.octetsToInt(srcAddr.getAddress(), 0);
        final int dstIP = OctetConverter.octetsToInt(dstAddr.getAddress(), 0);

        icmpOut.setSourceAsWord(srcIP);
        icmpOut.setDestinationAsWord(dstIP);

        // The TTL sets how many routers the probe can pass before one of them answers with time
        // exceeded instead of forwarding it.
        icmpOut.setTTL(probeTtl);

        // Checksums are computed last because they cover the header fields and data written above;
        // changing any field afterwards would leave them stale.
        icmpOut.computeICMPChecksum();
        icmpOut.computeIPChecksum();
        return icmpData;

    }

    /**
     * Creates UDP tracert packet
     *
     * @param randomDstPort
     * @param srcAddr
     * @param dstAddr
     * @param probeTtl
     * @param sequence
     * @param identifier
     * @return
     */
    public static byte[] composeUdpTracertPacket(boolean randomDstPort, InetAddress srcAddr, InetAddress dstAddr, int probeTtl, int sequence, int identifier) {
        final int EXTENDED_BAS_HEADER_OFFSET = 28;

        byte[] udpData = new byte[MAX_BUF_SIZE];

        UDPPacket udpOut = new UDPPacket(20);
        udpOut.setData(udpData);

        udpOut.setIPVersion(4);
        udpOut.setProtocol(PingHelper.UDP_PROTOCOL);

        udpOut.setIPHeaderLength(5);
        // The sizes add up as a 20-byte IP header plus a 44-byte UDP packet (an 8-byte header plus
        // 36 bytes of data), giving the 64 bytes that sendUdpPing writes.
        udpOut.setIPPacketLength(PROBE_PACKET_LENGTH);

        udpOut.setUDPDataByteLength(PROBE_UDP_PAYLOAD_LENGTH);
        udpOut.setUDPPacketLength(PROBE_UDP_PACKET_LENGTH);

        udpOut.setIdentification(identifier);

        int dstPort;
        // The destination port is drawn from 30000 to 65533 (nextInt(35534) yields 0 to 35533) and
        // redrawn if it equals PROBE_PORT, which serves as the source port instead.
        if (randomDstPort) {
            do {
                dstPort = RANDOM_GENERATOR.nextInt(35534) + 30000;
            } while (dstPort == PROBE_PORT);
        } else {
            dstPort = PROBE_PORT;
        }

        // Offset 28 skips the 20-byte IP header and the 8-byte UDP header, so the marker and
        // sequence sit at the start of the UDP data.
        int offset = EXTENDED_BAS_HEADER_OFFSET;
        udpData[offset] = (byte) 0xFA;

        offset++;
        udpData[offset] = (byte) (0xFF & (sequence >>> 16));
        udpData[offset + 1] = (byte) (0xFF & (sequence >>> 8));
        udpData[offset + 2] = (byte) (0xFF & sequence);
        offset += 3;

        final int srcIP = OctetConverter.octetsToInt(srcAddr.getAddress(), 0);
        final int dstIP = OctetConverter.octetsToInt(dstAddr.getAddress(), 0);

        udpOut.setSourceAsWord(srcIP);
        udpOut.setDestinationAsWord(dstIP);

        udpOut.setTTL(probeTtl);

        udpOut.setDestinationPort(dstPort);
        udpOut.setSourcePort(PROBE_PORT);

        // The UDP checksum is computed before the IP checksum, and both come after every field and
        // the payload are in place.
        udpOut.computeUDPChecksum();
        udpOut.computeIPChecksum();
        return udpData;
    }

    /**
     * Sends a special UDP packet containing unused destination ports to be catched by local system
     *
     * @param socket
     * @param probeTtl
     * @param dstAddr
     * @param srcAddr
     * @param sequence
     * @param identifier
     * @throws IllegalArgumentException
     * @throws IOException
     */
    public static void sendUdpPing(RawSocket socket, int probeTtl, InetAddress dstAddr, InetAddress srcAddr, int sequence, int identifier) throws IllegalArgumentException, InterruptedIOException, IOException {
        // Because randomDstPort is true, each probe gets a newly drawn destination port.
        byte[] udpData = composeUdpTracertPacket(true, srcAddr, dstAddr, probeTtl, sequence, identifier);
        socket.setIPHeaderInclude(true);
        socket.write(dstAddr, udpData, 0, PROBE_PACKET_LENGTH);
    }


}
