/*
 * Hosts an EventLog in a panel that starts out empty, and recreates the log whenever a setting
 * that shapes it changes. start builds the first log, so nothing is shown before start. Every
 * rebuild shuts down the previous log, puts the new one in the panel, and starts it only in
 * interactive mode. stop shuts down the current log before the base renderer stops.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.widget.component.WEventLog;
import com.renretec.aggregate.common.widget.context.WEventLogContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.component.eventlog.EventLog;

/**
 * The event log component listing the widget's events (in the sections the component asks for),
 * started with the renderer and shut down with it. A changed setting builds a new log.
 */
public class EventLogSwingRenderer extends DefaultSwingComponentRenderer<WEventLog, WEventLogContext, JPanel, SwingRendererSupport>
{
  /**
   * Holds the live log, or null before start and after stop; only buildLog and shutdownLog change
   * it.
   */
  private EventLog eventLog;
  
  public EventLogSwingRenderer(WEventLogContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
  
  @Override
  public JPanel createRender()
  {
    return new JPanel(new BorderLayout());
  }
  
  private void buildLog()
  {
    shutdownLog();
    WEventLog c = getComponent();
    // Sections becomes two flags: history-only turns realtime off, realtime-only turns history
    // off, and any other value turns both on.
    boolean realtime = c.getSections() != WEventLog.SECTIONS_HISTORY;
    boolean history = c.getSections() != WEventLog.SECTIONS_REALTIME;
    // With a connector, the log is built on it; otherwise it uses the engine's server context
    // manager and caller controller.
    if (getEngine().getConnector() != null)
    {
      eventLog = new EventLog(getEngine().getConnector(), c.getEvents(), realtime, history, c.isShowContexts(), c.isShowNames(), c.isShowLevels(), c.isShowData(),
          c.isShowAcknowledgements(), c.isShowEnrichments(), null);
    }
    else
    {
      eventLog = new EventLog(getEngine().getServerContextManager(), getEngine().getCallerController(), null, c.getEvents(), realtime, history, c.isShowContexts(), c.isShowNames(),
          c.isShowLevels(), c.isShowData(), c.isShowAcknowledgements(), c.isShowEnrichments());
    }
    JPanel panel = getRender();
    panel.removeAll();
    panel.add(eventLog, BorderLayout.CENTER);
    panel.revalidate();
    if (getRendererSupport() == null || getRendererSupport().isInteractive())
    {
      try
      {
        // A failure to start is logged as a warning and leaves the log in the panel but not
        // running.
        eventLog.start(c.isPreloadHistory());
      }
      catch (Exception ex)
      {
        Log.WIDGETS.warn("Error starting event log of " + c.getName(), ex);
      }
    }
  }
  
  private void shutdownLog()
  {
    if (eventLog != null)
    {
      try
      {
        eventLog.shutdown();
      }
      catch (Exception ex)
      {
        Log.WIDGETS.debug("Error stopping event log", ex);
      }
      // The field is cleared even when shutdown failed, so a later build never shuts down the same
      // log twice.
      eventLog = null;
    }
  }
  
  @Override
  public void start()
  {
    super.start();
    buildLog();
  }
  
  @Override
  public void componentPropertyChanged(String property)
  {
    if (WEventLogContext.class != null && isLogProperty(property))
    {
      buildLog();
      return;
    }
    super.componentPropertyChanged(property);
  }
  
  /**
   * A change to any of these property names causes a full rebuild rather than an update of the
   * existing log.
   */
  private static boolean isLogProperty(String property)
  {
    switch (property)
    {
      case "events":
      case "sections":
      case "showContexts":
      case "showNames":
      case "showLevels":
      case "showData":
      case "showAcknowledgements":
      case "showEnrichments":
      case "filter":
      case "mode":
        return true;
      default:
        return false;
    }
  }
  
  @Override
  public void stop()
  {
    shutdownLog();
    super.stop();
  }
}
