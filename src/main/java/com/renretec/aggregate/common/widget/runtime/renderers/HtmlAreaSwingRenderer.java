/*
 * Shows the component's text as HTML in a JEditorPane, whose text syncing is wired by the base
 * renderer through listenToText. The pane is wrapped lazily in a single scroll pane, which
 * getRepresentation returns instead of the bare pane.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

/**
 * An HTML view of the component's text, in a scroll pane; when the component is editable, edits
 * are written back.
 */
public class HtmlAreaSwingRenderer extends AbstractTextFieldSwingRenderer<WComponent, WComponentContext, JEditorPane>
{
  private JScrollPane scrollPane;
  
  public HtmlAreaSwingRenderer(WComponentContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
  
  @Override
  public JEditorPane createRender()
  {
    JEditorPane pane = new JEditorPane("text/html", "");
    pane.setEditable(false);
    listenToText(pane);
    return pane;
  }
  
  @Override
  public JComponent getRepresentation()
  {
    // The scroll pane is built once and reused, so repeated calls return the same scroll pane
    // around the same render.
    if (scrollPane == null)
    {
      scrollPane = new JScrollPane(getRender());
    }
    return scrollPane;
  }
}
