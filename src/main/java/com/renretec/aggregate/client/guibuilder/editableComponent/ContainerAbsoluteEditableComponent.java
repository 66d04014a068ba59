/*
 * Shows a container widget with absolute layout inside the GUI builder and handles drops onto it.
 * Each child's Swing representation is placed on corePanel at the x and y of its
 * WAbsoluteConstraints and stacked by z-order. The constraints last applied to each child are kept
 * in childCache. Listeners on the children's width and height trigger a rebuild. During a drag,
 * canImportToAbsoluteLayout computes a snapped drop position into xcoord and ycoord and shows a
 * suggestion. importTransferToAbsoluteLayout later reads that same position to insert a new
 * component, import entity references, or move or clone the selected components as one change. An
 * optional grid is painted over the children.
 */
package com.renretec.aggregate.client.guibuilder.editableComponent;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.guibuilder.Change;
import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.client.guibuilder.GUIEngineUtilities;
import com.renretec.aggregate.client.guibuilder.SuggestParamsWithCoordinates;
import com.renretec.aggregate.client.guibuilder.TemplateResourcesTreeModel;
import com.renretec.aggregate.client.guibuilder.TransferableTemplateComponent;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.MovableComponentTransferHandler;
import com.renretec.aggregate.client.guibuilder.renderers.TransferableComponentContext;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.widget.CollectionChangeListener;
import com.renretec.aggregate.common.widget.CollectionElementAddedEvent;
import com.renretec.aggregate.common.widget.CollectionElementRemovedEvent;
import com.renretec.aggregate.common.widget.CollectionListenerAdapter;
import com.renretec.aggregate.common.widget.TemplateComponent;
import com.renretec.aggregate.common.widget.WAbsoluteConstraints;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WAbstractComponent;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.runtime.renderers.WidgetComponentRenderer;
import com.renretec.aggregate.component.entityselector.EntityNode;
import com.renretec.aggregate.component.entityselector.TransferableReference;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.Border;

/**
 * SOW : render the container with Absolute layout and also manage
 * the Absolute-modification changes passed by others
 */
