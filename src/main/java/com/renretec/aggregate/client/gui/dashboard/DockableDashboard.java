/*
 * Hosts dashboard elements as dockable frames in the docking manager of an internal holder panel.
 * The constructor adds that manager to the shared group, sets up tabs, floating windows and layout
 * options, and then applies any stored layout. Add, remove and lookup cast elements to
 * InternalFrame, so every element must be one. When the last frame is removed while no add is in
 * progress, the dashboard asks the main frame to drop it. canShutdown lets any InternalFrame veto
 * first, and shutdown then leaves the group and shuts each InternalFrame down.
 */
package com.renretec.aggregate.client.gui.dashboard;

import com.jidesoft.docking.DialogFloatingContainer;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockableHolderPanel;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.docking.DockingManagerGroup;
import com.jidesoft.docking.FloatingContainer;
import com.jidesoft.docking.FrameFloatingContainer;
import com.jidesoft.docking.WindowFloatingContainer;
import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.swing.JideTabbedPane;
import com.renretec.aggregate.client.gui.InternalFrame;
import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.DmfComponent;

import java.awt.BorderLayout;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("LeakingThisInConstructor")
public class DockableDashboard extends AbstractDashboard
{
  private final String key;
  private final DockingManagerGroup dockingManagerGroup;  
  private final DockableHolderPanel holder = new DockableHolderPanel();
    
  public DockableDashboard(String key, DockingManagerGroup dockingManagerGroup, byte[] layoutData)
  {
    this.key = key;
    this.dockingManagerGroup = dockingManagerGroup;
    
    setLayout(new BorderLayout());
    add(holder, BorderLayout.CENTER);

    // Every tabbed pane the manager creates gets a close button on each tab.
    getDockingManager().setTabbedPaneCustomizer(new DockingManager.TabbedPaneCustomizer() {
      public void customize(JideTabbedPane tabbedPane)
      {
        tabbedPane.setShowCloseButtonOnTab(true);
        tabbedPane.setTabResizeMode(0);
      }
    });
    
    getDockingManager().addDockableFrameListener(new DockableFrameAdapter()
    {
      @Override
      public void dockableFrameRemoved(DockableFrameEvent e)
      {
        // addElement first removes an element with the same key, so without the isAddingElement
        // check, replacing the only frame would empty the manager and close the whole dashboard
        // halfway through the add.
        if (getDockingManager().getAllFrames().size() == 0 && !isAddingElement())
        {
          ComponentHelper.getMainFrame().removeDashboard(getKey());
        }
      }
    });
    
    // The cross dragging and dropping enabled below work across the managers of this group, and
    // shutdown takes this manager out again.
    dockingManagerGroup.add(getDockingManager());
    
    // The shared defaults come first and are then partly overridden: frame bounds and frame state,
    // which customizeDockingManager turns on, are turned off again just below.
    customizeDockingManager(getDockingManager());

    getDockingManager().setFloatingContainerCustomizer(new FloatingContainerResizeManager());
    getDockingManager().setCrossDraggingAllowed(true);
    getDockingManager().setCrossDroppingAllowed(true);    
    getDockingManager().setUseFrameBounds(false);
    getDockingManager().setUseFrameState(false);    
    
    // Set before any layout data is applied, so the manager reads and writes its layout as XML.
    getDockingManager().setXmlFormat(true);
    
    // With null data, the manager keeps the default layout that resetToDefault set in
    // customizeDockingManager.
    if (layoutData != null)
    {
      ClientUtils.applyLayoutData(getDockingManager(), layoutData);
    }
  }
  
  public String getKey()
  {
    return key;
  }
  
  /**
   * Returns the dashboard itself, whose only child is the holder panel.
   */
  public DmfComponent getHolder()
  {
    return this;
  }
  
  public boolean isScrollable()
  {
    return false;
  }
  
  private DockingManager getDockingManager()
  {
    return holder.getDockingManager();
  }
  
  public void dispose()
  {
    holder.getDockingManager().dispose();
  }
  
  public void resetLayout()
  {
    holder.getDockingManager().resetToDefault();
  }
  
  public byte[] getLayoutData()
  {
    return ClientUtils.getLayoutData(getDockingManager());
  }
  
  public void applyLayoutData(byte[] layoutData)
  {
    if (layoutData != null)
    {
      ClientUtils.applyLayoutData(getDockingManager(), layoutData);
    }    
  }
  
  /**
   * Asks each InternalFrame in turn and stops at the first refusal; names without a frame and
   * frames of other types never block shutdown.
   */
  public boolean canShutdown()
  {
    for (Iterator iterator = holder.getDockingManager().getAllFrames().iterator(); iterator.hasNext();)
    {
      // getAllFrames yields frame names, hence the String cast.
      String name = (String)iterator.next();
      
      DockableFrame fr = getDockingManager().getFrame(name.toString());
      
      if (fr != null)
      {
        if (fr instanceof InternalFrame)
        {
          if (!((InternalFrame)fr).canShutdown())
          {
            return false;
          }
        }
      }
    }
    
    return true;
  }
  
