/*
 * Builds the popup menu for a set of selected resource tree nodes and shows only the entries that
 * every node contributes. All nodes write into one name-keyed map: the button-groups node adds its
 * own item, and every other node lets its component renderer build items (a context renderer for
 * headless components). Each contribution touches an item's counter, and composePopupMenu keeps
 * only the items whose counter equals the node count, sorted, with their separators and collected
 * listeners.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.guibuilder.TemplateResourcesTreeModel.TemplateResourceNode;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class TemplateComponentMenuHelper
{
  public final static int SINGLE_SELECTION_KIND = 1;
  public final static int ALL_TOGETHER_KIND = 2;
  public final static int FIRST_OF_ALL_INDEX = 1000;
  
  public static JPopupMenu getPopupMenu(final Set<TemplateResourceNode> nodes, final GUIBuilder guiBuilder, final Point point)
  {
    // The first node iterated creates the items; later nodes can only add to them, so the set's
    // iteration order decides which node that is.
    boolean first = true;
    Map<String, CommonMenuItem> itemsMap = new LinkedHashMap<String, CommonMenuItem>();
    for (TemplateResourceNode node : nodes)
    {
      if (node.getKey().equals("buttonGroups"))
      {
        createCommonPopupMenuItem(itemsMap, first, SINGLE_SELECTION_KIND, Pres.get().getString("gbAddButtonGroup"), new ActionListener()
        {
          @Override
          public void actionPerformed(ActionEvent e)
          {
            // The new button group gets a default ID derived from the resources already in the
            // data model.
            String bgID = GUIEngineUtilities.getDefaultResourceID("buttonGroup", guiBuilder.getDataModel().getResources());
            guiBuilder.getWidget().addButtonGroup(bgID);
          }
        }, FIRST_OF_ALL_INDEX);
      }
      else
      {
        WComponentContext componentContext = guiBuilder.getViewer().
                getComponentContextByName(node.getResource().getID());
        AbstractEditorRenderer componentRenderer = componentContext.getComponent().isHeadless() ? guiBuilder.getViewer().
                createComponentContextRenderer(componentContext) :
                guiBuilder.getComponentRenderer(node.getResource().getID());
        componentRenderer.buildContextMenu(itemsMap, first, point);
      }

      if (first)
      {
        first = false;
      }
    }
    
    return composePopupMenu(itemsMap, nodes.size());
  }
  
  /**
   * A new item is created only for the first node. A later node reaches an existing item only for
   * kinds other than SINGLE_SELECTION_KIND, so a single-selection item is touched once and drops
   * out whenever several nodes are selected. For ALL_TOGETHER_KIND, later nodes touch the item but
   * add no listener, so only the first node's action is attached.
   */
  private static CommonMenuItem createCommonPopupMenuItem(final Map<String, CommonMenuItem> itemsMap, final boolean first,
          final int kind, final String name, final ActionListener listener, final int index)
  {
    CommonMenuItem item = null;
    if (!first)
    {
      if (kind != SINGLE_SELECTION_KIND)
      {
        item = itemsMap.get(name);
      }
    }
    else
    {
      item = new CommonMenuItem(kind, name);
      item.setIndex(index);
    }
    if (item != null)
    {
      itemsMap.put(name, item);
      if (!(kind == ALL_TOGETHER_KIND && !first))
      {
        item.addActionListener(listener);
      }
      item.touch();
    }
    return item;
  }
  
  private static JPopupMenu composePopupMenu(Map<String, CommonMenuItem> itemsMap, int neededCount)
  {
    JPopupMenu menu = new JPopupMenu();
    List<CommonMenuItem> items = new LinkedList<CommonMenuItem>(itemsMap.values());
    Collections.sort(items);
    for (CommonMenuItem cItem : items)
    {
      // With 3 selected nodes, an item contributed by only two of them has counter 2 and is left
      // out.
      if (cItem.getCounter() == neededCount)
      {                
        JMenuItem item;
        if (cItem.isSubMenu())
        {
          item = cItem.getSubMenu();
        }
        else
        {
          item = new JMenuItem(cItem.getName());
        }
        
        if (cItem.isSeparatorNeeded())
        {
          menu.addSeparator();
        }

        for (ActionListener listener : cItem.getListeners())
        {
          item.addActionListener(listener);
        }
        menu.add(item);
      }
    }
    return menu;
  }
}
