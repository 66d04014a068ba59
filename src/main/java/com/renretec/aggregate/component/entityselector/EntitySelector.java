/*
 * Builds a Swing tree of contexts and their entities for picking them, and reads each node's
 * children only when needed. The constructor builds the root node and model, installs a
 * will-expand listener and starts loading the root's children. Later, expanding a node that still
 * needs children calls expandNode, which hands the read to the shared I/O thread pool. Background
 * code then changes the tree through insertNodeInto, nodeChanged, removeAllChildren and
 * expandPath, each of which applies its change on the Swing event thread. Parameters holds the
 * options shared by all nodes.
 */
package com.renretec.aggregate.component.entityselector;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.DmfComponent;

/**
 * A tree of contexts and their entities (variables with their fields, functions with their input
 * and output fields, events, actions) to pick entities from. Children of a node are read when it
 * is first expanded, off the Swing thread.
 */
public class EntitySelector extends DmfComponent
{
  private final Window owner;
  private final Parameters parameters;
  private final EntityNode rootNode;
  private final DefaultTreeModel model;
  private final JTree tree;
  /**
   * Volatile, so a value written on one thread is seen by readers on other threads without
   * locking.
   */
  private volatile boolean defaultContextExpansion;

  public EntitySelector(Window owner, ContextManager contextManager, Parameters.EntityFilter filter, Context rootContext, Context defaultContext,
      Context expandedContext, boolean showChildren, boolean allowMasks, boolean showVars, boolean showFuncs, boolean showEvents, boolean showActions)
  {
    this.owner = owner;
    this.parameters = new Parameters(contextManager, filter, rootContext, defaultContext, expandedContext, showChildren, allowMasks, showVars, showFuncs,
        showEvents, showActions);
    // Expansion toward a context only applies when one was given; with a null expandedContext it
    // starts off.
    this.defaultContextExpansion = expandedContext != null;

    rootNode = new EntityNode(rootContext, null, defaultContext, false);
    // asksAllowsChildren is true, so a node counts as a leaf only when it allows no children. A
    // node that allows children therefore shows an expand handle before any child is loaded, and
    // expanding it is what triggers the read.
    model = new DefaultTreeModel(rootNode, true);
    tree = new JTree(model);
    tree.setRootVisible(true);
    tree.setShowsRootHandles(true);
    tree.setCellRenderer(new EntityCellRenderer());
    // Per-node tool tips set by the renderer only appear once the tree is registered with the
    // shared ToolTipManager.
    javax.swing.ToolTipManager.sharedInstance().registerComponent(tree);

    tree.addTreeWillExpandListener(new TreeWillExpandListener()
    {
      @Override
      public void treeWillExpand(TreeExpansionEvent event)
      {
        Object last = event.getPath().getLastPathComponent();
        // Only nodes that still report children to load start a read; already loaded nodes simply
        // expand. expandNode only queues the work, so the Swing thread is not held up by the read.
        if (last instanceof EntityNode && ((EntityNode) last).willLoadChildren())
        {
          // autoExpand is false because the user is already expanding this node.
          expandNode((EntityNode) last, false);
        }
      }

      @Override
      public void treeWillCollapse(TreeExpansionEvent event)
      {
      }
    });

    setLayout(new BorderLayout());
    add(new JScrollPane(tree), BorderLayout.CENTER);

    // The root's children are read right away, and the root is expanded afterwards without waiting
    // for the user.
    expandNode(rootNode, true);
  }

  public Window getOwner()
  {
    return owner;
  }

  public Parameters getParameters()
  {
    return parameters;
  }

  public JTree getTree()
  {
    return tree;
  }

  public DefaultTreeModel getModel()
  {
    return model;
  }

  public EntityNode getRootNode()
  {
    return rootNode;
  }

  /**
   * Whether nodes on the way to the expanded context are still expanded as they appear.
   */
  public boolean isDefaultContextExpansion()
  {
    return defaultContextExpansion;
  }

  public void setDefaultContextExpansion(boolean defaultContextExpansion)
  {
    this.defaultContextExpansion = defaultContextExpansion;
  }

  /**
   * Reads the node's children in the background; with autoExpand the node is expanded after.
   */
  public void expandNode(EntityNode node, boolean autoExpand)
  {
    // Prevents a second read of a node that is still loading, as when it is expanded, collapsed
    // and expanded again before the first read ends. The flag is set on the calling thread before
    // the task is queued.
    if (node.isBeingUpdated())
    {
      return;
    }
    node.setBeingUpdated(true);
    ComponentHelper.getIoThreadPool().execute(new NodeExpander(this, node, autoExpand));
  }

