/*
 * Builds both dashboard kinds on the Swing event thread through invokeAndWait, so each test body
 * runs and finishes there before the test thread goes on. The dockable test checks replacement by
 * key and that layout data carries the hidden flag. The scrollable test looks inside the JIDE
 * holder in the scroll pane to see which gadget container each frame landed in, then hands the
 * dashboard back to the test thread to try an add from there.
 */
package com.renretec.aggregate.client.gui.dashboard;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import junit.framework.TestCase;

import com.jidesoft.dashboard.SingleDashboardHolder;
import com.jidesoft.docking.DockingManagerGroup;
import com.renretec.aggregate.client.gui.InternalFrame;
import com.renretec.aggregate.common.util.WindowLocation;

/**
 * Client dashboards: an element with a key already present replaces the old one, hidden elements
 * stay hidden through the layout data, and a scrollable dashboard places elements in the column
 * their location gives and refuses elements added off the Swing thread.
 */
public class TestClientDashboards extends TestCase
{
  /**
   * Builds a frame whose key and title are both the given key; the third WindowLocation argument
   * is the index the scrollable test uses as the column, 0 for left and 1 for right.
   */
  private static InternalFrame frame(String key, int index)
  {
    return new InternalFrame(key, key, new WindowLocation(0, 0, index, new Dimension(100, 50)), null, false, false, null);
  }

  public void testDockableDashboardReplacesAndKeepsHiddenElements() throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable()
    {
      @Override
      public void run()
      {
        DockableDashboard dashboard = new DockableDashboard("dash", new DockingManagerGroup(), null);
        InternalFrame first = frame("a", 0);
        dashboard.addElement(first, true);
        dashboard.addElement(frame("b", 1), false);

        // A second frame with key a replaces the first instead of being added beside it, and the
        // name list then ends with it: the order goes from a, b to b, a.
        InternalFrame second = frame("a", 0);
        dashboard.addElement(second, true);
        assertEquals(Arrays.asList("b", "a"), dashboard.getElementNames());
        assertSame(second, dashboard.getElement("a"));
        assertEquals("a", second.getKey());

        dashboard.hideElement("b");
        // The layout is captured while b is hidden, so after showing b, applying this data must
        // hide b again while a, visible at capture time, stays shown.
        byte[] layout = dashboard.getLayoutData();
        dashboard.showElement("b");
        assertFalse(((InternalFrame) dashboard.getElement("b")).isHidden());

        dashboard.applyLayoutData(layout);
        assertTrue(((InternalFrame) dashboard.getElement("b")).isHidden());
        assertFalse(((InternalFrame) dashboard.getElement("a")).isHidden());
      }
    });
  }

  public void testScrollableDashboardColumnsAndSwingThread() throws Exception
  {
    // Carries the dashboard built on the event thread out to the test thread; invokeAndWait
    // returning makes the set visible to the later get.
    final AtomicReference<ScrollableDashboard> ref = new AtomicReference<ScrollableDashboard>();
    SwingUtilities.invokeAndWait(new Runnable()
    {
      @Override
      public void run()
      {
        ScrollableDashboard dashboard = new ScrollableDashboard("dash", 2);
        InternalFrame left = frame("left", 0);
        InternalFrame right = frame("right", 1);
        dashboard.addElement(left, true);
        dashboard.addElement(right, true);
        assertEquals(Arrays.asList("left", "right"), dashboard.getElementNames());
        // Component 0 of the scrollable dashboard is a scroll pane whose view is the
        // single-dashboard holder; gadget container n of its active dashboard is column n, so left
        // with index 0 must sit in container 0 and right with index 1 in container 1.
        SingleDashboardHolder holder = (SingleDashboardHolder) ((JScrollPane) dashboard.getComponent(0)).getViewport().getView();
        assertSame(holder.getActiveDashboard().getGadgetContainer(0), left.getParent());
        assertSame(holder.getActiveDashboard().getGadgetContainer(1), right.getParent());
        ref.set(dashboard);
      }
    });

    ScrollableDashboard dashboard = ref.get();
    try
    {
      // This call runs on the test thread, not the event thread, and must be refused with
      // IllegalStateException.
      dashboard.addElement(frame("late", 0), true);
      fail("Adding off the Swing thread must fail");
    }
    catch (IllegalStateException expected)
    {
    }
    // The refused add must leave the adding flag cleared.
    assertFalse(dashboard.isAddingElement());
  }
}
