/*
 * Shows a WList as a Swing JList whose model holds the item keys, while the widget keeps its
 * selection as the values those keys map to. A user selection is converted from keys to values and
 * written to the widget only when it differs. Changes to the widget's items or selection are
 * applied back to the JList by index, again only when they differ, which stops the two sides from
 * echoing each other. The selection listener is attached only in interactive mode and detached
 * before a list is replaced or the renderer stops.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.component.WList;
import com.renretec.aggregate.common.widget.context.WListContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ListSwingRenderer extends DefaultSwingComponentRenderer<WList, WListContext, JList, SwingRendererSupport> {

  private ListSelectionListener listener = new ListSelectionListener() {
    @Override
    public void valueChanged(ListSelectionEvent e) {
      // Fires the raw event first, then maps the selected keys to their values in the item map's
      // key order. The loop stops once it has found as many values as there are selected keys;
      // with two keys selected, it ends at the second match.
      getComponentContext().fireListSelection(e);
      List<Object> selectedKeys = Arrays.asList(list.getSelectedValues());
      List<Object> values = new LinkedList<Object>();
      Map<String, Object> listItems = getComponent().getListItems();
      for (Object key : listItems.keySet()) {
        if (!selectedKeys.contains(key)) {
          continue;
        }
        values.add(listItems.get(key));
        if (values.size() == selectedKeys.size()) {
          break;
        }
      }

      List<Object> selectedItems = getComponent().getSelectedItems();
      // The check ignores order, so a selection matching the stored one in any order is not
      // written back and does not start another round of updates.
      if (selectedItems.size() != values.size() || !selectedItems.containsAll(values))
        getComponent().setSelectedItems(values);
    }
  };
  private JList list;

  public ListSwingRenderer(WListContext list, AbstractSwingWidgetEngine engine) {
    super(list, engine);
  }

  @Override
  public JList createRender() {
    // On a re-render the listener is removed from the previous JList, so that list stops updating
    // the widget.
    if (getRendererSupport().isInteractive() && list != null)
      list.removeListSelectionListener(listener);

    list = new JList();
    list.setAutoscrolls(true);

    WList listComponent = (WList) getComponentContext().getComponent();
    setListModel(listComponent.getListItems(), list);
    list.setLayoutOrientation(listComponent.getLayoutOrientation());
    list.setSelectionMode(listComponent.getSelectionMode());

    if (getRendererSupport().isInteractive())
      list.addListSelectionListener(listener);

    return list;
  }

  @Override
  public void componentPropertyChanged(String prop) {
    listPropertyChanged(getComponentContext(), prop, (JList) getRender());
    super.componentPropertyChanged(prop);
  }

  @Override
  public void stop() {
    if (getRendererSupport().isInteractive() && list != null)
      list.removeListSelectionListener(listener);
    super.stop();
  }

  /**
   * For each selected value, finds the first list index whose key maps to an equal value, and
   * skips values with no such key. For example, items {a:1, b:2, c:3} with selection [3, 9] give
   * indices [2].
   */
  public static void setListSelections(JList list, List selected, Map listItems) {
    int selectedCount = 0;
    int[] inds = new int[selected.size()];
    for (Object val : selected) {
      int index = -1;
      for (int i = 0; i < list.getModel().getSize(); i++) {
        Object key = list.getModel().getElementAt(i);
        if (val.equals(listItems.get(key))) {
          index = i;
          break;
        }
      }
      if (index != -1) {
        inds[selectedCount] = index;
        selectedCount++;
      }
    }
    // Values missing from the list must not leave zero indices behind
    inds = Arrays.copyOf(inds, selectedCount);
    // Indices are set only when they differ, which avoids firing the selection listener just to
    // write back the same selection.
    if (!Arrays.equals(list.getSelectedIndices(), inds))
      list.setSelectedIndices(inds);
  }

  public static void setListModel(Map items, JList list) {
    // A null item map leaves the current model and its selection untouched.
    if (items != null) {
      DefaultListModel model = new DefaultListModel();
      for (Object s : items.keySet()) {
        model.addElement(s);
      }
      list.setModel(model);
    }
  }

  public static void listPropertyChanged(WListContext listContext, String prop, JList list) {
    if (prop.equals("listItems")) {
      // A new model drops the old selection, so the selection is saved first and applied again.
      List<Object> selected = new LinkedList<Object>(((WList) listContext.getComponent()).getSelectedItems());
      setListModel(((WList) listContext.getComponent()).getListItems(), list);
      setListSelections(list, selected, ((WList) listContext.getComponent()).getListItems());
    } else if (prop.equals("selectedItems")) {
      setListSelections(list, ((WList) listContext.getComponent()).getSelectedItems(), ((WList) listContext.getComponent()).getListItems());
    }
  }
}
