/*
 * Fills one entity-tree node with its children when run as a Runnable. run marks the node as being
 * updated and rebuilds its child contexts through EntitySelectorHelper. nodeCreator inserts each
 * child context into the tree, and nodeAdder then initializes it and may expand or select it.
 * Next, for a context node, it collects the variables, functions, events and actions, groups them
 * with EntityGroupHelper, and inserts them under group nodes. Last, it marks the node initialized
 * and, if asked, expands its tree path.
 */
package com.renretec.aggregate.component.entityselector;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EntityGroupHelper;
import com.renretec.aggregate.common.context.EntityGroupInfo;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.util.Util;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

class NodeExpander implements Runnable {
	private final EntitySelector selector;
	private final EntityNode node;
	private final boolean autoExpand;
	
	/**
	 * Wraps each child context in a new EntityNode under the expanded node and inserts it into the
	 * tree at once, so it is visible before nodeAdder initializes it.
	 */
	private final EntitySelectorHelper.NodeCreator nodeCreator = new EntitySelectorHelper.NodeCreator() {
		@Override
		public Object createNode(final Object userObject) {
			final EntityNode node = new EntityNode(userObject, NodeExpander.this.node, NodeExpander.this.selector.getParameters().getDefaultContext(), true);
			NodeExpander.this.selector.insertNodeInto(node, NodeExpander.this.node);
			return node;
		}
	};