  public void shutdown()
  {
    // The group may be null here; when present, the manager is removed from it before the frames
    // are shut down.
    if (dockingManagerGroup != null)
    {
      dockingManagerGroup.remove(holder.getDockingManager());
    }
    
    // The names are copied first, so the loop does not depend on changes that shutting a frame
    // makes to the manager's frame list.
    for (Object name : new LinkedList(getDockingManager().getAllFrames()))
    {
      DockableFrame fr = getDockingManager().getFrame(name.toString());
      
      if (fr != null)
      {
        if (fr instanceof InternalFrame)
        {
          ((InternalFrame)fr).shutdown();
        }
      }
    }
  }
  
  public List<String> getElementNames()
  {
    return holder.getDockingManager().getAllFrameNames();
  }
  
  public DashboardElement getElement(String key)
  {
    // Returns null for an unknown key.
    return (InternalFrame)holder.getDockingManager().getFrame(key);
  }
  
  @Override
  public boolean removeElementImpl(String key, boolean removeIfHidden)
  {
    // Returns false only when an existing frame refuses to shut down; an unknown key, or a hidden
    // frame kept because removeIfHidden is false, returns true. Example: if frame "report"
    // refuses, addElement renames the new element to "report_" plus the current milliseconds and
    // adds it beside the old one.
    InternalFrame frame = (InternalFrame) holder.getDockingManager().getFrame(key);
    
    if (frame != null && (removeIfHidden || !frame.isHidden()))
    {
      if (!frame.canShutdown())
      {
        return false;
      }
      
      frame.shutdown();
      
      // The keep-previous-state flag is passed only for non-transient frames.
      holder.getDockingManager().removeFrame(key, !frame.isTransient());
    }
    
    return true;
  }
  
  @Override
  public void addElementImpl(DashboardElement element, boolean activate)
  {
    InternalFrame frame = (InternalFrame) element;

    holder.getDockingManager().addFrame(frame);
    
    // Transient frames are shown explicitly as soon as they are added.
    if (frame.isTransient())
    {
      holder.getDockingManager().showFrame(frame.getKey());
    }
    
    // Hidden frames are never activated, even when activate is true.
    if (activate && !frame.isHidden())
    {
      holder.getDockingManager().activateFrame(frame.getKey());
    }
  }
  
  public void showElement(String key)
  {
    // Unknown keys are ignored; a known frame is shown and then activated.
    DockableFrame f = holder.getDockingManager().getFrame(key);
    
    if (f != null)
    {
      holder.getDockingManager().showFrame(key);
      holder.getDockingManager().activateFrame(key);
    }
  }  
  
  public void hideElement(String key)
  {
    DockableFrame f = holder.getDockingManager().getFrame(key);
    
    if (f != null)
    {
      holder.getDockingManager().hideFrame(key);
    }
  }    
  
  /**
   * Works on any manager; the final resetToDefault puts the manager into its default layout with
   * these settings in effect.
   */
  public static void customizeDockingManager(DockingManager manager)
  {
    manager.setUseFrameState(true);
    manager.setUseFrameBounds(true);
    manager.setGroupAllowedOnSidePane(true);
    manager.setSideDockAllowed(true);
    manager.setOutlineMode(2);
    manager.setInitSplitPriority(0);
    manager.setShowWorkspace(false);
    manager.setUsePref(false);    
    manager.resetToDefault();
  }
  
  /**
   * Keeps each floating window's resizability in step with its contents: after every hierarchy
   * change, the window is made non-resizable if any InternalFrame floating directly inside it is
   * not resizable.
   */
  private static final class FloatingContainerResizeManager implements DockingManager.FloatingContainerCustomizer
  {
    public void customize(final FloatingContainer floatingContainer)
    {
      HierarchyListener listener = new HierarchyListener()
      {
        public void hierarchyChanged(HierarchyEvent e)
        {
          boolean hasUnresizableFrames = false;
          
          for (String key : floatingContainer.getDockingManager().getAllFrames())
          {
            DockableFrame df = floatingContainer.getDockingManager().getFrame(key);
            
            FloatingContainer parent = ClientUtils.getFloatingContainer(df);

            // Frames of the same manager that are docked elsewhere or float in another window are
            // skipped.
            if (Util.equals(floatingContainer, parent))
            {
              if (df instanceof InternalFrame)
              {
                InternalFrame frame = (InternalFrame)df;
                
                if (!frame.isResizable())
                {
                  hasUnresizableFrames = true;
                }
              }
            }
          }
          
          floatingContainer.setResizable(!hasUnresizableFrames);
        }
      };      
      
      // The listener is attached only for these three container kinds; any other FloatingContainer
      // keeps its initial resizability.
      if (floatingContainer instanceof DialogFloatingContainer)
      {
        ((DialogFloatingContainer)floatingContainer).addHierarchyListener(listener);        
      } 
      else if (floatingContainer instanceof WindowFloatingContainer)
      {
        ((WindowFloatingContainer)floatingContainer).addHierarchyListener(listener);        
      } 
      else if (floatingContainer instanceof FrameFloatingContainer)
      {
        ((FrameFloatingContainer)floatingContainer).addHierarchyListener(listener);
      }
    }
  }
}
