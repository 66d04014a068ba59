/*
 * Stores a call target, a function name and the display options, which the nested
 * CallFunctionActionImpl reads directly when the action runs. getCommands adds a command for the
 * function input so the input can be prepared before the run. At run time the implementation
 * resolves the target for the caller and picks the input. It may then open the input dialog and
 * ask for confirmation, and only after that calls the function and shows the output.
 */
package com.renretec.linkserver.action;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionCommand;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;

/**
 * Action calling a function of a target context (given as a context or as a path resolved for the
 * caller when the action runs). The function input is, in this order of preference: the values of
 * getInputParameters; the stored "parameters" input of the action (see ServerAction.getParameter);
 * the defaults of the function's input format. With the parameters dialog on, the user edits the
 * input first (cancelling ends the action); with confirmation on, the user confirms the call. A
 * failed call is shown under the error message header when one is set, otherwise the action fails
 * with it. With result display on, the output is shown. The action yields a CallFunctionResult.
 */
public class CallFunctionAction extends ServerActionDefinition
{
  /**
   * Name of the command (and stored input field) of the function input.
   */
  private static final String PARAMETER_INPUT = "parameters";
  
  /**
   * Exactly one of target and targetPath is non-null, depending on which constructor built the
   * definition.
   */
  private final Context target;
  private final String targetPath;
  private final String function;
  
  /**
   * Kept alongside the superclass copy because the nested implementation passes it straight to the
   * parameters dialog.
   */
  private String helpId;
  
  private boolean needConfirmation;
  private String confirmationMessage;
  
  private boolean showParamsDialog;
  private String paramsDialogHeader;
  
  private boolean showResult;
  private boolean showResultInDockableFrame;
  private String resultDialogHeader;
  
  private String errorMessageHeader;
  
  public CallFunctionAction(String name, String description, Context target, String function)
  {
    // Registering CallFunctionActionImpl.class names the class that each run of this definition
    // instantiates.
    super(name, description, CallFunctionActionImpl.class);
    this.target = target;
    this.targetPath = null;
    this.function = function;
  }
  
  public CallFunctionAction(String name, String description, String targetPath, String function)
  {
    super(name, description, CallFunctionActionImpl.class);
    this.target = null;
    this.targetPath = targetPath;
    this.function = function;
  }
  
  /**
   * The target context as the caller sees it, or null when the caller cannot reach it.
   */
  public Context getTargetContext(CallerController caller)
  {
    if (target != null)
    {
      // Even a fixed context is looked up again through its own path, so the caller's view and
      // permissions apply.
      return target.get(target.getPath(), caller);
    }
    
    ContextManager cm = Server.getContextManager();
    
    // Null as well when no context manager exists yet.
    return cm != null ? cm.get(targetPath, caller) : null;
  }
  
  /**
   * Fixed values of the function input's first record, read each time the action runs; null (the
   * default) when the input is supplied or edited instead.
   */
  public Object[] getInputParameters()
  {
    // Subclasses override this to fix the input. When it returns non-null, the stored input and
    // the parameters dialog are skipped, and getCommands adds no input command.
    return null;
  }
  
  /**
   * The question asked before the call when confirmation is on: the message set, or a default one
   * naming the action.
   */
  public String getConfirmationMessage()
  {
    if (confirmationMessage != null)
    {
      return confirmationMessage;
    }
    
    // The bundle message is formatted with the description, or with the name when there is none.
    // For example, a description of Reboot is inserted into the acConfirmAction pattern.
    return MessageFormat.format(Lsres.get().getString("acConfirmAction"), getDescription() != null ? getDescription() : getName());
  }
  
  public void setConfirmationMessage(String confirmationMessage)
  {
    this.confirmationMessage = confirmationMessage;
  }
  
  public void setNeedConfirmation(boolean needConfirmation)
  {
    this.needConfirmation = needConfirmation;
  }
  
  public void setShowParamsDialog(boolean showParamsDialog)
  {
    this.showParamsDialog = showParamsDialog;
  }
  
  public void setParamsDialogHeader(String paramsDialogHeader)
  {
    this.paramsDialogHeader = paramsDialogHeader;
  }
  
  public void setShowResult(boolean showResult)
  {
    this.showResult = showResult;
  }
  
  public void setShowResultInDockableFrame(boolean showResultInDockableFrame)
  {
    this.showResultInDockableFrame = showResultInDockableFrame;
  }
  
  public void setResultDialogHeader(String resultDialogHeader)
  {
    this.resultDialogHeader = resultDialogHeader;
  }
  
  public void setErrorMessageHeader(String errorMessageHeader)
  {
    this.errorMessageHeader = errorMessageHeader;
  }
  
  /**
   * Also kept here, as the help of the parameters dialog.
   */
  @Override
  public void setHelpId(String helpId)
  {
    super.setHelpId(helpId);
    this.helpId = helpId;
  }
  
