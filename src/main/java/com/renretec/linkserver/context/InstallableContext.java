/*
 * Keeps a context installed into every other context whose validity expression evaluates to true,
 * and uninstalls it when that stops being so. Subclasses supply the expression, the listener rules
 * and the install and uninstall actions. Full rescans of the tree happen on start, move, destroy
 * and expression changes, and the difference between the old and new target sets is applied.
 * Context-added, context-removed and mask-listener events re-check single contexts on the context
 * manager's executor. All install and uninstall work goes through one lock and a set of installed
 * target paths, so repeated requests for a target that is already in the right state do nothing.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultContextVisitor;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.expression.DefaultReferenceResolver;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.security.Permission;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.server.InstallableContextConstants;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.util.ValidityListenerInfo;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * C is the type that matching targets are cast to when they are collected into target sets.
 */
public abstract class InstallableContext<C extends ServerContext> extends EditableChildContext<C> implements InstallableContextConstants
{
  /**
   * Receives install/uninstall debug output and evaluation warnings; the constructor substitutes
   * Log.CONTEXT when null is passed.
   */
  private final Logger installationLogger;
  
  /**
   * Caller used for expression evaluation and for deciding which contexts a scan can see; it may
   * be null.
   */
  private final CallerController callerController;
  /**
   * Paths of targets where install succeeded. It is concurrent because getVvalidity and the remove
   * branch of contextRemovedListener read or change it, and writes happen under installationLock.
   */
  private final Set<String> installations = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
  /**
   * Serialises every install and uninstall, because the same target can be handled at once by a
   * rescan and by executor tasks.
   */
  private final ReentrantLock installationLock = new ReentrantLock();
  
  public InstallableContext(String name, boolean allowMakeCopy, Logger installationLogger, CallerController callerController)
  {
    super(name, allowMakeCopy);
    
    this.installationLogger = installationLogger != null ? installationLogger : Log.CONTEXT;
    
    this.callerController = callerController;
  }
  
  protected abstract String getCurrentValidityExpression();
  
  protected abstract List<ValidityListenerInfo> getCurrentValidityListeners();

  protected abstract void install(ServerContext target) throws ContextException;

  protected abstract void uninstall(ServerContext target, boolean onDestroy) throws ContextException;

