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
  private JScrollPane scrollPane;
  
  public TextAreaSwingRenderer(WComponentContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
  
  @Override
  public JTextArea createRender()
  {
    JTextArea area = new JTextArea();
    area.setWrapStyleWord(true);
    listenToText(area);
    return area;
  }
  
  @Override
  public JComponent getRepresentation()
  {
    if (scrollPane == null)
    {
      scrollPane = new JScrollPane(getRender());
    }
    return scrollPane;
  }
}
