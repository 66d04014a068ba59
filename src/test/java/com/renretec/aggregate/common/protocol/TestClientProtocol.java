/*
 * Serves a two-context tree over a loopback socket, with one client controller on a server thread.
 * The test thread drives it with raw commands and reads the replies with a command reader. After
 * the client socket is closed, the test waits up to 5 s for the server thread and stops the
 * executor in any case.
 */
package com.renretec.aggregate.common.protocol;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;

import com.renretec.aggregate.common.context.CallerData;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.context.TestContexts.TestContext;
import com.renretec.aggregate.common.context.UncheckedCallerController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.util.BlockingChannel;

public class TestClientProtocol
{
	@Test
	public void testCommandsAnsweredOverLoopback() throws Exception
	{
		TestContext root = new TestContext("");
		root.addChild(new TestContext("dev1"));
		final DefaultContextManager<Context> manager = new DefaultContextManager<Context>(root, false);
		final ExecutorService executor = Executors.newCachedThreadPool();
		
		// Port 0 takes a free port, read back with getLocalPort; a backlog of 1 is enough for the
		// one client.
		try (final ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			Thread server = new Thread()
			{
				@Override
				public void run()
				{
					try (Socket socket = serverSocket.accept())
					{
						DefaultClientController<CallerData> controller = new DefaultClientController<CallerData>(new BlockingChannel(socket), manager, executor, 100);
						controller.setCallerController(new UncheckedCallerController());
						// Each run call serves incoming traffic, and the loop continues until run
						// returns false; only then is the controller shut down.
						while (controller.run())
						{
						}
						controller.shutdown();
					}
					catch (Exception ex)
					{
						throw new IllegalStateException(ex);
					}
				}
			};
			server.start();
			
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), serverSocket.getLocalPort()))
			{
				BlockingChannel channel = new BlockingChannel(socket);
				AggreGateCommandReader reader = new AggreGateCommandReader(channel);
				
				// Before the start message an operation gets D; after it, the same kind of
				// operation gets A.
				AggreGateCommandUtils.getVariableOperation("dev1", "label").send(channel);
				assertEquals("An operation before the start message was served", "D", reader.readCommand().getReplyCode());
				
				AggreGateCommandUtils.startMessage().send(channel);
				assertEquals("A", reader.readCommand().getReplyCode());
				
				OutgoingAggreGateCommand get = AggreGateCommandUtils.getVariableOperation("dev1", "label");
				get.send(channel);
				IncomingAggreGateCommand reply = reader.readCommand();
				assertEquals("A", reply.getReplyCode());
				// Wrapping the sent command as an incoming one reads its id, which the reply must
				// echo.
				assertEquals(new IncomingAggreGateCommand(get).getId(), reply.getId());
				// Parameter 3 of the reply holds the variable's table, encoded with visible set to
				// false.
				assertEquals("initial", new DataTable(reply.getParameter(3), new ClassicEncodingSettings(false)).rec().getString("label"));
				
				// A variable that dev1 lacks is answered with D.
				AggreGateCommandUtils.getVariableOperation("dev1", "nothing").send(channel);
				assertEquals("D", reader.readCommand().getReplyCode());
			}
			server.join(5000);
		}
		finally
		{
			executor.shutdownNow();
		}
	}
}
