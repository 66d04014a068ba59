package com.renretec.linkserver.plugin.context.queries;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.plugin.context.queries.sql.SQLFacade;
import com.renretec.linkserver.plugin.context.queries.sql.generated.ParseException;
import com.renretec.linkserver.plugin.context.queries.sql.generated.SqlParserTokenManager;
import com.renretec.linkserver.plugin.context.queries.sql.generated.Token;

import java.sql.SQLException;
import java.text.MessageFormat;

/**
 * A user's saved query. Its "execute" function runs the query text and returns the result table; the function
 * takes one parameter for each "?" of the text, bound in order.
 */
public class QueryContext extends EditableChildContext
{
  public static final String F_EXECUTE = "execute";

  public QueryContext(String name)
  {
    super(name, true);
  }

  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();

    addChildInfoVariable(Query.FORMAT, false, Query.class);

    addConfigureAction(false);
    addDeleteAction();

    addExecuteFunction();

    CallFunctionAction execute = new CallFunctionAction(F_EXECUTE, Lres.get().getString("executeQuery"), this, F_EXECUTE);
    execute.setIcon("cm_execute");
    execute.setDefault(true);
    execute.setPermissions(ServerPermissionChecker.getObserverPermissions());
    addActionDefinition(execute);

    setIconId("st_query");
  }

  /**
   * (Re)defines "execute" with an input field for each parameter mark of the current text.
   */
  private void addExecuteFunction() throws ContextException
  {
    TableFormat input = new TableFormat(0, 1);
    int count = countParameters(getQuery().getQuery());
    for (int i = 1; i <= count; i++)
      input.addField(FieldFormat.create("<parameter" + i + "><S><F=N><D=" + MessageFormat.format(Lres.get().getString("queryParameter"), i) + ">"));

    if (getFunctionDefinition(F_EXECUTE) != null)
      removeFunctionDefinition(F_EXECUTE);

    FunctionDefinition fd = new FunctionDefinition(F_EXECUTE, input, null, Lres.get().getString("executeQuery"), "default");
    fd.setPermissions(ServerPermissionChecker.getObserverPermissions());
    fd.setConcurrent(true);
    addFunctionDefinition(fd);
  }

  private static int countParameters(String text)
  {
    int count = 0;
    if (text == null)
      return count;
    try
    {
      for (Token t = new SqlParserTokenManager(text).tokenize(); t.kind != Token.EOF; t = t.next)
      {
        if (t.image.equals("?"))
          count++;
      }
    }
    catch (ParseException ex)
    {
      // The error is reported when the query is executed
    }
    return count;
  }

  @Override
  public void setVchildInfo(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    super.setVchildInfo(def, caller, request, value);
    addExecuteFunction();
  }

  public Query getQuery() throws ContextException
  {
    DataTable childInfo = getVariable("childInfo", getContextManager().getCallerController());
    return DataTableConversion.beanFromTable(childInfo, Query.class, Query.FORMAT, true);
  }

  public DataTable callFexecute(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    String text = getQuery().getQuery();

    Object[] values = new Object[parameters != null ? parameters.getFormat().getFieldCount() : 0];
    if (values.length > 0 && parameters.getRecordCount() > 0)
    {
      DataRecord rec = parameters.rec();
      for (int i = 0; i < values.length; i++)
        values[i] = rec.getValue(i);
    }

    try
    {
      Log.QUERIES.debug("Executing query " + getPath());
      return SQLFacade.executeSQLSelect(text, caller != null ? caller : getContextManager().getCallerController(), values);
    }
    catch (SyntaxErrorException ex)
    {
      throw new ContextException(MessageFormat.format(Lres.get().getString("errQuerySyntax"), getPath()) + ex.getMessage(), ex);
    }
    catch (SQLException ex)
    {
      throw new ContextException(MessageFormat.format(Lres.get().getString("errQueryExecution"), getPath()) + ex.getMessage(), ex);
    }
  }
}
