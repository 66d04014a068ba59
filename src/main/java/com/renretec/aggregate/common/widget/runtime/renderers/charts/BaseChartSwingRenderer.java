/*
 * Shows any chart as a BorderLayout panel that holds a centred label, whose text is read from the
 * resources under "rLoading", until the chart support fills it. The panel itself is the render;
 * the built chart comes later from the support's build, run through the engine's executor when it
 * has one.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.Rres;
import com.renretec.aggregate.common.widget.runtime.renderers.DefaultSwingComponentRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;

/**
 * Renderer of every chart: a panel that the chart support fills with the built chart (built away
 * from the event thread, a "loading" label until then).
 */
public class BaseChartSwingRenderer extends DefaultSwingComponentRenderer<WComponent, WComponentContext, JPanel, SwingRendererSupport>
{
  public BaseChartSwingRenderer(WComponentContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
  
  @Override
  public JPanel createRender()
  {
    JPanel panel = new JPanel(new BorderLayout());
    // The label sits in the same CENTER slot the built chart or a failure label goes to.
    panel.add(new JLabel(Rres.get().getString("rLoading"), SwingConstants.CENTER), BorderLayout.CENTER);
    return panel;
  }
}
