/*
 * Runs the widget being edited in its own docked preview frame: the constructor hands a clone of
 * the GUI builder's widget to the engine, sizes the frame from the root panel and arranges for
 * closing the frame to stop the engine. After the engine starts successfully, the viewer's main
 * component is placed into the frame and the frame is docked. stop() undoes this by shutting the
 * frame down, removing it from the docking manager, returning to the work form and restoring the
 * toolbar button. The data model, main frame, action executor and script compiler all come from
 * the GUI builder, so the preview shares them with the editor.
 */
package com.renretec.aggregate.client.guibuilder;

import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;
import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.InternalFrame;
import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.common.script.ScriptCompiler;
import com.renretec.aggregate.common.util.ReferredActionExecutor;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.aggregate.common.widget.engine.WidgetDataModel;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingViewer;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.DefaultSwingViewer;
import com.renretec.aggregate.component.ComponentHelper;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Level;
import org.xml.sax.SAXException;

/**
 * 
 * Runs a copy of the edited widget in a separate frame. Data model and some
 * minor actions are delegated to GUI Builder.
 * 
 */
abstract class WidgetPreviewer extends AbstractSwingWidgetEngine
{
  private final GBToolBar     toolbar;
  private final InternalFrame frame;
  
  public WidgetPreviewer(GBToolBar toolbar, String title, String uniqueScriptPrefix) throws ParserConfigurationException, SAXException, IOException
  {
    // Passing a clone means the preview can change its widget without touching the one open in the
    // editor.
    super(title, toolbar.getGuiBuilder().getMainFrame(), toolbar.getGuiBuilder().getServerContextManager(), toolbar.getGuiBuilder().getDefaultServerContext(), null, toolbar.getGuiBuilder().getWidget().clone(), null, uniqueScriptPrefix, toolbar.getGuiBuilder().getConnector(), ComponentHelper.getIoThreadPool(),
        false);
    this.toolbar = toolbar;
    // The frame size is derived from the editor's root panel dimensions together with the work
    // form frame.
    int width = toolbar.getGuiBuilder().getWidget().getRootPanel().getWidth();
    int height = toolbar.getGuiBuilder().getWidget().getRootPanel().getHeight();
    Dimension size = ClientUtils.getWidgetFrameSize(toolbar.getGuiBuilder().getWorkFormFrame(), new Dimension(width, height));
    WindowLocation location = new WindowLocation(1, 2, 1, size);
    // The key "widgetPreview" must match the key that stop() passes to removeFrame.
    frame = new InternalFrame("widgetPreview", Pres.get().getString("gbRunWidget"), location, null, true, false, null);
    // Closing or removing the docked frame in the UI stops the engine, which also resets the
    // toolbar.
    frame.addDockableFrameListener(new DockableFrameAdapter() {
      public void dockableFrameRemoved(DockableFrameEvent event)
      {
        stop();
      }
    });

    frame.getContentPane().setLayout(new GridBagLayout());
    // Connects the GUI builder's debug log to the preview viewer's component context manager, so
    // it reports on the running copy.
    toolbar.getGuiBuilder().startDebugLog(getViewer().getComponentContextManager());
    
  }
  
  public abstract GUIBuilder getGuiBuilder();
  
  /**
   * The preview engine reuses the editor's data model rather than building its own.
   */
  protected WidgetDataModel createDataModel()
  {
    return getGuiBuilder().getDataModel();
  }
  
  @Override
  public Frame getMainFrame()
  {
    return getGuiBuilder().getMainFrame();
  }
  
  @Override
  public void start()
  {
    super.start();
    // Runs after super.start() so the button turns into a stop button only once the engine has
    // been started.
    toolbar.makePreviewButtonToStopWidget();
  }
  
  @Override
  public void stop()
  {
    // The engine is stopped before its frame is shut down and undocked, and the work form is shown
    // again afterwards.
    super.stop();
    
    frame.shutdown();
    getGuiBuilder().getMainFrame().getDockingManager().removeFrame("widgetPreview");
    getGuiBuilder().showWorkForm();
    toolbar.makePreviewButtonToRunWidget();
  }

  
  protected void afterEngineStopped()
  {
    
  }
  
  @Override
  protected AbstractSwingViewer createGEViewer()
  {
    return new DefaultSwingViewer(this);
  }
  
  @Override
  protected void onStartSuccess()
  {
    super.onStartSuccess();
    
    // A single grid cell with fill BOTH and weight 1 lets the rendered widget take all of the
    // frame's content area.
    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1.0;
    c.weighty = 1.0;
    
    // Earlier content is cleared first, so a restart never leaves two main components in the
    // frame.
    frame.getContentPane().removeAll();
    frame.getContentPane().add(getViewer().getMainTemplateComponent(), c);
    
    // The frame is docked only here, after a successful start, so a failed start never shows an
    // empty preview.
    getGuiBuilder().getMainFrame().getDockingManager().addFrame(frame);
  }
  
  /**
   * Swaps the viewer's current main component into the frame and resizes the frame to its
   * preferred size; it throws IllegalStateException if the viewer has no main component yet.
   */
  public void resetMainComponent()
  {
    
    if(getViewer().getMainTemplateComponent() != null)
    {
      GridBagConstraints c = new GridBagConstraints();
      c.fill = GridBagConstraints.BOTH;
      c.weightx = 1.0;
      c.weighty = 1.0;
      
      frame.getContentPane().removeAll();
      frame.getContentPane().add(getViewer().getMainTemplateComponent(), c);
      frame.setSize(getViewer().getMainTemplateComponent().getPreferredSize());
    }
    else
    {
      throw new IllegalStateException("Root panel renderer is not initialized yet.");
    }
  }
  
  public ReferredActionExecutor getActionExecutor()
  {
    return getGuiBuilder().getActionExecutor();
  }
  
  public ScriptCompiler getScriptCompiler()
  {
    return getGuiBuilder().getScriptCompiler();
  }
  
  protected void showErrorToClient(String title, String message, Exception ex)
  {
    // Errors are shown over the GUI builder's main frame and logged at WARN level.
    ClientUtils.showError(getGuiBuilder().getMainFrame(), Level.WARN, title, message, ex);
  }
  
}
