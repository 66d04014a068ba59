/*
 * Aggregation context whose visible children start with extra contexts. First come the listed
 * paths resolved from the root, then the groups context found next to the container, then what
 * AggregationContext itself lists.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.server.ServerContext;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class StandardAggregationContext<C extends ServerContext> extends AggregationContext<C>
{
  private final List<String> additionalChildren;
  
  public StandardAggregationContext(String name, String description, String containerPattern, String iconId, String helpId, String... additionalChildren)
  {
    super(name, description, containerPattern, iconId, helpId);
    
    // Copied into a LinkedList because Arrays.asList is fixed-size and addAdditionalChild appends
    // to the list.
    this.additionalChildren = new LinkedList<String>(Arrays.asList(additionalChildren));
  }

  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    // Set after the base setup, so this context reports the same type as a plain
    // AggregationContext.
    setType(ContextUtils.getTypeForClass(AggregationContext.class));
  }
  
  public void addAdditionalChild(String path)
  {
    additionalChildren.add(path);
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public List<C> getVisibleChildren(CallerController caller)
  {
    List<C> children = new LinkedList<C>();
    
    // Additional paths are resolved from the root for each call; paths that resolve to null are
    // skipped.
    for (String additionalChildPath : additionalChildren)
    {
      C additionalChild = (C) ((ServerContext)getRoot()).get(additionalChildPath, caller);
      if (additionalChild != null)
        children.add(additionalChild);
    }
    
    Context container = getContainer(caller);
    // The groups context is looked up among the container parent's children, named via
    // groupsContextName from this context's name; without a container or parent it is left out.
    if (container != null && container.getParent() != null)
    {
      C groups = (C) container.getParent().getChild(ContextUtils.groupsContextName(getName()), caller);
      if (groups != null)
        children.add(groups);
    }
    
    // Base-class children come last, after the additional children and the groups context.
    children.addAll(super.getVisibleChildren(caller));
    
    return children;
  }
}
