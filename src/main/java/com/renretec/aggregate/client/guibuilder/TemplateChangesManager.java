/*
 * Keeps an undo/redo history for the GUI builder by storing a clone of the edited widget as each
 * step, with an optional step name. addChangesStep drops any redo tail and appends a snapshot,
 * unless a stored step is being reopened (workingNow) or a change is being batched (stopSaves).
 * undo and redo move the cursor, reopen a clone of the stored snapshot and reapply the selected
 * resources by ID. doSingleChange runs nested changes inside the outer one and records a single
 * step at the end, while component width revalidations are queued parent-first and flushed by a
 * worker after each recorded step.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.guibuilder.TemplateResourcesTreeModel.TemplateResourceNode;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.common.util.AggreGateSwingWorker;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Provide an ability to  save all steps of a template changing in a logical way. 
 * It means, that every step invoked because of the user`s action stores as a clone of a current template.
 * In contrast this methods don`t remember steps done because of recalculations. For example, in sizes recalculation.
 */
public class TemplateChangesManager
{
  private final GUIBuilder guiBuilder;
  
  /**
   * List of a templates - disaplaye steps of a template changing.
   */
  private final List<WidgetTemplate> steps = new ArrayList<WidgetTemplate>();
  
  /**
   * List of a steps names.
   */
  private final List<String> stepNames = new ArrayList<String>();
  
  /**
   * Position of a current step in a "steps" array.
   */
  private int currentStepNumber = 0;
  
  /**
   * Flag showing that currently any changes sequence was invoked.
   */
  private boolean workingNow;
  
  /**
   * While true, addChangesStep records nothing and deferComponentSizeRevalidation only queues;
   * doSingleChange holds it for the length of an outer change.
   */
  private boolean stopSaves;
  
  /**
   * Components awaiting a width recalculation, kept so every queued parent comes before its queued
   * descendants.
   */
  private LinkedList<WComponent> deferredComponents = new LinkedList<WComponent>();
  
  /**
   * Resource IDs selected before an undo or redo, written by saveSelectedResourceIDs and read by
   * restoreSelectedResourceIDs.
   */
  private List<String> selectedIDs;

  //TODO: replace this flag to something other in "doDeferredRevalidations()" method. May create  a problem when developer revalidate
  // something manually.
  private boolean deferredRevalidationsStarted;

  public static final String REDO_OPERATION_TITLE = "[" + Pres.get().getString("gbRedo") + "]";
  public static final String UNDO_OPERATION_TITLE = "[" + Pres.get().getString("gbUndo") + "]";

  /**
   * Started after every step attempt; it flushes queued revalidations and refreshes toolbar
   * buttons for the current selection.
   */
  private final AggreGateSwingWorker afterStepWorker;
  
  /**
   * True while the outermost doSingleChange call runs its change, so nested calls only invoke
   * theirs.
   */
  private boolean singleChangeIsInvoking;
  private final Object recursiveSingleChangeLock = new Object();

  //flag that determines that model was already changed and must be saved
  private boolean changed = false;
  
  public TemplateChangesManager(GUIBuilder guiBuilder) throws ParserConfigurationException
  {
    this.guiBuilder = guiBuilder;
    afterStepWorker = new AggreGateSwingWorker()
    {
      @Override
      public void run()
      {
        doDeferredRevalidations();
        TemplateChangesManager.this.guiBuilder.getToolBar().buttonsEnabledForElements(TemplateChangesManager.this.guiBuilder.getWorkPane().
                getSelectedNodes());
      }
    };

    // Records the opening template as step 0 with a null name, which leaves changed false; canUndo
    // treats index 0 as the bottom of the history.
    addChangesStep(null);
  }
  
  /**
   * Save new change sequence to stack.
   * @param stepName Simply additional information about change. 
   */
  public void addChangesStep(String stepName)
  {
    // Only named steps mark the template as modified.
    if (stepName != null)
    {
      changed = true;
    }

    // Requests are ignored while undo/redo reopens a stored template, and while a change is
    // batched.
    if (!workingNow && !stopSaves)
    {
      // After an undo the cursor is before the end, and a new step discards the redo tail: with 5
      // steps and the cursor at 2, indexes 4 and 3 are removed from both lists and the new
      // snapshot becomes index 3.
      if (currentStepNumber < (steps.size() - 1))
      {
        int count = steps.size();
        for (int i = count - 1; i > currentStepNumber; i--)
        {
          steps.remove(i);
          stepNames.remove(i);
        }
      }

      try
      {
        // If cloning throws, neither list grows and the cursor stays where it was, but the worker
        // below still starts.
        steps.add(steps.size(), (WidgetTemplate) guiBuilder.getWidget().clone());
        stepNames.add(stepName);
        currentStepNumber = steps.size() - 1;
      }
      catch (Exception ex) 
      {
        guiBuilder.showErrorToClient(null, Pres.get().getString("gbFailedSaveTemplChangs"), ex);
      }
      afterStepWorker.start();
    }
  }
  
  public void redo()
  {
    changed = true;

    if (!canRedo())
    {
      throw new IllegalStateException("Can not redo because there is no steps ahead");
    }
    
    // The selection is kept by resource ID so it can be reapplied to the template that
    // openTemplate loads.
    saveSelectedResourceIDs();

    workingNow = true;
    currentStepNumber++;
    // The stored snapshot is cloned again so edits made after the redo do not touch the history
    // entry.
    guiBuilder.openTemplate(steps.get(currentStepNumber).clone(), true);
    restoreSelectedResourceIDs();
    workingNow = false;

    guiBuilder.getToolBar().buttonsEnabledForElements(guiBuilder.getWorkPane().getSelectedNodes());
  }

