/*
 * Builds a context tree of a root with a "users" child and opens an EntitySelector on it. The root
 * node fills in the background, so the test polls for up to 10 s, then flushes the EDT and reads
 * the root's children by name.
 */
package com.renretec.aggregate.component.entityselector;

import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import junit.framework.TestCase;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.context.TestContexts;

/**
 * The entity selector lists, once a context node is expanded, its child contexts and its
 * entities; a variable gets a node per field, a function one per input and output field.
 */
public class TestEntitySelector extends TestCase
{
  public void testExpansionListsChildrenAndEntitiesWithFields() throws Exception
  {
    TestContexts.TestContext root = new TestContexts.TestContext("");
    root.addChild(new TestContexts.TestContext("users"));
    DefaultContextManager<Context> cm = new DefaultContextManager<Context>(root, false);

    EntitySelector selector = new EntitySelector(null, cm, null, root, null, null, true, false, true, true, false, false);

    // Exits when the root is initialized or the deadline passes; the assert then tells the two
    // cases apart.
    long deadline = System.currentTimeMillis() + 10000;
    while (!selector.getRootNode().isInitialized() && System.currentTimeMillis() < deadline)
    {
      Thread.sleep(50);
    }
    assertTrue("Root node was not expanded", selector.getRootNode().isInitialized());
    // Node insertions are made on the Swing thread; wait for the last of them.
    SwingUtilities.invokeAndWait(new Runnable()
    {
      @Override
      public void run()
      {
      }
    });

    // Nodes are keyed by name, so a repeated name would keep only the last node.
    Map<String, EntityNode> nodes = new HashMap<String, EntityNode>();
    for (int i = 0; i < selector.getRootNode().getChildCount(); i++)
    {
      EntityNode node = (EntityNode) selector.getRootNode().getChildAt(i);
      nodes.put(node.getName(), node);
    }
    assertEquals(EntityObject.CONTEXT, nodes.get("users").getEntityObject().getType());
    // Per the class comment, "label" has one field and "sum" has three input and output fields
    // together; no node is listed for "alarm".
    assertEquals(1, nodes.get("label").getChildCount());
    assertEquals(3, nodes.get("sum").getChildCount());
    assertFalse(nodes.containsKey("alarm"));
  }
}
