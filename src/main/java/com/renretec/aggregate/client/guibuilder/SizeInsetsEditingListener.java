/*
 * Mouse listener for the GUI builder work pane that handles three gestures on template components:
 * dragging a resize or insets handle of a selected component, starting a drag-and-drop move, and
 * click selection that cycles through overlapping components. mousePressed chooses the mode. If
 * the point lies on a handle of a selected component, that handle is stored in the work pane;
 * otherwise the context name and renderer to drag are recorded. mouseDragged either feeds points
 * to the work pane while a handle is active or calls maybeStartDrag. mouseReleased applies the
 * active handle's action to every selected node, or else selects the next unselected context under
 * the pointer, and then clears the handle. State shared between calls is kept in ctxName,
 * rendererToDrag and the work pane's handler.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.guibuilder.TemplateResourcesTreeModel.TemplateResourceNode;
import com.renretec.aggregate.client.guibuilder.editableComponent.EditableComponent;
import com.renretec.aggregate.client.guibuilder.editableComponent.EditableComponentHandler;
import com.renretec.aggregate.client.guibuilder.layout.LayoutHelper;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.context.WLayeredPanelLayerContext;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.dnd.DragSource;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

public class SizeInsetsEditingListener implements MouseMotionListener, MouseListener {
    
    /**
     * ID of the context a drag starts from. It is set on press, either to the hit context or to
     * its parent resource's ID, and is cleared on click.
     */
    private String ctxName; // контекст, с которого переносим
    /**
     * Non-null only after a left-button press on a renderer whose production has a transfer
     * handler, until the next release or click. While it is set, mouseDragged starts a
     * drag-and-drop.
     */
    private AbstractEditorRenderer rendererToDrag; //компонент, с которого переносим 
    
    private GBWorkPane gbWorkPane;

    public SizeInsetsEditingListener(GBWorkPane gbWorkPane) {
        this.gbWorkPane = gbWorkPane;
    }

    /**
     * A click (press and release without moving) drops any pending drag state.
     */
    @Override
    public void mouseClicked(MouseEvent e) {
        cleanAuxiliaryFields();
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // The selection is read before anything changes and is used for the handle search below.
        Set<TemplateResourceNode> selectedNodes = gbWorkPane.getSelectedNodes();
        gbWorkPane.setMousePressedEvent(e);
        

        // Returns the editable component of the first selected node that contains the point, or
        // the event's source if none does.
        Component selectedComponent = findSelectedComponentUnderMouse(e);

        //Ищу handler выделенного компонента, который содержит в себе данную точку
        EditableComponentHandler h = findHandlerUnderPoint(e, selectedNodes, selectedComponent);

        // When a handle is hit, the method returns here, so drag preparation and the popup menu
        // are skipped for this press.
        if (h != null) {
            //Данная точка принадлежит handler-у выделенного компонента (слушаем только 1-й)
            //Запоминаем данный handler в gbWorkPane
            gbWorkPane.setHandler(h);

            //Передаем в gbWorkPane точку нажатия
            gbWorkPane.setPointAndModifiers(e);

            //Устанавливаем курсор
            setComponentCursor(selectedComponent, h.getCursor());
            gbWorkPane.repaint();

            return;
        }

        // Действие для перемещения компонента
        WComponentContext ctx = gbWorkPane.getComponentContext(selectedComponent);

        // A component with no context in the work pane gets neither drag preparation nor a menu.
        if (ctx == null) {
            return;
        }

        AbstractEditorRenderer renderer = getGuiBuilder().getComponentRenderer(ctx);

        // Without a renderer, ctxName keeps its previous value and no drag is armed, but the menu
        // check still runs.
        if (renderer != null) {
            // Проверяем, попали в EditableComponent рендерера или в его содержимое
            if (selectedComponent == renderer.getEditableComponent() || selectedComponent.getParent() == renderer.getEditableComponent()) {
                //the EditableComponent itself or its direct child
                ctxName = ctx.getName();
            } else {
                //in case of real children we reassign context to parent
                ctxName = getGuiBuilder().getDataModel().getResourceByID(ctx.getName()).getParent().getID();
            }

            if (e.getButton() == MouseEvent.BUTTON1 && !ctxName.equals("") && renderer.getProduction().getTransferHandler() != null) {
                // Разрешаем перетаскивание, если нажата левая кнопка мыши, указан контекст и renderer имеет transfer handler
                rendererToDrag = renderer;
            }
        }

        // Reached only when no handle was hit. The menu appears only for a popup-trigger press
        // inside a selected component.
        showMenu(e, gbWorkPane.getSelectedNodes());
    }


    @Override
    public void mouseReleased(MouseEvent e) {
        // Every release disarms the drag, so a later drag needs a fresh qualifying press.
        rendererToDrag = null;

        Map<WComponentContext, Boolean> zorderedContexts;
        // Insertion order matters here: traverseContextsUnderTheMouse adds children before their
        // container, so the map runs from deepest to outermost.
        zorderedContexts = new LinkedHashMap<WComponentContext, Boolean>();

        WComponentContext selectedContext = null;

        // The left button selects by hit-testing every context under the pointer; other buttons
        // take the context of the event's source directly.
        if (MouseEvent.BUTTON1 == e.getButton()) {
            WComponentContext rootContextForSelection = gbWorkPane.getComponentContext(e.getComponent());

            if (rootContextForSelection != null) {
                // go to nearest container
                while (!(rootContextForSelection instanceof WContainerContext) || (rootContextForSelection instanceof WLayeredPanelLayerContext)) {
                    // Walks up through parents until it reaches a container context that is not a
                    // layered-panel layer, so a layer's panel becomes the root of the hit test.
                    rootContextForSelection = getGuiBuilder().getViewer().getParentContext(rootContextForSelection);
                }

                traverseContextsUnderTheMouse(e, rootContextForSelection, zorderedContexts);

                selectedContext = findSelectedComponent(zorderedContexts);
            }

        } else {
            selectedContext = gbWorkPane.getComponentContext(e.getComponent());
        }


        if (gbWorkPane.getHandler() != null) {

            try {
                gbWorkPane.repaint();
                int i = 0;

                // Saves are stopped for the loop and turned back on just before the last node's
                // action. With three selected nodes, i=0 and i=1 run with saves stopped, and at
                // i=2 saves are re-enabled before performAction.
                getGuiBuilder().getTemplateChangesManager().setStopSaves(true);
                for (TemplateResourceNode ctx : gbWorkPane.getSelectedNodes()) {
                    if (i == gbWorkPane.getSelectedNodes().size() - 1) {
                        getGuiBuilder().getTemplateChangesManager().setStopSaves(false);
                    }
                    AbstractEditorRenderer renderer = getGuiBuilder().getComponentRenderer(ctx.getResource().getID());
                    // Each selected node's editable component supplies its handler matching the
                    // active one, so a single drag applies to all selected components.
                    renderer.getEditableComponent().getHandlerByType(gbWorkPane.getHandler()).performAction();
                    i++;
                }
            } catch (ContextException ex) {
                // Saves are re-enabled here too, because an exception can leave the loop before
                // the last node turned them back on.
                getGuiBuilder().getTemplateChangesManager().setStopSaves(false);
                Log.GUIBUILDER.warn("Failed to execute resize (edit insets) operation", ex);
            }
        } else {
            if (selectedContext != null) {

                // Selection changes only on the left button and only for a node not already
                // selected, so releasing over a selected component keeps the current selection.
                TemplateResourceNode node = getGuiBuilder().getResourcesFrame().getResTree().getTreeModel().searchNodeByResource(null, selectedContext.getName());

                if (node != null && e.getButton() == MouseEvent.BUTTON1 && !gbWorkPane.getSelectedNodes().contains(node)) {
                    getGuiBuilder().selectElementAction(e, node.getResource().getID());
                }
            }
        }

        // Clearing the handler after every release ends handle mode and lets mouseMoved update
        // cursors again.
        gbWorkPane.setHandler(null);

        if (e.getComponent().getCursor() != GBWorkPane.DEFAULT_CURSOR) {
            setComponentCursor(e.getComponent(), GBWorkPane.DEFAULT_CURSOR);
            gbWorkPane.repaint();
        }
        // The menu is offered only when the release resolved a context.
        if (selectedContext != null) {
            showMenu(e, gbWorkPane.getSelectedNodes());
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        // While a handle is being dragged, any component the pointer enters shows the handle's
        // cursor.
        if (gbWorkPane.getHandler() != null) {
            setComponentCursor(e.getComponent(), gbWorkPane.getHandler().getCursor());
        }
    }

    @Override
    public void mouseExited(MouseEvent e) {
        // Empty
    }
    
    @Override
    public void mouseDragged(MouseEvent e) {
        //Если стоит handler - то мы работаем в его режиме
        if (gbWorkPane.getHandler() != null) {
            //Передаем в gbWorkPane точку и модификаторы
            gbWorkPane.setPointAndModifiers(e);

            //Установим курсор
            if (e.getComponent().getCursor() != gbWorkPane.getHandler().getCursor()) {
                // The cursor is set only when it differs from the handler's, which avoids a
                // setCursor call on every drag event.
                setComponentCursor(e.getComponent(), gbWorkPane.getHandler().getCursor());
            }

            gbWorkPane.repaint();
        }

        // The drag uses the context name recorded on press, not the component now under the
        // pointer.
        if (rendererToDrag != null) {
            // Запускаем drag-n-drop для компонента, с которого начали перемещение курсора мыши
            maybeStartDrag(e, gbWorkPane.getSelectedNodes(), ctxName);
        }
    }


    @Override
    public void mouseMoved(MouseEvent e) {
        // If handler is not null, we will not change mouse cursor.
        if (gbWorkPane.getHandler() != null) {
            return;
        }

        // After the loop, renderer is the one whose handle was found, or else the last selected
        // node's renderer, which may be null.
        EditableComponentHandler h = null;
        AbstractEditorRenderer renderer = null;
        //Provide changing the cursor for each mouse event
        Set<TemplateResourceNode> selNodes = gbWorkPane.getSelectedNodes();
        for (TemplateResourceNode sel : selNodes) {
            WComponentContext context = getGuiBuilder().getViewer().getComponentContextByName(sel.getResource().getID());
            renderer = getGuiBuilder().getComponentRenderer(context);
            if (renderer != null) {
                h = renderer.getEditableComponent().getHandlerUnderPoint(e.getComponent(), e.getPoint());
                if (h != null) {
                    break;
                }
            }
        }

        Cursor cursor = h != null ? h.getCursor() : GBWorkPane.DEFAULT_CURSOR;
        // All work pane components get the handle's cursor, or the default cursor when no handle
        // is under the pointer.
        GBWorkPane.setAllComponentsCursor(gbWorkPane, cursor);

        if (renderer != null) {
            // The editable component and the production of that renderer are set explicitly as
            // well.
            setComponentCursor(renderer.getEditableComponent(), cursor);
            setComponentCursor(renderer.getProduction(), cursor);
        }
    }

    /**
     * This method provides restarting drag-n-drop process.
     */
    public void cleanAuxiliaryFields() {
        // After this, mouseDragged starts no drag until the next qualifying press.
        rendererToDrag = null;
        ctxName = null;
    }

    /**
     * Запускает drag-n-drop процесс для заданного контекста.
     */
    public void maybeStartDrag(final MouseEvent e, final Set<TemplateResourceNode> selectedNodes, String ctxName) {
        if (rendererToDrag != null) {
            // The container holding the dragged component is resolved so that its layout helper
            // can be prepared.
            WContainer parent = WidgetUtils.getComponentParent(rendererToDrag.getComponent(), getGuiBuilder().getWidget());
            TemplateResourceNode  thisNode  = null;
            thisNode = getGuiBuilder().getResourcesFrame().getResTree().getTreeModel().searchNodeByResource(null, ctxName);
            // An unselected drag source is selected first, passing whether Ctrl is held.
            if(!selectedNodes.contains(thisNode))
            {
                 getGuiBuilder().setSelectedResourceID(ctxName, e.isControlDown(), true, false);
            }
            // The parent's layout helper is stored in the work pane and receives beforeDrag before
            // the transfer begins.
            LayoutHelper layoutHelper = getGuiBuilder().getViewer().getLayoutHelper(parent);
            gbWorkPane.setLayoutHelper(layoutHelper);
            layoutHelper.beforeDrag();
            // Alt shows the copy-drop cursor and otherwise the move-drop cursor, while the export
            // below always requests TransferHandler.MOVE.
            if(!e.isAltDown())
                GBWorkPane.setAllComponentsCursor(gbWorkPane, DragSource.DefaultMoveDrop);
            else
                GBWorkPane.setAllComponentsCursor(gbWorkPane, DragSource.DefaultCopyDrop);
            getGuiBuilder().getWidgetComponentContextTransferHandler().exportAsDrag(rendererToDrag.getProduction(), e, TransferHandler.MOVE);
            gbWorkPane.repaint();
        }
    }

    /**
     * Returns the first handle, in selection order, that lies under the event point, or null.
     */
    private EditableComponentHandler findHandlerUnderPoint(MouseEvent e, Set<TemplateResourceNode> selectedNodes, Component selectedComponent) {
        EditableComponentHandler h = null;


        for (TemplateResourceNode sel : selectedNodes) {
            AbstractEditorRenderer renderer = getGuiBuilder().getComponentRenderer(sel.getResource().getID());

            if (renderer == null) {
                break;
            }

            h = renderer.getEditableComponent().getHandlerUnderPoint(e.getComponent(), e.getPoint());

            if (h != null) {
                return h;
            }

        }

        return h;
    }


    private GUIBuilder getGuiBuilder() {
        return gbWorkPane.getGuiBuilder();
    }

    /**
     * Tests the resource tree's selected nodes in order, converting the event point into each
     * editable component's coordinates. Selected nodes without a renderer are skipped.
     */
    private Component findSelectedComponentUnderMouse(MouseEvent e) {
        Component selectedComponent = e.getComponent();

        // Find selectedComponent to edit and set corresponded cursor for it
        for (TemplateResourceNode templateResourceNode : getGuiBuilder().getResourcesFrame().getResTree().getSelectedResourceNodes()) {
            String componentName = templateResourceNode.getResource().getID();
            if (getGuiBuilder().getComponentRenderer(componentName) == null) {
                continue;
            }
            JComponent editableComponent = getGuiBuilder().getComponentRenderer(componentName).getEditableComponent();
            
            //Этот компонент содержит точку, на которой нажали мышку
            if (editableComponent != null && editableComponent.contains(SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), editableComponent))) {
                selectedComponent = editableComponent;
                break;
            }
        }
        
        return selectedComponent;
    }

    /**
     * Compares with Util.equals so the cursor is set only when it actually changes.
     */
    private void setComponentCursor(Component component, Cursor cursor) {
        if (!Util.equals(component.getCursor(), cursor)) {
            component.setCursor(cursor);
        }
    }

    /**
     * Pairs a context under the pointer with whether it is currently selected, keeping the map's
     * deepest-first order in the lists.
     */
    private static class ContextSelectableEntry {

        public WComponentContext context;
        public Boolean isSelected;

        public ContextSelectableEntry(WComponentContext context, Boolean isSelected) {
            this.context = context;
            this.isSelected = isSelected;
        }
    }        

    /*
     * Выбирает контекст под мышью: сначала среди элементов управления, затем среди контейнеров.
     */    
    private WComponentContext findSelectedComponent(Map<WComponentContext, Boolean> zorderedContexts) {

        // Controls and containers are split so that containers are considered only when no control
        // is hit.
        LinkedList<ContextSelectableEntry> controlContexts = new LinkedList<ContextSelectableEntry>();
        LinkedList<ContextSelectableEntry> containerContexts = new LinkedList<ContextSelectableEntry>();

        for (WComponentContext context : zorderedContexts.keySet()) {
            if (context.getComponent().isContainer()) {
                containerContexts.add(new ContextSelectableEntry(context, zorderedContexts.get(context)));
            } else {
                controlContexts.add(new ContextSelectableEntry(context, zorderedContexts.get(context)));
            }
        }
        
        // lists are doubled so the search for the next unselected context wraps around;
        // control components always have preference
        controlContexts.addAll(controlContexts);
        containerContexts.addAll(containerContexts);
        
        WComponentContext result = findNextUnselectedContext(controlContexts);

        // If controls lie under the pointer but all of them are already selected, the result stays
        // null and the selection is left unchanged.
        if (result == null && controlContexts.isEmpty()) {
            result = findNextUnselectedContext(containerContexts);
        }
        
        return result;
    }

    /**
     * Expects the doubled list. For [A(selected), B, C], doubled to A,B,C,A,B,C, A is selected and
     * B is returned. For [A, B, C(selected)], the search after C wraps to the second A. The effect
     * is that repeated clicks cycle through overlapping components.
     */
    private WComponentContext findNextUnselectedContext(LinkedList<ContextSelectableEntry> contextsUnderMouse) {
        Boolean firstSelectedContextFound = false;
        Iterator<ContextSelectableEntry> iterator = contextsUnderMouse.iterator();
        
        while (iterator.hasNext()) {
            ContextSelectableEntry contextEntry = iterator.next();
            // Reassigned on each outer step, so after the loop it holds the isSelected value of
            // the last entry the outer loop read.
            firstSelectedContextFound = contextEntry.isSelected;
            
            if (firstSelectedContextFound) { //проверка на первый выбраный контекст по итератору
                while (iterator.hasNext()) {
                    contextEntry = iterator.next();
                    Boolean nonSelectedContextAfterFirstSelectedFound = !contextEntry.isSelected;
                    if (nonSelectedContextAfterFirstSelectedFound) {
                        return contextEntry.context;
                    }
                }
            }
        }

        // If nothing is selected, the flag is false and the first (deepest) entry is returned. If
        // every entry is selected, the inner loop runs to the end with the flag true, and null is
        // returned.
        boolean noSelectedContextsFound = !firstSelectedContextFound;
        
        return noSelectedContextsFound && contextsUnderMouse.size() > 0 ? contextsUnderMouse.iterator().next().context : null;
    }

    /*
     * Находит все контексты. компоненты которых находятся в зоне мыши.
     * Контексты добавляются в zorderedContexts по порядку их z-order.
     */
    private void traverseContextsUnderTheMouse(MouseEvent e, WComponentContext context, Map<WComponentContext, Boolean> zorderedContexts) {
        // Without a renderer, the context and its whole subtree are skipped.
        AbstractEditorRenderer componentRenderer = (AbstractEditorRenderer) getGuiBuilder().getViewer().getComponentRenderer(context);
        
        if (componentRenderer == null) {
            return;
        }
        JComponent editableComponent = componentRenderer.getEditableComponent();

        // Hidden components, and components that miss the point, are skipped together with their
        // children.
        Boolean selected = false;
        //Этот компонент содержит точку, на которой нажали мышку
        if (editableComponent != null && editableComponent.isVisible() && editableComponent.contains(SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), editableComponent))) {
            //проверяем рекурсивно дочерние
            if (context instanceof WContainerContext) {

                List<WComponentContext> childComponentContexts = getGuiBuilder().getViewer().getChildComponentContexts((WContainerContext) context);

                for (WComponentContext childContext : childComponentContexts) {
                    traverseContextsUnderTheMouse(e, childContext, zorderedContexts);
                }
            }
            for (TemplateResourceNode selectedNode : gbWorkPane.getSelectedNodes()) {
                if (context.getName().equals(selectedNode.getResource().getID())) {
                    selected = true;
                    break;
                }
            }
            // The context is put after its children have been visited, so deeper contexts precede
            // their containers in the map.
            zorderedContexts.put(context, selected);

        }
    }

    private boolean showMenu(MouseEvent e, Set<TemplateResourceNode> elements) {
        // Swing reports the popup trigger on press on some platforms and on release on others,
        // which is why both handlers call this method.
        if (e.isPopupTrigger()) {
            boolean mouseIsInsideSelectedComponent = false;

            for (TemplateResourceNode resourceNode : elements) {
                AbstractEditorRenderer renderer = (AbstractEditorRenderer) getGuiBuilder().getViewer().getComponentRenderer(resourceNode.getResource().getID());
                EditableComponent editableComponent = renderer.getEditableComponent();

                if (editableComponent.contains(SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), editableComponent))) {
                    mouseIsInsideSelectedComponent = true;
                    break;
                }
            }
            if (mouseIsInsideSelectedComponent) {
                JPopupMenu menu = TemplateComponentMenuHelper.getPopupMenu(elements, getGuiBuilder(), e.getLocationOnScreen());
                // A null menu or one without items is not shown, and false is returned.
                if (menu != null && menu.getSubElements().length > 0) {
                    menu.show(e.getComponent(), e.getX(), e.getY());
                    return true;
                }
            }
        }
        return false;
    }    
}
