/*
 * Stores one node of a WebTree. It keeps a fixed parent and user object, which together give the
 * node's path from the root. It also holds the setup a tree model provider writes into it and the
 * page reads back: text, tooltip, icons, leaf, expanded and selectable flags, a default action and
 * a context menu. Apart from the parent and user object, every field can change as the provider
 * sets the node up again.
 */
package com.renretec.web.model;

import com.renretec.web.controller.GenericToolbarAction;

import java.util.LinkedList;

/**
 * A node of a web desktop tree: a user object under a parent node, with what the page shows for
 * it (text, tooltip, icons, leaf and expanded state), whether it can be selected, and its default
 * action and context menu.
 */
public class TreeNode {

  /**
   * Both are final, so a node never moves in the tree; a changed structure makes new nodes
   * instead.
   */
  private final TreeNode parent;
  private final Object userObject;

  private String text;
  private String tooltip;
  private String branchContractedIcon;
  private String branchExpandedIcon;
  private String leafIcon;
  /**
   * The flags start false: a new node is a branch, collapsed and not selectable until setupNode
   * says otherwise.
   */
  private boolean leaf;
  private boolean expanded;
  private boolean selectable;
  private GenericToolbarAction defaultAction;
  private ActionMenu contextMenu;

  /**
   * @param parent the parent node, null for a root
   */
  public TreeNode(TreeNode parent, Object userObject) {
    this.parent = parent;
    this.userObject = userObject;
  }

  public TreeNode getParent() {
    return parent;
  }

  public Object getUserObject() {
    return userObject;
  }

  /**
   * The nodes from the root down to this one.
   */
  public TreeNode[] getPath() {
    // The walk goes up from this node, and addFirst puts each parent in front. For a node B under
    // A under root R, the result is [R, A, B].
    LinkedList<TreeNode> path = new LinkedList<TreeNode>();
    for (TreeNode node = this; node != null; node = node.parent) {
      path.addFirst(node);
    }
    // A root alone gives an array of length 1.
    return path.toArray(new TreeNode[path.size()]);
  }

  /**
   * The user objects of the nodes from the root down to this one.
   */
  public Object[] getUserObjectPath() {
    // WebTree passes this path to the provider when making children, and toggle expects the same
    // form of path back from the page.
    TreeNode[] path = getPath();
    Object[] objects = new Object[path.length];
    for (int i = 0; i < path.length; i++) {
      objects[i] = path[i].userObject;
    }
    return objects;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public String getTooltip() {
    return tooltip;
  }

  public void setTooltip(String tooltip) {
    this.tooltip = tooltip;
  }

  public String getBranchContractedIcon() {
    return branchContractedIcon;
  }

  public void setBranchContractedIcon(String branchContractedIcon) {
    this.branchContractedIcon = branchContractedIcon;
  }

  public String getBranchExpandedIcon() {
    return branchExpandedIcon;
  }

  public void setBranchExpandedIcon(String branchExpandedIcon) {
    this.branchExpandedIcon = branchExpandedIcon;
  }

  public String getLeafIcon() {
    return leafIcon;
  }

  public void setLeafIcon(String leafIcon) {
    this.leafIcon = leafIcon;
  }

  public boolean isLeaf() {
    return leaf;
  }

  public void setLeaf(boolean leaf) {
    this.leaf = leaf;
  }

  public boolean isExpanded() {
    return expanded;
  }

  public void setExpanded(boolean expanded) {
    this.expanded = expanded;
  }

  public boolean isSelectable() {
    return selectable;
  }

  public void setSelectable(boolean selectable) {
    this.selectable = selectable;
  }

  public GenericToolbarAction getDefaultAction() {
    return defaultAction;
  }

  public void setDefaultAction(GenericToolbarAction defaultAction) {
    this.defaultAction = defaultAction;
  }

  public ActionMenu getContextMenu() {
    return contextMenu;
  }

  public void setContextMenu(ActionMenu contextMenu) {
    this.contextMenu = contextMenu;
  }

  @Override
  public String toString() {
    // Without text, the node falls back to its user object; "null" shows when both are null.
    return text != null ? text : String.valueOf(userObject);
  }
}
