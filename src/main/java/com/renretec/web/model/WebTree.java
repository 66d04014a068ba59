/*
 * Keeps the nodes one desktop page shows from a tree model provider, between requests. Children
 * are made lazily: getChildren asks the provider the first time a node is opened. The provider's
 * change notices only mark nodes. Marked nodes are set up again, or get their children made again,
 * the next time getRoot or getChildren reaches them. toggle walks a user object path from the root
 * to switch one node between expanded and collapsed. The page methods are synchronized on the
 * tree, while the notices only write to the concurrent sets.
 */
package com.renretec.web.model;

import com.renretec.aggregate.common.context.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

/**
 * The tree a desktop page shows from a tree model provider. Nodes are kept between requests: the
 * children of a node are made and set up by the provider when they are first asked for, and the
 * provider's notices of change mark a node to be set up again, or its children to be made again.
 */
public class WebTree implements TreeModelListener {

  private final AbstractTreeModelProvider provider;
  private final TreeNode root;
  /**
   * Keyed by node identity, the same as TreeNode's inherited equals, so two nodes with equal user
   * objects keep separate children.
   */
  private final Map<TreeNode, List<TreeNode>> children = new IdentityHashMap<TreeNode, List<TreeNode>>();
  // Filled by the provider's notices, which may come from other threads than the page's, without
  // waiting for the tree; applied when the page next asks for nodes.
  private final Set<TreeNode> changed = Collections.newSetFromMap(new ConcurrentHashMap<TreeNode, Boolean>());
  /**
   * Marks nodes whose children lists must be dropped and made again when next asked for.
   */
  private final Set<TreeNode> structureChanged = Collections.newSetFromMap(new ConcurrentHashMap<TreeNode, Boolean>());

  /**
   * The root shows the provider's default context, or the root context when it has none.
   */
  public WebTree(AbstractTreeModelProvider provider) {
    this.provider = provider;
    Context defaultContext = provider.getDefaultContext();
    // The root's user object is a context path, or an empty string; toggle requires the first
    // element of a path to equal it.
    root = new TreeNode(null, defaultContext != null ? defaultContext.getPath() : "");
    // Registers before the first setup, so a notice fired from then on is not missed.
    provider.addTreeModelListener(this);
    provider.setupNode(root);
  }

  public AbstractTreeModelProvider getProvider() {
    return provider;
  }

  public synchronized TreeNode getRoot() {
    return update(root);
  }

  /**
   * The children of the node, made on first request.
   */
  public synchronized List<TreeNode> getChildren(final TreeNode node) {
    // A pending structure change drops the cached list, so the provider is asked again below.
    if (structureChanged.remove(node)) {
      children.remove(node);
    }
    List<TreeNode> list = children.get(node);
    if (list == null) {
      final List<TreeNode> created = new ArrayList<TreeNode>();
      // The provider calls this back once per child; each child is set up as it is made, and the
      // list keeps the provider's order.
      provider.createChildren(Arrays.asList(node.getUserObjectPath()), userObject -> {
        TreeNode child = new TreeNode(node, userObject);
        provider.setupNode(child);
        created.add(child);
        return child;
      });
      // Cached even when empty, so a node without children is not asked for again until a
      // structure change marks it.
      children.put(node, created);
      list = created;
    }
    // Cached children may be marked changed since the last request; update sets them up again
    // before the page sees them.
    for (TreeNode child : list) {
      update(child);
    }
    return list;
  }

  /**
   * Expands a collapsed node or collapses an expanded one; the node is given by the user objects of
   * the path from the root down to it, as made by getUserObjectPath. An unknown path is ignored.
   */
  public synchronized void toggle(List<?> userObjectPath) {
    // An empty path or a different root returns without change; for example, with a root of "" a
    // path starting "users" is ignored.
    if (userObjectPath.isEmpty() || !root.getUserObject().equals(userObjectPath.get(0))) {
      return;
    }
    TreeNode node = root;
    // Each later element picks the first child whose user object equals it; getChildren makes
    // children on the way when they are not yet made.
    for (Object userObject : userObjectPath.subList(1, userObjectPath.size())) {
      TreeNode next = null;
      for (TreeNode child : getChildren(node)) {
        if (child.getUserObject().equals(userObject)) {
          next = child;
          break;
        }
      }
      if (next == null) {
        return;
      }
      node = next;
    }
    node.setExpanded(!node.isExpanded());
  }

  private TreeNode update(TreeNode node) {
    // Removing the mark and testing it in one step means a node is set up again once per notice,
    // however often it is asked for.
    if (changed.remove(node)) {
      provider.setupNode(node);
    }
    return node;
  }

  private TreeNode getLast(TreeModelEvent event) {
    Object[] path = event.getPath();
    // The node named by an event is the last entry of its path; an empty or null path names no
    // node and is ignored.
    return path != null && path.length > 0 ? (TreeNode) path[path.length - 1] : null;
  }

  @Override
  public void treeNodesChanged(TreeModelEvent event) {
    TreeNode node = getLast(event);
    if (node != null) {
      changed.add(node);
    }
  }

  @Override
  public void treeStructureChanged(TreeModelEvent event) {
    TreeNode node = getLast(event);
    if (node != null) {
      // The node itself is also marked changed, so it is set up again as well as getting new
      // children.
      structureChanged.add(node);
      changed.add(node);
    }
  }

  @Override
  public void treeNodesInserted(TreeModelEvent event) {
    // Insertions and removals are handled as a structure change of the node at the end of the
    // event path, so its children are made again as a whole.
    treeStructureChanged(event);
  }

  @Override
  public void treeNodesRemoved(TreeModelEvent event) {
    treeStructureChanged(event);
  }
}
