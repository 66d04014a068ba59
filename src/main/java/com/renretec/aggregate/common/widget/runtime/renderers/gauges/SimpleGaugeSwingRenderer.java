/*
 * Shows a dial built by GaugeRendererHelper.createSimpleGaugeRender, centred in a see-through
 * BorderLayout panel. A change to "value" stops here. A property whose variable definition belongs
 * to a group starting with the gauge group prefix rebuilds the dial and swaps it into the same
 * panel. Every other property goes to the base renderer.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.gauges;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import com.renretec.aggregate.common.widget.gauge.WSimpleGauge;
import com.renretec.aggregate.common.widget.gauge.WSimpleGaugeContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.renderers.DefaultSwingComponentRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.util.WidgetComponentRendererUtilities;

/**
 * A dial gauge drawn by the chart library from the component's layers. The value moves the
 * pointers through the component's datasets; other gauge settings build the dial anew.
 */
public class SimpleGaugeSwingRenderer extends DefaultSwingComponentRenderer<WSimpleGauge, WSimpleGaugeContext, JPanel, SwingRendererSupport>
{
  public SimpleGaugeSwingRenderer(WSimpleGaugeContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
  
  @Override
  public JPanel createRender()
  {
    JPanel panel = new JPanel(new BorderLayout());
    // A non-opaque panel lets the container's background show around the dial.
    panel.setOpaque(false);
    panel.add(GaugeRendererHelper.createSimpleGaugeRender(getComponent()), BorderLayout.CENTER);
    return panel;
  }
  
  @Override
  public void componentPropertyChanged(String property)
  {
    if ("value".equals(property))
    {
      return;
    }
    // The match is by prefix, so every group whose name starts with GROUP_GAUGE counts; properties
    // with no definition or no group fall through to the base renderer.
    if (getComponentContext().getVariableDefinition(property) != null && getComponentContext().getVariableDefinition(property).getGroup() != null
        && getComponentContext().getVariableDefinition(property).getGroup().startsWith(com.renretec.aggregate.common.widget.gauge.WAbstractGaugeContext.GROUP_GAUGE))
    {
      // The new dial replaces the old one inside the existing render panel, so the render stays
      // the same object.
      WidgetComponentRendererUtilities.replaceMainComponent(getRender(), GaugeRendererHelper.createSimpleGaugeRender(getComponent()));
      return;
    }
    super.componentPropertyChanged(property);
  }
}
