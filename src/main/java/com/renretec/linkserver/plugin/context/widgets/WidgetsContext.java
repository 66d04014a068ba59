/*
 * Holds one user's widgets as editable children. It offers a create action and grouping, and
 * buildChild makes every child a WidgetContext of the stored user, with Widget.FORMAT as its
 * properties format.
 */
package com.renretec.linkserver.plugin.context.widgets;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.user.UserContext;

/**
 * A user's widgets: each child is a WidgetContext.
 */
public class WidgetsContext extends EditableChildrenContext
{
  public static final String CTX_WIDGETS = "widgets";
  
  private final UserContext userContext;
  
  public WidgetsContext(UserContext userContext)
  {
    super(CTX_WIDGETS, Lres.get().getString("widget"), WidgetContext.class, Widget.FORMAT);
    this.userContext = userContext;
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    setDescription(Lres.get().getString("widgets"));
    
    addCreateAction(true);
    allowGrouping(Lres.get().getString("widgetGroups"));
    setIconId("st_widgets");
  }
  
  @Override
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type) throws ContextException
  {
    // readOnly and type are ignored; every child gets the user context passed to the constructor.
    return new WidgetContext(userContext, cname);
  }
}
