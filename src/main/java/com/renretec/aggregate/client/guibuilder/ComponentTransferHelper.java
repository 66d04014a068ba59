/*
 * Static helpers behind drag-and-drop in the GUI builder: they move or clone existing components
 * into grid containers, insert new components from a template, wrap an occupied grid cell in a new
 * panel holding two children, copy properties between components through context functions, and
 * find which builder a drag came from. Each placement keeps two structures in step: the container
 * objects and the TemplateResourcesTreeModel, whose addNode and moveChildResource calls create or
 * move the matching resources. Entry points that record an edit pass their work to doSingleChange
 * as a Change whose invoke returns the description text. Whether an existing component is moved or
 * copied depends on the target builder's clone mode. Methods that change a layout end by calling
 * cleanContainer on each container they touched.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.dialog.DataTableEditorDialog;
import com.renretec.aggregate.client.guibuilder.editableComponent.AbstractContainerEditableComponent;
import com.renretec.aggregate.client.guibuilder.editableComponent.ContainerEditableComponent;
import com.renretec.aggregate.client.guibuilder.editableComponent.ContainerGridEditableComponent;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.ContainerEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.TransferableComponentContext;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.widget.TemplateComponent;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.runtime.renderers.WidgetComponentRenderer;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import java.awt.Window;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.text.MessageFormat;

import javax.swing.JOptionPane;
import javax.swing.TransferHandler;

/**
 * Has no fields and only static methods, so all state lives in the builders, models and renderers
 * passed in.
 */
public class ComponentTransferHelper
{
    
    /**
     * import element as it direcly, with moving or cloning
     * 
     * @param parRenderer
     * @param targetCtx if not null, used as reference point for cols rows inserting process
     * @param importedCtx
     * @param sourceGuiBuilder
     * @param targetGuiBuilder
     * @param colsBefore - adding col before reference point
     * @param rowsBefore - adding row before reference point
     * @param colsAfter - adding col after reference point
     * @param rowsAfter - adding row after reference point
     */
    public static void importElement(final ContainerGridEditableComponent parRenderer, final WComponentContext targetCtx, final WComponentContext importedCtx, final GUIBuilder sourceGuiBuilder, final GUIBuilder targetGuiBuilder, final boolean colsBefore, final boolean rowsBefore, final boolean colsAfter, final boolean rowsAfter)
    {
        // The whole transfer runs inside one Change, and the returned string becomes that change's
        // description.
        targetGuiBuilder.getTemplateChangesManager().doSingleChange(new Change()
        {
            
            public String invoke()
            {
                // All placement work is done by the variant below; this wrapper only adds the
                // change record and its message.
                importElementWithoutStep(parRenderer, targetCtx, importedCtx, sourceGuiBuilder, targetGuiBuilder, colsBefore, rowsBefore, colsAfter, rowsAfter);
                
                // The label is picked by clone mode when invoke runs, so the message says move or
                // clone to match what importElementWithoutStep just did.
                return (targetGuiBuilder.isCloneMode() == false ? Pres.get().getString("gbMoveComponent") + ": '" + importedCtx.toString() + "'" : Pres.get().getString("gbCloneComponents") + ": '" + importedCtx.toString() + "'");
            }
        });
    }
    
