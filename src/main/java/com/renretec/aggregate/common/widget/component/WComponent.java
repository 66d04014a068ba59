/*
 * Defines the contract every widget template component meets: fixed identity (type key,
 * description, icon and help ids, context class), structural flags, size and appearance, custom
 * property tables, listener registration, sibling ordering and cloning. Cloneable is extended so
 * implementations can use Object.clone, and clone is redeclared public with a WComponent return
 * type.
 */
package com.renretec.aggregate.common.widget.component;

import java.awt.Color;
import java.beans.PropertyChangeListener;

import com.renretec.aggregate.common.datatable.DataTable;

/**
 * A component of a widget template. Components are beans: every setter tells the property change
 * listeners, and the properties are what the component's context exposes as variables.
 */
public interface WComponent extends Cloneable
{
  /**
   * Component type, e.g. "label", "panel", "root".
   */
  String getKey();
  
  String getName();
  
  void setName(String name);
  
  String getDescription();
  
  String getIconId();
  
  String getHelpId();
  
  /**
   * Class of the context that exposes the component's properties.
   */
  Class getContextClass();
  
  /**
   * WAbstractComponent returns false for these four flags, and WButtonGroup overrides only
   * isHeadless to return true.
   */
  boolean isContainer();
  
  /**
   * A headless component has no visual representation of its own (e.g. a button group).
   */
  boolean isHeadless();
  
  boolean isDependentContainer();
  
  boolean isDependentContainerHolder();
  
  /**
   * In WAbstractComponent a width or height of 0 is the default.
   */
  int getWidth();
  
  void setWidth(int width);
  
  int getHeight();
  
  void setHeight(int height);
  
  boolean isOpaque();
  
  void setOpaque(boolean opaque);
  
  Color getBackground();
  
  void setBackground(Color background);
  
  boolean isVisible();
  
  void setVisible(boolean visible);
  
  /**
   * Looks up a table by name; WAbstractComponent returns null for a name that was never set.
   */
  DataTable getCustomProperty(String name);
  
  /**
   * In WAbstractComponent listeners hear of this change under "customProperties", not under the
   * custom property's own name.
   */
  void setCustomProperty(String name, DataTable value);
  
  void addPropertyChangeListener(PropertyChangeListener listener);
  
  void removePropertyChangeListener(PropertyChangeListener listener);
  
  /**
   * Position among the container's children where the container orders them (tabs, layers).
   */
  int getIndex();
  
  void setIndex(int index);
  
  /**
   * Whether this component goes after the other one among their siblings (higher index).
   */
  boolean greaterThan(WComponent other);
  
  /**
   * Property whose changes reorder the component among its siblings in the editor's tree.
   */
  String treeSortProperty();
  
  /**
   * Whether the editor keeps the component's proportions when resizing it.
   */
  boolean isResizeProportionally();
  
  WComponent clone();
}
