/*
 * Manages query contexts per user through one shared instance. Each call looks up the user's
 * queries context in the server context manager, under the current caller controller, and works
 * through its functions. Create turns the Query bean into a table and calls the "create" function,
 * then returns the new child. Delete calls "delete" with the query name.
 */
package com.renretec.linkserver.plugin.context.queries;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.linkserver.Server;

public class QueryManager {
  private static QueryManager INSTANCE = new QueryManager();

  private QueryManager() {
  }

  public static QueryManager get() {
    return INSTANCE;
  }

  public boolean exists(String user, String query) {
    return Server.getContextManager().get(ContextUtils.queryContextPath(user, query), Server.getCallerController()) != null;
  }

  public QueryContext create(String username, Query query) throws ContextException {
    QueriesContext queriesContext = getQueriesContext(username);
    // A missing queries context is reported with its path in the message, so no function call is
    // attempted.
    if (queriesContext == null) {
      throw new ContextException(Cres.get().getString("conNotAvail") + ContextUtils.queriesContextPath(username));
    }
    queriesContext.callFunction("create", Server.getCallerController(), DataTableConversion.beanToTable(query, Query.FORMAT, true));
    // The child is read back by the query's own name, so the name inside the bean decides which
    // context is returned.
    return (QueryContext) queriesContext.getChild(query.getName(), Server.getCallerController());
  }

  public void delete(String username, String query) throws ContextException {
    QueriesContext con = getQueriesContext(username);
    con.callFunction("delete", Server.getCallerController(), new Object[] { query });
  }

  public QueriesContext getQueriesContext(String username) {
    return (QueriesContext) Server.getContextManager().get(ContextUtils.queriesContextPath(username), Server.getCallerController());
  }
}
