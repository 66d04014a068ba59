package com.renretec.aggregate.common.widget.runtime.renderers.containers;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WTabbedPanel;
import com.renretec.aggregate.common.widget.component.WTabbedPanelTab;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WTabbedPanelContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingViewer;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.renderers.DefaultSwingComponentRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;

/**
 * A tabbed pane with one tab per dependent container; the selected tab is written back to the
 * component.
 */
public class TabbedPanelSwingRenderer extends DefaultSwingComponentRenderer<WTabbedPanel, WTabbedPanelContext, JTabbedPane, SwingRendererSupport>
{
  public TabbedPanelSwingRenderer(WTabbedPanelContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
  
  @Override
  public JTabbedPane createRender()
  {
    final JTabbedPane pane = new JTabbedPane(getComponent().getTabPlacement(), getComponent().getTabLayoutPolicy());
    fillTabs(pane);
    pane.addChangeListener(new ChangeListener()
    {
      @Override
      public void stateChanged(ChangeEvent e)
      {
        if (pane.getSelectedIndex() >= 0 && pane.getSelectedIndex() != getComponent().getSelectedIndex())
        {
          getComponent().setSelectedIndex(pane.getSelectedIndex());
        }
      }
    });
    return pane;
  }
  
  private void fillTabs(JTabbedPane pane)
  {
    recreateTabs(pane, (AbstractSwingViewer) getEngine().getViewer(), getComponentContext());
  }
  
  /**
   * Fills the pane with one tab per dependent container of the tabbed panel's context, selecting
   * the component's selected tab.
   */
  public static void recreateTabs(JTabbedPane pane, AbstractSwingViewer viewer, WComponentContext context)
  {
    pane.removeAll();
    WTabbedPanel panel = (WTabbedPanel) context.getComponent();
    // Read before the first tab is added, which selects it and lets the pane's listener write 0
    int selected = panel.getSelectedIndex();
    for (WComponent child : panel.getChildren())
    {
      JComponent rep = viewer.getComponentRepresentation(child.getName());
      if (rep == null)
      {
        continue;
      }
      pane.addTab(child.getName(), rep);
      if (child instanceof WTabbedPanelTab)
      {
        reviewTabProperties(pane, pane.getTabCount() - 1, (WTabbedPanelTab) child);
      }
    }
    if (selected >= 0 && selected < pane.getTabCount())
    {
      pane.setSelectedIndex(selected);
    }
  }
  
  /**
   * Sets the title and icon of the tab at the index from the tab component.
   */
  public static void reviewTabProperties(JTabbedPane pane, int index, WTabbedPanelTab tab)
  {
    pane.setTitleAt(index, tab.getTitle() != null ? tab.getTitle() : tab.getName());
    pane.setIconAt(index, SwingRendererSupport.createIcon(tab.getIcon()));
  }
  
  @Override
  public void componentPropertyChanged(String property)
  {
    if ("children".equals(property))
    {
      fillTabs(getRender());
      return;
    }
    super.componentPropertyChanged(property);
  }
}
