package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.TemplateResourcesTreeModel;
import com.renretec.aggregate.client.guibuilder.editableComponent.TabbedPanelEditableComponent;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WTabbedPanel;
import com.renretec.aggregate.common.widget.component.WTabbedPanelTab;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WTabbedPanelContext;
import com.renretec.aggregate.common.widget.context.WTabbedPanelTabContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.containers.TabbedPanelSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.util.WidgetComponentRendererUtilities;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Renderer support for {@link TabbedPanelEditorRenderer}.
 * 
 */

public class TabbedPanelEditorRendererSupport extends DependentContainersHolderEditorRendererSupport<WTabbedPanel, com.renretec.aggregate.common.widget.context.WTabbedPanelContext, TabbedPanelEditableComponent, JComponent> {
  /**
   * Shared constraints that make the tabbed pane fill the single cell (0,0) of the editable
   * component, with weight 1 on both axes.
   */
  private static final GridBagConstraints INTERNAL_CONSTRAINTS = new GridBagConstraints();

  private JTabbedPane tabbedPane;

  /**
   * Set while reviewTabbedPane runs, so getProduction calls made during the review do not start a
   * nested review.
   */
  private boolean reviewStarted = false;

  /**
   * Name of the child tab to select after each rebuild. It survives rebuilds, so the chosen tab
   * stays selected.
   */
  private String activeSubcontainer;

  /**
   * Attached to every child. A change to a tab's "index" means the tab order changed, so the whole
   * pane is rebuilt.
   */
  private PropertyChangeListener indexPropListener = new PropertyChangeListener() {

    public void propertyChange(PropertyChangeEvent evt) {
      if (evt.getPropertyName().equals("index")) {
        recreateEditableComponent();
        reinitConstraints();
      }
    }
  };

  private PropertyChangeListener childrenListener = new PropertyChangeListener() {

    public void propertyChange(PropertyChangeEvent evt) {
      if ("children".equals(evt.getPropertyName())) {
        recreateEditableComponent();
        reinitConstraints();
        resetHeight();
        // The event's new value is treated as the affected child. Removing before adding keeps at
        // most one copy of the listener; a null value attaches nothing.
        WComponent com = (WComponent) evt.getNewValue();
        if (com != null) {
          com.removePropertyChangeListener(indexPropListener);
          com.addPropertyChangeListener(indexPropListener);
        }
      }
    }
  };

  static {
    INTERNAL_CONSTRAINTS.gridx = 0;
    INTERNAL_CONSTRAINTS.gridy = 0;
    INTERNAL_CONSTRAINTS.weightx = 1;
    INTERNAL_CONSTRAINTS.weighty = 1;
    INTERNAL_CONSTRAINTS.fill = GridBagConstraints.BOTH;
  }

  public TabbedPanelEditorRendererSupport(AbstractSwingRenderer<WTabbedPanel, WTabbedPanelContext, JComponent, SwingRendererSupport> renderer) {
    super(renderer);
    // Stays registered until stop() removes it.
    renderer.getComponent().addPropertyChangeListener(childrenListener);
  }

  @Override
  protected TabbedPanelEditableComponent createEditableComponent() {
    TabbedPanelEditableComponent tec = new TabbedPanelEditableComponent(getGuiBuilder().getWorkPane(), getRenderer().getComponentContext());
    recreateTabbedPane(tec);

    return tec;
  }

  /**
   * Every call builds a new JTabbedPane rather than updating the old one. The old pane is dropped
   * when the editable component is cleared at the end.
   */
  private void recreateTabbedPane(TabbedPanelEditableComponent tec) {
    tabbedPane = new JTabbedPane();
    tabbedPane.setOpaque(false);
    tabbedPane.setTabLayoutPolicy(getRenderer().getComponentContext().getComponent().getTabLayoutPolicy());
    tabbedPane.setTabPlacement(getRenderer().getComponentContext().getComponent().getTabPlacement());
    TabbedPanelSwingRenderer.recreateTabs(tabbedPane, getGuiBuilder().getViewer(), getRenderer().getComponentContext());

    Collection<WComponent> ch = getRenderer().getComponent().getChildren();

    // The first child becomes active only when nothing has been chosen yet. A selected node inside
    // a tab overrides this, and the last matching selected node wins.
    if (activeSubcontainer == null && !ch.isEmpty()) {
      WComponent comp = ch.toArray(new WComponent[] {})[0];
      activeSubcontainer = comp.getName();
    }

    for (TemplateResourcesTreeModel.TemplateResourceNode node : getGuiBuilder().getWorkPane().getSelectedNodes()) {
      for (WComponent child : getRenderer().getComponent().getChildren()) {
        if (getGuiBuilder().getDataModel().isDescendant(node.getResource().getID(), child.getName())) {
          activeSubcontainer = child.getName();
          break;
        }
      }
    }

    if (activeSubcontainer != null) {
      WComponentContext cdc = getGuiBuilder().getViewer().getComponentContextByName(activeSubcontainer);

      // The selection is applied only if the child's representation really is a tab of the new
      // pane. JTabbedPane.setSelectedComponent rejects components that are not in the pane.
      if (cdc != null && tabbedPane.getComponentCount() > 0) {
        JComponent comp = getGuiBuilder().getViewer().getComponentRepresentation(cdc);

        for (Component child : tabbedPane.getComponents()) {
          if (child == comp) {
            tabbedPane.setSelectedComponent(comp);
            break;
          }
        }
      }
    }

    tec.removeAll();
    tec.add(tabbedPane, INTERNAL_CONSTRAINTS);
  }