    /**
     * import element as it direcly, with moving or cloning
     * 
     * @param parRenderer
     * @param targetCtx if not null, used as reference point for cols rows inserting process
     * @param importedCtx
     * @param sourceGuiBuilder
     * @param targetGuiBuilder
     * @param colsBefore - adding col before reference point
     * @param rowsBefore - adding row before reference point
     * @param colsAfter - adding col after reference point
     * @param rowsAfter - adding row after reference point
     */
    public static void importElementWithoutStep(final ContainerGridEditableComponent parRenderer, final WComponentContext targetCtx, WComponentContext importedCtx, final GUIBuilder sourceGuiBuilder, final GUIBuilder targetGuiBuilder, final boolean colsBefore, final boolean rowsBefore, final boolean colsAfter, final boolean rowsAfter)
    {
        // The parent is looked up in the source builder's viewer because the component still sits
        // in the source tree at this point, before any removal.
        WComponentContext<WComponentContext, WContainer> parentCtx = sourceGuiBuilder.getViewer().getParentContext(importedCtx);
        WComponent importedComponent = importedCtx.getComponent();
        // The old constraints are read before the component is removed, so their non-coordinate
        // properties can be copied onto the new constraints later.
        WConstraints imOldCs = parentCtx.getComponent().getChildConstraints(importedComponent);
        WContainer targetContainer = (WContainer)parRenderer.getComponentContext().getComponent();
        TemplateResourcesTreeModel model = targetGuiBuilder.getResourcesFrame().getResTree().getTreeModel();
        // This free-cell placement is kept only when targetCtx is null; the reference-cell branch
        // below replaces it.
        WGridConstraints newCs = parRenderer.getFreeCellConstraints(importedCtx.getComponent().getKey());
        
        WidgetComponentRenderer sourceRenderer = sourceGuiBuilder.getViewer().getComponentRenderer(parentCtx);
        // The tree resource is moved only in move mode, and only when the source parent's renderer
        // is not the target grid itself. A drop inside the same grid leaves the tree node where it
        // is.
        if (targetGuiBuilder.isCloneMode() == false && sourceRenderer != parRenderer)
        {
            TemplateResourcesTreeModel sourceModel = sourceGuiBuilder.getResourcesFrame().getResTree().getTreeModel();
            model.moveChildResource(importedCtx.getName(), targetContainer.getName(), sourceModel);
        }
        
        // The source container and its editable component are captured now, before removal, so the
        // container can be cleaned at the end; firstParent stays null if the editable is not a
        // ContainerEditableComponent.
        WContainer cont = WidgetUtils.getComponentParent(importedCtx.getComponent(), sourceGuiBuilder.getWidget());
        AbstractEditorRenderer containerRenderer = sourceGuiBuilder.getComponentRenderer(cont.getName());
        ContainerEditableComponent firstParent;
        if (containerRenderer.getEditableComponent() instanceof ContainerEditableComponent)
            firstParent = (ContainerEditableComponent)containerRenderer.getEditableComponent();
        else
            firstParent = null;
        
        // In clone mode the original stays in its container and only a copy is added below.
        if (targetGuiBuilder.isCloneMode() == false)
        {
            cont.remove(importedCtx.getComponent());
        }
        
        if (targetCtx != null)
        {
            // The reference cell is the grid position of targetCtx inside the target grid.
            WGridConstraints cs = GridContainerCellTransferHandler.getGridConstraintsForContext(targetCtx, parRenderer.getComponentContext(), targetGuiBuilder);
            int sCol = cs.getGridx();
            // Example: the reference has gridx 2 and gridwidth 3. With colsAfter, sCol is 5, the
            // column just past its span; with colsBefore alone, sCol stays 2. Rows follow the same
            // rule with gridy and gridheight.
            if (colsAfter)
                sCol += cs.getGridwidth();
            
            int sRow = cs.getGridy();
            if (rowsAfter)
                sRow += cs.getGridheight();
            
            // At most one row and one column are added. If both the before and after flags are
            // set, the count is still 1 and the after position wins.
            int rowsCount = 0;
            if (rowsAfter || rowsBefore)
                rowsCount = 1;
            int colsCount = 0;
            if (colsAfter || colsBefore)
                colsCount = 1;
            // This is called even when both counts are 0; the drop then only picks the cell at
            // sCol and sRow.
            parRenderer.addColsRows(colsCount, sCol, rowsCount, sRow);
            
            // A moved component starts from the default grid constraints for its key, while a
            // clone starts from a copy of the reference cell's constraints.
            if (targetGuiBuilder.isCloneMode() == false)
                newCs = (WGridConstraints)WidgetUtils.getComponentDefaultConstraints(importedCtx.getComponent().getKey(), WContainer.LAYOUT_GRID);
            else
                newCs = cs.clone();
            // Properties other than coordinates come from the old constraints. Position and span
            // are then forced to one cell at sCol, sRow, so a component that spanned 2x2 lands as
            // 1x1.
            newCs.copyNonCoordinateProperties(imOldCs);
            newCs.setGridx(sCol);
            newCs.setGridy(sRow);
            newCs.setGridwidth(1);
            newCs.setGridheight(1);
            
            if (targetGuiBuilder.isCloneMode() == false)
            {
                targetContainer.add(importedComponent, newCs);
            }
            else
            {
                // The copy, with its children, is built by the target builder into targetContainer
                // using newCs.
                targetGuiBuilder.cloneWithChildren(importedCtx, sourceGuiBuilder, targetContainer, newCs, true);
            }
        }
        else
        {
            // Here the free cell's coordinates from getFreeCellConstraints are kept, and only the
            // non-coordinate properties are taken from the old constraints.
            newCs.copyNonCoordinateProperties(imOldCs);
            
            if (targetGuiBuilder.isCloneMode() == false)
            {
                targetContainer.add(importedComponent, newCs);
            }
            else
            {
                targetGuiBuilder.cloneWithChildren(importedCtx, sourceGuiBuilder, targetContainer, newCs, true);
            }
            
            // Size revalidation is deferred only in this branch and always names the original
            // component, even in clone mode.
            targetGuiBuilder.getTemplateChangesManager().deferComponentSizeRevalidation(importedComponent);
        }
        // In move mode the parent is asked of the target builder's viewer after the add, and
        // editAcceptedChildVariables is called on it with the moved component.
        if (targetGuiBuilder.isCloneMode() == false)
            targetGuiBuilder.getViewer().getParentContext(importedCtx).editAcceptedChildVariables(importedCtx);
        
        // The source container is cleaned as well as the target; when both are the same grid,
        // cleanContainer runs on it twice.
        if (firstParent != null)
            firstParent.cleanContainer();
        parRenderer.cleanContainer();
    }
    
