/*
 * Represents one editable autorun entry whose stored childInfo value is read back as an
 * AutorunAction. Loading the class registers two name masks for its context type with the server's
 * mask repository. setupMyself builds the childInfo variable from a copy of the shared
 * AutorunAction format, adds the configure, delete, launch, replicate and help actions, and turns
 * status reporting on. The status follows the entry's enabled flag: it is set at the end of setup
 * and again after every write through setVchildInfo.
 */
package com.renretec.linkserver.plugin.context.autorun;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.AutorunActionContextConstants;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.context.EditableChildContext;

public class AutorunActionContext extends EditableChildContext implements AutorunActionContextConstants
{
  static
  {
    // Runs once per class load, so both masks exist before any instance is set up; the masks
    // differ only in the first argument passed to autorunActionContextName.
    String type = ContextUtils.getTypeForClass(AutorunActionContext.class);

    Server.getMaskRepository().registerMask(type, ContextUtils.autorunActionContextName("%", "*"), Lsres.get().getString("conMaskUserResources"));
    Server.getMaskRepository().registerMask(type, ContextUtils.autorunActionContextName("*", "*"), Lsres.get().getString("conMaskAllResources"));
  }

  public AutorunActionContext(String name)
  {
    super(name, true);
  }

  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();

    // Works on a clone so that unhiding fields below stays local to this entry instead of changing
    // the shared FORMAT that AutorunActionsContext also passes to its superclass.
    TableFormat format = AutorunAction.FORMAT.clone();

    format.getField("name").setHidden(false);
    format.getField("description").setHidden(false);

    addChildInfoVariable(format, false, AutorunAction.class, "ls_autorun_properties");

    addConfigureAction(true);
    addDeleteAction();

    ServerActionDefinition launchAction = new ServerActionDefinition("launch", Lsres.get().getString("favLaunchAction"), LaunchAction.class);
    // Every entry's launch action gets the same execution group, this class's name.
    launchAction.setExecutionGroup(this.getClass().getName());
    addActionDefinition(launchAction);

    addReplicateAction(false, new String[]{this.getType()});

    setIconId("st_autorun");
    addHelpAction("ls_conref_autorun");

    // Allowing status

    enableStatus();

        // Sets the first status right after enableStatus, so a loaded entry reports enabled or
        // disabled without waiting for an edit.
        updateStatus(getAutorunAction().isEnabled());
    }

    private void updateStatus(boolean enabled){

        // Maps the flag to a code and label pair, for example false gives code 1 with the
        // "disabled" resource string.
        setStatus(enabled ? 0 : 1, enabled ? Cres.get().getString("enabled") : Cres.get().getString("disabled"));
    }

    @Override
    public void setVchildInfo(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException{

        // The superclass stores the new value first, so the following getAutorunAction call reads
        // the updated enabled flag.
        super.setVchildInfo(def, caller, request, value);

        updateStatus(getAutorunAction().isEnabled());
  }

  public AutorunAction getAutorunAction()
  {
    // The cast fails with ClassCastException if the childInfo variable holds any other object
    // type.
    return (AutorunAction) getVariableObject("childInfo", getContextManager().getCallerController());
  }
}
