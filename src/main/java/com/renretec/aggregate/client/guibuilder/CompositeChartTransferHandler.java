/*
 * Decides whether a dragged item may be dropped onto one container component in the GUI builder,
 * and performs the drop. canImport accepts two kinds of item: a palette template whose key the
 * container accepts, or an existing form component with an accepted key that is not already a
 * direct child by name. doImport runs inside a single change of the template changes manager. A
 * template creates a new component through insertNewComponent; a form component is cloned in clone
 * mode and otherwise moved out of its old parent, and the returned text names the step.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.guibuilder.TemplateResourcesTreeModel.TemplateResourceNode;
import com.renretec.aggregate.client.guibuilder.editableComponent.AbstractContainerEditableComponent;
import com.renretec.aggregate.client.guibuilder.editableComponent.EditableComponent;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.TransferableComponentContext;
import com.renretec.aggregate.common.widget.TemplateComponent;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;

import java.awt.datatransfer.Transferable;

@SuppressWarnings ("MagicNumber")
public class CompositeChartTransferHandler implements CustomTransferHandler
{
    private final GUIBuilder guiBuilder;
    private final WContainer component;
    // Kept for its name, which the move path gives to the tree model as the new parent resource.
    private final WContainerContext<WComponentContext, WContainer> context;

    public CompositeChartTransferHandler(WContainerContext<WComponentContext, WContainer> componentContext,
            GUIBuilder guiBuilder)
    {
        // The context must hold a WContainer; any other component type fails this cast.
        WContainer component = (WContainer) componentContext.getComponent();
        this.guiBuilder = guiBuilder;
        this.component = component;
        context = componentContext;
    }

    @Override
	public String getImportSuggest(Transferable importedObj) {
        // Ignores the transferable and always offers the same localized suggestion text.
        return Pres.get().getString("gbAddNewDataSeries");
    }

    @Override
    @SuppressWarnings ({"VariableDeclarationUsageDistance", "unchecked"})
    public void doImport(final Transferable importedObj)
    {
        guiBuilder.getTemplateChangesManager().doSingleChange(
                new Change()
                {
                    @Override
                    public String invoke()
                    {
                        TemplateComponent importedComp;
                        TransferableComponentContext.ComponentAndGUIBuilder compAndGUI;
                        try
                        {
                            // Both flavors are read up front, and any failure from either read is
                            // rethrown as an IllegalArgumentException before anything in the
                            // template changes.
                            importedComp = (TemplateComponent) importedObj.getTransferData(TransferableTemplateComponent.getTemplateComponentFlavor());
                            compAndGUI = (TransferableComponentContext.ComponentAndGUIBuilder) importedObj.getTransferData(TransferableComponentContext.getFormComponentFlavor());
                        }
                        catch (Exception e)
                        {
                            throw new IllegalArgumentException(e);
                        }

                        // Stays null when neither flavor yields data, and that null is what invoke
                        // returns. A template takes precedence when both are present.
                        String stepName = null;
                        if (importedComp != null)
                        {
                            TemplateResourceNode newNode = insertNewComponent(guiBuilder, importedComp.getKey(), component);
                            stepName = Pres.get().getString("gbInsertNewComponent") + ": '" + newNode.getResource().getID() + "'";
                        }
                        else if (compAndGUI != null)
                        {
                            WComponentContext importedWCompContext = compAndGUI.getCompContext();
                            // Clone mode copies the dragged component and its children into this
                            // container, using the default constraints for the container's key and
                            // layout, then selects the copy; the source stays where it was.
                            if (guiBuilder.isCloneMode())
                            {
                                WConstraints newConstraints = WidgetUtils.getComponentDefaultConstraints(component.getKey(), component.getLayout());
                                WComponent newWComponent = guiBuilder.cloneWithChildren(importedWCompContext, compAndGUI.getGuiBuilder(), component, newConstraints, true);
                                guiBuilder.setSelectedResourceID(newWComponent.getName(), true, true);
                                stepName = Pres.get().getString("gbCloneComponents") + ": '" + importedWCompContext.toString() + "'";
                            }
                            else
                            {
                                // The old parent is looked up before anything moves, because later
                                // steps detach the component from it. The search runs in this
                                // builder's widget, while the tree move below uses the source
                                // builder's model.
                                WContainer oldContainer = WidgetUtils.getComponentParent(importedWCompContext.getComponent(), guiBuilder.getWidget());

                                TemplateResourcesTreeModel model = guiBuilder.getResourcesFrame().getResTree().getTreeModel();
                                TemplateResourcesTreeModel sourceModel = compAndGUI.getGuiBuilder().getResourcesFrame().getResTree().getTreeModel();

                                // The tree model comes first, then the live widget: the resource
                                // node is re-parented under this container's name, and only then
                                // is the component removed from its old container.
                                model.moveChildResource(importedWCompContext.getName(), context.getName(), sourceModel);
                                oldContainer.remove(importedWCompContext.getComponent());

                                WConstraints newConstraints = WidgetUtils.getComponentDefaultConstraints(component.getKey(), component.getLayout());
                                // prepareToAcceptChild runs before add. editAcceptedChildVariables
                                // runs after it, on this container's viewer context, with the
                                // moved component's context.
                                component.prepareToAcceptChild(importedWCompContext.getComponent());
                                component.add(importedWCompContext.getComponent(), newConstraints);
                                guiBuilder.getViewer().getComponentContextByName(component.getName()).editAcceptedChildVariables(importedWCompContext);

                                // The old container's renderer must be an AbstractEditorRenderer.
                                // Its editable component is asked to clean up only when it is a
                                // container editable component.
                                EditableComponent editableComponent = ((AbstractEditorRenderer) guiBuilder.getViewer().getComponentRenderer(oldContainer)).getEditableComponent();
                                if (editableComponent instanceof AbstractContainerEditableComponent)
                                {
                                    ((AbstractContainerEditableComponent) editableComponent).cleanContainer();
                                }
                                // The moved component's old renderer is dropped, then the
                                // component is selected by its name, which the move leaves as it
                                // was.
                                guiBuilder.getViewer().removeComponentRenderer(importedWCompContext);

                                guiBuilder.setSelectedResourceID(importedWCompContext.getComponent().getName(), true, true);
                                stepName = Pres.get().getString("gbMoveComponent") + ": '" + importedWCompContext.getName() + "'";
                            }
                        }
                        return stepName;
                    }
                }
        );
    }

    @Override
    public TemplateResourceNode insertNewComponent(GUIBuilder guiBuilder, String key, WContainer component)
    {
        // Default constraints come from the container's key and layout. The name is the default
        // resource ID derived from the key and the resources the data model already holds. The
        // node is added to the resource tree under the container's name, the new name is selected,
        // and the node is returned for the caller's step text.
        WConstraints newConstraints = WidgetUtils.getComponentDefaultConstraints(component.getKey(), component.getLayout());
        String name = GUIEngineUtilities.getDefaultResourceID(key, guiBuilder.getDataModel().getResources());
        WComponent addedComponent = WidgetComponentFactory.createWComponent(key, name);
        TemplateResourceNode newNode = guiBuilder.getResourcesFrame().getResTree().getTreeModel().addNode(addedComponent, component.getName(), newConstraints, true, false);
        guiBuilder.setSelectedResourceID(name, true, true);
        return newNode;
    }

    @Override
    public boolean canImport(final Transferable importedObj)
    {
        // Either accepted form is enough, and each check turns its own exceptions into false.
        return isAcceptedComponentTemplate(importedObj) || isAcceptedFormComponent(importedObj);
    }

    private boolean isAcceptedFormComponent(final Transferable importedObj)
    {
        try
        {
            TransferableComponentContext.ComponentAndGUIBuilder transferData = (TransferableComponentContext.ComponentAndGUIBuilder) importedObj.getTransferData(TransferableComponentContext.getFormComponentFlavor());
            final WComponent transferredComp = transferData.getCompContext().getComponent();
            // Rejects a component that already sits directly in this container, compared by name,
            // so dropping it back onto its own parent is refused; deeper descendants are not
            // checked.
            for (WComponent child : component.getChildren())
            {
                if (child.getName().equals(transferredComp.getName()))
                {
                    return false;
                }
            }

            return component.isAcceptedChildComponentKey(transferData.getCompContext().getComponent().getKey());
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private boolean isAcceptedComponentTemplate(final Transferable importedObj)
    {
        try
        {
            // The local name shadows the field, hence this.component for the container below. Null
            // data is rejected.
            TemplateComponent component = (TemplateComponent) importedObj.getTransferData(TransferableTemplateComponent.getTemplateComponentFlavor());
            return component != null && this.component.isAcceptedChildComponentKey(component.getKey());
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