    /**
     * import element as new component from components list
     * 
     * @param parRenderer
     * @param importedComp
     * @param model
     * @param guiBuilder
     * @param targetComponentContext - the componetn to compare with (if not null)
     * @param colsAfter - adding col after reference point
     * @param colsBefore - adding col before reference point
     * @param rowsAfter - adding row after reference point
     * @param rowsBefore - adding row before reference point
     * @return added node
     */
    public static TemplateResourcesTreeModel.TemplateResourceNode importComponentIntoGrid(ContainerGridEditableComponent parRenderer, TemplateComponent importedComp, TemplateResourcesTreeModel model, GUIBuilder guiBuilder, WComponentContext targetComponentContext, boolean colsAfter, boolean colsBefore, boolean rowsAfter, boolean rowsBefore)
    {
        // The reference cell and its parent both come from targetComponentContext, so that context
        // is dereferenced here.
        WContainerContext parentCtx = GridContainerCellTransferHandler.getParentContext(targetComponentContext, guiBuilder);
        WGridConstraints cs = GridContainerCellTransferHandler.getGridConstraintsForContext(targetComponentContext, parentCtx, guiBuilder);
        
        int sCol = cs.getGridx();
        if (colsAfter)
            sCol += cs.getGridwidth();
        
        int sRow = cs.getGridy();
        if (rowsAfter)
            sRow += cs.getGridheight();
        
        int rowsCount = 0;
        if (rowsAfter || rowsBefore)
            rowsCount = 1;
        
        int colsCount = 0;
        if (colsAfter || colsBefore)
            colsCount = 1;
        
        // The new component keeps the reference's span on any axis where nothing is inserted.
        // Example: the reference is width 2 and height 3 with only colsAfter set; colsCount is 1,
        // so nWidth is 1, nHeight is 3, and sCol is gridx + 2.
        int nHeight = rowsCount == 0 ? cs.getGridheight() : 1;
        int nWidth = colsCount == 0 ? cs.getGridwidth() : 1;
        
        // The grid grows before the constraints are built, so the target cell exists when the node
        // is added.
        parRenderer.addColsRows(colsCount, sCol, rowsCount, sRow);
        
        WGridConstraints ncs = (WGridConstraints)WidgetUtils.getComponentDefaultConstraints(importedComp.getKey(), WContainer.LAYOUT_GRID);
        ncs.setGridx(sCol);
        
        ncs.setGridwidth(nWidth);
        ncs.setGridheight(nHeight);
        ncs.setGridy(sRow);
        // The model creates the component under the target grid's name; the new node is returned
        // to the caller after the grid is cleaned.
        TemplateResourcesTreeModel.TemplateResourceNode newNode = model.addNode(parRenderer.getComponentContext().getName(), importedComp.getKey(), ncs, true);
        parRenderer.cleanContainer();
        return newNode;
    }
    
