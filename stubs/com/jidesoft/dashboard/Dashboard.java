// Stands in for the commercial JIDE Dashboard (com.jidesoft.dashboard.Dashboard), which no registry
// serves: only the members this project calls. Plain Swing: columns side by side, each a panel laying
// its gadget components out top to bottom.
package com.jidesoft.dashboard;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

import com.jidesoft.swing.JideBoxLayout;

/**
 * A dashboard: gadget components in columns.
 */
public class Dashboard extends JPanel implements Scrollable
{
  private final List<JPanel> columns = new ArrayList<JPanel>();
  private boolean columnResizable;

  public Dashboard()
  {
    setColumnCount(1);
  }

  /**
   * Only stored: no code of this stub reads it, while JIDE's Dashboard acts on it.
   */
  public void setColumnResizable(boolean columnResizable)
  {
    this.columnResizable = columnResizable;
  }

  public boolean isColumnResizable()
  {
    return columnResizable;
  }

  /**
   * Sets the number of columns; gadgets of removed columns move to the last one kept.
   */
  public void setColumnCount(int count)
  {
    count = Math.max(1, count);
    List<Component> moved = new ArrayList<Component>();
    while (columns.size() > count)
    {
      JPanel column = columns.remove(columns.size() - 1);
      for (Component c : column.getComponents())
      {
        moved.add(c);
      }
      column.removeAll();
    }
    while (columns.size() < count)
    {
      JPanel column = new JPanel();
      column.setOpaque(false);
      column.setLayout(new JideBoxLayout(column, JideBoxLayout.Y_AXIS));
      columns.add(column);
    }
    for (Component c : moved)
    {
      columns.get(count - 1).add(c, JideBoxLayout.FIX);
    }
    removeAll();
    setLayout(new GridLayout(1, count));
    for (JPanel column : columns)
    {
      add(column);
    }
    revalidate();
  }

  public int getColumnCount()
  {
    return columns.size();
  }

  public Container getGadgetContainer(int column)
  {
    return columns.get(column);
  }

  /**
   * The gadget components shown, column by column.
   */
  public GadgetComponent[] getGadgetComponents()
  {
    List<GadgetComponent> res = new ArrayList<GadgetComponent>();
    for (JPanel column : columns)
    {
      for (Component c : column.getComponents())
      {
        if (c instanceof GadgetComponent)
        {
          res.add((GadgetComponent) c);
        }
      }
    }
    return res.toArray(new GadgetComponent[res.size()]);
  }

  void addGadgetComponent(GadgetComponent component, int column, int row)
  {
    JPanel target = columns.get(Math.max(0, Math.min(column, columns.size() - 1)));
    int index = row < 0 || row > target.getComponentCount() ? -1 : row;
    target.add((Component) component, JideBoxLayout.FIX, index);
    revalidate();
    repaint();
  }

  boolean removeGadgetComponent(GadgetComponent component)
  {
    for (JPanel column : columns)
    {
      for (Component c : column.getComponents())
      {
        if (c == component)
        {
          column.remove(c);
          revalidate();
          repaint();
          return true;
        }
      }
    }
    return false;
  }

  public java.awt.Dimension getPreferredScrollableViewportSize()
  {
    return getPreferredSize();
  }

  public int getScrollableUnitIncrement(java.awt.Rectangle visibleRect, int orientation, int direction)
  {
    return 16;
  }

  public int getScrollableBlockIncrement(java.awt.Rectangle visibleRect, int orientation, int direction)
  {
    return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
  }

  public boolean getScrollableTracksViewportWidth()
  {
    return true;
  }

  public boolean getScrollableTracksViewportHeight()
  {
    return false;
  }
}
