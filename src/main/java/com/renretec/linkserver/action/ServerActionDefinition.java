/*
 * Extends ActionDefinition with server-side behaviour. It creates a new instance of a fixed
 * implementation class by reflection for each run. It wraps each inherited setter of a
 * client-visible property so that a property change event follows. It runs the registerCommands
 * hook once, on the first read of the commands. Each setter reads the old value, calls the super
 * setter and only then fires the event, so listeners already see the new value. The headless flag
 * and the accepted source types are plain settings; ServerActionCommandProcessor reads the types
 * when it fetches source contexts.
 */
package com.renretec.linkserver.action;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.renretec.aggregate.common.action.Action;
import com.renretec.aggregate.common.action.ActionCommand;
import com.renretec.aggregate.common.action.ActionDefinition;

/**
 * Definition of an action run on the server. Each run is carried out by a new instance of the
 * implementation class given to the constructor (a ServerAction with a public no-argument
 * constructor); definitions built without a class override instantiate. The action reads this
 * very definition back through ServerAction.getActionDefinition.
 * <p>
 * Changes of the properties the client shows (description, help, group, icon, default, hidden and
 * enabled flags) are reported to the property change listeners, so the context holding the
 * definition can tell its clients.
 */
public class ServerActionDefinition extends ActionDefinition
{
  /**
   * Null for definitions built with the name-and-description constructor; instantiate then throws
   * unless a subclass overrides it.
   */
  private final Class<? extends ServerAction> implementation;
  
  /**
   * Events carry this definition as their source.
   */
  private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
  
  private boolean headless;
  
  /**
   * Empty until set; the setter stores an unmodifiable copy.
   */
  private List<String> acceptedContextTypes = Collections.emptyList();
  
  /**
   * Guarded by this definition's lock in getCommands.
   */
  private boolean commandsRegistered;
  
  public ServerActionDefinition(String name, Class<? extends ServerAction> implementation)
  {
    this(name, null, implementation);
  }
  
  /**
   * A definition whose subclass supplies the actions by overriding instantiate.
   */
  public ServerActionDefinition(String name, String description)
  {
    this(name, description, null);
  }
  
  public ServerActionDefinition(String name, String description, Class<? extends ServerAction> implementation)
  {
    super(name, description);
    this.implementation = implementation;
  }
  
  /**
   * A new instance of the implementation class.
   */
  @Override
  public Action instantiate()
  {
    // Fails with a message naming the action rather than with a NullPointerException.
    if (implementation == null)
    {
      throw new IllegalStateException("No implementation class for action " + this);
    }
    
    try
    {
      // The class needs a no-argument constructor callable from here. A missing or inaccessible
      // constructor, or an exception thrown inside it (as InvocationTargetException), raises
      // ReflectiveOperationException, which is wrapped below with its cause kept.
      return implementation.getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException ex)
    {
      throw new IllegalStateException("Cannot instantiate implementation " + implementation.getName() + " of action " + this + ": " + ex, ex);
    }
  }
  
  public void addPropertyChangeListener(PropertyChangeListener listener)
  {
    propertyChangeSupport.addPropertyChangeListener(listener);
  }
  
  @Override
  public void setDescription(String description)
  {
    String old = getDescription();
    super.setDescription(description);
    // PropertyChangeSupport sends nothing when old and new are equal and non-null, so setting the
    // same description twice gives one event.
    propertyChangeSupport.firePropertyChange("description", old, description);
  }
  
  @Override
  public void setHelp(String help)
  {
    String old = getHelp();
    super.setHelp(help);
    propertyChangeSupport.firePropertyChange("help", old, help);
  }
  
  @Override
  public void setGroup(String group)
  {
    String old = getGroup();
    super.setGroup(group);
    propertyChangeSupport.firePropertyChange("group", old, group);
  }
  
  @Override
  public void setIcon(String icon)
  {
    String old = getIcon();
    super.setIcon(icon);
    propertyChangeSupport.firePropertyChange("icon", old, icon);
  }
  
  @Override
  public void setDefault(boolean defaultAction)
  {
    // With booleans, no event is sent when the flag does not change, for example setDefault(false)
    // on a definition that is not a default.
    boolean old = isDefault();
    super.setDefault(defaultAction);
    propertyChangeSupport.firePropertyChange("default", old, defaultAction);
  }
  
  @Override
  public void setHidden(boolean hidden)
  {
    boolean old = isHidden();
    super.setHidden(hidden);
    propertyChangeSupport.firePropertyChange("hidden", old, hidden);
  }
  
  @Override
  public void setEnabled(boolean enabled)
  {
    boolean old = isEnabled();
    super.setEnabled(enabled);
    propertyChangeSupport.firePropertyChange("enabled", old, enabled);
  }
  
  /**
   * A headless action shows nothing of its own: it only passes its work on to other actions.
   */
  public boolean isHeadless()
  {
    return headless;
  }
  
  public void setHeadless(boolean headless)
  {
    this.headless = headless;
  }
  
  /**
   * Types of the contexts the action takes as its source (dropped onto its context or picked by
   * the user); "*" accepts any type, none given accepts any type too.
   */
  public List<String> getAcceptedContextTypes()
  {
    return acceptedContextTypes;
  }
  
  public void setAcceptedContextTypes(String... acceptedContextTypes)
  {
    // Cloning the array keeps later writes to the caller's array out of the list; a call with no
    // arguments gives an empty list.
    this.acceptedContextTypes = Collections.unmodifiableList(Arrays.asList(acceptedContextTypes.clone()));
  }
  
  /**
   * The registered commands; registerCommands is called before the first of them is read.
   */
  @Override
  public List<ActionCommand> getCommands()
  {
    // The flag is set before registerCommands runs. So a registerCommands that reads getCommands
    // itself does not recurse, and one that throws is not run again. The list is read outside the
    // lock.
    synchronized (this)
    {
      if (!commandsRegistered)
      {
        commandsRegistered = true;
        registerCommands();
      }
    }
    
    return super.getCommands();
  }
  
  /**
   * Called once, the first time the commands are read, for subclasses whose commands depend on
   * data not yet set when the constructor of this class runs. Registers nothing by default.
   */
  protected void registerCommands()
  {
  }
}
