/*
 * Common base of the IP SLA dashboards. buildContext creates the dashboard from createDashboard
 * through the dashboard manager, then lets the subclass call add for each element. add builds the
 * element at a column and size and attaches it. Subclasses override createDashboard to change
 * title or type, and must implement addElements.
 */
package com.renretec.linkserver.plugin.context.ipsla.dashboards;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.GroupedResourceBuilder;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.plugin.context.dashboards.Dashboard;
import com.renretec.linkserver.plugin.context.dashboards.DashboardContext;
import com.renretec.linkserver.plugin.context.dashboards.DashboardElement;
import com.renretec.linkserver.plugin.context.dashboards.DashboardElementBuilder;
import com.renretec.linkserver.plugin.context.dashboards.DashboardManager;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaHelper;

import java.awt.Dimension;

/**
 * Base of the IP SLA dashboards: each user's dashboard of the given name, in the IP SLA group of the user's
 * dashboards, filled with its elements by addElements.
 */
public abstract class IpSlaDashboardBuilder extends GroupedResourceBuilder
{
  /**
   * Element sizes share a width of 600 and differ only in height: 200, 300 and 400.
   */
  protected static final Dimension SMALL = new Dimension(600, 200);
  protected static final Dimension MEDIUM = new Dimension(600, 300);
  protected static final Dimension LARGE = new Dimension(600, 400);
  
  public IpSlaDashboardBuilder(Group group, String name, String description)
  {
    this(group, name, description, IpSlaHelper.IP_SLA_CATEGORY, IpSlaHelper.IP_SLA_DESCRIPTION);
  }
  
  /**
   * A dashboard of another category (the VoIP dashboards are built the same way).
   */
  protected IpSlaDashboardBuilder(Group group, String name, String description, String category, String categoryDescription)
  {
    super(ContextUtils.dashboardsContextPath("%"), name, Cres.get().getString("dashboard"), category, categoryDescription, description, group, true);
  }
  
  /**
   * The dashboard before it is created: relative ones set their type and validity expression here.
   */
  protected Dashboard createDashboard()
  {
    Dashboard dashboard = new Dashboard(getName(), getDescription());
    dashboard.setTitle(getDescription());
    dashboard.setLayout(Dashboard.LAYOUT_DOCKABLE);
    // Two columns, matching the column indexes 0 and 1 that the subclasses pass to add.
    dashboard.setColumns(2);
    dashboard.setType(Dashboard.TYPE_ABSOLUTE);
    return dashboard;
  }
  
  protected abstract void addElements(String username, DashboardContext dashboardContext) throws ContextException;
  
  @Override
  public EditableChildContext buildContext(String username) throws ContextException
  {
    // The dashboard must exist before addElements runs, because every element is attached to the
    // context created here.
    DashboardContext dashboardContext = DashboardManager.get().create(username, createDashboard());
    addElements(username, dashboardContext);
    return dashboardContext;
  }
  
  protected void add(String username, DashboardContext dashboardContext, DashboardElementBuilder builder, int column, Dimension size) throws ContextException
  {
    DashboardElement element = builder.build(username, new WindowLocation(column, size));
    // A builder may return null; then nothing is attached and the dashboard is built without that
    // element.
    if (element != null)
    {
      DashboardManager.get().addElement(dashboardContext, element);
    }
  }
}
