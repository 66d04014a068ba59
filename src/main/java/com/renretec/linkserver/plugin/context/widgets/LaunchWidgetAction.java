/*
 * Defines actions that open a widget on the client. The definition keeps the widget context and a
 * relative flag, and instantiate returns an inner action bound to them. Its execute reads the
 * widget at run time, builds a LaunchWidget command carrying the template, default context and
 * input, and sends it through the action's processor.
 */
package com.renretec.linkserver.plugin.context.widgets;

import com.renretec.aggregate.common.action.Action;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.action.command.LaunchWidget;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.action.DefaultActionResult;
import com.renretec.linkserver.action.ServerAction;
import com.renretec.linkserver.action.ServerActionDefinition;

/**
 * Action sending the client a command that runs a widget: on the context the action is defined in
 * (an installed action), or on the widget's own default context (the widget context's "launch").
 */
public class LaunchWidgetAction extends ServerActionDefinition
{
  private final WidgetContext widgetContext;
  /**
   * When true, the action runs the widget on the context that defines it, which is the case for
   * actions installed on other contexts; when false, it uses the widget's default context.
   */
  private final boolean relative;
  
  public LaunchWidgetAction(String name, String description, WidgetContext widgetContext, boolean relative)
  {
    super(name, description);
    this.widgetContext = widgetContext;
    this.relative = relative;
  }
  
  @Override
  public Action instantiate()
  {
    return new LaunchWidgetActionImpl();
  }
  
  public WidgetContext getWidgetContext()
  {
    return widgetContext;
  }
  
  public class LaunchWidgetActionImpl extends ServerAction
  {
    @Override
    protected ActionResult execute(ServerActionInput parameters) throws ContextException
    {
      // The widget is read at each execution, so edits to its template or default context apply to
      // the next launch.
      Widget widget = widgetContext.getWidget();
      
      DataTable commandParameters = new DataTable(LaunchWidget.CFT_LAUNCH_WIDGET, true);
      commandParameters.rec().setValue("widgetContext", widgetContext.getPath());
      LaunchWidget cmd = new LaunchWidget(widgetContext.toString(), commandParameters);
      cmd.setTemplate(widget.prepareTemplate());
      cmd.setDefaultContext(relative ? getDefiningContext().getPath() : widget.getDefaultContext());
      // The action's input data is passed on to the widget as its input.
      cmd.setInput(parameters.getData());
      
      getProcessor().send(cmd);
      
      return new DefaultActionResult(true);
    }
  }
}
