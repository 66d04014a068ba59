/*
 * Exercises BaseServerContext on a fresh root context that setUp builds with a
 * DefaultContextManager attached. The tests cover dotted path building, parent links, removing
 * children by name and by instance, and destroyed-event delivery. They also cover the built-in
 * variables, functions and events, duplicate listener registration and visitors. The last test
 * copies a variable value between two virtual devices.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextVisitor;
import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.context.DefaultContextVisitor;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.ContextEventListener;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.tests.ServerTestCase;

/**
 * JUnit tests for {@link BaseServerContext}.
 */
public class TestServerContext extends ServerTestCase
{
  private static final String REPLICATE1 = "replicate1";
  private static final String REPLICATE2 = "replicate2";
  
  /**
   * Rebuilt before every test and dropped after it, so tests share no tree.
   */
  private BaseServerContext con = null;
  
  public TestServerContext() throws Exception
  {
    super(SetupType.NORMAL);
  }
  
  @Override
  protected void setUp() throws Exception
  {
    super.setUp();
    // An empty root name keeps child paths free of a leading dot, so a child named "child" has
    // path "child".
    con = new BaseServerContext("");
    
    // Attach a context manager to the root context.
    new DefaultContextManager(con, true);
  }
  
  @Override
  protected void tearDown() throws Exception
  {
    con = null;
    super.tearDown();
  }
  
  public void testName() throws Exception
  {
    con.addChild(new BaseServerContext("child"));
    
    assertEquals("child", con.getChild("child", Server.getCallerController()).getPath());
    con.getChild("child", Server.getCallerController()).addChild(new BaseServerContext("baby"));
    // A grandchild path joins ancestor names with dots: "child" then "baby" gives "child.baby".
    assertEquals("child.baby", con.getChild("child", Server.getCallerController()).getChild("baby", Server.getCallerController()).getPath());
  }
  
  public void testParent() throws Exception
  {
    assertNull(con.getParent());
  }
  
  public void testDescription() throws Exception
  {
    con.setDescription("test");
    assertEquals("test", con.getDescription());
  }
  
  public void testChildren() throws Exception
  {
    BaseServerContext child;
    
    assertEquals(0, con.getChildren(Server.getCallerController()).size());
    
    con.addChild(new BaseServerContext("child"));
    assertEquals(1, con.getChildren(Server.getCallerController()).size());
    
    // Must return this, not something else.
    assertSame(con, con.getChild("child", Server.getCallerController()).getRoot());
    // Lookup by path through get and lookup by name through getChild must yield the same instance.
    assertSame(con.get("child", Server.getCallerController()), con.getChild("child", Server.getCallerController()));
    
    // Must work correctly for names.
    con.removeChild("child");
    assertEquals(0, con.getChildren(Server.getCallerController()).size());
    
    // Removing by instance.
    child = new BaseServerContext("child");
    con.addChild(child);
    con.removeChild(child);
    assertEquals(0, con.getChildren(Server.getCallerController()).size());
    
    con.addChild(new BaseServerContext("child1"));
    con.addChild(new BaseServerContext("child2"));
  }
  
  /**
   * A field rather than a local, so the anonymous listener can set it.
   */
  private boolean fired;
  
  public void testDestroyAndEventFiring() throws Exception
  {
    BaseServerContext ch = new BaseServerContext("child");
    con.addChild(ch);
    // testing destroy method & listeners from it
    ContextEventListener el = new ServerEventListener() {
      public void handle(Event event) throws EventHandlingException
      {
        fired = true;
      }
    };
    ch.addEventListener("destroyed", el);
    // destroy(false) detaches the child and fires its destroyed event to the listener registered
    // above.
    ch.destroy(false);
    Thread.currentThread();
    // The short pause gives the listener time to run in case the event is delivered on another
    // thread.
    Thread.sleep(10);
    assertTrue(fired);
    assertNull(ch.getParent());
    // After destruction the root must hold no children.
    assertEquals(0, con.getChildren().size());
  }
  