	private final EntitySelectorHelper.NodeAdder nodeAdder = new EntitySelectorHelper.NodeAdder() {
		@Override
		public void addNode(final Object node) {
			// Receives the objects returned by nodeCreator, which is why the cast to EntityNode
			// holds.
			final EntityNode newNode = (EntityNode) node;
			
			EntityObject entityObject = newNode.getEntityObject();
			entityObject.initialize();
			
			// Notifies the tree after initialize so the node is redrawn with its loaded
			// description and icon.
			NodeExpander.this.selector.nodeChanged(newNode);
            
            // Drops one leading dot so the path can be compared with the expanded context path,
            // e.g. ".a.b" becomes "a.b".
            String base =  newNode.getContextPath().startsWith(".") ? newNode.getContextPath().substring(1) : newNode.getContextPath();
           
            // Keeps expanding toward the default expanded context only while that path is
            // non-empty and starts with this node's path; e.g. expanded "a.b.c" with base "a.b"
            // expands this node, and so its children, recursively.
            if (NodeExpander.this.selector.isDefaultContextExpansion() && NodeExpander.this.selector.getParameters().getExpandedContext() != null && NodeExpander.this.selector.getParameters().getExpandedContext().getPath().length() > 0 && NodeExpander.this.selector.getParameters().getExpandedContext().getPath().startsWith(base)) {
            	// Reaching a relative node switches default-context expansion off for nodes added
            	// afterwards.
            	if (newNode.isRelative()) {
            		NodeExpander.this.selector.setDefaultContextExpansion(false);
            	}
            	NodeExpander.this.selector.expandNode(newNode, true);
            }
                        
            // True when this node is the expanded context itself; that node is then selected and
            // scrolled into view.
            if (Util.equals(newNode.getContextPath(), "." + NodeExpander.this.selector.getParameters().getExpandedContext()))
            {
                // Tree selection and scrolling are Swing operations, so they are deferred to the
                // event dispatch thread.
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        TreePath path = new TreePath(NodeExpander.this.selector.getModel().getPathToRoot(newNode));
                        NodeExpander.this.selector.getTree().setSelectionPath(path);
                        NodeExpander.this.selector.getTree().scrollPathToVisible(path);
                    }
                });
            }
		}
	};
	
	NodeExpander(final EntitySelector entitySelector, final EntityNode parentNode, final boolean autoExpand) {
		this.selector = entitySelector;
		this.node = parentNode;
		this.autoExpand = autoExpand;
	}
	
	@Override
	public void run() {
		// With no node there is nothing to fill, and auto-expansion is skipped too.
		if (node == null) {
			return;
		}
		
		// The being-updated flag stays set for the whole rebuild and is cleared on both the
		// success and the failure path.
		node.setBeingUpdated(true);
		try {
			Context con = null;
			// Only context nodes have entities: the context is looked up again from the root
			// context by path; for other node types con stays null and entitiesList returns an
			// empty list.
			if (node.getEntityObject().getType() == EntityObject.CONTEXT) {
				con = selector.getParameters().getRootContext().get(((Context) node.getEntityObject().getUserObject()).getPath());
			}

			// Child contexts are inserted first, so the grouped entities land after them under the
			// node.
			showChildNodesIfNeeded();
			
			Collection<EntityNode> entityNodes = entityNodes(con);
			EntityGroupInfo<EntityNode> entityNodeEntityGroupInfo = EntityGroupHelper.buildGroupTree(entityNodes, false, true);

			/*
			 * adding nodes to tree to view changes
			 */
			fillNodeWithGroupedChildren(node, entityNodeEntityGroupInfo);

			node.setInitialized(true);

			// The flag is cleared before nodeChanged so the repaint shows the finished state.
			node.setBeingUpdated(false);
			selector.nodeChanged(node);
		} catch (Exception ex) {
			// On failure the node is left uninitialized, but the auto-expand below still runs.
			node.setBeingUpdated(false);
			Log.ENTITYSELECTOR.warn("Error updating context tree", ex);
		}

		if (autoExpand) {
			selector.expandPath(new TreePath(selector.getModel().getPathToRoot(node)));
		}
	}

	/**
	 * Builds one EntityNode per entity under the expanded node and lets the selector add its
	 * fields; the nodes are not inserted into the tree here.
	 */
	private Collection<EntityNode> entityNodes(Context con) throws ContextException {
		LinkedList<Comparable> entities = entitiesList(con);

		Collection<EntityNode> entityNodes = new LinkedList<>();

		for (Comparable entity : entities) {
			EntityNode entityNode = new EntityNode(entity, node, selector.getParameters().getDefaultContext(), false);
			selector.addFields(entityNode);
			entityNodes.add(entityNode);
		}
		return entityNodes;
	}

	/**
	 * Inserts a group's own entities directly under rootNode, then one group node per subgroup,
	 * recursing so nested groups become nested nodes. A subgroup with no direct entities is
	 * skipped even if it has nested subgroups. Each group node is filled before it is inserted,
	 * and every group node gets the expanded node as its parent argument regardless of depth.
	 */
	private void fillNodeWithGroupedChildren(EntityNode rootNode, EntityGroupInfo<EntityNode> rootGroupInfo) {
		for (EntityNode entityNode : rootGroupInfo.getEntities()) {
			selector.insertNodeInto(entityNode, rootNode);
		}

		for (EntityGroupInfo<EntityNode> subgroupsInfo : rootGroupInfo.getSubgroups()) {
			if (subgroupsInfo.getEntities().size() > 0) {
				EntityNode groupNode = new EntityNode("", node, selector.getParameters().getDefaultContext(), false);
				groupNode.getEntityObject().setDescription(subgroupsInfo.getName());
				groupNode.getEntityObject().setIcon(ResourceManager.getImageIcon("st_group"));

				fillNodeWithGroupedChildren(groupNode, subgroupsInfo);
				selector.insertNodeInto(groupNode, rootNode);
			}
		}
	}
	
	protected void showChildNodesIfNeeded() {
		// Context and dynamic-format nodes are cleared before children are re-added so a repeat
		// expansion does not duplicate them; other nodes keep their existing children.
		if (node.getEntityObject().getType() == EntityObject.CONTEXT || node.isDynamicFormat()) {
			selector.removeAllChildren(node);
		}

		Parameters parameters = selector.getParameters();

		if (parameters.isShowChildren()) {
			// A group node is requested only when masks are allowed and the node is not of type GROUP.
			boolean addGroupNode = parameters.isAllowMasks() && node.getEntityObject().getType() != EntityObject.GROUP;

			List<Context> children = node.getChildren(parameters.getContextManager());

			if (Log.ENTITYSELECTOR.isDebugEnabled()) {
				Log.ENTITYSELECTOR.debug("Children of " + node + ": " + children);
			}

			EntitySelectorHelper.createChildNodes(children, nodeCreator, nodeAdder, addGroupNode, parameters.isShowNullGroup(), false);
		}
	}
	
	/**
	 * Collects entities in a fixed order: variables, functions, events, then actions. Each kind is
	 * collected only when its show flag is on and con is non-null. Variables, functions and events
	 * also need a group, or showNullGroup on, and every kind must pass the filter. Actions are
	 * checked against the filter only.
	 */
	protected LinkedList<Comparable> entitiesList(Context<Context> con) {
		Parameters parameters = selector.getParameters();

		LinkedList<Comparable> entities = new LinkedList<>();

		if (parameters.isShowVars() && con != null) {

			for (VariableDefinition vd : con.getVariableDefinitions(null, con.isProxy())) {
				if (vd.getGroup() != null || parameters.isShowNullGroup()) {
					if (parameters.getFilter().passVariableDefinition(vd)) {
						entities.add(vd);
					}
				}
			}
		}

		if (parameters.isShowFuncs() && con != null) {
			List<FunctionDefinition> fds = con.getFunctionDefinitions(null, con.isProxy());
			for (FunctionDefinition fd : fds) {
				if (fd.getGroup() != null || parameters.isShowNullGroup()) {
					if (parameters.getFilter().passFunctionDefinition(fd)) {
						entities.add(fd);
					}
				}
			}
		}
		if (parameters.isShowEvents() && con != null) {
			for (EventDefinition ed : con.getEventDefinitions(null, con.isProxy())) {
				if (ed.getGroup() != null || parameters.isShowNullGroup()) {
					if (parameters.getFilter().passEventDefinition(ed)) {
						entities.add(ed);
					}
				}
			}
		}
		if (parameters.isShowActions() && con != null) {
			for (ActionDefinition ad : con.getActionDefinitions(null, con.isProxy())) {
				if (parameters.getFilter().passActionDefinition(ad)) {
					entities.add(ad);
				}
			}
		}

		return entities;
	}
}
