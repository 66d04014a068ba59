/*
 * Swing tree node base that pairs a node with a lazily built expression Reference and a default
 * context that can be swapped later. Subclasses decide how the reference, the node's context and
 * its context name are derived. getContextTypeParameter reads the cached reference to decide
 * whether to report the node context's type.
 */
package com.renretec.aggregate.component.entityselector;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.expression.Reference;

import javax.swing.tree.DefaultMutableTreeNode;

public abstract class AbstractEntityNode extends DefaultMutableTreeNode
{
  private Reference reference;
  private Context defaultContext;

  public AbstractEntityNode(Object userObject, boolean allowsChildren, Context defaultContext)
  {
    super(userObject, allowsChildren);
    this.defaultContext = defaultContext;
  }

  public abstract Reference createReference();

  /**
   * The reference is built on the first call and then cached. Neither setDefaultContext nor tree
   * changes clear it, so later calls return the first result.
   */
  public Reference getReference()
  {
    if (reference == null)
    {
      reference = createReference();
    }
    return reference;
  }

  public abstract Context getNodeContext();
  public Context getDefaultContext()
  {
    return defaultContext;
  }

  public void setDefaultContext(Context defaultContext)
  {
    this.defaultContext = defaultContext;
  }

  public abstract String getContextName();

  /**
   * Returns null when the reference's context is a mask, as judged by ContextUtils.isMask, or when
   * the subclass reports no node context.
   */
  public String getContextTypeParameter()
  {
    Reference ref = getReference();

    if (ContextUtils.isMask(ref.getContext()))
    {
      return null;
    }

    Context ctx = getNodeContext();

    return ctx != null ? ctx.getType() : null;
  }
}
