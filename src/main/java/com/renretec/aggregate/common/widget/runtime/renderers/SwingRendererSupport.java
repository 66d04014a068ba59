/*
 * Copies a component's bean properties onto its Swing render. Each renderer owns one support:
 * initRender and renderChanged push every readable property, and componentPropertyChanged pushes
 * one. All of them go through applyProperty, which picks size handling, a fixed rule for common
 * properties, an icon setter for image data, or a type-checked copy to the render's setter of the
 * same name. A failure on one property is logged at debug level and does not stop the rest.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.border.Border;

import org.apache.commons.beanutils.PropertyUtils;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.context.WComponentContext;

/**
 * Applies a component's properties to its render. The common ones (size, colours, font, border,
 * tool tip, cursor, enabled, visible, opaque, icons) have their own rules; any other property is
 * copied to the render's bean property of the same name when the render has a setter taking the
 * value. Renderers with special properties handle them before passing the rest here.
 */
public class SwingRendererSupport<C extends WComponent, CC extends WComponentContext, R extends JComponent>
{
  /**
   * Names never copied to a render, whether they come through applyCommonProperties or as a single
   * change, so structural values such as children, bounds and layout never reach a Swing component
   * by name.
   */
  private static final Set<String> NOT_COPIED = new HashSet<String>(Arrays.asList("class", "key", "contextClass", "description", "iconId", "helpId", "container", "headless",
      "dependentContainer", "dependentContainerHolder", "basic", "layout", "customProperties", "popupMenu", "index", "bounds", "children", "childCount", "name"));
  
  private final AbstractSwingRenderer<C, CC, R, ? extends SwingRendererSupport> renderer;
  
  public SwingRendererSupport(AbstractSwingRenderer<C, CC, R, ? extends SwingRendererSupport> renderer)
  {
    this.renderer = renderer;
  }
  
  public AbstractSwingRenderer<C, CC, R, ? extends SwingRendererSupport> getRenderer()
  {
    return renderer;
  }
  
  /**
   * Whether the render takes the user's input (false in the editor).
   */
  public boolean isInteractive()
  {
    // Depends only on the engine's editor flag; renderers use it to decide whether user input is
    // written back to the component.
    return !renderer.getEngine().isEditor();
  }
  
  public void initRender(R render)
  {
    applyCommonProperties(renderer.getComponent(), render);
  }
  
  public void componentPropertyChanged(String property)
  {
    R render = renderer.getRender();
    // Changes that arrive before a render exists are dropped.
    if (render != null)
    {
      applyProperty(renderer.getComponent(), render, property);
    }
  }
  
  /**
   * Applies every property again and lays the render out anew.
   */
  public void renderChanged()
  {
    R render = renderer.getRender();
    if (render != null)
    {
      applyCommonProperties(renderer.getComponent(), render);
      render.revalidate();
      render.repaint();
    }
  }
  
  /**
   * What the component's container shows instead of the representation, or null for the
   * representation itself.
   */
  public JComponent getProduction()
  {
    return null;
  }
  
  public void start()
  {
  }
  
  public void stop()
  {
  }
  
  /**
   * Applies every readable property of the component to the render.
   */
  public static void applyCommonProperties(WComponent component, JComponent render)
  {
    for (PropertyDescriptor pd : PropertyUtils.getPropertyDescriptors(component))
    {
      // Only properties with a getter are considered; whether the render can take a given one is
      // decided per property in applyProperty.
      if (pd.getReadMethod() == null || NOT_COPIED.contains(pd.getName()))
      {
        continue;
      }
      applyProperty(component, render, pd.getName());
    }
    // Size is applied once more after the loop, so it is set even when width and height are not
    // readable bean properties.
    applySize(component, render);
  }
  
