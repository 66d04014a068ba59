/*
 * Checks DefaultContextManager over small BaseServerContext trees. It verifies that its
 * contextAdded and contextRemoved hooks fire when children are added to or removed from its root,
 * and that get resolves a child by path. It also checks that a mask event listener receives
 * destroyed events only while it is registered. The flag field records hook calls and is cleared
 * in tearDown so one test cannot leak a true value into the next.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.event.ContextEventListener;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TestServerContextManager extends ServerTestCase
{
  private boolean flag;

  public TestServerContextManager()
  {
    super(SetupType.LOGGING);
  }

  @Override
  protected void tearDown() throws Exception
  {
    flag = false;
    super.tearDown();
  }

  /**
   * The manager is attached before c1 and c2 are added, so it sees those additions.
   */
  private ContextManager getTestManager()
  {
    BaseServerContext root = new BaseServerContext("");

    ContextManager cm = new DefaultContextManager(root, true);
    root.addChild(new BaseServerContext("c1"));
    root.addChild(new BaseServerContext("c2"));
    return cm;
  }

  public void testContextAdded()
  {
    BaseServerContext root = new BaseServerContext("");

    ContextManager cm = new DefaultContextManager(root, true)
    {

      @Override
      public void contextAdded(Context con)
      {
        if (con.getPath().equals("ccc"))
        {
          flag = true;
        }
      }
    };
    root.addChild(new BaseServerContext("c1"));
    root.addChild(new BaseServerContext("c2"));
    // getRoot returns the same root, so the new child's path is "ccc" and the hook sets the flag.
    cm.getRoot().addChild(new BaseServerContext("ccc"));
    assertTrue(flag);
  }

  public void testContextRemoved()
  {
    BaseServerContext root = new BaseServerContext("");

    ContextManager cm = new DefaultContextManager(root, true)
    {

      @Override
      public void contextRemoved(Context con)
      {
        if (con.getPath().equals("c2"))
        {
          flag = true;
        }
      }
    };
    root.addChild(new BaseServerContext("c1"));
    root.addChild(new BaseServerContext("c2"));
    root.addChild(new BaseServerContext("c3"));
    root.addChild(new BaseServerContext("c4"));
    // Removal by name among four siblings must report exactly the removed "c2" context.
    cm.getRoot().removeChild("c2");
    assertTrue(flag);
  }

  public void testGet()
  {
    ContextManager cm = getTestManager();
    assertNotNull(cm.get("c1", Server.getCallerController()));
  }

  public void testListeners() throws Exception
  {
    ContextManager cm = getTestManager();

    final CountDownLatch latch1 = new CountDownLatch(1);
    // Starts at two: the first destroy lowers it to one, so it could only reach zero if the
    // listener still received the second destroy.
    final CountDownLatch latch2 = new CountDownLatch(2);
    ContextEventListener cel = new ServerEventListener()
    {

      public void handle(Event ev)
      {
        latch1.countDown();
        latch2.countDown();
      }

      @Override
      public CallerController getCallerController()
      {
        return Server.getCallerController();
      }
    };
    // The "*" mask covers every context in the tree, including c1 and c2.
    cm.addMaskEventListener("*", "destroyed", cel);
    cm.get("c1", Server.getCallerController()).destroy(false);
    // Waits up to three seconds in case delivery happens on another thread.
    assertTrue(latch1.await(3, TimeUnit.SECONDS));

    cm.removeMaskEventListener("*", "destroyed", cel);
    cm.get("c2", Server.getCallerController()).destroy(false);
    // A false result after one second shows the removed listener got no event for c2.
    assertFalse(latch2.await(1, TimeUnit.SECONDS));
  }

  public void testGetRoot()
  {
    ContextManager cm = getTestManager();
    assertNotNull(cm.getRoot());
  }
}
