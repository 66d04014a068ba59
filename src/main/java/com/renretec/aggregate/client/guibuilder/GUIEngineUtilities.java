/*
 * Static helpers for the GUI builder. They generate unique resource IDs, keep dependent-container
 * indexes distinct, build default root grid constraints, snapshot components as images, and handle
 * dropped references. A dropped reference either becomes a new device widget or is turned into
 * suggested bindings, which are then edited in a modal table dialog and validated in a loop until
 * the user accepts or cancels. importEntityReference suspends template saves while it changes
 * things and re-enables them on both its success and failure paths, so the whole import is
 * recorded as one change step.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.dialog.DataTableEditorDialog;
import com.renretec.aggregate.client.guibuilder.editableComponent.ContainerGridEditableComponent;
import com.renretec.aggregate.client.guibuilder.editableComponent.EditableComponent;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.EditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.TransferableComponentContext;
import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.binding.Bindings;
import com.renretec.aggregate.common.binding.ExtendedBinding;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WAbsoluteConstraints;
import com.renretec.aggregate.common.widget.WBindingUtils;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.WDeviceHelper;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WAbstractComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.component.WDependentContainer;
import com.renretec.aggregate.common.widget.component.WDevice;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WDependentContainerContext;
import com.renretec.aggregate.common.widget.context.WDependentContainersHolderContext;
import com.renretec.aggregate.common.widget.engine.TemplateResource;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingViewer;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;
import com.renretec.aggregate.component.entityselector.EntityNode;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.TransferHandler;

/**
 * The class has no fields and every method is static, so calls share no state except through the
 * GUIBuilder passed in.
 */
public class GUIEngineUtilities {

    /**
     * Counts upward from 1, appending the counter to the key, until it builds an ID the map does
     * not contain. For example, key "label" with "label1" and "label2" already present returns
     * "label3". A null key produces bare numbers such as "1". The map must be non-null.
     */
    public static String getDefaultResourceID(String componentKey, Map<String, TemplateResource> resources) {
        // Starts at 0 and is incremented before its first use, so the first candidate suffix is 1.
        int nom = 0;

        String id; //TODO use string builder

        do {
            nom++;
            // Null needs its own branch because concatenating a null key would give "null1"
            // instead of "1".
            if (componentKey == null) {
                id = String.valueOf(nom);
            } else {
                id = String.valueOf(componentKey + nom);
            }

        } while (resources.containsKey(id));

        return id;
    }

    /**
     * If cont's index equals a sibling's index under the same holder, cont moves to one past the
     * highest index among the holder's children. For example, with siblings at 0 and 2 and cont at
     * 2, cont becomes 3. If there is no clash, nothing changes, and a null cont is a no-op. Every
     * child of the holder is cast to WDependentContainer.
     */
    public static void setDependentContainerIndex(AbstractSwingViewer viewer, WDependentContainersHolderContext holder, WDependentContainerContext cont) {
        if (cont == null ) {
            return;
        }
        List<WComponentContext> depConts = viewer.getChildComponentContexts(holder);

        for (WComponentContext dc : depConts) {
            // Skips cont itself; otherwise it would always clash with its own index.
            if (cont.equals(dc)) {
                continue;
            }

            if (cont.getComponent().getIndex() == ((WDependentContainer) dc.getComponent()).getIndex()) {
                WDependentContainerContext l = getLastDependentContainer(viewer, holder);
                if (l != null) {
                    cont.getComponent().setIndex(l.getComponent().getIndex() + 1);
                } else {
                    cont.getComponent().setIndex(WDependentContainer.FIRST_INDEX_VALUE);
                }
                // One reassignment is enough, because the new index is above every existing one
                // and cannot clash again.
                break;
            }
        }
    }

    /**
     * Returns the child with the highest index, or null when the holder has no children. The
     * strict comparison keeps the earliest child on ties, so indexes 1, 4, 4 yield the first child
     * with 4.
     */
    private static WDependentContainerContext getLastDependentContainer(AbstractSwingViewer viewer, WDependentContainersHolderContext holder) {
        List<WComponentContext> depConts = viewer.getChildComponentContexts(holder);
        if (depConts.size() == 0) {
            return null;
        }
        WDependentContainerContext lastEl = (WDependentContainerContext) depConts.get(0);
        int maxNum = lastEl.getComponent().getIndex();
        for (WComponentContext l : depConts) {
            int index = ((WDependentContainer) l.getComponent()).getIndex();
            if (maxNum < index) {
                maxNum = index;
                lastEl = (WDependentContainerContext) l;
            }
        }

        return lastEl;
    }

