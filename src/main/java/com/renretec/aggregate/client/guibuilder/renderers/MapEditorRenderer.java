/*
 * Shows a map component in the designer as a label with the component's name centered inside a
 * black line border, sized to the width and height stored in the component.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.client.guibuilder.editableComponent.DesignerModeEditableComponent;
import com.renretec.aggregate.common.widget.component.WMap;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WMapContext;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

public class MapEditorRenderer extends AbstractEditorRenderer<WMap, WMapContext, DesignerModeEditableComponent, JLabel> {
  
  public MapEditorRenderer(GUIBuilder guiBuilder, WMapContext element) {
    super(guiBuilder, element);
  }
  
  @Override
  public JLabel createRender() {
    JLabel map = new JLabel(getComponentName());
    // The preferred size comes from the model's width and height, so the layout reserves the
    // widget's stored size.
    map.setPreferredSize(new Dimension(getComponent().getWidth(), getComponent().getHeight()));
    map.setBorder(BorderFactory.createLineBorder(Color.BLACK));
    map.setHorizontalAlignment(JLabel.CENTER);
    return map;
  }

}
