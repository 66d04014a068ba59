/*
 * Keeps a check-box menu item and a docked frame in step in both directions. The docking manager's
 * shown and hidden events tick or untick the item, and toggling the item asks the holder's docking
 * manager to show or hide the frame by its key. The constructor only ticks the item when the frame
 * is already showing and never unticks it.
 */
package com.renretec.aggregate.client.guibuilder;

import com.jidesoft.docking.DockableHolder;
import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;
import com.renretec.aggregate.client.gui.InternalFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

class FrameWithMenuItemRelator extends DockableFrameAdapter implements ActionListener
{
    private final JMenuItem menuItem;
    private final InternalFrame frame;
    private final DockableHolder dockableHolder;
    
    public FrameWithMenuItemRelator(JCheckBoxMenuItem menuItem, InternalFrame frame, DockableHolder dockableHolder)
    {
        this.menuItem = menuItem;
        this.frame = frame;
        this.dockableHolder = dockableHolder;
        if (frame.isShowing()) menuItem.setSelected(true);      
    }

    @Override
    public void dockableFrameShown(DockableFrameEvent dockableFrameEvent)
    {
        menuItem.setSelected(true);
    }

    @Override
    public void dockableFrameHidden(DockableFrameEvent dockableFrameEvent)
    {
        menuItem.setSelected(false);
    }

    public void actionPerformed(ActionEvent e)
    {
        // The item is taken from the event source rather than the field, so this listener must
        // only be registered on check-box menu items.
        JCheckBoxMenuItem menuItem = (JCheckBoxMenuItem)e.getSource();
        if (menuItem.getState())
        {
            dockableHolder.getDockingManager().showFrame(frame.getKey());
        }
        else
        {
            dockableHolder.getDockingManager().hideFrame(frame.getKey());
        }
    }
}