    /**
     * Builds a fresh object on each call, so callers may change it freely. It places the component
     * at cell (0,0), unstretched and anchored top-left, with 10-pixel insets on every side.
     * Weights of 1 let the cell take up spare space.
     */
    public static GridBagConstraints getRootGridConstraints() {
        GridBagConstraints defaultC = new GridBagConstraints();
        defaultC.gridx = 0; //default grid x is 0
        defaultC.gridy = 0; //default grid y is 0
        defaultC.fill = GridBagConstraints.NONE;
        defaultC.anchor = GridBagConstraints.NORTHWEST;
        defaultC.insets = new Insets(10, 10, 10, 10);
        defaultC.gridheight = 1;
        defaultC.gridwidth = 1;
        defaultC.weightx = 1;
        defaultC.weighty = 1;
        return defaultC;
    }
    
    /**
     * Returns null when the child or its renderer is null. Tabbed panels are captured from their
     * editable component instead of the render component.
     */
    public static BufferedImage createRendererImage (GUIBuilder guiBuilder, WComponentContext child) {
        AbstractEditorRenderer rend = guiBuilder.getComponentRenderer(child);

        BufferedImage image = null;        
        if (child != null && rend != null) {
            JComponent comp = rend.getRender();
            if (child.getComponent().getKey().equals("tabbedPanel")) {
                comp = rend.getEditableComponent();
            }

            // if component is not in visible area, get its clone from component representations map
            if (comp.getWidth() == 0 || comp.getHeight() == 0 || comp.getParent() == null) {                        
                // A zero-sized or detached component cannot be painted usefully, and a zero width
                // or height would make the BufferedImage constructor throw. The viewer's stored
                // representation is used instead.
                comp = guiBuilder.getViewer().getComponentRepresentation(child);
            }

            // Opacity is forced on only while painting, so the background appears in the snapshot;
            // the saved value is then restored so the live component looks unchanged.
            boolean opaque = comp.isOpaque();
            comp.setOpaque(true);

            image = createComponentImage(comp);

            comp.setOpaque(opaque);
        }
        
        return image;
    }