@SuppressWarnings("unchecked")
public class ContainerAbsoluteEditableComponent extends AbstractContainerEditableComponent {
    /**
     * Constraints that moveComponent last applied to each child representation. placeSubComponent
     * compares z-orders against this map to choose between a plain move and a rebuild. A forced
     * rebuild replaces the whole map. drawGrid and the clone branch of importExistingComponents
     * also read it.
     */
    private Map<WComponent, WAbsoluteConstraints> childCache = new ConcurrentHashMap<WComponent, WAbsoluteConstraints>();
    /**
     * Installed on every child representation by moveComponent, so a drop onto a child is routed
     * back to this container's canImport and import logic.
     */
    private final AbsoluteChildTransferHandler absoluteChildTransferHandler;
    /**
     * Forces a full rebuild when a child's width or height changes, because moveComponent derives
     * the representation's bounds from those two values.
     */
    private final PropertyChangeListener sizesListener = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Any other property change is ignored here; placeSubComponent handles constraint
            // changes.
            if (evt.getPropertyName().equals("width")
                    || evt.getPropertyName().equals("height")) {
                reviewRepresentation(true);
            }
        }
    };
    
    /**
     * Drop position in corePanel coordinates. setXAndY and suggestDrop write it while a drag is
     * evaluated; the import methods and their Change objects read it. An import therefore uses the
     * position from the most recent canImport call.
     */
    private int xcoord;
    private int ycoord;
    /**
     * The model container; its grid flag and grid step drive snapping and grid painting.
     */
    private final WContainer containerComponent;
    /**
     * Keeps sizesListener attached to the current children only: it is attached when a child is
     * added and detached when one is removed. The added value is the component itself, while the
     * removed value is a ComponentWithConstraints wrapper.
     */
    private final CollectionListenerAdapter containerListener = new CollectionListenerAdapter(
            new CollectionChangeListener() {
                @Override
                public void collectionElementAdded(CollectionElementAddedEvent event) {
                    if ("children".equals(event.getPropertyName())) {
                        WComponent comp = (WComponent) event.getAddedValue();
                        // Removing before adding keeps a child that is re-added from being
                        // registered twice.
                        comp.removePropertyChangeListener(sizesListener);
                        comp.addPropertyChangeListener(sizesListener);
                    }
                }
                
                @Override
                public void collectionElementRemoved(CollectionElementRemovedEvent event) {
                    if ("children".equals(event.getPropertyName())) {
                        WContainer.ComponentWithConstraints cwc = (WContainer.ComponentWithConstraints) event.getRemovedValue();
                        cwc.getComponent().removePropertyChangeListener(sizesListener);
                    }
                }
            });
    
    /**
     * initView must run first so that corePanel exists. After it, sizesListener is attached to the
     * children already present, again removing it first to avoid duplicates. containerListener is
     * then registered to follow later additions and removals. removeAuxiliaryListeners undoes
     * these registrations.
     */
    public ContainerAbsoluteEditableComponent(GUIBuilder guiBuilder, WContainerContext<WComponentContext, WContainer> containerComp) {
        super(guiBuilder, containerComp);
        containerComponent = (WContainer) containerComp.getComponent();
        absoluteChildTransferHandler = new AbsoluteChildTransferHandler(guiBuilder);
        initView();
        for (WComponent child : ((WContainer) containerComp.getComponent()).getChildren()) {
            child.removePropertyChangeListener(sizesListener);
            child.addPropertyChangeListener(sizesListener);
        }
        ((WContainer) containerComp.getComponent()).addPropertyChangeListener(containerListener);
    }
    
    /**
     * The grid is drawn after the children so its ticks appear above them; drawGrid leaves out
     * points that fall inside visible child containers.
     */
    @Override
    protected void paintChildren(Graphics g) {
        super.paintChildren(g);
        if (containerComponent.isShowGrid()) {
            drawGrid(g, containerComponent.getGridStep());
        }
    }
    
    /**
     * A non-forced review rebuilds the panel only when some child's representation is missing from
     * corePanel.
     */
    @Override
    public void reviewRepresentation() {
        reviewRepresentation(false);
    }
    
    /**
     * After super recomputes this component's preferred size, corePanel gets that size minus the
     * insets as both preferred and minimum size, so GridBagLayout does not shrink it. Example:
     * preferred 200x100 with insets of 2 on each side gives a core size of 196x96.
     */
    @Override
    public void resetPreferredWidth() {
        super.resetPreferredWidth();
        Insets insets = getInsets();
        corePanel.setPreferredSize(new Dimension(getPreferredSize().width - insets.left - insets.right,
                getPreferredSize().height - insets.bottom - insets.top));
        corePanel.setMinimumSize(new Dimension(getPreferredSize().width - insets.left - insets.right,
                getPreferredSize().height - insets.bottom - insets.top));
    }
    
    /**
     * Same as resetPreferredWidth: both dimensions of corePanel are reset from this component's
     * preferred size minus the insets.
     */
    @Override
    public void resetPreferredHeight() {
        super.resetPreferredHeight();
        Insets insets = getInsets();
        corePanel
                .setPreferredSize(new Dimension(getPreferredSize().width - insets.left - insets.right,
                        getPreferredSize().height - insets.bottom - insets.top));
        corePanel
                .setMinimumSize(new Dimension(getPreferredSize().width - insets.left - insets.right,
                        getPreferredSize().height - insets.bottom - insets.top));
    }
    
    /**
     * Nothing is added in editor mode; removeEditorModeDecorations is empty likewise.
     */
    @Override
    public void addEditorModeDecorations() {
    
    }
    
    /**
     * Does nothing and reports false. The move branch of importExistingComponents calls this on
     * the source and target containers, so for an absolute container that call has no effect.
     */
    @Override
    public boolean cleanContainer() {
        return false;
    }
    
    /**
     * Removes the child's representation from corePanel when one exists, then resizes corePanel;
     * the given constraints are not consulted.
     */
    @Override
    public void displaceSubComponent(WComponentContext childCon, WConstraints constrs) {
        JComponent representation =
                getGuiBuilder().getViewer().getComponentRepresentation(childCon);
        if (representation != null) {
            corePanel.remove(representation);
        }
        resetPreferredWidth();
        resetPreferredHeight();
    }
    
    /**
     * Fast path when the child has been placed before and its z-order is unchanged: only its
     * bounds are updated. A new child, or a changed z-order, needs a full rebuild because stacking
     * depends on the order in which representations are added to corePanel. Example: cached zOrder
     * 2 and current zOrder 2 with x changed from 10 to 40 only moves the child; a current zOrder
     * of 3 rebuilds everything.
     */
    @Override
    public void placeSubComponent(WComponent comp) {
        WContainer thisContainer = (WContainer) getComponentContext().getComponent();
        WAbsoluteConstraints oldCs = childCache.get(comp);
        WAbsoluteConstraints cs = (WAbsoluteConstraints) thisContainer.getChildConstraints(comp);
        if (oldCs != null && oldCs.getZOrder() == cs.getZOrder()) {
            JComponent repr = getGuiBuilder().getViewer().getComponentRepresentation(comp);
            moveComponent(comp, repr, cs);
            resetPreferredWidth();
            resetPreferredHeight();
            this.revalidate();
            getGuiBuilder().getViewer().getMainTemplateComponent().repaint();
        } else {
            reviewRepresentation(true);
        }
    }
    
    /**
     * A model width or height of 0 means the representation's preferred size is used for that
     * dimension. Example: model size 0x0 with a preferred size of 80x24 gives bounds (x, y, 80,
     * 24). The double values are truncated by intValue.
     */
    private void moveComponent(WComponent component, JComponent repr, WAbsoluteConstraints cs) {
        int height;
        if (component.getHeight() == 0) {
            height = new Double(repr.getPreferredSize().getHeight()).intValue();
        } else {
            height = component.getHeight();
        }
        int width;
        if (component.getWidth() == 0) {
            width = new Double(repr.getPreferredSize().getWidth()).intValue();
        } else {
            width = component.getWidth();
        }
        repr.setBounds(cs.getX(), cs.getY(), width, height);
        repr.setTransferHandler(absoluteChildTransferHandler);
        // Records the applied constraints so later placeSubComponent calls can compare z-orders.
        childCache.put(component, cs);
    }
    
    @Override
    public void removeEditorModeDecorations() {
    
    }
    
    @Override
    public void checkChildConstraintsAcceptable(PropertyChangeEvent evt) {
    }
    
    /**
     * Starts from the default absolute constraints for the key. p overrides them only when it is
     * non-null and both coordinates are non-negative. Example: p = (-5, 10) keeps the default
     * position.
     */
    @Override
    public WConstraints getChildDefaultConstraints(String key, Point p) {
        WAbsoluteConstraints cs = (WAbsoluteConstraints) WidgetUtils.getComponentDefaultConstraints(
                key, WContainer.LAYOUT_ABSOLUTE);
        if (p != null && p.x >= 0 && p.y >= 0) {
            cs.setX(p.x);
            cs.setY(p.y);
        }
        return cs;
    }
    
    @Override
    public JPanel getCoreComponent() {
        return corePanel;
    }
    
    /**
     * Undoes the constructor's registrations: sizesListener is removed from the current children
     * and containerListener from the container.
     */
    @Override
    public void removeAuxiliaryListeners() {
        for (WComponent child : ((WContainer) getComponentContext().getComponent()).getChildren()) {
            child.removePropertyChangeListener(sizesListener);
        }
        getComponentContext().getComponent().removePropertyChangeListener(containerListener);
    }
    
    /**
     * Delegates to the drag-and-drop import path, so the elements are placed at the xcoord and
     * ycoord of the last drop suggestion; targetGuiBuilder is not used.
     */
    @Override
    public  boolean importElements(final List<WComponentContext> importedEls, final WComponentContext leading,
            GUIBuilder sourceGuiBuilder, GUIBuilder targetGuiBuilder) {
        return importExistingComponentsLater(importedEls, leading, sourceGuiBuilder);
    }
    
    @Override
    public  void stop() {
        // Listeners are detached before the superclass stops.
        removeAuxiliaryListeners();
        super.stop();
    }
    
    /**
     * The container-level handler catches drops on empty areas, and the GridBagLayout hosts
     * corePanel. corePanel is created only on the first call, so a repeated initView reuses it.
     * Being non-opaque lets the parent show through.
     */
    @Override
    public void initView() {
        setTransferHandler(new ContainerAbsoluteTransferHandler());
        setLayout(new GridBagLayout());
        setOpaque(false);
        if (corePanel == null) {
            corePanel = createPanel(null);
        }
        reinitCoreComponent();
    }
    
    /**
     * Each coordinate is snapped through snapToGridIfNeeded with this container's settings. The
     * only other place that writes xcoord and ycoord is the negative-offset correction in
     * suggestDrop.
     */
    public void setXAndY(int x, int y) {
        xcoord = snapToGridIfNeeded(x, containerComponent);
        ycoord = snapToGridIfNeeded(y, containerComponent);
    }
    
    /**
     * Computes the drop position for the dragged payload, stores it in xcoord and ycoord, and
     * shows a comment and a placement suggestion. The position is derived differently for existing
     * components, new palette components, and any other payload.
     */
    private void suggestDrop(TransferHandler.TransferSupport support, Object what,
            GUIBuilder sourceGuiBuilder) {
        // The drop point is converted into corePanel coordinates, which is the space the
        // constraints use.
        Point point = SwingUtilities.convertPoint(support.getComponent(), support.getDropLocation()
                .getDropPoint(), corePanel);
        WComponentContext<WComponentContext, WComponent> child = null;
        String subject = "";
        MovableComponentTransferHandler.TransferredObject trObj = null;
        if (what instanceof WComponentContext) {
            // Subtracting the point at which the mouse was pressed inside the dragged component
            // keeps that grab point under the pointer. Example: pressed at offset (15, 5), dropped
            // at (100, 60), gives (85, 55) before snapping.
            child = (WComponentContext<WComponentContext, WComponent>) what;
            MouseEvent e = sourceGuiBuilder.getWorkPane().getMousePressedEvent();
            Point shift = getMouseShiftOverComponent(e, child.getName(), sourceGuiBuilder);
            setXAndY(point.x - shift.x, point.y - shift.y);
            // shift the drop point so that none of the moved components gets a negative position
            int minX = xcoord;
            int minY = ycoord;
            // Computes where each other selected component would land and tracks the smallest x
            // and y. Example: the leading component lands at x = 10 and another lands at x = -30,
            // so minX = -30 and xcoord later becomes 40, moving the whole group right by 30.
            for (TemplateResourcesTreeModel.TemplateResourceNode nextNode : sourceGuiBuilder.getWorkPane().getSelectedNodes()) {
                String nextCompId = nextNode.getResource().getID();
                if (nextCompId.equals(child.getName())) {
                    // skip the same component
                    continue;
                }
                Point nextShift = getMouseShiftOverComponent(e, nextCompId, sourceGuiBuilder);
                int nextX = new Double(point.x - nextShift.x).intValue();
                int nextY = new Double(point.y - nextShift.y).intValue();
                if (nextX < minX) {
                    minX = nextX;
                }
                if (nextY < minY) {
                    minY = nextY;
                }
            }
            subject = StringUtils.print(sourceGuiBuilder.getWorkPane().getSelectedNodes());
            // In clone mode the suggestion describes copies rather than moved components.
            if (getGuiBuilder().isCloneMode()) {
                trObj = MovableComponentTransferHandler.TransferredObject.COPY;
            } else {
                trObj = MovableComponentTransferHandler.TransferredObject.EXISTING_COMPONENT;
            }
            // This correction is applied after snapping, so a corrected coordinate need not lie on
            // the grid.
            if (minX < 0) {
                xcoord = xcoord - minX;
            }
            if (minY < 0) {
                ycoord = ycoord - minY;
            }
        } else if (what instanceof TemplateComponent) {
            // A new component is offset by (20, 10) from the pointer. Example: pointer at (50, 30)
            // gives (30, 20). A negative result returns early, and canImportToAbsoluteLayout then
            // rejects the drop because it checks the coordinates.
            setXAndY(new Double(point.x - 20).intValue(), new Double(point.y - 10).intValue());
            subject = ((TemplateComponent) what).getComponentName();
            trObj = MovableComponentTransferHandler.TransferredObject.NEW_COMPONENT;
            if (xcoord < 0 || ycoord < 0) {
                // no suggestion is shown: a new component cannot be placed at a negative position
                return;
            }
        } else {
            // Any other payload is placed at the raw pointer position, snapped.
            setXAndY(new Double(point.x).intValue(), new Double(point.y).intValue());
        }
        String comment;
        // The message text follows the transfer kind. Any kind other than NEW_COMPONENT and
        // EXISTING_COMPONENT, including a null kind, uses the copies text.
        if (trObj == MovableComponentTransferHandler.TransferredObject.NEW_COMPONENT) {
            comment = MessageFormat.format(Pres.get().getString("gbPutNewComponentAtColRowAbs"),
                    subject, getComponentContext().getName(), xcoord, ycoord);
        } else if (trObj == MovableComponentTransferHandler.TransferredObject.EXISTING_COMPONENT) {
            comment = MessageFormat.format(Pres.get().getString("gbPutComponentsAtColRowAbs"),
                    subject, getComponentContext().getName(), xcoord, ycoord);
        } else {
            comment = MessageFormat.format(Pres.get().getString("gbPutCopiesAtColRowAbs"), subject,
                    getComponentContext().getName(), xcoord, ycoord);
        }
        
        getGuiBuilder().getWorkPane().shouldShowComment(comment,
                support.getDropLocation().getDropPoint(), support.getComponent());
        Cursor cursor = GUIBuilder.getDNDCursor(support);
        
        // child stays null for a new component or any other payload, so the suggestion carries
        // coordinates only.
        SuggestParamsWithCoordinates param = new SuggestParamsWithCoordinates(getGuiBuilder(), this, child, xcoord,
                ycoord, cursor, sourceGuiBuilder);
        getGuiBuilder().getWorkPane().showSuggest(4, param);
    }
    
    /**
     * Returns the offset of the mouse-press point from the component's top-left corner, both taken
     * in the coordinates of the component's parent, plus the left and top border insets. Example:
     * press at (110, 70), component at (100, 60), border insets of 2 give a shift of (12, 12).
     */
    private Point getMouseShiftOverComponent(MouseEvent e, String componentId,
            GUIBuilder sourceGuiBuilder) {
        Point shift = new Point(0, 0);
        AbstractEditorRenderer componentRenderer = sourceGuiBuilder.getComponentRenderer(componentId);
        EditableComponent componentRepresentation = componentRenderer.getEditableComponent();
        Point ep = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(),
                componentRepresentation.getParent());
        Point cp = componentRepresentation.getLocation();
        shift.x = ep.x - cp.x;
        shift.y = ep.y - cp.y;
        // must correct the shift value using border insets
        Border border = componentRenderer.getProduction().getBorder();
        if (border != null) {
            Insets insets = border.getBorderInsets(componentRepresentation);
            shift.x += insets.left;
            shift.y += insets.top;
        }
        return shift;
    }
    
    /**
     * Checks that every child's representation is on corePanel, compared by identity. If one is
     * missing, or force is set, the panel is rebuilt. The rebuild clears the cache and the panel,
     * then repeatedly takes the remaining child with the highest z-order and adds it. Swing paints
     * the component at index 0 on top, so higher z-orders end up above lower ones. Example:
     * z-orders 1, 3, 2 are added as 3, 2, 1.
     */
    private void reviewRepresentation(boolean force) {
        // The list is copied so that removing entries during the rebuild does not touch the
        // viewer's own list.
        List<WComponentContext>  children = new LinkedList<WComponentContext>(getGuiBuilder().getViewer().getChildComponentContexts((WContainerContext)getComponentContext()));
        boolean incomplete = force;
        if (!incomplete) {
            List<Component> containedComponents = new LinkedList<Component>(Arrays.asList(corePanel
                    .getComponents()));
            for (WComponentContext child : children) {
                boolean present = false;
                JComponent repr = getGuiBuilder().getViewer().getComponentRepresentation(child);
                for (Component comp : containedComponents) {
                    if (repr == comp) {
                        present = true;
                        break;
                    }
                }
                if (!present) {
                    incomplete = true;
                    break;
                }
            }
        }
        if (incomplete) {
            childCache = new ConcurrentHashMap<WComponent, WAbsoluteConstraints>();
            corePanel.removeAll();
            WContainer container = (WContainer) getComponentContext().getComponent();
            LinkedList<WComponentContext> remained = new LinkedList<WComponentContext>(children);
            while (remained.size() > 0) {
                WAbsoluteConstraints cs, minCs;
                WComponentContext nextComponent = null;
                minCs = null;
                for (WComponentContext child : remained) {
                    WConstraints cs1 = container.getChildConstraints(child.getComponent());
                    if (!cs1.isAbsolute()) {
                        // constraints are not absolute: leave the panel as it is
                        return;
                    }
                    cs = (WAbsoluteConstraints) cs1;
                    // The first candidate is taken unconditionally, which also keeps minCs from
                    // being read before it is set. Strict comparison means that among equal
                    // z-orders the earliest child in the list is picked first.
                    if (nextComponent == null || minCs.getZOrder() < cs.getZOrder()) {
                        minCs = cs;
                        nextComponent = child;
                    }
                }
                remained.remove(nextComponent);
                JComponent repr = null;
                if (nextComponent != null) {
                    repr = getGuiBuilder().getViewer().getComponentRepresentation(nextComponent
                            .getComponent());
                    moveComponent(nextComponent.getComponent(), repr, minCs);
                }
                corePanel.add(repr);
            }
            // corePanel is resized and the main template repainted so that changed stacking and
            // bounds become visible.
            resetPreferredWidth();
            resetPreferredHeight();
            this.revalidate();
            getGuiBuilder().getViewer().getMainTemplateComponent().repaint();
        }
    }
    
    /**
     * Decides whether a drop is accepted, based on the payload flavors. If there is no component
     * context, or the dragged component is the renderer's own component, the payload is tried as a
     * new palette component and then as entity references. Otherwise it is an existing component:
     * drops into its own descendants are refused, as are headless components and selections
     * containing the ids "" or "buttonGroups". An exception is logged; that path and the
     * fall-through clear the suggestion and refuse.
     */
    public boolean canImportToAbsoluteLayout(AbstractEditorRenderer renderer,
            TransferHandler.TransferSupport support) {
        try {
            TransferableComponentContext.ComponentAndGUIBuilder transferData = (TransferableComponentContext.ComponentAndGUIBuilder) support
                    .getTransferable().getTransferData(
                            TransferableComponentContext.getFormComponentFlavor());
            if (transferData == null
                    || transferData.getCompContext().getName().equals(renderer.getComponentName())) {
                TemplateComponent component = (TemplateComponent) support.getTransferable()
                        .getTransferData(TransferableTemplateComponent.getTemplateComponentFlavor());
                if (component != null) {
                    suggestDrop(support, component, getGuiBuilder());
                    // suggestDrop has just stored the coordinates; a negative coordinate means the
                    // new component cannot be placed.
                    return xcoord >= 0 && ycoord >= 0;
                }
                Reference[] refs = (Reference[]) support.getTransferable().getTransferData(
                        TransferableReference.getReferenceFlavor());
                // References use the raw pointer position, snapped, with no grab offset. The
                // renderer is looked up again from the drop target component.
                if (refs != null && refs.length > 0) {
                    Point p = SwingUtilities.convertPoint(support.getComponent(), support
                            .getDropLocation().getDropPoint(), corePanel);
                    setXAndY(new Double(p.x).intValue(), new Double(p.y).intValue());
                    Component comp = support.getComponent();
                    renderer = getGuiBuilder().getViewer().getCorrespondingRenderer(comp);
                    if (renderer != null) {
                        EntityNode[] ens = (EntityNode[]) support.getTransferable().getTransferData(
                                TransferableReference.getEntityNodeFlavor());
                        return GUIEngineUtilities.canImportReference(getGuiBuilder(), support, renderer,
                                refs, ens, xcoord, ycoord);
                    }
                    return false;
                }
            } else {
                WComponentContext importedCtx = transferData.getCompContext();
                // recursions must be blocked.
                if (!(getGuiBuilder() == transferData.getGuiBuilder() && getGuiBuilder().getDataModel()
                        .isDescendant(renderer.getComponentName(), importedCtx.getName()))) {
                    // do not import headless components at all
                    if (importedCtx.getComponent().isHeadless()) {
                        return false;
                    }
                    // In move mode the leading component itself is excluded from the id check. In
                    // clone mode every selected node is checked, the leading one included.
                    if (!getGuiBuilder().isCloneMode()) {
                        // we need to confirm that no unmovable component is in
                        // selection
                        for (TemplateResourcesTreeModel.TemplateResourceNode nextNode : transferData.getGuiBuilder().getWorkPane().getSelectedNodes()) {
                            String nextCompId = nextNode.getResource().getID();
                            if (!nextCompId.equals(importedCtx.getName())) {
                                if (nextCompId.equals("") || nextCompId.equals("buttonGroups")) {
                                    return false;
                                }
                            }
                        }
                        suggestDrop(support, importedCtx, transferData.getGuiBuilder());
                        return true;
                    } else {
                        for (TemplateResourcesTreeModel.TemplateResourceNode nextNode : transferData.getGuiBuilder().getWorkPane().getSelectedNodes()) {
                            if (nextNode.getResource().getID().equals("")
                                    || nextNode.getResource().getID().equals("buttonGroups")) {
                                return false;
                            }
                        }
                        suggestDrop(support, importedCtx, transferData.getGuiBuilder());
                        return true;
                    }
                }
                return false;
            }
        } catch (Exception ex) {
            Log.GUIBUILDER.warn("Error while executing canImport to absolute layout: " + ex.getMessage(),
                    ex);
            
        }
        getGuiBuilder().getWorkPane().removeSuggestion();
        return false;
    }
    
    /**
     * The suggestion is removed first. The position used is whatever the preceding canImport
     * stored in xcoord and ycoord. The result is false when no usable payload is found or when an
     * exception is logged; otherwise needRefresh is returned.
     */
    public boolean importTransferToAbsoluteLayout(TransferHandler.TransferSupport info) {
        boolean needRefresh = true;
        getGuiBuilder().getWorkPane().removeSuggestion();
        try {
            TransferableComponentContext.ComponentAndGUIBuilder transferData = (TransferableComponentContext.ComponentAndGUIBuilder) info
                    .getTransferable().getTransferData(
                            TransferableComponentContext.getFormComponentFlavor());
            if (transferData == null
                    || transferData.getCompContext().getName().equals(getComponentContext().getName())) {
                // a new component or an entity reference is dropped
                final TemplateComponent importedComp = (TemplateComponent) info.getTransferable()
                        .getTransferData(TransferableTemplateComponent.getTemplateComponentFlavor());
                if (importedComp != null) {
                    // The insertion runs as one change whose returned text describes it. The new
                    // resource node is added under this container with default constraints moved
                    // to the drop position.
                    getGuiBuilder().getTemplateChangesManager().doSingleChange(new Change() {
                        @Override
                        public String invoke() {
                            TemplateResourcesTreeModel model = getGuiBuilder().getResourcesFrame().getResTree().getTreeModel();
                            WAbsoluteConstraints ncs = (WAbsoluteConstraints) WidgetUtils.getComponentDefaultConstraints(
                                    importedComp.getKey(), WContainer.LAYOUT_ABSOLUTE);
                            ncs.setX(xcoord);
                            ncs.setY(ycoord);
                            TemplateResourcesTreeModel.TemplateResourceNode newNode = model.addNode(getComponentContext().getName(),
                                    importedComp.getKey(), ncs, true);
                            return Pres.get().getString("gbInsertNewComponent") + ": '"
                                    + newNode.getResource().getID() + "'";
                        }
                    });
                } else {
                    Reference[] refs = (Reference[]) info.getTransferable().getTransferData(
                            TransferableReference.getReferenceFlavor());
                    if (refs != null && refs.length > 0) {
                        final EntityNode[] ens = (EntityNode[]) info.getTransferable().getTransferData(
                                TransferableReference.getEntityNodeFlavor());
                        // The import is delegated together with the context of the renderer under
                        // the drop target and the stored coordinates.
                        WidgetComponentRenderer rend = getGuiBuilder().getViewer()
                                .getCorrespondingRenderer(info.getComponent());
                        GUIEngineUtilities.importEntityReference(rend.getComponentContext(), refs, getGuiBuilder(),
                                ens, xcoord, ycoord);
                    } else {
                        return false;
                    }
                }
            } else {
                // existing components are moved or cloned here
                List<WComponentContext> els = new LinkedList<WComponentContext>();
                // Every node selected in the source builder is resolved to a context there; the
                // dragged context acts as the leading one.
                for (TemplateResourcesTreeModel.TemplateResourceNode node : transferData.getGuiBuilder().getWorkPane()
                        .getSelectedNodes()) {
                    WComponentContext el = transferData.getGuiBuilder().getViewer()
                            .getComponentContextByName(node.getResource().getID());
                    els.add(el);
                }
                needRefresh = importExistingComponentsLater(els, transferData.getCompContext(),
                        transferData.getGuiBuilder());
            }
        } catch (Exception ex) {
            Log.GUIBUILDER.warn("Error while performing import to absolute layout: " + ex.getMessage(),
                    ex);
            return false;
        }
        return needRefresh;
    }
    
    /**
     * Performs the import immediately and always reports true.
     */
    private boolean importExistingComponentsLater(final List<WComponentContext> importedCtxs,
            final WComponentContext leading, final GUIBuilder sourceGuiBuilder) {
        importExistingComponents(leading, sourceGuiBuilder, importedCtxs);
        return true;
    }
    
    /**
     * Runs as one change. If the leading component already belongs to this container, its current
     * constraints are cloned and the original is kept in oldcs for comparison; otherwise it starts
     * from default constraints. The leading component goes to the drop point, and the same offset
     * moves the other children of this container so the group keeps its layout. Example: leading
     * at (50, 40) dropped at (80, 60) gives a shift of (-30, -20), so a child at (10, 10) goes to
     * (40, 30).
     */
    private void importExistingComponents(final WComponentContext leading,
            final GUIBuilder sourceGuiBuilder, final List<WComponentContext> importedCtxs) {
        getGuiBuilder().getTemplateChangesManager().doSingleChange(new Change() {
            
            @Override
            public String invoke() {
                WConstraints oldcs = null;
                WComponent leadingComponent = leading.getComponent();
                WContainer firstContainer = WidgetUtils.getComponentParent(leadingComponent,
                        sourceGuiBuilder.getWidget());
                WAbsoluteConstraints cs;
                if (getComponentContext().getName().equals(firstContainer.getName())) {
                    oldcs = firstContainer.getChildConstraints(
                            leadingComponent).clone();
                    cs = (WAbsoluteConstraints) firstContainer
                            .getChildConstraints(leadingComponent).clone();
                } else {
                    cs = (WAbsoluteConstraints) WidgetUtils.getComponentDefaultConstraints(
                            leadingComponent.getKey(), WContainer.LAYOUT_ABSOLUTE);
                }
                // offset of the leading component from the drop point
                int shiftX = cs.getX() - xcoord;
                int shiftY = cs.getY() - ycoord;
                // Only the axis with the larger displacement moves. Example: a shift of (-30, -5)
                // sets x to xcoord, keeps y and zeroes shiftY, so the other children move along x
                // only. Equal magnitudes move along y.
                if (getGuiBuilder().isSymmetricMode()) {
                    // shift along one axis only
                    if (Math.abs(shiftX) > Math.abs(shiftY)) {
                        cs.setX(xcoord);
                        shiftY = 0;
                    } else {
                        cs.setY(ycoord);
                        shiftX = 0;
                    }
                    
                } else {
                    cs.setX(xcoord);
                    cs.setY(ycoord);
                }
                // Stays DO_NOT_SAVE when a move leaves the leading constraints unchanged.
                String changeDescription = Change.DO_NOT_SAVE;
                
                WContainer component = (WContainer) getComponentContext().getComponent();
                if (getGuiBuilder().isCloneMode()) {
                    for (WComponentContext ctx : importedCtxs) {
                        if (leading.getName().equals(ctx.getName())) {
                            // clone the leading component
                            getGuiBuilder().cloneWithChildren(ctx, sourceGuiBuilder, component, cs, true);
                        } else {
                            // check if this child belongs to this container
                            WContainer parent = WidgetUtils.getComponentParent(ctx.getComponent(), sourceGuiBuilder.getWidget());
                            WAbsoluteConstraints nextCs;
                            if (parent.getName().equals(getComponentContext().getName())) {
                                // it belongs
                                WAbsoluteConstraints prevConstr = childCache.get(ctx.getComponent());
                                if (prevConstr != null) {
                                    // for existing children, the cache is
                                    // always relevant, in this case
                                    nextCs = prevConstr.clone();
                                } else {
                                    // A child with absolute constraints keeps its position.
                                    // Otherwise it gets defaults at the drop point, and the group
                                    // shift below is applied to it as well.
                                    if (parent.getLayout() == WContainer.LAYOUT_ABSOLUTE) {
                                        nextCs = (WAbsoluteConstraints) parent.getChildConstraints(ctx.getComponent()).clone();
                                    } else {
                                        nextCs = (WAbsoluteConstraints) WidgetUtils.getComponentDefaultConstraints(
                                                ctx.getComponent().getKey(), WContainer.LAYOUT_ABSOLUTE).clone();
                                        nextCs.setX(xcoord);
                                        nextCs.setY(ycoord);
                                    }
                                }
                                nextCs.setX(nextCs.getX() - shiftX);
                                nextCs.setY(nextCs.getY() - shiftY);
                            } else {
                                // a component from another container gets default constraints
                                nextCs = (WAbsoluteConstraints) WidgetUtils.getComponentDefaultConstraints(
                                        ctx.getComponent().getKey(), WContainer.LAYOUT_ABSOLUTE);
                            }
                            // Each clone is added to this container with the computed constraints.
                            getGuiBuilder().cloneWithChildren(ctx, sourceGuiBuilder, component, nextCs, true);
                        }
                    }
                    
                    changeDescription =
                            Pres.get().getString("gbCloneComponents") + ": " + StringUtils.print(importedCtxs);
                } else {
                    
                    // The source parent's editable is looked up before the move. The resource tree
                    // is updated before the widget model, and size revalidation is deferred.
                    ContainerEditableComponent firstParent = (ContainerEditableComponent) getGuiBuilder()
                            .getComponentRenderer(firstContainer).getEditableComponent();
                    TemplateResourcesTreeModel model = getGuiBuilder().getResourcesFrame().getResTree().getTreeModel();
                    TemplateResourcesTreeModel sourceModel = sourceGuiBuilder.getResourcesFrame()
                            .getResTree().getTreeModel();
                    model.moveChildResource(leading.getName(),
                            getComponentContext().getName(), sourceModel);
                    addComponentWithConstraints(leadingComponent, firstContainer, component, cs);
                    getGuiBuilder().getTemplateChangesManager()
                            .deferComponentSizeRevalidation(leadingComponent);
                    firstParent.cleanContainer();
                    for (WComponentContext nextChild : importedCtxs) {
                        if (!nextChild.getName().equals(leading.getName())) {
                            WContainer parent = WidgetUtils.getComponentParent(nextChild.getComponent(),
                                    getGuiBuilder().getWidget());
                            WAbsoluteConstraints nextCs;
                            // Children already in this container are shifted by the leading offset
                            // and re-added. Children from elsewhere are moved in the tree, removed
                            // from their old container, added here with the leading constraints,
                            // and their old container is cleaned.
                            if (parent.getName().equals(getComponentContext().getComponent().getName())) {
                                // this child already belongs to this Absolute
                                // container
                                nextCs = (WAbsoluteConstraints) component.getChildConstraints(nextChild.getComponent());
                                nextCs.setX(nextCs.getX() - shiftX);
                                nextCs.setY(nextCs.getY() - shiftY);
                                // move within same parent
                                component.add(nextChild.getComponent(), nextCs);
                                getGuiBuilder().getTemplateChangesManager().deferComponentSizeRevalidation(nextChild.getComponent());
                            } else {
                                WContainer oldContainer = WidgetUtils.getComponentParent(nextChild.getComponent(),
                                        getGuiBuilder().getWidget());
                                model.moveChildResource(nextChild.getName(),
                                        getComponentContext().getName(), sourceModel);
                                oldContainer.remove(nextChild.getComponent());
                                component.add(nextChild.getComponent(), cs);
                                ContainerEditableComponent oldEditable = (ContainerEditableComponent) getGuiBuilder().getComponentRenderer(oldContainer).getEditableComponent();
                                oldEditable.cleanContainer();
                            }
                        }
                    }

                    cleanContainer();
                    // A move that produced new constraints gets a description; an unchanged drop
                    // keeps DO_NOT_SAVE.
                    if (oldcs == null || !oldcs.equals(cs)) {
                        changeDescription =
                                Pres.get().getString("gbMoveComponents") + ": "
                                        + StringUtils.print(importedCtxs);
                    }
                }
                return changeDescription;
            }
        });
    }
    
    /**
     * Within the same container only the constraints are replaced; otherwise the component is
     * removed from the old container before being added here.
     */
    private void addComponentWithConstraints(WComponent leadingComponent,
            WContainer firstContainer, WContainer component, WAbsoluteConstraints cs) {
        if (firstContainer.equals(component)) {
            // same container: only the constraints are updated
            component.setComponentConstraints(leadingComponent, cs);
        } else {
            firstContainer.remove(leadingComponent);
            component.add(leadingComponent, cs);
        }
    }
    
    /**
     * Works on a copy of the Graphics so that color and stroke changes do not leak, and disposes
     * it at the end. Grid points sit at multiples of gridStep, starting at one step and staying
     * strictly inside the width and height. Points inside visible child containers from childCache
     * are skipped, then a border rectangle is drawn.
     */
    public void drawGrid(Graphics graphics, int gridStep) {
        Graphics2D g = (Graphics2D) graphics.create();
        
        Map<WComponent,WAbsoluteConstraints> childContainersWithConstraints = selectVisibleContainers(childCache);
        for (int x = gridStep; x < getWidth(); x += gridStep) {
            for (int y = gridStep; y < getHeight(); y += gridStep) {
                boolean drawTick = !containsPoint(x, y, childContainersWithConstraints);
                if (drawTick) {
                    drawGridTick(x, y, g, gridStep);
                }
            }
        }
        
        drawGridRectangle(g);
        
        g.dispose();
    }
    
    private void drawGridRectangle(Graphics2D g) {
        g.setColor(Color.GRAY);
        g.setStroke(EditableComponent.SELECTION_STROKE);
        g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
    }
    
    /**
     * Every tenth step on either axis is a major tick. Example: with a step of 5, points whose x
     * or y is a multiple of 50 get a small gray cross; all others get a single black pixel.
     */
    private void drawGridTick(int x, int y, Graphics2D g, int step) {
        int majorTickStep = 10;
        boolean majorTick = (x % (majorTickStep * step) == 0 || y % (majorTickStep * step) == 0);
        if (majorTick) {
            g.setColor(Color.GRAY);
            g.drawLine(x - 1, y, x + 1, y);
            g.drawLine(x, y - 1, x, y + 1);
        } else {
            g.setColor(Color.BLACK);
            g.drawLine(x, y, x, y);
        }
    }
    
    /**
     * Uses strict bounds, so points exactly on a container's edge are still drawn. The model width
     * and height are used, so a container whose width or height is 0 covers no points.
     */
    private boolean containsPoint(int x, int y, Map<WComponent, WAbsoluteConstraints> childContainersWithConstraints) {
        for (Map.Entry<WComponent, WAbsoluteConstraints> entry : childContainersWithConstraints.entrySet()) {
            WComponent wComponent = entry.getKey();
            WAbsoluteConstraints constraints = entry.getValue();
            boolean containsPoint = x > constraints.getX() && x < constraints.getX() + wComponent.getWidth() && y > constraints.getY() && y < constraints.getY() + wComponent.getHeight();
            if (containsPoint) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Keeps only children that are containers and visible; the cast is needed for isVisible.
     */
    private Map<WComponent, WAbsoluteConstraints> selectVisibleContainers(Map<WComponent, WAbsoluteConstraints> childrenWithConstraints) {
        Map<WComponent, WAbsoluteConstraints> childContainersWithConstraints = new HashMap<WComponent, WAbsoluteConstraints>();
        for (WComponent wComponent : childrenWithConstraints.keySet()) {
            if (wComponent.isContainer() && ((WAbstractComponent) wComponent).isVisible()) {
                childContainersWithConstraints.put(wComponent, childrenWithConstraints.get(wComponent));
            }
        }
        return childContainersWithConstraints;
    }
    
    class ContainerAbsoluteTransferHandler extends TransferHandler {
        
        @Override
        public boolean canImport(TransferHandler.TransferSupport support) {
            // The drop action is adjusted before the check. A drop target without a renderer is
            // refused.
            GUIEngineUtilities.changeDropAction(support, getGuiBuilder());
            AbstractEditorRenderer renderer =
                    getGuiBuilder().getViewer()
                            .getCorrespondingRenderer(support.getComponent());
            return renderer != null && canImportToAbsoluteLayout(renderer, support);
        }
        
        @Override
        public boolean importData(TransferHandler.TransferSupport info) {
            return importTransferToAbsoluteLayout(info);
        }
        
    }
    
    /**
     * Lets drops onto a child representation reuse this container's acceptance and import logic.
     */
    class AbsoluteChildTransferHandler extends MovableComponentTransferHandler {

        public AbsoluteChildTransferHandler(GUIBuilder guiBuilder) {
            super(guiBuilder);
        }
        
        @Override
        public boolean canTransfer(AbstractEditorRenderer renderer, TransferHandler.TransferSupport support) {
            return canImportToAbsoluteLayout(renderer, support);
        }
        
        @Override
        public boolean transferData(AbstractEditorRenderer renderer, TransferHandler.TransferSupport info) {
            return importTransferToAbsoluteLayout(info);
        }
        
    }
    
}