    /**
     * import component as direct child of container with creating additional container inside
     * 
     * 
     * @param parRenderer
     * @param info
     * @param importedComp
     * @param guiBuilder
     * @param xPos - inserting place
     * @param yPos - inserting place
     * @return context of the imported component
     */
    public static WComponentContext importWithInternalPanelAddition(ContainerGridEditableComponent parRenderer, TransferHandler.TransferSupport info, TemplateComponent importedComp, GUIBuilder guiBuilder, int xPos, int yPos)
    {
        TemplateResourcesTreeModel model = guiBuilder.getResourcesFrame().getResTree().getTreeModel();
        // The element under the drop is found by mapping the Swing drop component to its renderer.
        WComponentContext thisElement = guiBuilder.getViewer().getCorrespondingRenderer(info.getComponent()).getComponentContext();
        WContainer parContainer = (WContainer)parRenderer.getComponentContext().getComponent();
        WGridConstraints cs = (WGridConstraints)parContainer.getChildConstraints(thisElement.getComponent());
        // The panel copies the existing element's position and span exactly, so it takes over that
        // element's cell.
        WGridConstraints panelcs = (WGridConstraints)WidgetUtils.getComponentDefaultConstraints("panel", WContainer.LAYOUT_GRID);
        panelcs.setGridx(cs.getGridx());
        panelcs.setGridy(cs.getGridy());
        panelcs.setGridwidth(cs.getGridwidth());
        panelcs.setGridheight(cs.getGridheight());
        
        // The element is removed from the grid first, which frees the cell before the panel node
        // is added there.
        parContainer.remove(thisElement.getComponent());
        TemplateResourcesTreeModel.TemplateResourceNode newPanNode = model.addNode(parRenderer.getComponentContext().getName(), "panel", panelcs, false);
        
        // The new panel is found by its resource ID, and its editable component is cast to a grid
        // so it can be cleaned later.
        WComponentContext panelEl = guiBuilder.getViewer().getComponentContextByName(newPanNode.getResource().getID());
        ContainerGridEditableComponent newPanRenderer = (ContainerGridEditableComponent)guiBuilder.getComponentRenderer(panelEl).getEditableComponent();
        
        // The element's tree resource is re-parented under the panel within the same model.
        model.moveChildResource(thisElement.getName(), newPanNode.getResource().getID(), model);
        
        // Decoding of xPos and yPos, per axis: 0 or below puts both components at 0; 1 puts the
        // existing element at 1 and the new one at 0; any larger value puts the existing element
        // at 0 and the new one at 1. Example: xPos 1, yPos 0 places the existing element at (1,0)
        // and the new one at (0,0).
        int x1 = 0;
        int x2 = 0;
        int y1 = 0;
        int y2 = 0;
        
        if (xPos > 0)
        {
            if (xPos == 1)
            {
                x1 = 1;
            }
            else
            {
                x2 = 1;
            }
        }
        if (yPos > 0)
        {
            if (yPos == 1)
            {
                y1 = 1;
            }
            else
            {
                y2 = 1;
            }
        }
        
        WContainer parc = (WContainer)panelEl.getComponent();
        WGridConstraints dcs = (WGridConstraints)WidgetUtils.getComponentDefaultConstraints(thisElement.getComponent().getKey(), WContainer.LAYOUT_GRID);
        dcs.setGridx(x1);
        dcs.setGridy(y1);
        
        // The existing component is re-added as an object, while the new one is created by the
        // model through addNode.
        parc.add(thisElement.getComponent(), dcs);
        WGridConstraints importedcs = (WGridConstraints)WidgetUtils.getComponentDefaultConstraints(importedComp.getKey(), WContainer.LAYOUT_GRID);
        importedcs.setGridx(x2);
        importedcs.setGridy(y2);
        TemplateResourcesTreeModel.TemplateResourceNode newNode = model.addNode(newPanNode.getResource().getID(), importedComp.getKey(), importedcs, true);
        WComponentContext importedEl = guiBuilder.getViewer().getComponentContextByName(newNode.getResource().getID());
        
        // Both the outer grid and the new panel are cleaned, and size revalidation is deferred for
        // both components.
        parRenderer.cleanContainer();
        newPanRenderer.cleanContainer();
        
        guiBuilder.getTemplateChangesManager().deferComponentSizeRevalidation(thisElement.getComponent());
        guiBuilder.getTemplateChangesManager().deferComponentSizeRevalidation(importedEl.getComponent());
        return importedEl;
    }
    
