/*
 * Shows a WSplitPanel as a JSplitPane. recompose copies the orientation, layout flags and divider
 * location, and takes the viewer's representations of the first two children as the left and right
 * sides. createRender calls it once, then listens for divider moves and writes each new location
 * back to the component.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JSplitPane;

import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WSplitPanel;
import com.renretec.aggregate.common.widget.context.WSplitPanelContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingViewer;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

/**
 * A split pane showing the first two frames; a moved divider is written back to the component.
 */
public class SplitPanelSwingRenderer extends DefaultSwingComponentRenderer<WSplitPanel, WSplitPanelContext, JSplitPane, SwingRendererSupport>
{
  public SplitPanelSwingRenderer(WSplitPanelContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
  
  /**
   * Puts the representations of the split panel's first two frames into the pane, with the
   * component's orientation and divider location.
   */
  public static void recompose(WSplitPanelContext context, AbstractSwingWidgetEngine engine, JSplitPane pane)
  {
    WSplitPanel panel = context.getComponent();
    AbstractSwingViewer viewer = (AbstractSwingViewer) engine.getViewer();
    List<WComponent> children = panel.getChildren();
    pane.setOrientation(panel.getOrientation());
    // Only the children at positions 0 and 1 are shown. A missing child leaves its side empty, and
    // any later children are not placed in the pane.
    pane.setLeftComponent(children.size() > 0 ? viewer.getComponentRepresentation(children.get(0).getName()) : null);
    pane.setRightComponent(children.size() > 1 ? viewer.getComponentRepresentation(children.get(1).getName()) : null);
    pane.setContinuousLayout(panel.isContinuousLayout());
    pane.setOneTouchExpandable(panel.isOneTouchExpandable());
    // A location of zero or less keeps the pane's own divider position rather than pinning the
    // divider to the edge.
    if (panel.getDividerLocation() > 0)
    {
      pane.setDividerLocation(panel.getDividerLocation());
    }
  }
  
  @Override
  public JSplitPane createRender()
  {
    final JSplitPane pane = new JSplitPane(getComponent().getOrientation());
    recompose(getComponentContext(), getEngine(), pane);
    pane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new PropertyChangeListener()
    {
      @Override
      public void propertyChange(PropertyChangeEvent evt)
      {
        // Writes only when a renderer support is present and interactive, and only when the
        // location differs. Because of that check, a location that recompose set from the
        // component is not written back again.
        if (getRendererSupport() != null && getRendererSupport().isInteractive() && pane.getDividerLocation() != getComponent().getDividerLocation())
        {
          getComponent().setDividerLocation(pane.getDividerLocation());
        }
      }
    });
    return pane;
  }
}
