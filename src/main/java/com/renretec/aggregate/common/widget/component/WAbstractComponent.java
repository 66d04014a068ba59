package com.renretec.aggregate.common.widget.component;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.beans.PropertyChangeListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.border.Border;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.common.widget.WPropertyChangeSupport;

/**
 * Base of the widget components: identity (type key, name, description, icons, help, context class),
 * the appearance properties every component has, custom properties (named tables that the
 * component's context shows as variables) and property change support.
 */
public abstract class WAbstractComponent implements WComponent
{
  public static final String P_NAME = "name";
  public static final String P_WIDTH = "width";
  public static final String P_HEIGHT = "height";
  public static final String P_CUSTOM_PROPERTIES = "customProperties";
  
  public static final int DEFAULT_WIDTH = 100;
  public static final int DEFAULT_HEIGHT = 25;
  
  private final String key;
  private final Class contextClass;
  private final String description;
  private final String iconId;
  private final String helpId;
  
  private String name;
  private int width = DEFAULT_WIDTH;
  private int height = DEFAULT_HEIGHT;
  private boolean enabled = true;
  private boolean visible = true;
  private boolean opaque;
  private Color background;
  private Color foreground;
  private Font font;
  private String toolTipText;
  private int cursor;
  private Border border;
  private DataTable popupMenu;
  private int index;
  private Map<String, DataTable> customProperties = new LinkedHashMap<String, DataTable>();
  
  private transient WPropertyChangeSupport changeSupport;
  
  public WAbstractComponent(String name, String key, Class contextClass, String description, String iconId, String helpId)
  {
    this.name = name;
    this.key = key;
    this.contextClass = contextClass;
    this.description = description;
    this.iconId = iconId;
    this.helpId = helpId;
  }
  
  @Override
  public String getKey()
  {
    return key;
  }
  
  @Override
  public Class getContextClass()
  {
    return contextClass;
  }
  
  @Override
  public String getDescription()
  {
    return description;
  }
  
  @Override
  public String getIconId()
  {
    return iconId;
  }
  
  @Override
  public String getHelpId()
  {
    return helpId;
  }
  
  @Override
  public String getName()
  {
    return name;
  }
  
  @Override
  public void setName(String name)
  {
    String old = this.name;
    this.name = name;
    firePropertyChange(P_NAME, old, name);
  }
  
  @Override
  public boolean isContainer()
  {
    return false;
  }
  
  @Override
  public boolean isHeadless()
  {
    return false;
  }
  
  @Override
  public boolean isDependentContainer()
  {
    return false;
  }
  
  @Override
  public boolean isDependentContainerHolder()
  {
    return false;
  }
  
  /**
   * Basic components are offered in the editor's palette; the root panel is not.
   */
  public boolean isBasic()
  {
    return true;
  }
  
  /**
   * Whether the bean property is left out when the component is written to a template's XML: those
   * that are kept elsewhere in the XML or are not settings of the component.
   */
  public boolean shouldSkipPropertyEncoding(String name)
  {
    return name.equals("class");
  }
  
  @Override
  public int getWidth()
  {
    return width;
  }
  
  @Override
  public void setWidth(int width)
  {
    int old = this.width;
    this.width = width;
    firePropertyChange(P_WIDTH, old, width);
  }
  
  @Override
  public int getHeight()
  {
    return height;
  }
  
  @Override
  public void setHeight(int height)
  {
    int old = this.height;
    this.height = height;
    firePropertyChange(P_HEIGHT, old, height);
  }
  
  /**
   * Sets width (x) and height (y) at once.
   */
  public void setSize(java.awt.Point size)
  {
    setWidth(size.x);
    setHeight(size.y);
  }
  
  @Override
  public boolean greaterThan(WComponent other)
  {
    return getIndex() > other.getIndex();
  }
  
  @Override
  public String treeSortProperty()
  {
    return "index";
  }
  
  /**
   * Whether the editor keeps the component's proportions when resizing it.
   */
  @Override
  public boolean isResizeProportionally()
  {
    return false;
  }
  
  /**
   * Bounds at the origin with the component's size.
   */
  public Rectangle getBounds()
  {
    return new Rectangle(0, 0, width, height);
  }
  
  public boolean isEnabled()
  {
    return enabled;
  }
  
  public void setEnabled(boolean enabled)
  {
    boolean old = this.enabled;
    this.enabled = enabled;
    firePropertyChange("enabled", old, enabled);
  }
  
  @Override
  public boolean isVisible()
  {
    return visible;
  }
  
  @Override
  public void setVisible(boolean visible)
  {
    boolean old = this.visible;
    this.visible = visible;
    firePropertyChange("visible", old, visible);
  }
  
  @Override
  public boolean isOpaque()
  {
    return opaque;
  }
  
  @Override
  public void setOpaque(boolean opaque)
  {
    boolean old = this.opaque;
    this.opaque = opaque;
    firePropertyChange("opaque", old, opaque);
  }
  
  @Override
  public Color getBackground()
  {
    return background;
  }
  
  @Override
  public void setBackground(Color background)
  {
    Color old = this.background;
    this.background = background;
    firePropertyChange("background", old, background);
  }
  
  public Color getForeground()
  {
    return foreground;
  }
  
  public void setForeground(Color foreground)
  {
    Color old = this.foreground;
    this.foreground = foreground;
    firePropertyChange("foreground", old, foreground);
  }
  
  /**
   * Font, or null for the default.
   */
  public Font getFont()
  {
    return font;
  }
  
