/*
 * Sets up the context menu of a PropertiesEditor for one widget component. It first strips the
 * add-custom-property toolbar button and any earlier custom actions. It then registers three
 * actions, built as anonymous EditorMenuAction subclasses that capture the builder and the
 * component context. Binding a property and editing its existing bindings both end in
 * GUIEngineUtilities.editAndSaveBindings, while the third action shows the property's variable
 * definition in a dialog. Subclasses call this method first and then add their own actions, so the
 * clearing step has to stay ahead of any additions.
 */
package com.renretec.aggregate.client.guibuilder.modifiers;

import com.renretec.aggregate.client.gui.dialog.DataTableEditorDialog;
import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.client.guibuilder.GUIEngineUtilities;
import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.binding.ExtendedBinding;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableInfo;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WBindingUtils;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;
import com.renretec.aggregate.component.datatableeditor.EditorMenuAction;
import com.renretec.aggregate.component.propertieseditor.PropertiesEditor;

import java.awt.Component;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JToolBar;

public class ButtonsAndMenus implements IModifier {

	/**
	 * Component name that marks the add-custom-property toolbar button: it is used to find the
	 * button for removal here and to tag it when the subclass creates it.
	 */
	public static final String ADD_CUSTOM_PROPERTIES_BUTTON = "addCustomProperties";

	public void customizeButtonsAndMenus(GUIBuilder guiBuilder, WComponentContext componentContext, List<Context> additionalContexts, PropertiesEditor pe) {

		JToolBar toolBar = pe.getToolBar();
		// Removing the named button and clearing the custom actions let the same editor be
		// customized again for another component without duplicates. Only the first button with
		// that name is removed, hence the break.
		for (Component component : toolBar.getComponents()) {
			if (ADD_CUSTOM_PROPERTIES_BUTTON.equals(component.getName())) {
				toolBar.remove(component);
				break;
			}
		}

		pe.clearCustomMenuActions();

		EditorMenuAction bindPropertyAction = new EditorMenuAction(Res.get().getString("wBindProperty")) {

			@Override
			public void execute(String entity, DataRecord record, String field) {
				// The entity is the property name. A fresh binding with an empty expression is
				// created for that component property and handed to the binding editor, which
				// saves it. Failures are logged, not shown.
				Reference ref = WBindingUtils.getReferenceForComponentProperty(componentContext.getComponent(), entity);
				ExtendedBinding extendedBinding = new ExtendedBinding(new Binding(ref, new Expression("")), new EvaluationOptions(false, true, 0));
				Collection<ExtendedBinding> bindings = Arrays.asList(extendedBinding);
				try {
					GUIEngineUtilities.editAndSaveBindings(guiBuilder, bindings, componentContext.getComponent().getName(), Res.get().getString("wBindProperty"), null,
							true);
				} catch (ContextException e) {
					Log.GUIBUILDER.error(e);
				}
			}
		};

		EditorMenuAction editBindingsAction = new EditorMenuAction(Res.get().getString("wEditPropertyBindings")) {

			@Override
			public JMenuItem createMenuItem(String entity, DataRecord record, String field) {
				JMenuItem menuItem = super.createMenuItem(entity, record, field);
				boolean enabled = false;
				try {
					// The item is enabled only when the property's status equals the bound status.
					// A ContextException while reading the status leaves it disabled.
					enabled = WComponentContext.STATUS_BOUND.equals(componentContext.getVariableStatus(entity));
				} catch (ContextException ignore) {
				}

				menuItem.setEnabled(enabled);

				return menuItem;
			}

			@Override
			public void execute(String entity, DataRecord record, String field) {

				WidgetTemplate widget = guiBuilder.getWidget();
				try {
					// Collects, from the whole widget template, only the bindings that concern
					// this component and this property, so the editor shows just those.
					List<ExtendedBinding> bindingsRelatedToProperty = WBindingUtils.getBindingsRelatedToEntity(widget.getBindings(), componentContext.getComponent()
							.getName(), entity);
					GUIEngineUtilities.editAndSaveBindings(guiBuilder, bindingsRelatedToProperty, componentContext.getComponent().getName(), entity, Res.get().getString(
							"wEditPropertyBindings"), null, false);

				} catch (AggreGateException e) {
					Log.GUIBUILDER.error(e);
				}
			}
		};

		EditorMenuAction showVariableInfo = new EditorMenuAction(Res.get().getString("gbViewPropertyInformation")) {
			@Override
			public void execute(String entity, DataRecord record, String field) {
				VariableDefinition vd = componentContext.getVariableDefinition(entity);
				// A property with no definition in the context does nothing. Otherwise its
				// definition is turned into an info table and shown through DataTableEditorDialog.
				if (vd != null) {
					DataTableEditor dte = new DataTableEditor(guiBuilder.getMainFrame(), VariableInfo.createInfoTable(vd), true);
					dte.start();
					DataTableEditorDialog dialog = new DataTableEditorDialog(guiBuilder.getMainFrame(), Res.get().getString("gbPropertyInformation"), true, false, dte);
					dialog.run();
				}
			}
		};

		pe.addCustomMenuAction(bindPropertyAction);
		pe.addCustomMenuAction(editBindingsAction);
		pe.addCustomMenuAction(showVariableInfo);
	}
}
