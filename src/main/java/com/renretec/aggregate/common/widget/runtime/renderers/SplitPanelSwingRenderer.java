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
  
  @Override
  public JSplitPane createRender()
  {
    final JSplitPane pane = new JSplitPane(getComponent().getOrientation());
    List<WComponent> children = getComponent().getChildren();
    AbstractSwingViewer viewer = (AbstractSwingViewer) getEngine().getViewer();
    if (children.size() > 0)
    {
      JComponent first = viewer.getComponentRepresentation(children.get(0).getName());
      pane.setLeftComponent(first);
    }
    if (children.size() > 1)
    {
      JComponent second = viewer.getComponentRepresentation(children.get(1).getName());
      pane.setRightComponent(second);
    }
    if (getComponent().getDividerLocation() > 0)
    {
      pane.setDividerLocation(getComponent().getDividerLocation());
    }
    pane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new PropertyChangeListener()
    {
      @Override
      public void propertyChange(PropertyChangeEvent evt)
      {
        if (getRendererSupport() != null && getRendererSupport().isInteractive() && pane.getDividerLocation() != getComponent().getDividerLocation())
        {
          getComponent().setDividerLocation(pane.getDividerLocation());
        }
      }
    });
    return pane;
  }
  
  /**
   * Puts the representations of the panel's two children in the split pane.
   */
  public static void recompose(WSplitPanelContext context, AbstractSwingWidgetEngine engine, JSplitPane pane)
  {
    WSplitPanel panel = (WSplitPanel) context.getComponent();
    List<WComponent> children = panel.getChildren();
    AbstractSwingViewer viewer = (AbstractSwingViewer) engine.getViewer();
    pane.setOrientation(panel.getOrientation());
    pane.setLeftComponent(children.size() > 0 ? viewer.getComponentRepresentation(children.get(0).getName()) : null);
    pane.setRightComponent(children.size() > 1 ? viewer.getComponentRepresentation(children.get(1).getName()) : null);
    if (panel.getDividerLocation() > 0)
    {
      pane.setDividerLocation(panel.getDividerLocation());
    }
  }
}
