/*
 * Tests SQL over context tables, both through saved queries that QueryManager creates for user
 * "admin" and run via their execute function, and directly through SQLFacade.executeSQLSelect. The
 * assertions check row counts and the column names the engine derives from alias, member and
 * field. Each saved query is deleted in a finally block, so its name is free again even when an
 * assertion fails.
 */
package com.renretec.linkserver.plugin.context.queries;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.context.queries.sql.SQLFacade;
import com.renretec.linkserver.tests.ServerTestCase;

/**
 * Runs saved queries through their contexts' "execute" function.
 */
public class TestQueryExecution extends ServerTestCase
{
  public TestQueryExecution()
  {
    // The expected rows below assume this setup holds a user "admin" whose childInfo firstname is
    // "Administrator".
    super(SetupType.NORMAL);
  }

  public void testExecuteWithParameter() throws Exception
  {
    // The "?" placeholder is bound from the extra argument passed to callFunction after the
    // caller.
    QueryContext query = QueryManager.get().create("admin", new Query("byName", "Users by name",
        "select info.childInfo$name as userName, info.childInfo$firstname from users.*:childInfo as info where info.childInfo$name = ?"));
    try
    {
      DataTable result = query.callFunction(QueryContext.F_EXECUTE, getCaller(), "admin");
      assertEquals(1, result.getRecordCount());
      assertEquals("admin", result.rec().getString("userName"));
      // This column has no "as" alias, so its name is built from alias, member and field: info +
      // childInfo + firstname gives "infoChildinfoFirstname".
      assertEquals("Administrator", result.rec().getString("infoChildinfoFirstname"));

      // The same saved query is run again with another value; when nothing matches, the result is
      // an empty table, not an error.
      result = query.callFunction(QueryContext.F_EXECUTE, getCaller(), "nobody");
      assertEquals(0, result.getRecordCount());
    }
    finally
    {
      QueryManager.get().delete("admin", "byName");
    }
  }

  public void testSyntaxErrorIsReported() throws Exception
  {
    QueryContext query = QueryManager.get().create("admin", new Query("broken", "Broken", "select info.childInfo$name\nfrom users.*:childInfo as info where"));
    try
    {
      query.callFunction(QueryContext.F_EXECUTE, getCaller());
      fail("Syntax error not reported");
    }
    catch (ContextException ex)
    {
      assertTrue(ex.getMessage(), ex.getMessage().contains("line 2, column 37"));
    }
    finally
    {
      QueryManager.get().delete("admin", "broken");
    }
  }

  public void testMultiRecordMemberIsWrappedBesideAnother() throws Exception
  {
    // Two members give one row a context; the multi-record "variables" goes into one column as a table
    DataTable result = SQLFacade.executeSQLSelect("select * from users.admin:childInfo:variables as x", Server.getCallerController());
    assertEquals(1, result.getRecordCount());
    assertEquals("admin", result.rec().getString("xChildinfoName"));
    // The multi-record member comes back as a nested table, held in a single cell of the row.
    DataTable variables = result.rec().getDataTable("xVariables");
    assertTrue(variables.getRecordCount() > 1);
  }

  public void testMultiRecordMembersAloneGiveOneRow() throws Exception
  {
    // Both members are wrapped, so the row has no plain column to carry it
    DataTable result = SQLFacade.executeSQLSelect("select * from users.admin:variables:functions as x", Server.getCallerController());
    assertEquals(result.toString(), 1, result.getRecordCount());
    // With no plain column left, the context id column is what carries the single row.
    assertEquals("users.admin", result.rec().getString("xContextId"));
    assertTrue(result.rec().getDataTable("xVariables").getRecordCount() > 1);
  }

  public void testJoinOfTwoContextTables() throws Exception
  {
    // The join pairs admin's one childInfo row with each of its variables rows, and count(*)
    // counts those pairs.
    DataTable result = SQLFacade.executeSQLSelect("select u.childInfo$name, count(*) as total from users.*:childInfo as u "
        + "join users.*:variables as v on v.CONTEXT_ID = u.CONTEXT_ID where u.childInfo$name = 'admin' group by u.childInfo$name", Server.getCallerController());
    assertEquals(1, result.getRecordCount());
    assertTrue(result.rec().getLong("total") > 1);
  }

  public void testQuotedAlias() throws Exception
  {
    // A quoted alias may contain a space; the column is read by index below, so its derived name
    // is not relied on.
    DataTable result = SQLFacade.executeSQLSelect("select \"My Info\".childInfo$name from users.*:childInfo as \"My Info\" "
        + "where \"My Info\".childInfo$name = 'admin'", Server.getCallerController());
    assertEquals(1, result.getRecordCount());
    assertEquals("admin", result.rec().getString(0));
  }
}
