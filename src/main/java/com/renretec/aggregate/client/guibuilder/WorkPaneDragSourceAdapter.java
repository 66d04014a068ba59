package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WAbstractComponent;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.component.WLayeredPanelLayer;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;

import java.awt.Point;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

/**
 * This class is responsible for hiding the layers which appear above the
 * element being dragged so that they don't interfere with target resolution. On
 * drag enter we acquire the source component through the drag source context
 * and look up its renderer in the work form viewer. We find this renderer's
 * component and trace all its parents up to the root panel. Whenever we find a
 * layered panel on the path to the root panel, we hide all its other visible
 * layers with index less than or equal to the index of the layer on the path.
 * On drag drop end the previously hidden layers are all turned visible again.
 * 
 * In addition to the layer hiding logic this class routes other
 * {@link GBWorkPane} callbacks.
 */
class WorkPaneDragSourceAdapter extends DragSourceAdapter
{
  /**
   * These are layers hidden for the current drag. dragDropEnd makes them visible again and clears
   * the list.
   */
  private final ArrayList<WAbstractComponent> hiddenLayers = new ArrayList<WAbstractComponent>();
  private GBWorkPane                          gbWorkPane;
  
  public WorkPaneDragSourceAdapter(GBWorkPane gbWorkPane)
  {
    this.gbWorkPane = gbWorkPane;
  }
  
  @Override
  public void dragEnter(DragSourceDragEvent dsde)
  {
    // dragEnter can fire more than once per drag, so a layer may be listed twice. Restoring it
    // only repeats setVisible(true).
    hideUpperLayersIfNeeded(dsde);
    Point loc = dsde.getLocation();
    // convertPointFromScreen changes loc in place, turning screen coordinates into work pane
    // coordinates.
    SwingUtilities.convertPointFromScreen(loc, gbWorkPane);
    if(loc.x < 0 || loc.y < 0)
    { // the pointer is outside this work pane, so remove our suggestion indicators from here
      gbWorkPane.removeSuggestion();
    }
    // The work form frame is activated so the drop lands in the active frame.
    if(!gbWorkPane.getGuiBuilder().getWorkFormFrame().isActive())
    {
      gbWorkPane.getGuiBuilder().getWorkFormFrame().getDockingManager().activateFrame(gbWorkPane.getGuiBuilder().getWorkFormFrame().getKey());
    }
  }
  
  @Override
  public void dragOver(DragSourceDragEvent dsde)
  {
    Point loc = dsde.getLocation();
    // This measures against GUI Builder's current work pane, which need not be this adapter's
    // gbWorkPane.
    SwingUtilities.convertPointFromScreen(loc, gbWorkPane.getGuiBuilder().getWorkPane());
    if(loc.x < 0 || loc.y < 0)
    { // the pointer is outside this work pane, so remove our suggestion indicators from here
      gbWorkPane.getGuiBuilder().getWorkPane().removeSuggestion();
    }
  }
  
  @Override
  public void dragExit(DragSourceEvent dse)
  {
    gbWorkPane.removeSuggestion();
  }
  
  @Override
  public void dragDropEnd(DragSourceDropEvent dsde)
  {
    gbWorkPane.removeSuggestion();
    // Hidden layers are restored before the layout helper handles the drop.
    for(WAbstractComponent hiddenLayer : hiddenLayers)
    {
      gbWorkPane.getGuiBuilder().getComponentRenderer(hiddenLayer).getEditableComponent().setVisible(true);
    }
    hiddenLayers.clear();
    
    // There is not always a layout helper.
    if (gbWorkPane.getLayoutHelper() != null)
    	gbWorkPane.getLayoutHelper().dragDropEnd(dsde);
    
    gbWorkPane.repaint();
    gbWorkPane.getSizeInsetsEditingListener().cleanAuxiliaryFields();
  }
  
  private void hideUpperLayersIfNeeded(DragSourceDragEvent dsde)
  {
    AbstractEditorRenderer draggedRenderer = gbWorkPane.getGuiBuilder().getViewer().getCorrespondingRenderer(dsde.getDragSourceContext().getComponent());
    // The renderer is null when the drag did not start from a work form component, and then
    // nothing is hidden.
    if(draggedRenderer != null)
    {
      // trace the path to the root panel, if we find a layered panel - we have to hide its other layers
      WContainer draggedParent;
      // The loop walks up to the root and ends when getComponentParent returns null.
      for(WAbstractComponent parentComponent = (WAbstractComponent) draggedRenderer.getComponent(); parentComponent != null; parentComponent = draggedParent)
      {
        draggedParent = WidgetUtils.getComponentParent(parentComponent, gbWorkPane.getGuiBuilder().getWidget());
        if(draggedParent instanceof WLayeredPanelLayer)
        {
          WLayeredPanelLayer draggedParentLayer = (WLayeredPanelLayer) draggedParent;
          // This is the context of the layered panel that owns the layer on the path.
          WContainerContext<WComponentContext, WContainer> context = (WContainerContext<WComponentContext, WContainer>) gbWorkPane.getGuiBuilder().getViewer().getComponentContextByName(WidgetUtils
              .getComponentParent(draggedParentLayer, gbWorkPane.getGuiBuilder().getWidget()).getName());
          for(WComponent child : context.getComponent().getChildren())
          {
            if(child != draggedParentLayer)
            {
              // The cast relies on every child of a layered panel being a layer.
              WLayeredPanelLayer layer = (WLayeredPanelLayer) child;
              // A lower or equal index counts as above. For example, when dragging inside layer 2,
              // visible sibling layers 0 and 1 are hidden and layer 3 stays.
              boolean layerIsAbove = layer.getIndex() <= draggedParentLayer.getIndex();
              if(layer.isVisible() && layerIsAbove)
              {
                gbWorkPane.getGuiBuilder().getComponentRenderer(layer).getEditableComponent().setVisible(false);
                hiddenLayers.add(layer);
              }
            }
          }
        }
      }
    }
  }
}
