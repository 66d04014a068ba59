/*
 * Adds user-defined properties on top of the base customization: a toolbar button and three menu
 * actions that add, edit or remove such a property on the main component context and on every
 * additional context together. Adding and editing go through a DataTableEditor dialog over a
 * one-record table in PROPERTY_TABLE_FORMAT, whose record holds name, description, the dynamic
 * flag, help and the table-format fields. addCustomPropertyToContexts turns that record into a
 * variable definition on each context. Editing is done as remove-then-re-add, carrying over the
 * stored values and status. Each successful change is recorded with the template changes manager
 * when one exists.
 */
package com.renretec.aggregate.client.guibuilder.modifiers;

import com.renretec.aggregate.client.gui.dialog.DataTableEditorDialog;
import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableBuilding;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetConstants;
import com.renretec.aggregate.common.widget.component.WAbstractComponent;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;
import com.renretec.aggregate.component.datatableeditor.EditorMenuAction;
import com.renretec.aggregate.component.propertieseditor.PropertiesEditor;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class CustomPropertiesButtonsAndMenus extends ButtonsAndMenus {

	private static final String FIELD_FIELDS_DYNAMIC_FORMAT = "dynamic";
	/**
	 * Fields of the property record that stay visible when the dynamic flag is set; every other
	 * field gets a hidden binding in the static block below.
	 */
	private static final List<String> DYNAMIC_FORMAT_FIELDS = Arrays.asList("name", "description", FIELD_FIELDS_DYNAMIC_FORMAT, "help");
	/**
	 * formatToTable reports a property as dynamic when its format equals this TableFormat, which
	 * is built with no arguments.
	 */
	private static final TableFormat DYNAMIC_FORMAT = new TableFormat();
	/**
	 * Field-list format that requires at least one record, so a property's table format always
	 * defines a field.
	 */
	public static TableFormat PROPERTY_FIELDS_FORMAT = DataTableBuilding.FIELDS_FORMAT.clone().setMinRecords(1);
	/**
	 * Default field list: one record whose field name is set to "name", cloned into the fields
	 * default below.
	 */
	private static final DataTable DEFAULT_FIELDS_TABLE = new DataTable(PROPERTY_FIELDS_FORMAT, 1);
	static {
		DEFAULT_FIELDS_TABLE.rec().setValue("name", "name");
	}
	public static final TableFormat PROPERTY_TABLE_FORMAT = DataTableBuilding.TABLE_FORMAT.clone();

	static {
		// A custom property holds exactly one record, so both the default limits and the format's
		// own limits are one.
		PROPERTY_TABLE_FORMAT.getField("minRecords").setDefault(1);
		PROPERTY_TABLE_FORMAT.getField("maxRecords").setDefault(1);
		// Cloned so each new property table starts from its own copy of the default field list.
		PROPERTY_TABLE_FORMAT.getField("fields").setDefault(DEFAULT_FIELDS_TABLE.clone());
		PROPERTY_TABLE_FORMAT.setMaxRecords(1);
		PROPERTY_TABLE_FORMAT.setMinRecords(1);

		// The name, description and dynamic fields are inserted at positions 0, 1 and 2, ahead of
		// the inherited table-format fields, and help is appended last. Name and description get
		// syntax validators.
		FieldFormat ff = FieldFormat.create("<name><S><F=KC><D=" + Cres.get().getString("name") + ">");
		ff.getValidators().add(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
		PROPERTY_TABLE_FORMAT.addField(ff, 0);
		ff = FieldFormat.create("<description><S><F=N><D=" + Cres.get().getString("description") + ">");
		ff.getValidators().add(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
		PROPERTY_TABLE_FORMAT.addField(ff, 1);
		ff = FieldFormat.create("<" + FIELD_FIELDS_DYNAMIC_FORMAT + "><B><A=0><D=" + Cres.get().getString(FIELD_FIELDS_DYNAMIC_FORMAT) + ">");
		PROPERTY_TABLE_FORMAT.addField(ff, 2);
		ff = FieldFormat.create("<help><S><F=N><D=" + Cres.get().getString("help") + ">");
		ff.getValidators().add(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
		ff.setEditor("textarea");
		PROPERTY_TABLE_FORMAT.addField(ff);
		// Fields other than the basic ones are hidden while the format is dynamic
		for (FieldFormat fieldFormat : PROPERTY_TABLE_FORMAT) {
			if (!DYNAMIC_FORMAT_FIELDS.contains(fieldFormat.getName())) {
				// The binding's reference is the field's hidden property and its expression reads
				// the dynamic field, so toggling dynamic shows or hides every non-basic field at
				// once.
				PROPERTY_TABLE_FORMAT.addBinding(fieldFormat.getName() + "#" + "hidden", "{" + FIELD_FIELDS_DYNAMIC_FORMAT + "}");
			}
		}
	}

	/**
	 * Matches a single digit; used to reject property names that start with a digit.
	 */
	private static final Pattern DIGIT_PATTERN = Pattern.compile("\\d");

	@Override
	public void customizeButtonsAndMenus(GUIBuilder guiBuilder, WComponentContext componentContext, List<Context> additionalContexts, PropertiesEditor pe) {
		// The base call runs first because it removes any previous add button and custom actions;
		// the button and actions added after it would otherwise be wiped.
		super.customizeButtonsAndMenus(guiBuilder, componentContext, additionalContexts, pe);

		addAddCustomPropertyButton(guiBuilder, componentContext, additionalContexts, pe);

		// A null action entry is placed between the inherited binding actions and the
		// custom-property actions that follow.
		pe.addCustomMenuAction(null);

		addAddPropertyMenuAction(guiBuilder, componentContext, additionalContexts, pe);

		addEditPropertyMenuAction(guiBuilder, componentContext, additionalContexts, pe);

		addRemovePropertyMenuAction(guiBuilder, componentContext, additionalContexts, pe);
	}

	private void addRemovePropertyMenuAction(GUIBuilder guiBuilder, WComponentContext main, List<Context> additionalContexts, PropertiesEditor pe) {
		EditorMenuAction removeAction = new EditorMenuAction(Res.get().getString("wRemoveCustomProperty")) {

			@Override
			public JMenuItem createMenuItem(String entity, DataRecord record, String field) {
				JMenuItem menuItem = super.createMenuItem(entity, record, field);
				// Enabled only for properties whose definition is in the custom properties group,
				// so built-in properties cannot be removed from this menu.
				menuItem.setEnabled(WidgetConstants.GROUP_CUSTOM_PROPERTIES.equals(main.getVariableDefinition(entity).getGroup()));
				return menuItem;
			}

			@Override
			public void execute(String entity, DataRecord record, String field) {
				removeCustomVariable(entity, main, additionalContexts);
				// The change step is recorded only when the builder has a changes manager; the
				// removal itself always happens.
				if (guiBuilder.getTemplateChangesManager() != null) {
					guiBuilder.getTemplateChangesManager().addChangesStep(String.format(Res.get().getString("gbRemoveCustomProperty"), entity));
				}

			}
		};
		pe.addCustomMenuAction(removeAction);
	}

	private void addEditPropertyMenuAction(GUIBuilder guiBuilder, WComponentContext main, List<Context> additionalContexts, PropertiesEditor pe) {
		EditorMenuAction editAction = new EditorMenuAction(Res.get().getString("wEditCustomProperty")) {

			@Override
			public JMenuItem createMenuItem(String entity, DataRecord record, String field) {
				JMenuItem menuItem = super.createMenuItem(entity, record, field);
				menuItem.setEnabled(WidgetConstants.GROUP_CUSTOM_PROPERTIES.equals(main.getVariableDefinition(entity).getGroup()));
				return menuItem;
			}

			@Override
			public void execute(String entity, DataRecord record, String field) {
				editCustomVariable(entity, guiBuilder, main, additionalContexts);

			}
		};
		pe.addCustomMenuAction(editAction);
	}

	private void addAddPropertyMenuAction(GUIBuilder guiBuilder, WComponentContext main, List<Context> additionalContexts, PropertiesEditor pe) {
		EditorMenuAction addAction = new EditorMenuAction(Res.get().getString("wAddCustomProperty")) {

			@Override
			public void execute(String entity, DataRecord record, String field) {
				// Passes null, so the dialog starts from a blank one-record property table.
				createNewCustomVariable(guiBuilder, guiBuilder.getMainFrame(), main, additionalContexts, null);
			}
		};
		pe.addCustomMenuAction(addAction);
	}

	private void addAddCustomPropertyButton(final GUIBuilder guiBuilder, final WComponentContext main, final List<Context> additionalContexts, PropertiesEditor pe) {
		JButton addCustomPropertyButton = new JButton();
		// Uses the same name the base class searches for, so the next customization removes this
		// button before adding a new one.
		addCustomPropertyButton.setName(ADD_CUSTOM_PROPERTIES_BUTTON);
		ImageIcon icon = ResourceManager.getImageIcon("dte_add_row");
		addCustomPropertyButton.setIcon(icon);
		addCustomPropertyButton.setToolTipText(Res.get().getString("wAddCustomProperty"));
		addCustomPropertyButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				createNewCustomVariable(guiBuilder, guiBuilder.getMainFrame(), main, additionalContexts, null);
			}
		});
		pe.getToolBar().add(addCustomPropertyButton);
	}

	/**
	 * Removes the definition and the stored custom property from the main context and from each
	 * additional context. Every additional context must be a WAbstractContext whose component is a
	 * WAbstractComponent, or the casts fail.
	 */
	protected static void removeCustomVariable(String name, WComponentContext main, List<Context> additionalContexts) {
		main.removeVariableDefinition(name);
		WAbstractComponent component = (WAbstractComponent)main.getComponent();
		component.removeCustomProperty(name);
		if (additionalContexts != null) {
			for (Context con : additionalContexts) {
				con.removeVariableDefinition(name);
				WAbstractComponent addComponent = (WAbstractComponent)((WAbstractContext)con).getComponent();
				addComponent.removeCustomProperty(name);
			}
		}
	}

	/**
	 * Rebuilds the property's definition table from its current definition and format, lets the
	 * user edit it, and applies any change by removing the property and adding it again.
	 */
	protected static void editCustomVariable(String name, GUIBuilder guiBuilder, WComponentContext main, List<Context> additionalContexts) {
		DataTable fields;
		try {
			DataTable dataTable = main.getVariable(name);
			VariableDefinition vd = main.getVariableDefinition(name);
			fields = formatToTable(vd, dataTable.getFormat());
		} catch (ContextException e) {
			Log.GUIBUILDER.warn("Error during custom property '" + name + "' edition: " + e.getMessage(), e);
			return;
		}

		DataTableEditor dte = new DataTableEditor(guiBuilder.getMainFrame(), fields, false);
		dte.getModel().setHelpText(Cres.get().getString("wHelpCustomProperty"));
		DataTableEditorDialog ed = new DataTableEditorDialog(guiBuilder.getMainFrame(), Res.get().getString("wEditCustomProperty"), true, false, dte);
		if (ed.run() != JOptionPane.OK_OPTION) {
			return;
		}

		DataTable variableData = dte.getDataTable();
		// Cancelling, or confirming with no change, leaves the property untouched and skips the
		// remove and re-add below.
		if (fields.equals(variableData)) {
			return;
		}

		try {
			// Current values of every context are captured, keyed by context name, before the
			// removal deletes them.
			Map<String, DataTable> oldValues = new HashMap<>();
			oldValues.put(main.getName(), main.getVariable(name));

			if (additionalContexts != null) {
				for (Context con : additionalContexts) {
					oldValues.put(con.getName(), con.getVariable(name));
				}
			}

			VariableStatus oldStatus = main.getVariableStatus(name);
			// The name may change in the dialog, so later lookups use newName. For example,
			// renaming speed to rate moves its status and values to rate.
			String newName = variableData.rec().getString("name");
			removeCustomVariable(name, main, additionalContexts);
			try {
				addCustomPropertyToContexts(main, additionalContexts, variableData);

				if (guiBuilder.getTemplateChangesManager() != null) {
					guiBuilder.getTemplateChangesManager().addChangesStep(String.format(Res.get().getString("gbEditCustomProperty"), name));
				}
			} catch (ContextException ex) {
				JOptionPane.showMessageDialog(guiBuilder.getMainFrame(), ex.getMessage(), Res.get().getString("wFailedCreateCustomProp"), JOptionPane.ERROR_MESSAGE);
				// The original definition is re-created so its values and status are restored below.
				newName = name;
				addCustomPropertyToContexts(main, additionalContexts, fields);
			}

			if (oldStatus != null) {
				main.updateVariableStatus(newName, oldStatus, false);
			}

			DataTable newValue = main.getVariable(newName);
			// The old values are copied into the new variable's table with
			// DataTableReplication.copy and written back, so editing the definition keeps the
			// stored data where the copy can carry it.
			DataTableReplication.copy((oldValues.get(main.getName())), newValue);
			main.setVariable(newName, newValue);

			if (additionalContexts != null) {
				for (Context con : additionalContexts) {
					DataTable newAddValue = con.getVariable(newName);
					DataTableReplication.copy((oldValues.get(con.getName())), newAddValue);
					con.setVariable(newName, newAddValue);
				}
			}
		} catch (ContextException e) {
			// A failure while reading or restoring values is logged and ends the method, possibly
			// after the property has already been replaced.
			Log.GUIBUILDER.warn("Failed to save old value of edited '" + name + "' custom property: " + e.getMessage(), e);
		}
	}

	/**
	 * variableData, when given, pre-fills the dialog; null starts from a blank one-record table in
	 * PROPERTY_TABLE_FORMAT.
	 */
	public static void createNewCustomVariable(GUIBuilder guiBuilder, Window mainFrame, WComponentContext main, List<Context> additionalContexts, DataTable variableData) {
		DataTable dataTable;
		if (variableData == null) {
			dataTable = new DataTable(PROPERTY_TABLE_FORMAT, 1);
		} else {
			dataTable = variableData;
		}
		DataTableEditor dte = new DataTableEditor(mainFrame, dataTable, false);
		dte.getModel().setHelpText(Cres.get().getString("wHelpCustomProperty"));
		DataTableEditorDialog ed = new DataTableEditorDialog(mainFrame, Res.get().getString("wAddCustomProperty"), true, false, dte);
		if (ed.run() != JOptionPane.OK_OPTION) {
			return;
		}
		variableData = dte.getDataTable();
		try {
			addCustomPropertyToContexts(main, additionalContexts, variableData);
			if (guiBuilder.getTemplateChangesManager() != null) {
				String name = variableData.rec().getString("name");
				guiBuilder.getTemplateChangesManager().addChangesStep(String.format(Res.get().getString("gbAddCustomProperty"), name));
			}
		} catch (ContextException ex) {
			JOptionPane.showMessageDialog(mainFrame, ex.getMessage(), Res.get().getString("wFailedCreateCustomProp"), JOptionPane.ERROR_MESSAGE);
			// After a failed add, the error is shown and the dialog reopens with what the user
			// entered. This repeats until the add succeeds or the dialog is cancelled.
			createNewCustomVariable(guiBuilder, mainFrame, main, additionalContexts, variableData);
		}
	}

	/**
	 * The name checks come first: a name already defined on any context, or one starting with a
	 * digit, raises a ContextException for the caller to show. Errors after that point are only
	 * logged.
	 */
	public static void addCustomPropertyToContexts(WComponentContext main, List<Context> additionalContexts, DataTable variableData) throws ContextException {
		DataRecord record = variableData.rec();
		String varName = record.getString("name");

		if (checkVariableNameExists(main, additionalContexts, varName)) {
			throw new ContextException(MessageFormat.format(Res.get().getString("wPropertyExists"), main.getName(), varName));
		}

		Matcher m = DIGIT_PATTERN.matcher(varName);
		// find(0) locates the first digit anywhere in the name, and only a match at index 0 is
		// rejected. For example, 1speed fails while speed1 passes.
		if (m.find(0)) {
			if (m.start() == 0) {
				throw new ContextException(MessageFormat.format(Res.get().getString("wCustomPropCantStartDig"), varName));
			}
		}

		String varDescription = record.getString("description");
		try {
			Boolean dynamicFormat = record.getBoolean(FIELD_FIELDS_DYNAMIC_FORMAT);
			TableFormat rf;
			// A dynamic property gets a null format. Otherwise DataTableBuilding.createTableFormat
			// builds one from the edited table, and the same format goes to every context.
			if (dynamicFormat) {
				rf = null;
			} else {
				rf = DataTableBuilding.createTableFormat(variableData);
			}
			String varHelp = record.getString("help");
			((WAbstractContext)main).addCustomPropertyVD(varName, varDescription, varHelp, rf, true);
			if (additionalContexts != null) {
				for (Context con : additionalContexts) {
					((WAbstractContext)con).addCustomPropertyVD(varName, varDescription, varHelp, rf, true);
				}
			}
		} catch (ContextException e) {
			Log.GUIBUILDER.warn("Error during custom property '" + varName + "' creation: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns true as soon as any context already defines the name, checking main first; with a
	 * null list, only main is checked.
	 */
	public static boolean checkVariableNameExists(WComponentContext main, List<Context> additionalContexts, String name) throws ContextException {
		if (main.getVariableDefinition(name) != null) {
			return true;
		}
		if (additionalContexts != null) {
			for (Context con : additionalContexts) {
				if (con.getVariableDefinition(name) != null) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Produces one fields-table record per visible field of tf, in order; hidden fields are left
	 * out. oldname and name both start as the field's name.
	 */
	public static DataTable formatToFieldsTable(TableFormat tf, boolean readOnly) {
		DataTable res = new DataTable(PROPERTY_FIELDS_FORMAT);
		for (FieldFormat ff : tf) {
			if (ff.isHidden()) {
				continue;
			}
			DataTable selVals = new DataTable(DataTableBuilding.SELECTION_VALUES_FORMAT);
			// Selection values become a nested table of key and description pairs, with each key
			// in string form; with none, the nested table stays empty.
			if (ff.getSelectionValues() != null) {
				for (Object value : ff.getSelectionValues().keySet()) {
					selVals.addRecord(new Object[] { ff.valueToString(value), ff.getSelectionValues().get(value) });
				}
			}
			DataRecord rec = res.addRecord();
			rec.setValue("oldname", ff.getName());
			rec.setValue("name", ff.getName());
			rec.setValue("type", String.valueOf(ff.getType()));
			rec.setValue("description", ff.getDescription());
			rec.setValue("defaultValue", ff.valueToString(ff.getDefaultValue()));
			// readOnly forces every field to read-only; otherwise each field keeps its own flag.
			rec.setValue("readonly", readOnly || ff.isReadonly());
			rec.setValue("nullable", ff.isNullable());
			rec.setValue("key", ff.isKeyField());
			rec.setValue("selvals", selVals);
			rec.setValue("extselvals", ff.isExtendableSelectionValues());
			rec.setValue("help", ff.getHelp());
			// A failure while setting the editor is swallowed, leaving that column unset while the
			// rest of the record is kept.
			try {
				rec.setValue("editor", ff.getEditor());
			} catch (Exception ex) {
			}
		}
		return res;
	}

	/**
	 * Converts a variable definition and its format into the one-record PROPERTY_TABLE_FORMAT
	 * table that the add and edit dialogs work on, the reverse of the add path.
	 */
	public static DataTable formatToTable(VariableDefinition vd, TableFormat tf) throws ContextException {
		DataRecord rec = new DataRecord(PROPERTY_TABLE_FORMAT);
		rec.setValue("name", vd.getName());
		rec.setValue("description", vd.getDescription());
		rec.setValue(FIELD_FIELDS_DYNAMIC_FORMAT, DYNAMIC_FORMAT.equals(tf));
		rec.setValue("minRecords", tf.getMinRecords());
		rec.setValue("maxRecords", tf.getMaxRecords());
		rec.setValue("fields", formatToFieldsTable(tf, false));
		rec.setValue("reorderable", tf.isReorderable());
		rec.setValue("unresizable", tf.isUnresizable());
		DataTable bindings = new DataTable(DataTableBuilding.BINDINGS_FORMAT);
		for (Binding binding : tf.getBindings()) {
			// Each format binding becomes a record holding the reference image and the expression
			// text.
			bindings.addRecord().addString(binding.getReference().getImage()).addString(binding.getExpression().getText());
		}
		rec.setValue("bindings", bindings);
		rec.setValue("help", vd.getHelp());
		return rec.wrap();
	}
}
