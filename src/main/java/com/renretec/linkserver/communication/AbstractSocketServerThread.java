/*
 * Provides the shared base for threads that listen on one TCP port: it keeps the port, logger and
 * display name, plus a server socket that a subclass creates and hands over through
 * setServerSocket. bind() binds that stored socket, so it must run after the socket is set and
 * before the subclass starts accepting. shutdown() closes the socket so that a thread blocked in
 * accept() wakes with an exception, and reportError() logs a failure and then pauses the calling
 * thread before its loop retries.
 */
package com.renretec.linkserver.communication;

import com.renretec.aggregate.common.util.AggreGateServerThread;
import com.renretec.aggregate.common.util.AggreGateThread;
import com.renretec.linkserver.Server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.apache.log4j.Logger;

public abstract class AbstractSocketServerThread<T extends AggreGateThread> extends AggreGateServerThread<T>
{

    private static final long RECOVERY_DURATION = 5000; // In case of error wait
                                                        // 5 seconds before
                                                        // recovering
    private final int port;
    private final Logger logger;
    private final String objectName;
    private ServerSocket serverSocket;

    public AbstractSocketServerThread(int port, Logger logger, String objectName)
    {
        this.port = port;
        this.logger = logger;
        this.objectName = objectName;
        setName("Server for " + objectName + " (port " + port + ")");
    }

    public void bind() throws IOException
    {
        // An empty configured server IP gives a null address, which InetSocketAddress treats as
        // the wildcard, so the port is bound on every local interface; otherwise the configured
        // host is resolved and only that address is used.
        InetSocketAddress address = new InetSocketAddress(Server.getConfig().getServerIp().length() > 0 ? InetAddress.getByName(Server.getConfig().getServerIp())
                : null, port);

        logger.info("Starting to listen " + objectName + " on " + address);
        serverSocket.bind(address);
    }

    @Override
    public void shutdown()
    {
        super.shutdown();

        // Closing communcation port to exit from accept()
        if (serverSocket != null)
            try
            {
                serverSocket.close();
            } catch (IOException ex)
            {
                logger.info("Error closing " + objectName + " listening socket", ex);
            }
    }

    protected void reportError(Exception ex)
    {
        logger.warn("Error in " + objectName + " controller: ", ex);
        try
        {
            // sleep is static and pauses whichever thread calls this, normally the listener's own
            // run loop, so repeated failures are retried only every RECOVERY_DURATION ms rather
            // than in a tight loop.
            Thread.currentThread().sleep(RECOVERY_DURATION);
        } catch (InterruptedException e)
        {
            // The sleep clears the interrupt flag, so interrupting this thread sets it again and
            // lets the run loop's isInterrupted() check end the thread.
            interrupt();
        }
    }

    protected void setServerSocket(ServerSocket serverSocket)
    {
        this.serverSocket = serverSocket;
    }

    protected int getPort()
    {
        return port;
    }

    protected Logger getLogger()
    {
        return logger;
    }

    protected String getObjectName()
    {
        return objectName;
    }

    protected ServerSocket getServerSocket()
    {
        return serverSocket;
    }
}
