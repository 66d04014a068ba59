/*
 * Vertical, non-floating toolbar of toggle buttons, one per mouse tool, kept in a single button
 * group so that one tool is selected at a time. The selection tool comes first, is selected at
 * start and is followed by a separator. As a GUIBuilder listener, the bar enables the tools only
 * while exactly one component is selected and that component is an absolute-layout container;
 * otherwise it switches back to the selection tool and disables every tool action.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.guibuilder.TemplateResourcesTreeModel.TemplateResourceNode;
import com.renretec.aggregate.client.guibuilder.mouseTools.ArrowMouseTool;
import com.renretec.aggregate.client.guibuilder.mouseTools.EllipseMouseTool;
import com.renretec.aggregate.client.guibuilder.mouseTools.MouseTool;
import com.renretec.aggregate.client.guibuilder.mouseTools.PolygonMouseTool;
import com.renretec.aggregate.client.guibuilder.mouseTools.PolylineMouseTool;
import com.renretec.aggregate.client.guibuilder.mouseTools.RectangleMouseTool;
import com.renretec.aggregate.client.guibuilder.mouseTools.SelectionTool;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

public class MouseToolBar extends JToolBar implements GUIBuilderListener
{
  /**
   * Order matters: the first entry is the default tool, and the buttons are created in this order,
   * so the group's first button belongs to it.
   */
  private final ArrayList<MouseTool> mouseTools = new ArrayList<MouseTool>();
  private final GUIBuilder guiBuilder;
  private ButtonGroup buttonGroup;
  
  public MouseToolBar(GUIBuilder guiBuilder)
  {
    this.guiBuilder = guiBuilder;
    
    guiBuilder.addGuiBuilderListener(this);
    
    init();
  }
  
  public void attach()
  {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.anchor = GridBagConstraints.NORTH;
    
    Container container = guiBuilder.getWorkFormFrame().getContentPane();
    // Removing the bar first means repeated calls leave a single copy of it, placed with the north
    // anchor.
    container.remove(this);
    container.add(this, constraints);
  }
  
  public void activateDefaultTool()
  {
    // Relies on initMouseTools having put the selection tool first.
    boolean defaultToolIsActive = mouseTools.get(0).equals(guiBuilder.getMouseTool());
    
    if (!defaultToolIsActive)
    {
      // The group's first element is the button for mouseTools.get(0); doClick runs its action as
      // a user click would.
      AbstractButton selectionButton = (AbstractButton) (buttonGroup.getElements().nextElement()); 
      
      selectionButton.doClick();
    }
  }
  
  private void init()
  {
    initMouseTools();
    initButtons();
    
    setFloatable(false);
    setFocusable(false);
    
    setOrientation(SwingConstants.VERTICAL);
  }
  
  private void initButtons()
  {
    buttonGroup = new ButtonGroup();
    
    boolean first = true;
    for (MouseTool mouseTool : mouseTools)
    {
      // Each button is built from its tool's action, so enabling or disabling the action also
      // changes the button.
      JToggleButton button = new JToggleButton(mouseTool.getAction());
      button.setFocusable(false);
      button.setHideActionText(true);
      add(button);
      buttonGroup.add(button);
      
      if (first)
      {
        button.setSelected(true);
        addSeparator();
        first = false;
      }
    }
  }
  
  private void initMouseTools()
  {
    mouseTools.clear();
    
    mouseTools.add(new SelectionTool(guiBuilder));
    mouseTools.add(new PolylineMouseTool(guiBuilder));
    mouseTools.add(new PolygonMouseTool(guiBuilder));
    mouseTools.add(new RectangleMouseTool(guiBuilder));
    mouseTools.add(new EllipseMouseTool(guiBuilder));
    mouseTools.add(new ArrowMouseTool(guiBuilder));
  }

  @Override
  public void selectionChanged(LinkedHashSet<TemplateResourceNode> newSelected)
  {
    // A null selection or a multiple selection falls through to the disabled state.
    boolean singleSelection = newSelected != null && newSelected.size() == 1;
    
    if (singleSelection)
    {
      TemplateResourceNode selectedNode = newSelected.iterator().next();
      WComponent selectedComponent = WidgetUtils.getComponentByName(guiBuilder.getWidget(), selectedNode.getResource().getID());
      
      if (selectedComponent != null && selectedComponent.isContainer())
      {
        WContainer container = (WContainer) selectedComponent;
        
        if (container.getLayout() == WContainer.LAYOUT_ABSOLUTE)
        {
          setToolBarEnabled(true);
          return;
        }
      }
    }
    
    // The default tool is activated before the actions are disabled, because doClick has no effect
    // on a disabled button.
    activateDefaultTool();
    setToolBarEnabled(false);
  }

  @Override
  public void containerLayoutChanged(WContainer component, PropertyChangeEvent evt)
  {
    // A layout change can move the current selection into or out of the absolute-layout case, so
    // the decision is re-evaluated against the tree's current selection.
    selectionChanged(guiBuilder.getResourcesFrame().getResTree().getSelectedResourceNodes());
  }
  
  public void setToolBarEnabled(boolean enabled)
  {
    // Changes the actions rather than the buttons, and every tool is affected, the selection tool
    // included.
    Enumeration<AbstractButton> buttons = buttonGroup.getElements();
    
    while (buttons.hasMoreElements())
    {
      AbstractButton button = buttons.nextElement();
      button.getAction().setEnabled(enabled);
    }
  }
}
