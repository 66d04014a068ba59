/*
 * Tree node that wraps a context, group, variable, function, event, action or field in an
 * EntityObject, and derives a context path, a display name and an expression Reference from its
 * place in the tree. Context and group nodes fix their path once, in the constructor, from the
 * parent. Other nodes climb their parents to reach the nearest context or group. Lazy child
 * loading relies on the initialized and beingUpdated flags, which callers set and willLoadChildren
 * reads.
 */
package com.renretec.aggregate.component.entityselector;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EntityGroupMember;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.expression.Reference;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.Icon;

public class EntityNode extends AbstractEntityNode implements ClipboardOwner, EntityGroupMember
{
  /**
   * Set only for context and group nodes, at construction; it stays null for every other entity
   * type.
   */
  private String contextPath;
  private boolean dynamicFormat;

  private boolean initialized = false;
  private boolean beingUpdated = false;

  public EntityNode(Object userObject, EntityNode parent, Context defaultContext, boolean delayedInitialization)
  {
    this(userObject, parent, defaultContext, delayedInitialization, null);
  }

  /**
   * inputField reaches EntityObject, where it only selects the field icon. The path is composed
   * after super because it needs the EntityObject installed there.
   */
  public EntityNode(Object userObject, EntityNode parent, Context defaultContext, boolean delayedInitialization, Boolean inputField)
  {
    super(new EntityObject(userObject, inputField, delayedInitialization), true, defaultContext);

    if (isContextOrGroup())
    {
      composeContextPath(parent);
    }
  }

  /**
   * Uses the nearest context or group node, possibly this one, and strips one leading and one
   * trailing dot from its path. It then cuts the default context's path off as a prefix. Example:
   * default "users.admin" and path "users.admin.devices" give ".devices"; path "users.admin"
   * leaves "", which becomes ".". "users.administrator" is kept whole, because the prefix test
   * requires the dot.
   */
  public String getContextName()
  {
    EntityNode curNode = this;

    // Relies on every non-context node having a context or group ancestor.
    while (!curNode.isContextOrGroup())
    {
      curNode = (EntityNode) curNode.getParent();
    }

    String con = curNode.getContextPath();

    if (con.startsWith("."))
    {
      con = con.substring(1);
    }

    if (con.endsWith("."))
    {
      con = con.substring(0, con.length() - 1);
    }

    Context defaultContext = getDefaultContext();    // Make the name relative to the default context
    if (defaultContext != null && defaultContext.getPath().length() > 0 && (con.equals(defaultContext.getPath()) ||
            con.startsWith(defaultContext.getPath() + ".")))
    {
      con = con.substring(defaultContext.getPath().length());
      if (con.length() == 0)
      {
        con += ".";
      }
    }

    return con;
  }

  /**
   * Context and group nodes get a fresh reference holding only the context name. Fields clone the
   * parent's reference and add the field name, so a field under a variable keeps that variable
   * entity. Other entities clone the parent's reference, or start empty at the root, which drops
   * the context set above; they then set the entity type and name.
   */
  public Reference createReference()
  {
    Reference ref = new Reference();

    ref.setContext(getContextName());

    if (getEntityType() == EntityObject.FIELD)
    {
      ref = ((EntityNode) getParent()).getReference().clone();
      ref.setField(getName());
    }
    else if (!isContextOrGroup())
    {
      if (getParent() != null)
      {
        ref = ((EntityNode) getParent()).getReference().clone();
      }
      else
      {
        ref = new Reference();
      }

      // Map entity object types to reference entity types
      if (getEntityType() == EntityObject.FUNCTION)
      {
        ref.setEntityType(2);
      }
      else if (getEntityType() == EntityObject.VARIABLE)
      {
        ref.setEntityType(1);
      }
      else if(getEntityType() == EntityObject.ACTION)
      {
        ref.setEntityType(8);
      }
      else
      {
        ref.setEntityType(4);
      }
      ref.setEntity(getName());
    }

    return ref;
  }

  public boolean getAllowsChildren()
  {
    // Dynamic-format nodes always allow children; contexts and groups always do; fields never do
    // otherwise. Other entities allow them only once they already have children.
    return isDynamicFormat() || (getEntityType() != EntityObject.FIELD && (isContextOrGroup() || getChildCount() > 0));
  }

  /**
   * Climbs to the nearest CONTEXT node, passing over groups, and returns its payload as a Context.
   */
  public Context getNodeContext()
  {
    EntityNode node = this;
    while (node.getEntityType() != EntityObject.CONTEXT)
    {
      node = (EntityNode) node.getParent();
    }

    return (Context) node.getEntityContent();
  }

  // Methods required for realization of the ClipboardOwner interface
  public void lostOwnership(Clipboard clipboard, Transferable contents)
  {
  }