    public static void replicateProperties(final WComponentContext targetElement, final WComponentContext sourceElement, final GUIBuilder targetGuiBuilder)
    {
        // Replication is recorded as one change, and its description names the source and target.
        targetGuiBuilder.getTemplateChangesManager().doSingleChange(new Change()
        {
            
            public String invoke()
            {
                // The input for getCopyData holds a recipients table with only the target's path,
                // after a first string field set to null.
                DataRecord recipients = new DataRecord(AbstractContext.FIFT_GET_COPY_DATA_RECIPIENTS);
                recipients.addString(targetElement.getPath());
                
                DataRecord getCopyDataInput = new DataRecord(AbstractContext.FIFT_GET_COPY_DATA);
                getCopyDataInput.addString(null);
                getCopyDataInput.addDataTable(recipients.wrap());
                
                try
                {
                    // The source component builds the table of properties that can be copied, and
                    // that table is edited in a dialog owned by the main frame.
                    DataTable replicationProperties = sourceElement.callFunction("getCopyData", getCopyDataInput.wrap());
                    
                    Window owner = targetGuiBuilder.getMainFrame();
                    
                    DataTableEditor editor = new DataTableEditor(owner, replicationProperties, false);
                    
                    DataTableEditorDialog dialog = new DataTableEditorDialog(owner, Cres.get().getString("replicate"), true,
                            false, editor);
                    dialog.getDataTableEditor().getModel().setHelpText(Cres.get().getString("replicateSettingsHelp"));
                    
                    // Only when the dialog closes with OK is copy called on the target with the
                    // editor's table, and the result table is then shown.
                    if (dialog.run() == JOptionPane.OK_OPTION)
                    {
                        DataTable replicationResult = targetElement.callFunction("copy", editor.getDataTable());
                        
                        DataTableEditorDialog.showData(targetGuiBuilder.getMainFrame(), Cres.get().getString("replicate"),
                                replicationResult);
                    }
                }
                catch (ContextException e)
                {
                    // Context failures are rethrown unchecked, because invoke declares no checked
                    // exceptions.
                    throw new IllegalStateException(e.getMessage(), e);
                }
                
                // The description is returned even when the dialog was cancelled.
                return MessageFormat.format(Pres.get().getString("gbReplicate"), sourceElement.toString(), targetElement.toString());
            }
        });
    }
    