  public void testParents() throws Exception
  {
    BaseServerContext ch = new BaseServerContext("child");
    con.addChild(ch);
    assertSame(con, ch.getParent());
    BaseServerContext ch2 = new BaseServerContext("child");
    ch.addChild(ch2);
    // ch's direct parent is con, so hasParent must report true.
    assertTrue(ch.hasParent(con));
  }
  
  public void testEntities() throws Exception
  {
    // These names belong to every base context, so a bare root must define them.
    assertNotNull(con.getVariableDefinition("variables")); // Base variable       
    assertNotNull(con.getFunctionDefinition("copy")); // Base function
    assertNotNull(con.getEventDefinition("info")); // Base event def
    assertNotNull(con.getEventData("updated")); // Base event
  }
  
  public void testVariables() throws Exception
  {
    // The variables table is only required to have fields; the functions and events tables must
    // also have at least one record.
    DataTable t = con.getVariable("variables", Server.getCallerController());
    
    assertTrue(t.getFieldCount() > 0);
    t = con.getVariable("functions", Server.getCallerController());
    assertTrue(t.getRecordCount() > 0);
    assertTrue(t.getFieldCount() > 0);
    t = con.getVariable("events", Server.getCallerController());
    assertTrue(t.getRecordCount() > 0);
    assertTrue(t.getFieldCount() > 0);
  }
  
  public void testListeners() throws Exception
  {
    ContextEventListener l = new ServerEventListener() {
      public void handle(Event event) throws EventHandlingException
      {
        
      }
    };
    
    con.addEventListener("info", l);
    assertTrue(con.getEventData("info").getListeners().size() == 1);
    // Registering the same listener a second time must not add a second entry, so one removal
    // empties the list.
    con.addEventListener("info", l);
    assertTrue(con.getEventData("info").getListeners().size() == 1);
    con.removeEventListener("info", l);
    assertTrue(con.getEventData("info").getListeners().size() == 0);
  }
  
  /**
   * Set by the anonymous visitor, proving accept called visit on at least one context.
   */
  private boolean visited = false;
  
  public void testVisitor() throws Exception
  {
    ContextVisitor cv = new DefaultContextVisitor() {
      
      @Override
      public void visit(Context con)
      {
        visited = true;
      }
    };
    con.accept(cv);
    assertTrue(visited);
  }
  
  public void testReplicate() throws Exception
  {
    // Two virtual devices created for the admin user serve as the copy source and target.
    Context context1 = createVirtualDevice("admin", REPLICATE1);
    Context context2 = createVirtualDevice("admin", REPLICATE2);
    
    String testValue = "testValue";
    
    context1.setVariableField("genericProperties", "dependency", testValue, getCaller());
    
    // The returned table is then edited so that the replicate field is true on every record before
    // it is applied.
    DataTable copyData = context1.callFunction("getCopyData", getCaller(), new Object[] { "access" });
    
    for (DataRecord rec : copyData)
    {
      rec.setValue("replicate", true);
    }
    
    // The first pass copies straight into context2.
    context2.callFunction("copy", getCaller(), copyData);
    
    assertEquals(testValue, context2.getVariable("genericProperties", getCaller()).rec().getString("dependency"));
    
    // now check replication to child
    
    String testValue2 = "testValue2";
    
    // A new value distinguishes the second pass from the first.
    context1.setVariableField("genericProperties", "dependency", testValue2, getCaller());
    
    copyData = context1.callFunction("getCopyData", getCaller(), new Object[] { "access" });
    
    for (DataRecord rec : copyData)
    {
      rec.setValue("replicate", true);
      
    }
    
    // The second pass goes through context2's parent, so the assertion below only holds if
    // copyToChildren reaches context2 as one of its children.
    context2.getParent().callFunction("copyToChildren", getCaller(), copyData);
    
    assertEquals(testValue2, context2.getVariable("genericProperties", getCaller()).rec().getString("dependency"));
  }
}
