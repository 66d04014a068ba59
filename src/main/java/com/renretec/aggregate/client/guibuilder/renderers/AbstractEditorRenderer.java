/*
 * Builds the GUI Builder's right-click menu for a designer component, collecting entries into a
 * shared map of CommonMenuItem keyed by display name so that menus built for several components
 * can be merged. buildContextMenu creates entries when first is true and merges into entries
 * already in the map when it is false. The static helpers decide, by kind, whether an entry is
 * reused and whether each call's action listener is attached. The actions run later against the
 * GUIBuilder: editing the bindings property, pasting a form reference from the system clipboard,
 * creating child components, and renaming, deleting or cloning resources.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.dialog.DataTableEditorDialog;
import com.renretec.aggregate.client.guibuilder.CommonMenuItem;
import com.renretec.aggregate.client.guibuilder.ComponentTransferHelper;
import com.renretec.aggregate.client.guibuilder.CustomTransferHandler;
import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.client.guibuilder.WorkFormViewer;
import com.renretec.aggregate.client.guibuilder.editableComponent.ContainerGridEditableComponent;
import com.renretec.aggregate.client.guibuilder.editableComponent.EditableComponent;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.TemplateComponent;
import com.renretec.aggregate.common.widget.TemplateComponentFactory;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;
import com.renretec.aggregate.common.widget.component.WAbstractComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.engine.TemplateResource;
import com.renretec.aggregate.common.widget.runtime.renderers.DefaultSwingComponentRenderer;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;
import com.renretec.aggregate.component.entityselector.TransferableReference;
import com.renretec.aggregate.component.propertieseditor.ClientPropertyInfo;
import com.renretec.aggregate.component.propertieseditor.PropertiesEditor;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public abstract class AbstractEditorRenderer<C extends WAbstractComponent, T extends WAbstractContext<WComponentContext, C>, U extends EditableComponent, O extends JComponent> extends
        DefaultSwingComponentRenderer<C, T, O, EditorRendererSupport<C, T, O, U>>
{
    /**
     * Selection kinds passed to CommonMenuItem. A single-selection entry is only made when first
     * is true and is never merged into later. All-together entries are reused but keep only the
     * listener from the creating call. All-in-turn entries are reused and gain a listener from
     * every call.
     */
    public static final int SINGLE_SELECTION_KIND = 1;
    public static final int ALL_TOGETHER_KIND = 2;
    public static final int ALL_IN_TURN_KIND = 3;
    /**
     * Index values handed to CommonMenuItem.setIndex when an entry is created; how they order the
     * entries is left to CommonMenuItem.
     */
    public static final int FIRST_OF_ALL_INDEX = 1000;
    public static final int LAST_OF_ALL_INDEX = 100;
    
    /**
     * Returns the entry registered under name, or null. With first true a new entry is always
     * created and stored, replacing any entry of that name. With first false, the single-selection
     * kind yields null, and other kinds reuse the map entry, which is also null when no earlier
     * call created it, so merging calls never add new names. Example: three "Delete" calls with
     * ALL_TOGETHER_KIND, first true and then false twice, leave one entry with one listener that
     * was touched three times.
     */
    protected static CommonMenuItem createCommonPopupMenuItem(Map<String, CommonMenuItem> itemsMap, boolean first, int kind, String name, final ActionListener listener, int index)
    {
        CommonMenuItem item = null;
        if (!first)
        {
            if (kind != SINGLE_SELECTION_KIND)
                item = itemsMap.get(name);
        }
        else
        {
            item = new CommonMenuItem(kind, name);
            item.setIndex(index);
        }
        if (item != null)
        {
            itemsMap.put(name, item);
            // All-together entries keep only the first listener, because that one action handles
            // the whole selection; every other kind gains this call's listener.
            if (kind != ALL_TOGETHER_KIND || first)
                item.addActionListener(listener);
            // touch runs on every successful create or reuse, including merges.
            item.touch();
        }
        return item;
    }

    /**
     * Loads the property's editor and shows it in a dialog over mainFrame, titled with the
     * property's variable definition. It saves only when run returns 0, the properties model is
     * dynamic and the table data changed; any other outcome leaves the properties untouched.
     */
    private static void openPropertyEditor(PropertiesEditor propertiesEditor, ClientPropertyInfo pi, Window mainFrame)
    {
        pi.fetchEditor(propertiesEditor);
        DataTableEditor dte = pi.getEditor();
        DataTableEditorDialog ed = new DataTableEditorDialog(mainFrame, pi.getVariableDefinition().toString(), true, false, dte);
        if (ed.run() == 0)
        {
            if (propertiesEditor.getModel().isDynamic() && dte.isDataChanged())
                propertiesEditor.save();
        }
    }

    /**
     * Attaches an action that asks the GUI Builder to add comp under the component called name, at
     * the point captured when the menu was built.
     */
    private static void addComponentCreationAction(JMenuItem item, final TemplateComponent comp, final GUIBuilder guiBuilder, final Point point, final String name)
    {
        item.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                guiBuilder.addComponent(name, comp, point);
            }
        });
    }

    /**
     * Same create-or-reuse rules as createCommonPopupMenuItem, but it registers a submenu instead
     * of an action. The submenu, separator flag and index are set only when first is true, so
     * merging calls can't change them.
     */
    private static void createCommonPopupSubMenu(Map<String, CommonMenuItem> itemsMap, boolean first, int kind, String name, JMenu subMenu, boolean separatorNeeded, int index)
    {
        CommonMenuItem item = null;

        if (!first)
        {
            if (kind != SINGLE_SELECTION_KIND)
                item = itemsMap.get(name);
        }
        else
        {
            item = new CommonMenuItem(kind, name);
            item.addSubMenu(subMenu);
            item.setSeparatorNeeded(separatorNeeded);
            item.setIndex(index);
        }
        if (item != null)
        {
            itemsMap.put(name, item);
            item.touch();
        }
    }

    public AbstractEditorRenderer(GUIBuilder guiBuilder, T componentContext)
    {
        super(componentContext, guiBuilder);
    }

    public CustomTransferHandler getCustomTransferHandler(DataFlavor flavor)
    {
        return getRendererSupport().getCustomTransferHandler(flavor);
    }
    
    public U getEditableComponent()
    {
        return getRendererSupport().getEditableComponent();
    }

    /**
     * Casts the renderer's engine, so a ClassCastException follows if the engine is not a
     * GUIBuilder; the constructor passes the GUIBuilder to the superclass for this.
     */
    public GUIBuilder getGuiBuilder()
    {
        return ((GUIBuilder)getEngine());
    }
    
    /**
     * Adds this component's entries to itemsMap, with first deciding whether they are created or
     * merged. point is where the menu was opened and becomes the position for components added
     * from the Create submenu.
     */
    public void buildContextMenu(Map<String, CommonMenuItem> itemsMap, final boolean first, final Point point)
    {
        // The bindings entry is offered only when the component context defines a "bindings"
        // variable.
        if (getComponentContext().getVariableDefinition("bindings", null) != null)
        {
            String bTitle = Res.get().getString("wEditPropertyBindings");
            createCommonPopupMenuItem(itemsMap, first, SINGLE_SELECTION_KIND, bTitle, new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // The property info is looked up in the properties window at click time, and
                    // nothing opens when it has no "bindings" property.
                    PropertiesEditor propertiesEditor = (PropertiesEditor)getGuiBuilder().getPropsWindow().getMainComponent();
                    ClientPropertyInfo pi = (ClientPropertyInfo)propertiesEditor.getModel().getPropertyInfo("bindings");
                    if (pi != null)
                        openPropertyEditor(propertiesEditor, pi, getGuiBuilder().getDockableHolder());
                }
            }, FIRST_OF_ALL_INDEX);
        }
        if (getComponent().isContainer() && !getComponent().isDependentContainerHolder()) // Available only for containers
                                                                                         // that are not dependent
                                                                                         // container holders
        {
            // Create paste option if clipboard contains reference to resource
            final Transferable contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
            // Paste is considered only when the clipboard offers the reference flavor.
            if (Arrays.asList(contents.getTransferDataFlavors()).contains(TransferableReference.getReferenceFlavor()))
            {
                Object refObject = null;
                try
                {
                    refObject = contents.getTransferData(TransferableReference.getReferenceFlavor());
                }
                catch (Exception ex)
                {
                    // A read failure is only logged; refObject stays null and no paste entry is
                    // added.
                    Log.GUIBUILDER.warn("Failed to get Transfer Data", ex);
                }
                if (refObject != null)
                {
                    final Reference ref = (Reference)refObject;
                    final TemplateResource res = getGuiBuilder().getDataModel().getResourceByID(ref.getContext());
                    // Paste needs a "form" reference whose resource is not already a direct child
                    // of this component. It is also refused when the data model's isDescendant
                    // reports true for this component's name and the resource ID.
                    if (ref.getSchema().equals("form") && !res.getParent().getID().equals(this.getComponentName()) && !getGuiBuilder().getDataModel().isDescendant(this.getComponentName(), res.getID()))
                    {
                        createCommonPopupMenuItem(itemsMap, first, SINGLE_SELECTION_KIND, Cres.get().getString("paste"), new ActionListener()
                        {
                            @Override
                            public void actionPerformed(ActionEvent e)
                            {
                                WorkFormViewer viewer = getGuiBuilder().getViewer();
                                ContainerGridEditableComponent editableComponent = (ContainerGridEditableComponent) getEditableComponent();
                                // The pasted form is looked up in the viewer by resource ID when
                                // clicked and imported into this container's editable component.
                                ComponentTransferHelper.importElement(editableComponent, getComponentContext(), viewer.getComponentContextByName(res.getID()), getGuiBuilder(), getGuiBuilder(), false, false, false, false);
                            }
                        }, FIRST_OF_ALL_INDEX);
                    }
                }
            }

            // Adds sub menu "Create" with components from toolbar in GUI Builder
            JMenu createMenu = new JMenu(Pres.get().getString("gbCreate"));
            // Groups are walked in the key order of the toolbar name map; a group with no
            // templates gets no submenu.
            final Map<WidgetComponentFactory.ComponentGroup, Collection<TemplateComponent>> componentsByGroup = TemplateComponentFactory.getTemplateComponentsByGroup();

            for (WidgetComponentFactory.ComponentGroup group : WidgetComponentFactory.TOOL_BAR_NAMES_BY_GROUP.keySet())
            {
                Collection<TemplateComponent> templateComponents = componentsByGroup.get(group);
                if (templateComponents != null && !templateComponents.isEmpty())
                {
                    JMenu componentsMenu = new JMenu((String) WidgetComponentFactory.TOOL_BAR_NAMES_BY_GROUP.get(group));
                    for (TemplateComponent tmplComponent : templateComponents)
                    {
                        // Only templates this container accepts as children are listed, and a
                        // group submenu is added only when at least one item passed that check.
                        if (((WContainer)getComponent()).isAcceptedChildComponentKey(tmplComponent.getKey()))
                        {
                            JMenuItem item = new JMenuItem(tmplComponent.getComponentName());
                            addComponentCreationAction(item, tmplComponent, getGuiBuilder(), point, getComponentName());
                            componentsMenu.add(item);
                        }
                    }
                    if (componentsMenu.getItemCount() > 0)
                        createMenu.add(componentsMenu);
                }
            }
            // Registered as a single-selection entry with a separator and LAST_OF_ALL_INDEX, so
            // only the first call's Create menu is kept.
            createCommonPopupSubMenu(itemsMap, first, SINGLE_SELECTION_KIND, Pres.get().getString("gbCreate"), createMenu, true, LAST_OF_ALL_INDEX);
        }
        // Rename, delete and clone are not offered for the viewer's root context.
        if (!getGuiBuilder().getViewer().getRootContext().equals(getComponentContext()))
        {
            createCommonPopupMenuItem(itemsMap, first, SINGLE_SELECTION_KIND, Pres.get().getString("gbRename"), new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Rename forwards the menu event to the resource tree's cell editor; the
                    // renderer changes nothing itself.
                    getGuiBuilder().getResourcesFrame().getResTree().getCellEditor().actionPerformed(e);
                }
            }, FIRST_OF_ALL_INDEX);

            // Delete and clone act on the nodes selected in the resource tree, so one all-together
            // listener covers every selected component.
            createCommonPopupMenuItem(itemsMap, first, ALL_TOGETHER_KIND, Pres.get().getString("gbResourceDelete"), new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    getGuiBuilder().deleteElementSet(getGuiBuilder().getResourcesFrame().getResTree().getSelectedResourceNodes());
                }
            }, FIRST_OF_ALL_INDEX);

            createCommonPopupMenuItem(itemsMap, first, ALL_TOGETHER_KIND, Pres.get().getString("gbClone"), new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    getGuiBuilder().cloneElementSet(getGuiBuilder().getResourcesFrame().getResTree().getSelectedResourceNodes(), getGuiBuilder());
                }
            }, FIRST_OF_ALL_INDEX);
        }
    }
}
