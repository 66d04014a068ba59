/*
 * Declares what a running widget offers its parts: the template and the viewer showing it, the
 * server context manager, and an optional default context that bindings resolve against. It also
 * provides a caller controller, an optional connector, an executor service, and start and stop.
 */
package com.renretec.aggregate.common.widget.engine;

import java.util.concurrent.ExecutorService;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.util.RemoteConnector;
import com.renretec.aggregate.common.widget.WidgetTemplate;

/**
 * Runs a widget: shows its template through a viewer and evaluates its bindings against the server
 * contexts. The runtime engines and the editor implement it.
 */
public interface WidgetEngine
{
  WidgetTemplate getWidget();
  
  /**
   * WidgetScriptExecutionEnvironment reaches component contexts through this viewer.
   */
  WidgetViewer getViewer();
  
  /**
   * Manager of the server's contexts the widget's bindings refer to.
   */
  ContextManager getServerContextManager();
  
  /**
   * The context that references without a context part resolve against, or null.
   */
  Context getDefaultServerContext();
  
  CallerController getCallerController();
  
  /**
   * Connection to the server the widget runs against (used to invoke context actions), or null.
   */
  RemoteConnector getConnector();
  
  ExecutorService getExecutorService();
  
  void start();
  
  void stop();
}
