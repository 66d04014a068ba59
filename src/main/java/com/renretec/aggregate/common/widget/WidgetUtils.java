/*
 * Stateless helpers around WidgetTemplate: finding components by name, parent or visibility by
 * walking the tree from the root panel, and turning fonts and Swing borders into text and back for
 * storage. A counter shared by the whole program makes script class prefixes unique, and one
 * compiler instance is handed to every caller. Each encode method writes the exact form that its
 * decode counterpart parses.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.context.Context;
import java.util.concurrent.atomic.AtomicLong;

import com.renretec.aggregate.common.script.InMemoryScriptCompiler;
import com.renretec.aggregate.common.script.ScriptCompiler;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WComponentContext;

/**
 * Lookups in a widget's component tree and other helpers of the widget model.
 */
public class WidgetUtils
{
  /**
   * Shared by both prefix overloads; incrementAndGet starts at 1 and gives every caller a
   * different number, even across threads.
   */
  private static final AtomicLong SCRIPT_PREFIX_COUNTER = new AtomicLong();
  
  /**
   * Created once when the class loads and then shared.
   */
  private static final ScriptCompiler DEFAULT_SCRIPT_COMPILER = new InMemoryScriptCompiler();
  
  /**
   * Component of the name anywhere in the widget (the root panel, also found as "", its descendants
   * and the button groups), or null.
   */
  public static WComponent getComponentByName(WidgetTemplate widget, String name)
  {
    if (name == null)
    {
      return null;
    }
    // The root panel's resource and context are named ""
    if (name.length() == 0)
    {
      return widget.getRootPanel();
    }
    // The full list starts with the root panel, so a named root is found here too, and a component
    // wins over a button group of the same name because groups are searched only afterwards.
    for (WComponent comp : widget.getFullComponentList())
    {
      if (name.equals(comp.getName()))
      {
        return comp;
      }
    }
    return widget.getButtonGroup(name);
  }
  
  /**
   * The container holding the component, or null for the root panel and components not in the
   * widget.
   */
  public static WContainer getComponentParent(WComponent component, WidgetTemplate widget)
  {
    return findParent(widget.getRootPanel(), component);
  }
  
  /**
   * Depth-first search by identity. It returns the container whose direct children include the
   * component, or null once the subtree is exhausted.
   */
  private static WContainer findParent(WContainer container, WComponent component)
  {
    for (WComponent child : container.getChildren())
    {
      if (child == component)
      {
        return container;
      }
      if (child instanceof WContainer)
      {
        WContainer res = findParent((WContainer) child, component);
        if (res != null)
        {
          return res;
        }
      }
    }
    return null;
  }
  
  /**
   * Constraints for a new component of the type in a container of the layout: the first cell of a
   * grid, or the top left corner of an absolute container.
   */
  public static WConstraints getComponentDefaultConstraints(String componentKey, int layout)
  {
    if (layout == WContainer.LAYOUT_ABSOLUTE)
    {
      return new WAbsoluteConstraints(0, 0);
    }
    return new WGridConstraints(0, 0);
  }
  
  /**
   * Whether the component and all containers above it are visible.
   */
  public static boolean isComponentVisible(WComponent component, WidgetTemplate widget)
  {
    WComponent current = component;
    // Walks up until there is no parent, which happens at the root panel or for a component
    // outside the widget; for such a component, only its own flag counts. Each step searches the
    // tree again from the root.
    while (current != null)
    {
      if (!current.isVisible())
      {
        return false;
      }
      current = getComponentParent(current, widget);
    }
    return true;
  }
  
  /**
   * A script class name prefix no other embedded widget has: the parent widget's prefix (or
   * "widget"), the component's name and a running number.
   */
  /**
   * A script prefix for a widget kept by a server context, unique in this program: the context's
   * path with its dots replaced, and a number.
   */
  public static String uniqueScriptPrefixFor(Context context)
  {
    // With the static type Context, this overload is always the one chosen, so component contexts
    // are routed explicitly to the other one here.
    if (context instanceof WComponentContext)
    {
      return uniqueScriptPrefixFor((WComponentContext) context);
    }
    // For example, path "a.b.c" with the counter at 7 gives "a_b_c_7".
    return context.getPath().replace('.', '_') + "_" + SCRIPT_PREFIX_COUNTER.incrementAndGet();
  }
  
  /**
   * A prefix for an embedded widget, made from the prefix of the widget that holds it, the
   * component's name and a running number.
   */
  public static String uniqueScriptPrefixFor(WComponentContext context)
  {
    WidgetTemplate widget = context.getWidget();
    // Falls back to "widget" when the context has no widget or the widget has no prefix. For
    // example, parent prefix "w_3", component "panel1" and counter 8 give "w_3_panel1_8".
    String base = widget != null && widget.getScriptPrefix() != null ? widget.getScriptPrefix() : "widget";
    return base + "_" + context.getComponent().getName() + "_" + SCRIPT_PREFIX_COUNTER.incrementAndGet();
  }
  
  /**
   * The script compiler the engines and the editor share.
   */
  public static ScriptCompiler defaultScriptCompiler()
  {
    return DEFAULT_SCRIPT_COMPILER;
  }
  