  public void undo()
  {
    changed = true;

    if (!canUndo())
    {
      throw new IllegalStateException("Can not undo because there is no steps done");
    }
    
    saveSelectedResourceIDs();

    workingNow = true;
    currentStepNumber--;
    guiBuilder.openTemplate(steps.get(currentStepNumber).clone(), true);
    restoreSelectedResourceIDs();
    workingNow = false;

    guiBuilder.getToolBar().buttonsEnabledForElements(guiBuilder.getWorkPane().getSelectedNodes());
  }
  
  private void restoreSelectedResourceIDs()
  {
    Set<String> realIds = new HashSet<String>();
    
    // Only IDs that still resolve in the reopened template are kept; saveSelectedResourceIDs must
    // have run first.
    for (String id : selectedIDs)
    {
      if (guiBuilder.getDataModel().getResourceByID(id) != null)
      {
        realIds.add(id); 
      }
    }
    
    // When no saved ID survives, the empty ID is tried instead, and it is selected only if the
    // data model resolves it.
    if (realIds.size() == 0)
    {
      realIds.add("");
    }
    
    boolean firstID = true;
    
    for (String id : realIds)
    {
      if (guiBuilder.getDataModel().getResourceByID(id) != null)
      {
        // The second argument is false only for the first ID that gets selected.
        guiBuilder.setSelectedResourceID(id, !firstID, true, true);
        if (firstID) firstID = false;
      }
    }
  }
  
  private void saveSelectedResourceIDs()
  {
    selectedIDs = new LinkedList<String>();
    for (TemplateResourceNode el : guiBuilder.getWorkPane().getSelectedNodes())
    {
      selectedIDs.add(el.getResource().getID());
    }
  }
  
  public boolean canUndo()
  {
    return currentStepNumber != 0;
  }

  public boolean canRedo()
  {
    // With steps [s0, s1, s2] and the cursor at 2 there is nothing to redo.
    return currentStepNumber != (steps.size() - 1);
  }

  public String getUndoDescription()
  {
    if (currentStepNumber != 0)
    {
      // Names the step that undo would revert, which is the name stored with the current snapshot.
      return UNDO_OPERATION_TITLE + " " + stepNames.get(currentStepNumber);
    }
    
    return null;
  }

  public String getRedoDescription()
  {
    if (currentStepNumber < (stepNames.size() - 1))
    {
      return REDO_OPERATION_TITLE + " " + stepNames.get(currentStepNumber + 1);
    }
    
    return null;
  }

  public boolean isStopSaves()
  {
    return stopSaves;
  }

  /**
   * Sets flag that determines save local template changes(e.g. shifts) or not 
   */
  public void setStopSaves(boolean stopSaves)
  {
    this.stopSaves = stopSaves;
  }

  public void deferComponentSizeRevalidation(WComponent component)
  {
    // Requests made while the queue is being flushed are dropped.
    if (deferredRevalidationsStarted) return;
    if (isStopSaves())
    {
      putToDeferredComponents(component);
    } 
    else
    {
      putToDeferredComponents(component);
      doDeferredRevalidations();
    }
  }
  
  private synchronized void doDeferredRevalidations()
  {
    deferredRevalidationsStarted = true;
    // Walking from the end handles each component before the containers queued ahead of it, so
    // children are recalculated before parents.
    for (int i = deferredComponents.size() - 1; i >= 0; i--)
    {
      AbstractEditorRenderer rend = guiBuilder.getComponentRenderer(deferredComponents.get(i));
      if (rend != null)
      {
        rend.componentPropertyChanged("width");
      }
    }
    deferredComponents = new LinkedList<WComponent>();
    deferredRevalidationsStarted = false;
  }

  private synchronized void putToDeferredComponents(WComponent component)
  {
    // Duplicates are ignored. The parent is queued first, recursively, and the component goes
    // right after it: for C inside B inside a parentless A, an empty queue becomes [A, B, C], and
    // the flush visits C, B, A.
    if (!deferredComponents.contains(component))
    {
      WContainer parent = WidgetUtils.getComponentParent(component, guiBuilder.getWidget());
      if (parent != null)
      {
        putToDeferredComponents(parent);
        deferredComponents.add(deferredComponents.indexOf(parent) + 1, component);
      } 
      else
      {
        deferredComponents.add(0, component);
      }
    }

  }

  public void rewriteLastStep()
  {
    // Overwrites the newest snapshot, whatever the cursor position, and leaves step names and the
    // cursor unchanged.
    steps.set(steps.size() - 1, (WidgetTemplate) guiBuilder.getWidget().clone());
  }

  public void doSingleChange(Change change)
  {
    // Stays DO_NOT_SAVE if invoke throws, so a failed change records no step.
    String stepName = Change.DO_NOT_SAVE;
    synchronized (recursiveSingleChangeLock)
    {
      if (singleChangeIsInvoking)
      {
        // A nested change runs directly; its returned name is ignored and the outer change decides
        // the step.
        change.invoke();
      }
      else
      {
        try
        {
          setStopSaves(true);
          singleChangeIsInvoking = true;

          stepName = change.invoke();
        }
        finally
        {
          singleChangeIsInvoking = false;

          // stopSaves is cleared before addChangesStep, otherwise the snapshot would be skipped.
          setStopSaves(false);
          if (!Util.equals(stepName, Change.DO_NOT_SAVE))
          addChangesStep(stepName);
        }
      }
    }
  }

  public boolean isChanged()
  {
    return changed;
  }

   public void clearChanged()
  {
    this.changed = false;
  }
}
