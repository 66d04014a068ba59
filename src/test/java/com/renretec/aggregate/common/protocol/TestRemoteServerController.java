package com.renretec.aggregate.common.protocol;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableUpdateListener;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.aggregate.component.ComponentTestCase;
import com.renretec.linkserver.Server;

/**
 * A client connected to the server's client port: its proxy contexts read and write variables and
 * call functions on the server, and get the server's update events.
 */
public class TestRemoteServerController extends ComponentTestCase
{
  private RemoteServerController controller;
  
  @Override
  protected void setUp() throws Exception
  {
    super.setUp();
    controller = new RemoteServerController(new RemoteServer("localhost", CLIENT_PORT, "admin", "admin"), true);
    controller.connect();
    controller.login();
  }
  
  @Override
  protected void tearDown() throws Exception
  {
    controller.disconnect();
    super.tearDown();
  }
  
  public void testProxyReadsWritesAndHearsUpdates() throws Exception
  {
    Context serverUser = Server.getContextManager().get("users.admin");
    final ProxyContext user = controller.getContextManager().get("users.admin");
    assertNotNull(user);
    assertEquals(serverUser.getVariable("childInfo").rec().getString("name"), user.getVariable("childInfo").rec().getString("name"));
    
    final String[] heard = new String[1];
    user.addEventListener("updated", new VariableUpdateListener("childInfo", null)
    {
      @Override
      public void handleUpdate(Event event, DataTable value)
      {
        heard[0] = value.rec().getString("firstname");
      }
    });
    
    DataTable info = user.getVariable("childInfo").clone();
    info.rec().setValue("firstname", "Proxied");
    user.setVariable("childInfo", info);
    
    assertEquals("Proxied", serverUser.getVariable("childInfo").rec().getString("firstname"));
    assertTrue("Update event not received", TestUtils.wait(5000, 50, new Condition()
    {
      @Override
      public boolean check()
      {
        return "Proxied".equals(heard[0]);
      }
    }));
  }
  
  public void testUnknownContextAndRefusedLogin() throws Exception
  {
    assertNull(controller.getContextManager().get("no.such.context"));
    
    RemoteServerController intruder = new RemoteServerController(new RemoteServer("localhost", CLIENT_PORT, "admin", "wrong password"), false);
    intruder.connect();
    try
    {
      intruder.login();
      fail("Login with a wrong password was accepted");
    }
    catch (ContextException ex)
    {
      // Expected
    }
    finally
    {
      intruder.disconnect();
    }
  }
}
