/*
 * Connects a container widget model to the design-time editable panel that stands in for it in the
 * GUI builder. The constructor registers two listeners on the model: one rebuilds the editable
 * component and re-adds every child when the layout property changes, and one adapts children
 * add/remove events so each child is placed in or removed from the editable component. Every added
 * child also gets a shared constraints listener that rechecks and cleans the container and
 * repaints the work pane. Direct property changes arrive through componentPropertyChanged, and
 * stop() must be called to detach both model listeners.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.Change;
import com.renretec.aggregate.client.guibuilder.editableComponent.AbstractContainerEditableComponent;
import com.renretec.aggregate.client.guibuilder.editableComponent.ContainerEditableComponent;
import com.renretec.aggregate.client.guibuilder.layout.LayoutHelper;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.widget.CollectionChangeListener;
import com.renretec.aggregate.common.widget.CollectionElementAddedEvent;
import com.renretec.aggregate.common.widget.CollectionElementRemovedEvent;
import com.renretec.aggregate.common.widget.CollectionListenerAdapter;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.WidgetConstants;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.ContainerContextLayoutHelper;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;

import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Editor-side support for container widgets, pairing the model WContainer with an
 * AbstractContainerEditableComponent that the layout helper for the container's current layout
 * produces.
 */
public class ContainerEditorRendererSupport extends EditorRendererSupport<WContainer, WContainerContext<WComponentContext, WContainer>, JPanel, AbstractContainerEditableComponent> {
    
