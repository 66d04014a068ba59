package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.guibuilder.Change;
import com.renretec.aggregate.client.guibuilder.CommonMenuItem;
import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.client.guibuilder.editableComponent.TabbedPanelEditableComponent;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.component.WTabbedPanel;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Renderer for {@link WTabbedPanel} in the GUI Builder.
 * 
 */

public class TabbedPanelEditorRenderer extends AbstractEditorRenderer<com.renretec.aggregate.common.widget.component.WTabbedPanel, com.renretec.aggregate.common.widget.context.WTabbedPanelContext, TabbedPanelEditableComponent, JComponent> {

  public TabbedPanelEditorRenderer(GUIBuilder guiBuilder, com.renretec.aggregate.common.widget.context.WTabbedPanelContext context) {
    super(guiBuilder, context);
  }

  @Override
  public JPanel createRender() {
    // The editable component itself serves as the render.
    return getEditableComponent();
  }

  @Override
  public void buildContextMenu(Map<String, CommonMenuItem> itemsMap, boolean first, Point point) {
    super.buildContextMenu(itemsMap, first, point);

    createCommonPopupMenuItem(itemsMap, first, 3, Pres.get().getString("gbAddTab"), new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        // Adding a tab goes through the template changes manager as a single change. The returned
        // string describes that change.
        getGuiBuilder().getTemplateChangesManager().doSingleChange(new Change() {

          @Override
          public String invoke() {
            // The new tab gets default "tab" constraints and is added under this panel's component
            // name.
            WConstraints cs = WidgetUtils.getComponentDefaultConstraints("tab", WContainer.LAYOUT_GRID);
            getGuiBuilder().getResourcesFrame().getResTree().getTreeModel().addNode(getComponentName(), "tab", cs, true);

            return Pres.get().getString("gbAddTabTo") + ": " + getComponentName();
          }
        });
      }
    }, 1000);
  }
}
