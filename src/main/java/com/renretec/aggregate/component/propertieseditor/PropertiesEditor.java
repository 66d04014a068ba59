/*
 * Builds a Swing form over a context's variables, with one VariableTable per readable variable,
 * each backed by a VariableModel that edits a clone of the value read. load() rebuilds everything
 * from the context on the Swing thread; run() does the same from any thread. An edit marks its
 * VariableModel modified, and write() then sets a clone on the context and on each slave that
 * defines the variable, either from save() or at once from setValueAt for dynamic or
 * instant-saving models. Values edited in separate DataTableEditors are registered in
 * pendingValues through ClientPropertyInfo and are also written by save(). canShutdown and isIdle
 * read this state to tell callers whether the editor may close and whether the form is ready.
 */
package com.renretec.aggregate.component.propertieseditor;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedHashMap;

import javax.swing.JPopupMenu;

import com.renretec.aggregate.component.DmfComponent;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;
import com.renretec.aggregate.component.datatableeditor.EditorMenuAction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.util.UserSettings;
import com.renretec.aggregate.common.util.Util;

/**
 * Edits the readable, visible variables of one group of a context. Each variable's value is shown
 * in a table: a single-record value as property/value rows, any other value with a column per
 * visible field and a row per record. Writable variables get editable cells for their writable
 * text, number and boolean fields; edits are written back with setVariable when the editor saves,
 * or at once in a dynamic editor. load() must run (on the Swing thread) before the editor shows
 * anything.
 */
public class PropertiesEditor extends DmfComponent
{
	/**
	 * Editor name of fields whose value is masked: shown as asterisks and edited in a
	 * JPasswordField.
	 */
	private static final String PASSWORD_EDITOR = "password";
	
	private final Window owner;
	
	private final PropertiesEditorModel model;
	
	private final boolean readonly;
	
	private final boolean tabbed;
	
	private final JToolBar toolBar;
	
	/**
	 * Tables of the variables the last load() read; a variable that failed to read has none here.
	 */
	private final List<VariableTable> tables = new ArrayList<VariableTable>();
	
	/**
	 * Kept across load(); every popup menu builds a new item from each action.
	 */
	private final List<EditorMenuAction> customMenuActions = new ArrayList<EditorMenuAction>();
	
	/**
	 * Keyed by variable name; a LinkedHashMap keeps save() writing them in the order they were
	 * registered, and a second registration of a name replaces the first editor.
	 */
	private final Map<String, DataTableEditor> pendingValues = new LinkedHashMap<String, DataTableEditor>();
	
	/**
	 * volatile because load() sets it on the Swing thread while isIdle() may be called from
	 * another.
	 */
	private volatile boolean idle;
	
	/**
	 * @param owner
	 *          window the editor's error messages are shown over, or null
	 * @param context
	 *          context whose variables are edited
	 * @param slaves
	 *          contexts that get the same writes (for the variables they define too), or null
	 * @param userSettings
	 *          preferences of the user; this editor reads none of them
	 * @param readonly
	 *          shows the values without letting any of them be edited
	 * @param tabbed
	 *          shows each variable in its own tab instead of all of them one under another
	 * @param dynamic
	 *          writes each edit to the contexts as soon as it is made
	 * @param showToolBar
	 *          shows a tool bar (see getToolBar) above the variables
	 * @param group
	 *          group of the variables shown, or null for all visible variables
	 */
	public PropertiesEditor(Window owner, Context context, List<Context> slaves, UserSettings userSettings, boolean readonly, boolean tabbed, boolean dynamic, boolean showToolBar,
			String group)
	{
		setLayout(new BorderLayout());
		
		this.owner = owner;
		this.readonly = readonly;
		this.tabbed = tabbed;
		
		// userSettings is not passed on; the model keeps the context, slaves, group and dynamic
		// flag.
		model = new PropertiesEditorModel(context, slaves, group, dynamic);
		
		if (showToolBar)
		{
			toolBar = new JToolBar();
			toolBar.setFloatable(false);
		}
		else
		{
			toolBar = null;
		}
	}
	
	public Window getOwner()
	{
		return owner;
	}
	
