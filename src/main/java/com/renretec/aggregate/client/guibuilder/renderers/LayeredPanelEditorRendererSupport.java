/*
 * Editor support for a layered panel that fills an OverlayLayout grid component with the panel's
 * dependent containers. In decorated mode, composeLayers shows a single layer: the child matching
 * a selected tree node, or else the child with the lowest index. In the other mode it stacks every
 * child's representation in ascending index order. Decoration changes recompose the layers,
 * getProduction recomposes them when a child representation is missing, and border, background and
 * opaque changes are mirrored onto the editable component.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.TemplateResourcesTreeModel;
import com.renretec.aggregate.client.guibuilder.editableComponent.ContainerGridEditableComponent;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WDependentContainer;
import com.renretec.aggregate.common.widget.component.WLayeredPanel;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.context.WLayeredPanelContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;

import java.awt.Component;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.OverlayLayout;
import javax.swing.border.Border;

public class LayeredPanelEditorRendererSupport extends DependentContainersHolderEditorRendererSupport<WLayeredPanel, WLayeredPanelContext, ContainerGridEditableComponent, JComponent>
{
  /**
   * Name of the layer shown in decorated mode; it defaults to the lowest-index child until a
   * selection picks another.
   */
  private String activeSubcontainer;
  /**
   * Set once a selected node has chosen a layer and never cleared in this class, so from then on
   * the lowest-index default is no longer applied.
   */
  private boolean dontSetDefaultActiveSubcontainer;
  
  public LayeredPanelEditorRendererSupport(AbstractSwingRenderer<WLayeredPanel, WLayeredPanelContext, JComponent, SwingRendererSupport> renderer)
  {
    super(renderer);
  }
  
  @Override
  protected ContainerGridEditableComponent createEditableComponent()
  {
    ContainerGridEditableComponent composedEditableComponent = new ContainerGridEditableComponent(getGuiBuilder(), (WContainerContext) getRenderer().getComponentContext());
    // OverlayLayout stacks every added child in the same area, so the layers overlap one another.
    composedEditableComponent.setLayout(new OverlayLayout(composedEditableComponent));
    composeLayers(composedEditableComponent);
    
    composedEditableComponent.setBackground(getRenderer().getComponent().getBackground());    
    composedEditableComponent.setOpaque(getRenderer().getComponent().isOpaque());
    
    return composedEditableComponent;
  }
  
  @Override
  public void addEditorModeDecorations()
  {
    // Layers are recomposed after the decorations change, since composeLayers shows one layer or
    // all of them depending on the viewer's decorated mode.
    super.addEditorModeDecorations();
    
    composeLayers(getEditableComponent());
  }
  
  @Override
  public void removeEditorModeDecorations()
  {
    super.removeEditorModeDecorations();
    
    composeLayers(getEditableComponent());
  }
  
  @Override
  public JPanel getProduction()
  {
    // Missing layers are checked first, so a child added since the last composition is present
    // before the superclass returns the production panel.
    reviewLayers();
    return super.getProduction();
  }
  
  @Override
  public void recreateEditableComponent()
  {
    super.recreateEditableComponent();
    
    // The component's border is reapplied to the recreated editable component; when the component
    // has no border, the editable component keeps its own.
    Border b = getRenderer().getComponent().getBorder();
    if (b != null)
    {
      getEditableComponent().setBorder(b);
    }
  }
  
  @Override
  public void componentPropertyChanged(String prop)
  {
    // A border change rebuilds the editable component and its view; when no border results and the
    // viewer is in decorated mode, editor decorations are added back.
    if (prop.equals("border"))
    {
      recreateEditableComponent();
      initView();
      
      if (getEditableComponent().getBorder() == null && getGuiBuilder().getViewer().isDecoratedMode())
      {
        addEditorModeDecorations();
      }
    }
    else if (prop.equals("background"))
    {
      getEditableComponent().setBackground(getRenderer().getComponent().getBackground());
    }
    else if (prop.equals("opaque"))
    {
      getEditableComponent().setOpaque(getRenderer().getComponent().isOpaque());
    }
    
    super.componentPropertyChanged(prop);
  }
  
  @Override
  public void initView()
  {
    super.initView();
    
    refreshParentWidth();
  }
  
  public void composeLayers(ContainerGridEditableComponent edComp)
  {
    
    Collection<WComponent> ch = getRenderer().getComponent().getChildren();
    
    // Picks the child with the smallest index; for example, indices 2, 0 and 1 select the child
    // with index 0. Ties keep the first child found, because only a strictly smaller index
    // replaces it, and -1 marks that no candidate has been seen yet.
    if (!dontSetDefaultActiveSubcontainer && !ch.isEmpty())
    {
      int minNum = -1;
      
      for (WComponent child : ch)
      {
        int ind = ((WDependentContainer) child).getIndex();
        if (minNum == -1 || ind < minNum)
        {
          activeSubcontainer = child.getName();
          minNum = ind;
        }
      }
    }
    
    // Everything is removed first, so each call rebuilds the layer list from scratch.
    edComp.removeAll();
    if (getGuiBuilder().getViewer().isDecoratedMode())
    {
      // A selected node that is a child, or a descendant of one, makes that child active; the
      // break ends only the inner loop, so with several selected nodes the last match wins.
      for (final TemplateResourcesTreeModel.TemplateResourceNode node : getGuiBuilder().getWorkPane().getSelectedNodes())
      {
        for (WComponent child : getRenderer().getComponent().getChildren())
        {
          if (node.getResource().getID().equals(child.getName()) || getGuiBuilder().getDataModel().isDescendant(node.getResource().getID(), child.getName()))
          {
            dontSetDefaultActiveSubcontainer = true;
            activeSubcontainer = child.getName();
            break;
          }
        }
      }
      // If the active name has no context or no representation, nothing is added and the component
      // is left empty.
      WComponentContext cdc = getGuiBuilder().getViewer().getComponentContextByName(activeSubcontainer);
      
      if (cdc != null)
      {
        JComponent curLayer = (JComponent) getGuiBuilder().getViewer().getComponentRepresentation(cdc);
        
        if (curLayer != null)
        {
          edComp.add(curLayer);
        }
      }
    }
    else
    {
      
      // Works as a selection sort: each pass takes the remaining child with the lowest index, adds
      // its representation and removes it from the list, so indices 3, 1, 2 are added in the order
      // 1, 2, 3. The list returned by the viewer must therefore be modifiable.
      List<WComponentContext> children = getGuiBuilder().getViewer().getChildComponentContexts((WContainerContext) getRenderer().getComponentContext());
      
      while (children.size() > 0)
      {
        WComponentContext lastEl = children.get(0);
        int minNum = ((WDependentContainer) lastEl.getComponent()).getIndex();
        
        for (WComponentContext el : children)
        {
          if (((WDependentContainer) el.getComponent()).getIndex() < minNum)
          {
            lastEl = el;
            minNum = ((WDependentContainer) el.getComponent()).getIndex();
          }
        }
        
        edComp.add((JComponent) getGuiBuilder().getViewer().getComponentRepresentation(lastEl));
        children.remove(lastEl);
      }
    }
  }
  
  /**
   * Recomposes once if any child context's representation is not among the editable component's
   * current components, comparing by identity; extra components are not checked. In decorated mode
   * only one layer is added, so a panel with more than one child is recomposed on every call.
   */
  private void reviewLayers()
  {
    for (WComponentContext childEl : getGuiBuilder().getViewer().getChildComponentContexts(
        (WContainerContext) getRenderer().getComponentContext()))
    {
      boolean present = false;
      
      for (Component c : getEditableComponent().getComponents())
      {
        if (getGuiBuilder().getViewer().getComponentRepresentation(childEl) == c)
        {
          present = true;
          break;
        }
      }
      
      if (!present)
      {
        composeLayers(getEditableComponent());
        return;
      }
    }
  }
}