  /**
   * The registered commands followed by the command of the function input (named PARAMETER_INPUT,
   * its table holding the defaults of the input format), built from the function as it is now
   * defined, when the input is not fixed and has fields.
   */
  @Override
  public List<ActionCommand> getCommands()
  {
    List<ActionCommand> commands = new ArrayList<ActionCommand>(super.getCommands());
    
    ContextManager cm = Server.getContextManager();
    
    // Looked up without a caller, unlike at run time, so the commands reflect the function as the
    // server itself sees it.
    Context con = target != null ? target : (cm != null ? cm.get(targetPath) : null);
    
    FunctionDefinition fd = con != null ? con.getFunctionDefinition(function) : null;
    
    // No input command is added when the function is missing, when the input is fixed or when the
    // input format has no fields.
    if (fd != null && getInputParameters() == null && hasFields(fd.getInputFormat()))
    {
      commands.add(new GenericActionCommand(PARAMETER_INPUT, getParamsDialogTitle(), new DataTable(fd.getInputFormat(), true)));
    }
    
    // Returns a new unmodifiable list, so callers can't add to the registered commands through it.
    return Collections.unmodifiableList(commands);
  }
  
  private String getParamsDialogTitle()
  {
    // The header, then the description, then the name. The run uses the same title for its dialog.
    return paramsDialogHeader != null ? paramsDialogHeader : (getDescription() != null ? getDescription() : getName());
  }
  
  private static boolean hasFields(TableFormat format)
  {
    // A null format counts as having no fields.
    return format != null && format.getFieldCount() > 0;
  }
  
  public static class CallFunctionActionImpl extends ServerAction
  {
    @Override
    protected ActionResult execute(ServerActionInput parameters) throws ContextException
    {
      // Read as a CallFunctionAction to reach the private fields of the definition this run was
      // made for.
      CallFunctionAction def = (CallFunctionAction) getActionDefinition();
      
      Context con = def.getTargetContext(getCallerController());
      
      if (con == null)
      {
        // The message names the fixed context's path or the configured path, whichever was used.
        throw new ContextException(Cres.get().getString("conNotAvail") + (def.target != null ? def.target.getPath() : def.targetPath));
      }
      
      FunctionDefinition fd = con.getFunctionDefinition(def.function);
      
      if (fd == null)
      {
        throw new ContextException(Cres.get().getString("conFuncNotAvail") + def.function);
      }
      
      DataTable input;
      
      Object[] values = def.getInputParameters();
      
      if (values != null)
      {
        // Fixed values fill the function's current input format. The stored input and the dialog
        // are skipped entirely.
        input = new DataTable(fd.getInputFormat(), values);
      }
      else
      {
        DataTable stored = getParameter(parameters, PARAMETER_INPUT);
        
        // Works on a clone of the stored table rather than the stored table itself. With nothing
        // stored, it falls back to a new table of the input format.
        input = stored != null ? stored.clone() : new DataTable(fd.getInputFormat(), true);
        
        // The dialog opens only for an interactive processor; otherwise the input is used as it
        // stands.
        if (def.showParamsDialog && hasFields(fd.getInputFormat()) && getProcessor().isInteractive())
        {
          input = getProcessor().editData(def.getParamsDialogTitle(), input, false, false, def.getIcon(), def.helpId, def.getHelp(), con);
          
          if (input == null)
          {
            // Cancelling ends the run before confirmation and before the call.
            return null;
          }
        }
      }
      
      // Confirmation comes after any editing, and it is asked for fixed inputs too.
      if (def.needConfirmation && !getProcessor().confirm(def.getConfirmationMessage()))
      {
        return null;
      }
      
      DataTable output;
      
      try
      {
        output = con.callFunction(def.function, getCallerController(), input);
      }
      catch (ContextException ex)
      {
        // Without a header the failure propagates out of execute.
        if (def.errorMessageHeader == null)
        {
          throw ex;
        }
        
        // With a header the error is shown at level 3, and the run ends with a null result.
        getProcessor().showError(def.errorMessageHeader, 3, ex.getMessage(), ex);
        
        return null;
      }
      
      if (output == null)
      {
        // Replacing a null output keeps the display step and the result always holding a table.
        output = new DataTable(fd.getOutputFormat());
      }
      
      // Output whose format has no fields is never shown.
      if (def.showResult && hasFields(output.getFormat()))
      {
        String title = def.resultDialogHeader != null ? def.resultDialogHeader : (def.getDescription() != null ? def.getDescription() : def.getName());
        
        getProcessor().editData(title, output, true, def.showResultInDockableFrame);
      }
      
      // The input is the table the function was actually called with, after any editing.
      return new CallFunctionResult(input, output);
    }
  }
}
