/*
 * Holds one traceroute probe's outcome, set field by field and turned into a one-line display text
 * by toString. The address is copied when set, so later changes to the caller's array do not alter
 * the stored value.
 */
package com.renretec.linkserver.util.ping;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * Result of one traceroute probe: the ICMP type and code of the reply (-1 for none), the address
 * that answered, the time waited in milliseconds, and an error text when the probe failed.
 */
public class TracerouteRequestResult
{
    private int    type;
    private int    code;
    private long   time;
    private byte[] address;
    private String error;

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public int getCode()
    {
        return code;
    }

    public void setCode(int code)
    {
        this.code = code;
    }

    public void setTime(long time)
    {
        this.time = time;
    }

    /**
     * Raw address of the host that answered the probe.
     */
    public void setAddress(byte[] address)
    {
        // A null address stays null and is shown as "?".
        this.address = address != null ? Arrays.copyOf(address, address.length) : null;
    }

    public void setError(String error)
    {
        this.error = error;
    }

    @Override
    public String toString()
    {
        // An error text wins over every other field.
        if (error != null)
        {
            return error;
        }
        String host;
        try
        {
            host = address != null ? InetAddress.getByAddress(address).getHostAddress() : "?";
        }
        catch (UnknownHostException ex)
        {
            host = "?";
        }
        return host + " (type " + type + ", code " + code + ") " + time + " ms";
    }
}
