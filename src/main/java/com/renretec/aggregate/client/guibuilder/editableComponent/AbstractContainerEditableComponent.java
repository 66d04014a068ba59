/*
 * Base for editable containers in the GUI builder work pane. reinitCoreComponent rebuilds the
 * container's single child. That child is a scroll pane around the core panel when
 * WidgetComponentRendererUtilities supplies one, otherwise the bare core panel. The rebuild moves
 * the work pane's size/insets editing listener onto the new scroll pane and repaints the work pane
 * on scrolling. It ends by resizing the renderer from the model component. The resetPreferred
 * methods take width or height from the model component, falling back to the layout's natural size
 * when the model value is 0. Subclasses provide the import, displacement and view set-up
 * operations.
 */
package com.renretec.aggregate.client.guibuilder.editableComponent;

import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.client.guibuilder.SizeInsetsEditingListener;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WRootPanel;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.runtime.PanelWithBackground;
import com.renretec.aggregate.common.widget.runtime.util.WidgetComponentRendererUtilities;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.LayoutManager;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

/**
 * This class acts as an outer skeleton for the subsequent implementations of
 * editable containers. It wraps the core panel into a scroll pane, when one is
 * required, so that the editable interior can grow as big as it needs, and
 * gives access to the owning {@link GUIBuilder}.
 * 
 * 
 */
public abstract class AbstractContainerEditableComponent extends EditableComponent implements ContainerEditableComponent
{
  /**
   * Owning builder; supplies the work pane, its editing listener and the data model.
   */
  private GUIBuilder   guiBuilder;
  /**
   * Null whenever the last rebuild placed the core panel directly, without scrolling.
   */
  private JScrollPane  scrollPane;
  protected JPanel     corePanel;
  
  public AbstractContainerEditableComponent(GUIBuilder guiBuilder, WContainerContext containerComp)
  {
    super(guiBuilder.getWorkPane(), containerComp);
    this.guiBuilder = guiBuilder;
  }
  
  protected GUIBuilder getGuiBuilder()
  {
    return guiBuilder;
  }
  
  public abstract boolean importElements(List<WComponentContext> elements, WComponentContext target, GUIBuilder sourceBuilder, GUIBuilder targetBuilder);
  
  public abstract void displaceSubComponent(WComponentContext subComponent, WConstraints constraints);
  
  public abstract void initView();
  
  /**
   * Keeps the current preferred height and replaces only the width. For example, a preferred size
   * of 200x80 with model width 300 becomes 300x80, while model width 0 uses the layout's own
   * width, say 150, giving 150x80.
   */
  public void resetPreferredWidth()
  {
    Dimension d = getPreferredSize();
    if(getComponentContext().getComponent().getWidth() == 0)
    {
      // Clearing the explicit preferred size makes the next getPreferredSize compute the natural
      // size from the layout.
      setPreferredSize(null);
      d.width = getPreferredSize().width;
    }
    else
    {
      d.width = getComponentContext().getComponent().getWidth();
    }
    setPreferredSize(d);
  }
  
  /**
   * Mirror of resetPreferredWidth: keeps the width and replaces the height with the model height,
   * or with the layout's natural height when the model height is 0.
   */
  public void resetPreferredHeight()
  {
    Dimension d = getPreferredSize();
    if(getComponentContext().getComponent().getHeight() == 0)
    {
      setPreferredSize(null);
      Dimension preferred = getPreferredSize();
      d.height = preferred.height;
    }
    else
    {
      d.height = getComponentContext().getComponent().getHeight();
    }
    setPreferredSize(d);
  }
  
  @Override
  public void reinitCoreComponent()
  {
    // This local reads getCoreComponent() rather than the corePanel field.
    JPanel corePanel = getCoreComponent();
    WComponent component = getComponentContext().getComponent();
    if(component instanceof WRootPanel && corePanel != null)
    { // we have to change the core component's image, which is essential to root panel
      WRootPanel wPanel = (WRootPanel) component;
      PanelWithBackground backPanel = ((PanelWithBackground) corePanel);
      Data icon = wPanel.getBackgroundImage();
      // A missing Data object or missing bytes both clear the background image instead of failing.
      backPanel.setImage((icon == null || icon.getData() == null) ? null : new ImageIcon(icon.getData()).getImage());
      backPanel.setImageAlignment(wPanel.getBackgroundImageAlignment());
    }
    // All children are removed so the container holds exactly one child after the rebuild.
    removeAll();
    SizeInsetsEditingListener listener = getGuiBuilder().getWorkPane().getSizeInsetsEditingListener();
    // detach the listener from the previous scroll pane before it is replaced
    if(scrollPane != null)
    {
      scrollPane.removeMouseListener(listener);
      scrollPane.removeMouseMotionListener(listener);
    }
    // May return null, in which case the core panel is added directly.
    scrollPane = WidgetComponentRendererUtilities.createScrollPane(corePanel, (WContainerContext) getComponentContext());
    if(scrollPane != null)
    {
      scrollPane.addMouseListener(listener);
      scrollPane.addMouseMotionListener(listener);
      scrollPane.setBorder(null);
    }
    // One cell with fill BOTH and weight 1 in both directions makes the scroll pane or core panel
    // fill the whole container.
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.fill = GridBagConstraints.BOTH;
    c.gridheight = 1;
    c.gridwidth = 1;
    c.weightx = 1;
    c.weighty = 1;
    
    if(scrollPane != null)
    {
      // Moving either scroll bar repaints the whole work pane, not just this container.
      scrollPane.getHorizontalScrollBar().addAdjustmentListener(new AdjustmentListener() {
        @Override
        public void adjustmentValueChanged(AdjustmentEvent e)
        {
          getGuiBuilder().getWorkPane().repaint();
        }
      });
      scrollPane.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
        @Override
        public void adjustmentValueChanged(AdjustmentEvent e)
        {
          getGuiBuilder().getWorkPane().repaint();
        }
      });
      add(scrollPane, c);
    }
    else
    {
      add(corePanel, c);
    }
    
    // Sizing is applied last, after the new child is in place.
    reviewElementSizes();
  }
  
  /**
   * This method's idea is to set the final renderer size after all the work
   * pane reinitializations have taken place.
   */
  private void reviewElementSizes()
  {
    // Sets the renderer's size from the model component, then revalidates this container and any
    // scroll pane so the new size is laid out.
    WidgetComponentRendererUtilities.setRendererSize(this, getComponentContext().getComponent());
    revalidate();
    if(scrollPane != null)
    {
      scrollPane.revalidate();
    }
  }
  
  @Override
  public Border getEditorModeBorder()
  {
    // Uses the description as the title, falling back to the name when there is none. For a
    // dependent container the parent resource ID is prefixed: name "panel1" under parent "tabs"
    // gives "tabs/panel1".
    String title = getComponentContext().getDescription();
    if(title == null)
    {
      title = getComponentContext().getName();
    }
    if(getComponentContext().getComponent().isDependentContainer())
    {
      title = getGuiBuilder().getDataModel().getResourceByID(getComponentContext().getName()).getParent().getID() + "/" + title;
    }
    return BorderFactory.createTitledBorder(title);
  }
  
  protected JPanel createPanel(LayoutManager layout)
  {
    // Non-opaque, so anything behind the panel shows through wherever no background image is
    // drawn.
    PanelWithBackground panel = new PanelWithBackground(null, 0);
    panel.setOpaque(false);
    panel.setLayout(layout);
    return panel;
  }
}