    /**
     * import element to target context with panel addition
     * 
     * @param sourceGuiBuilder
     * @param targetGuiBuilder
     * @param parRenderer
     * @param importedEl
     * @param targetElement
     * @param xPos - inserting place
     * @param yPos -- |x1 y1| x2 y2 |
     * @return action string
     */
    public static String importElementWithPanelAddition(GUIBuilder sourceGuiBuilder, GUIBuilder targetGuiBuilder, ContainerGridEditableComponent parRenderer, WComponentContext importedEl, WComponentContext targetElement, int xPos, int yPos)
    {
        // The target's constraints are read from the parent found by searching the target
        // builder's widget; the panel then takes over that position and span.
        WGridConstraints thiscs = (WGridConstraints)WidgetUtils.getComponentParent(targetElement.getComponent(), targetGuiBuilder.getWidget()).getChildConstraints(targetElement.getComponent());
        WGridConstraints panelcs = (WGridConstraints)WidgetUtils.getComponentDefaultConstraints("panel", WContainer.LAYOUT_GRID);
        panelcs.setGridx(thiscs.getGridx());
        panelcs.setGridy(thiscs.getGridy());
        panelcs.setGridwidth(thiscs.getGridwidth());
        panelcs.setGridheight(thiscs.getGridheight());
        
        WContainer tP = (WContainer)parRenderer.getComponentContext().getComponent();
        // These are read before removal so the target's non-coordinate properties can be put back
        // on its new constraints inside the panel.
        WConstraints thisOldCs = tP.getChildConstraints(targetElement.getComponent());
        tP.remove(targetElement.getComponent());
        TemplateResourcesTreeModel model = targetGuiBuilder.getResourcesFrame().getResTree().getTreeModel();
        
        // The panel is added in the freed cell of the grid that parRenderer edits.
        TemplateResourcesTreeModel.TemplateResourceNode newPanNode = model.addNode(parRenderer.getComponentContext().getName(), "panel", panelcs, false);
        
        WComponentContext panelEl = targetGuiBuilder.getViewer().getComponentContextByName(newPanNode.getResource().getID());
        ContainerGridEditableComponent newPanRenderer = (ContainerGridEditableComponent)targetGuiBuilder.getComponentRenderer(panelEl).getEditableComponent();
        
        // Same decoding as in importWithInternalPanelAddition: x1 and y1 place the existing
        // target, x2 and y2 place the imported element.
        int x1 = 0;
        int x2 = 0;
        int y1 = 0;
        int y2 = 0;
        
        if (xPos > 0)
        {
            if (xPos == 1)
            {
                x1 = 1;
            }
            else
            {
                x2 = 1;
            }
        }
        if (yPos > 0)
        {
            if (yPos == 1)
            {
                y1 = 1;
            }
            else
            {
                y2 = 1;
            }
        }
        
        // The imported element's parent, its old constraints and its editable component are all
        // captured before anything moves, so the old container can be cleaned at the end.
        WContainer imP = WidgetUtils.getComponentParent(importedEl.getComponent(), importedEl.getWidget());
        WConstraints imOldCs = imP.getChildConstraints(importedEl.getComponent());
        AbstractContainerEditableComponent importedParentEditable = (AbstractContainerEditableComponent)sourceGuiBuilder.getComponentRenderer(imP.getName()).getEditableComponent();
        
        // The target's resource moves under the panel within the target model.
        model.moveChildResource(targetElement.getName(), newPanNode.getResource().getID(), model);
        
        WContainer npc = (WContainer)panelEl.getComponent();
        
        // Default constraints are asked for using the panel's own layout and cast to grid
        // constraints.
        WGridConstraints tcs = (WGridConstraints)WidgetUtils.getComponentDefaultConstraints(targetElement.getComponent().getKey(), npc.getLayout());
        
        tcs.setGridx(x1);
        tcs.setGridy(y1);
        tcs.copyNonCoordinateProperties(thisOldCs);
        npc.add(targetElement.getComponent(), tcs);
        
        WGridConstraints ics = ((WGridConstraints)WidgetUtils.getComponentDefaultConstraints(importedEl.getComponent().getKey(), npc.getLayout())).clone();
        
        ics.setGridx(x2);
        ics.setGridy(y2);
        ics.copyNonCoordinateProperties(imOldCs);
        
        // A move re-parents the resource from the source model and moves the component object into
        // the panel. A clone builds a copy with its children, and the original stays where it was.
        if (targetGuiBuilder.isCloneMode() == false)
        {
            TemplateResourcesTreeModel sourceModel = sourceGuiBuilder.getResourcesFrame().getResTree().getTreeModel();
            model.moveChildResource(importedEl.getName(), newPanNode.getResource().getID(), sourceModel);
            
            imP.remove(importedEl.getComponent());
            npc.add(importedEl.getComponent(), ics);
        }
        else
        {
            targetGuiBuilder.cloneWithChildren(importedEl, sourceGuiBuilder, npc, ics, true);
        }
        
        // All three affected containers are cleaned: the outer grid, the imported element's old
        // parent and the new panel.
        parRenderer.cleanContainer();
        importedParentEditable.cleanContainer();
        newPanRenderer.cleanContainer();
        return Pres.get().getString("gbMoveComponent") + ": '" + importedEl.toString() + "'";
    }
    
