/*
 * Base for a server context that lives as one editable child under a parent container. setupMyself
 * registers an optional make-copy action, a status view and a hidden statistics action. Subclasses
 * can call helpers to add the childInfo properties variable and the configure and delete actions.
 * Writing childInfo with a new name first checks for a sibling with that name, stores the value,
 * refreshes the description from the stored record and then renames through move, which also
 * updates the parent's childList. Status changes and every variable update are fed to the context
 * statistics, which are saved again when their storage format changes or the context moves.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ActionUtils;
import com.renretec.aggregate.common.action.KeyStroke;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableData;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.User;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.EditableChildContextConstants;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.linkserver.action.ServerAction;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.action.common.EditPropertiesAction;
import com.renretec.linkserver.device.DeviceHelper;
import com.renretec.linkserver.device.ViewStatisticsAction;
import com.renretec.linkserver.spc.ContextStatistics;
import com.renretec.linkserver.user.UserContext;

import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.Date;

public abstract class EditableChildContext<C extends ServerContext> extends BaseServerContext<C> implements EditableChildContextConstants {
  /**
   * Fixed at construction; decides whether setupMyself adds the makeCopy action.
   */
  private final boolean allowMakeCopy;

  public EditableChildContext(String name, boolean allowMakeCopy) {
    super(name);

    this.allowMakeCopy = allowMakeCopy;
  }

  @Override
  public void setupMyself() throws ContextException {
    super.setupMyself();

    if (allowMakeCopy) {
      ServerActionDefinition makeCopy = new ServerActionDefinition("makeCopy", MakeCopyAction.class);
      makeCopy.setIcon("cm_make_copy");
      makeCopy.setDescription(Lsres.get().getString("ecMakeCopy"));
      // Index -200 here versus -100 for the status action sets their relative position among the
      // actions.
      makeCopy.setIndex(-200);
      makeCopy.setPermissions(ServerPermissionChecker.getManagerPermissions());
      addActionDefinition(makeCopy);
    }

    // Adds nothing when no object name is available, for example when the parent is not an
    // EditableChildrenContext.
    addStatusAction();

    ServerActionDefinition ac = new ServerActionDefinition("viewStatistics", ViewStatisticsAction.class);
    ac.setHidden(true);
    ac.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(ac);
  }

  @Override
  protected void enableContextStatistics(String group, TableFormat statisticsPropertiesFormat) throws ContextException {
    // Adds two variables: a writable statisticsProperties in the caller's group, whose single
    // accessors object serves as both getter and setter, and a statistics variable in the "status"
    // group that has only a getter.
    super.enableContextStatistics(group, statisticsPropertiesFormat);

    VariableDefinition vd = new VariableDefinition("statisticsProperties", statisticsPropertiesFormat, true, true,
        Lsres.get().getString("spcStatisticsProperties"), group);
    vd.setIconId("var_statistics");
    vd.setHelpId("ls_devices_statistics");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());

    DeviceHelper.StatisticsPropertiesAccessors accessors = new DeviceHelper.StatisticsPropertiesAccessors();

    vd.setGetter(accessors);
    vd.setSetter(accessors);
    addVariableDefinition(vd);

    vd = new VariableDefinition("statistics", ContextStatistics.VFT_STATISTICS_RESULT, true, false, Lsres.get().getString("spcStatistics"), "status");
    vd.setIconId("var_statistics");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());

    vd.setGetter(new DeviceHelper.StatisticsResultGetter());
    addVariableDefinition(vd);
  }

  @Override
  public void setStatus(int status, String comment) {
    // setStatus declares no checked exception, so a ContextException from reading contextStatus or
    // updating statistics is rethrown wrapped in a ContextRuntimeException.
    super.setStatus(status, comment);

    try {
      DataTable contextStatus = getVariable("contextStatus", Server.getCallerController());
      updateStatistics("contextStatus", Server.getCallerController(), contextStatus, new Date());
    } catch (ContextException e) {
      throw new ContextRuntimeException(e.getMessage(), e);
    }
  }

  @Override
  protected void variableUpdated(VariableDefinition def, CallerController caller, DataTable value) throws ContextException {
    super.variableUpdated(def, caller, value);

    // Each variable update is recorded in the statistics with the current time as its timestamp.
    updateStatistics(def.getName(), caller, value, new Date());
  }

  @Override
  public void move(C newParent, String newName) throws ContextException {
    // Only renaming in place is allowed: the reference comparison rejects any other parent, and an
    // existing sibling with the new name is rejected before anything changes.
    if (newParent != getParent()) {
      throw new ContextException("Moving contexts between parents is not supported");
    }

    if (((ServerContext) getParent()).getChild(newName, getContextManager().getCallerController()) != null) {
      throw new ContextException(MessageFormat.format(Cres.get().getString("conChildExists"), newName, getPath()));
    }

    // Captured before super.move, because the parent's childList record still has to be found
    // under the old name afterwards.
    String oldName = getName();

    super.move(newParent, newName);

    if (!Util.equals(oldName, newName)) {
      // Keep the parent's child list in sync with the new name
      DataTable members = ((ServerContext) getParent()).getVariable("childList", getContextManager().getCallerController());
      // Relies on the parent's childList holding a record whose name is the old name.
      DataRecord rec = members.select("name", oldName);
      rec.setValue("name", newName);

      ((ServerContext) getParent()).setVariable("childList", getContextManager().getCallerController(), members);
    }
  }

  @Override
  protected void moveInternal(String oldPath, String oldName, String newPath, String newName) throws ContextException {
    super.moveInternal(oldPath, oldName, newPath, newName);

    // Runs after the base move, so the statistics are saved once the context has its new path and
    // name.
    saveStatistics();
  }

  private String fetchPersistentDescription() {
    try {
      // Returns null when there is no childInfo definition or when the current thread already
      // holds a read lock on its data, which avoids reading the variable from inside its own read.
      // Any other failure is rethrown as IllegalStateException.
      VariableDefinition vd = getVariableDefinition("childInfo");
      VariableData data = getVariableData("childInfo");

      if (vd == null || data.getReadWriteLock().getReadHoldCount() != 0) {
        return null;
      }

      return getPersistentDescription();
    } catch (Exception ex) {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }

  protected String getPersistentDescription() throws ContextException {
    DataRecord childInfo = getVariable("childInfo", getContextManager().getCallerController()).rec();
    String desc = childInfo.getString("description");
    String name = childInfo.getString("name");
    // Prefers the description and falls back to the name. Example: description "" and name "pump1"
    // give "pump1"; both empty give null.
    return desc.length() > 0 ? desc : name.length() > 0 ? name : null;
  }

  protected EditableChildrenContext getContainer() {
    // Null when there is no parent or it is another kind of context; getObjectName, getUserContext
    // and getOwner then all return null.
    return getParent() != null && getParent() instanceof EditableChildrenContext ? (EditableChildrenContext) getParent() : null;
  }

  public String getObjectName() {
    EditableChildrenContext container = getContainer();
    return container != null ? container.getObjectName() : null;
  }

  public UserContext getUserContext() {
    EditableChildrenContext container = getContainer();
    return container != null ? container.getUserContext() : null;
  }

  @Override
  protected User getOwner() {
    UserContext userContext = getUserContext();
    return userContext != null ? userContext.getUser() : null;
  }

  protected VariableDefinition addChildInfoVariable(TableFormat rf, boolean readOnly) {
    return addChildInfoVariable(rf, readOnly, null, null);
  }

  protected VariableDefinition addChildInfoVariable(TableFormat rf, boolean readOnly, Class valueClass) {
    return addChildInfoVariable(rf, readOnly, valueClass, null);
  }

  protected VariableDefinition addChildInfoVariable(TableFormat rf, boolean readOnly, Class valueClass, String helpId) {
    // When the variable is read-only, the name field is locked on rf.clone() rather than on the rf
    // that was passed in.
    if (readOnly && rf.hasField("name")) {
      rf = rf.clone();
      rf.getField("name").setReadonly(true);
    }

    String desc = Cres.get().getString("properties");
    VariableDefinition vd = new VariableDefinition("childInfo", rf, true, true, desc, "default");
    vd.setHelpId(helpId);
    vd.setIconId("var_properties");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    vd.setValueClass(valueClass);
    addVariableDefinition(vd);

    // Seeds the context description from the stored childInfo record as soon as the variable is
    // defined.
    String pd = fetchPersistentDescription();
    if (pd != null) {
      setDescription(pd);
    }

    return vd;
  }

  protected EditPropertiesAction addConfigureAction(boolean isDefault) {
    return addConfigureAction(isDefault, null, null);
  }

  protected EditPropertiesAction addConfigureAction(boolean isDefault, String description, String header) {
    // A null description or header falls back to localized defaults, with the header built as
    // "configuration - " plus the object name.
    if (description == null) {
      description = Cres.get().getString("configure");
    }

    if (header == null) {
      header = Cres.get().getString("configuration") + " - " + getObjectName();
    }

    // Edits the "default" group of this context and is bound to F2.
    EditPropertiesAction configureOp = new EditPropertiesAction("configure", header, description, this, "default");
    configureOp.setPermissions(ServerPermissionChecker.getManagerPermissions());
    configureOp.setIcon("cm_properties");
    configureOp.setDefault(isDefault);
    configureOp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
    addActionDefinition(configureOp);

    return configureOp;
  }

  private void addStatusAction() {
    String objectName = getObjectName();

    if (objectName == null) {
      return;
    }

    EditPropertiesAction statusOp = new EditPropertiesAction("status", Cres.get().getString("status") + " - " + getObjectName(),
        Lsres.get().getString("conViewStatus"), this, "status");
    statusOp.setIcon("cm_status");
    statusOp.setIndex(-100);
    statusOp.setUseDockableFrame(true);
    addActionDefinition(statusOp);
  }

  protected CallFunctionAction addDeleteAction() {
    return addDeleteAction(null, null);
  }

  protected CallFunctionAction addDeleteAction(String description, Permissions permissions) {
    if (description == null) {
      description = Cres.get().getString("delete");
    }

    // Calls the parent's "delete" function with this child's name as its only argument, after
    // asking for confirmation.
    CallFunctionAction deleteOp = new CallFunctionAction("delete", description, getParent(), "delete") {
      @Override
      public Object[] getInputParameters() {
        return new Object[] {EditableChildContext.this.getName()};
      }

      @Override
      public String getConfirmationMessage() {
        return MessageFormat.format(Lsres.get().getString("acDeleteConfirm"), EditableChildContext.this.toString());
      }
    };
    deleteOp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
    deleteOp.setIcon("cm_delete");
    deleteOp.setNeedConfirmation(true);
    // Manager permissions apply unless the caller supplies other permissions.
    deleteOp.setPermissions(permissions != null ? permissions : ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(deleteOp);

    return deleteOp;
  }

  public void setVchildInfo(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
    DataRecord rec = value.rec();

    String oldName = getName();
    String newName = rec.getFormat().hasField("name") ? rec.getString("name") : null;

    // Renaming counts only when both names are non-empty and differ. Example: old name "a" and
    // record name "b" rename; an empty name field or a record without one does not.
    boolean renaming = oldName != null && oldName.length() > 0 && newName != null && newName.length() > 0 && !Util.equals(oldName, newName);

    // The clash check runs before the default setter, so a duplicate name rejects the write
    // without storing anything.
    if (renaming && ((ServerContext) getParent()).getChild(newName, getContextManager().getCallerController()) != null) {
      throw new ContextException(MessageFormat.format(Cres.get().getString("conChildExists"), newName, getPath()));
    }

    executeDefaultSetter(def, caller, value);

    // Can set the description to null when both the stored description and name are empty.
    setDescription(fetchPersistentDescription());

    if (renaming) {
      // move checks again for a sibling with the new name and then updates the parent's childList.
      move(getParent(), newName);
    }
  }

  /**
   * Empty hook for subclasses.
   */
  protected void finishMakeCopy(String newName, String newDescription) throws ContextException {
  }

  protected void updateStatistics(String name, CallerController caller, DataTable value, Date time) throws ContextException {
    // update returns true when the statistics storage format changed; only then are the statistics
    // saved. Without context statistics nothing happens.
    boolean statsDbFormatChanged = getContextStatistics() != null && getContextStatistics().update(name, value, this, caller, time);

    if (statsDbFormatChanged) {
      saveStatistics();
    }
  }

  public static class MakeCopyAction extends ServerAction {
    @Override
    public ActionResult execute(ServerActionInput parameters) throws ContextException {
      ServerContext con = getDefiningContext();
      ServerContext parent = (ServerContext) getDefiningContext().getParent();
      ActionDefinition def = parent.getActionDefinition("createFromTemplate");
      return redirect(parent, def, new ServerActionInput(ActionUtils.createDndActionParameters(con)));
    }
  }
}
