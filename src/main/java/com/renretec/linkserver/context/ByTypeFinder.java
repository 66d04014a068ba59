/*
 * Collects every context under a root whose type equals the requested type, by walking the tree as
 * a visitor; the result keeps visit order and holds no duplicates.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.DefaultContextVisitor;

import java.util.LinkedHashSet;
import java.util.Set;

public class ByTypeFinder extends DefaultContextVisitor
{
  private String type;
  private final Set<Context> found = new LinkedHashSet<Context>();

  public Set<Context> find(Context root, String type)
  {
    // The type is kept in a field for visit to read, and found is never cleared, so repeated find
    // calls on one instance return a single growing set.
    this.type = type;
    
    try
    {
      root.accept(this);
      return found;
    }
    catch (ContextException ex)
    {
      // Visiting errors are rethrown unchecked, so find declares no checked exception.
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }

  public void visit(Context context) throws ContextException
  {
    if (type.equals(context.getType()))
    {
      found.add(context);
    }
  }
}
