/*
 * Serves as the per-user container of reports, whose children are ReportContext instances
 * described by the shared Report format. setupMyself adds a create action, grouping and an icon,
 * and buildChild makes each new child.
 */
package com.renretec.linkserver.plugin.context.reports;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;

/**
 * A user's reports: each child is a ReportContext.
 */
public class ReportsContext extends EditableChildrenContext
{
  public static final String CTX_REPORTS = "reports";
  
  public ReportsContext()
  {
    // Passes the container name, the label for one child, the child class and the format new
    // children are edited with.
    super(CTX_REPORTS, Lres.get().getString("report"), ReportContext.class, Report.FORMAT);
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    setDescription(Lres.get().getString("reports"));
    
    addCreateAction(true);
    allowGrouping(Lres.get().getString("reportGroups"));
    setIconId("st_reports");
  }
  
  @Override
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type) throws ContextException
  {
    // readOnly and type are ignored; every child is a ReportContext with the given name.
    return new ReportContext(cname);
  }
}
