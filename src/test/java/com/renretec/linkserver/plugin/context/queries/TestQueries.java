/*
 * Server tests for query contexts and for SQL run over contexts, all as the "admin" user on a
 * normally set up test server. One test creates a query through QueryManager, deletes it and
 * checks that its context path is gone. The other runs several selects through SQLFacade, each
 * result also absorbed back unchanged. It then edits a value, absorbs it and checks that a new
 * query returns the edited value.
 */
package com.renretec.linkserver.plugin.context.queries;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.context.queries.sql.SQLFacade;
import com.renretec.linkserver.tests.ServerTestCase;

import java.io.IOException;
import java.sql.SQLException;

public class TestQueries extends ServerTestCase {
  protected static final String QUERY_NAME = "test";

  public TestQueries() throws Exception {
    super(SetupType.NORMAL);
  }

  public void testCreationAndDestruction() throws Exception {
    // Empty query text is enough here, since only creation and deletion are checked.
    QueryContext c = createTestQuery("");

    assertNotNull(c);

    QueryManager.get().delete("admin", QUERY_NAME);

    assertNull(getServerContext(ContextUtils.queryContextPath("admin", QUERY_NAME)));
  }

  public void testDataAbsorption() throws Exception {

    // This server has no device servers: a virtual device is the context the second query reads.
    createVirtualDevice("dsname");

    String sql = "select * from users.*:childInfo as info";

    DataTable dataTable = executeQuery(sql);
    checkData(dataTable);

    sql = "select \n" +
            "info.genericProperties$name, \n" +
            "info.genericProperties$description, \n" +
            "info.status$connectionStatus, \n" +
            "info.status$syncStatus \n" +
            "from \n" +
            "users.*.devices.*:status:genericProperties as info \n" +
            "order by \n" +
            "info.genericProperties$name, \n" +
            "info.genericProperties$description \n";

    dataTable = executeQuery(sql);
    checkData(dataTable);

    sql = "select * from users.*.*.*:variables as info";

    dataTable = executeQuery(sql);
    checkData(dataTable);

    sql = "select * from users.*:childInfo as data";

    dataTable = executeQuery(sql);
    checkData(dataTable);

    String testValue = "queryTestCity";
    // Only the first record is edited. Absorbing writes it back to the queried contexts, which the
    // re-query below then proves.
    dataTable.rec().setValue("dataChildinfoCity", testValue);

    SQLFacade.absorbData(dataTable, Server.getCallerController());

    // Re-querying. Now the data should be updated:
    dataTable = executeQuery(sql);
    assertEquals(testValue, dataTable.rec().getString("dataChildinfoCity"));
  }

  protected QueryContext createTestQuery(String text) throws ContextException {
    Query query = new Query(QUERY_NAME, "Test Query", text);

    return QueryManager.get().create("admin", query);
  }

  /**
   * Each result is absorbed straight back unchanged, so every select also runs the write path.
   */
  private DataTable executeQuery(String query) throws IOException, ContextException, SQLException, SQLException, ContextException, SyntaxErrorException {
    DataTable result = SQLFacade.executeSQLSelect(query, Server.getCallerController());

    SQLFacade.absorbData(result, Server.getCallerController());
    return result;
  }

  /**
   * A result must hold at least one record and more than three fields. Three or fewer fields count
   * as special fields only, with no data.
   */
  private void checkData(DataTable dataTable) throws Exception {
    if (dataTable.getRecordCount() <= 0) {
      throw new Exception("Query returned no data");
    }
    if (dataTable.getFieldCount() <= 3) {
      throw new Exception("Result has no data fields, only special");
    }
  }

}