  /**
   * Font as text in the form java.awt.Font.decode reads ("Dialog-BOLD-12"), or null.
   */
  public static String encodeFont(java.awt.Font font)
  {
    if (font == null)
    {
      return null;
    }
    String style = font.isBold() ? (font.isItalic() ? "BOLDITALIC" : "BOLD") : (font.isItalic() ? "ITALIC" : "PLAIN");
    // getSize is the integer point size, so this text carries whole sizes only.
    return font.getName() + "-" + style + "-" + font.getSize();
  }
  
  /**
   * Font of text made by encodeFont, or null for null or empty text.
   */
  public static java.awt.Font decodeFont(String text)
  {
    return text == null || text.length() == 0 ? null : java.awt.Font.decode(text);
  }
  
  /**
   * Border as text: "line:#rrggbb:thickness", "empty:top,left,bottom,right", "etched",
   * "raisedBevel", "loweredBevel" or "titled:title"; null for no border. Borders of other kinds are
   * written as a black line of thickness 1.
   */
  public static String encodeBorder(javax.swing.border.Border border)
  {
    if (border == null)
    {
      return null;
    }
    if (border instanceof javax.swing.border.TitledBorder)
    {
      return "titled:" + ((javax.swing.border.TitledBorder) border).getTitle();
    }
    if (border instanceof javax.swing.border.EmptyBorder)
    {
      java.awt.Insets i = ((javax.swing.border.EmptyBorder) border).getBorderInsets();
      return "empty:" + i.top + "," + i.left + "," + i.bottom + "," + i.right;
    }
    if (border instanceof javax.swing.border.EtchedBorder)
    {
      return "etched";
    }
    if (border instanceof javax.swing.border.BevelBorder)
    {
      return ((javax.swing.border.BevelBorder) border).getBevelType() == javax.swing.border.BevelBorder.RAISED ? "raisedBevel" : "loweredBevel";
    }
    if (border instanceof javax.swing.border.LineBorder)
    {
      javax.swing.border.LineBorder lb = (javax.swing.border.LineBorder) border;
      // The mask drops alpha and %06x pads to six digits, so pure red with thickness 2 is written
      // as "line:#ff0000:2".
      return "line:" + String.format("#%06x", lb.getLineColor().getRGB() & 0xffffff) + ":" + lb.getThickness();
    }
    return "line:#000000:1";
  }
  
  /**
   * Border of text made by encodeBorder; null for null or empty text. Malformed text throws
   * IllegalArgumentException.
   */
  public static javax.swing.border.Border decodeBorder(String text)
  {
    if (text == null || text.trim().length() == 0)
    {
      return null;
    }
    // A limit of 3 keeps colons after the second one in the last part; for example,
    // "line:#ff0000:2" splits into [line, #ff0000, 2].
    String[] parts = text.split(":", 3);
    try
    {
      switch (parts[0])
      {
        case "titled":
          // The title is taken from the whole text after the prefix, so "titled:a:b" keeps "a:b"
          // even though the split cut it at the second colon; a bare "titled" gives an empty
          // title.
          return javax.swing.BorderFactory.createTitledBorder(parts.length > 1 ? text.substring("titled:".length()) : "");
        case "empty":
          String[] n = parts[1].split(",");
          // Needs exactly four comma-separated numbers in top, left, bottom, right order; fewer
          // numbers, or text that is not a number, end in the catch below.
          return javax.swing.BorderFactory.createEmptyBorder(Integer.parseInt(n[0].trim()), Integer.parseInt(n[1].trim()), Integer.parseInt(n[2].trim()), Integer.parseInt(n[3].trim()));
        case "etched":
          return javax.swing.BorderFactory.createEtchedBorder();
        case "raisedBevel":
          return javax.swing.BorderFactory.createRaisedBevelBorder();
        case "loweredBevel":
          return javax.swing.BorderFactory.createLoweredBevelBorder();
        case "line":
          // Color.decode reads the "#rrggbb" form written by encodeBorder; the thickness defaults
          // to 1 when it is left out.
          return javax.swing.BorderFactory.createLineBorder(java.awt.Color.decode(parts[1]), parts.length > 2 ? Integer.parseInt(parts[2].trim()) : 1);
        default:
          throw new IllegalArgumentException(Res.get().getString("wErrBorder") + text);
      }
    }
    catch (RuntimeException ex)
    {
      throw new IllegalArgumentException(Res.get().getString("wErrBorder") + text, ex);
    }
  }
  
  /**
   * Toggle buttons of the widget that belong to the button group, in tree order.
   */
  public static java.util.List<com.renretec.aggregate.common.widget.component.WToggleButton> getToggleButtonsForGroup(WidgetTemplate widget, String group)
  {
    java.util.List<com.renretec.aggregate.common.widget.component.WToggleButton> res = new java.util.ArrayList<com.renretec.aggregate.common.widget.component.WToggleButton>();
    for (WComponent comp : widget.getFullComponentList())
    {
      // A null group matches nothing and gives an empty list; buttons match by their group ID
      // string, compared against the group name.
      if (comp instanceof com.renretec.aggregate.common.widget.component.WToggleButton && group != null
          && group.equals(((com.renretec.aggregate.common.widget.component.WToggleButton) comp).getButtonGroupID()))
      {
        res.add((com.renretec.aggregate.common.widget.component.WToggleButton) comp);
      }
    }
    return res;
  }
}
