/*
 * Designer-mode renderer for a layered panel whose render is the editable grid component itself,
 * with an extra context-menu entry that adds a layer. createRender reuses the support's editable
 * component when one exists; otherwise it asks the support to create one and keeps it in
 * fakeRender so that stop can stop it. The menu action runs through the template changes manager
 * as a single change and adds a grid-layout "layer" node under this component in the resources
 * tree.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.guibuilder.Change;
import com.renretec.aggregate.client.guibuilder.CommonMenuItem;
import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.client.guibuilder.editableComponent.ContainerGridEditableComponent;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.component.WLayeredPanel;
import com.renretec.aggregate.common.widget.context.WLayeredPanelContext;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class LayeredPanelEditorRenderer extends AbstractEditorRenderer<WLayeredPanel, WLayeredPanelContext, ContainerGridEditableComponent, JComponent>
{
  /**
   * Set only when createRender had to create the editable component; a reused component is not
   * stored here, so stop does not stop it.
   */
  private ContainerGridEditableComponent fakeRender;
  
  public LayeredPanelEditorRenderer(GUIBuilder guiBuilder, WLayeredPanelContext context)
  {
    super(guiBuilder, context);
  }
  
  @Override
  public JPanel createRender()
  {
    // Returning the existing editable component avoids building a second grid instance for the
    // same panel.
    if (((EditorRendererSupport) getRendererSupport()).getEditableComponent() != null)
    {
      return (JPanel) ((EditorRendererSupport) getRendererSupport()).getEditableComponent();
    }
    fakeRender = (ContainerGridEditableComponent) ((EditorRendererSupport) getRendererSupport()).createEditableComponent();
    return fakeRender;
  }
  
  @Override
  public void stop()
  {
    if (fakeRender != null)
    {
      fakeRender.stop();
    }
    super.stop();
  }
  
  @Override
  public void buildContextMenu(Map<String, CommonMenuItem> itemsMap, boolean linked, Point pointOnViewport)
  {
    super.buildContextMenu(itemsMap, linked, pointOnViewport);
    createCommonPopupMenuItem(itemsMap, linked, 3, Pres.get().getString("gbAddLayer"), new ActionListener()
    {      
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // The edit runs through the template changes manager as one change; the string returned by
        // invoke is the localized "gbAddLayerTo" text followed by ": " and the component name.
        getGuiBuilder().getTemplateChangesManager().doSingleChange(new Change()
        {
          @Override
          public String invoke()
          {
            // The constraints are the defaults for a "layer" component in a grid layout; the new
            // node is added under this panel's name in the resources tree.
            WConstraints cs = WidgetUtils.getComponentDefaultConstraints("layer", WContainer.LAYOUT_GRID);
            getGuiBuilder().getResourcesFrame().getResTree().getTreeModel().addNode(getComponentName(), "layer", cs, true);

            return Pres.get().getString("gbAddLayerTo") + ": " + getComponentName();
          }
        });
      }
    }, 1000);
  }
}
