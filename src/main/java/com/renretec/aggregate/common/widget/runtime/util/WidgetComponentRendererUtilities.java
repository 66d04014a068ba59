/*
 * Stateless static helpers for the Swing renderers: sizing a render from its component, making one
 * Swing component the sole content of a container, converting grid constraints, wrapping a panel
 * in a scroll pane according to the container's scrolling setting, and recognising icon
 * properties.
 */
package com.renretec.aggregate.common.widget.runtime.util;

import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.component.WPanel;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.WGridConstraints;
import javax.swing.ScrollPaneConstants;
import javax.swing.JScrollPane;
import javax.swing.JPanel;
import java.awt.GridBagConstraints;
import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JComponent;

/**
 * Helpers the renderers share for swapping what their panels show.
 */
public class WidgetComponentRendererUtilities
{
  /**
   * The component's width and height become the render's preferred size.
   */
  public static void setRendererSize(JComponent render, com.renretec.aggregate.common.widget.component.WComponent component)
  {
    com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport.applySize(component, render);
  }
  
  /**
   * Makes the component the only content of the container, filling it.
   */
  public static void replaceMainComponent(Container container, JComponent component)
  {
    // Everything is removed first, whatever layout held it, so the new component is never shown
    // beside older content.
    container.removeAll();
    // The layout is switched only when needed, so an existing BorderLayout is kept with its
    // settings.
    if (!(container.getLayout() instanceof BorderLayout))
    {
      container.setLayout(new BorderLayout());
    }
    // A null component just leaves the container empty.
    if (component != null)
    {
      container.add(component, BorderLayout.CENTER);
    }
    // invalidate and validate lay the container out at once, and for a JComponent, revalidate also
    // queues layout up to its validate root, so size changes reach the parents.
    container.invalidate();
    container.validate();
    container.repaint();
    if (container instanceof JComponent)
    {
      ((JComponent) container).revalidate();
    }
  }
  
  public static GridBagConstraints convertConstraintsToGridBag(WGridConstraints constraints)
  {
    // Null constraints become a default WGridConstraints, so callers always get a
    // GridBagConstraints.
    return (constraints != null ? constraints : new WGridConstraints()).toGridBagConstraints();
  }
  
  
  /**
   * A scroll pane around the panel when the container scrolls, or null when it does not.
   */
  public static JScrollPane createScrollPane(JPanel panel, WContainerContext context)
  {
    // A null context, a component that is not a WPanel, or scrolling set to never all give null,
    // and the caller then uses the panel directly.
    WComponent component = context != null ? context.getComponent() : null;
    if (!(component instanceof WPanel) || ((WPanel) component).getScrolling() == WPanel.SCROLLING_NEVER)
    {
      return null;
    }
    boolean always = ((WPanel) component).getScrolling() == WPanel.SCROLLING_ALWAYS;
    // Always mode shows both scrollbars all the time; otherwise each one appears only when the
    // content overflows.
    JScrollPane scrollPane = new JScrollPane(panel, always ? ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS : ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
        always ? ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS : ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    // No border and a transparent pane and viewport, so what lies behind shows through as if the
    // panel were not wrapped.
    scrollPane.setBorder(null);
    scrollPane.setOpaque(false);
    scrollPane.getViewport().setOpaque(false);
    return scrollPane;
  }
  
  /**
   * Whether the property holds an icon (its name ends with "icon", ignoring case).
   */
  public static boolean isIconProperty(String property)
  {
    // For example, "backgroundIcon" and "ICON" match, while "iconSize" does not.
    return property != null && property.toLowerCase().endsWith("icon");
  }
}
