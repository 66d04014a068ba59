/*
 * Renders a WDevice through DeviceRendererHelper and keeps it live. Colour changes recolour the
 * existing SVG canvas, image or label changes rebuild the panel's contents, and stop releases the
 * canvas. A double click resolves the device's context through the engine's server context manager
 * and hands it to ObjectClickHelper.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.widget.component.WDevice;
import com.renretec.aggregate.common.widget.context.WDeviceContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.util.JVectorDrawingCanvas;
import com.renretec.aggregate.common.widget.runtime.util.ObjectClickHelper;

/**
 * A device's picture with its labels, tinted in the device colour; a double click runs the
 * device context's default action.
 */
public class DeviceSwingRenderer extends DefaultSwingComponentRenderer<WDevice, WDeviceContext, JPanel, SwingRendererSupport>
{
  public DeviceSwingRenderer(WDeviceContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
  
  @Override
  public JPanel createRender()
  {
    JPanel panel = DeviceRendererHelper.createRender(getComponent(), DeviceRendererHelper.createLabels(getComponent().getLabels()));
    panel.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        // This needs both a device and a context manager; single clicks are ignored.
        if (e.getClickCount() == 2 && getComponent().getDevice() != null && getEngine().getServerContextManager() != null)
        {
          Context con = getEngine().getServerContextManager().get(getComponent().getDevice(), getEngine().getCallerController());
          ObjectClickHelper.processClick(con, getEngine().getConnector());
        }
      }
    });
    return panel;
  }
  
  @Override
  public void componentPropertyChanged(String property)
  {
    if ("color".equals(property))
    {
      // Recolouring only affects SVG images; a plain picture is left as it is.
      JVectorDrawingCanvas canvas = DeviceRendererHelper.findVectorDrawingCanvas(getRender());
      if (canvas != null)
      {
        canvas.setMatrixColor(getComponent().getColor());
      }
      return;
    }
    if ("image".equals(property) || "labels".equals(property))
    {
      JPanel panel = getRender();
      // The old canvas is disposed before rebuilding, so its SVG processing does not outlive the
      // swap.
      DeviceRendererHelper.stopSVGProcessing(panel);
      JPanel fresh = DeviceRendererHelper.createRender(getComponent(), DeviceRendererHelper.createLabels(getComponent().getLabels()));
      panel.removeAll();
      // Children move from a fresh panel into the existing one. This keeps the same render
      // instance, and with it the double-click listener.
      for (java.awt.Component c : fresh.getComponents())
      {
        panel.add(c);
      }
      panel.setPreferredSize(fresh.getPreferredSize());
      panel.revalidate();
      panel.repaint();
      return;
    }
    super.componentPropertyChanged(property);
  }
  
  @Override
  public void stop()
  {
    // The SVG canvas, if there is one, is released before the base renderer stops.
    DeviceRendererHelper.stopSVGProcessing(getRender());
    super.stop();
  }
}
