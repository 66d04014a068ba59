/*
 * Defines a server action that opens a guide. The definition keeps the invoker context and macro
 * name it was built with. Its nested implementation reads them back from the definition at
 * execution time and hands them, with the description, to the processor's showGuide.
 */
package com.renretec.linkserver.action.common;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.linkserver.action.ServerAction;
import com.renretec.linkserver.action.ServerActionDefinition;

public class ShowGuideAction extends ServerActionDefinition
{
  private String macroName;
  private Context invokerContext;
  
  public ShowGuideAction(String name, String description, Context invokerContext, String macroName)
  {
    // The implementation is registered by class, so execute has to reach this definition's fields
    // through getActionDefinition.
    super(name, description, ShowGuideActionImpl.class);
    
    setIcon("cm_guide");
    setIndex(-400);
    
    this.invokerContext = invokerContext;
    this.macroName = macroName;
  }

  public static class ShowGuideActionImpl extends ServerAction
  {
    @Override
    public ActionResult execute(ServerActionInput params)
    {
      // The cast holds because only this constructor registers ShowGuideActionImpl.
      ShowGuideAction def = (ShowGuideAction) getActionDefinition();
      
      // Without an invoker context, a null path is passed on instead of failing.
      String invokerContextName = def.invokerContext == null ? null : def.invokerContext.getPath();
      
      getProcessor().showGuide(def.getDescription(), invokerContextName, def.macroName);
      
      return null;
    }
  }
}
