/*
 * Keeps an editable set of child contexts whose name, read-only flag and type are stored as rows
 * of the hidden "childList" variable. setupMyself registers the create, delete and makeCopy
 * functions and the related actions. setupChildren rebuilds one child per row through the
 * subclass's buildChild. createChild and destroyChild keep the live children and childList in step
 * under that variable's write lock, and both fire events. callFmakeCopy resolves a source, derives
 * a name and description, creates the clone from the source's childInfo, then passes the source's
 * copy data to the clone's "copy" function; optional grouping adds a sibling groups context under
 * the parent.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableData;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.EditableChildrenContextConstants;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.UniqueNameMaker;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.linkserver.action.SearchFilterAction;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.action.common.CreateAction;
import com.renretec.linkserver.action.common.CreateFromTemplateAction;
import com.renretec.linkserver.action.common.ExportAction;
import com.renretec.linkserver.action.common.ImportAction;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.group.GroupsContext;
import com.renretec.linkserver.user.UserContext;

import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public abstract class EditableChildrenContext<C extends ServerContext> extends BaseServerContext<C> implements EditableChildrenContextConstants
{
  /**
   * Input format of makeCopy, with fields added in the static block; name and description may be
   * null, in which case callFmakeCopy derives them from the source.
   */
  private static final TableFormat FIFT_MAKE_COPY = new TableFormat(1, 1);
  private static final TableFormat FIFT_DELETE = new TableFormat(1, 1, "<name><S>");
  /**
   * Row layout of childList: name, readonly, type. createChild appends values by position in this
   * order, so the field order and the append chain must change together.
   */
  private static final TableFormat VFT_CHILD_LIST = new TableFormat();
  /**
   * One-column table of recipient paths sent to the source's getCopyData; getMakeCopyData fills it
   * with the clone's path only.
   */
  public static final TableFormat FORMAT_COPY_DATA_RECIPIENTS = FieldFormat.create("<recipient><S>").wrap();

  /**
   * Appended to the source name only when the copy is made inside the source's own parent, so the
   * new name differs from the existing sibling.
   */
  public static final String COPY_SUFFIX = "_copy";

  static
  {
    FIFT_MAKE_COPY.addField("<context><S>");
    FIFT_MAKE_COPY.addField("<name><S><F=N>");
    FIFT_MAKE_COPY.addField("<description><S><F=N>");
    VFT_CHILD_LIST.addField("<name><S>");
    VFT_CHILD_LIST.addField("<readonly><B>");
    VFT_CHILD_LIST.addField("<type><S><F=N>");
  }

  private final String objectName;
  private final String childType;
  /**
   * Read only in setupMyself, so setAllowMakeCopy has effect only when called before setup.
   */
  private boolean allowMakeCopy = true;
  /**
   * Null means no grouping; set through allowGrouping and read in setupChildren.
   */
  private String groupsContextDescription;
  /**
   * When null, no "create" function is registered and children can still come from makeCopy or
   * direct createChild calls.
   */
  private final TableFormat childInfoFormat;

  public EditableChildrenContext(String name, String objectName, Class<? extends EditableChildContext> childClass, TableFormat childInfoFormat)
  {
    this(name, objectName, ContextUtils.getTypeForClass(childClass), childInfoFormat);
  }

  public EditableChildrenContext(String name, String objectName, String childType, TableFormat childInfoFormat)
  {
    super(name);
    this.objectName = objectName;
    this.childType = childType;
    this.childInfoFormat = childInfoFormat;
    // Lets setupChildren hand one build task per childList row to executeTasks.
    setChildrenConcurrencyEnabled(true);
  }

  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    setDynamic(true);

    // The create function takes childInfoFormat as its input, and callFcreate reads the child's
    // "name" from that table, so the format needs a name field.
    if (childInfoFormat != null)
    {
      FunctionDefinition fd = new FunctionDefinition("create", childInfoFormat, TableFormat.EMPTY_FORMAT, Cres.get().getString("create"), "default");
      fd.setPermissions(ServerPermissionChecker.getManagerPermissions());
      addFunctionDefinition(fd);
    }

    FunctionDefinition fd = new FunctionDefinition("delete", FIFT_DELETE, TableFormat.EMPTY_FORMAT, Cres.get().getString("delete"), "default");
    fd.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addFunctionDefinition(fd);

    // Persistent registry of children that setupChildren reloads; hidden, and writes need admin
    // permissions.
    VariableDefinition vd = new VariableDefinition("childList", VFT_CHILD_LIST, true, true);
    vd.setHidden(true);
    vd.setWritePermissions(ServerPermissionChecker.getAdminPermissions());
    addVariableDefinition(vd);
    
    // The makeCopy function and the createFromTemplate action are added together and only when
    // copying is allowed.
    if (allowMakeCopy)
    {
      fd = new FunctionDefinition("makeCopy", FIFT_MAKE_COPY, REPLICATE_OUTPUT_FORMAT, Lsres.get().getString("ecMakeCopy"), "default");
      fd.setPermissions(ServerPermissionChecker.getManagerPermissions());
      addFunctionDefinition(fd);
      
      ServerActionDefinition createFromTemplate = new ServerActionDefinition("createFromTemplate", CreateFromTemplateAction.class);
      createFromTemplate.setIcon("cm_make_copy");
      createFromTemplate.setDescription(Lsres.get().getString("ecCreateFromTemplate"));
      createFromTemplate.setAcceptedContextTypes(getChildType());
      createFromTemplate.setIndex(-200);
      createFromTemplate.setPermissions(ServerPermissionChecker.getManagerPermissions());
      addActionDefinition(createFromTemplate);

    }
    
    addReplicateAction(true, getChildType());
    
    ImportAction importAction = new ImportAction(this);
    importAction.setIcon("cm_import");
    importAction.setIndex(-300);
    importAction.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(importAction);
    
    ServerActionDefinition exportAction = new ServerActionDefinition("export", Cres.get().getString("export"), ExportAction.class);
    exportAction.setIcon("cm_export");
    exportAction.setIndex(-300);
    exportAction.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(exportAction);

    ServerActionDefinition filter = new ServerActionDefinition("filter", SearchFilterAction.class);
    filter.setIcon("cm_system_tree");
    filter.setDescription(Lsres.get().getString("ecSearchFilter"));
    filter.setIndex(-300);
    addActionDefinition(filter);
  }

  @Override
  public void setupChildren() throws ContextException
  {
    setVisibleChildrenAutoManagement(true);

    // The groups context is created before any child is built.
    if (groupsContextDescription != null)
      enableGrouping(groupsContextDescription);

    DataTable members = getVariable("childList", getContextManager().getCallerController());

    List<Callable<Object>> tasks = new LinkedList<Callable<Object>>();

    for (final DataRecord rec : members)
    {
      final String cname = rec.getString("name");

      // Each task catches Throwable and only logs, so one bad row leaves the other children
      // loading; the return value is always null.
      Callable task = new Callable()
      {
        @Override
        public Object call() throws Exception
        {
          try
          {
            // The readonly flag and type come from the row; type is nullable and goes to
            // buildChild as stored.
            EditableChildContext child = buildChild(cname, rec.getBoolean("readonly"), rec.getString("type"));
            // Qualified this reaches the outer context from inside the anonymous Callable; the
            // cast to C is unchecked.
            EditableChildrenContext.this.addChild((C) child);
          } catch (Throwable ex)
          {
            Log.CONTEXT_CHILDREN.error("Error creating child '" + cname + "' of context '" + getPath() + "': " + ex.getMessage(), ex);
          }

          return null;
        }
      };

      tasks.add(task);
    }

    executeTasks(tasks);

  }

  /**
   * Removes the groups sibling from the parent only when it exists and is one of this context's
   * visible children, as enableGrouping registered it.
   */
  public void teardown()
  {
    Context groupsContext = ((ServerContext)getParent()).getChild(getGroupsContextName(), getContextManager().getCallerController());

    if (groupsContext != null && getVisibleChildren(getContextManager().getCallerController()).contains(groupsContext))
      ((ServerContext)getParent()).removeChild(getGroupsContextName());
  }

  public String getObjectName()
  {
    return objectName;
  }

  protected void addCreateAction(boolean redirectToConfigure)
  {
    addCreateAction(redirectToConfigure, null, null);
  }

  protected void addCreateAction(boolean redirectToConfigure, String description)
  {
    addCreateAction(redirectToConfigure, description, null);
  }
  
  /**
   * Builds a call to the "create" function with a parameter dialog titled with the object name.
   * With redirectToConfigure it is wrapped in a CreateAction pointing to "configure" and the
   * wrapper becomes the default action; otherwise the call itself is the default. A null
   * description falls back to the generic create string.
   */
  protected void addCreateAction(boolean redirectToConfigure, String description, String helpId)
  {
    String header = Cres.get().getString("properties") + " - " + getObjectName();
    
    CallFunctionAction addOp = new CallFunctionAction("create", description != null ? description : Cres.get().getString("create"), this, "create");
    addOp.setIcon("cm_create");
    addOp.setShowParamsDialog(true);
    addOp.setParamsDialogHeader(header);
    addOp.setHelpId(helpId);  

    if (redirectToConfigure)
    {
      CreateAction ca = new CreateAction(addOp, "configure");
      ca.setDefault(true);
      ca.setPermissions(ServerPermissionChecker.getManagerPermissions());
      addActionDefinition(ca);
    }
    else
    {
      addOp.setDefault(true);
      addOp.setPermissions(ServerPermissionChecker.getManagerPermissions());
      addActionDefinition(addOp);
    }
  }

  /**
   * Adds the groups context to the parent, not to this context, and lists it as a visible child
   * here. Its index is 10000 below this context's, with a null index taken as 0: index 5 gives
   * -9995.
   */
  private void enableGrouping(String groupsContextDescription)
  {
    String name = getGroupsContextName();
    UserContext userContext = getUserContext();
    GroupsContext groups = buildGroupsContext(name, groupsContextDescription,  userContext);
    groups.setIndex((getIndex() != null ? getIndex() : 0) - 10000);
    ((ServerContext)getParent()).addChild(groups);
    addVisibleChild(groups.getPath(), true);
  }

  protected UserContext getUserContext()
  {
    // Null when the parent is absent or is not a UserContext.
    return getParent() != null && getParent() instanceof UserContext ? (UserContext) getParent() : null;
  }

  protected GroupsContext buildGroupsContext(String name, String description, UserContext userContext)
  {
    return new GroupsContext(userContext, name, description, this, getChildType());
  }

  public String getGroupsContextName()
  {
    return ContextUtils.groupsContextName(getName());
  }

  public String getChildType()
  {
    return childType;
  }

  /**
   * Called by setupChildren with the stored flag and type, and by createChild with readOnly false.
   */
  protected abstract EditableChildContext buildChild(String name, boolean readOnly, String type) throws ContextException;
  
  /**
   * Resolves the type from the child info through getChildTypeByChildInfo, which returns null
   * unless overridden, and always starts the child.
   */
  public EditableChildContext createChild(CallerController caller, String cname, boolean readOnly, DataTable childInfo) throws ContextException
  {
    return createChild(caller, cname, readOnly, getChildTypeByChildInfo(childInfo), childInfo, true);
  }

  public EditableChildContext createChild(CallerController caller, String cname, boolean readOnly, String type, DataTable childInfo, boolean start) throws ContextException
  {
    // A null or empty name is rejected before anything is built.
    if (cname == null || cname.length() == 0)
    {
      throw new ContextException(Lsres.get().getString("ecNameIsRequired"));
    }

    // A name already used by a live child is rejected; the message is the formatted object-name
    // text followed by the name.
    Context existing = getChild(cname, getContextManager().getCallerController());

    if (existing != null)
    {
      throw new ContextException(MessageFormat.format(Lsres.get().getString("ecAlreadyExists"), getObjectName()) + cname);
    }

    // The readOnly argument is not passed here; it is stored in the childList row and reaches
    // buildChild on the next setupChildren.
    EditableChildContext child = buildChild(cname, false, type);

    // The creation flag is set before the child is added and is not cleared in this method.
    child.setCreationInProgress(true);    
    
    // Description is copied only when childInfo exists, has a record and has a description field.
    if (childInfo != null && childInfo.rec() != null && childInfo.getFormat().hasField("description"))
      child.setDescription(childInfo.rec().getString("description"));

    addChild((C) child);

    VariableData vdata = getVariableData("childList");
    // The write lock makes the read, append and write of childList one step, so concurrent creates
    // or deletes cannot overwrite each other's rows.
    vdata.getReadWriteLock().writeLock().lock();

    try
    {
      DataTable childList = getVariable("childList", getContextManager().getCallerController());
      childList.addRecord().addString(cname).addBoolean(readOnly).addString(type);
      if (isChildrenSortingEnabled())
      {
        // Keeps the stored rows ordered by name when children sorting is on.
        childList.sort("name", true);
      }
      setVariable("childList", getContextManager().getCallerController(), childList);
    }
    finally
    {
      vdata.getReadWriteLock().writeLock().unlock();
    }

    // Children without a childInfo variable skip this; otherwise the info is replicated into a
    // fresh table in the child's own format before being set.
    VariableDefinition vd = child.getVariableDefinition("childInfo");

    if (vd != null)
    {
      DataTable settings = new DataTable(vd.getFormat());
      DataTableReplication.copy(childInfo, settings, true, true, true);
      child.setVariable(vd.getName(), getContextManager().getCallerController(), settings);
    }
    
    if (start) child.start();

    // Three notifications follow: an info event on this context, one on the child, and
    // "contextCreated" on the root with the child's path.
    EventHelper.fireInfoEvent(this, EventLevel.INFO, MessageFormat.format(Lsres.get().getString("ecCreatedNew"), getObjectName()) + child.toString());
    EventHelper.fireInfoEvent(child, EventLevel.INFO, Cres.get().getString("creation"));

    ((ServerContext) getRoot()).fireEvent("contextCreated", new Object[] { child.getPath() });

    return child;
  }

  @Override
  protected void reorderChild(C child, int index)
  {
    try
    {
      // The incoming index is lowered by one and that value is used for both the childList row and
      // the superclass call: 3 becomes 2.
      index = index - 1;
      DataTable childList = getVariable("childList", getContextManager().getCallerController());

      DataRecord record = childList.select("name", child.getName());
      
      // A child with no childList row is treated as a broken state; ContextException from the
      // variable is also rethrown as IllegalStateException.
      if (record == null)
        throw new IllegalStateException("Record not found for child: " + child.getName());
      
      childList.reorderRecord(record, index);
      setVariable("childList", getContextManager().getCallerController(), childList);
    } catch (ContextException ex)
    {
      throw new IllegalStateException(ex);
    }
    super.reorderChild(child, index);
  }

  /**
   * Unknown names return silently. A row flagged readonly raises ContextException, which, like any
   * ContextException here, leaves as ContextRuntimeException.
   */
  public void destroyChild(String cname)
  {
    try
    {
      DataTable childList = getVariable("childList", getContextManager().getCallerController());

      DataRecord rec = childList.select("name", cname);

      if (rec == null)
      {
        return;
      }

      C child = getChild(cname, getContextManager().getCallerController());
      
      if (rec.getBoolean("readonly"))
      {
        throw new ContextException(Lsres.get().getString("ecUnableToDeleteReadonlyCon") + (child != null ? child.toString() : cname));
      }

      VariableData vdata = getVariableData("childList");

      vdata.getReadWriteLock().writeLock().lock();
      
      try
      {
        // Re-read and re-selected under the lock because another thread may have changed childList
        // since the first read.
        childList = getVariable("childList", getContextManager().getCallerController());
        rec = childList.select("name", cname);
        childList.removeRecords(rec);
        setVariable("childList", getContextManager().getCallerController(), childList);
      }
      finally
      {
        vdata.getReadWriteLock().writeLock().unlock();
      }

      // The live child is detached through the superclass only while it still has a parent.
      if (child != null && child.getParent() != null)
      {
        super.destroyChild(child, false);
      }

      // Events fire only when a live child existed; the row is removed either way.
      if (child != null)
      {
        EventHelper.fireInfoEvent(this, EventLevel.INFO, MessageFormat.format(Lsres.get().getString("ecDestroyed"), getObjectName()) + child.toString());
        ((ServerContext) getRoot()).fireEvent("contextDestroyed", new Object[] { child.getPath() });
      }
    } catch (ContextException ex)
    {
      throw new ContextRuntimeException(ex.getMessage(), ex);
    }
  }

  public DataTable callFcreate(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    // The name comes from the parameters' record; the function returns null as its output.
    createChild(caller, parameters.rec().getString("name"), false, getChildTypeByChildInfo(parameters), parameters, true);
    return null;
  }

  public DataTable callFdelete(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    destroyChild(parameters.rec().getString("name"));
    return null;
  }

  public DataTable callFmakeCopy(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    String cname = parameters.rec().getString("context");
    // The source is looked up from the root with the caller's controller, so any path the caller
    // can reach may be copied.
    Context source = ((ServerContext) getRoot()).get(cname, caller);
    
    if (source == null) throw new ContextException(Cres.get().getString("conNotAvail") + cname);

    // The source type must derive from this context's child type.
    if (!ContextUtils.isDerivedFrom(source.getType(), getChildType()))
      throw new ContextException("Type mismatch: " + getChildType() + " and " + source.getType());
    
    String newName = parameters.rec().getString("name");
    // Copying "dev1" from this same context gives the base "dev1_copy", which generateChildName
    // then makes unique among live children; from another parent the base is "dev1". An explicit
    // name is used as given, and createChild rejects it if taken.
    String newNameSource = getPath().equals(source.getParent().getPath()) ? source.getName() + COPY_SUFFIX : source.getName();
    newName = newName != null ? newName : generateChildName(newNameSource);
    String newDescription = parameters.rec().getString("description");
    // The "copy of" description is used only for copies within the same parent; otherwise the
    // source description is kept.
    String newDescSource = getPath().equals(source.getParent().getPath()) ? MessageFormat.format(Lsres.get().getString("ecCopyOf"), source.getDescription()) : source.getDescription();
    newDescription = newDescription != null ? newDescription : newDescSource;
    
    // Order: create and start the clone, fetch copy data addressed to its path, finish the copy on
    // the clone, then apply the data through the clone's "copy" function and return its result.
    EditableChildContext clone = makeCopy(source, newName, newDescription, caller);
    
    DataTable copyData = getMakeCopyData(source, clone, caller, newName, newDescription); 
    
    clone.finishMakeCopy(newName, newDescription);
    
    DataTable res = clone.callFunction("copy", caller, copyData);
    
    EventHelper.fireInfoEvent(this, EventLevel.INFO, MessageFormat.format(Lsres.get().getString("ecCreatedCopy"), source.toString())); 
    
    return res;
  }
  
  // Requests copy data from the source for the new context and marks every field for replication
  private DataTable getMakeCopyData(Context source, EditableChildContext target, CallerController caller, String newName, String newDescription) throws ContextException
  {
    // A single recipient row holding the clone's path.
    DataTable recipients = new DataTable(FORMAT_COPY_DATA_RECIPIENTS);
    recipients.addRecord().addString(target.getPath());
    DataTable copyData = source.callFunction("getCopyData", caller, null, recipients);
    
    for (DataRecord rec: copyData)
      rec.setValue("replicate", true);
    
    return copyData;
  }
  
  protected EditableChildContext makeCopy(Context context, String newName, String newDescription, CallerController caller) throws ContextException
  {
    // The source's childInfo, read with the caller's controller, gets the new name and description
    // where those fields exist and becomes the clone's settings.
    DataTable childInfo = context.getVariable("childInfo", caller);
    
    if (childInfo.getFormat().hasField("name"))
      childInfo.rec().setValue("name", newName);
    
    if (childInfo.getFormat().hasField("description"))
      childInfo.rec().setValue("description", newDescription);        
    
    return createChild(caller, newName, false, getChildTypeByChildInfo(childInfo), childInfo, true);
  }
  
  public String generateChildName()
  {
    // Uses the child type as the base name.
    return generateChildName(getChildType());
  }
  
  public String generateChildName(String base)
  {
    return new UniqueChildNameMaker().makeUniqueName(base);
  }  

  /**
   * A name counts as taken only when a live child with it is found; childList rows are not
   * checked.
   */
  private class UniqueChildNameMaker extends UniqueNameMaker
  {
    @Override
    protected boolean exists(String name)
    {
      if (getChild(name, getContextManager().getCallerController()) != null)
        return true;
      
      return false;
    }
  }
  
  
  /**
   * Default gives no type; subclasses may override to derive the type from the child info table.
   */
  protected String getChildTypeByChildInfo(DataTable childInfo)
  {
    return null;
  }
  
  protected void setAllowMakeCopy(boolean allowMakeCopy)
  {
    this.allowMakeCopy = allowMakeCopy;
  }
  
  /**
   * Must be called before setupChildren for grouping to take effect; null is rejected.
   */
  protected void allowGrouping(String groupsContextDescription)
  {
    if (groupsContextDescription == null)
      throw new IllegalArgumentException("Groups node description must be specified");
    
    this.groupsContextDescription = groupsContextDescription;
  }
}