  /**
   * Registers the read-only view of installed target paths, which getVvalidity serves.
   */
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    addVariableDefinition(VD_VALIDITY);
  }
  
  /**
   * The order is: subscribe to added and removed events, install into all current matches, then
   * subscribe to the validity rules.
   */
  @Override
  public void start()
  {
    super.start();

    ((ServerContext)getRoot()).addEventListener("contextAdded", contextAddedListener);
    ((ServerContext)getRoot()).addEventListener("contextRemoved", contextRemovedListener);
    
    try
    {
      // Passing null as the old expression sends every current match to performInstall; targets
      // already recorded are skipped there. An evaluation error is logged and start still
      // subscribes the validity listeners.
      updateValidityExpression(getCurrentValidityExpression(), null);
    }
    catch (ContextException ex)
    {
      installationLogger.error("Error starting context " + getPath(), ex);
    }

    updateValidityListeners(getCurrentValidityListeners(), null);
  }
  
  /**
   * Only the tree-change listeners are dropped here; the validity mask listeners and recorded
   * installations remain until destroy.
   */
  @Override
  public void stop()
  {
    ((ServerContext)getRoot()).removeEventListener("contextAdded", contextAddedListener);
    ((ServerContext)getRoot()).removeEventListener("contextRemoved", contextRemovedListener);

    super.stop();
  }

  /**
   * When moving is true, installations and listeners are kept. Otherwise every current target is
   * uninstalled with onDestroy set, and each validity mask listener is removed before the parent
   * destroy runs.
   */
  @Override
  public void destroy(boolean moving)
  {
    try
    {
      if (!moving)
      {
        updateValidityExpression(null, getCurrentValidityExpression(), true);
        
        List<ValidityListenerInfo> validityListenerInfoList = getCurrentValidityListeners();
        
        if (validityListenerInfoList != null)
        {
          for (ValidityListenerInfo vli : validityListenerInfoList)
          {
            getContextManager().removeMaskEventListener(vli.getMask(), vli.getEvent(), validityListener);
          }
        }
      }
    }
    catch (ContextException ex)
    {
      // destroy cannot throw a checked exception, so evaluation failures surface as unchecked ones
      // and the parent destroy is skipped.
      throw new IllegalStateException(ex.getMessage(), ex);
    }

    super.destroy(moving);
  }
  
  @Override
  public void move(C newParent, String newName) throws ContextException
  {
    super.move(newParent, newName);
    
    // Rescans with the new path as the evaluation context; targets already in installations are
    // not installed again.
    updateValidityExpression(getCurrentValidityExpression(), null);
  }
  
  protected Set<C> getTargetContexts() throws ContextException
  {
    return getTargetContexts(getCurrentValidityExpression());
  }
  
  /**
   * A null or empty expression gives an empty set, so nothing is installed. Otherwise every
   * context under the root is visited and evaluated with itself as the default context.
   */
  protected Set<C> getTargetContexts(String validityExpression) throws ContextException
  {
    if (validityExpression == null || validityExpression.length() == 0)
    {
      return Collections.emptySet();
    }
    
    final Set<C> targets = new HashSet<C>();
    
    final Evaluator evaluator = new Evaluator(new DefaultReferenceResolver());
    
    evaluator.getDefaultResolver().setContextManager(Server.getContextManager());    
    evaluator.getDefaultResolver().setCallerController(callerController);
    
    final Expression expression = new Expression(validityExpression);
    
    ((ServerContext)getRoot()).accept(new DefaultContextVisitor()
        {
          public void visit(Context context)
          {
            // Contexts the configured caller cannot obtain from the context manager are left out
            // of the result.
            Context available = evaluator.getDefaultResolver().getContextManager().get(context.getPath(), evaluator.getDefaultResolver().getCallerController());
            
            if (available == null)
            {
              return;
            }
            
            evaluator.getDefaultResolver().setDefaultContext(context);

            Object result;
            
            try
            {
              // An evaluation failure on one context is logged and skips only that context; the
              // scan goes on.
              result = evaluator.evaluate(expression);
            }
            catch (Exception ex)
            {
              installationLogger.warn(MessageFormat.format(Lsres.get().getString("conErrEvaluatingValidityExpr"), getPath()) + ex.getMessage(), ex);
              
              return;
            }
              
            // Only Boolean true selects a context. Any other value, including null or a number
            // such as 1, only logs a warning.
            if (result != null && result instanceof Boolean)
            {
              if ((Boolean)result)
              {
                targets.add((C) context);
              }
            }
            else
            {
              installationLogger.warn(MessageFormat.format(Lsres.get().getString("conValidityExprNonBoolean"), getPath()) + result);
            }
          }
        });
    
    return targets;
  }
  
  /**
   * Checks one context. Distributed contexts and an empty expression always give false.
   * returnErrors picks between throwing ContextRuntimeException and logging plus returning false,
   * both for evaluation errors and for non-Boolean results.
   */
  protected boolean shouldBeInstalledTo(Context context, String validityExpression, boolean returnErrors)
  {
    if (context.isDistributed())
    {
      return false;
    }
    
    if (validityExpression == null || validityExpression.length() == 0)
    {
      return false;
    }
    
    // Evaluated with the candidate as default context and no event data, so references such as
    // ".:" resolve against the candidate.
    Evaluator evaluator = new Evaluator(Server.getContextManager(), context, null, callerController);
    
    Expression expression = new Expression(validityExpression);
    
    Object result;
    
    try
    {
      result = evaluator.evaluate(expression);
    }
    catch (Exception ex)
    {
      if (returnErrors)
      {
        throw new ContextRuntimeException(MessageFormat.format(Lsres.get().getString("conErrEvaluatingValidityExpr"), getPath()) + ex.getMessage(), ex);
      }
      
      installationLogger.warn(MessageFormat.format(Lsres.get().getString("conErrEvaluatingValidityExpr"), getPath()) + ex.getMessage(), ex);
      
      return false;
    }
      
    if (result != null && result instanceof Boolean)
    {
      return (Boolean)result;
    }
    else
    {
      if (returnErrors)
      {
        throw new ContextRuntimeException(MessageFormat.format(Lsres.get().getString("conValidityExprNonBoolean"), getPath()) + result);
      }
      
      installationLogger.warn(MessageFormat.format(Lsres.get().getString("conValidityExprNonBoolean"), getPath()) + result);

      return false;
    }
  }
  
  protected void updateValidityExpression(String newExpression, String oldExpression) throws ContextException
  {
    updateValidityExpression(newExpression, oldExpression, false);
  }
  
  /**
   * Applies the difference between two expressions. Example: old matches {A, B} and new matches
   * {B, C}; C is installed first, then A is uninstalled, and B is not touched.
   */
  protected void updateValidityExpression(String newExpression, String oldExpression, boolean onDestroy) throws ContextException
  {
    Set<C> newContexts = getTargetContexts(newExpression);
    Set<C> oldContexts = getTargetContexts(oldExpression);
    
    for (Iterator<C> it = newContexts.iterator(); it.hasNext();)
    {
      Context con = it.next();

      if (!oldContexts.contains(con))
      {
        performInstall(con);
      }
    }
    
    for (Iterator<C> it = oldContexts.iterator(); it.hasNext();)
    {
      Context con = it.next();
      
      if (!newContexts.contains(con))
      {
        performUninstall(con, onDestroy);
      }
    }
  }
  
  /**
   * Adds or removes only the listeners that differ between the two lists, using
   * ValidityListenerInfo.equals. A null list counts as empty.
   */
  protected void updateValidityListeners(List<ValidityListenerInfo> newListeners, List<ValidityListenerInfo> oldListeners)
  {
    if (oldListeners != null)
    {
      for (ValidityListenerInfo vli : oldListeners)
      {
        if (newListeners != null && newListeners.contains(vli))
        {
          continue;
        }
        
        getContextManager().removeMaskEventListener(vli.getMask(), vli.getEvent(), validityListener);
      }
    }
    
    if (newListeners != null)
    {
      for (ValidityListenerInfo vli : newListeners)
      {
        if (oldListeners != null && oldListeners.contains(vli))
        {
          continue;
        }
        
        getContextManager().addMaskEventListener(vli.getMask(), vli.getEvent(), validityListener);
      }
    }
  }
  
  /**
   * Does nothing if the path is already recorded. The path is recorded only after install returns,
   * so a failed install stays unrecorded and a later event can retry it. Failures are reported
   * through logInstallationError and are not rethrown.
   */
  protected void performInstall(Context con)
  {    
    installationLock.lock();
    
    try
    {
      if (installations.contains(con.getPath()))
      {
        return;
      }

      long startTime = System.currentTimeMillis();
      
      install((ServerContext)con);
      
      installations.add(con.getPath());
      
      installationLogger.debug("Installed '" + toDetailedString() + "' into '" + con.toDetailedString() + "' in " + (System.currentTimeMillis() - startTime) + " ms");
    }
    catch (Exception ex)
    {
      logInstallationError(con, ex);
    }
    finally
    {
      installationLock.unlock();
    }
  }
  
  /**
   * The mirror of performInstall: it acts only on recorded paths, and the path is removed only
   * after uninstall succeeds.
   */
  protected void performUninstall(Context con, boolean onDestroy)
  {    
    installationLock.lock();
    
    try
    {
      if (!installations.contains(con.getPath()))
      {
        return;
      }
      
      long startTime = System.currentTimeMillis();

      uninstall((ServerContext)con, onDestroy);
      
      installations.remove(con.getPath());
      
      installationLogger.debug("Uninstalled '" + toDetailedString() + "' from '" + con.toDetailedString() + "' in " + (System.currentTimeMillis() - startTime) + " ms");
    }
    catch (Exception ex)
    {
      logDeinstallationError(con, ex);
    }
    finally
    {
      installationLock.unlock();
    }
  }
  
  /**
   * Besides the log entry, fires a WARNING info event on this context so the failure is visible to
   * event consumers.
   */
  protected void logInstallationError(Context con, Exception ex)
  {
    installationLogger.warn("Error installing '" + toDetailedString() + "' to '" + con.toDetailedString() + "'", ex);
    
    EventHelper.fireInfoEvent(this, EventLevel.WARNING, MessageFormat.format(Lsres.get().getString("conErrInstalling"), con.toDetailedString()) + ex.getMessage());
  }
  
  protected void logDeinstallationError(Context con, Exception ex)
  {
    installationLogger.warn("Error uninstalling '" + toDetailedString() + "' from '" + con.toDetailedString() + "'", ex);
    
    EventHelper.fireInfoEvent(this, EventLevel.WARNING, MessageFormat.format(Lsres.get().getString("conErrDeinstalling"), con.toDetailedString()) + ex.getMessage());
  }
  
  protected Permissions getInstallPermissions(ServerContext target)
  {
    return getInstallPermissions(target, null);
  }
  
  /**
   * Builds a combined set: this context's permissions first, then the target's. Each one is
   * cloned, and when type is non-null its level is set to type, so the source permissions stay
   * unchanged.
   */
  protected Permissions getInstallPermissions(ServerContext target, String type)
  {
    Permissions perms = new Permissions();
    
    for (Permission p : getPermissions())
    {
      Permission clone = p.clone();
      
      if (type != null)
      {
        clone.setLevel(type);
      }

      perms.add(clone);
    }
    
    for (Permission p : target.getPermissions())
    {
      Permission clone = p.clone();
      
      if (type != null)
      {
        clone.setLevel(type);
      }
      
      perms.add(clone);
    }
    
    return perms;
  }
  
  /**
   * Returns the first rule whose event name equals event and whose mask matches the context path,
   * or null when no rule matches.
   */
  private ValidityListenerInfo getValidityListener(String context, String event)  
  {
    for (ValidityListenerInfo cur : getCurrentValidityListeners())
    {
      if (Util.equals(event, cur.getEvent()) && ContextUtils.matchesToMask(cur.getMask(), context))
      {        
        return cur;
      }
    }
    
    return null;
  }
  
  
  /**
   * Builds one record per recorded installation, each holding the path in the "context" field.
   * Paths that the requesting caller cannot resolve are omitted.
   */
  public DataTable getVvalidity(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    // The format is cloned so the table does not share the definition's format instance.
    DataTable res = new DataTable(def.getFormat().clone());
    
    for (String path : installations)
    {
      Context con = get(path, caller);
      
      if (con == null)
      {
        continue;
      }
      
      DataRecord rec = res.addRecord();
      
      rec.addString(path);
    }
    
    return res;
  }
  
  private final ServerEventListener contextAddedListener = new ServerEventListener()
      {
        // Evaluation and install run on the context manager's executor, so event delivery is not
        // held up by them.
        public void handle(Event ev)
        {
          Runnable task = new Runnable()
              {
                @Override
                public void run()
                {
                  // The event record's "context" field carries the path of the added context.
                  Context con = getContextManager().get(ev.getData().rec().getString("context"), getContextManager().getCallerController());
                  
                  if (con != null && shouldBeInstalledTo(con, getCurrentValidityExpression(), false))
                  {
                    performInstall(con);
                  }
                }
              };
              
              getContextManager().getExecutorService().submit(task);
        }
      };
      
  private final ServerEventListener contextRemovedListener = new ServerEventListener()
      {
        public void handle(Event ev)
        {
          Runnable task = new Runnable()
              {
                @Override
                public void run()
                {
                  String removedPath = ev.getData().rec().getString("context");
                  
                  Context con = getContextManager().get(removedPath, getContextManager().getCallerController());
                  
                  // A removed path that no longer resolves is dropped from the recorded
                  // installations. Otherwise the uninstall happens only if the path still
                  // satisfies the current expression.
                  if (con == null)
                  {
                    installationLock.lock();
                    
                    try
                    {
                      installations.remove(removedPath);
                    }
                    finally
                    {
                      installationLock.unlock();
                    }
                  }
                  else if (shouldBeInstalledTo(con, getCurrentValidityExpression(), false))
                  {
                    performUninstall(con, false);
                  }
                }
              };
              
              getContextManager().getExecutorService().submit(task);
        }
      };
      
  private final ServerEventListener validityListener = new ServerEventListener()
      {
        public void handle(Event ev)
        {
          // Finds the rule that matches the event's source path and event name. Its target
          // expression, evaluated with the event data, can redirect the re-check to another
          // context.
          ValidityListenerInfo vli = getValidityListener(ev.getContext(), ev.getName());
          
          Context con = getContextManager().get(ev.getContext(), getContextManager().getCallerController());
          
          if (vli != null && vli.getExpression() != null)
          {
            try
            {
              Evaluator evaluator = new Evaluator(Server.getContextManager(), con, ev.getData(), callerController);

              String target = evaluator.evaluateToString(vli.getTargetExpression());
              
              con = getContextManager().get(target, getContextManager().getCallerController());
            }
            catch (Exception ex)
            {
              // On failure the check falls back to the event's source context, which con still
              // holds.
              installationLogger.error("Error evaluating validity update rule's target expression for event '" + ev.getName() + "' in '" + ev.getContext() + "': " + ex.getMessage(), ex);
            }
          }
          
          if (con != null)
          {
            final Context target = con;
           
            Runnable task = new Runnable()
            {
              @Override
              public void run()
              {
                // Re-evaluates the target and moves it to the matching state; performInstall and
                // performUninstall do nothing if it is already in that state.
                if (shouldBeInstalledTo(target, getCurrentValidityExpression(), false))
                {
                  performInstall(target);
                }
                else
                {
                  performUninstall(target, false);
                }
              }
            };
            
            getContextManager().getExecutorService().submit(task);
          }
        }
      };
      
  /**
   * The "context" field is a string ('S') shown with the context editor. The static block below
   * runs before VD_VALIDITY is built, so the definition sees the field already added.
   */
  public static TableFormat VFT_VALIDITY = new TableFormat();
  
  static
  {
    VFT_VALIDITY.addField(FieldFormat.create("context", 'S').setEditor("context"));
  }
  
  private static final VariableDefinition VD_VALIDITY = new VariableDefinition("validity", VFT_VALIDITY, true, false, Lsres.get().getString("conValidity"), "status");
  
  /**
   * Returns a new map on each call with two references, the context type and the context path, in
   * insertion order, each paired with its localised description.
   */
  public static final Map<Reference, String> createValidityExpressionAdditionalReferences()
  {
    Map<Reference, String> additionalReferences = new LinkedHashMap<Reference, String>();
    
    additionalReferences.put(new Reference(".:#type"), Cres.get().getString("conContextType"));
    additionalReferences.put(new Reference(".:"), Cres.get().getString("conContextPath"));
    
    return additionalReferences;
  }
}
