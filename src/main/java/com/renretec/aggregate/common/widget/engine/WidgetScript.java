package com.renretec.aggregate.common.widget.engine;

/**
 * A script of a widget: the public class of the script's Java text implements it. The engine runs
 * it when the function of the widget's root context named after the script is called (a binding
 * targeting "form/script()", say).
 */
public interface WidgetScript
{
  /**
   * @param parameters
   *          the values of the function call's input record, if any
   * @return the result of the call: a table is returned by the function, other results are dropped
   */
  Object execute(WidgetScriptExecutionEnvironment environment, Object... parameters);
}
