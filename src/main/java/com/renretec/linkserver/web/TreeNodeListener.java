/*
 * Keeps tree views in step with context events by mapping each context path to the tree nodes that
 * show it. On an event for a mapped path, it tells the TreeProducer which node paths changed.
 * TreeProducer registers nodes through addNode and subscribes this listener as a mask listener for
 * tree events on each path. A session listener added in the constructor removes those
 * subscriptions and empties the map when this listener's own session logs out.
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.web.eventlog.WebContextEventListener;
import com.renretec.web.SessionContext;
import com.renretec.web.SessionEvent;
import com.renretec.web.SessionListener;
import com.renretec.web.model.TreeNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * The class handles context events, and marks tree nodes as changed.
 */
public class TreeNodeListener extends WebContextEventListener {

  /**
   * Keys are context paths from Context.getPath(); one path may map to several nodes, and each set
   * holds a given node once.
   */
  private final HashMap<String, Set<TreeNode>> nodeMap = new HashMap<String, Set<TreeNode>>();
  private final TreeProducer treeProducer;

  public TreeNodeListener(final TreeProducer treeProducer, SessionContext sessionContext) {

    super(sessionContext);
    this.treeProducer = treeProducer;
    // On the logout of its own session this listener detaches from the four tree events on every
    // recorded path, forgets all nodes and is no longer told of sessions.
    sessionContext.getWebDesktop().addSessionListener(new SessionListener() {

      @Override
      public void authenticationRequested(SessionEvent event) {
      }

      @Override
      public void sessionCreated(SessionEvent event) {
      }

      @Override
      public void userLogout(SessionEvent event) {
        // Logouts of other sessions on the desktop are ignored.
        if (event.getSource() != sessionContext) {
          return;
        }
        sessionContext.getWebDesktop().removeSessionListener(this);

        for (String ctx : nodeMap.keySet()) {
          sessionContext.removeMaskListener(ctx, "visibleChildAdded", TreeNodeListener.this);
          sessionContext.removeMaskListener(ctx, "visibleChildRemoved", TreeNodeListener.this);
          sessionContext.removeMaskListener(ctx, "visibleInfoChanged", TreeNodeListener.this);
          sessionContext.removeMaskListener(ctx, "infoChanged", TreeNodeListener.this);
        }
        nodeMap.clear();
      }
    });
  }

  public void addNode(Context ctx, TreeNode node) {
    if (ctx == null) {
      throw new NullPointerException();
    }

    if (node == null) {
      throw new NullPointerException();
    }

    // The first node for a path creates its set; later nodes join it, and adding the same node
    // again changes nothing.
    if (nodeMap.get(ctx.getPath()) == null) {
      nodeMap.put(ctx.getPath(), new HashSet<TreeNode>());
    }

    nodeMap.get(ctx.getPath()).add(node);
  }

  /** {@inheritDoc} */
  @Override
  public void handle(Event event) throws EventHandlingException {
    final ServerContext context = getContext(event.getContext());

    if ((context != null) && (nodeMap.get(context.getPath()) != null)) {

      // The set is copied first, so nodes added while changes are fired do not disturb the loop.
      final List<TreeNode> nodes = new LinkedList<TreeNode>(nodeMap.get(context.getPath()));

      for (TreeNode treeNode : nodes) {
        if (treeNode == null) {
          Log.WEB.error("No suitable node for context" + context.getPath());
          return;
        }
        // visibleChildAdded refreshes both structure and node; visibleChildRemoved refreshes
        // structure only, and only when the context has a parent; any other event, such as
        // infoChanged, refreshes the node only.
        if ("visibleChildAdded".equals(event.getName())) {
          treeProducer.fireStructureChanged(treeNode.getPath());
          treeProducer.fireNodeChanged(treeNode.getPath());
        } else if ("visibleChildRemoved".equals(event.getName())) {
          final ServerContext parentContext = (ServerContext) context.getParent();
          if (parentContext != null)
            treeProducer.fireStructureChanged(treeNode.getPath());
        } else {
          treeProducer.fireNodeChanged(treeNode.getPath());
        }
      }
    }
  }

  /**
   * Resolves the event's context path with the session's caller controller; an unresolved path
   * gives null, and handle() then does nothing.
   */
  private ServerContext getContext(String context) {
    return Server.getContextManager().get(context, getCallerController());
  }
}
