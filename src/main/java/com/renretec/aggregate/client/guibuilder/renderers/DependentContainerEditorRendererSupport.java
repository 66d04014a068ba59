/*
 * Editor support for dependent containers, with special routing for a container keyed tab inside a
 * tabbed panel. The editable component alone fills the production panel instead of holding
 * per-child constraints. Some tab property changes go to the enclosing panel rather than to this
 * container. The constructor first runs the full container setup, then refreshes the parent's
 * representation and adds one more model listener. stop() removes that listener before the
 * superclass removes its own.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.component.WTabbedPanelTab;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.util.WidgetComponentRendererUtilities;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class DependentContainerEditorRendererSupport extends ContainerEditorRendererSupport {

    /**
     * A single cell at 0,0 with weight 1.0 on both axes and BOTH fill, so the editable component
     * takes the whole production panel.
     */
    private static GridBagConstraints EDITABLE_COMPONENT_CONSTRAINTS = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                                                              new Insets(0, 0, 0, 0), 0, 0);
    /**
     * An extra listener beside the superclass ones: it handles children changes and name changes
     * for this container.
     */
    private final PropertyChangeListener collectionListener;
    
    public DependentContainerEditorRendererSupport(AbstractSwingRenderer<WContainer, WContainerContext<WComponentContext, WContainer>, JPanel, SwingRendererSupport> renderer) {
        super(renderer);

        final WContainerContext<WComponentContext, WContainer> containerContext = renderer.getComponentContext();
        final GUIBuilder guiBuilder = getGuiBuilder();
        
        // With a parent present, the viewer is asked for the parent's representation and the work
        // pane is repainted as soon as this container's support is built. A container without a
        // parent skips both steps.
        WComponentContext parEl = guiBuilder.getViewer().getParentContext(containerContext);
        if (parEl != null) {
            guiBuilder.getViewer().getComponentRepresentation(parEl);
            guiBuilder.getWorkPane().repaint();
        }
        
        collectionListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // A children change defers size revalidation and then reruns
                // componentPropertyChanged with gridx, both posted to the event queue.
                if ("children".equals(evt.getPropertyName())) {
                    javax.swing.SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            guiBuilder.getTemplateChangesManager().deferComponentSizeRevalidation(containerContext.getComponent());
                            DependentContainerEditorRendererSupport.this.componentPropertyChanged("gridx");
                        }
                    });
                } else {
                    if (evt.getPropertyName().equals("name")) {
                        // A new name redraws decorations only in decorated mode.
                        if (guiBuilder.getViewer().isDecoratedMode()) {
                            addEditorModeDecorations();
                        }
                    }
                }
            }
        };
        
        ((WContainer) containerContext.getComponent()).addPropertyChangeListener(collectionListener);
    }

    @Override
    public void reinitConstraints() {
        // Replaces the superclass constraint setup: the production panel is emptied and holds only
        // the editable component.
        this.getProduction().removeAll();
        this.getProduction().add(this.getEditableComponent(), EDITABLE_COMPONENT_CONSTRAINTS);
    }

    @Override
    public void componentPropertyChanged(String prop) {
        // For a tab, enabled, foreground and background are handled by requesting the production
        // of the enclosing tabbed panel's renderer. The superclass handling is then skipped.
        if ("tab".equals(getRenderer().getComponent().getKey())) {
            if (prop.equals("enabled") || prop.equals("foreground") || prop.equals("background")) {
                WTabbedPanelTab tabComponent = (WTabbedPanelTab) getRenderer().getComponent();
                WContainer tabbedPan = WidgetUtils.getComponentParent(tabComponent, getGuiBuilder().getWidget());
                AbstractEditorRenderer rend = getGuiBuilder().getComponentRenderer(tabbedPan);
                rend.getProduction();
                return;
            }
            // Title, icon and tool tip changes of a tab only refresh the parent width and skip the
            // superclass handling.
            if (prop.equals("title") || WidgetComponentRendererUtilities.isIconProperty(prop) || prop.equals("toolTipText")) {
                refreshParentWidth();
                return;
            }
        }
        // All other properties, and every property of a container that is not a tab, get the full
        // container handling followed by a parent width refresh.
        super.componentPropertyChanged(prop);
        refreshParentWidth();
    }
    
    @Override
    public void stop() {
        ((WContainer) getRenderer().getComponent()).removePropertyChangeListener(collectionListener);
        // The extra listener is removed first, then the superclass detaches its own two listeners.
        super.stop();
    }
}