    /**
     * The image takes the component's current width and height with 8-bit alpha, so both must be
     * positive. The component paints itself directly into the image's graphics.
     */
    public static BufferedImage createComponentImage(JComponent comp) {
        BufferedImage image = new BufferedImage(comp.getWidth(), comp.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
        comp.paint(image.createGraphics());

        return image;
    }

    /**
     * Sets COPY in clone mode and MOVE otherwise, but only when the transfer carries a form
     * component. If extraction fails, the available flavors and the error are logged and the drop
     * action is left unchanged.
     */
    public static void changeDropAction(TransferHandler.TransferSupport support, GUIBuilder guiBuilder) {

        TransferableComponentContext.ComponentAndGUIBuilder compAndGui;
        try {
            compAndGui = (TransferableComponentContext.ComponentAndGUIBuilder) support.getTransferable().getTransferData(TransferableComponentContext.getFormComponentFlavor());
        } catch (Exception ex) {
            Log.WIDGETS.warn("Data flavours: " + StringUtils.print(support.getTransferable().getTransferDataFlavors()));
            Log.WIDGETS.warn("Error while handling transfer event: " + ex.getMessage(), ex);
            return;
        }
        if (compAndGui != null) {
            if (guiBuilder.isCloneMode()) {
                support.setDropAction(TransferHandler.COPY);
            } else {
                support.setDropAction(TransferHandler.MOVE);
            }
        }
    }

    /**
     * Previews a drop of references onto a renderer and returns whether any binding text was
     * produced. A bare context reference of device type dropped on a plain container shows a hint
     * and suggestion variant 4 (with coordinates) or 3 (without), and adds no bindings. Other
     * references add the renderer support's suggested bindings. The ens index advances only for
     * references that reach the binding step, so entity nodes are paired with those references in
     * order.
     */
    public static boolean canImportReference(final GUIBuilder guiBuilder, final TransferHandler.TransferSupport support,
                                             AbstractEditorRenderer<WAbstractComponent, WAbstractContext<WComponentContext, WAbstractComponent>, EditableComponent, JComponent> rend,
                                             Reference[] refs, EntityNode[] ens, int xcoord, int ycoord) throws SyntaxErrorException {
        final List<ExtendedBinding> allBs = new LinkedList<ExtendedBinding>();
        int index = 0;

        for (Reference ref : refs) {
            // An "empty" placeholder is replaced by the renderer of its grandparent grid
            // container. After the swap the key is no longer "empty", so later references keep
            // using the container.
            if (rend.getComponentContext().getComponent().getKey().equals("empty")) {
                WComponentContext container = ((ContainerGridEditableComponent) rend.getProduction().getParent().getParent()).getComponentContext();
                rend = guiBuilder.getComponentRenderer(container);
            }
            final WComponentContext thisElement = rend.getComponentContext();
            // Only a reference naming a context alone, with no entity, field or property, can
            // create a device widget; dependent-container holders are excluded.
            if (thisElement.getComponent().isContainer() && !thisElement.getComponent().isDependentContainerHolder() &&
                    ref.getEntity() == null && ref.getField() == null && ref.getProperty() == null) {
                Context remoteContext = guiBuilder.getDefaultServerContext().get(ref.getContext());
                String baseType = ContextUtils.getBaseType(remoteContext.getType());
                if ("device".equals(baseType)) {
                    final String title = MessageFormat.format(Pres.get().getString("gbPutNewDeviceComponent"), thisElement.getName());

                    guiBuilder.getWorkPane().shouldShowComment(title, support.getDropLocation().getDropPoint(), support.getComponent());
                    final GUIBuilder sourceGui = ComponentTransferHelper.getSourceGuiBuilder(support, guiBuilder);

                    // -1 in either coordinate means no drop position is known, so the variant
                    // without coordinates is offered.
                    if (xcoord != -1 && ycoord != -1) {
                        SuggestParamsWithCoordinates param = new SuggestParamsWithCoordinates(guiBuilder, rend.getEditableComponent(), null, xcoord, ycoord, GUIBuilder.getDNDCursor(support),sourceGui);
                        guiBuilder.getWorkPane().showSuggest(4, param);
                    } else {
                        DNDVariantsSuggestor.SuggestParameters params = new DNDVariantsSuggestor.SuggestParameters(rend.getEditableComponent(), rend.getComponentContext(), GUIBuilder.getDNDCursor(support), sourceGui);
                        guiBuilder.getWorkPane().showSuggest(3, params);
                    }
                    continue;
                }
            }
            final List<ExtendedBinding> bs = (((EditorRendererSupport) rend.getRendererSupport())).getCreatedBindings(ref, ens[index]);
            allBs.addAll(bs);
            index++;
        }

        // Joined with "<br>" because the title is shown as HTML.
        String title = guiBuilder.printBindingsAsList(allBs, "<br>");
        // No binding text means there is nothing to change, so no comment or suggestion is shown.
        if (title.length() == 0) {
            return false;
        }
        title = "<html>" + Pres.get().getString("gbBgsWillBeChanged") + ":<br>" + title;
        guiBuilder.getWorkPane().shouldShowComment(title, support.getDropLocation().getDropPoint(), support.getComponent());
        GUIBuilder sourceGui = ComponentTransferHelper.getSourceGuiBuilder(support, guiBuilder);
        DNDVariantsSuggestor.SuggestParameters params = new DNDVariantsSuggestor.SuggestParameters(rend.getEditableComponent(), rend.getComponentContext(), GUIBuilder.getDNDCursor(support), sourceGui);
        guiBuilder.getWorkPane().showSuggest(3, params);

        return true;
    }

    /**
     * Passes -1 coordinates, so device widgets are placed in a free cell even in absolute layouts.
     */
    public static void importEntityReference(WComponentContext ctx, Reference[] refs, final GUIBuilder guiBuilder, EntityNode[] ens) {
        importEntityReference(ctx,refs,guiBuilder,ens, -1,-1);
    }
    
    /**
     * For a plain container target, each bare device reference becomes a new device widget, placed
     * either at the given coordinates (absolute layouts) or in the first free cell. When at least
     * one widget is created, one change step is recorded and the method returns without building
     * bindings. Otherwise the references are turned into bindings, edited through
     * editAndSaveBindings, and recorded as a binding change step.
     */
    public static void importEntityReference(WComponentContext ctx, Reference[] refs, final GUIBuilder guiBuilder, EntityNode[] ens, int x, int y) {
        try {
            // Saves are suspended so the individual edits below are not stored one at a time.
            guiBuilder.getTemplateChangesManager().setStopSaves(true);

            // Same placeholder redirect as in canImportReference.
            if (ctx.getComponent().getKey().equals("empty")) {
                ctx = ((ContainerGridEditableComponent) guiBuilder.getComponentRenderer(ctx).getProduction().getParent().getParent()).getComponentContext();
            }
            if (ctx.getComponent().isContainer() && !ctx.getComponent().isDependentContainerHolder()) {
                List<TemplateResourcesTreeModel.TemplateResourceNode> newNodes = new LinkedList<TemplateResourcesTreeModel.TemplateResourceNode>();
                for (Reference ref : refs) {
                    if (ref.getEntity() == null && ref.getField() == null && ref.getProperty() == null) {
                        Context remoteContext = guiBuilder.getDefaultServerContext().get(ref.getContext());
                        String baseType = ContextUtils.getBaseType(remoteContext.getType());
                        if ("device".equals(baseType)) {
                        	//Adding first free cell for new component
                            final WContainer container = (WContainer) ctx.getComponent();
                            int layout = container.getLayout();
                        	// Default constraints depend on the container layout; only absolute
                        	// constraints can take the drop coordinates.
                        	WConstraints ncs = WidgetUtils.getComponentDefaultConstraints("device", layout);
                        	
                        	//If it is absolute, we will give it the coordinates passed to importEntityReference()
                        	if (ncs.isAbsolute() && x != -1 && y != -1) {
                        		((WAbsoluteConstraints) ncs).setX(x);
                        		((WAbsoluteConstraints) ncs).setY(y);
                        	} else {
                                // Used when the layout is not absolute or no coordinates were
                                // given.
                                final ContainerGridEditableComponent editable = (ContainerGridEditableComponent) guiBuilder.getComponentRenderer(container).getEditableComponent();
                                ncs = editable.getFreeCellConstraints("device"); 
                        	}
                            TemplateResourcesTreeModel treeModel = guiBuilder.getResourcesFrame().getResTree().getTreeModel();
                            TemplateResourcesTreeModel.TemplateResourceNode newNode;
                            // The remote context's name becomes the resource name only if no node
                            // already uses it; otherwise the overload without a name is used.
                            if (treeModel.searchNodeByResource(null, remoteContext.getName()) == null) {
                                newNode = treeModel.addNode(remoteContext.getName(), container.getName(), "device", ncs, true);
                            } else {
                                newNode = treeModel.addNode(container.getName(), "device", ncs, true);
                            }
                            // The new widget is found through the viewer by the new node's
                            // resource ID and then configured from the remote context.
                            final WDevice deviceWidget = (WDevice) guiBuilder.getViewer().getComponentContextByName(newNode.getResource().getID()).getComponent();
                            WDeviceHelper.setupDeviceWidget(deviceWidget, remoteContext, guiBuilder.getWidget(), null, null, Color.BLACK);
                            newNodes.add(newNode);
                        }
                    }
                }

                // Saves are re-enabled before any change step is recorded. When no device was
                // created, execution continues to the binding path with the same ctx.
                guiBuilder.getTemplateChangesManager().setStopSaves(false);
                if (newNodes.size() > 0) {
                    guiBuilder.getTemplateChangesManager().addChangesStep(Pres.get().getString("gbInsertNewComponents") + ": '" + StringUtils.print(newNodes) + "'");
                    return;
                }
            }
            final AbstractEditorRenderer<?, ?, ?, ?> rend = (AbstractEditorRenderer) guiBuilder.getViewer().getComponentRenderer(ctx);
            int index = 0;
            List<ExtendedBinding> suggestedBindings = new LinkedList<ExtendedBinding>();
            for (Reference ref : refs) {
                // Here the index advances for every reference, so ens needs at least as many
                // entries as refs. Null results are skipped.
                final List<ExtendedBinding> bs = (((EditorRendererSupport) rend.getRendererSupport())).getCreatedBindings(ref, ens[index]);
                if (bs != null) {
                    suggestedBindings.addAll(bs);
                }
                index++;
            }
            editAndSaveBindings(guiBuilder, suggestedBindings, ctx.getName(), Pres.get().getString("gbBgsWillBeChanged"),null, false);
            // Reached only after the editor returns, whether the user accepted or cancelled.
            guiBuilder.getTemplateChangesManager().setStopSaves(false);
            guiBuilder.getTemplateChangesManager().addChangesStep(Pres.get().getString("gbBindingsChange"));
        }
        catch (Exception ex) {
            // Re-enables saves on any failure, including a ContextException from the binding
            // editor, so later edits are saved again.
            guiBuilder.getTemplateChangesManager().setStopSaves(false);
            Log.GUIBUILDER.error("Failed to add binding", ex);
        }
    }
    /**
     * Passes a null entity, so validation checks that every binding relates to the component.
     */
    public static void editAndSaveBindings(final GUIBuilder guiBuilder, final Collection<ExtendedBinding> bindings, final String componentName, final String title, final String helpText, final boolean singleRecord) throws ContextException {
    	editAndSaveBindings (guiBuilder,bindings,componentName,null,title,helpText,singleRecord);
    }
    
    /**
     * Opens a modal table editor on the given bindings. Any dialog result other than 0 exits with
     * no change. An accepted table is parsed, and every binding must relate to the component, or
     * to the entity when one is given. On an AggreGateException the message is shown: Cancel
     * reopens the editor, while OK applies whatever acceptedBindings holds at that point.
     */
    public static void editAndSaveBindings(final GUIBuilder guiBuilder, final Collection<ExtendedBinding> bindings, final String componentName, final String entity, final String title, final String helpText, final boolean singleRecord) throws ContextException {

        // The shared format is cloned before limiting it to exactly one record, so Bindings.FORMAT
        // itself is left unchanged.
        TableFormat vftBindings = singleRecord ? Bindings.FORMAT.clone().setMinRecords(1).setMaxRecords(1) : Bindings.FORMAT;

        // Both null and "" count as no entity.
        boolean checkEntity = !org.apache.commons.lang.StringUtils.isEmpty(entity);

        DataTable dtBindings = Bindings.bindingsToDataTable(bindings, vftBindings);

        final DataTableEditor editor = new DataTableEditor(guiBuilder.getMainFrame(), dtBindings, false);
        editor.getModel().setHelpText(helpText);
        editor.getModel().setContextManager(guiBuilder.getServerContextManager());
        editor.getModel().setContext(guiBuilder.getDefaultServerContext());
        editor.getModel().setReferenceResolvers(guiBuilder.createReferenceResolvers());
        editor.start();

        DataTableEditorDialog dialog = new DataTableEditorDialog(guiBuilder.getMainFrame(), title, true, false, editor);
        // Starts true so the dialog runs at least once; each pass clears it, and only a rejected
        // error message sets it again.
        boolean haveSomeErrorsInBindings = true;
        while(haveSomeErrorsInBindings) {
            haveSomeErrorsInBindings = false;
            int dialogResult = dialog.run();
            if(0 != dialogResult) {
                break;
            }

            // Stays empty if parsing fails, so confirming the error then applies an empty list.
            List<ExtendedBinding> acceptedBindings = Collections.emptyList();
            try {
                dtBindings = editor.getDataTable();
                acceptedBindings = Bindings.bindingsFromDataTable(dtBindings);
                if (checkEntity){
                    // A related subset smaller than the full list means at least one binding is
                    // unrelated; for example, 3 accepted bindings with 2 related is an error.
                    if (WBindingUtils.getBindingsRelatedToEntity(acceptedBindings, componentName, entity).size() < acceptedBindings.size()){
                        throw new ContextException(MessageFormat.format(Res.get().getString("wErrorNotRelatedToProperty"), componentName, entity));
                    }
                } else if (WBindingUtils.getBindingsRelatedToComponent(acceptedBindings, componentName).size() < acceptedBindings.size()){
                    throw new ContextException(MessageFormat.format(Res.get().getString("wErrorNotRelatedToComponentDialog"), componentName));
                }
            } catch (AggreGateException e) {
                // show errors dialog and back to editing...
                int res = JOptionPane.showConfirmDialog(guiBuilder.getMainFrame(), e.getMessage(), title, JOptionPane.OK_CANCEL_OPTION);
                // Any answer other than OK, including closing the message, sends the user back to
                // editing.
                boolean continueEditing = res != JOptionPane.OK_OPTION;
                if(continueEditing) {
                    haveSomeErrorsInBindings = true;
                    continue;
                }
            }
            // Replaces the original bindings with the accepted ones. The flag is false here, so
            // the loop then ends.
            guiBuilder.getWidget().changeBindingSet(bindings, acceptedBindings, true);
        }
    }
    
}
