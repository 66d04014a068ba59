/*
 * Handles drag-and-drop onto a grid cell that already holds a component. During the drag,
 * internalDropSuggest sorts the drop point into a centre or edge zone, stores it in xPos and yPos,
 * shows a suggestion and sets a title describing a new panel. replicatePropertiesSuggest can
 * instead set the replicate flag. The later import calls read these fields: a centre drop goes
 * through the base handler, replication copies properties, and an edge drop wraps the target and
 * the dropped item in a new panel. The suggestion methods must therefore run before an import, and
 * suggestDropVariants clears the fields at the start of each suggestion pass.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.guibuilder.DNDVariantsSuggestor.SuggestParameters;
import com.renretec.aggregate.client.guibuilder.TemplateResourcesTreeModel.TemplateResourceNode;
import com.renretec.aggregate.client.guibuilder.editableComponent.ContainerGridEditableComponent;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.MovableComponentTransferHandler;
import com.renretec.aggregate.client.guibuilder.renderers.PanelWithPaintHelper;
import com.renretec.aggregate.client.guibuilder.renderers.TransferableComponentContext;
import com.renretec.aggregate.client.guibuilder.renderers.TransferableComponentContext.ComponentAndGUIBuilder;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.widget.TemplateComponent;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.text.MessageFormat;
import java.util.Set;

import javax.swing.TransferHandler;
import javax.swing.TransferHandler.TransferSupport;

public class OccupiedCellTransferHandler extends GridContainerCellTransferHandler
{
  public OccupiedCellTransferHandler(GUIBuilder guiBuilder)
  {
    super(guiBuilder);
  }
    
  /**
   * Each axis is 0 for the middle band, 1 for the left or top edge zone and 2 for the right or
   * bottom one; when both are 0, imports fall back to the base grid behaviour.
   */
  private int xPos = 0, yPos = 0;
  /**
   * Set only by replicatePropertiesSuggest; while set, a centre drop of an element copies
   * properties instead of moving or importing it.
   */
  private boolean replicate;
  /**
   * Set by internalDropSuggest to the target cell's name whenever an edge suggestion is shown.
   */
  private String lastComponent; //Used in exception
  
  @Override
  protected boolean internalDropSuggest(TransferHandler.TransferSupport support, int d, MovableComponentTransferHandler.TransferredObject trObj, String addedComp)
  {
    Point p = support.getDropLocation().getDropPoint();
    Rectangle r = support.getComponent().getBounds();
    // r1 is the component's local bounds inset by d on every side, so each edge test below
    // compares against 2d from the real edge. Example: width 100 and d 5 give r1.x 5 and r1.width
    // 90; p.x below 10 is the left zone, above 90 the right zone.
    Rectangle r1 = new Rectangle(d, d, r.width - 2 * d, r.height - 2 * d);
    
    xPos = 0; yPos = 0;
    int col1 = 0, row1 = 0, col2 = 0, row2 = 0;
    // col1/row1 is where the dropped item goes in the new panel and col2/row2 is where the
    // existing component is moved. A left drop puts the new item at column 0 and shifts the
    // existing one to column 1; a right drop does the reverse. A corner sets both axes.
    if (p.x < r1.x + d) { xPos = 1; col2 = 1; }
    if (p.x > r1.x + r1.width - d) { xPos = 2; col1 = 1; }
    if (p.y < r1.y + d) { yPos = 1; row2 = 1; }
    if (p.y > r1.y + r1.height - d) { yPos = 2; row1 = 1; }
    
    // A middle drop shows no edge suggestion and leaves xPos and yPos at 0.
    if (xPos == 0 && yPos == 0) return false;
    
    // The drag may come from another builder, so the source builder is resolved from the transfer
    // itself.
    GUIBuilder sourceGui = ComponentTransferHelper.getSourceGuiBuilder(support, getGuiBuilder());

    SuggestParamsWithCoordinates params = new SuggestParamsWithCoordinates(getGuiBuilder(), (PanelWithPaintHelper) support.getComponent(), getComponentContext(), xPos, yPos, GUIBuilder.getDNDCursor(support), sourceGui);
    getGuiBuilder().getWorkPane().showSuggest(1, params);
    
    // Remembered so the grid-layout error in importElement can name the component that last got an
    // edge suggestion.
    WComponentContext thisRes = getGuiBuilder().getViewer().getCorrespondingRenderer(support.getComponent()).getComponentContext();
    lastComponent = thisRes.getName();
    String parentContainer = getParentContext(thisRes, getGuiBuilder()).getName();
    
    String sugT = "<html>" + MessageFormat.format(Pres.get().getString("gbCreateNewPanel"), parentContainer);
    
    // The middle line depends on what is dragged; any kind other than a new or existing component
    // is worded as a copy.
    if (trObj == MovableComponentTransferHandler.TransferredObject.NEW_COMPONENT)
      sugT += "<br>" + MessageFormat.format(Pres.get().getString("gbPutNewComponentAtColRowInNewPanel"), addedComp, col1, row1);
    else if (trObj == MovableComponentTransferHandler.TransferredObject.EXISTING_COMPONENT)
      sugT += "<br>" + MessageFormat.format(Pres.get().getString("gbPutComponentAtColRowInNewPanel"), addedComp, col1, row1);
    else
      sugT += "<br>" + MessageFormat.format(Pres.get().getString("gbPutCopyAtColRowInNewPanel"), addedComp, col1, row1);
    
    sugT += "<br>" + MessageFormat.format(Pres.get().getString("gbComponentWillBeMoved"), thisRes.getName(), col2, row2);
    setSugTitle(sugT);
    
    return true;
  }
  
  @Override
  protected void importComponent(final TransferSupport info, final TemplateComponent importedComp)
  {
    // Centre drop: ordinary insertion into the cell through the base handler.
    if (xPos == 0 && yPos == 0)
    {
      super.importComponent(info, importedComp);
      return;
    }

    // The panel creation and the insertion run inside one change, whose description is the string
    // returned by invoke.
    getGuiBuilder().getTemplateChangesManager().doSingleChange(new Change()
    {

      @Override
      public String invoke()
      {
        ContainerGridEditableComponent parRenderer = getContainerGridEditableComponentFromComponent(info.getComponent());
        WComponentContext importedEl = ComponentTransferHelper.importWithInternalPanelAddition(parRenderer, info, importedComp, getGuiBuilder(), xPos, yPos);

        return Pres.get().getString("gbInsertNewComponent") + ": '" + importedEl.toString() + "'";
      }
    });
  }
  
  @Override
  protected void importElement(final TransferSupport info, ComponentAndGUIBuilder transferData)
  {
    final ContainerGridEditableComponent parRenderer = getContainerGridEditableComponentFromComponent(info.getComponent());
    final AbstractEditorRenderer infRend = getGuiBuilder().getViewer().getCorrespondingRenderer(info.getComponent());
    WComponentContext targetElement = infRend.getComponentContext();

    final GUIBuilder sourceGuiBuilder = transferData.getGuiBuilder();

    // Centre drop: a normal move/import into the cell, or a property copy when replicate was set
    // during the suggestion.
    if (xPos == 0 && yPos == 0)
    {
      if (!replicate)
      {
        // Selection is read from the source builder, because that is where the dragged nodes were
        // selected.
        final Set<TemplateResourceNode> selectedNodes = sourceGuiBuilder.getWorkPane().getSelectedNodes();
        // One node keeps its exact placement using the before/after row and column flags from the
        // base class; several nodes are imported one by one inside a single change.
        if (selectedNodes.size() == 1)
          ComponentTransferHelper.importElement(parRenderer, targetElement, transferData.getCompContext(), sourceGuiBuilder, getGuiBuilder(), 
                  isColsBefore(), isRowsBefore(), isColsAfter(), isRowsAfter());
        else
        {
          getGuiBuilder().getTemplateChangesManager().doSingleChange(new Change()
          {      
            @Override
            public String invoke()
            {
              // Fails when the target renderer does not use a grid editable component, naming
              // lastComponent to show where the suggestions last pointed.
              if (!(infRend.getEditableComponent() instanceof ContainerGridEditableComponent))
                throw new IllegalArgumentException("Component '" + infRend.getComponent().getName() + "' has editable component for absolute layout, but transfer handler for grid layout is activated. Last suggestions were made for '" + lastComponent + "'.");
              
              ContainerGridEditableComponent thisEditable = (ContainerGridEditableComponent) infRend.getEditableComponent();
                
              for (TemplateResourceNode nextImported : selectedNodes)
              {     
                WComponentContext nextEl = sourceGuiBuilder.getViewer().getComponentContextByName(nextImported.getResource().getID());
                // Each node is looked up by ID in the source viewer and imported with a null
                // target element and all four placement flags false.
                ComponentTransferHelper.importElementWithoutStep(thisEditable, null, nextEl, sourceGuiBuilder, getGuiBuilder(), false, false, false, false);     
              }

              return getGuiBuilder().isCloneMode() ? Pres.get().getString("gbCloneComponents") + ": '" + StringUtils.print(selectedNodes) + "'" :
                      Pres.get().getString("gbMoveComponents") + ": " + StringUtils.print(selectedNodes);            
            }
          });
        }
      }
      else
        ComponentTransferHelper.replicateProperties(targetElement, transferData.getCompContext(), getGuiBuilder());
    }
    else
    {      
      // Saves are stopped on both change managers while the helper builds the new panel; the
      // finally block turns them back on even if the helper throws.
      getGuiBuilder().getTemplateChangesManager().setStopSaves(true);
      sourceGuiBuilder.getTemplateChangesManager().setStopSaves(true);
      
      String note;
      try
      {
        note = ComponentTransferHelper.importElementWithPanelAddition(sourceGuiBuilder, getGuiBuilder(), parRenderer, transferData.getCompContext(), targetElement, xPos, yPos);
      }
      finally
      {
        getGuiBuilder().getTemplateChangesManager().setStopSaves(false);
        sourceGuiBuilder.getTemplateChangesManager().setStopSaves(false);
      }
      
      // The note becomes one changes step in the target builder, and also in the source builder
      // only when it is a different builder, so a drag within one builder is not recorded twice.
      getGuiBuilder().getTemplateChangesManager().addChangesStep(note);
      if (sourceGuiBuilder != getGuiBuilder())
        sourceGuiBuilder.getTemplateChangesManager().addChangesStep(note);
    }
  }
  
  @Override
  protected boolean replicatePropertiesSuggest(TransferSupport support)
  {
    ComponentAndGUIBuilder transferData;
    
    try
    {
      // Any failure to read the component flavour, or null data, means no replicate suggestion.
      Transferable data = support.getTransferable();
      transferData = (ComponentAndGUIBuilder) data.getTransferData(TransferableComponentContext.getFormComponentFlavor());
    }
    catch (Exception ex)
    {
      return false;
    }
    
    if (transferData == null)
      return false;
    
    WComponentContext thisElement = getGuiBuilder().getViewer().getCorrespondingRenderer(support.getComponent()).getComponentContext();
    
    WComponentContext importedEl = transferData.getCompContext();
    
    // Rejected when the data model reports a descendant relation between the dragged element and
    // this cell's element.
    if (getGuiBuilder().getDataModel().isDescendant(importedEl.getName(), thisElement.getName()))
        return false;
    
    // Replication is offered only outside clone mode and when at most one node is selected in the
    // source builder.
    if (!getGuiBuilder().isCloneMode() && transferData.getGuiBuilder().getWorkPane().getSelectedNodes().size() <= 1)
    {
      replicate = true;
      
      GUIBuilder sourceGui = ComponentTransferHelper.getSourceGuiBuilder(support, getGuiBuilder());
      SuggestParameters params = new SuggestParameters(getGuiBuilder().getComponentRenderer(thisElement).getEditableComponent(), thisElement, GUIBuilder.getDNDCursor(support), sourceGui);
      getGuiBuilder().getWorkPane().showSuggest(3, params);

      setSugTitle("<html>" + MessageFormat.format(Pres.get().getString("gbReplicate"), importedEl.getName(), thisElement.getName()));
      
      return true;
    }
    
    return false;
  }
  
  @Override
  protected boolean suggestDropVariants(TransferSupport support, MovableComponentTransferHandler.TransferredObject trObj, String addedComp, boolean copyNearItself)
  {
    // Clears edge and replicate state left from an earlier drag before the base class starts a new
    // suggestion pass.
    cleanDropSuggestParameters();
    return super.suggestDropVariants(support, trObj, addedComp, copyNearItself);
  }
  
  @Override
  public void cleanDropSuggestParameters()
  {
    xPos = 0; yPos = 0;
    replicate = false;
  }
}
