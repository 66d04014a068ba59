// Stands in for the commercial JIDE Grids' tree filter field (com.jidesoft.tree.QuickTreeFilterField),
// which jide-oss lacks and no registry serves: only the members this project calls. Plain Swing: a
// text field whose text filters a tree model; the display model shows the nodes whose text contains
// the searched text (ignoring case), their ancestors and, if asked, all their children.
package com.jidesoft.tree;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A field filtering a tree model as the user types.
 */
public class QuickTreeFilterField extends JPanel
{
  private final TreeModel treeModel;
  private final DisplayTreeModel displayTreeModel;
  private final JTextField textField = new JTextField();
  private boolean keepAllChildren;
  private JTree tree;

  public QuickTreeFilterField(TreeModel treeModel)
  {
    super(new BorderLayout());
    this.treeModel = treeModel;
    this.displayTreeModel = new DisplayTreeModel();
    add(textField, BorderLayout.CENTER);
    textField.getDocument().addDocumentListener(new DocumentListener()
    {
      public void insertUpdate(DocumentEvent e)
      {
        filterChanged();
      }

      public void removeUpdate(DocumentEvent e)
      {
        filterChanged();
      }

      public void changedUpdate(DocumentEvent e)
      {
        filterChanged();
      }
    });
  }

  public void setKeepAllChildren(boolean keepAllChildren)
  {
    this.keepAllChildren = keepAllChildren;
  }

  public void setTree(JTree tree)
  {
    this.tree = tree;
  }

  public TreeModel getDisplayTreeModel()
  {
    return displayTreeModel;
  }

  public String getSearchingText()
  {
    return textField.getText();
  }

  public void setSearchingText(String text)
  {
    textField.setText(text);
  }

  private String filter()
  {
    return textField.getText().trim().toLowerCase();
  }

  private void filterChanged()
  {
    displayTreeModel.structureChanged();
    if (tree != null)
    {
      for (int i = 0; i < tree.getRowCount(); i++)
      {
        tree.expandRow(i);
      }
    }
  }

  private boolean matches(Object node)
  {
    return String.valueOf(node).toLowerCase().contains(filter());
  }

  /**
   * True if the node or one of its descendants matches.
   */
  private boolean visible(Object node)
  {
    if (matches(node))
    {
      return true;
    }
    for (int i = 0; i < treeModel.getChildCount(node); i++)
    {
      if (visible(treeModel.getChild(node, i)))
      {
        return true;
      }
    }
    return false;
  }

  private List<Object> children(Object parent)
  {
    List<Object> res = new ArrayList<Object>();
    boolean all = filter().isEmpty() || (keepAllChildren && matchesSelfOrAncestor(parent));
    for (int i = 0; i < treeModel.getChildCount(parent); i++)
    {
      Object child = treeModel.getChild(parent, i);
      if (all || visible(child))
      {
        res.add(child);
      }
    }
    return res;
  }

  private boolean matchesSelfOrAncestor(Object node)
  {
    TreePath path = pathTo(treeModel.getRoot(), node, new TreePath(treeModel.getRoot()));
    if (path == null)
    {
      return matches(node);
    }
    for (Object o : path.getPath())
    {
      if (matches(o))
      {
        return true;
      }
    }
    return false;
  }

  private TreePath pathTo(Object from, Object node, TreePath path)
  {
    if (from == node)
    {
      return path;
    }
    for (int i = 0; i < treeModel.getChildCount(from); i++)
    {
      Object child = treeModel.getChild(from, i);
      TreePath found = pathTo(child, node, path.pathByAddingChild(child));
      if (found != null)
      {
        return found;
      }
    }
    return null;
  }

  /**
   * The filtered view of the model; with an empty filter it passes the model's events on as they
   * are.
   */
  private final class DisplayTreeModel implements TreeModel, TreeModelListener
  {
    private final List<TreeModelListener> listeners = new ArrayList<TreeModelListener>();

    DisplayTreeModel()
    {
      treeModel.addTreeModelListener(this);
    }

    public Object getRoot()
    {
      return treeModel.getRoot();
    }

    public Object getChild(Object parent, int index)
    {
      if (filter().isEmpty())
      {
        return treeModel.getChild(parent, index);
      }
      return children(parent).get(index);
    }

    public int getChildCount(Object parent)
    {
      if (filter().isEmpty())
      {
        return treeModel.getChildCount(parent);
      }
      return children(parent).size();
    }

    public boolean isLeaf(Object node)
    {
      return treeModel.isLeaf(node);
    }

    public void valueForPathChanged(TreePath path, Object newValue)
    {
      treeModel.valueForPathChanged(path, newValue);
    }

    public int getIndexOfChild(Object parent, Object child)
    {
      if (filter().isEmpty())
      {
        return treeModel.getIndexOfChild(parent, child);
      }
      return children(parent).indexOf(child);
    }

    public void addTreeModelListener(TreeModelListener l)
    {
      listeners.add(l);
    }

    public void removeTreeModelListener(TreeModelListener l)
    {
      listeners.remove(l);
    }

    void structureChanged()
    {
      Object root = getRoot();
      if (root == null)
      {
        return;
      }
      TreeModelEvent e = new TreeModelEvent(this, new Object[] { root });
      for (TreeModelListener l : new ArrayList<TreeModelListener>(listeners))
      {
        l.treeStructureChanged(e);
      }
    }

    private boolean passThrough(TreeModelEvent e)
    {
      if (!filter().isEmpty())
      {
        structureChanged();
        return false;
      }
      return true;
    }

    public void treeNodesChanged(TreeModelEvent e)
    {
      if (passThrough(e))
      {
        for (TreeModelListener l : new ArrayList<TreeModelListener>(listeners))
        {
          l.treeNodesChanged(e);
        }
      }
    }

    public void treeNodesInserted(TreeModelEvent e)
    {
      if (passThrough(e))
      {
        for (TreeModelListener l : new ArrayList<TreeModelListener>(listeners))
        {
          l.treeNodesInserted(e);
        }
      }
    }

    public void treeNodesRemoved(TreeModelEvent e)
    {
      if (passThrough(e))
      {
        for (TreeModelListener l : new ArrayList<TreeModelListener>(listeners))
        {
          l.treeNodesRemoved(e);
        }
      }
    }

    public void treeStructureChanged(TreeModelEvent e)
    {
      if (passThrough(e))
      {
        for (TreeModelListener l : new ArrayList<TreeModelListener>(listeners))
        {
          l.treeStructureChanged(e);
        }
      }
    }
  }
}