    protected static void importTemplateComponent(final GUIBuilder guiBuilder, final TransferHandler.TransferSupport info, final TemplateResourcesTreeModel.TemplateResourceNode node) throws IOException, UnsupportedFlavorException
    {
        // The template component is read from the transfer in the template-component flavor.
        TemplateComponent tcomp = (TemplateComponent)info.getTransferable().getTransferData(TransferableTemplateComponent.getTemplateComponentFlavor());
        
        if (tcomp == null)
        {
            tcomp = (TemplateComponent)info.getTransferable().getTransferData(TransferableTemplateComponent.getTemplateComponentFlavor());
        }
        
        // Nothing is inserted when the target node or the component is missing.
        if (node != null && tcomp != null)
        {
            // The renderer of the drop node is resolved from the node's resource ID.
            final AbstractEditorRenderer renderer = (AbstractEditorRenderer)guiBuilder.getViewer().getComponentRenderer(node.getResource().getID());
            
            // This is a renderer of any kind of container.
            if (renderer instanceof ContainerEditorRenderer)
            {
                final TemplateComponent finalTcomp = tcomp;
                
                guiBuilder.getTemplateChangesManager().doSingleChange(new Change()
                {
                    
                    public String invoke()
                    {
                        ContainerEditorRenderer containerRenderer = (ContainerEditorRenderer)renderer;
                        
                        // The container's editable component supplies default child constraints
                        // for the key, with null as the second argument.
                        WConstraints cs = containerRenderer.getEditableComponent().getChildDefaultConstraints(finalTcomp.getKey(), null);
                        // The drop component is cast to ResourcesTree, so this path expects the
                        // drop to land on the resources tree; the node is added through that
                        // tree's model.
                        TemplateResourcesTreeModel.TemplateResourceNode child = ((ResourcesTree)info.getComponent()).getTreeModel().addNode(node.getResource().getID(), finalTcomp.getKey(), cs, true);
                        
                        WComponentContext newCtx = guiBuilder.getViewer().getComponentContextByName(child.getResource().getID());
                        
                        // The new component is looked up by its fresh resource ID so its size
                        // revalidation can be deferred.
                        guiBuilder.getTemplateChangesManager().deferComponentSizeRevalidation(newCtx.getComponent());
                        
                        return Pres.get().getString("gbInsertNewComponent") + ": '" + child.getResource().getID() + "'";
                    }
                });
            }
            else
            {
                // This is a custom editors. Must implement own means for component insertion.
                CustomTransferHandler cth = renderer.getCustomTransferHandler(TransferableTemplateComponent.getTemplateComponentFlavor());
                
                if (cth != null)
                {
                    cth.doImport(info.getTransferable());
                }
            }
            
        }
        
    }
    
    public static GUIBuilder getSourceGuiBuilder(final TransferHandler.TransferSupport support, GUIBuilder guiBuilder)
    {
        try
        {
            // The drag carries the component together with the builder it came from.
            TransferableComponentContext.ComponentAndGUIBuilder cag = (TransferableComponentContext.ComponentAndGUIBuilder)support.getTransferable().getTransferData(TransferableComponentContext.getFormComponentFlavor());
            
            // When the transfer holds no such data, the given builder is assumed to be the source.
            if (cag == null)
                return guiBuilder;
            
            return cag.getGuiBuilder();
            
        }
        catch (Exception e)
        {
            // Any failure to read the data, such as an unsupported flavor or an IO error, is
            // logged as a warning, and the given builder is used instead.
            Log.GUIBUILDER.warn("Error during transfering: " + e.getMessage(), e);
            return guiBuilder;
        }
        
    }
    
}
