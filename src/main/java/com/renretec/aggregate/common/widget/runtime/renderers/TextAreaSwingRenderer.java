/*
 * Shows a multi-line text component as a word-wrapping JTextArea inside a lazily made scroll pane.
 * The scroll pane is the representation placed on screen, while the area stays the render that
 * property changes are applied to. A property change first goes to the text area handling and
 * reaches the inherited common handling only when that handling reports it was not one of the
 * area's own.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

/**
 * A text area in a scroll pane; typed text is written back to the component.
 */
public class TextAreaSwingRenderer extends AbstractTextFieldSwingRenderer<WComponent, WComponentContext, JTextArea>
{
  /**
   * Made on the first getRepresentation call and reused afterwards, so the area is wrapped in one
   * pane only.
   */
  private JScrollPane scrollPane;
  
  public TextAreaSwingRenderer(WComponentContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
  
  @Override
  public JTextArea createRender()
  {
    JTextArea area = new JTextArea();
    // Only matters once lineWrap is on: lines then break at word boundaries instead of mid-word.
    area.setWrapStyleWord(true);
    listenToText(area);
    return area;
  }
  
  /**
   * Applies the text area's own properties (text, line wrap, rows, editable) to an area; false
   * for any other property.
   */
  public static boolean textAreaPropertyChanged(WComponentContext context, String property, JComponent render)
  {
    switch (property)
    {
      case "text":
        // Text is passed on to the text field handling under the "text" property name.
        textFieldPropertyChanged(context, property, render, "text");
        return true;
      case "lineWrap":
      case "rows":
      case "editable":
      case "columns":
        SwingRendererSupport.applyProperty(context.getComponent(), render, property);
        return true;
      default:
        return false;
    }
  }
  
  @Override
  public void componentPropertyChanged(String property)
  {
    // getRender() is typed JTextArea here, so Java picks the JTextArea overload below, which also
    // covers wrapStyleWord and tabSize.
    if (!textAreaPropertyChanged(getComponentContext(), property, getRender()))
    {
      super.componentPropertyChanged(property);
    }
  }
  
  @Override
  public JComponent getRepresentation()
  {
    // Without this check every call would wrap the area in a new pane and take it out of the
    // previous one.
    if (scrollPane == null)
    {
      scrollPane = new JScrollPane(getRender());
    }
    return scrollPane;
  }
  
  /**
   * Applies a property of a text area component to its render.
   * 
   * @return whether the property was one of the text area's own (text, line wrapping), so the
   *         common handling is not needed
   */
  public static boolean textAreaPropertyChanged(WComponentContext context, String property, JTextArea render)
  {
    // Returning false lets the caller fall back to the common handling, for example before the
    // render exists.
    if (render == null || context == null)
    {
      return false;
    }
    if ("text".equals(property) || "lineWrap".equals(property) || "wrapStyleWord".equals(property) || "rows".equals(property) || "columns".equals(property)
        || "editable".equals(property) || "tabSize".equals(property))
    {
      SwingRendererSupport.applyProperty(context.getComponent(), render, property);
      return true;
    }
    return false;
  }
}
