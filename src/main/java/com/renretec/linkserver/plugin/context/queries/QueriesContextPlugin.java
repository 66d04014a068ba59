/*
 * Each UserContext gets a container builder that adds or removes its queries context on demand.
 * install(ContextManager) then builds the root-level aggregation of these containers and attaches
 * implementations to two function definitions that the root context already declares. Both
 * implementations pass the work to SQLFacade and use the context manager's caller controller when
 * no caller is given.
 */
package com.renretec.linkserver.plugin.context.queries;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.ContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.RootContext;
import com.renretec.linkserver.context.ServerContextUtils;
import com.renretec.linkserver.plugin.context.queries.sql.SQLFacade;
import com.renretec.linkserver.security.DefaultPermission;
import com.renretec.linkserver.user.DefaultResourceContainerBuilder;
import com.renretec.linkserver.user.UserContext;

/**
 * Gives each user a "queries" container of saved queries, adds the root-level aggregation of all users' queries
 * and implements the root context's "executeQuery" and "adsorbQueryResults" functions.
 */
public class QueriesContextPlugin extends AbstractContextPlugin implements ContextPlugin
{
  public static final String ID = "com.renretec.linkserver.plugin.context.queries";

  public QueriesContextPlugin()
  {
    super(Lres.get().getString("queries"));
  }

  @Override
  public void initialize() throws PluginException
  {
    super.initialize();

    // Adds a default permission on the same queries path pattern that the container builder below
    // uses.
    Server.getSecurityDirector().addDefaultPermission(new DefaultPermission(ContextUtils.queriesContextPath("%"), Lres.get().getString("queries"), true, false));
  }

  @Override
  public void install(ServerContext context) throws ContextException, PluginException
  {
    if (context instanceof UserContext)
    {
      UserContext uc = (UserContext) context;

      // The builder creates the container only when it is invoked, not during install.
      uc.registerContainerBuilder(new DefaultResourceContainerBuilder(ContextUtils.queriesContextPath("%"))
      {
        public void buildImpl(UserContext context) throws ContextException
        {
          // The child is added before its path is made visible, so visibility always refers to a
          // context that exists.
          context.addChild(new QueriesContext(context));
          context.addVisibleChild(ContextUtils.queriesContextPath(context.getName()));
        }

        public void dismantleImpl(final UserContext context) throws ContextException
        {
          // Removal runs in the reverse order: the path is hidden first, then the child is
          // removed.
          context.removeVisibleChild(QueriesContext.NAME, false);
          context.removeChild(QueriesContext.NAME);
        }
      });
    }

    super.install(context);
  }

  @Override
  public void install(ContextManager cm) throws ContextException, PluginException
  {
    // Builds the aggregation contexts under the root for every user's queries container.
    ServerContextUtils.createAggregationContexts(cm.getRoot(), QueriesContext.NAME, Lres.get().getString("queries"), -250, "st_queries", "ls_conref_queries",
        Lres.get().getString("queryGroups"), new String[0]);

    // The cast assumes the root is a RootContext; any other root fails here with a
    // ClassCastException.
    RootContext root = (RootContext) cm.getRoot();
    root.addVisibleChild(QueriesContext.NAME);

    setImplementation(root, "executeQuery", new FunctionImplementation()
    {
      public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
      {
        try
        {
          // A null caller is replaced with the context manager's own caller controller.
          return SQLFacade.executeSQLSelect(parameters.rec().getString("query"), caller != null ? caller : con.getContextManager().getCallerController());
        }
        catch (ContextException ex)
        {
          // A ContextException is rethrown as it is, so it is not wrapped twice; every other
          // exception is wrapped with its message kept.
          throw ex;
        }
        catch (Exception ex)
        {
          throw new ContextException(ex.getMessage(), ex);
        }
      }
    });

    setImplementation(root, "adsorbQueryResults", new FunctionImplementation()
    {
      public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
      {
        // Returns no table: the function only passes its parameters to SQLFacade.absorbData.
        SQLFacade.absorbData(parameters, caller != null ? caller : con.getContextManager().getCallerController());
        return null;
      }
    });

    // The base install runs last, after the root functions have their implementations.
    super.install(cm);
  }

  private static void setImplementation(Context context, String function, FunctionImplementation implementation)
  {
    // If the root does not declare the function, nothing happens and no error is raised.
    FunctionDefinition fd = context.getFunctionDefinition(function);
    if (fd != null)
      fd.setImplementation(implementation);
  }
}
