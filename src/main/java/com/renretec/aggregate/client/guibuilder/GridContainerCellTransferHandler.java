/*
 * Decides whether a drag over a grid-container cell can be accepted, then performs the drop, for
 * three kinds of payload: entity references, new template components and existing form components,
 * which are moved or cloned. canTransfer runs during the drag, checks the payload and calls
 * suggestDropVariants, which uses the pointer's distance from the cell edges to choose between
 * inserting a new column or row and a subclass-defined drop inside the cell. The edge flags and
 * target context that it leaves in fields are read later by transferData, so transferData relies
 * on canTransfer having run for the same drop location.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.guibuilder.DNDVariantsSuggestor.SuggestParameters;
import com.renretec.aggregate.client.guibuilder.TemplateResourcesTreeModel.TemplateResourceNode;
import com.renretec.aggregate.client.guibuilder.editableComponent.ContainerGridEditableComponent;
import com.renretec.aggregate.client.guibuilder.editableComponent.ContainerGridEditableComponent.CellFillerComponentContext;
import com.renretec.aggregate.client.guibuilder.editableComponent.EditableComponent;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.MovableComponentTransferHandler;
import com.renretec.aggregate.client.guibuilder.renderers.TransferableComponentContext;
import com.renretec.aggregate.client.guibuilder.renderers.TransferableComponentContext.ComponentAndGUIBuilder;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.widget.TemplateComponent;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.context.WDependentContainersHolderContext;
import com.renretec.aggregate.component.entityselector.EntityNode;
import com.renretec.aggregate.component.entityselector.TransferableReference;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.TransferHandler.TransferSupport;

public abstract class GridContainerCellTransferHandler extends MovableComponentTransferHandler
{
  /**
   * Edge flags set by suggestDropVariants: each is true when the pointer lies in the left, right,
   * top or bottom band of the cell, meaning a new column or row opens on that side; at most one
   * flag of each before/after pair is set.
   */
  private boolean colsBefore;
  private boolean colsAfter;
  private boolean rowsBefore;
  private boolean rowsAfter;
  /**
   * Context of the component under the pointer when an edge insertion was suggested; when null,
   * the import methods fall back to the context of the drop component itself.
   */
  private WComponentContext targetComponentContext;
  /**
   * Hint text shown beside the pointer in the finally block of suggestDropVariants; subclasses can
   * set it through setSugTitle while building their own suggestion.
   */
  private String sugTitle;
  
  public GridContainerCellTransferHandler(GUIBuilder guiBuilder)
  {
    super(guiBuilder);
  }
  
  @Override
  public boolean canTransfer(AbstractEditorRenderer renderer, TransferSupport support)
  {
    // Clears the state left by the previous drag event, so a stale edge or target cannot carry
    // over into this decision.
    colsAfter = false;
    colsBefore = false;
    rowsBefore = false;
    rowsAfter = false;
    targetComponentContext = null;
    
    boolean copyNearItself = false;
    
    try
    {
      boolean answer = false;
      TransferredObject trObj = null;
      int trCount = -1;
      
      String addedComponent = null;
      
      WComponentContext thisElement = renderer.getComponentContext();
      
      // References are checked first and, when present, fully decide the outcome; the other
      // flavors are only examined for component drags.
      Reference[] refs = (Reference[]) support.getTransferable().getTransferData(TransferableReference.getReferenceFlavor());
      
      if (refs != null && refs.length > 0 && renderer.getComponentContext() != null)
      {
        EntityNode[] ens = (EntityNode[]) support.getTransferable().getTransferData(TransferableReference.getEntityNodeFlavor());
        return GUIEngineUtilities.canImportReference(getGuiBuilder(), support, renderer, refs, ens, -1, -1);
      }
      
      ComponentAndGUIBuilder transferData =
          (ComponentAndGUIBuilder) support.getTransferable().getTransferData(TransferableComponentContext.getFormComponentFlavor());
      if (transferData != null)
      {
        // Form components dropped straight onto an EditableComponent are refused; this handler
        // places them only through cells.
        if (support.getComponent() instanceof EditableComponent)
        {
          return false;
        }
        
        WComponentContext importedCtx = transferData.getCompContext();
        answer = canImportElement(importedCtx, thisElement, transferData.getGuiBuilder(), getGuiBuilder());
        // In clone mode a component may be dropped on its own cell, but copyNearItself then
        // restricts the drop to an edge insertion, because suggestDropVariants refuses a drop in
        // the middle of the cell.
        if (thisElement.getName().equals(importedCtx.getName()) && getGuiBuilder().isCloneMode())
        {
          answer = true;
          copyNearItself = true;
        }
        addedComponent = importedCtx.getName();
        
        if (getGuiBuilder().isCloneMode())
        {
          trObj = TransferredObject.COPY;
        }
        else
        {
          trObj = TransferredObject.EXISTING_COMPONENT;
        }
        
        // Number of nodes selected in the source builder; a value above 1 switches to the group
        // path below.
        trCount = transferData.getGuiBuilder().getWorkPane().getSelectedNodes().size();
      }
      
      // If a template component is also present, its answer replaces the one computed for a form
      // component.
      TemplateComponent component = (TemplateComponent) support.getTransferable().getTransferData(TransferableTemplateComponent.getTemplateComponentFlavor());
      if (component != null)
      {
        answer = canImportComponent(renderer);
        
        addedComponent = component.getComponentName();
        
        trObj = TransferredObject.NEW_COMPONENT;
        trCount = 1;
      }
      
      ContainerGridEditableComponent parRenderer = getContainerGridEditableComponentFromComponent(support.getComponent());
      
      // Even when a direct import is refused, a single existing component may still go into a new
      // row or column beside this cell, provided the cell is neither the grid itself nor the
      // dragged component.
      if (!answer)
      {
        if (parRenderer != null && transferData != null)
        {
          if (!thisElement.equals(parRenderer.getComponentContext()) && !thisElement.equals(transferData.getCompContext()) && trCount < 2)
          {
            String containerName = parRenderer.getComponentContext().getName();
            
            // The dragged component must not be the enclosing grid or an ancestor of it, otherwise
            // it would be inserted into itself.
            if (containerName.equals(addedComponent))
            {
              return false;
            }
            if (getGuiBuilder().getDataModel().isDescendant(containerName, addedComponent))
            {
              return false;
            }
            
            return suggestDropVariants(support, trObj, addedComponent, copyNearItself);
          }
        }
        getGuiBuilder().getWorkPane().removeSuggestion();
        return false;
      }
      
      // Group drags skip the edge logic: the flags are cleared and a suggestion carrying the
      // cursor and source builder is shown. trCount exceeds 1 only on the form-component path, so
      // transferData is non-null here.
      if (trCount > 1)
      {
        cleanDropSuggestParameters();
        
        String comment;
        if (!getGuiBuilder().isCloneMode())
        {
          comment = Pres.get().getString("gbMoveComponents") + ": " + StringUtils.print(transferData.getGuiBuilder().getWorkPane().getSelectedNodes());
        }
        else
        {
          comment = Pres.get().getString("gbCloneComponents") + ": '" + StringUtils.print(transferData.getGuiBuilder().getWorkPane().getSelectedNodes()) + "'";
        }
        
        getGuiBuilder().getWorkPane().shouldShowComment(comment, support.getDropLocation().getDropPoint(), support.getComponent());
        
        SuggestParameters params = new SuggestParameters(renderer.getEditableComponent(), renderer.getComponentContext(), GUIBuilder.getDNDCursor(support), transferData.getGuiBuilder());
        
        getGuiBuilder().getWorkPane().showSuggest(3, params);
        
        return true;
      }
      
      return (suggestDropVariants(support, trObj, addedComponent, copyNearItself));
    }
    catch (Exception e)
    {
      Log.GUIBUILDER.warn("Error while canImport in " + getClass().getCanonicalName(), e);
      getGuiBuilder().getWorkPane().removeSuggestion();
      return false;
    }
  }
  
  /**
   * A new template component can go into any cell except a dependent container.
   */
  private boolean canImportComponent(AbstractEditorRenderer renderer)
  {
    WComponentContext thisContext = renderer.getComponentContext();
    return !(thisContext.getComponent()).isDependentContainer();
  }
  
  /**
   * Walks up the Swing parents of comp to the nearest ContainerGridEditableComponent, stopping at
   * the work pane; returns null when none is found before it, including when comp has no parent.
   */
  protected ContainerGridEditableComponent getContainerGridEditableComponentFromComponent(Component comp)
  {
    Container parent = comp.getParent();
    while ((parent != null) && !(parent instanceof GBWorkPane))
    {
      if (parent instanceof ContainerGridEditableComponent)
      {
        return (ContainerGridEditableComponent) parent;
      }
      parent = parent.getParent();
    }
    
    return null;
  }
  
  /**
   * Records the edge flags and target when the drop point lies in an edge band, shows the
   * column/row insertion suggestion and sets a title naming the new grid position. Otherwise it
   * delegates to the subclass. Whatever title is set is displayed in the finally block, even on
   * the early returns.
   */
  protected boolean suggestDropVariants(TransferSupport support, TransferredObject trObj, String addedComp, boolean copyNearItself)
  {
    sugTitle = null;
    
    try
    {
      if (support.getComponent() == null)
      {
        return false;
      }
      
      ContainerGridEditableComponent parRenderer = getContainerGridEditableComponentFromComponent(support.getComponent());
      if (parRenderer == null)
      {
        return false;
      }
      // Inner area of the grid renderer, its bounds minus the border insets, used as the origin
      // for the suggestion coordinates.
      Rectangle r = SwingUtilities.calculateInnerArea(parRenderer, null);
      
      int cw = support.getComponent().getBounds().width;
      int ch = support.getComponent().getBounds().height;
      
      // d is the edge-band width: 40 pixels, reduced to a fifth of the cell width or height when
      // the cell is smaller than five bands. For a 150x100 cell, d becomes 30 from the width, then
      // 20 from the height.
      int d = 40;
      
      if (cw < 5 * d)
      {
        d = cw / 5;
      }
      if (ch < 5 * d)
      {
        d = ch / 5;
      }
      
      Point p = support.getDropLocation().getDropPoint();
      
      Point p1 = SwingUtilities.convertPoint(support.getComponent(), p, parRenderer);
      
      // Subtracting the cell-relative drop point from its grid-relative position gives the cell's
      // top-left corner relative to the grid's inner area; for a right or bottom edge the cell
      // size is added below, so x or y marks the far edge instead.
      int x = p1.x - r.x - p.x;
      int y = p1.y - r.y - p.y;
      
      // The before band includes its boundary pixel (p.x <= d), while the after band starts
      // strictly inside cw - d.
      if (p.x <= d)
      {
        colsBefore = true;
        
      }
      else if (p.x > cw - d)
      {
        colsAfter = true;
        x += cw;
        
      }
      
      if (p.y <= d)
      {
        rowsBefore = true;
        
      }
      else if (p.y > ch - d)
      {
        rowsAfter = true;
        y += ch;
        
      }
      
      // A clone dropped onto its own cell is accepted only as an edge insertion.
      if (!colsAfter && !colsBefore && !rowsAfter && !rowsBefore && copyNearItself)
      {
        return false;
      }
      
      boolean cols = colsAfter || colsBefore;
      boolean rows = rowsBefore || rowsAfter;
      
      if (cols || rows)
      {
        // Finds the component under the pointer inside the main template's first child, which may
        // lie deeper than the cell; its context becomes the insertion target.
        Point pa =
            SwingUtilities.convertPoint(support.getComponent(), support.getDropLocation().getDropPoint(), getGuiBuilder().getViewer().getMainTemplateComponent().getComponent(0));
        Component targetComponent = getGuiBuilder().getViewer().getMainTemplateComponent().getComponent(0).getComponentAt(pa);
        
        WComponentContext child = null;
        
        AbstractEditorRenderer rend = getGuiBuilder().getViewer().getCorrespondingRenderer(targetComponent);
        
        if (rend != null)
        {
          child = rend.getComponentContext();
        }
        
        GUIBuilder sourceGuiBuilder = ComponentTransferHelper.getSourceGuiBuilder(support, getGuiBuilder());
        ColsRowsAdditionParams params = new ColsRowsAdditionParams(parRenderer, child, cols, rows, x, y, cw, ch, GUIBuilder.getDNDCursor(support), sourceGuiBuilder);
        
        getGuiBuilder().getWorkPane().showSuggest(2, params);
        
        targetComponentContext = child;
        
        WComponentContext thisCtx = getGuiBuilder().getViewer().getCorrespondingRenderer(support.getComponent()).getComponentContext();
        
        WContainerContext parentCtx = GridContainerCellTransferHandler.getParentContext(thisCtx, this.getGuiBuilder());
        
        WGridConstraints cs = getGridConstraintsForContext(thisCtx, parentCtx, getGuiBuilder());
        
        // The suggested position starts at the cell's grid coordinates and, for an after edge,
        // moves past its span; for example, gridx 2 with gridwidth 3 and colsAfter gives column 5.
        int gridx = cs.getGridx();
        int gridy = cs.getGridy();
        
        if (colsAfter)
        {
          gridx += cs.getGridwidth();
        }
        
        if (rowsAfter)
        {
          gridy += cs.getGridheight();
        }
        
        if (trObj == TransferredObject.NEW_COMPONENT)
        {
          sugTitle = MessageFormat.format(Pres.get().getString("gbPutNewComponentAtColRow"), addedComp, parentCtx.getName(), gridx, gridy);
          return true;
        }
        else if (trObj == TransferredObject.EXISTING_COMPONENT)
        {
          sugTitle = MessageFormat.format(Pres.get().getString("gbPutComponentAtColRow"), addedComp, parentCtx.getName(), gridx, gridy);
          return true;
        }
        else
        {
          // COPY, or any other value, uses the copy wording.
          sugTitle = MessageFormat.format(Pres.get().getString("gbPutCopyAtColRow"), addedComp, parentCtx.getName(), gridx, gridy);
          return true;
        }
      }
      else
      {
        // Outside all edge bands the subclass decides: first about a drop inside the cell, then
        // about copying properties, which is tried only when the first declines.
        return (internalDropSuggest(support, d, trObj, addedComp) || replicatePropertiesSuggest(support));
      }
    }
    catch (Exception e)
    {
      Log.GUIBUILDER.warn("Error while suggestDropVariants in " + getClass().getCanonicalName(), e);
      return false;
    }
    finally
    {
      // Runs on every return path, so a title set by a subclass during internalDropSuggest is
      // shown as well.
      if (sugTitle != null)
      {
        getGuiBuilder().getWorkPane().shouldShowComment(sugTitle, support.getDropLocation().getDropPoint(), support.getComponent());
      }
    }
  }
  
  /**
   * componentContext must be the container context of the cell. Cells keyed "empty" are fillers,
   * so their constraints come from the grid editor rather than from the container's child
   * constraints.
   */
  static WGridConstraints getGridConstraintsForContext(WComponentContext thisCtx, WComponentContext componentContext, GUIBuilder guiBuilder)
  {
    WGridConstraints cs;
    
    if (thisCtx.getComponent().getKey().equals("empty"))
    {
      ContainerGridEditableComponent ec = (ContainerGridEditableComponent) guiBuilder.getComponentRenderer(componentContext).getEditableComponent();
      
      cs = ec.getFillerConstraints(thisCtx);
    }
    else
    {
      cs = (WGridConstraints) ((WContainer) componentContext.getComponent()).getChildConstraints(thisCtx.getComponent());
    }
    
    return cs;
  }
  
  /**
   * Consulted only when internalDropSuggest returns false.
   */
  protected abstract boolean replicatePropertiesSuggest(TransferSupport support);
  
  /**
   * Called only when the pointer lies outside all edge bands; d is the band width computed in
   * suggestDropVariants.
   */
  protected abstract boolean internalDropSuggest(TransferSupport support, int d, TransferredObject trObj, String addedComp);
  
  @Override
  public boolean transferData(AbstractEditorRenderer renderer, TransferSupport info)
  {
    // The pending suggestion is removed first, so it disappears even when the import fails.
    getGuiBuilder().getWorkPane().removeSuggestion();
    
    try
    {
      // References win, and a template component is tried before a form component, matching
      // canTransfer, where a template component's answer replaces the form component's.
      Reference[] refs = (Reference[]) info.getTransferable().getTransferData(TransferableReference.getReferenceFlavor());
      if (refs != null && renderer != null)
      {
        EntityNode[] ens = (EntityNode[]) info.getTransferable().getTransferData(TransferableReference.getEntityNodeFlavor());
        
        GUIEngineUtilities.importEntityReference(renderer.getComponentContext(), refs, getGuiBuilder(), ens);
        return true;
      }
      TemplateComponent importedComp = (TemplateComponent) info.getTransferable().getTransferData(TransferableTemplateComponent.getTemplateComponentFlavor());
      if (importedComp != null)
      {
        importComponent(info, importedComp);
        return true;
      }
      
      ComponentAndGUIBuilder transferData = (ComponentAndGUIBuilder) info.getTransferable().getTransferData(TransferableComponentContext.getFormComponentFlavor());
      if (transferData == null)
      {
        return false;
      }
      
      importElementAndRefreshSelection(info, transferData);
      
      return true;
    }
    catch (Exception e)
    {
      Log.GUIBUILDER.error("Error while importData in " + getClass().getCanonicalName(), e);
      
      return false;
    }
  }
  
  /**
   * Selects what the import created. The names of all components are collected before and after
   * importElement, and any name present only afterwards becomes the new selection; when no new
   * name appears, the previous selection is restored. The previous selection is deselected first
   * in both cases.
   */
  private void importElementAndRefreshSelection(TransferSupport info, ComponentAndGUIBuilder transferData)
  {
    Set<TemplateResourceNode> oldSelected = getGuiBuilder().getWorkPane().getSelectedNodes();
    
    Set<String> oldComps = new HashSet<String>();
    
    for (WComponent comp : getGuiBuilder().getWidget().getFullComponentList())
    {
      oldComps.add(comp.getName());
    }
    
    importElement(info, transferData);
    
    Set<String> newComps = new HashSet<String>();
    
    for (WComponent comp : getGuiBuilder().getWidget().getFullComponentList())
    {
      if (!oldComps.contains(comp.getName()))
      {
        newComps.add(comp.getName());
      }
    }
    
    for (TemplateResourceNode selNode : oldSelected)
    {
      getGuiBuilder().deselectResource(selNode.getResource());
    }
    
    int i = 0;
    
    if (newComps.size() > 0)
    {
      for (String newID : newComps)
      {
        // Only the last call passes true as the third argument.
        getGuiBuilder().setSelectedResourceID(newID, true, i == newComps.size() - 1, false);
        i++;
      }
    }
    else
    {
      for (TemplateResourceNode selNode : oldSelected)
      {
        getGuiBuilder().setSelectedResourceID(selNode.getResource().getID(), true, i == oldSelected.size() - 1, false);
        i++;
      }
    }
  }
  
  protected void importElement(TransferSupport info, ComponentAndGUIBuilder transferData)
  {
    // Without an edge target from canTransfer, the element goes to the drop cell's own context.
    if (targetComponentContext == null)
    {
      targetComponentContext = getGuiBuilder().getViewer().getCorrespondingRenderer(info.getComponent()).getComponentContext();
    }
    
    ContainerGridEditableComponent parRenderer = getContainerGridEditableComponentFromComponent(info.getComponent());
    
    // The four edge flags tell the helper whether to open a new column or row before or after the
    // target.
    ComponentTransferHelper.importElement(parRenderer, targetComponentContext, transferData.getCompContext(), transferData.getGuiBuilder(), getGuiBuilder(), colsBefore, rowsBefore, colsAfter, rowsAfter);
  }
  
  protected void importComponent(final TransferSupport info, final TemplateComponent importedComp)
  {
    // Runs as one change of the template changes manager; the returned string describes that
    // change.
    getGuiBuilder().getTemplateChangesManager().doSingleChange(new Change()
    {
      @Override
      public String invoke()
      {
        TemplateResourcesTreeModel model = getGuiBuilder().getResourcesFrame().getResTree().getTreeModel();
        
        // Same fallback as importElement, but the context is looked up through the work pane.
        if (targetComponentContext == null)
        {
          targetComponentContext = getGuiBuilder().getWorkPane().getComponentContext(info.getComponent());
        }
        
        ContainerGridEditableComponent parRenderer = getContainerGridEditableComponentFromComponent(info.getComponent());
        
        // The edge flags are passed here in after-then-before order, unlike importElement; the
        // helper's parameter order decides which flag is which.
        TemplateResourceNode newNode = ComponentTransferHelper.importComponentIntoGrid(parRenderer, importedComp, model, getGuiBuilder(), targetComponentContext, colsAfter, colsBefore, rowsAfter, rowsBefore);
        
        return Pres.get().getString("gbInsertNewComponent") + ": '" + newNode.getResource().getID() + "'";
      }
    });
  }
  
  /**
   * Refuses a drop when the target and the imported element are the same or the target is a button
   * group, or when the imported component is headless. It also refuses when the target container
   * already is the element's parent or the target holds dependent containers, or when several
   * nodes are dragged onto a non-container. The final refusals cover a target parent that is the
   * element itself or, for an imported container, a descendant of it.
   */
  public static boolean canImportElement(WComponentContext importedCtx, WComponentContext thisContext, GUIBuilder sourceGuiBuilder, GUIBuilder targetGuiBuilder)
  {
    if (thisContext.equals(importedCtx))
    {
      return false;
    }
    if (!thisContext.getComponent().getKey().equals("buttonGroup") && !importedCtx.getComponent().isHeadless())
    {
      WComponentContext containerEl = getParentContext(thisContext, targetGuiBuilder);
      
      if ((thisContext instanceof WContainerContext))
      {
        WComponentContext currentParent = getParentContext(importedCtx, sourceGuiBuilder);
        
        if (thisContext.equals(currentParent))
        {
          return false;
        }
      }
      
      if (thisContext instanceof WDependentContainersHolderContext)
      {
        return false;
      }
      
      if (!(thisContext instanceof WContainerContext) && sourceGuiBuilder.getWorkPane().getSelectedNodes().size() > 1)
      {
        return false;
      }
      
      if (containerEl != null)
      {
        if (containerEl.equals(importedCtx))
        {
          return false;
        }
        if ((importedCtx instanceof WContainerContext))
        {
          if (targetGuiBuilder.getDataModel().isDescendant(containerEl.getName(), importedCtx.getName()))
          {
            return false;
          }
        }
      }
      return true;
    }
    return false;
  }
  
  /**
   * Clears only the edge flags; targetComponentContext and sugTitle keep their values.
   */
  public void cleanDropSuggestParameters()
  {
    colsAfter = false;
    colsBefore = false;
    rowsAfter = false;
    rowsBefore = false;
  }
  
  /**
   * Filler cells carry their container directly; other contexts are resolved through the viewer.
   */
  protected static WContainerContext getParentContext(WComponentContext ctx, GUIBuilder guiBuilder)
  {
    if (ctx instanceof CellFillerComponentContext)
    {
      return ((CellFillerComponentContext) ctx).getContainer();
    }
    else
    {
      return guiBuilder.getViewer().getParentContext(ctx);
    }
  }
  
  /**
   * These accessors return the state left by the latest canTransfer or suggestDropVariants.
   */
  public boolean isColsAfter()
  {
    return colsAfter;
  }
  
  public boolean isColsBefore()
  {
    return colsBefore;
  }
  
  public boolean isRowsAfter()
  {
    return rowsAfter;
  }
  
  public boolean isRowsBefore()
  {
    return rowsBefore;
  }
  
  public WComponentContext getComponentContext()
  {
    return targetComponentContext;
  }
  
  public void setSugTitle(String sugTitle)
  {
    this.sugTitle = sugTitle;
  }
}
