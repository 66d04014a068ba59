/*
 * Immutable record of one scheduled job's work: its name, description, target mask, the name of
 * the action or function and its input table, all fixed at construction and read through getters.
 */
package com.renretec.linkserver.plugin.context.jobs;

import com.renretec.aggregate.common.datatable.DataTable;

/**
 * What a scheduled job does: runs an action (or calls a function) with the given input in every
 * context matching a mask. When it does so is set by the triggers of its job context.
 */
public class ScheduledJob
{
  public static final int TYPE_ACTION = 0;
  public static final int TYPE_FUNCTION = 1;
  
  private final String name;
  private final String description;
  private final int type;
  private final String mask;
  private final String entity;
  private final DataTable input;
  
  /**
   * A job running the action with the given input (stored values of its parameters, or null).
   */
  public ScheduledJob(String name, String description, String mask, String action, DataTable input)
  {
    this.name = name;
    this.description = description;
    this.type = TYPE_ACTION;
    this.mask = mask;
    // The action name goes into the shared entity field, which callers read as an action or a
    // function name according to getType.
    this.entity = action;
    this.input = input;
  }
  
  public String getName()
  {
    return name;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public int getType()
  {
    return type;
  }
  
  public String getMask()
  {
    return mask;
  }
  
  /**
   * Name of the action or function run.
   */
  public String getEntity()
  {
    return entity;
  }
  
  public DataTable getInput()
  {
    return input;
  }
}
