/*
 * Mutable record of one echo request, filled through setters. Only success, time and exception
 * have getters; ttl, bytesCount and pingTime are seen only through toString. All numeric fields
 * read 0 until set.
 */
package com.renretec.linkserver.util.ping;

import java.util.Date;

/**
 * Result of one ICMP echo request: whether a reply came, its round-trip time in milliseconds, TTL
 * and size, when it was made, and the error that stopped it, if any.
 */
public class PingRequestResult
{
    private boolean   success;
    private int       time;
    private int       ttl;
    private int       bytesCount;
    private Date      pingTime;
    private Exception exception;

    public boolean isSuccess()
    {
        return success;
    }

    public void setSuccess(boolean success)
    {
        this.success = success;
    }

    /**
     * Round-trip time in milliseconds.
     */
    public int getTime()
    {
        return time;
    }

    public void setTime(int time)
    {
        this.time = time;
    }

    public void setTtl(int ttl)
    {
        this.ttl = ttl;
    }

    /**
     * Number of ICMP data bytes sent.
     */
    public void setBytesCount(int bytesCount)
    {
        this.bytesCount = bytesCount;
    }

    public void setPingTime(Date pingTime)
    {
        this.pingTime = pingTime;
    }

    /**
     * The error that kept the request from completing, or null.
     */
    public Exception getException()
    {
        return exception;
    }

    public void setException(Exception exception)
    {
        this.exception = exception;
    }

    @Override
    public String toString()
    {
        // Example: a success with 32 bytes, time 5 and TTL 64 reads "reply from request at
        // <pingTime>: 32 bytes, time 5 ms, TTL 64". A failure reads "no reply", followed by the
        // exception message when one is set.
        return success ? "reply from request at " + pingTime + ": " + bytesCount + " bytes, time " + time + " ms, TTL " + ttl : "no reply" + (exception != null ? ": " + exception.getMessage() : "");
    }
}