  public void expandPath(final TreePath path)
  {
    // On the event thread this runs at once; from any other thread the caller waits until the tree
    // has expanded.
    onSwingThread(new Runnable()
    {
      @Override
      public void run()
      {
        tree.expandPath(path);
      }
    });
  }

  public void insertNodeInto(final EntityNode child, final EntityNode parent)
  {
    onSwingThread(new Runnable()
    {
      @Override
      public void run()
      {
        // Appending at the current child count keeps children in insertion order. Going through
        // the model fires the insertion event, so the tree shows the new node.
        model.insertNodeInto(child, parent, parent.getChildCount());
      }
    });
  }

  public void nodeChanged(final EntityNode node)
  {
    onSwingThread(new Runnable()
    {
      @Override
      public void run()
      {
        model.nodeChanged(node);
      }
    });
  }

  public void removeAllChildren(final EntityNode node)
  {
    onSwingThread(new Runnable()
    {
      @Override
      public void run()
      {
        // The structure change is reported separately because
        // DefaultMutableTreeNode.removeAllChildren fires no model event on its own.
        node.removeAllChildren();
        model.nodeStructureChanged(node);
      }
    });
  }

  /**
   * Adds the field nodes of a variable (its fields) or a function (input fields, then output
   * fields) under its node.
   */
  public void addFields(EntityNode entityNode)
  {
    // The field nodes come from the definition held as the user object of the node's entity
    // object. Content that is neither a variable nor a function definition adds nothing. Children
    // are added straight to the node, so no model event is fired here.
    Object content = entityNode.getEntityObject().getUserObject();
    if (content instanceof VariableDefinition)
    {
      addFields(entityNode, ((VariableDefinition) content).getFormat(), null);
    }
    else if (content instanceof FunctionDefinition)
    {
      // Input fields are marked TRUE and output fields FALSE, while variable fields get null, so a
      // field node can tell which side of a function it belongs to.
      addFields(entityNode, ((FunctionDefinition) content).getInputFormat(), Boolean.TRUE);
      addFields(entityNode, ((FunctionDefinition) content).getOutputFormat(), Boolean.FALSE);
    }
  }

  private void addFields(EntityNode parent, TableFormat format, Boolean inputField)
  {
    // A missing format, for example a function without an input format, adds no nodes.
    if (format == null)
    {
      return;
    }
    for (FieldFormat ff : format)
    {
      parent.add(new EntityNode(ff, parent, parameters.getDefaultContext(), false, inputField));
    }
  }

  /**
   * The node under a drop location of the tree, or null.
   */
  public EntityNode getTreeDropLocationNode(TransferHandler.DropLocation location)
  {
    // Only a JTree drop location carries a tree path. Any other location, a null path, or a last
    // component that is not an EntityNode gives null.
    if (location instanceof JTree.DropLocation)
    {
      TreePath path = ((JTree.DropLocation) location).getPath();
      if (path != null && path.getLastPathComponent() instanceof EntityNode)
      {
        return (EntityNode) path.getLastPathComponent();
      }
    }
    return null;
  }

  /**
   * Runs the task directly when already on the event thread, where invokeAndWait would throw.
   * Otherwise it blocks the caller until the task has run, which keeps background code in step
   * with the model.
   */
  private static void onSwingThread(Runnable task)
  {
    if (SwingUtilities.isEventDispatchThread())
    {
      task.run();
      return;
    }
    try
    {
      SwingUtilities.invokeAndWait(task);
    }
    catch (InterruptedException ex)
    {
      // Restores the interrupt flag for the pool thread. The task may still run later on the event
      // thread.
      Thread.currentThread().interrupt();
    }
    catch (InvocationTargetException ex)
    {
      // A failure inside the task is logged with its own cause rather than the wrapper, and is not
      // rethrown to the caller.
      Log.ENTITYSELECTOR.warn("Error updating entity tree", ex.getCause());
    }
  }

  /**
   * Shows a node's icon (the expanded one for an open context), description and tool tip.
   */
  private static final class EntityCellRenderer extends DefaultTreeCellRenderer
  {
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
      super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
      if (value instanceof EntityNode)
      {
        EntityNode node = (EntityNode) value;
        // The description is shown when there is one, and the name otherwise.
        setText(node.getDescription() != null ? node.getDescription() : node.getName());
        // The expanded icon is used only while the node is open and has one; otherwise the normal
        // icon is kept.
        setIcon(expanded && node.getExpandedIcon() != null ? node.getExpandedIcon() : node.getIcon());
        setToolTipText(node.getToolTipText());
      }
      else if (value instanceof DefaultMutableTreeNode)
      {
        // Other tree nodes show the text of their user object; String.valueOf turns a null user
        // object into the text null.
        setText(String.valueOf(((DefaultMutableTreeNode) value).getUserObject()));
      }
      return this;
    }
  }
}
