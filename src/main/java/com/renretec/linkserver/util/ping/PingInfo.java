/*
 * Plain holder of a ping series' outcome: the list of individual PingRequestResult objects plus
 * summary figures set by whoever fills it. No calculation happens here, and the setters store
 * values as given without checks. The Integer times allow null to mean that no reply succeeded.
 * packetLoss is a primitive float, so it reads 0 until set.
 */
package com.renretec.linkserver.util.ping;

import java.util.List;

/**
 * Summary of a series of ping requests, read into a PingHelper.VFT_PING table: its properties are
 * named like that format's fields. The times are null when no request of the series succeeded.
 */
public class PingInfo
{
    /**
     * The list passed to the setter is kept as it is, not copied, so later changes to it show
     * here.
     */
    private List<PingRequestResult> pingRequests;
    private boolean                 successful;
    private Integer                 averageTime;
    /**
     * Example: 4 requests with 1 unanswered is stored as 25.0.
     */
    private float                   packetLoss;
    private Integer                 lastTime;

    public List<PingRequestResult> getPingRequests()
    {
        return pingRequests;
    }

    public void setPingRequests(List<PingRequestResult> pingRequests)
    {
        this.pingRequests = pingRequests;
    }

    public boolean isSuccessful()
    {
        return successful;
    }

    public void setSuccessful(boolean successful)
    {
        this.successful = successful;
    }

    /**
     * Average round-trip time of the successful requests in milliseconds.
     */
    public Integer getAverageTime()
    {
        return averageTime;
    }

    public void setAverageTime(Integer averageTime)
    {
        this.averageTime = averageTime;
    }

    /**
     * Percentage of requests that got no reply.
     */
    public float getPacketLoss()
    {
        return packetLoss;
    }

    public void setPacketLoss(float packetLoss)
    {
        this.packetLoss = packetLoss;
    }

    /**
     * Round-trip time of the last request in milliseconds, if it succeeded.
     */
    public Integer getLastTime()
    {
        return lastTime;
    }

    public void setLastTime(Integer lastTime)
    {
        this.lastTime = lastTime;
    }
}
