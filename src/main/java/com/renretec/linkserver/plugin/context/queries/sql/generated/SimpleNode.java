/*
 * Mutable syntax-tree node filled in by the parser. jjtAddChild links parent and child both ways.
 * The first and last tokens are set when the parser opens and closes the node. findAll walks the
 * subtree depth-first to gather nodes of one kind.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the syntax tree; its id is one of {@link SqlParserTreeConstants} and it spans the tokens from first to
 * last.
 */
public class SimpleNode implements SqlParserTreeConstants
{
  private final int id;
  private SimpleNode parent;
  private final List<SimpleNode> children = new ArrayList<SimpleNode>();
  private Token firstToken;
  private Token lastToken;

  public SimpleNode(int id)
  {
    this.id = id;
  }

  public int getId()
  {
    return id;
  }

  public SimpleNode jjtGetParent()
  {
    return parent;
  }

  public void jjtAddChild(SimpleNode child)
  {
    // Setting the parent here keeps jjtGetParent consistent with no separate call; a child added
    // to two nodes keeps only the last parent but stays in both child lists.
    child.parent = this;
    children.add(child);
  }

  public int jjtGetNumChildren()
  {
    return children.size();
  }

  public SimpleNode jjtGetChild(int i)
  {
    return children.get(i);
  }

  public Token getFirstToken()
  {
    return firstToken;
  }

  public void setFirstToken(Token firstToken)
  {
    this.firstToken = firstToken;
  }

  public Token getLastToken()
  {
    return lastToken;
  }

  public void setLastToken(Token lastToken)
  {
    this.lastToken = lastToken;
  }

  /**
   * Descendants (this node included) with the given id, in document order.
   */
  public List<SimpleNode> findAll(int nodeId)
  {
    List<SimpleNode> res = new ArrayList<SimpleNode>();
    collect(nodeId, res);
    return res;
  }

  private void collect(int nodeId, List<SimpleNode> res)
  {
    // Pre-order: a node is added before its children, so an outer match precedes any match nested
    // inside it.
    if (id == nodeId)
      res.add(this);
    for (SimpleNode child : children)
      child.collect(nodeId, res);
  }

  @Override
  public String toString()
  {
    // Relies on id being a valid index into jjtNodeName.
    return jjtNodeName[id];
  }
}
