/*
 * Designer renderer for a split panel, whose render is the editable component itself rather than a
 * separately built view.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.client.guibuilder.editableComponent.SplitPanelEditableComponent;
import com.renretec.aggregate.common.widget.component.WSplitPanel;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WSplitPanelContext;

import javax.swing.JPanel;

public class SplitPanelEditorRenderer extends AbstractEditorRenderer<WSplitPanel, WSplitPanelContext, SplitPanelEditableComponent, JPanel> {
  
  public SplitPanelEditorRenderer(GUIBuilder guiBuilder, WSplitPanelContext sp) {
    super(guiBuilder, sp);
  }

  @Override
  public JPanel createRender() {
    // The render and the editable component are the same object, so this cast requires the
    // editable component to be a JPanel.
    return (JPanel)getEditableComponent();
  }
  
}
