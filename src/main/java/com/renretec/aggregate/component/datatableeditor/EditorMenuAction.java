/*
 * Wraps a titled command as a context-menu item bound to one cell. createMenuItem captures the
 * entity, record and field the menu was opened on, and clicking the item hands exactly those to
 * the subclass's execute.
 */
package com.renretec.aggregate.component.datatableeditor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import com.renretec.aggregate.common.datatable.DataRecord;

/**
 * An entry of the context menu of a table or properties editor, run on the entity (a variable
 * name), record and field the menu was opened on.
 */
public abstract class EditorMenuAction
{
  private final String title;

  public EditorMenuAction(String title)
  {
    this.title = title;
  }

  public String getTitle()
  {
    return title;
  }

  /**
   * Builds the menu item running this action for the given cell; subclasses may adjust it.
   */
  public JMenuItem createMenuItem(final String entity, final DataRecord record, final String field)
  {
    JMenuItem item = new JMenuItem(title);
    item.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // Runs on the Swing event thread when the item is clicked. It uses the values captured
        // when the item was built, so an item made for one cell never acts on another.
        execute(entity, record, field);
      }
    });
    return item;
  }

  public abstract void execute(String entity, DataRecord record, String field);
}
