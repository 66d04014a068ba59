/*
 * Provides field-name constants and one shared table format for actions that modify server
 * resources. The format has pattern, name, type, category, subcategory and description columns and
 * is marked unresizable; the create and delete names are constants only and are not part of this
 * format.
 */
package com.renretec.linkserver.action.common;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.action.ServerAction;

/**
 * Base abstract class for actions which modify resources on the server.
 * It contains the set of fields shared by such actions.
 */
public abstract class ModifyResourcesAction extends ServerAction
{
  protected static final String FIELD_PATTERN = "pattern";
  protected static final String FIELD_NAME = "name";
  protected static final String FIELD_TYPE = "type";
  protected static final String FIELD_CATEGORY = "category";
  protected static final String FIELD_SUBCATEGORY = "subcategory";
  protected static final String FIELD_DESCRIPTION = "description";
  protected static final String FIELD_CREATE = "create";
  protected static final String FIELD_DELETE = "delete";
  
  /**
   * Static and not final, so every subclass shares this single instance, and a change made through
   * one subclass is seen by all of them.
   */
  protected static TableFormat FORMAT = new TableFormat();
  
  static
  {
    FORMAT.setUnresizable(true);
    FORMAT.addField("<" + FIELD_PATTERN + "><S><F=RH>");
    FORMAT.addField("<" + FIELD_NAME + "><S><F=RH>");
    FORMAT.addField("<" + FIELD_TYPE + "><S><F=R><D=" + Cres.get().getString("type") + ">");
    FORMAT.addField("<" + FIELD_CATEGORY + "><S><F=R><D=" + Cres.get().getString("category") + "><G=0>");
    FORMAT.addField("<" + FIELD_SUBCATEGORY + "><S><F=NR><D=" + Cres.get().getString("subcategory") + ">");
    FORMAT.addField("<" + FIELD_DESCRIPTION + "><S><F=R><D=" + Cres.get().getString("description") + ">");
  }
}
