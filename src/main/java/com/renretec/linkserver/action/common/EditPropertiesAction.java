/*
 * Keeps the action's settings in the definition object, while the class that runs,
 * EditPropertiesActionImpl, reads them back through getActionDefinition each time it executes, so
 * setter changes apply to later runs. The impl resolves the target for the caller and builds the
 * list of property names, either fixed or taken from a group. It then copies the standard
 * EditProperties parameters into a wider format that also carries the read-only and single window
 * flags. Finally it sends the command through the processor and reads a result code from the
 * editor's answer.
 */
package com.renretec.linkserver.action.common;

import java.util.ArrayList;
import java.util.List;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.action.command.EditProperties;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.EditPropertiesResult;
import com.renretec.linkserver.action.ServerAction;
import com.renretec.linkserver.action.ServerActionDefinition;

/**
 * Opens the client's properties editor (an "editProperties" command) on variables of a target
 * context (given as a context or as a path resolved for the caller when the action runs): the named
 * variables, or the visible variables of a group the caller may read. When the group has none and a
 * "no properties" message is set, the message is shown instead. The action yields an
 * EditPropertiesResult with the code the editor answered with ("saved" after a save), or null when
 * the editor gave none.
 */
public class EditPropertiesAction extends ServerActionDefinition
{
  private static final String CF_READ_ONLY = "readOnly";
  private static final String CF_SINGLE_WINDOW_MODE = "singleWindowMode";
  
  /**
   * Field of the editor's answer holding its result code.
   */
  private static final String FIELD_CODE = "code";
  
  /**
   * The editProperties command with the read-only and single window flags of the editor.
   */
  private static final TableFormat CFT_EDIT_PROPERTIES = EditProperties.CFT_EDIT_PROPERTIES.clone();
  
  /**
   * The shared EditProperties format is cloned before this block adds the two fields, so the
   * shared format itself stays as it is.
   */
  static
  {
    CFT_EDIT_PROPERTIES.addField("<" + CF_READ_ONLY + "><B>");
    CFT_EDIT_PROPERTIES.addField("<" + CF_SINGLE_WINDOW_MODE + "><B><A=1>");
  }
  
  private final String header;
  /**
   * Each public constructor sets exactly one of target and targetPath, and exactly one of group
   * and properties.
   */
  private final Context target;
  private final String targetPath;
  private final String group;
  private final List<String> properties;
  
  private boolean readOnly;
  private boolean singleWindowMode = true;
  private boolean dynamic;
  private boolean useDockableFrame;
  private String noPropertiesMessage;
  
  public EditPropertiesAction(String name, String header, String description, Context target, String group)
  {
    this(name, header, description, target, null, group, null);
  }
  
  public EditPropertiesAction(String name, String header, String description, String targetPath, String group)
  {
    this(name, header, description, null, targetPath, group, null);
  }
  
  public EditPropertiesAction(String name, String header, String description, Context target, List<String> properties)
  {
    this(name, header, description, target, null, null, properties);
  }
  
  public EditPropertiesAction(String name, String header, String description, String targetPath, List<String> properties)
  {
    this(name, header, description, null, targetPath, null, properties);
  }
  
  private EditPropertiesAction(String name, String header, String description, Context target, String targetPath, String group, List<String> properties)
  {
    // The impl class given here is the one that runs, and it reads this definition back to get the
    // fields below.
    super(name, description, EditPropertiesActionImpl.class);
    this.header = header;
    this.target = target;
    this.targetPath = targetPath;
    this.group = group;
    this.properties = properties;
  }
  
  public void setReadOnly(boolean readOnly)
  {
    this.readOnly = readOnly;
  }
  
  /**
   * True (the default) when the editor keeps one window for all edited contexts.
   */
  public void setSingleWindowMode(boolean singleWindowMode)
  {
    this.singleWindowMode = singleWindowMode;
  }
  
  /**
   * True when the editor re-reads the properties' layout when they change.
   */
  public void setDynamic(boolean dynamic)
  {
    this.dynamic = dynamic;
  }
  
  public void setUseDockableFrame(boolean useDockableFrame)
  {
    this.useDockableFrame = useDockableFrame;
  }
  
  /**
   * Message shown instead of the editor when the group holds no properties.
   */
  public void setNoPropertiesMessage(String noPropertiesMessage)
  {
    this.noPropertiesMessage = noPropertiesMessage;
  }
  
  public static class EditPropertiesActionImpl extends ServerAction
  {
    @Override
    protected ActionResult execute(ServerActionInput parameters) throws ContextException
    {
      EditPropertiesAction def = (EditPropertiesAction) getActionDefinition();
      
      Context con;
      
      if (def.target != null)
      {
        // The target is looked up again by its own path for the caller, so the result is null when
        // that caller cannot get the context.
        con = def.target.get(def.target.getPath(), getCallerController());
      }
      else
      {
        ContextManager cm = Server.getContextManager();
        // Without a context manager the path cannot be resolved, and the action fails below as
        // "not available".
        con = cm != null ? cm.get(def.targetPath, getCallerController()) : null;
      }
      
      if (con == null)
      {
        throw new ContextException(Cres.get().getString("conNotAvail") + (def.target != null ? def.target.getPath() : def.targetPath));
      }
      
      // A fixed list is used as it is, even when empty; the no-properties message applies only to
      // the group form.
      List<String> names = def.properties;
      
      if (names == null)
      {
        names = new ArrayList<String>();
        
        for (Object vd : con.getVariableDefinitions(getCallerController(), def.group))
        {
          // Hidden variables of the group are left out of the editor.
          if (!((VariableDefinition) vd).isHidden())
          {
            names.add(((VariableDefinition) vd).getName());
          }
        }
        
        // When no message is set, an empty group still opens the editor with no properties.
        if (names.isEmpty() && def.noPropertiesMessage != null)
        {
          getProcessor().showMessage(def.header, def.noPropertiesMessage);
          return null;
        }
      }
      
      EditProperties command = new EditProperties(def.header, con.getPath(), names);
      command.setDynamic(def.dynamic);
      command.setUseDockableFrame(def.useDockableFrame);
      
      // The command's own parameter record is copied into the wider table, and then the two extra
      // flags are filled from the definition.
      DataTable commandParameters = new DataTable(CFT_EDIT_PROPERTIES, true);
      DataTableReplication.copyRecord(command.getParameters().rec(), commandParameters.rec());
      commandParameters.rec().setValue(CF_READ_ONLY, def.readOnly);
      commandParameters.rec().setValue(CF_SINGLE_WINDOW_MODE, def.singleWindowMode);
      
      // Blocks until the client answers; the command keeps the EditProperties type and only its
      // parameters are extended.
      GenericActionResponse response = getProcessor().send(new GenericActionCommand(command.getType(), def.header, commandParameters));
      
      DataTable answer = response.getParameters();
      
      // A missing table, an empty table or a missing "code" field all give null, so such an answer
      // yields a null result instead of an EditPropertiesResult.
      String code = answer != null && answer.getRecordCount() > 0 && answer.getFormat().hasField(FIELD_CODE) ? answer.rec().getString(FIELD_CODE) : null;
      
      return code != null ? new EditPropertiesResult(code) : null;
    }
  }
}
