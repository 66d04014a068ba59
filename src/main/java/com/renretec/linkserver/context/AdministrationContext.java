/*
 * Defines the server's "administration" context, which receives admin permissions and declares the
 * events for server log messages, user actions, received email and failover. The static block
 * builds the data formats of these events once, when the class loads, with field descriptions
 * drawn from localized resources. During setupMyself the context also installs a default
 * expression tracer created with itself and fires an informational "starting server" event.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.expression.util.ContextExpressionTracer;
import com.renretec.aggregate.common.expression.util.TracerManager;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.AdministrationContextConstants;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.event.EventHelper;

public class AdministrationContext extends BaseServerContext implements AdministrationContextConstants
{
  /**
   * Data format of action events; its fields are user, mode, context, name and description, added
   * in the static block.
   */
  private static final TableFormat EFT_ACTION = new TableFormat(1, 1);
  private static final TableFormat EFT_LOG;
  private static final TableFormat EFT_EMAIL;
  
  static
  {
    EFT_ACTION.addField("<user><S><F=N><D=" + Cres.get().getString("user") + ">");

    // The mode field offers a fixed set of integer choices, each labelled by a localized string;
    // the integers are the values that an action event stores.
    FieldFormat ff = FieldFormat.create("<mode><I><D=" + Cres.get().getString("mode") + ">");
    ff.addSelectionValue(0,   Cres.get().getString("normal"));
    ff.addSelectionValue(1,   Cres.get().getString("redirect"));
    ff.addSelectionValue(2,   Cres.get().getString("batch"));
    ff.addSelectionValue(3,   Cres.get().getString("test"));
    ff.addSelectionValue(4,   Cres.get().getString("headless"));
    ff.addSelectionValue(100, Cres.get().getString("alert"));
    ff.addSelectionValue(101, Cres.get().getString("scheduler"));
    EFT_ACTION.addField(ff);
    
    EFT_ACTION.addField("<context><S><D=" + Cres.get().getString("context") + "><E=" + "context" + ">");
    EFT_ACTION.addField("<name><S><F=N><D=" + Cres.get().getString("name") + ">");
    EFT_ACTION.addField("<description><S><F=N><D=" + Cres.get().getString("description") + ">");

    // Log events carry six string fields: category, level, message, cause, thread and location.
    EFT_LOG = new TableFormat(1, 1);
    
    EFT_LOG.addField("<category><S><D=" + Cres.get().getString("category") + ">");
    EFT_LOG.addField("<level><S><D=" + Cres.get().getString("level") + ">");
    EFT_LOG.addField("<message><S><D=" + Cres.get().getString("message") + ">");
    EFT_LOG.addField("<cause><S><F=N><D=" + Cres.get().getString("cause") + "><E=" + "textarea" + ">");
    EFT_LOG.addField("<thread><S><D=" + Cres.get().getString("thread") + ">");
    EFT_LOG.addField("<location><S><D=" + Cres.get().getString("location") + ">");
    
    EFT_EMAIL = new TableFormat(1, 1);
    
    EFT_EMAIL.addField("<sender><S><D=" + Cres.get().getString("sender") + ">");
    EFT_EMAIL.addField("<subject><S><D=" + Cres.get().getString("subject") + ">");
    EFT_EMAIL.addField("<text><S><D=" + Cres.get().getString("text") + "><E=" + "textarea" + ">");
  }

  public AdministrationContext()
  {
    super("administration");
    
    setIndex(-100);
  }
  
  @Override
  public void setupPermissions()
  {
    super.setupPermissions();
    // Called after the superclass setup, so the admin permission set is the last one assigned.
    setPermissions(ServerPermissionChecker.getAdminPermissions());
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    // Sets the process-wide default tracer through TracerManager; this runs again on every call to
    // setupMyself.
    TracerManager.setDefaultTracer(new ContextExpressionTracer(this, null));

    setDescription(Lsres.get().getString("conAdministration"));
    setIconId("st_administration");

    // The starting event fires before the log, action, email and failover definitions below are
    // added.
    EventHelper.fireInfoEvent(this, EventLevel.INFO, Lsres.get().getString("srvStartingServer"));
    
    EventDefinition ed = new EventDefinition("log", EFT_LOG, Lsres.get().getString("srvServerLogMessages"));
    ed.setExpirationPeriod(0L);
    addEventDefinition(ed);
    
    ed = new EventDefinition("action", EFT_ACTION, Cres.get().getString("action"));
    ed.setIconId("es_action");
    addEventDefinition(ed);
    
    // Email and failover events pass a "default" group argument; the log and action events use the
    // constructor without it.
    ed = new EventDefinition("email", EFT_EMAIL, Lsres.get().getString("srvEmailMessageReceived"), "default");
    ed.setIconId("evt_email");
    addEventDefinition(ed);
    
    // Failover events carry no data fields.
    ed = new EventDefinition("failover", TableFormat.EMPTY_FORMAT, Lsres.get().getString("alFailover"), "default");
    addEventDefinition(ed);
  }
}
