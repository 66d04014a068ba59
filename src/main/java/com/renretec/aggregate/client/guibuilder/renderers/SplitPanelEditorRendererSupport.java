/*
 * Builds and maintains the designer's editable split panel. A JSplitPane is configured from the
 * model's orientation, resize weight, divider location and divider size.
 * SplitPanelSwingRenderer.recompose fills the pane, and the pane is placed in a
 * SplitPanelEditableComponent so that it fills the whole grid cell. Releasing the mouse on the
 * divider writes the new location back to the model. Changing any of the four split properties
 * rebuilds the editable component, and getProduction recomposes the pane when its sides no longer
 * hold the first two child views. Mouse events on the pane are forwarded to the work pane's
 * size-insets listener; cleanListeners detaches them before each rebuild and on stop.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.SizeInsetsEditingListener;
import com.renretec.aggregate.client.guibuilder.editableComponent.SplitPanelEditableComponent;
import com.renretec.aggregate.common.widget.component.WSplitPanel;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.context.WSplitPanelContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SplitPanelSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.util.WidgetComponentRendererUtilities;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneDivider;

public class SplitPanelEditorRendererSupport extends DependentContainersHolderEditorRendererSupport<WSplitPanel, WSplitPanelContext, SplitPanelEditableComponent, JPanel> {
  
  /**
   * A single adapter is shared by every pane this class builds, so the same instance can be
   * removed from the old pane.
   */
  private SizeInsetsMouseAdapter insetsMouseAdapter;
  /**
   * The current pane; it is replaced on each createEditableComponent and read by the divider
   * listener and the recompose steps.
   */
  private JSplitPane splitPane;
  
  private MouseAdapter listener = new MouseAdapter() {
    
    public void mouseReleased(java.awt.event.MouseEvent e) {
      int newVal = splitPane.getDividerLocation();
      // The model is left unchanged while saves are stopped, and when the divider did not actually
      // move.
      if (!getGuiBuilder().getTemplateChangesManager().isStopSaves() && getRenderer().getComponent().getDividerLocation() != newVal) {
        getRenderer().getComponent().setDividerLocation(splitPane.getDividerLocation());
      }
    }
  };
  
  public SplitPanelEditorRendererSupport(AbstractSwingRenderer<WSplitPanel, WSplitPanelContext, JPanel, SwingRendererSupport> renderer) {
    super(renderer);
    insetsMouseAdapter = new SizeInsetsMouseAdapter();
  }
  
  @Override
  protected SplitPanelEditableComponent createEditableComponent() {
    final WSplitPanelContext componentContext = (WSplitPanelContext) getRenderer().getComponentContext();
    SplitPanelEditableComponent spec = new SplitPanelEditableComponent(getGuiBuilder().getWorkPane(), componentContext);
    GridBagConstraints constr = new GridBagConstraints();
    constr.gridx = 0;
    constr.gridy = 0;
    constr.weightx = 1;
    constr.weighty = 1;
    constr.fill = GridBagConstraints.BOTH;
    // At this point the field still holds the previous pane, so its listeners are removed before
    // the field is overwritten.
    cleanListeners();
    splitPane = createSplitPane();
    // Recomposition reads the splitPane field, so it must run after the new pane is assigned.
    recomposeSplitPanel();
    Component div = getDividerComponent(splitPane);
    
    div.addMouseListener(listener);
    spec.add(splitPane, constr);
    spec.setBackground(componentContext.getComponent().getBackground());
    spec.setOpaque(componentContext.getComponent().isOpaque());
    return spec;
  }
  
  @Override
  public void componentPropertyChanged(String prop) {
    // These four values are read only when the JSplitPane is created, so changing any of them
    // requires a rebuild.
    if (prop.equals("orientation") || prop.equals("resizeWeight") || prop.equals("dividerLocation") || prop.equals("dividerSize")) {
      recreateEditableComponent();
      reinitConstraints();
    }
    super.componentPropertyChanged(prop);
  }
  
  @Override
  public JPanel getProduction() {
    // Before handing out the production, the pane is checked against the current children and
    // recomposed if they no longer match.
    reviewSplitPane();
    return super.getProduction();
  }
  
  @Override
  public void initView() {
    super.initView();
    refreshParentWidth();
  }
  
  @Override
  public void stop() {
    cleanListeners();
    super.stop();
  }
  
  private JSplitPane createSplitPane() {
    JSplitPane splitPane = new JSplitPane();
    WSplitPanel sp = getRenderer().getComponent();
    splitPane.setOrientation(sp.getOrientation());
    splitPane.setResizeWeight(sp.getResizeWeight());
    splitPane.setDividerLocation(sp.getDividerLocation());
    splitPane.setDividerSize(sp.getDividerSize());
    splitPane.setOpaque(false);
    splitPane.addMouseListener(insetsMouseAdapter);
    splitPane.addMouseMotionListener(insetsMouseAdapter);
    return splitPane;
  }
  
  /**
   * Scans the pane's children for its divider and returns null when no child is a
   * BasicSplitPaneDivider.
   */
  private Component getDividerComponent(JSplitPane splitPane) {
    Component div = null;
    for (int i = 0; i < splitPane.getComponentCount(); i++) {
      Component child = splitPane.getComponent(i);
      if (child instanceof BasicSplitPaneDivider) {
        div = child;
        break;
      }
    }
    return div;
  }
  
  private void recomposeSplitPanel() {
    SplitPanelSwingRenderer.recompose((WSplitPanelContext) getRenderer().getComponentContext(), getGuiBuilder(), splitPane);
    // After recomposition, the pane is sized from the model component.
    WidgetComponentRendererUtilities.setRendererSize(splitPane, getRenderer().getComponent());
  }
  
  /**
   * Removes the shared adapter from the current pane and every mouse listener on its divider, not
   * only the one added here.
   */
  public void cleanListeners() {
    if (splitPane != null) {
      splitPane.removeMouseListener(insetsMouseAdapter);
      splitPane.removeMouseMotionListener(insetsMouseAdapter);
      Component div = getDividerComponent(splitPane);
      MouseListener[] mouseListeners = div.getMouseListeners();
      for (MouseListener ml : mouseListeners)
        div.removeMouseListener(ml);
      
    }
  }
  
  private void reviewSplitPane() {
    List<Component> children = new LinkedList<Component>();
    // Only membership is checked later, so the right-before-left order has no effect.
    children.add(splitPane.getRightComponent());
    children.add(splitPane.getLeftComponent());
    
    List<WComponentContext> childrenEls = getGuiBuilder().getViewer().getChildComponentContexts((WContainerContext) getRenderer().getComponentContext());
    
    // With fewer than two child contexts there is no pair to compare, so the pane is left as it
    // is.
    if (childrenEls.size() < 2) {
      return;
    }
    
    JComponent firstRep = getGuiBuilder().getViewer().getComponentRepresentation(childrenEls.get(0));
    JComponent secondRep = getGuiBuilder().getViewer().getComponentRepresentation(childrenEls.get(1));
    
    // For example, if the first child's view is neither the left nor the right component, the pane
    // is recomposed.
    if (!children.contains(firstRep) || !children.contains(secondRep)) {
      recomposeSplitPanel();
    }
  }
  
  /**
   * Forwards every mouse and motion event to the work pane's size-insets listener; the listener is
   * looked up on each event rather than cached.
   */
  private class SizeInsetsMouseAdapter extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      getSizeInsetsListener().mouseClicked(e);
    }
    
    @Override
    public void mouseReleased(MouseEvent e) {
      getSizeInsetsListener().mouseReleased(e);
    }
    
    @Override
    public void mouseEntered(MouseEvent e) {
      getSizeInsetsListener().mouseEntered(e);
    }
    
    @Override
    public void mouseExited(MouseEvent e) {
      getSizeInsetsListener().mouseExited(e);
    }
    
    @Override
    public void mouseDragged(MouseEvent e) {
      getSizeInsetsListener().mouseDragged(e);
    }
    
    @Override
    public void mouseMoved(MouseEvent e) {
      getSizeInsetsListener().mouseMoved(e);
    }
    
    @Override
    public void mousePressed(MouseEvent e) {
      getSizeInsetsListener().mousePressed(e);
    }
    
    private SizeInsetsEditingListener getSizeInsetsListener() {
      return getGuiBuilder().getWorkPane().getSizeInsetsEditingListener();
    }
  }
}
