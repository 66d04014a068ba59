/*
 * Container side of event filters: EditableChildrenContext creates children through buildChild,
 * and the child format it receives is the same EventFilterContext.FORMAT that holds each filter's
 * info.
 */
package com.renretec.linkserver.plugin.context.filters;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;

/**
 * A user's event filters: each child is an EventFilterContext.
 */
public class EventFiltersContext extends EditableChildrenContext
{
  public static final String CTX_FILTERS = "filters";
  
  public EventFiltersContext()
  {
    super(CTX_FILTERS, Lres.get().getString("eventFilter"), EventFilterContext.class, EventFilterContext.FORMAT);
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    setDescription(Lres.get().getString("eventFilters"));
    
    addCreateAction(true);
    allowGrouping(Lres.get().getString("eventFilterGroups"));
    setIconId("st_event_filters");
  }
  
  @Override
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type) throws ContextException
  {
    // Every child is an EventFilterContext named cname, whatever readOnly and type are.
    return new EventFilterContext(cname);
  }
}
