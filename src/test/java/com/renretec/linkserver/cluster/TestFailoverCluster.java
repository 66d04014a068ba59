/*
 * Runs three cycles of a master and a failover node against the same cluster store. Each cycle
 * checks three things: a failover connect() does not finish while the master beats, it does finish
 * within twice PERIOD after the master thread is interrupted, and the failover's run() loop then
 * does not call its restarter within PERIOD. Latches signal connect success and restarter calls,
 * and a Holder passes errors back from the connector thread.
 */
package com.renretec.linkserver.cluster;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.util.Holder;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TestFailoverCluster extends ServerTestCase
{
    private static final int PERIOD = 5000;
    
    public TestFailoverCluster()
    {
        super(SetupType.NORMAL);
    }
    
    public void testFailover() throws Exception
    {
        // Detection time equals PERIOD, so the 5000 ms waits below line up with how long silence
        // must last.
        Server.getConfig().setClusterFailureDetectionTime(PERIOD);
        
        cycleFailoverNodes();
        cycleFailoverNodes();
        cycleFailoverNodes();
    }

    private void cycleFailoverNodes() throws AggreGateException, Exception, InterruptedException 
    {
        Log.TEST.info("Performing failover nodes test cycle");
        
        ClusterMasterController master = new ClusterMasterController();
        
        if (!master.connect())
        {
            fail("Master node failed to connect to the cluster");
        }
        
        master.start();
        
        final Holder<Exception> error = new Holder<Exception>();
        
        CountDownLatch failoverConnectionLatch = new CountDownLatch(1);

        CountDownLatch failoverRestartLatch = new CountDownLatch(1);
        
        Runnable restarter = new Runnable()
        {
            @Override
            public void run() 
            {
                failoverRestartLatch.countDown();
            }
        };
        
        final ClusterFailoverController failover = new ClusterFailoverController(restarter);
        
        Thread failoverConnector = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    if (!failover.connect())
                    {
                        error.put(new Exception("Failover node failed to connect to the cluster"));

                        return;
                    }

                    failoverConnectionLatch.countDown();
                }
                catch (Exception ex)
                {
                    error.put(ex);
                }
            }
        };
        
        failoverConnector.start();
        
        // Only an error already stored at this instant is seen; later checks follow each wait.
        if (error.get() != null)
        {
            throw (Exception) error.get();
        }
        
        if (failoverConnectionLatch.await(PERIOD, TimeUnit.MILLISECONDS))
        {
            fail("Failover has connected successfully despite master is running");
        }
        
        // Interrupting the master ends its run() loop, so its counter stops changing.
        master.interrupt();
        
        if (error.get() != null)
        {
            throw (Exception) error.get();
        }
        
        // The failover needs 5000 ms of silence checked on 2000 ms ticks, so it should connect
        // after about 6000 ms, within the 10000 ms wait.
        if (!failoverConnectionLatch.await(PERIOD * 2, TimeUnit.MILLISECONDS))
        {
            fail("Failover did not connect dispite master was stopped");
        }
        
        if (error.get() != null)
        {
            throw (Exception) error.get();
        }
        
        failover.start();
        
        if (failoverRestartLatch.await(PERIOD, TimeUnit.MILLISECONDS))
        {
            fail("Failover node was restarted while master is not running");
        }
        
        // Ends the failover's run() loop before the next cycle creates new nodes.
        failover.interrupt();
    }
}
