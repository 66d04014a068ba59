/*
 * Adds what a Swing front end needs to the widget engine: the parent frame given at construction,
 * plus the frame the widget is shown in and an action executor, both supplied by subclasses. The
 * constructor passes every other argument unchanged to the base engine.
 */
package com.renretec.aggregate.common.widget.runtime;

import java.awt.Frame;
import java.util.concurrent.ExecutorService;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.util.ReferredActionExecutor;
import com.renretec.aggregate.common.util.RemoteConnector;
import com.renretec.aggregate.common.widget.WidgetTemplate;

/**
 * Engine showing a widget in Swing, in or over a parent frame.
 */
public abstract class AbstractSwingWidgetEngine<V extends AbstractSwingViewer> extends AbstractWidgetEngine<V>
{
  private final Frame parentFrame;
  
  public AbstractSwingWidgetEngine(String title, Frame parentFrame, ContextManager cm, Context defaultContext, CallerController caller, WidgetTemplate template, DataTable input,
      String uniqueScriptPrefix, RemoteConnector connector, ExecutorService executorService, boolean editor)
  {
    super(title, cm, defaultContext, caller, template, input, uniqueScriptPrefix, connector, executorService, editor);
    // Stored as given, with no null check; getMainFrame is separate and left to subclasses.
    this.parentFrame = parentFrame;
  }
  
  @Override
  public V getViewer()
  {
    return super.getViewer();
  }
  
  public Frame getParentFrame()
  {
    return parentFrame;
  }
  
  /**
   * The frame the widget is shown in (the owner of its dialogs).
   */
  public abstract Frame getMainFrame();
  
  public abstract ReferredActionExecutor getActionExecutor();
}