  /**
   * Applies one property of the component to the render; failures are only logged.
   */
  public static void applyProperty(WComponent component, JComponent render, String property)
  {
    if (NOT_COPIED.contains(property))
    {
      return;
    }
    try
    {
      // Width and height are applied together as one preferred size, so changing either one
      // recomputes both.
      if ("width".equals(property) || "height".equals(property))
      {
        applySize(component, render);
        return;
      }
      
      // A property the component cannot read is ignored without logging.
      if (!PropertyUtils.isReadable(component, property))
      {
        return;
      }
      
      Object value = PropertyUtils.getProperty(component, property);
      
      // The cases below have fixed rules and return without trying the generic setter copy.
      switch (property)
      {
        case "background":
          // A null colour keeps the render's current colour instead of clearing it, and the same
          // holds for foreground and font, while border is set even when null.
          if (value != null)
          {
            render.setBackground((Color) value);
          }
          return;
        case "foreground":
          if (value != null)
          {
            render.setForeground((Color) value);
          }
          return;
        case "font":
          if (value != null)
          {
            render.setFont((Font) value);
          }
          return;
        case "border":
          render.setBorder((Border) value);
          return;
        case "cursor":
          // The value is a predefined cursor type number; null gives the default cursor.
          render.setCursor(Cursor.getPredefinedCursor(value != null ? ((Number) value).intValue() : Cursor.DEFAULT_CURSOR));
          return;
        case "opaque":
          // Only Boolean.TRUE makes the render opaque, so null means transparent.
          render.setOpaque(Boolean.TRUE.equals(value));
          render.repaint();
          return;
        case "visible":
          // Only Boolean.FALSE hides the render, so null keeps it visible. The parent is
          // revalidated so its layout closes or reopens the gap.
          render.setVisible(!Boolean.FALSE.equals(value));
          revalidateParent(render);
          return;
        default:
          break;
      }
      
      // Image data becomes an Icon and goes to a public setter that takes exactly Icon, such as
      // setIcon for the property icon. Empty data passes a null icon.
      if (value instanceof Data)
      {
        Icon icon = createIcon((Data) value);
        Method setter = findSetter(render, property, Icon.class);
        if (setter != null)
        {
          setter.invoke(render, icon);
          revalidateParent(render);
        }
        return;
      }
      
      // From here on the render needs a writable property with the same name.
      if (!PropertyUtils.isWriteable(render, property))
      {
        return;
      }
      
      PropertyDescriptor target = PropertyUtils.getPropertyDescriptor(render, property);
      Class<?> type = target.getPropertyType();
      // A null value is skipped for primitive setters and passed to object setters. A non-null
      // value must fit the setter type as isAssignable decides.
      if (value == null ? type.isPrimitive() : !isAssignable(type, value.getClass()))
      {
        return;
      }
      
      Object current = PropertyUtils.isReadable(render, property) ? PropertyUtils.getProperty(render, property) : null;
      // An equal current value skips both the set and the revalidation that follows it.
      if (current != null && current.equals(value))
      {
        return;
      }
      
      PropertyUtils.setProperty(render, property, value);
      revalidateParent(render);
    }
    catch (Exception ex)
    {
      // Logged at debug level and swallowed, so one failing property never stops the others in
      // applyCommonProperties.
      Log.WIDGETS.debug("Cannot apply property '" + property + "' of " + component.getName() + " to " + render.getClass().getSimpleName() + ": " + ex);
    }
  }
  
  /**
   * The component's width and height become the render's preferred size (a non-positive one keeps
   * the render's own).
   */
  public static void applySize(WComponent component, JComponent render)
  {
    int width = component.getWidth();
    int height = component.getHeight();
    // When neither dimension is set, any preferred size set earlier is dropped so the render sizes
    // itself again.
    if (width <= 0 && height <= 0)
    {
      if (render.isPreferredSizeSet())
      {
        resetPreferredSize(render);
        revalidateParent(render);
      }
      return;
    }
    Dimension size;
    if (width > 0 && height > 0)
    {
      size = new Dimension(width, height);
    }
    else
    {
      // When only one dimension is set, the other comes from the render's own preferred size,
      // computed after clearing any earlier one. Example: width 200, height 0 and an own size of
      // 80 by 24 give 200 by 24.
      resetPreferredSize(render);
      Dimension own = render.getPreferredSize();
      if (own == null)
      {
        // Fallback when the render reports no size: the unset side becomes 1, so width 200 and
        // height 0 give 200 by 1.
        own = new Dimension(Math.max(width, 1), Math.max(height, 1));
      }
      size = new Dimension(width > 0 ? width : own.width, height > 0 ? height : own.height);
    }
    render.setPreferredSize(size);
    // setSize also changes the current size at once, not only what a layout would request.
    render.setSize(size);
    revalidateParent(render);
  }
  
  /**
   * Lets the render compute its preferred size again (some library components refuse a null
   * size).
   */
  private static void resetPreferredSize(JComponent render)
  {
    try
    {
      render.setPreferredSize(null);
    }
    catch (RuntimeException ex)
    {
      Log.WIDGETS.debug("Cannot reset the preferred size of " + render.getClass().getSimpleName() + ": " + ex);
    }
  }
  
  public static Icon createIcon(Data data)
  {
    // Null data, null bytes or zero bytes give no icon.
    if (data == null || data.getData() == null || data.getData().length == 0)
    {
      return null;
    }
    return new ImageIcon(data.getData());
  }
  
  private static void revalidateParent(JComponent render)
  {
    render.revalidate();
    // The parent is revalidated as well, because a changed child size affects the parent's layout.
    Container parent = render.getParent();
    if (parent instanceof JComponent)
    {
      ((JComponent) parent).revalidate();
    }
    render.repaint();
  }
  
  private static Method findSetter(Object bean, String property, Class<?> type)
  {
    // Builds the bean setter name, so the property icon gives setIcon. getMethod finds only public
    // methods whose parameter is exactly the given type.
    String name = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
    try
    {
      return bean.getClass().getMethod(name, type);
    }
    catch (NoSuchMethodException ex)
    {
      return null;
    }
  }
  
  private static boolean isAssignable(Class<?> type, Class<?> valueClass)
  {
    // Primitive setters take only their exact wrapper: an Integer fits int but not long, and
    // short, byte and char setters never match.
    if (type.isPrimitive())
    {
      if (type == int.class)
        return valueClass == Integer.class;
      if (type == boolean.class)
        return valueClass == Boolean.class;
      if (type == double.class)
        return valueClass == Double.class;
      if (type == float.class)
        return valueClass == Float.class;
      if (type == long.class)
        return valueClass == Long.class;
      return false;
    }
    // Object setters accept any subclass of their type, except setters typed as a Component, so a
    // component value is never placed into the render by reflection.
    return type.isAssignableFrom(valueClass) && !(Component.class.isAssignableFrom(type));
  }
}
