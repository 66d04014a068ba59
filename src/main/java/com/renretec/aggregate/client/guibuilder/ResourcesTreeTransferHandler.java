/*
 * Handles drag-and-drop and paste for the GUI builder's resources tree, moving component contexts
 * and entity references between tree nodes. Export wraps the component context of the first
 * selected tree node together with the builder it came from. Import first finds the target node,
 * from the drop location for a drop or from the tree selection for a paste. Entity references are
 * then bound to that node's component. Otherwise the target's renderer decides: a custom handler,
 * an element import into a container, or a copy of properties. canImport follows the same branches
 * as a pre-check, and both rely on the shared guiBuilder to map node IDs to contexts and
 * renderers.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.guibuilder.TemplateResourcesTreeModel.TemplateResourceNode;
import com.renretec.aggregate.client.guibuilder.editableComponent.AbstractContainerEditableComponent;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.ContainerEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.EditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.TransferableComponentContext;
import com.renretec.aggregate.client.guibuilder.renderers.TransferableComponentContext.ComponentAndGUIBuilder;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.component.entityselector.EntityNode;
import com.renretec.aggregate.component.entityselector.TransferableReference;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

public class ResourcesTreeTransferHandler extends TransferHandler {

  /**
   * Target builder; its viewer resolves node IDs to component contexts and renderers, and its
   * resources tree supplies the selection for pastes.
   */
  private GUIBuilder guiBuilder;

  public ResourcesTreeTransferHandler(GUIBuilder guiBuilder) {
    this.guiBuilder = guiBuilder;
  }

  @Override
  protected Transferable createTransferable(JComponent c) {

    // A null context means there is nothing exportable, so no transfer starts.
    WComponentContext ctx = exportComponentContext(guiBuilder, c);
    if (ctx != null) {
      return new TransferableComponentContext(ctx, guiBuilder);
    } else {
      return null;
    }
  }

  @Override
  public int getSourceActions(JComponent c) {
    // Both actions are offered; canImport may narrow this to COPY in clone mode.
    return COPY_OR_MOVE;
  }

  @Override
  public boolean importData(TransferSupport info) {
    // Re-checking here makes a paste go through the same validation as a drop.
    if (!canImport(info)) {
      return false;
    }

    try {

      // For a paste the selection path cannot be null here, because canImport returned false for a
      // missing selection.
      TemplateResourceNode node = info.isDrop() ? getTreeDropLocationNode(info.getDropLocation())
          : (TemplateResourceNode) guiBuilder.getResourcesFrame().getResTree().getSelectionPath().getLastPathComponent();
      WComponentContext compContext = guiBuilder.getViewer().getComponentContextByName(node.getResource().getID());
      // Per the Transferable contract, an unsupported flavor throws UnsupportedFlavorException,
      // which ends the import with false below.
      Reference[] refs = (Reference[])info.getTransferable().getTransferData(TransferableReference.getReferenceFlavor());
      if (refs != null && refs.length > 0) {
        // The entity nodes travel in a second flavor of the same transferable and are passed along
        // with the references.
        GUIEngineUtilities.importEntityReference(compContext, refs, guiBuilder, (EntityNode[])info.getTransferable().getTransferData(TransferableReference.getEntityNodeFlavor()));
        return true;
      } else {
        // The template-component import runs before the form-component lookup; with no form
        // component, the import is complete.
        ComponentTransferHelper.importTemplateComponent(guiBuilder, info, node);
        ComponentAndGUIBuilder compAndGUI = (ComponentAndGUIBuilder) info.getTransferable().getTransferData(TransferableComponentContext.getFormComponentFlavor());
        if (compAndGUI == null ) {
          return true;
        }

        AbstractEditorRenderer thisRenderer = (AbstractEditorRenderer) guiBuilder.getViewer().getComponentRenderer(compContext);
        // The custom handler is chosen by the first flavor offered; when present, it takes over
        // the whole import.
        CustomTransferHandler cHandler = thisRenderer.getCustomTransferHandler(info.getTransferable().getTransferDataFlavors()[0]);
        if (cHandler == null) {
          WComponentContext importedEl = compAndGUI.getCompContext();
          GUIBuilder sourceGuiBuilder = compAndGUI.getGuiBuilder();
          // Dependent container holders are excluded from element import and get property
          // replication instead.
          if (compContext.getComponent().isContainer() && !compContext.getComponent().isDependentContainerHolder()) {
            ContainerEditorRenderer rend = (ContainerEditorRenderer) thisRenderer;
            List<WComponentContext> els = new LinkedList<WComponentContext>();
            // Every node selected in the source builder's work pane is imported, not only the
            // dragged one, which is passed separately as importedEl.
            for (TemplateResourceNode nextImported : sourceGuiBuilder.getWorkPane().getSelectedNodes()) {
              WComponentContext el = sourceGuiBuilder.getViewer().getComponentContextByName(nextImported.getResource().getID());
              els.add(el);
            }
            ((AbstractContainerEditableComponent) rend.getEditableComponent()).importElements(els, importedEl, sourceGuiBuilder, guiBuilder);
            return true;
          } else {
            // For a non-container target, the dragged component's properties are copied onto the
            // target component instead of nesting it.
            ComponentTransferHelper.replicateProperties(compContext, importedEl, guiBuilder);
            return true;
          }
        } else {
          cHandler.doImport(info.getTransferable());
          return true;
        }
      }
    } catch (UnsupportedFlavorException ex) {
      return false;
    } catch (IOException ex) {
      return false;
    }
  }

  @Override
  public boolean canImport(TransferSupport info) {
    TemplateResourceNode node;
    TreePath dropPath;

    // A drop reads the node from the drop path; a paste reads it from the tree's current
    // selection.
    if (info.isDrop()) {
      node = getTreeDropLocationNode(info.getDropLocation());
      dropPath = ((JTree.DropLocation) info.getDropLocation()).getPath();
    } else {
      dropPath = guiBuilder.getResourcesFrame().getResTree().getSelectionPath();
      node = dropPath != null ? ((TemplateResourceNode) dropPath.getLastPathComponent()) : null;
    }

    if (info.getTransferable().getTransferDataFlavors().length <= 0) {
      return false;
    }
    // The drop action is adjusted before the node check, so it changes even when this method then
    // returns false.
    GUIEngineUtilities.changeDropAction(info, guiBuilder);
    if (node == null || dropPath == null) {
      return false;
    }

    try {
      // Any exception in this block, including an unsupported flavor, makes the whole check return
      // false.
      ComponentAndGUIBuilder transferData = (ComponentAndGUIBuilder) info.getTransferable().getTransferData(TransferableComponentContext.getFormComponentFlavor());
      if (transferData != null) {
        AbstractEditorRenderer rend = (AbstractEditorRenderer) guiBuilder.getViewer().getComponentRenderer(node.getResource().getID());
        CustomTransferHandler cHandler = rend.getCustomTransferHandler(info.getTransferable().getTransferDataFlavors()[0]);
        if (cHandler != null) {
          return cHandler.canImport(info.getTransferable());
        }
        // Clone mode forces a copy so the dragged component stays in its source.
        if (guiBuilder.isCloneMode()) {
          info.setDropAction(COPY);
        }
        WComponentContext thisElement = rend.getComponentContext();
        WComponentContext importedEl = transferData.getCompContext();
        boolean answer = GridContainerCellTransferHandler.canImportElement(importedEl, thisElement, transferData.getGuiBuilder(), guiBuilder);
        // In clone mode a non-container target always rejects, whatever canImportElement answered.
        if (!thisElement.getComponent().isContainer()) {
          if (guiBuilder.isCloneMode()) {
            answer = false;
          }
        }
        return answer;
      }
    } catch (Exception ex) {
      return false;
    }

    // Each offered flavor is tried as a reference array; the first one that yields references
    // decides the result.
    DataFlavor[] df = info.getDataFlavors();
    for (int i = 0; i < df.length; i++) {
      try {
        Reference[] refs = (Reference[])info.getTransferable().getTransferData(df[i]);
        if (refs != null) {
          Reference ref = refs[0];
          EntityNode en = ((EntityNode[])info.getTransferable().getTransferData(TransferableReference.getEntityNodeFlavor()))[0];
          WComponent comp = WidgetUtils.getComponentByName(guiBuilder.getWidget(), node.getResource().getID());
          AbstractEditorRenderer<?, ?, ?, ?> rend = (AbstractEditorRenderer) guiBuilder.getViewer().getComponentRenderer(comp.getName());
          // Accepted only if the target renderer would create at least one binding for the first
          // reference, so the printed list is non-empty.
          return guiBuilder.printBindingsAsList(((EditorRendererSupport)rend.getRendererSupport()).getCreatedBindings(ref, en), "<br>").length() != 0;
        }
      } catch (Exception ex) {
      }
      // Flavors that are not reference arrays reach here through the swallowed exception above.
      String key = node.getKey();
      // The buttonGroups node and dependent container holders never accept a drop.
      if (key.equals("buttonGroups") || WidgetComponentFactory.get(key).isDependentContainerHolder()) {
        return false;
      }
      String ckey = node.getKey();
      // A template component may go only into a container node; that container's custom handler,
      // if any, has the final say.
      if (df[i].equals(TransferableTemplateComponent.getTemplateComponentFlavor()) && WidgetComponentFactory.get(ckey).isContainer()) {
        String container = node.getResource().getID();
        AbstractEditorRenderer rend = (AbstractEditorRenderer) guiBuilder.getViewer().getComponentRenderer(container);
        CustomTransferHandler cHandler = rend.getCustomTransferHandler(info.getTransferable().getTransferDataFlavors()[0]);
        if (cHandler != null) {
          return cHandler.canImport(info.getTransferable());
        }
        return true;
      }
    }
    // No offered flavor matched any accepted case.
    return false;
  }

  public static WComponentContext exportComponentContext(GUIBuilder guiBuilder, JComponent c) {
    ResourcesTree resTree = (ResourcesTree) c;
    // The set's iteration order decides which node counts as first.
    LinkedHashSet res = resTree.getSelectedResourceNodes();

    // Only the first selected node is exported
    TemplateResourceNode firstNode = null;
    for (Iterator iterator = res.iterator(); iterator.hasNext();) {
      TemplateResourceNode node = (TemplateResourceNode) iterator.next();
      firstNode = node;
      break;
    }

    if (firstNode == null) {
      return null;
    }

    String id = firstNode.getResource().getID();
    WComponentContext ctx = guiBuilder.getViewer().getComponentContextByName(id);

    // A non-headless component is exportable as is. A headless one is exportable only if it is not
    // a dependent container, has a non-empty ID and has a renderer.
    if (ctx != null && !ctx.getComponent().isHeadless()) {
      return ctx;
    } else {
      if (ctx != null && ctx.getComponent() != null && !ctx.getComponent().isDependentContainer() && !"".equals(id)) {
        AbstractEditorRenderer renderer = (AbstractEditorRenderer) guiBuilder.getViewer().getComponentRenderer(id);
        if (renderer == null) {
          return null;
        } else {
          return ctx;
        }
      }
    }

    return null;
  }

  private TemplateResourceNode getTreeDropLocationNode(DropLocation dl) {
    // Returns null when the location is not a tree location or points at no path; callers treat
    // that as no target.
    if (dl instanceof JTree.DropLocation && ((JTree.DropLocation) dl).getPath() != null) {
      return (TemplateResourceNode) ((JTree.DropLocation) dl).getPath().getLastPathComponent();
    } else {
      return null;
    }
  }

}
