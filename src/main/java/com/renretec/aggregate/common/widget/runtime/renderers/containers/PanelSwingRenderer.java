/*
 * Fills a panel with its children's representations. createRender gets the panel from the
 * overridable createPanel and fills it with layoutChildren, which runs again whenever "layout" or
 * "children" changes. Representations come from the engine's viewer by child name.
 * getRepresentation wraps the render in a scroll pane for scrolling WPanels, creating that pane
 * once and keeping it in scrollPane. indexOf finds where a representation sits in the render.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.containers;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import com.renretec.aggregate.common.widget.WAbsoluteConstraints;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.component.WPanel;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingViewer;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.renderers.DefaultSwingComponentRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;

/**
 * A panel holding the representations of its children: in a grid (GridBagLayout, the children's
 * grid constraints) or at absolute positions (the children's x, y and z-order, at their preferred
 * size). Headless children (button groups) have no place. A scrolling panel is shown in a scroll
 * pane.
 */
public class PanelSwingRenderer<C extends WContainer, CC extends WContainerContext> extends DefaultSwingComponentRenderer<C, CC, JPanel, SwingRendererSupport>
{
  /**
   * Created on the first getRepresentation call of a scrolling panel and reused afterwards, so it
   * keeps the scroll policy chosen then.
   */
  private JScrollPane scrollPane;
  
  public PanelSwingRenderer(CC componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
  
  @Override
  public JPanel createRender()
  {
    JPanel panel = createPanel();
    layoutChildren(panel);
    return panel;
  }
  
  /**
   * Subclasses may supply another panel; layoutChildren sets its layout manager in any case.
   */
  protected JPanel createPanel()
  {
    return new JPanel();
  }
  
  /**
   * Puts the children's representations into the panel.
   */
  public void layoutChildren(JPanel panel)
  {
    // Clearing first means a layout run after a property change never adds a representation twice.
    panel.removeAll();
    WContainer container = getComponent();
    boolean absolute = container.getLayout() == WContainer.LAYOUT_ABSOLUTE;
    // A null layout means absolute positioning: the bounds set below are final, and the panel
    // never moves or resizes these children.
    panel.setLayout(absolute ? null : new GridBagLayout());
    
    for (WComponent child : container.getChildren())
    {
      if (child.isHeadless())
      {
        continue;
      }
      JComponent rep = getChildRepresentation(child);
      // Children with no representation yet are left out without error.
      if (rep == null)
      {
        continue;
      }
      WConstraints cs = container.getChildConstraints(child);
      if (absolute)
      {
        // The child is added before its z-order is set, because setComponentZOrder needs the
        // component to be in the panel already.
        panel.add(rep);
        // Absolute children always take their preferred size, so they do not grow or shrink with
        // the panel.
        Dimension size = rep.getPreferredSize();
        if (cs instanceof WAbsoluteConstraints)
        {
          WAbsoluteConstraints acs = (WAbsoluteConstraints) cs;
          rep.setBounds(acs.getX(), acs.getY(), size.width, size.height);
          // The z-order is clamped to 0..count-1, where count covers only the children added so
          // far. For example, the third child (count 3) with z-order 7 gets 2, and -1 gets 0.
          // Swing paints the lower index on top.
          panel.setComponentZOrder(rep, Math.max(0, Math.min(panel.getComponentCount() - 1, acs.getZOrder())));
        }
        else
        {
          // Without absolute constraints the child goes to the top-left corner.
          rep.setBounds(0, 0, size.width, size.height);
        }
      }
      else
      {
        // Children without grid constraints are placed with default WGridConstraints.
        panel.add(rep, cs instanceof WGridConstraints ? ((WGridConstraints) cs).toGridBagConstraints() : new WGridConstraints().toGridBagConstraints());
      }
    }
    // The panel may already be showing when it is laid out again, so it must be revalidated and
    // repainted to pick up the new children.
    panel.revalidate();
    panel.repaint();
  }
  
  protected JComponent getChildRepresentation(WComponent child)
  {
    return ((AbstractSwingViewer) getEngine().getViewer()).getComponentRepresentation(child.getName());
  }
  
  @Override
  public JComponent getRepresentation()
  {
    JPanel panel = getRender();
    C component = getComponent();
    // Containers that are not WPanels, and panels set to SCROLLING_NEVER, return the bare panel.
    if (component instanceof WPanel && ((WPanel) component).getScrolling() != WPanel.SCROLLING_NEVER)
    {
      if (scrollPane == null)
      {
        // SCROLLING_ALWAYS shows both scrollbars all the time; any other scrolling value shows
        // them as needed.
        boolean always = ((WPanel) component).getScrolling() == WPanel.SCROLLING_ALWAYS;
        scrollPane = new JScrollPane(panel, always ? ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS : ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            always ? ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS : ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Removing the border keeps the scroll pane from adding a frame around the panel.
        scrollPane.setBorder(null);
      }
      return scrollPane;
    }
    return panel;
  }
  
  @Override
  public void componentPropertyChanged(String property)
  {
    if ("layout".equals(property) || "children".equals(property))
    {
      // Both properties rebuild the whole panel from the current children and constraints; other
      // properties go to the base renderer.
      layoutChildren(getRender());
      return;
    }
    super.componentPropertyChanged(property);
  }
  
  /**
   * Index of the child's representation in the panel, or -1.
   */
  public int indexOf(Component c)
  {
    // The match is by identity. In an absolute layout, z-order changes move components, so the
    // index can differ from the child order.
    Component[] comps = getRender().getComponents();
    for (int i = 0; i < comps.length; i++)
    {
      if (comps[i] == c)
      {
        return i;
      }
    }
    return -1;
  }
}
