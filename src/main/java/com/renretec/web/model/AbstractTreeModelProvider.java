/*
 * Base for the classes that feed a WebTree. Subclasses give the start context, the tree's title
 * and icon, the children of each node, and how each node is set up. When data changes, they call
 * fireNodeChanged or fireStructureChanged with the node's path. The listeners, usually WebTree
 * instances that register themselves, then set up that node again or make its children again the
 * next time they are asked.
 */
package com.renretec.web.model;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.component.entityselector.EntitySelectorHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

/**
 * Supplies a web desktop tree: the user objects of a node's children, the setup of each node, the
 * tree's title and icon; it tells its listeners when a node or the structure below it changed.
 */
public abstract class AbstractTreeModelProvider {

  /**
   * Copy-on-write because notices may be fired from other threads while a WebTree registers
   * itself.
   */
  private final List<TreeModelListener> listeners = new CopyOnWriteArrayList<TreeModelListener>();

  /**
   * Gives nodeCreator the user object of each child of the node whose user object path is given.
   */
  public abstract void createChildren(List path, EntitySelectorHelper.NodeCreator nodeCreator);

  /**
   * The context the tree starts from, or null for the root.
   */
  public abstract Context getDefaultContext();

  /**
   * Sets up what the node shows and offers.
   */
  public abstract void setupNode(TreeNode node);

  public abstract String getTitle();

  /**
   * Path of the tree's icon.
   */
  public abstract String getIcon();

  public void addTreeModelListener(TreeModelListener listener) {
    listeners.add(listener);
  }

  /**
   * The children of the node at the end of the path changed.
   */
  public void fireStructureChanged(TreeNode[] path) {
    for (TreeModelListener listener : listeners) {
      // Each listener gets its own event with this provider as source and the path as given;
      // WebTree reads only its last element.
      listener.treeStructureChanged(new TreeModelEvent(this, path));
    }
  }

  /**
   * The node at the end of the path changed.
   */
  public void fireNodeChanged(TreeNode[] path) {
    for (TreeModelListener listener : listeners) {
      // The same node path as fireStructureChanged, but listeners set up only that node again and
      // keep its children.
      listener.treeNodesChanged(new TreeModelEvent(this, path));
    }
  }
}