    /**
     * One instance is shared by all children: it is attached to each child on add and detached on
     * removal. Only property names in WidgetConstants.CONSTRAINTS_PROPERTIES_LIST react, and any
     * other child property change is ignored here.
     */
    private final PropertyChangeListener childConstraintsListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (WidgetConstants.CONSTRAINTS_PROPERTIES_LIST.contains(evt.getPropertyName())) {
                // The acceptability check runs before cleanContainer, so the check sees the
                // container as it was when the event fired.
                getEditableComponent().checkChildConstraintsAcceptable(evt);
                getEditableComponent().cleanContainer();
                // The work-pane revalidate and repaint is posted to the event queue, so it runs
                // after the current property-change dispatch. It is wrapped as a Change that
                // returns DO_NOT_SAVE, so it passes through the template changes manager.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        getGuiBuilder().getTemplateChangesManager().doSingleChange(new Change() {
                            @Override
                            public String invoke() {
                                getGuiBuilder().getWorkPane().revalidate();
                                getGuiBuilder().getWorkPane().repaint();
                                return DO_NOT_SAVE;
                            }
                        });
                    }
                });
            }
        }
    };
    
    /**
     * Reacts only to the container's own layout property; see LayoutChangeListener.
     */
    private PropertyChangeListener propertyListener;
    /**
     * Turns the container's collection property events into the typed added/removed callbacks of
     * ChildrenChangeListener.
     */
    private CollectionListenerAdapter collectionListener;
    
    public ContainerEditorRendererSupport(AbstractSwingRenderer<WContainer, WContainerContext<WComponentContext, WContainer>, JPanel, SwingRendererSupport> renderer) {
        super(renderer);
        
        // Both listeners are registered on the model component here and are removed only in
        // stop(). Until then, the model keeps calling this support object.
        propertyListener = new LayoutChangeListener();
        collectionListener = new CollectionListenerAdapter(new ChildrenChangeListener());
        
        this.getRenderer().getComponent().addPropertyChangeListener(propertyListener);
        this.getRenderer().getComponent().addPropertyChangeListener(collectionListener);
    }
    
    @Override
    protected AbstractContainerEditableComponent createEditableComponent() {
        // On recreation, the previous editable component's auxiliary listeners are removed first
        // so the old instance stops reacting. On the first call, there is no previous component
        // and this step is skipped.
        ContainerEditableComponent cec = getEditableComponent();
        if (cec != null) {
            cec.removeAuxiliaryListeners();
        }
        // The concrete editable component depends on the container's layout, so the viewer's
        // layout helper for this container builds it. Background, opacity and border are then
        // copied from the model so the editor matches the model's appearance.
        LayoutHelper layoutHelper = getGuiBuilder().getViewer().getLayoutHelper(getRenderer().getComponent());
        AbstractContainerEditableComponent ec = layoutHelper.createContainerEditableComponent(getGuiBuilder(), getRenderer().getComponentContext());
        ec.setBackground(getRenderer().getComponent().getBackground());
        ec.setOpaque(getRenderer().getComponent().isOpaque());
        ec.setBorder(getRenderer().getComponent().getBorder());
        return ec;
    }
    
    @Override
    public void addEditorModeDecorations() {
        // Preferred width and height are reset after the decorations are toggled so the editor
        // recomputes its size with or without them.
        super.addEditorModeDecorations();
        getEditableComponent().addEditorModeDecorations();
        getEditableComponent().resetPreferredWidth();
        getEditableComponent().resetPreferredHeight();
    }
    
    @Override
    public void removeEditorModeDecorations() {
        super.removeEditorModeDecorations();
        getEditableComponent().removeEditorModeDecorations();
        getEditableComponent().resetPreferredWidth();
        getEditableComponent().resetPreferredHeight();
    }
    
    @Override
    public JPanel getProduction() {
        // Updates the editable component's representation each time the production panel is
        // requested, so callers always get the current state.
        getEditableComponent().reviewRepresentation();
        return super.getProduction();
    }
    
    @Override
    public void initView() {
        super.initView();
        // Only containers that are not dependent receive the builder's container cell transfer
        // handler. initView runs again on width and height changes, so the handler is reinstalled
        // then too.
        if (!getRenderer().getComponent().isDependentContainer()) {
            getProduction().setTransferHandler(getGuiBuilder().getContainerCellTransferHandler());            
        }
    }
    
    @Override
    public void componentPropertyChanged(String prop) {

        // A layout change needs only a revalidation here, because LayoutChangeListener does the
        // rebuild. The early return also skips the superclass handling and the representation
        // review below.
        if (prop.equals("layout")) {
            getProduction().revalidate();
            return;
        }
        // A width or height change resets only the matching preferred size, then reruns initView.
        if ("width".equals(prop)) {
            getEditableComponent().resetPreferredWidth();
            initView();
        } else if (prop.equals("height")) {
            getEditableComponent().resetPreferredHeight();
            initView();
        } else if (prop.equals("name")) {
            // Decorations are redrawn for a new name only in decorated mode.
            if (getGuiBuilder().getViewer().isDecoratedMode()) {
                addEditorModeDecorations();
            }
        } else if (prop.equals("scrolling") || prop.equals("scrollingAuto")) {
            // Scrolling and background-image changes both rebuild the core component, then refresh
            // the parent's width.
            getEditableComponent().reinitCoreComponent();
            refreshParentWidth();
        } else if ("backgroundImageAlignment".equals(prop) || "backgroundImage".equals(prop)) {
            getEditableComponent().reinitCoreComponent();
            refreshParentWidth();
        } else if (prop.equals("background")) {
            getEditableComponent().setBackground(getRenderer().getComponent().getBackground());
        } else if (prop.equals("opaque")) {
            getEditableComponent().setOpaque(getRenderer().getComponent().isOpaque());
        }

        // Every property except layout reaches this point, including unlisted ones. So each change
        // ends with the superclass handling, a representation review and a revalidate.
        super.componentPropertyChanged(prop);
        getEditableComponent().reviewRepresentation();
        getProduction().revalidate();
    }
    
    @Override
    public void stop() {
        // Detaches the listeners added in the constructor before the superclass stops.
        this.getRenderer().getComponent().removePropertyChangeListener(propertyListener);
        this.getRenderer().getComponent().removePropertyChangeListener(collectionListener);
        super.stop();
    }
    
    /**
     * Handles a layout change as one change through the template changes manager. It rebuilds the
     * editable component and constraints, resets each child context's constraint definitions for
     * the new layout, then removes and re-adds every child with the new layout's default
     * constraints. Finally it notifies the GUI builder.
     */
    private class LayoutChangeListener implements PropertyChangeListener {
        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("layout")) {
                getGuiBuilder().getTemplateChangesManager().doSingleChange(new Change() {
                    @Override
                    public String invoke() {
                        try {
                            // invokeAndWait blocks until the rebuild has finished on the event
                            // dispatch thread, so invoke() returns only afterwards. A checked
                            // exception from the wait is rethrown as IllegalStateException naming
                            // the container.
                            SwingUtilities.invokeAndWait(new Runnable() {
                                @Override
                                public void run() {
                                    recreateEditableComponent();
                                    reinitConstraints();
                                    // When the component name is empty, the parent width refresh
                                    // is skipped.
                                    if (!getRenderer().getComponentName().equals("")) {
                                        refreshParentWidth();
                                    }
                                    // Every child context is reset for the new layout value before
                                    // any child is re-added, so the constraint definitions match
                                    // the constraints assigned below.
                                    int layout = getRenderer().getComponent().getLayout();
                                    for (WComponentContext child : getGuiBuilder().getViewer().getChildComponentContexts(getRenderer().getComponentContext())) {
                                        child.resetConstraintsVD(layout);
                                    }
                                    WContainer containerComponent = getRenderer().getComponent();
                                    // The children are copied first so the loops do not run over
                                    // the container's own collection, which remove() changes.
                                    Collection<WComponent> children = new LinkedList<>(containerComponent.getChildren());
                                    for (WComponent child : children) {
                                        containerComponent.remove(child);
                                    }
                                    for (WComponent child : children) {
                                        // Each child gets the new editable component's default
                                        // constraints, plus a z-order set by the layout helper,
                                        // before it is added back with those constraints.
                                        WConstraints cs = getEditableComponent().getChildDefaultConstraints(child.getKey(), null);
                                        getGuiBuilder().getViewer().getLayoutHelper(getRenderer().getComponent()).setZOrderForChildComponent(getRenderer().getComponentContext(), child, cs);
                                        containerComponent.add(child, cs);
                                    }
                                    getGuiBuilder().containerLayoutChanged(getRenderer().getComponent(), evt);
                                }
                            });
                        } catch (Exception e) {
                            throw new IllegalStateException("Failed to perform layout property change in " + getRenderer().getComponentName() + ": " + e.getMessage(), e);
                        }
                        return Change.DO_NOT_SAVE;
                    }
                });
            }
        }
    }
    
    /**
     * Posts a separate synthetic COMPONENT_RESIZED for each child whose key is vectorDrawing,
     * except addedComp, so those children react to the changed content. Passing the container
     * itself, as the removal path does, excludes no child and resizes every vectorDrawing child.
     */
    private void resizeVectorDrawingChildren(WComponent addedComp) {
        for (final WComponentContext childContext : getGuiBuilder().getViewer().getChildComponentContexts(getRenderer().getComponentContext())) {
            if (childContext.getComponent() != addedComp && "vectorDrawing".equals(childContext.getComponent().getKey())) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // A child that has no renderer yet is skipped.
                        AbstractEditorRenderer renderer = (AbstractEditorRenderer) getGuiBuilder().getViewer().getComponentRenderer(childContext);
                        if (renderer != null) {
                            renderer.getRender().dispatchEvent(new ComponentEvent(getEditableComponent(),
                                    ComponentEvent.COMPONENT_RESIZED));
                        }
                    }
                });
            }
        }
    }
    
    /**
     * Keeps the editable component in step with the container's children property. An add places
     * the child, refreshes its constraint variables and schedules a refresh. A removal displaces
     * the child using its old constraints.
     */
    private class ChildrenChangeListener implements CollectionChangeListener {
        @Override
        public void collectionElementAdded(CollectionElementAddedEvent event) {
            if ("children".equals(event.getPropertyName())) {
                final WComponent addedComp = (WComponent) event.getNewValue();
                
                final int layout = getRenderer().getComponent().getLayout();
                
                // For a container child, the default size change runs with saves stopped. The
                // earlier stop-saves value is restored afterwards, so an outer caller that had
                // already stopped saves keeps that setting.
                if (addedComp.isContainer()) {
                    boolean stopSaves = getGuiBuilder().getTemplateChangesManager().isStopSaves();
                    getGuiBuilder().getTemplateChangesManager().setStopSaves(true);
                    getGuiBuilder().getViewer().getLayoutHelper(getRenderer().getComponent()).
                            changeContainerDefaultSize(addedComp);
                    getGuiBuilder().getTemplateChangesManager().setStopSaves(stopSaves);
                }
                
                getEditableComponent().placeSubComponent(addedComp);
                
                // Removing before adding leaves a single registration, even when the same
                // component is added again, for example on re-add after a layout change.
                addedComp.removePropertyChangeListener(childConstraintsListener);
                addedComp.addPropertyChangeListener(childConstraintsListener);
                
                // Children that are headless or have no context are skipped. For each constraints
                // property of the current layout, missing definitions are reset first. The
                // variable is then set to its own value, and a ContextException becomes an
                // IllegalStateException naming the child.
                WComponentContext ctx = getGuiBuilder().getViewer().getComponentContextByName(addedComp.getName());
                if (ctx != null && !ctx.getComponent().isHeadless()) {
                    ContainerContextLayoutHelper layoutHelper = WContainerContext.getLayoutHelper(layout);
                    
                    for (String prop : layoutHelper.getConstraintsPropertiesForLayout()) {
                        try {
                            if (ctx.getVariableDefinition(prop) == null) {
                                ctx.resetConstraintsVD(layout);
                            }
                            ctx.setVariable(prop, ctx.getVariable(prop));
                        } catch (ContextException ex) {
                            throw new IllegalStateException("Failed to refresh constraints properties for '" + addedComp.getName() + "' component: " + ex.getMessage(), ex);
                        }
                    }
                }
                
                // Deferred to the event queue. A child of a LAYOUT_GRID container is refreshed
                // through gridx, and a child of any other layout through xCoordinate. If
                // cleanContainer returns true, the last recorded step is rewritten.
                javax.swing.SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        String prop;
                        if (layout == WContainer.LAYOUT_GRID) {
                            prop = "gridx";
                        } else {
                            prop = "xCoordinate";
                        }
                        getGuiBuilder().getComponentRenderer(addedComp.getName()).componentPropertyChanged(prop);
                        // possibly vector drawing was added and need to do resizing
                        resizeVectorDrawingChildren(addedComp);
                        getGuiBuilder().getTemplateChangesManager().deferComponentSizeRevalidation(getRenderer().getComponent());
                        if (getEditableComponent().cleanContainer()) {
                            getGuiBuilder().getTemplateChangesManager().rewriteLastStep();
                        }
                    }
                });
            }
        }
        
        @Override
        public void collectionElementRemoved(CollectionElementRemovedEvent event) {
            if ("children".equals(event.getPropertyName())) {
                // The removed value carries the child together with the constraints it had in this
                // container, and both are handed to displaceSubComponent.
                WContainer.ComponentWithConstraints cc = (WContainer.ComponentWithConstraints) event.getRemovedValue();
                cc.getComponent().removePropertyChangeListener(childConstraintsListener);
                WComponentContext childCtx = getGuiBuilder().getViewer().getComponentContextByName(cc.getComponent().getName());
                getEditableComponent().displaceSubComponent(childCtx, cc.getConstraints());
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        getGuiBuilder().getTemplateChangesManager().deferComponentSizeRevalidation(getRenderer().getComponent());
                        if (getEditableComponent().cleanContainer()) {
                            getGuiBuilder().getTemplateChangesManager().rewriteLastStep();
                        }
                    }
                });
                // Unlike the add path, this call runs immediately. It passes the container as the
                // exclusion, so every vectorDrawing child is resized.
                resizeVectorDrawingChildren(getRenderer().getComponent());
            }
        }
    }
    
}
