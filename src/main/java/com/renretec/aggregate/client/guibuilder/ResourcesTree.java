/*
 * Shows a GUI builder's template resources as a tree and keeps its selection in sync with the
 * builder in both directions. The tree's selection listener forwards additions and removals to the
 * builder, while setSelectedResource, addSelectedResource and removeSelectedResource let the
 * builder update the tree. Node names are edited in place by NodeNameEditor: stopping an edit runs
 * renameResource, which checks the ID, renames it in the model and reselects it, and cancelling
 * restores the old ID. ResourceNodeRenderer chooses icons and text from each node's kind, bindings
 * and component context. Mouse presses and releases can open a context menu for the selected
 * nodes.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.guibuilder.TemplateResourcesTreeModel.TemplateResourceNode;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.binding.ExtendedBinding;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.widget.WBindingUtils;
import com.renretec.aggregate.common.widget.WidgetConstants;
import com.renretec.aggregate.common.widget.component.WAbstractComponent;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.engine.TemplateResource;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

public class ResourcesTree extends JTree
{

  private final TemplateResourcesTreeModel treeModel;
  private final NodeNameEditor cellEditor;
  
  private final GUIBuilder guiBuilder;
  
  /**
   * HTML shown by renameResource in an error dialog when WidgetConstants rejects the entered ID.
   */
  public static String INCORRECT_RESOURCE_NAME_NOTICE = "<html>Incorrect Resource Name Format.<br/>Resource Name must correspond following Rules:<ul><li>Only [a-zA-Z_0-9] symbols allowed<li>Minimum Name length is 3 letters<li>Maximum Name length is 15 letters</ul>";

  public ResourcesTree(GUIBuilder guiBuilder)
  {
    treeModel = new TemplateResourcesTreeModel(guiBuilder);
    
    this.guiBuilder = guiBuilder;

    setModel(treeModel);
    // DropMode.ON makes existing nodes the drop targets, not the gaps between them.
    setDropMode(DropMode.ON);
    setDragEnabled(true);
    
    setCellRenderer(new ResourceNodeRenderer());
    
    cellEditor = new NodeNameEditor(this, new DefaultTreeCellRenderer());
    setCellEditor(cellEditor);
    
    // A finished edit starts a rename with the editor text; cancel needs nothing here because
    // NodeNameEditor.cancelCellEditing restores the old ID itself.
    cellEditor.addCellEditorListener(new CellEditorListener() {
      @Override
      public void editingStopped(ChangeEvent e)
      {
            renameResource(cellEditor.getCellEditorValue().toString());
      }

      @Override
      public void editingCanceled(ChangeEvent e)
      {
      }
    });
        
    setEditable(true);
        
    getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
      @Override
      public void valueChanged(TreeSelectionEvent e)
      {
        // Compares the tree selection with the work pane selection. Each tree node not yet
        // selected in the editor is selected in the builder, and each editor selection no longer
        // in the tree is deselected.
        List<TemplateResourceNode> currentlySelected = new LinkedList<TemplateResourceNode>();
        
        // Taken as a snapshot so the deselect loop is unaffected by the builder changing its
        // selection.
        Set<TemplateResourceNode> selectedInEditor = new HashSet<TemplateResourceNode>(getGuiBuilder().getWorkPane().getSelectedNodes());
        
        // JTree returns null when nothing is selected; then every editor selection gets deselected
        // below.
        if (getSelectionPaths() != null)
          for (TreePath path : getSelectionPaths())
          {
            TemplateResourceNode node = (TemplateResourceNode) path.getLastPathComponent();
            currentlySelected.add(node);
            if (!selectedInEditor.contains(node))
              getGuiBuilder().setSelectedResourceID(node.getResource().getID(), true, true, true, true);
          }
        
        for (TemplateResourceNode node : selectedInEditor)            
          if (!currentlySelected.contains(node))
           getGuiBuilder().deselectResource(node.getResource());

        
      }
    });
    
    addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e)
      {
        // Popups are checked on both press and release because isPopupTrigger is true on only one
        // of them, depending on the platform.
        TemplateResourceNode node = (TemplateResourceNode) getClosestPathForLocation(e.getX(), e.getY()).getLastPathComponent();
        
        if (node != null)
          maybeShowPopup(e, getSelectedResourceNodes());
      }

      @Override
      public void mouseReleased(MouseEvent e)
      {
        TemplateResourceNode node = (TemplateResourceNode) getClosestPathForLocation(e.getX(), e.getY()).getLastPathComponent();
        
        if (node != null)
        {
          // Right-clicking an unselected node without Ctrl first makes it the builder's selection,
          // so the menu acts on the clicked node.
          if (!getSelectedResourceNodes().contains(node) && !e.isControlDown())
            getGuiBuilder().setSelectedResourceID(node.getResource().getID(), true, true);
          
          maybeShowPopup(e, getSelectedResourceNodes());
        }
      }
    });

  }
  
  public TemplateResourcesTreeModel getTreeModel()
  {
    return treeModel;
  }
  
  @Override
  public void startEditingAtPath(TreePath path)
  {
    TemplateResourceNode node = (TemplateResourceNode) path.getLastPathComponent();
    
    // The button-groups node and a node with an empty ID never enter editing.
    if (node != null && (node.getResource().getID().equals("buttonGroups") || node.getResource().getID().equals("")))
      return;
    super.startEditingAtPath(path);
  }
  
  public LinkedHashSet<TemplateResourceNode> getSelectedResourceNodes()
  {
    // LinkedHashSet keeps the tree's selection-path order and drops duplicate nodes.
    LinkedHashSet<TemplateResourceNode> currentlySelected = new LinkedHashSet<TemplateResourceNode>();
    
    if (getSelectionPaths() != null)
      for (TreePath path : getSelectionPaths())
      {
        TemplateResourceNode node = (TemplateResourceNode) path.getLastPathComponent();
        currentlySelected.add(node);
      }
    return currentlySelected;
  }

  public GUIBuilder getGuiBuilder()  
  {
    return guiBuilder;
  }
  
  @Override
  public DefaultTreeCellEditor getCellEditor()
  {
    return cellEditor;
  }
  
  protected void maybeShowPopup(MouseEvent e, Set<TemplateResourceNode> nodes)
  {
    if (e.isPopupTrigger())
    {
      JPopupMenu menu = TemplateComponentMenuHelper.getPopupMenu(nodes, guiBuilder, e.getLocationOnScreen());
      // A null or empty menu is not shown.
      if (menu != null && menu.getSubElements().length > 0)
        menu.show(e.getComponent(), e.getX(), e.getY());
    }
  }
  
  /**
   * Edits names in a plain JTextField and remembers the node and its ID from when editing started,
   * so a cancel can restore it and renameResource can find the node.
   */
  private class NodeNameEditor extends DefaultTreeCellEditor
  {

    private final JTextField component = new JTextField();
    private TemplateResourceNode node;
    private final ResourcesTree rTree;
    private String oldName;

    @Override
    public boolean isCellEditable(EventObject event)
    {
      // A node is editable only if the base editor allows it, it has a parent resource (the root
      // does not) and it is not the button-groups node. A NullPointerException, for example when
      // nothing is selected, falls back to the base answer.
      boolean isIt = super.isCellEditable(event);
      try
      {
        if (!isIt)
          return isIt;
        TemplateResourceNode node = (TemplateResourceNode) ((ResourcesTree) event.getSource()).getLastSelectedPathComponent();
        return node.getResource().getParent() == null || node.getResource().getID().equals("buttonGroups") ? false : isIt;
      }
      catch (NullPointerException ex)
      {
        return isIt;
      }
    }
    
    @Override
    public Object getCellEditorValue()
    {
      return component.getText();
    }

    @Override
    public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row)
    {
      // Called each time editing starts, so node and oldName always describe the current edit.
      node = (TemplateResourceNode) value;
      oldName = node.getResource().getID();
      component.setText(node.getResource().getID());
      component.setColumns(15);
      return component;
    }

    public NodeNameEditor(ResourcesTree tree, DefaultTreeCellRenderer renderer)
    {
      super(tree, renderer);
      rTree = tree;
      InputMap im = component.getInputMap();
      ActionMap am = component.getActionMap();
      // Enter, bound on key release, stops editing, which fires editingStopped and so
      // renameResource.
      am.put("stopEditing", new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          stopCellEditing();
        }
      });
      im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true), "stopEditing");
    } 

    @Override
    public void cancelCellEditing()
    {
      // The old ID is put back on the node before the model is told the node changed, so the tree
      // repaints with the original name.
      node.setID(this.oldName);
      super.cancelCellEditing();
      rTree.getTreeModel().nodeChanged(node);
    }

    public TemplateResourceNode getNode()
    {
      return this.node;
    }

  }
  
  private class ResourceNodeRenderer extends DefaultTreeCellRenderer
  {

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
      // The base call sets default text, colours and icon for this row, including resetting the
      // foreground, so the grey set below affects only this cell.
      super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
      
      if (value instanceof TemplateResourceNode)
      {
        TemplateResourceNode node = (TemplateResourceNode) value;
        setToolTipText(node.getResource().getID());
        // Root and container nodes get fixed icons. Leaf nodes get the bound icon only when at
        // least one binding of the widget refers to the component's name. A missing context or a
        // binding syntax error (logged) counts as unbound.
        if (node.isRoot())
          setIcon(new ImageIcon(ResourceManager.getImageIcon("gb_rt_root").getImage()));
        else if (node.getAllowsChildren())
          setIcon(new ImageIcon(ResourceManager.getImageIcon("gb_rt_container").getImage()));
        else
        {
          WComponentContext el = ((ResourcesTree) tree).getGuiBuilder().getViewer().getComponentContextByName(node.getResource().getID());
          
          List<ExtendedBinding> componentBindings = null;
          if (el != null)
          {
            WAbstractComponent component = (WAbstractComponent) el.getComponent();
            try
            {
              componentBindings = WBindingUtils.getBindingsRelatedToComponent(el.getWidget().getBindings(), component.getName());
            }
            catch (SyntaxErrorException ex)
            {
              Log.GUIBUILDER.warn(ex.getMessage(), ex);
            }
          }
          
          if (componentBindings == null || componentBindings.isEmpty())
            setIcon(new ImageIcon(ResourceManager.getImageIcon("gb_rt_component").getImage()));
          else
            setIcon(new ImageIcon(ResourceManager.getImageIcon("vs_bound").getImage()));
        }
        // The button-groups node shows a localised label. Other nodes show the component
        // description or, failing that, the resource ID, followed by the node's name note, and
        // invisible components are drawn grey.
        if (node.getKey().equals("buttonGroups"))
          setText(Pres.get().getString("gbButtonGroups"));
        else
        {
          WComponentContext el = ((ResourcesTree) tree).getGuiBuilder().getViewer().getComponentContextByName(node.getResource().getID());
          String title = null;
          if (el != null)
          {
            title = el.getDescription();
            if (el.getComponent() instanceof WAbstractComponent)
            {
              WAbstractComponent component = (WAbstractComponent) el.getComponent();
              if (!component.isVisible())
                setForeground(Color.gray);
            }
          }
          if (title == null)
            title = node.getResource().getID();
          setText(title + " " + node.getComponentNameNote());
        }
      }
      return this;
    }
  }

  /**
   * Replaces the whole tree selection with the node for this resource's ID and scrolls to it; an
   * ID not found in the model is ignored.
   */
  public void setSelectedResource(TemplateResource resource)
  {
    // Reset selections
    TemplateResourceNode node = treeModel.searchNodeByResource(null, resource.getID());
    if (node != null)
    {
      TreePath path = new TreePath(treeModel.getPathToRoot(node));
      setSelectionPath(path);
      scrollPathToVisible(path);
    }
  }
  
  /**
   * Removes only this resource's path and leaves any other selected paths.
   */
  public void removeSelectedResource(TemplateResource resource)
  {
    TemplateResourceNode node = treeModel.searchNodeByResource(null, resource.getID());
    if (node != null)
    {
      TreePath path = new TreePath(treeModel.getPathToRoot(node));
      removeSelectionPath(path);
    }
  }
  
  /**
   * Extends the current selection with this resource without scrolling; unknown IDs are ignored.
   */
  public void addSelectedResource(TemplateResource resource)
  {
    // Add selection to tree
    TemplateResourceNode node = treeModel.searchNodeByResource(null, resource.getID());
    if (node != null)
    {
      TreePath path = new TreePath(treeModel.getPathToRoot(node));
      addSelectionPath(path);
    }
  }
  
  /**
   * An invalid ID shows the notice dialog and leaves the model untouched. A valid ID is renamed on
   * the node being edited and then selected in the builder. An IllegalArgumentException from the
   * model is shown to the user as an error.
   */
  private void renameResource(String name)
  {
    if (WidgetConstants.hasInvalidResourceID(name))
    {
      JOptionPane.showMessageDialog(
              this,             
              new JLabel(INCORRECT_RESOURCE_NAME_NOTICE),
              Cres.get().getString("notice"),
              JOptionPane.ERROR_MESSAGE);
      return;
    }

    try
    {
      getTreeModel().renameResource(cellEditor.getNode(), name);
      getGuiBuilder().setSelectedResourceID(name, true, true);
    }
    catch (IllegalArgumentException ex)
    {
      getGuiBuilder().showErrorToClient(null, Cres.get().getString("notice"), ex);
    }
    
  }
}
