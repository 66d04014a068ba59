package com.renretec.aggregate.client.guibuilder.editableComponent;

import com.renretec.aggregate.client.guibuilder.GBWorkPane;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public class SplitPanelEditableComponent extends EditableComponent {

  /**
   * Kept only to label the border.
   */
  private WComponentContext element;
  
  public SplitPanelEditableComponent(GBWorkPane gbWorkPane, WComponentContext element)
  {
    super(gbWorkPane, element);
    this.element = element;
    setLayout(new GridBagLayout());
  }

  @Override
  public Border getEditorModeBorder()
  {
    return BorderFactory.createTitledBorder(element.getName());
  }

  /**
   * Intentionally empty: this component has no representation of its own to refresh.
   */
  @Override
  public void reviewRepresentation() {}

}
