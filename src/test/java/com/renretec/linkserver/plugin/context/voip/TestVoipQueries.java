/*
 * For each VoIP query name, makes sure the admin's query context exists, building it with the
 * repository builder whose path matches, then runs execute and expects no rows. The four
 * parameterized queries get a device path as their one argument; the other two take none.
 */
package com.renretec.linkserver.plugin.context.voip;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.context.ResourceBuilder;
import com.renretec.linkserver.tests.ServerTestCase;

import org.junit.Test;

/**
 * The VoIP queries, created in the admin's queries by the plug-in's builders, run on the query engine (with no call
 * manager or router yet, their results are empty).
 */
public class TestVoipQueries extends ServerTestCase
{
  public TestVoipQueries()
  {
    super(SetupType.NORMAL);
  }
  
  @Test
  public void testQueriesRun() throws Exception
  {
    String[] parameterized = { VoipContextPlugin.QUERY_INCOMING_TESTS, VoipContextPlugin.QUERY_OUTGOING_TESTS, VoipContextPlugin.QUERY_CALL_MANAGER_STATISTICS,
        VoipContextPlugin.QUERY_CALL_MANAGER_CONNECTED_PHONES };
    String[] plain = { VoipContextPlugin.QUERY_OVERVIEW, VoipContextPlugin.QUERY_CALL_MANAGERS };
    
    for (String name : parameterized)
    {
      // No test creates a device at this path.
      assertEquals(name, 0, build(name).callFunction("execute", getCaller(), "users.admin.devices.none").getRecordCount());
    }
    for (String name : plain)
    {
      assertEquals(name, 0, build(name).callFunction("execute", getCaller()).getRecordCount());
    }
  }
  
  private Context build(String query) throws Exception
  {
    String path = ContextUtils.queryContextPath("admin", query);
    for (ResourceBuilder builder : RepositoryManager.get().getBuilders())
    {
      // Builds only when the context is missing, so a query left by an earlier run is reused
      // rather than built again.
      if (builder.getPath("admin").equals(path) && getServerContext(path) == null)
      {
        builder.build("admin");
      }
    }
    Context context = getServerContext(path);
    // The query name serves as the failure message, showing which query's context was never made.
    assertNotNull(query, context);
    return context;
  }
}