  @Override
  public void recreateEditableComponent() {
    // Mouse listeners are cleared from the current pane before the rebuild, so they are not
    // carried over twice.
    removeListeners();

    super.recreateEditableComponent();

    // The pane covers the editable component, so mouse handling moves onto the pane. The
    // size-insets listener is removed first so that it is not among the copied listeners; it is
    // then added exactly once.
    getEditableComponent().removeMouseListener(getGuiBuilder().getWorkPane().getSizeInsetsEditingListener());

    for (MouseListener ml : getEditableComponent().getMouseListeners()) {
      tabbedPane.addMouseListener(ml);
    }

    for (MouseMotionListener mml : getEditableComponent().getMouseMotionListeners()) {
      tabbedPane.addMouseMotionListener(mml);
    }

    tabbedPane.addMouseListener(getGuiBuilder().getWorkPane().getSizeInsetsEditingListener());

    tabbedPane.setBackground(getRenderer().getComponentContext().getComponent().getBackground());
    getEditableComponent().setBackground(getRenderer().getComponentContext().getComponent().getBackground());
  }

  @Override
  public void stop() {
    super.stop();

    // Detaches the listeners attached to the component and to each child. Otherwise they would
    // keep rebuilding this pane after stop.
    getRenderer().getComponent().removePropertyChangeListener(childrenListener);
    for (WComponent child : getRenderer().getComponent().getChildren()) {
      child.removePropertyChangeListener(indexPropListener);
    }

    removeListeners();
  }

  private void removeListeners() {
    if (tabbedPane != null) {
      tabbedPane.removeMouseListener(getGuiBuilder().getWorkPane().getSizeInsetsEditingListener());
      // Clears every mouse and mouse-motion listener on the pane, not only the ones copied onto
      // it.
      for (MouseListener ml : tabbedPane.getMouseListeners()) {
        tabbedPane.removeMouseListener(ml);
      }

      for (MouseMotionListener ml : tabbedPane.getMouseMotionListeners()) {
        tabbedPane.removeMouseMotionListener(ml);
      }
    }
  }

  @Override
  public void componentPropertyChanged(String prop) {
    if (prop.equals("background")) {
      tabbedPane.setBackground(getRenderer().getComponentContext().getComponent().getBackground());
      getEditableComponent().setBackground(getRenderer().getComponentContext().getComponent().getBackground());
      // Background is fully handled here. The property is blanked so the superclass does not
      // process it again.
      prop = "";
    } else if (prop.equals("activeTab") || "tabPlacement".equals(prop) || "tabLayoutPolicy".equals(prop)) {
      // These properties affect the pane's structure or selection, so the editable component is
      // rebuilt.
      recreateEditableComponent();
    }

    super.componentPropertyChanged(prop);
  }

  @Override
  public JPanel getProduction() {
    if (!reviewStarted) {
      reviewTabbedPane();
    }

    return super.getProduction();
  }

  /**
   * Checks that every child context has a tab showing its representation and refreshes that tab's
   * properties. If any child has no tab, the pane is rebuilt. The guard flag is reset even when an
   * exception is thrown.
   */
  private void reviewTabbedPane() {
    reviewStarted = true;

    try {
      boolean recreate = false;

      for (WComponentContext child : (List<WComponentContext>) (List) getGuiBuilder().getViewer().getChildComponentContexts(getRenderer().getComponentContext())) {
        boolean present = false;

        for (int index = 0; index < tabbedPane.getTabCount(); index++) {
          Component cmp = tabbedPane.getComponentAt(index);

          if (cmp == getGuiBuilder().getViewer().getComponentRepresentation(child)) {
            present = true;
            TabbedPanelSwingRenderer.reviewTabProperties(tabbedPane, index, (WTabbedPanelTab) ((WTabbedPanelTabContext) child).getComponent());
            break;
          }
        }

        if (!present) {
          recreate = true;
          break;
        }
      }

      if (recreate) {
        recreateTabbedPane(getEditableComponent());
      }
    } finally {
      reviewStarted = false;
    }
  }

  @Override
  public void reinitConstraints() {
    super.reinitConstraints();
    WidgetComponentRendererUtilities.setRendererSize(getEditableComponent(), getRenderer().getComponent());
  }

  @Override
  public void initView() {
    super.initView();
    refreshParentWidth();
  }
}
