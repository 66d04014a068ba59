/*
 * Classifies a tree payload by its runtime class into one of seven type codes, caching its name,
 * description, localized type label, group and icon. For contexts, initialize() replaces the
 * description and icons with the context's own. The constructor calls it unless delayed
 * initialization is requested, in which case the caller must invoke it later. toString returns the
 * description.
 */
package com.renretec.aggregate.component.entityselector;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.EntityGroupMember;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.resource.ResourceManager;

import javax.swing.ImageIcon;

public class EntityObject implements EntityGroupMember
{
  /**
   * Codes returned by getType; they differ from the entity type codes EntityNode writes into a
   * Reference.
   */
  public static final int CONTEXT = 1;
  public static final int VARIABLE = 2;
  public static final int FUNCTION = 3;
  public static final int EVENT = 4;
  public static final int FIELD = 5;
  public static final int GROUP = 6;
  public static final int ACTION = 7;

  private final Object userObject;

  private String name;
  private int type;
  private ImageIcon icon;
  private ImageIcon expandedIcon;
  /**
   * Only Boolean.TRUE counts as input, so null and FALSE both give an output-field icon and make
   * isInputField false.
   */
  private final Boolean inputField;
  private String description;
  private String typeDescription;
  private String group;

  public EntityObject(Object userObject, final Boolean inputField, boolean delayedInitialization)
  {
    this.userObject = userObject;
    this.inputField = inputField;

    // The checks run in order and the first match wins, so a payload implementing several of these
    // types gets the earliest code. userObject must be non-null because getClass is called on it.
    if (Context.class.isAssignableFrom(userObject.getClass()))
    {
      type = CONTEXT;

      Context context = (Context) userObject;

      name = context.getName();

      // Until initialize runs, a context is described by its path; initialize replaces this with
      // the context's toString().
      description = context.getPath();
      typeDescription = Cres.get().getString("context");
      icon = ResourceManager.getImageIcon("es_context_collapsed");
    }
    else if (VariableDefinition.class.isAssignableFrom(userObject.getClass()))
    {
      type = VARIABLE;

      VariableDefinition vd = (VariableDefinition) userObject;

      name = vd.getName();

      description = vd.getDescription();
      typeDescription = Cres.get().getString("variable");
      group = vd.getGroup();

      icon = ResourceManager.getImageIcon(vd.getIconId() != null ? vd.getIconId() : "es_variable");
    }
    else if (FunctionDefinition.class.isAssignableFrom(userObject.getClass()))
    {
      type = FUNCTION;

      FunctionDefinition fd = (FunctionDefinition) userObject;

      name = fd.getName();

      description = fd.getDescription();
      typeDescription = Cres.get().getString("function");
      group = fd.getGroup();

      icon = ResourceManager.getImageIcon(fd.getIconId() != null ? fd.getIconId() : "es_function");
    }
    else if (EventDefinition.class.isAssignableFrom(userObject.getClass()))
    {
      type = EVENT;

      EventDefinition ed = (EventDefinition) userObject;

      name = ed.getName();

      description = ed.getDescription();
      typeDescription = Cres.get().getString("event");
      group = ed.getGroup();

      icon = ResourceManager.getImageIcon(ed.getIconId() != null ? ed.getIconId() : "es_event");
    }
    else if (ActionDefinition.class.isAssignableFrom(userObject.getClass()))
    {
      type = ACTION;

      ActionDefinition ad = (ActionDefinition) userObject;

      name = ad.getName();

      description = ad.getDescription();
      typeDescription = Cres.get().getString("action");
      group = ad.getGroup();

      icon = ResourceManager.getImageIcon(ad.getIcon() != null ? ad.getIcon() : "es_action");
    }
    else if (FieldFormat.class.isAssignableFrom(userObject.getClass()))
    {
      type = FIELD;

      FieldFormat ff = (FieldFormat) userObject;

      name = ff.getName();

      // The type name is always appended. Example: field "speed" of type name "Integer" with no
      // description gives "speed (Integer)".
      if (ff.getDescription() == null)
      {
        description = name + " (" + ff.getTypeName() + ")";
      }
      else
      {
        description = ff.getDescription() + " (" + ff.getTypeName() + ")";
      }

      typeDescription = Cres.get().getString("field");
      group = ff.getGroup();

      icon = ResourceManager.getImageIcon(ff.getIcon() != null ? ff.getIcon() : (Boolean.TRUE.equals(inputField) ? "es_input_field" : "es_output_field"));
    }
    else if (String.class.isAssignableFrom(userObject.getClass()))
    {
      // Any String payload becomes a group, that is, a mask entry named by the string itself.
      type = GROUP;

      name = (String) userObject;

      description = name + " " + "(" + Cres.get().getString("esAllChildren") + ")";
      typeDescription = Cres.get().getString("mask");
    }
    else
    {
      // Any other payload class is rejected here, so no EntityObject has an unset type.
      throw new IllegalArgumentException("Can not create EntityObject from supported userObject '" + userObject.getClass().getName() + "'");
    }

    if (!delayedInitialization)
    {
      initialize();
    }
  }

  /**
   * Affects only contexts and does nothing for other types. A context's own icon id is used for
   * both the collapsed and the expanded icon when set; otherwise the default images are used.
   * Repeated calls recompute the same values.
   */
  public void initialize()
  {

    if (Context.class.isAssignableFrom(userObject.getClass()))
    {
      Context context = (Context) userObject;
      description = userObject.toString();
      icon = ResourceManager.getImageIcon(context.getIconId() != null ? context.getIconId() : "es_context_collapsed");
      expandedIcon = ResourceManager.getImageIcon(context.getIconId() != null ? context.getIconId() : "es_context_expanded");
    }
  }

  @Override
  public String getGroup()
  {
    return group;
  }

  @Override
  public String getIconId()
  {
    return null;
  }

  public String toString()
  {
    return description;
  }

  public int getType()
  {
    return type;
  }

  public String getName()
  {
    return name;
  }

  public Object getUserObject()
  {
    return userObject;
  }

  public String getDescription()
  {
    return description;
  }

  public ImageIcon getIcon()
  {
    return icon;
  }

  public ImageIcon getExpandedIcon()
  {
    // Falls back to the collapsed icon for non-contexts and for contexts not yet initialized.
    return expandedIcon != null ? expandedIcon : icon;
  }

  public boolean isInputField()
  {
    return Boolean.TRUE.equals(inputField);
  }

  public String getTypeDescription()
  {
    return typeDescription;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public void setIcon(ImageIcon icon)
  {
    this.icon = icon;
  }
}
