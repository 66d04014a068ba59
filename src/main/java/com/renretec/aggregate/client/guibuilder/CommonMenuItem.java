/*
 * Collects what is needed to build one menu entry, including its listeners and optional submenu,
 * and orders entries by an index through compareTo.
 */
package com.renretec.aggregate.client.guibuilder;

import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JMenu;

public class CommonMenuItem implements Comparable
{
  private String name;
  private int kind;
  private List<ActionListener> listeners = new LinkedList();
  private int counter;
  private boolean hasMenu;
  private boolean separatorNeeded;
  private JMenu subMenu;
  /**
   * Entries whose index is never set share 1000 and compare as equal.
   */
  private int index = 1000;

  public CommonMenuItem(int kind, String name)
  {
    this.kind = kind;
    this.name = name;
  }

  public void touch()
  {
    counter++;
  }

  /**
   * Sets the submenu flag as well as storing the menu, so isSubMenu reports true after this call.
   */
  public void addSubMenu(JMenu subMenu)
  {
    setSubMenu(true);
    this.subMenu = subMenu;
  }

  public String getName()
  {
    return name;
  }

  public List<ActionListener> getListeners()
  {
    return listeners;
  }

  public void addActionListener(ActionListener listener)
  {
    listeners.add(listener);
  }

  public int getKind()
  {
    return kind;
  }

  public boolean isSubMenu()
  {
    return hasMenu;
  }

  public void setSubMenu(boolean subMenu)
  {
    this.hasMenu = subMenu;
  }

  public boolean isSeparatorNeeded()
  {
    return separatorNeeded;
  }

  public void setSeparatorNeeded(boolean separatorNeeded)
  {
    this.separatorNeeded = separatorNeeded;
  }

  public int getCounter()
  {
    return counter;
  }

  public JMenu getSubMenu()
  {
    return subMenu;
  }

  public int getIndex()
  {
    return index;
  }

  public void setIndex(int index)
  {
    this.index = index;
  }

  /**
   * Orders by descending index: this at 5 against another at 10 gives 10 - 5 = 5, so this sorts
   * after it; objects that are not menu items compare as equal.
   */
  @Override
  public int compareTo(Object o)
  {
    if (o instanceof CommonMenuItem)
      return ((CommonMenuItem) o).index - index;
    else
      return 0;
  }
}
