/*
 * Wraps one desktop component in a dockable frame that also serves as its own dashboard gadget
 * component. The constructor turns the window location into the docking side, index and preferred
 * size, and places the main component in the BorderLayout centre. setMainComponent swaps
 * components in place. shutdown first calls saveFrameData, so the component's frame data is read
 * while it is still alive and stays available through getFrameData afterwards. The gadget field is
 * only stored for whoever sets it.
 */
package com.renretec.aggregate.client.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;

import com.jidesoft.dashboard.Gadget;
import com.jidesoft.dashboard.GadgetComponent;
import com.jidesoft.docking.DockableFrame;
import com.renretec.aggregate.client.gui.dashboard.DashboardElement;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.aggregate.component.DmfComponent;

/**
 * A client frame holding one desktop component (its main component). It is docked by its window
 * location (side and index) and can be shown as an element of a dashboard.
 */
public class InternalFrame extends DockableFrame implements DashboardElement, GadgetComponent
{
  public static final Dimension SIZE_GB_PALETTE = new Dimension(1000, 90);
  public static final Dimension SIZE_GB_RESOURCES = new Dimension(250, 300);
  public static final Dimension SIZE_GB_ENTITY_SELECTOR = new Dimension(250, 300);
  public static final Dimension SIZE_GB_WORK_FORM = new Dimension(700, 600);
  public static final Dimension SIZE_GB_PROPERTIES_EDITOR = new Dimension(350, 600);

  private final WindowLocation location;
  private final boolean resizable;
  private final String helpId;
  private DmfComponent mainComponent;
  private Gadget gadget;
  private Object frameData;

  /**
   * @param key           Key of the frame, unique in its holder
   * @param title         Title shown in the frame's title bar
   * @param location      Side, index and size the frame is docked with
   * @param mainComponent Component shown in the frame, or null to fill it later
   * @param transientFrame True for a frame shown for a while only (a preview), not kept in layouts
   * @param fixedSize     True if the frame may not be resized
   * @param helpId        Help topic of the frame, or null
   */
  public InternalFrame(String key, String title, WindowLocation location, DmfComponent mainComponent, boolean transientFrame, boolean fixedSize,
      String helpId)
  {
    super(key);
    // A null location is replaced by a default one, so the calls below and getWindowLocation never
    // deal with null.
    this.location = location != null ? location : new WindowLocation();
    // Stored inverted: fixedSize true makes isResizable return false.
    this.resizable = !fixedSize;
    this.helpId = helpId;
    setTitle(title);
    setTransient(transientFrame);
    setInitSide(this.location.getSide());
    setInitIndex(this.location.getIndex());
    // The preferred size is only set when the location carries one; otherwise the docking
    // framework's own sizing applies.
    if (this.location.getSize() != null)
    {
      setPreferredSize(this.location.getSize());
    }
    // Set before setMainComponent, which adds the component to BorderLayout.CENTER.
    setLayout(new BorderLayout());
    // Null is accepted here. It leaves the frame empty until setMainComponent is called with a
    // component.
    setMainComponent(mainComponent);
  }

  public String getHelpId()
  {
    return helpId;
  }

  /**
   * Whether the frame fills its holder alone; frames here are never maximized.
   */
  public boolean isMaximized()
  {
    return false;
  }

  public boolean isResizable()
  {
    return resizable;
  }

  public DmfComponent getMainComponent()
  {
    return mainComponent;
  }

  /**
   * Replaces the main component; the old one is removed from the frame but not shut down.
   */
  public void setMainComponent(DmfComponent component)
  {
    // Removing the old component first keeps at most one component in the centre slot.
    if (mainComponent != null)
    {
      remove(mainComponent);
    }
    mainComponent = component;
    if (component != null)
    {
      add(component, BorderLayout.CENTER);
    }
    // Needed because the frame may already be on screen when its component changes.
    revalidate();
    repaint();
  }

  public void setTitleAndMainComponent(String title, DmfComponent component)
  {
    setTitle(title);
    setMainComponent(component);
  }

  /**
   * False if the main component refuses to close (it has nothing that refuses here).
   */
  public boolean canShutdown()
  {
    return true;
  }

  /**
   * Keeps the main component's frame data and shuts the component down.
   */
  public void shutdown()
  {
    // Must come before shutdown, so readFrameData is called on a component that is still alive.
    saveFrameData();
    if (mainComponent != null)
    {
      mainComponent.shutdown();
    }
  }

  @Override
  public void saveFrameData()
  {
    if (mainComponent != null)
    {
      // With no main component, the value from an earlier save is kept rather than cleared.
      frameData = mainComponent.readFrameData();
    }
  }

  /**
   * Frame data kept by the last saveFrameData, or null.
   */
  public Object getFrameData()
  {
    return frameData;
  }

  @Override
  public WindowLocation getWindowLocation()
  {
    return location;
  }

  @Override
  public void setGadget(Gadget gadget)
  {
    this.gadget = gadget;
  }

  @Override
  public Gadget getGadget()
  {
    return gadget;
  }

  @Override
  public GadgetComponent getComponent()
  {
    // The frame is its own gadget component, so the gadget and the dashboard element are the same
    // object.
    return this;
  }
}