  public String getGroup()
  {
    return getEntityObject().getGroup();
  }

  public String getIconId()
  {
    return getEntityObject().getIconId();
  }

  /**
   * Text priority is the context path without its leading dot for contexts and groups, or the
   * field help for fields. When that is empty it falls back to "description (name)". The result is
   * wrapped in HTML with a localized "type" label and the type description.
   */
  public String getToolTipText()
  {
    String ttText = null;

    if (isContextOrGroup())
    {
      ttText = getContextPath();

      if (ttText.startsWith("."))
      {
        ttText = ttText.substring(1);
      }
    }
    else if (getEntityType() == EntityObject.FIELD)
    {
      ttText = ((FieldFormat) getEntityContent()).getHelp();
    }

    if (ttText == null || ttText.length() == 0)
    {
      ttText = getDescription() + " (" + getName() + ")";
    }

    return MessageFormat.format("<html>{0}<br><b>{1}:</b> {2}",
            ttText, Cres.get().getString("type"), getEntityObject().getTypeDescription());
  }

  public String getDescription()
  {
    return getEntityObject().getDescription();
  }

  public EntityObject getEntityObject()
  {
    return (EntityObject) getUserObject();
  }

  public boolean willLoadChildren()
  {
    // True only for a context or group node that is neither loaded nor loading at the moment and
    // that allows children.
    return !initialized && !beingUpdated && isContextOrGroup() && getAllowsChildren();
  }

  public boolean isInitialized()
  {
    return initialized;
  }

  public List<Context> getChildren(ContextManager cm)
  {
    // Expands the mask "<contextPath>.*" through the given manager to list the contexts below this
    // path.
    return ContextUtils.expandMaskToContexts(getContextPath() + "." + "*", cm, null, false);
  }

  public void setBeingUpdated(boolean beingUpdated)
  {
    this.beingUpdated = beingUpdated;
  }

  public void setInitialized(boolean initialized)
  {
    this.initialized = initialized;
  }

  public void setDynamicFormat(boolean df)
  {
    this.dynamicFormat = df;
  }

  public boolean isBeingUpdated()
  {
    return beingUpdated;
  }

  public boolean isRelative()
  {
    // A reference image starts with a dot when getContextName has cut off the default context's
    // path.
    return getReference().getImage().startsWith(".");
  }

  public Icon getExpandedIcon()
  {
    return getEntityObject().getExpandedIcon();
  }

  public Icon getIcon()
  {
    return getEntityObject().getIcon();
  }

  public String getContextPath()
  {
    return contextPath;
  }

  public Context getContext()
  {
    return getEntityContent() instanceof Context ? (Context) getEntityContent() : null;
  }

  public String getName()
  {
    return getEntityObject().getName();
  }

  public boolean isDynamicFormat()
  {
    return dynamicFormat;
  }

  public boolean isReadOnly()
  {
    if (getEntityType() == EntityObject.VARIABLE)
    {
      VariableDefinition vd = (VariableDefinition) getEntityContent();

      return !vd.isWritable();
    } else if (getEntityType() == EntityObject.FIELD)
    {
      FieldFormat ff = (FieldFormat) getEntityContent();

      return ff.isReadonly();
    }


    return false;
  }

  public Object getEntityContent()
  {
    return getEntityObject().getUserObject();
  }

  private void composeContextPath(EntityNode parent)
  {
    // For a root node, parent data is null, so getChildPath falls back to the node's own context
    // path.
    Context parentContext = (parent != null) ? parent.getContext() : null;
    String parentContextPath = (parent != null) ? parent.getContextPath() : null;
    String entityName = (getEntityObject() != null) ? getName() : null;

    contextPath = getChildPath(parentContextPath, parentContext, getContext(), entityName, null);
  }

  private boolean isContextOrGroup()
  {
    return getEntityType() == EntityObject.CONTEXT || getEntityType() == EntityObject.GROUP;
  }

  private int getEntityType()
  {
    return getEntityObject().getType();
  }

  /**
   * If the current context is not among the parent context's children, its own absolute path wins.
   * Otherwise the parent path is joined with the entity name through ContextUtils.createName.
   * Without a parent path, the current context's path is used, and with neither the result is
   * null, as for a root group.
   */
  public static String getChildPath(String parentContextPath, Context parentContext, Context currentContext, String entityName, CallerController caller)
  {
    String contextPath = null;

    if (parentContext != null && currentContext != null && !parentContext.getChildren(caller).contains(currentContext))
    {
      contextPath = currentContext.getPath();
    }
    else if (parentContextPath != null)
    {
      contextPath = ContextUtils.createName(parentContextPath, entityName);
    }
    else if (currentContext != null)
    {
      contextPath = currentContext.getPath();
    }

    return contextPath;
  }
}
