package com.renretec.linkserver.util.ping;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renretec.aggregate.common.device.DeviceException;

import java.io.IOException;

import org.junit.Assume;
import org.junit.Test;

/**
 * Pings this machine through a raw ICMP socket. Opening one needs root (or CAP_NET_RAW); without
 * that right the test is skipped.
 */
public class TestPingHelper
{
    @Test
    public void testPingLoopbackGetsReply() throws Exception
    {
        PingRequestResult result;
        try
        {
            result = PingHelper.pingHost("127.0.0.1", 5000, PingHelper.getNewProcessID(), PingHelper.DEFAULT_PACKET_SIZE);
        }
        catch (DeviceException ex)
        {
            Assume.assumeFalse("Raw sockets cannot be opened here: " + ex.getMessage(), ex.getCause() instanceof IOException);
            throw ex;
        }

        assertNull(result.getException());
        assertTrue(result.toString(), result.isSuccess());
        assertTrue(result.toString(), result.getTime() >= 0 && result.getTime() < 5000);
    }
}