	/**
	 * Loads the editor on the Swing thread; isIdle() turns true once it shows the variables.
	 */
	public void run()
	{
		// Cleared before queuing, so a caller polling isIdle right after run() does not see the
		// previous load's true.
		idle = false;
		if (SwingUtilities.isEventDispatchThread())
		{
			load();
		}
		else
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					load();
				}
			});
		}
	}
	
	/**
	 * Whether the editor has shown the variables of its current context and is not loading.
	 */
	public boolean isIdle()
	{
		return idle;
	}
	
	/**
	 * Adds an entry to the context menu opened on a variable's table.
	 */
	public void addCustomMenuAction(EditorMenuAction action)
	{
		customMenuActions.add(action);
	}
	
	public void clearCustomMenuActions()
	{
		customMenuActions.clear();
	}
	
	/**
	 * Whether the editor may close; it refuses while edits are pending that could not be written.
	 */
	public boolean canShutdown()
	{
		// In these modes every edit is written at once, so a table still modified means its last
		// write failed, and the editor refuses to close; pending editors block closing in every
		// mode until save() or load() empties the map.
		if (model.isDynamic() || model.isInstantTableSaving())
		{
			for (VariableTable table : tables)
			{
				if (table.model.modified)
				{
					return false;
				}
			}
		}
		return pendingValues.isEmpty();
	}
	
	/**
	 * Value of a variable edited apart (in a data table editor), written by the next save() if it
	 * changed.
	 */
	void setPendingValue(String variable, DataTableEditor editor)
	{
		pendingValues.put(variable, editor);
	}
	
	public PropertiesEditorModel getModel()
	{
		return model;
	}
	
	/**
	 * Tool bar callers may add their buttons to, or null if the editor shows none.
	 */
	public JToolBar getToolBar()
	{
		return toolBar;
	}
	
	/**
	 * Reads the variables of the model's group again, as the model's caller, and shows them; edits
	 * not saved yet are dropped. A variable that cannot be read shows the error instead of its
	 * value.
	 */
	public void load()
	{
		idle = false;
		// Drops the previous components, tables and pending editors before rebuilding.
		removeAll();
		tables.clear();
		pendingValues.clear();
		List<ClientPropertyInfo> infos = new ArrayList<ClientPropertyInfo>();
		
		if (toolBar != null)
		{
			add(toolBar, BorderLayout.NORTH);
		}
		
		Context context = model.getContext();
		CallerController caller = model.getCallerController();
		
		List<VariableDefinition> defs = model.getGroup() != null ? context.getVariableDefinitions(caller, model.getGroup()) : context.getVariableDefinitions(caller, false);
		
		JTabbedPane tabs = new JTabbedPane();
		JPanel list = new JPanel();
		list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
		
		for (VariableDefinition def : defs)
		{
			if (!def.isReadable() || def.isHidden())
			{
				continue;
			}
			
			// An info is made for every shown variable, even one whose value then fails to read,
			// and all of them go to the model after the loop.
			infos.add(new ClientPropertyInfo(def));
			
			String title = def.getDescription() != null ? def.getDescription() : def.getName();
			
			JComponent view;
			VariableTable table = null;
			try
			{
				DataTable value = context.getVariable(def.getName(), caller);
				// The table edits a clone, so the context keeps its value until write(); cells are
				// editable only when the editor is not read-only and the variable is writable.
				table = new VariableTable(new VariableModel(def, value.clone(), !readonly && def.isWritable()));
				tables.add(table);
				view = table;
			}
			catch (ContextException ex)
			{
				Log.GUI.warn("Error reading variable '" + def.getName() + "' of " + context.getPath(), ex);
				view = new JLabel(Cres.get().getString("error") + ": " + ex.getMessage());
			}
			
			if (tabbed)
			{
				// In a tab the table sits in a scroll pane, which shows its header; an unreadable
				// variable's tab shows the error label instead.
				tabs.addTab(title, null, table != null ? new JScrollPane(table) : view, def.getHelp());
			}
			else
			{
				JPanel panel = new JPanel(new BorderLayout());
				panel.setBorder(BorderFactory.createTitledBorder(title));
				if (table != null)
				{
					// A JTable outside a scroll pane shows no header by itself, so the header is
					// placed above it here.
					panel.add(table.getTableHeader(), BorderLayout.NORTH);
				}
				panel.add(view, BorderLayout.CENTER);
				list.add(panel);
			}
		}
		
		// In list mode all the titled panels scroll together in one pane.
		add(tabbed ? tabs : new JScrollPane(list), BorderLayout.CENTER);
		
		model.setPropertyInfos(infos);
		
		revalidate();
		repaint();
		// Set last, after revalidate and repaint are requested, so isIdle turns true only once the
		// new components are in place.
		idle = true;
	}
	
	/**
	 * Ends any cell editing and writes every changed variable to the context and its slaves. Stops
	 * at the first edit or write that fails, after showing why. Must run on the Swing thread.
	 * 
	 * @return whether all changes were written
	 */
	public boolean save()
	{
		for (VariableTable table : tables)
		{
			// Committing an open cell edit sends its value through setValueAt before anything is
			// written; a cell editor that refuses to stop aborts the save with nothing written.
			if (table.isEditing() && !table.getCellEditor().stopCellEditing())
			{
				return false;
			}
		}
		
		for (VariableTable table : tables)
		{
			// A failed write stops here, leaving later tables unwritten and still modified and
			// every pending editor untouched.
			if (table.model.modified && !write(table.model))
			{
				return false;
			}
		}
		
		// Iterates over a copy because entries are removed inside the loop, which would throw
		// ConcurrentModificationException on the map's own entry set; an unchanged editor is
		// removed without a write.
		for (Map.Entry<String, DataTableEditor> pending : new ArrayList<Map.Entry<String, DataTableEditor>>(pendingValues.entrySet()))
		{
			if (pending.getValue().isDataChanged() && !write(pending.getKey(), pending.getValue().getDataTable()))
			{
				return false;
			}
			pendingValues.remove(pending.getKey());
		}
		
		return true;
	}
	
	/**
	 * Does save() on the Swing thread and waits for it, from any thread.
	 * 
	 * @return whether all changes were written
	 */
	public boolean saveSynchronously() throws InterruptedException
	{
		if (SwingUtilities.isEventDispatchThread())
		{
			return save();
		}
		
		// One-element array so the Runnable, which can only use final locals, can hand back
		// save()'s result.
		final boolean[] saved = new boolean[1];
		try
		{
			SwingUtilities.invokeAndWait(new Runnable()
			{
				@Override
				public void run()
				{
					saved[0] = save();
				}
			});
		}
		catch (InvocationTargetException ex)
		{
			// An exception thrown by save() arrives wrapped, so its cause is logged and the save
			// counts as failed; InterruptedException goes on to the caller.
			Log.GUI.error("Error saving properties", ex.getCause());
			return false;
		}
		return saved[0];
	}
	
	private boolean write(VariableModel vm)
	{
		// modified is cleared only after a successful write, so a table whose write failed stays
		// modified and, in dynamic or instant-saving mode, blocks canShutdown.
		if (write(vm.def.getName(), vm.value))
		{
			vm.modified = false;
			return true;
		}
		return false;
	}
	
	private boolean write(String name, DataTable value)
	{
		CallerController caller = model.getCallerController();
		try
		{
			// Each target gets its own clone of the value, not the table the editor keeps editing.
			model.getContext().setVariable(name, caller, value.clone());
			
			if (model.getSlaves() != null)
			{
				for (Context slave : model.getSlaves())
				{
					// A slave without the variable is skipped; a failing slave write aborts the
					// remaining slaves after the main context has already been written.
					if (slave.getVariableDefinition(name) != null)
					{
						slave.setVariable(name, caller, value.clone());
					}
				}
			}
			
			return true;
		}
		catch (ContextException ex)
		{
			Log.GUI.warn("Error writing variable '" + name + "' of " + model.getContext().getPath(), ex);
			showError(ex.getMessage());
			return false;
		}
	}
	
	private void showError(String message)
	{
		// The dialog is placed over the owner window when one was given, otherwise over the editor
		// itself.
		JOptionPane.showMessageDialog(owner != null ? owner : this, message, Cres.get().getString("error"), JOptionPane.ERROR_MESSAGE);
	}
	
	private static String fieldTitle(FieldFormat ff)
	{
		return ff.getDescription() != null ? ff.getDescription() : ff.getName();
	}
	
	/**
	 * Fields edited as text: all but booleans and fields with selection values.
	 */
	private static boolean isTextField(FieldFormat ff)
	{
		return !ff.hasSelectionValues() && ff.getType() != FieldFormat.BOOLEAN_FIELD;
	}
	
	/**
	 * Values of one variable, edited in a copy of the value read.
	 */
	private class VariableModel extends AbstractTableModel
	{
		private final VariableDefinition def;
		
		private final DataTable value;
		
		private final boolean editable;
		
		/**
		 * True for a format allowing one record that holds exactly one; the value is then shown as
		 * one row per field with name and value columns.
		 */
		private final boolean propertyRows;
		
		/**
		 * Visible fields in format order; they give the columns, or the rows in property mode.
		 */
		private final List<FieldFormat> fields = new ArrayList<FieldFormat>();
		
		/**
		 * Set by an edit that changed the stored value, cleared by a successful write.
		 */
		private boolean modified;
		
		VariableModel(VariableDefinition def, DataTable value, boolean editable)
		{
			this.def = def;
			this.value = value;
			this.editable = editable;
			
			// Both conditions are needed: e.g. maxRecords 1 with no record gives propertyRows
			// false, so the table shows the field columns and 0 rows.
			propertyRows = value.getFormat().getMaxRecords() == 1 && value.getRecordCount() == 1;
			
			for (FieldFormat ff : value.getFormat())
			{
				if (!ff.isHidden())
				{
					fields.add(ff);
				}
			}
		}
		
		/**
		 * Field shown in the cell, or null for a cell holding a property name.
		 */
		FieldFormat field(int row, int column)
		{
			// In property mode the row is the field index, column 0 its title and column 1 its
			// value, so row 2, column 1 is fields.get(2); otherwise the column picks the field and
			// the row the record.
			if (propertyRows)
			{
				return column == 1 ? fields.get(row) : null;
			}
			return fields.get(column);
		}
		
		private DataRecord record(int row)
		{
			// Property mode always uses the single record, whatever the row.
			return propertyRows ? value.rec() : value.getRecord(row);
		}
		
		@Override
		public int getRowCount()
		{
			return propertyRows ? fields.size() : value.getRecordCount();
		}
		
		@Override
		public int getColumnCount()
		{
			return propertyRows ? 2 : fields.size();
		}
		
		@Override
		public String getColumnName(int column)
		{
			if (propertyRows)
			{
				return Cres.get().getString(column == 0 ? "property" : "value");
			}
			return fieldTitle(fields.get(column));
		}
		
		/**
		 * Booleans and selection values as they are, the rest as text.
		 */
		@Override
		@SuppressWarnings("unchecked")
		public Object getValueAt(int row, int column)
		{
			FieldFormat ff = field(row, column);
			
			if (ff == null)
			{
				// Name cell of a property row: the field's description, or its name when it has
				// none.
				return fieldTitle(fields.get(row));
			}
			
			Object val = record(row).getValue(ff.getName());
			
			if (!isTextField(ff))
			{
				return val;
			}
			
			if (val == null)
			{
				return "";
			}
			
			// Nested tables are shown as their data text; other values use the field's own string
			// form.
			return val instanceof DataTable ? ((DataTable) val).dataAsString() : ff.valueToString(val);
		}
		
		@Override
		public boolean isCellEditable(int row, int column)
		{
			FieldFormat ff = field(row, column);
			
			// Name cells, read-only fields and tables that are not editable refuse editing; after
			// that only the scalar types listed below pass, and any other type is shown but not
			// edited here.
			if (!editable || ff == null || ff.isReadonly())
			{
				return false;
			}
			
			switch (ff.getType())
			{
				case FieldFormat.STRING_FIELD:
				case FieldFormat.INTEGER_FIELD:
				case FieldFormat.LONG_FIELD:
				case FieldFormat.FLOAT_FIELD:
				case FieldFormat.DOUBLE_FIELD:
				case FieldFormat.BOOLEAN_FIELD:
					return true;
				default:
					return false;
			}
		}
		
		/**
		 * Text is parsed for non-text fields; empty text clears a nullable field. A value the field
		 * does not take is refused with a message.
		 */
		@Override
		public void setValueAt(Object newValue, int row, int column)
		{
			FieldFormat ff = field(row, column);
			DataRecord rec = record(row);
			Object old = rec.getValue(ff.getName());
			
			try
			{
				// Text is parsed for every type but string; string values are stored as typed,
				// untrimmed.
				if (newValue instanceof String && ff.getType() != FieldFormat.STRING_FIELD)
				{
					String text = ((String) newValue).trim();
					// E.g. " 42 " is trimmed to "42" before parsing; empty text on a field that is
					// not nullable still goes to valueFromString.
					newValue = text.isEmpty() && ff.isNullable() ? null : ff.valueFromString(text);
				}
				
				rec.setValue(ff.getName(), newValue);
			}
			catch (IllegalArgumentException ex)
			{
				// A parse or set failure leaves the record unchanged, shows the field's title with
				// the message, and marks nothing modified.
				showError(fieldTitle(ff) + ": " + ex.getMessage());
				return;
			}
			
			// Compared with the value actually stored, so typing the same value again neither
			// marks the table modified nor writes.
			if (Util.equals(old, rec.getValue(ff.getName())))
			{
				return;
			}
			
			modified = true;
			fireTableCellUpdated(row, column);
			
			// model here is the editor's PropertiesEditorModel, since VariableModel has no field
			// of that name, so both checks read the same object; a failed write leaves modified
			// true.
			if (model.isDynamic() || PropertiesEditor.this.model.isInstantTableSaving())
			{
				write(this);
			}
		}
	}
	
	/**
	 * Table of one variable, with renderers and editors chosen per cell by the cell's field.
	 */
	private class VariableTable extends JTable
	{
		private final VariableModel model;
		
		/**
		 * Shows a selection value's label when the value is one of the selection values, and masks
		 * non-empty password values; null or empty passwords are shown as they are.
		 */
		private final TableCellRenderer fieldRenderer = new DefaultTableCellRenderer()
		{
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
			{
				FieldFormat ff = model.field(row, column);
				Object shown = value;
				if (ff != null && ff.hasSelectionValues())
				{
					Map<Object, String> sv = ff.getSelectionValues();
					shown = sv.containsKey(value) ? sv.get(value) : value;
				}
				else if (ff != null && PASSWORD_EDITOR.equals(ff.getEditor()) && value != null && !value.toString().isEmpty())
				{
					shown = "********";
				}
				return super.getTableCellRendererComponent(table, shown, isSelected, hasFocus, row, column);
			}
		};
		
		VariableTable(VariableModel model)
		{
			super(model);
			this.model = model;
			// Columns cannot be dragged; cell lookups still convert view column indexes to model
			// ones.
			getTableHeader().setReorderingAllowed(false);
			addMouseListener(new MouseAdapter()
			{
				@Override
				public void mousePressed(MouseEvent e)
				{
					// Both press and release are checked because which of them is the popup
					// trigger differs between platforms.
					showMenu(e);
				}
				
				@Override
				public void mouseReleased(MouseEvent e)
				{
					showMenu(e);
				}
			});
		}
		
		/**
		 * Opens the custom actions on the variable, record and field under the pointer.
		 */
		private void showMenu(MouseEvent e)
		{
			if (!e.isPopupTrigger() || customMenuActions.isEmpty())
			{
				return;
			}
			int row = rowAtPoint(e.getPoint());
			int column = columnAtPoint(e.getPoint());
			// Outside any row the menu items get a null record and field; a name cell in property
			// mode also gives a null field, and every row in property mode gives the single
			// record.
			FieldFormat ff = row >= 0 && column >= 0 ? model.field(row, convertColumnIndexToModel(column)) : null;
			DataRecord rec = row >= 0 ? model.record(row) : null;
			JPopupMenu menu = new JPopupMenu();
			for (EditorMenuAction action : customMenuActions)
			{
				menu.add(action.createMenuItem(model.def.getName(), rec, ff != null ? ff.getName() : null));
			}
			menu.show(this, e.getX(), e.getY());
		}
		
		@Override
		public TableCellRenderer getCellRenderer(int row, int column)
		{
			FieldFormat ff = model.field(row, convertColumnIndexToModel(column));
			
			// Plain booleans use JTable's check box renderer; booleans with selection values go
			// through fieldRenderer so their labels show.
			if (ff != null && ff.getType() == FieldFormat.BOOLEAN_FIELD && !ff.hasSelectionValues())
			{
				return getDefaultRenderer(Boolean.class);
			}
			return fieldRenderer;
		}
		
		@Override
		@SuppressWarnings("unchecked")
		public TableCellEditor getCellEditor(int row, int column)
		{
			final FieldFormat ff = model.field(row, convertColumnIndexToModel(column));
			
			// A new editor is built on each call: a combo of the selection keys that shows each
			// key's label and can be typed into when the field allows values outside the list.
			if (ff.hasSelectionValues())
			{
				final Map<Object, String> sv = ff.getSelectionValues();
				JComboBox<Object> combo = new JComboBox<Object>(sv.keySet().toArray());
				combo.setEditable(ff.isExtendableSelectionValues());
				combo.setRenderer(new DefaultListCellRenderer()
				{
					@Override
					public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
					{
						return super.getListCellRendererComponent(list, sv.containsKey(value) ? sv.get(value) : value, index, isSelected, cellHasFocus);
					}
				});
				return new DefaultCellEditor(combo);
			}
			
			if (ff.getType() == FieldFormat.BOOLEAN_FIELD)
			{
				return getDefaultEditor(Boolean.class);
			}
			
			// The remaining editable types are edited as text, which setValueAt then parses.
			return new DefaultCellEditor(PASSWORD_EDITOR.equals(ff.getEditor()) ? new JPasswordField() : new JTextField());
		}
	}
}
