/*
 * Hosts dashboard elements as gadgets in a single JIDE dashboard, which has a fixed number of
 * resizable columns and sits in a vertically scrolling pane. Each added element must be an
 * InternalFrame. It is wrapped in a DashboardGadget, registered with the gadget manager and shown
 * in the column given by its window location index. Closing a frame only hides its gadget
 * component. A gadget listener asks the main frame to remove the dashboard once no components
 * remain, except while an add is in progress.
 */
package com.renretec.aggregate.client.gui.dashboard;

import com.jidesoft.dashboard.Dashboard;
import com.jidesoft.dashboard.Gadget;
import com.jidesoft.dashboard.GadgetComponent;
import com.jidesoft.dashboard.GadgetEvent;
import com.jidesoft.dashboard.GadgetListener;
import com.jidesoft.dashboard.GadgetManager;
import com.jidesoft.dashboard.SingleDashboardHolder;
import com.jidesoft.swing.JideBoxLayout;
import com.renretec.aggregate.client.gui.InternalFrame;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.DmfComponent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

@SuppressWarnings({"LeakingThisInConstructor", "rawtypes"})
public class ScrollableDashboard extends AbstractDashboard
{
  private static final int GAP = 3;
  
  private final String key;
  private final SingleDashboardHolder holder = new SingleDashboardHolder();
   
  public ScrollableDashboard(String key, int columnCount)
  {
    this.key = key;
    
    setLayout(new BorderLayout());
    
    // With horizontal scrolling off, the columns share the viewport width and only vertical
    // overflow scrolls.
    JScrollPane sp = new JScrollPane(holder, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    add(sp, BorderLayout.CENTER);
    
    final Dashboard dashboard = holder.getActiveDashboard();    
    dashboard.setColumnResizable(true);
    dashboard.setColumnCount(columnCount);
    // GAP pixels of padding go around the dashboard, and the loop at the end of the constructor
    // uses the same GAP between stacked gadgets, so the spacing is 3 pixels everywhere.
    dashboard.setBorder(BorderFactory.createEmptyBorder(GAP, GAP, GAP, GAP));
    
    holder.setRowResizable(false);
    holder.setShowGripper(true);

    // Only one instance per gadget key is allowed, which is why addElement removes or renames an
    // element whose key already exists.
    holder.getGadgetManager().setAllowMultipleGadgetInstances(false);
    
    holder.getGadgetManager().addGadgetListener(new GadgetListener()
    {
      public void eventHappened(GadgetEvent e)
      {
        // Remove the dashboard once its last gadget is closed
        if (e.getID() == 13204)
        {
          // isAddingElement keeps the dashboard alive while addElement replaces its last gadget.
          if (dashboard.getGadgetComponents().length == 0 && !isAddingElement())
          {
            ComponentHelper.getMainFrame().removeDashboard(getKey());
          }
        }
      }
    });
    
    // Each of the columnCount column containers is cast to JideBoxLayout to set the gap.
    for (int i = 0; i < columnCount; i++)
    {
      Container container = dashboard.getGadgetContainer(i);
      
      JideBoxLayout layout = (JideBoxLayout) container.getLayout();
      
      layout.setGap(GAP);
    }    
  }
  
  public String getKey()
  {
    return key;
  }
  
  // Returns the dashboard itself, which wraps the holder in its scroll pane.
  public DmfComponent getHolder()
  {
    return this;
  }
  
  public boolean isScrollable()
  {
    return true;
  }  
  
  public void dispose()
  {
    getGadgetManager().removeAllDashboards();
  }
  
  public void resetLayout()
  {
    
  }
  
  public byte[] getLayoutData()
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
    return baos.toByteArray();
  }
  
  public void applyLayoutData(byte[] layoutData)
  {
    if (layoutData == null || layoutData.length == 0)
    {
      return;
    }

    ByteArrayInputStream bais = new ByteArrayInputStream(layoutData);
  }
  
  public GadgetManager getGadgetManager()
  {
    return holder.getGadgetManager();
  }
  
  public List<String> getElementNames()
  {
    // Lists only gadgets whose components are on the active dashboard; registered gadgets that are
    // hidden are left out.
    List<String> res = new LinkedList<>();
    
    for (GadgetComponent gc : holder.getActiveDashboard().getGadgetComponents())
    {
      Gadget gadget = gc.getGadget();
      
      if (gadget != null)
      {
        res.add(gadget.getKey());
      }
    }
    
    return res;
  }
  
  public DashboardElement getElement(String key)
  {
    // Unknown keys, and gadgets that are not DashboardGadget instances, yield null.
    Gadget gadget = holder.getGadgetManager().getGadget(key);
    
    if (gadget instanceof DashboardGadget)
    {
       return ((DashboardGadget)gadget).getElement();
    }
    
    return null;
  }
  
  public boolean removeElementImpl(String key, boolean removeIfHidden)
  {
    // An unknown key counts as removed, and removeIfHidden is not consulted. Otherwise the result
    // comes from removeGadget, so a false there makes addElement give the new element a key with a
    // timestamp suffix.
    Gadget gadget = getGadgetManager().getGadget(key);
    
    if (gadget != null)
    {
      // createGadgetComponent returns the element's existing component, so this hides the
      // displayed component rather than a new one.
      getGadgetManager().hideGadgetComponent(gadget.createGadgetComponent());
      return getGadgetManager().removeGadget(key);
    }
    
    return true;
  }

  @Override
  public void addElementImpl(DashboardElement element, boolean activate)
  {
    // Must run on the event dispatch thread, because it changes Swing components.
    if (!SwingUtilities.isEventDispatchThread())
    {
      throw new IllegalStateException("Dashboard initialization from non-swing thread");
    }
    
    final InternalFrame frame = (InternalFrame)element;
   
    frame.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY), BorderFactory.createLineBorder(Color.WHITE, 1)));
    
    // The constructor also sets the gadget on the element, linking the two before the close action
    // refers to the gadget.
    final DashboardGadget gadget = new DashboardGadget(element);
  
    frame.setOpaque(true);
    // Closing hides the component but leaves the gadget registered, so showElement can bring it
    // back.
    frame.setCloseAction(new AbstractAction()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        gadget.getGadgetManager().hideGadgetComponent(gadget.createGadgetComponent());
        holder.revalidate();
        holder.repaint();
      }
    });

    getGadgetManager().addGadget(gadget);
    
    // Shown on the active dashboard, in the column taken from the element's window location index.
    getGadgetManager().showGadget(gadget, holder.getActiveDashboard(), element.getWindowLocation().getIndex(), -1);
  }

  public void showElement(String key)
  {
    getGadgetManager().showGadget(getGadgetManager().getGadget(key));
  }
  
  public void hideElement(String key)
  {
    GadgetComponent gc = getGadgetManager().getGadget(key).createGadgetComponent();
    
    if (gc != null)
    {
      getGadgetManager().hideGadgetComponent(gc);
    }
  }
}
