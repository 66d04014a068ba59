/*
 * Server action that shows a dashboard. Each execution creates an OpenDashboardActionImpl, which
 * reads the dashboard and its "elements" variable from the DashboardContext given at construction.
 * It turns each element into an action command through its ActionCommandWrapper and sends it to
 * the client processor. The same class serves as the dashboard's own default action and as the
 * launch action installed into other contexts, where the defining context becomes the target of a
 * relative dashboard. Finally the dashboard is activated unless the "open" parameter is false.
 */
package com.renretec.linkserver.plugin.context.dashboards;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.Action;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.DefaultActionResult;
import com.renretec.linkserver.action.ServerAction;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.action.common.LaunchDashboardAction;
import com.renretec.linkserver.plugin.context.dashboards.wrapper.ActionCommandWrapper;

import java.util.List;

/**
 * Server action that opens the corresponding dashboard upon execution, showing its elements.
 */
public class OpenDashboardAction extends ServerActionDefinition implements LaunchDashboardAction
{
  public static final String PARAMETER_OPEN = "open";
  
  private static final String FIELD_OPEN = "open";

  /**
   * One boolean field "open" defaulting to true, so the command registered in the constructor asks
   * for activation unless the value is changed.
   */
  public static final TableFormat OPEN_FORMAT =
      new TableFormat(1, 1, "<" + FIELD_OPEN + "><B><A=1><D=" + Lsres.get().getString("dbOpenDashboard") + ">");

  private final DashboardContext dashboardContext;
  
  public OpenDashboardAction(String name, String description, DashboardContext dashboardContext)
  {
    super(name, description);
    this.dashboardContext = dashboardContext;
    registerCommand(new GenericActionCommand(PARAMETER_OPEN, Lsres.get().getString("dbOpenDashboard"),
        new DataTable(OPEN_FORMAT, true)));
  }
  
  public Action instantiate()
  {
    return new OpenDashboardActionImpl();
  }
  
  public class OpenDashboardActionImpl extends ServerAction
  {
    @Override
    protected ActionResult execute(ServerActionInput parameters) throws ContextException
    {
      OpenDashboardAction def = (OpenDashboardAction) getActionDefinition();
      DashboardContext dashboardContext = def.getDashboardContext();

      Dashboard dashboard = dashboardContext.getDashboard();

      ServerContext ctx = getDefiningContext();

      // A relative dashboard needs a target context, so running it on its own dashboard context is
      // rejected.
      if (dashboard.getType() == Dashboard.TYPE_RELATIVE && dashboardContext == ctx)
      {
        throw new ContextException(Lsres.get().getString("dbCannotOpenRelativeDashboard"));
      }

      // Title and validity expressions are evaluated against the defining context and the action's
      // input data.
      Evaluator evaluator =
          new Evaluator(Server.getContextManager(), ctx, parameters.getData(), getCallerController());
      List<DashboardElement> elements = DataTableConversion.beansFromTable(
          dashboardContext.getVariable("elements", getCallerController()),
          DashboardElement.class, DashboardElement.FORMAT, true);
      
      // Relative dashboards get one name per target: dashboard "main" opened from context "dev1"
      // is named "main_dev1", while an absolute one stays "main".
      String dashboardName =
          dashboardContext.getName() + (dashboard.getType() == Dashboard.TYPE_RELATIVE ? "_" + ctx.getName() : "");
      String title;

      // A title that fails to parse is shown as literal text without logging, and one that parses
      // but fails to evaluate is also used as is but logged. An empty title falls back to the
      // description, with " - " and the target's description added for relative dashboards.
      if (dashboard.getTitle().length() > 0)
      {
        try
        {
          title = evaluator.evaluateToString(new Expression(dashboard.getTitle()));
        }
        catch (SyntaxErrorException ex)
        {
          title = dashboard.getTitle();
        }
        catch (EvaluationException ex)
        {
          title = dashboard.getTitle();
          Log.DASHBOARDS.error("Error evaluating dashboard title expression", ex);
        }
      }
      else
      {
        title = dashboardContext.getDescription()
            + (dashboard.getType() == Dashboard.TYPE_RELATIVE ? " - " + ctx.getDescription() : "");
      }

      boolean foundElements = false;
      
      // Each element's failure is logged and the loop moves on, so one bad element stops neither
      // the others nor the activation below.
      for (DashboardElement el : elements)
      {
        try
        {
          ActionCommandWrapper wrapper = ActionCommandWrapper.getWrapper(el.getType());
          
          if (wrapper == null)
          {
            throw new ContextException("Unsupported element type: " + el.getType());
          }

          if (el.getValidityExpression().length() > 0
              && !evaluator.evaluateToBoolean(new Expression(el.getValidityExpression())))
          {
            Log.DASHBOARDS.debug("Validity check '" + el.getValidityExpression() + "' failed for: " + ctx);

            continue;
          }

          // Every shown element's location carries the dashboard name, title, layout and columns,
          // which are the same for all elements of this run.
          el.getLocation().setDashboardName(dashboardName);
          el.getLocation().setDashboardDescription(title);
          el.getLocation().setDashboardLayout(dashboard.getLayout());
          el.getLocation().setDashboardColumns(dashboard.getColumns());
          
          GenericActionCommand cmd =
              wrapper.prepareCommand(el.getTitle(), el.getLocation(), el.getParameters(), dashboardContext.getDashboard().getType() == Dashboard.TYPE_RELATIVE ? ctx : null, getCallerController(), parameters.getData());
          
          // A null command from the wrapper skips the element without marking anything as found.
          if (cmd == null)
          {
            continue;
          }
          
          getProcessor().send(cmd);
          foundElements = true;
        }
        catch (Exception ex)
        {
          Log.DASHBOARDS.error("Error showing dashboard element:" + el.toString(), ex);
        }
      }
      
      // Prevent dashboard activation if open=false
      DataTable openParameter = getParameter(parameters, PARAMETER_OPEN);

      // With no "open" parameter the dashboard is activated too. The result reports whether at
      // least one command was sent.
      if (openParameter == null || openParameter.rec().getBoolean(FIELD_OPEN))
      {
        getProcessor().activateDashboard(dashboardName);
      }
      
      return new DefaultActionResult(foundElements);
    }
  }

  @Override
  public DashboardContext getDashboardContext()
  {
    return dashboardContext;
  }
}
