package com.renretec.aggregate.component.datatableeditor;

import java.util.Map;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.expression.ReferenceResolver;

/**
 * Settings of a data table editor: its help text and what expressions typed into it are
 * resolved against.
 */
public class DataTableEditorModel
{
  private String helpText;
  private ContextManager contextManager;
  private Context context;
  private Map<String, ReferenceResolver> referenceResolvers;

  public String getHelpText()
  {
    return helpText;
  }

  public void setHelpText(String helpText)
  {
    this.helpText = helpText;
  }

  public ContextManager getContextManager()
  {
    return contextManager;
  }

  public void setContextManager(ContextManager contextManager)
  {
    this.contextManager = contextManager;
  }

  public Context getContext()
  {
    return context;
  }

  public void setContext(Context context)
  {
    this.context = context;
  }

  public Map<String, ReferenceResolver> getReferenceResolvers()
  {
    return referenceResolvers;
  }

  public void setReferenceResolvers(Map<String, ReferenceResolver> referenceResolvers)
  {
    this.referenceResolvers = referenceResolvers;
  }
}