  public void setFont(Font font)
  {
    Font old = this.font;
    this.font = font;
    firePropertyChange("font", old, font);
  }
  
  public String getToolTipText()
  {
    return toolTipText;
  }
  
  public void setToolTipText(String toolTipText)
  {
    String old = this.toolTipText;
    this.toolTipText = toolTipText;
    firePropertyChange("toolTipText", old, toolTipText);
  }
  
  /**
   * One of the java.awt.Cursor types.
   */
  public int getCursor()
  {
    return cursor;
  }
  
  public void setCursor(int cursor)
  {
    int old = this.cursor;
    this.cursor = cursor;
    firePropertyChange("cursor", old, cursor);
  }
  
  /**
   * Border, or null for none.
   */
  public Border getBorder()
  {
    return border;
  }
  
  public void setBorder(Border border)
  {
    Border old = this.border;
    this.border = border;
    firePropertyChange("border", old, border);
  }
  
  /**
   * Popup menu items (a table of the popup menu format), or null for none.
   */
  public DataTable getPopupMenu()
  {
    return popupMenu;
  }
  
  public void setPopupMenu(DataTable popupMenu)
  {
    DataTable old = this.popupMenu;
    this.popupMenu = popupMenu;
    firePropertyChange("popupMenu", old, popupMenu);
  }
  
  /**
   * Position of the component among its container's children, where the container orders them
   * (tabs, layers).
   */
  @Override
  public int getIndex()
  {
    return index;
  }
  
  @Override
  public void setIndex(int index)
  {
    int old = this.index;
    this.index = index;
    firePropertyChange("index", old, index);
  }
  
  @Override
  public DataTable getCustomProperty(String name)
  {
    return customProperties.get(name);
  }
  
  /**
   * Adds or replaces a custom property. The component's context shows it as a variable of the same
   * name and lists it in its "customProperties" variable.
   */
  @Override
  public void setCustomProperty(String name, DataTable value)
  {
    Map<String, DataTable> old = new LinkedHashMap<String, DataTable>(customProperties);
    customProperties.put(name, value);
    firePropertyChange(P_CUSTOM_PROPERTIES, old, getCustomProperties());
  }
  
  public void removeCustomProperty(String name)
  {
    if (!customProperties.containsKey(name))
    {
      return;
    }
    Map<String, DataTable> old = new LinkedHashMap<String, DataTable>(customProperties);
    customProperties.remove(name);
    firePropertyChange(P_CUSTOM_PROPERTIES, old, getCustomProperties());
  }
  
  /**
   * Custom properties by name, in the order they were added (a copy).
   */
  public Map<String, DataTable> getCustomProperties()
  {
    return new LinkedHashMap<String, DataTable>(customProperties);
  }
  
  public void setCustomProperties(Map<String, DataTable> customProperties)
  {
    Map<String, DataTable> old = getCustomProperties();
    this.customProperties = new LinkedHashMap<String, DataTable>(customProperties);
    firePropertyChange(P_CUSTOM_PROPERTIES, old, getCustomProperties());
  }
  
  protected synchronized WPropertyChangeSupport getChangeSupport()
  {
    if (changeSupport == null)
    {
      changeSupport = new WPropertyChangeSupport(this);
    }
    return changeSupport;
  }
  
  @Override
  public void addPropertyChangeListener(PropertyChangeListener listener)
  {
    getChangeSupport().addPropertyChangeListener(listener);
  }
  
  @Override
  public void removePropertyChangeListener(PropertyChangeListener listener)
  {
    getChangeSupport().removePropertyChangeListener(listener);
  }
  
  public PropertyChangeListener[] getPropertyChangeListeners()
  {
    return getChangeSupport().getPropertyChangeListeners();
  }
  
  protected void firePropertyChange(String propertyName, Object oldValue, Object newValue)
  {
    if (changeSupport == null || Util.equals(oldValue, newValue) && oldValue != null)
    {
      return;
    }
    changeSupport.firePropertyChange(propertyName, oldValue, newValue);
  }
  
  /**
   * Tells the listeners that the component's placement in its container changed; the property is
   * one of WidgetConstants.CONSTRAINTS_PROPERTIES_LIST.
   */
  public void fireConstraintsChanged(String property, Object oldValue, Object newValue)
  {
    firePropertyChange(property, oldValue, newValue);
  }
  
  protected void fireCollectionElementAdded(String propertyName, Object addedValue)
  {
    if (changeSupport != null)
    {
      changeSupport.fireCollectionElementAdded(propertyName, addedValue);
    }
  }
  
  protected void fireCollectionElementRemoved(String propertyName, Object removedValue)
  {
    if (changeSupport != null)
    {
      changeSupport.fireCollectionElementRemoved(propertyName, removedValue);
    }
  }
  
  /**
   * A copy with the same properties (custom property tables are copied) and no listeners.
   */
  @Override
  public WAbstractComponent clone()
  {
    try
    {
      WAbstractComponent clone = (WAbstractComponent) super.clone();
      clone.changeSupport = null;
      clone.customProperties = new LinkedHashMap<String, DataTable>();
      for (Map.Entry<String, DataTable> entry : customProperties.entrySet())
      {
        clone.customProperties.put(entry.getKey(), entry.getValue() != null ? entry.getValue().clone() : null);
      }
      clone.popupMenu = popupMenu != null ? popupMenu.clone() : null;
      return clone;
    }
    catch (CloneNotSupportedException ex)
    {
      throw new IllegalStateException(ex);
    }
  }
  
  @Override
  public String toString()
  {
    return key + ":" + name;
  }
}
