/*
 * Evaluates an expression given as a parameter into a table and shows it in a data window. The
 * constructor registers three commands: acquisition (expression and refresh period), presentation
 * (title, help and icon) and window location. execute reads these in order, returns null when
 * acquisition or presentation is absent, evaluates the expression, and passes the table along with
 * the presentation values, location, expression and period to editData. Any failure is rethrown as
 * a ContextException.
 */
package com.renretec.linkserver.action.common;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.Action;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.ServerAction;
import com.renretec.linkserver.action.ServerActionDefinition;

/**
 * Action for displaying results of expression evaluation.
 */
public class ShowDataAction extends ServerActionDefinition
{
  private static final String FIELD_EXPRESSION = "expression";
  private static final String FIELD_PERIOD = "period";

  private static final String FIELD_TITLE = "title";
  private static final String FIELD_HELP = "help";
  private static final String FIELD_ICON = "icon";

  public static final String PARAMETER_ACQUISITION = "acquisition";
  public static final String PARAMETER_PRESENTATION = "presentation";

  /**
   * Public so that callers can build acquisition and presentation tables in the same shape that
   * execute reads.
   */
  public static final TableFormat ACQUISITION_FORMAT = new TableFormat(1, 1);

  public static final TableFormat PRESENTATION_FORMAT = new TableFormat(1, 1);

  static
  {
    ACQUISITION_FORMAT.addField("<" + FIELD_EXPRESSION + "><S><D=" + Cres.get().getString("expression") + "><E=" + "expression" + ">");
    ACQUISITION_FORMAT.addField("<" + FIELD_PERIOD + "><L><A=60000><D=" + Cres.get().getString("acRefreshPeriod") + "><E=" + "period" + ">");

    PRESENTATION_FORMAT.addField("<" + FIELD_TITLE + "><S><D=" + Cres.get().getString("title") + ">");
    PRESENTATION_FORMAT.addField("<" + FIELD_HELP + "><S><F=N><D=" + Cres.get().getString("help") + "><E=" + "text" + "><O=" + "html" + ">");
    PRESENTATION_FORMAT.addField("<" + FIELD_ICON + "><S><F=N><D=" + Cres.get().getString("icon") + ">");
  }

  public ShowDataAction()
  {
    // No implementation class is passed here, so the instantiate override supplies the inner
    // ShowDataActionImpl.
    super("showData", Lsres.get().getString("acShowData"));

    // Command names match the names execute passes to getParameter, and each starts from a table
    // built from its format.
    registerCommand(new GenericActionCommand(PARAMETER_ACQUISITION, Lsres.get().getString("acDataAcquisition"), new DataTable(ACQUISITION_FORMAT, true)));
    registerCommand(new GenericActionCommand(PARAMETER_PRESENTATION, Lsres.get().getString("acDataPresentation"), new DataTable(PRESENTATION_FORMAT, true)));
    registerCommand(new GenericActionCommand("location", Lsres.get().getString("acWindowLocation"), new WindowLocation().toDataTable()));
  }

  @Override
  public Action instantiate()
  {
    return new ShowDataActionImpl();
  }

  public class ShowDataActionImpl extends ServerAction
  {

    @Override
    protected ActionResult execute(ServerActionInput parameters) throws ContextException
    {
      try
      {
        DataTable acquisitionData = getParameter(parameters, PARAMETER_ACQUISITION);

        // Without acquisition data there is no expression to evaluate, so nothing is shown.
        if (acquisitionData == null)
          return null;

        String expression = acquisitionData.rec().getString(FIELD_EXPRESSION);
        // The period is read as a long and passed on to editData together with the expression.
        long period = acquisitionData.rec().getLong(FIELD_PERIOD);

        DataTable presentationData = getParameter(parameters, PARAMETER_PRESENTATION);

        // Presentation data is also required; its absence ends the action even though the
        // expression is known.
        if (presentationData == null)
          return null;

        String title = presentationData.rec().getString(FIELD_TITLE);
        String help = presentationData.rec().getString(FIELD_HELP);
        String icon = presentationData.rec().getString(FIELD_ICON);

        DataTable locationData = getParameter(parameters, "location");

        // Without a location parameter, null is passed to editData.
        WindowLocation location = locationData != null ? new WindowLocation(locationData.rec()) : null;

        // The evaluator is built with only the context manager and the caller, with no defining
        // context or data table.
        Evaluator evaluator = new Evaluator(Server.getContextManager(), getCallerController());

        DataTable data = evaluator.evaluateToDataTable(new Expression(expression));

        // Empty icon and help strings are passed as null, while the title is passed as read.
        getProcessor().editData(title, data, true, true, (icon != null && icon.length() > 0) ? icon : null, null, (help != null && help.length() > 0) ? help : null, null, location, expression, period);

        return null;
      }
      catch (Exception ex)
      {
        // Evaluation and display errors are rethrown as a ContextException that keeps the original
        // as its cause.
        throw new ContextException(ex.getMessage(), ex);
      }
    }
  }
}
