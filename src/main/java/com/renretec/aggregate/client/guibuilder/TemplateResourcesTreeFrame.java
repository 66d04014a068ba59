/*
 * Window that shows the template resource tree beneath a quick filter field. The field wraps the
 * tree's own model and the tree displays the field's filtered model, so nodes hidden by the filter
 * are absent from getDisplayTreeModel. resetTreeFilter searches that display model depth-first and
 * clears the filter text when a node selected outside the tree is hidden.
 */
package com.renretec.aggregate.client.guibuilder;

import com.jidesoft.tree.QuickTreeFilterField;
import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.InternalFrame;
import com.renretec.aggregate.client.guibuilder.TemplateResourcesTreeModel.TemplateResourceNode;
import com.renretec.aggregate.common.util.WindowLocation;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.tree.TreeModel;

public class TemplateResourcesTreeFrame extends InternalFrame
{
  private final ResourcesTree resTree;
  private final QuickTreeFilterField quickTreeFilterField;

  public TemplateResourcesTreeFrame(GUIBuilder guiBuilder, final WindowLocation location)
  {
    super("resources", Pres.get().getString("gbResources"), location, null, false, false,
            "cl_gui_builder_resources_window");

    this.resTree = new ResourcesTree(guiBuilder);
    quickTreeFilterField = new QuickTreeFilterField(resTree.getTreeModel());
    // Children of matching nodes stay visible, not only the matches themselves.
    quickTreeFilterField.setKeepAllChildren(true);
    quickTreeFilterField.setTree(resTree);

    // Must follow the filter setup, because the tree then shows the filtered model instead of its
    // own.
    resTree.setModel(quickTreeFilterField.getDisplayTreeModel());
    resTree.setTransferHandler(new ResourcesTreeTransferHandler(guiBuilder));

    initView();
  }
  
  private void initView()
  {
    JScrollPane scroll = new JScrollPane(resTree);
    this.add(quickTreeFilterField, BorderLayout.NORTH);
    this.add(scroll, BorderLayout.CENTER);
  }

  public ResourcesTree getResTree()
  {
    return resTree;
  }

  public boolean contains(TreeModel model, final TemplateResourceNode find)
   {
     return contains(model, (TemplateResourceNode) model.getRoot(), find);
   }

   /**
    * Depth-first search by equals; when the node is absent, every displayed node is visited.
    */
   private boolean contains(TreeModel model, final TemplateResourceNode parent, final TemplateResourceNode find)
   {
     if (parent.equals(find)) return true;

     for (int index = 0; index < model.getChildCount(parent); index++)
     {
       if (contains(model, (TemplateResourceNode) model.getChild(parent, index), find)) return true;
     }

      return false;
    }

   public void resetTreeFilter(final TemplateResourceNode node, boolean initiatedFromTree)
   {
     boolean bContains = contains(quickTreeFilterField.getDisplayTreeModel(),node);
     
     // Selections made in the tree itself leave the filter alone; for other selections, the empty
     // search text lets the hidden node be shown.
     if (!bContains && !initiatedFromTree)
     {
       quickTreeFilterField.setSearchingText("");
     }
   }
}
