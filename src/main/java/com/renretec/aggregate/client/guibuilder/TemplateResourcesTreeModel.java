/*
 * Keeps a Swing tree in step with the GUI builder's template resources, so that each
 * TemplateResourceNode wraps one TemplateResource and links it to a widget component and its
 * viewer context. Adding a component creates the resource, the component, its context and the node
 * together, then places the node among its siblings by comparing components. Removal recurses into
 * children and undoes each of these links. Node insertion and removal also register or unregister
 * resources in the builder's data model, so tree edits and data model edits cannot be separated.
 * rebuildFromModel replaces the root and rebuilds every node and context from the data model and
 * the widget.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.util.AggreGateSwingWorker;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WButtonGroup;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.component.WDependentContainersHolder;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WDependentContainerContext;
import com.renretec.aggregate.common.widget.context.WDependentContainersHolderContext;
import com.renretec.aggregate.common.widget.engine.TemplateResource;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class TemplateResourcesTreeModel extends DefaultTreeModel {

    /**
     * Wrap the component description in a node label, so an ID "label1" with description D shows
     * as "label1 (D)".
     */
    public static String BRACKETS_OPEN = " (";
    public static String BRACKETS_CLOSE = ")";

    private final GUIBuilder guiBuilder;

    /**
     * Holds the listener that addChangePositionListener attached to each component, so that
     * removeNode and removeAllListeners can detach it.
     */
    private final Map<WComponent, PropertyChangeListener> listeners = new LinkedHashMap<WComponent, PropertyChangeListener>();

    public TemplateResourcesTreeModel(GUIBuilder guiBuilder) {
        // The root node gets the builder as an argument because the guiBuilder field is assigned
        // only after this line. The root wraps the data model's root container resource under the
        // key "panel".
        super(null, true);
        setRoot(new TemplateResourceNode(guiBuilder, null, guiBuilder.getDataModel().getRootContainerResource(), "panel"));
        this.guiBuilder = guiBuilder;
        // Runs an addNode call with the "buttonGroups" key on a worker thread, with setSelected
        // false. For that key, addNode only looks up the node by ID and creates no component.
        new AggreGateSwingWorker() {
            @Override
            public void run() {
                WConstraints cs = WidgetUtils.getComponentDefaultConstraints("root", WContainer.LAYOUT_GRID);
                addNode("", "buttonGroups", cs, false);
            }
        }.start();
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
        nodeChanged((TemplateResourceNode) path.getLastPathComponent());
    }

    /**
     * Asks GUIEngineUtilities for a default ID that does not clash with the data model's current
     * resources, then delegates to the named variant.
     */
    public TemplateResourceNode addNode(String parentName, String componentKey, WConstraints newConstraints, boolean setSelected) {
        String name = GUIEngineUtilities.getDefaultResourceID(componentKey, guiBuilder.getDataModel().getResources());
        return addNode(name, parentName, componentKey, newConstraints, setSelected);
    }

    /**
     * For "buttonGroups", both branches only search the tree, returning the existing node or null.
     * For any other key the factory builds the component, and the five-argument addNode inserts it
     * with setSelected false and default children. Selection is then set here.
     */
    public TemplateResourceNode addNode(String compName, String parentName, String componentKey, WConstraints newConstraints, boolean setSelected) {
        if (componentKey.equals("buttonGroups")) {
            /*
             * Do not add button groups resource twice. If we reach this place when buttonGroups resource already exists - just
             * do nothing
             */
            WComponentContext bgs = guiBuilder.getViewer().getComponentContextByName("buttonGroups");
            if (bgs != null) {
                return searchNodeByResource(null, bgs.getName());
            }
        }
        if (componentKey.equals("buttonGroups")) {
            compName = "buttonGroups";
        }
        try {
            if (componentKey.equals("buttonGroups")) {
                return searchNodeByResource(null, compName);
            } else {
                WComponent component = WidgetComponentFactory.createWComponent(componentKey, compName);
                TemplateResourceNode node = addNode(component, parentName, newConstraints, false, true);
                guiBuilder.setSelectedResourceID(compName, setSelected, true);
                return node;
            }
        } catch (IllegalArgumentException ex) {
            guiBuilder.getDataModel().removeResource(compName);
            throw ex;
        }
    }

    /**
     * The order matters. The resource is created under its parent first. Then the parent container
     * is prepared and the child context is created and registered with the parent context. The
     * renderer is started, and only then is the component added with its constraints and a tree
     * node inserted.
     */
    public TemplateResourceNode addNode(WComponent component, String parentName, WConstraints newConstraints, boolean setSelected, boolean addChildren) {
        TemplateResource parentRes = guiBuilder.getDataModel().getResourceByID(parentName);
        // add resource
        TemplateResource child = guiBuilder.getDataModel().createNewResource(component.getName(), parentRes);

        // Add component
        WContainer container = (WContainer) WidgetUtils.getComponentByName(getGuiBuilder().getWidget(), parentName);
        // parentName must name a WContainer in the builder's widget, or the cast fails.
        container.prepareToAcceptChild(component);

        WComponentContext childCtx = getGuiBuilder().getViewer().createNewComponentContext(component);
        WComponentContext parContext = guiBuilder.getViewer().getComponentContextByName(parentName);
        parContext.editAcceptedChildVariables(childCtx);

        // A null renderer means the context has none to start.
        AbstractEditorRenderer renderer = (AbstractEditorRenderer) getGuiBuilder().getViewer().getComponentRenderer(childCtx);
        if (renderer != null) {
            renderer.start();
        }

        container.add(component, newConstraints);

        // addResource returns the existing node if one with this ID is already in the tree.
        TemplateResourceNode node = addResource(parentName, child.getID(), component.getKey());
        if (component.isDependentContainerHolder()) {
            if (addChildren) {
                // preAdd children
                WDependentContainersHolder holder = (WDependentContainersHolder) component;
                // One dependent container is added per default count for the holder's key. With a
                // count of 2, two recursive addNode calls each generate an ID and use the holder's
                // layout for default constraints.
                for (int i = 0; i < WidgetComponentFactory.getDefaultDependentContainersCount(component.getKey()); i++) {
                    WConstraints cs = WidgetUtils.getComponentDefaultConstraints(holder.getDependentContainersKey(), holder.getLayout());
                    addNode(node.getResource().getID(), holder.getDependentContainersKey(), cs, setSelected);
                }
            }
        } else {
            // Non-holders are re-sorted among their siblings. Holders are placed only by
            // addResource's position.
            changeChildPosition(node, searchNodeByResource(null, parentName));
        }

        WComponentContext parCtx = getGuiBuilder().getViewer().getComponentContextByName(parentName);
        if (parCtx != null) {
            if (component.isDependentContainer()) {
                GUIEngineUtilities.setDependentContainerIndex(guiBuilder.getViewer(), (WDependentContainersHolderContext) parCtx, (WDependentContainerContext) childCtx);
                // Dependent containers get their index in the holder's context, and selection then
                // moves to the holder.
                guiBuilder.setSelectedResourceID(parentName, false, true);
            } else {
                // The z-order is computed from the new constraints, and then the constraints are
                // applied to the container again.
                guiBuilder.getViewer().getLayoutHelper((WContainer) parCtx.getComponent()).setZOrderForChildComponent(parCtx, childCtx.getComponent(), newConstraints);
                container.setComponentConstraints(childCtx.getComponent(), newConstraints);
            }

        }

        return node;

    }

    /**
     * The listener reacts only to the property named by treeSortProperty. It looks both nodes up
     * by ID at event time. The captured node's resource is shared with any replacement node made
     * by changeChildPosition, so the ID lookup follows renames.
     */
    public void addChangePositionListener(final WComponent component, final String parentName, final TemplateResourceNode node) {

        final String treeSortProperty = component.treeSortProperty();
        PropertyChangeListener listener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // if property that influences position of resource
                if (treeSortProperty.equals(evt.getPropertyName())) {
                    changeChildPosition(searchNodeByResource(null, node.getResource().getID()), searchNodeByResource(null, parentName));
                }
            }
        };

        component.addPropertyChangeListener(listener);
        listeners.put(component, listener);

    }

    /**
     * A depth-first, pre-order search by resource ID, starting at the given node or at the root.
     * It returns the first match, or null when compName is null or nothing matches. Its cost grows
     * with the size of the tree, and every add calls it.
     */
    public TemplateResourceNode searchNodeByResource(TemplateResourceNode node, String compName) {
        if (compName == null) {
            return null;
        }
        if (node == null) {
            node = (TemplateResourceNode) getRoot();
        }

        if (node.getResource().getID().equals(compName)) {
            return node;
        } else {
            for (int i = 0; i < node.getChildCount(); i++) {
                TemplateResourceNode found = searchNodeByResource((TemplateResourceNode) node.getChildAt(i), compName);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
    }

    /**
     * The node must not be the root, because its parent is dereferenced. Each node's context is
     * stopped and its listener detached before its children are removed, so a subtree is torn down
     * from the top while the nodes are unlinked bottom-up.
     */
    public void removeNode(TemplateResourceNode node) {

        if (node == null)
            return;

        String resName = node.getResource().getID();

        WComponentContext ctx = getGuiBuilder().getViewer().getComponentContextByName(resName);
        ctx.stop();
        ctx.getComponent().removePropertyChangeListener(listeners.get(ctx.getComponent()));

        // The list is copied because each recursive call removes the child from this node's
        // children list.
        List<TemplateResourceNode> children = new LinkedList<TemplateResourceNode>(node.children);

        for (TemplateResourceNode childNode : children) {
            removeNode(childNode);
        }

        TemplateResourceNode parent = (TemplateResourceNode) node.getParent();
        // The index is taken before removeChild, since indexOf returns -1 afterwards and
        // nodesWereRemoved needs the old position.
        int[] index = new int[] { parent.getIndex(node) };

        parent.removeChild(node);

        nodesWereRemoved(parent, index, new Object[] { node });

        // "buttonGroup" nodes have no widget component inside the parent container, so removing a
        // component is skipped for them.
        if (!node.getKey().equals("buttonGroup")) {
            WContainer parContainer = (WContainer) WidgetUtils.getComponentByName(getGuiBuilder().getWidget(), parent.getResource().getID());
            WComponent removed = WidgetUtils.getComponentByName(getGuiBuilder().getWidget(), node.getResource().getID());
            parContainer.remove(removed);
        }

        getGuiBuilder().getViewer().removeContext(resName);

        if (guiBuilder.getWorkPane().getSelectedNodes().contains(node)) {
            guiBuilder.getWorkPane().removeSelectionFromNode(node);
        }

    }

    /**
     * An unchanged name returns early, so no change is recorded. Otherwise one Change is handed to
     * the changes manager. Its invoke returns a localized message built from the old and new IDs.
     */
    public void renameResource(final TemplateResourceNode node, final String newName) {
        if (node.getResource().getID().equals(newName)) {
            return;
        }

        guiBuilder.getTemplateChangesManager().doSingleChange(new Change() {
            public String invoke() {
                String oldID = node.getResource().getID();
                // Deselection happens while the resource still carries its old ID.
                guiBuilder.deselectResource(node.getResource());
                guiBuilder.getDataModel().changeResourceID(oldID, newName);
                guiBuilder.getViewer().renameWidgetComponentContext(oldID, newName);
                // setID writes only when the ID differs, so it does nothing if changeResourceID
                // already renamed the shared resource.
                node.setID(newName);
                nodeChanged(node);
                guiBuilder.setSelectedResourceID(newName, true, true);

                repaintDecorationIfNeeded();

                return MessageFormat.format(Pres.get().getString("gbRenameComponentTo"), oldID, newName);
            }

            // Size revalidation of the renamed component is deferred only in decorated mode.
            private void repaintDecorationIfNeeded() {
                boolean isInDecorationsMode = guiBuilder.getViewer().isDecoratedMode();

                if (isInDecorationsMode) {
                    WComponent component = getGuiBuilder().getViewer().getComponentContextByName(newName).getComponent();
                    guiBuilder.getTemplateChangesManager().deferComponentSizeRevalidation(component);
                }
            }
        });
    }

    /**
     * Re-sorts by removing the node and inserting a fresh node at the position given by
     * getPositionForChild. For example, with siblings [a,b,c] where b is greater than c, c is
     * removed from index 2, the loop stops at b (i=1), and the result is [a,c,b]. A parent with at
     * most one child has nothing to reorder.
     */
    public void changeChildPosition(TemplateResourceNode node, TemplateResourceNode parentNode) {

        if (parentNode == null || (parentNode.getChildCount() <= 1)) {
            return;
        }

        boolean wasSelected = guiBuilder.getWorkPane().getSelectedNodes().contains(node);

        TemplateResource res = node.getResource();

        int i = parentNode.getIndex(node);
        if (i == -1) {
            return;

        }

        // removeChild also unregisters the resource from the data model. addChild on the next
        // steps registers it again.
        parentNode.removeChild(node);
        nodesWereRemoved(parentNode, new int[] { i }, new TreeNode[] { node });

        i = getPositionForChild(parentNode, node.getResource().getID());

        TemplateResourceNode newNode = new TemplateResourceNode(guiBuilder, parentNode, res, node.getKey());
        parentNode.addChild(i, newNode);
        // The old node's children are reattached to the replacement, which also resets each
        // child's parent and its resource's parent.
        for (int j = 0; j < node.getChildCount(); j++) {
            newNode.addChild(j, (TemplateResourceNode) node.getChildAt(j));
        }

        nodesWereInserted(parentNode, new int[] { i });

        // Restores selection for the replacement node, since the old node object is no longer in
        // the tree.
        if (wasSelected) {
            guiBuilder.setSelectedResourceID(newNode.getResource().getID(), true, true, false);
        }
    }

    /**
     * Moves a subtree from the source model, which may be this one, to a target in this model. The
     * removal event fires on the source model and the insertion event fires here. A target that is
     * already the parent is left unchanged.
     */
    public void moveChildResource(String childRes, String targetRes, TemplateResourcesTreeModel sourceTreeModel) {

        TemplateResourceNode childNode = sourceTreeModel.searchNodeByResource(null, childRes);
        TemplateResourceNode targetNode = searchNodeByResource(null, targetRes);
        TemplateResourceNode parentNode = (TemplateResourceNode) childNode.getParent();

        if (targetNode.getResource().getID().equals(parentNode.getResource().getID())) {
            return;
        }

        int[] poses = new int[] { parentNode.getIndex(childNode) };
        // removeChild unregisters the child's resource, and addChild registers it again under the
        // target.
        parentNode.removeChild(childNode);
        sourceTreeModel.nodesWereRemoved(parentNode, poses, new Object[] { childNode });

        int pos = getPositionForChild(targetNode, childNode.getResource().getID());
        poses = new int[] { pos };

        targetNode.addChild(pos, childNode);
        nodesWereInserted(targetNode, poses);

    }

    public void rebuildFromModel() throws ContextException {

        // Listeners are detached first because the old components lose their nodes.
        removeAllListeners();
        setRoot(new TemplateResourceNode(guiBuilder, null, guiBuilder.getDataModel().getRootContainerResource(), "panel"));

        // Contexts must exist before addChildren, because getPositionForChild reads them to order
        // siblings. Components with an empty name get no context.
        for (WComponent comp : guiBuilder.getWidget().getFullComponentList()) {
            if (!comp.getName().equals("")) {
                guiBuilder.getViewer().createNewComponentContext(comp);
            }
        }
        addChildren(guiBuilder.getDataModel().getRootContainerResource());
        guiBuilder.getViewer().editAllChildVariables();
    }

    public void removeAllListeners() {
        for (WComponent component : listeners.keySet()) {
            component.removePropertyChangeListener(listeners.get(component));
        }

    }

    /**
     * Walks the data model depth-first. The "buttonGroups" resource gets one "buttonGroup" child
     * per widget button group and is not descended further. Every other child takes its key from
     * the widget component of the same name and is recursed into.
     */
    private void addChildren(TemplateResource res) throws ContextException {
        for (TemplateResource child : guiBuilder.getDataModel().getChildren(res.getID())) {
            if (child.getID().equals("buttonGroups")) {
                addResource(res.getID(), child.getID(), "buttonGroups");
                for (WButtonGroup bg : guiBuilder.getWidget().getButtonGroups()) {
                    addResource("buttonGroups", bg.getName(), "buttonGroup");
                }
            } else {
                WComponent comp = WidgetUtils.getComponentByName(guiBuilder.getWidget(), child.getID());
                addResource(res.getID(), child.getID(), comp.getKey());
                addChildren(child);
            }
        }
    }

    /**
     * Idempotent by child ID. A missing parent node throws, and the message names the child.
     */
    public TemplateResourceNode addResource(String res, String child, String key) {

        TemplateResourceNode existing = searchNodeByResource(null, child);
        if (existing != null) {
            return existing;
        }

        TemplateResourceNode parentNode = searchNodeByResource(null, res);
        if (parentNode == null) {
            throw new IllegalArgumentException("Node for resource '" + child + "' not found");
        }

        // The position is computed before the node exists, so the child is not compared against
        // itself.
        int pos = getPositionForChild(parentNode, child);

        TemplateResourceNode childNode = new TemplateResourceNode(guiBuilder, parentNode, guiBuilder.getDataModel().getResourceByID(child), key);
        parentNode.addChild(pos, childNode);

        nodesWereInserted(parentNode, new int[] { pos });

        return childNode;

    }

    /**
     * Returns the index of the first sibling that is "buttonGroups" or whose component is
     * greaterThan the new one, or the end of the list if there is none. So "buttonGroups" stays
     * after ordered siblings. For example, with siblings [a, buttonGroups] and nothing greater
     * than b, b goes to index 1. A parent without a context simply appends the child.
     */
    private int getPositionForChild(TemplateResourceNode parentNode, String childID) {
        if (parentNode.getChildCount() == 0) {
            return 0;
        }
        
        WComponentContext parCtx = getGuiBuilder().getViewer().getComponentContextByName(parentNode.getResource().getID());
        if (parCtx == null) {
            return parentNode.getChildCount();
        }
        
        WComponent occupant = WidgetUtils.getComponentByName(getGuiBuilder().getWidget(), childID);

        int i;
        for (i = 0; i < parentNode.getChildCount(); i++) {
            String victimName = ((TemplateResourceNode) parentNode.getChildAt(i)).getResource().getID();
            WComponentContext victim = guiBuilder.getViewer().getComponentContextByName(victimName);
            if (victimName.equals("buttonGroups") || 
                    (victim != null && victim.getComponent().greaterThan(occupant))) {
                break;
            }
        }
        return i;

    }
    
    public GUIBuilder getGuiBuilder() {
        return guiBuilder;
    }

    /**
     * A tree node backed by a LinkedList. It keeps its own builder reference for data model
     * updates.
     */
    public class TemplateResourceNode implements TreeNode {

        private final TemplateResource resource;

        private TemplateResourceNode parent;

        private final List<TemplateResourceNode> children = new LinkedList<TemplateResourceNode>();

        private final String key;

        private final GUIBuilder guiBuilder;

        public TemplateResourceNode(GUIBuilder guiBuilder, TemplateResourceNode parent, TemplateResource resource, String key) {
            this.resource = resource;
            this.parent = parent;
            this.key = key;
            this.guiBuilder = guiBuilder;
        }

        /**
         * An empty description yields an empty suffix, so no brackets are shown.
         */
        public String getComponentNameNote() {
            String name = "";
            if (key.equals("buttonGroups")) {
                name = Pres.get().getString("gbButtonGroups");
            } else {
                name = WidgetComponentFactory.get(key).getDescription();
            }
            if (name.length() == 0) {
                return "";
            }
            return BRACKETS_OPEN + name + BRACKETS_CLOSE;
        }

        @Override
        public String toString() {
            return resource.getID() + getComponentNameNote();
        }

        /**
         * Inserting a child also reparents its resource and registers it in the data model.
         */
        public void addChild(int pos, TemplateResourceNode newNode) {
            synchronized (children) {
                children.add(pos, newNode);
            }
            newNode.getResource().setParent(this.getResource());
            newNode.setParent(this);
            guiBuilder.getDataModel().addResource(newNode.getResource());
        }

        public TreeNode getChildAt(int childIndex) {
            return (TreeNode) children.get(childIndex);
        }

        public int getChildCount() {
            return children.size();
        }

        public TreeNode getParent() {
            return parent;
        }

        public int getIndex(TreeNode node) {
            return children.indexOf(node);
        }

        /**
         * "buttonGroups" always accepts children. Other nodes accept them only if the factory's
         * component for their key is a container, and an unknown key gives false.
         */
        public boolean getAllowsChildren() {
            if (resource.getID().equals("buttonGroups")) {
                return true;
            }
            
            WComponent c = WidgetComponentFactory.get(key);
            return c != null && c.isContainer();
        }

        public boolean isLeaf() {
            if (resource.getID().equals("buttonGroups")) {
                return false;
            } else {
                return !getAllowsChildren();
            }
        }

        public Enumeration children() {
            return Collections.enumeration(children);
        }

        public boolean isRoot() {
            return parent == null;
        }

        /**
         * parent must be non-null, because its resource becomes this resource's parent.
         */
        public void setParent(TemplateResourceNode parent) {
            this.parent = parent;
            resource.setParent(this.parent.getResource());
        }

        public TemplateResource getResource() {
            return resource;
        }

        public void setID(String ID) {
            if (!resource.getID().equals(ID)) {
                resource.setID(ID);
            }
        }

        /**
         * Unregistering the resource here is why every move and re-sort re-adds nodes through
         * addChild.
         */
        public void removeChild(TemplateResourceNode childNode) {
            children.remove(childNode);
            guiBuilder.getDataModel().removeResource(childNode.getResource().getID());

        }

        public String getKey() {
            return key;
        }
    }
}
