/*
 * Drives one section of the event log. A section uses either an event list given directly
 * (setEvents) or one read from a filter (activateFilter). Both end in use, which stops the old
 * feed, swaps the filter path, list and EventsFilter together under the section lock, then on the
 * event thread clears rows if asked and switches column widths, and finally starts the new feed.
 * Subclasses supply the feed through startEvents and stopEvents and read getEventList and
 * getEventsFilter to decide what to show. Column widths live in a map keyed by filter path; they
 * are saved before a switch and applied after it, or after the model's columns change.
 */
package com.renretec.aggregate.component.eventlog;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventFilter;
import com.renretec.aggregate.common.event.EventFilterRule;
import com.renretec.aggregate.common.event.EventsFilter;
import com.renretec.aggregate.component.ComponentHelper;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

/**
 * A part of the event log: a title bar and a table of events. The events shown are those of an
 * event list (pairs of context mask and event name), either given directly or read from an event
 * filter: a context under a user's "filters" context whose "rules" variable has one record per
 * rule (fields "mask", "event" and "level", the lowest level selected). When the log offers the
 * filters to choose from, the title bar has a list of them. Column widths are remembered per
 * filter.
 */
public abstract class EventLogSection extends JPanel {
	/**
	 * Names of the rules variable and its fields inside a filter context.
	 */
	private static final String V_RULES = "rules";
	private static final String VF_RULES_MASK = "mask";
	private static final String VF_RULES_EVENT = "event";
	private static final String VF_RULES_LEVEL = "level";

	/** Key of the column widths when the events are given directly rather than by a filter. */
	private static final String EVENT_LIST_KEY = "";

	protected final EventLog eventLog;

	private final EventLogModel model;

	private final JTable table;

	private final JPanel titleBar = new JPanel(new FlowLayout(FlowLayout.LEFT));

	/**
	 * Items are EventFilter objects whose name is the filter path; choosing one activates that
	 * path.
	 */
	private final JComboBox<EventFilter> filterBox = new JComboBox<EventFilter>();

	// Set while the filter list is filled in, so that filling it does not count as a choice.
	private boolean fillingFilters;

	// Path of the active filter, null when none is active or the events are given directly.
	private volatile String activeFilter;

	/**
	 * Volatile, so subclass threads can read the list and filter in use without the section lock;
	 * use and deactivate change them under it.
	 */
	private volatile EntityList eventList;

	private volatile EventsFilter eventsFilter;

	/**
	 * Saved widths, keyed by filter path or by EVENT_LIST_KEY for a list given directly. Each
	 * value maps a column's fixed ID to its width.
	 */
	private final Map<String, Map<Integer, Integer>> columns = new HashMap<String, Map<Integer, Integer>>();

	/**
	 * Key of the widths that belong to the columns now shown; use changes it on the event thread.
	 */
	private String columnsKey = EVENT_LIST_KEY;

	protected EventLogSection(EventLog eventLog, EventLogModel model, String title) {
		this.eventLog = eventLog;
		this.model = model;

		setLayout(new BorderLayout());

		titleBar.add(new JLabel(title));

		filterBox.setVisible(false);
		filterBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Ignores the action events fired while the list is being filled, and a cleared
				// selection.
				if (!fillingFilters && filterBox.getSelectedItem() != null) {
					// Only the path is passed on; the rules are read again on the log's worker
					// thread.
					filterChosen(((EventFilter) filterBox.getSelectedItem()).getName());
				}
			}
		});
		titleBar.add(filterBox);

		add(titleBar, BorderLayout.NORTH);

		// New columns (after a change of the columns shown) get the widths kept for them. Listeners
		// are told of changes last added first, so this one, added before the table's, runs after
		// the table has made its new columns.
		model.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				// A first row of HEADER_ROW marks a structure change, meaning the columns were
				// rebuilt; changes to data alone are ignored.
				if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
					applyColumns();
				}
			}
		});

		table = new JTable(model);
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	/**
	 * Adds the export button (in a client window only: exporting asks for a file over the main
	 * window). Subclasses call it after adding their own buttons.
	 */
	protected void addExportButton() {
		// Without a main frame the section gets no export button at all.
		if (ComponentHelper.getMainFrame() == null) {
			return;
		}

		addButton(Cres.get().getString("export"), new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Exports the rows and columns as they are shown at the moment of the click.
				eventLog.getImportExportHelper().exportDataTable(model.toDataTable());
			}
		});
	}

	protected void addButton(String text, ActionListener action) {
		JButton button = new JButton(text);
		button.addActionListener(action);
		titleBar.add(button);
	}

	public EventLogModel getModel() {
		return model;
	}

	/**
	 * Shows the events selected by an event filter: reads its rules and starts using them in place
	 * of the events shown so far.
	 *
	 * @param filter
	 *          path of the filter context
	 * @param clear
	 *          whether to remove the events shown so far; false keeps them, as when the rules of
	 *          the active filter are read again after a change
	 */
	public void activateFilter(String filter, boolean clear) {
		EntityList list = new EntityList();
		List<EventFilterRule> rules = new ArrayList<EventFilterRule>();

		ContextManager cm = eventLog.getContextManager();
		CallerController caller = eventLog.getCallerController();
		// With no context manager, or no context at that path, the list and rules stay empty, and
		// the section still switches to this filter.
		Context con = cm != null ? cm.get(filter, caller) : null;

		if (con == null) {
			Log.EVENTLOG.warn("Event filter not available: " + filter);
		} else {
			try {
				// Each record adds one rule and one pair. For example, a record with mask users.*,
				// event login and level 2 adds the pair (users.*, login) and a rule with level 2.
				for (DataRecord rec : con.getVariable(V_RULES, caller)) {
					EventFilterRule rule = new EventFilterRule(null, rec.getString(VF_RULES_MASK), rec.getString(VF_RULES_EVENT));
					rule.setLevel(rec.getInt(VF_RULES_LEVEL));
					rules.add(rule);
					list.add(rule.getMask(), rule.getEvent());
				}
			} catch (ContextException ex) {
				Log.EVENTLOG.warn("Error reading rules of event filter '" + filter + "'", ex);
			}
		}

		// Even after a failure, the filter path becomes the active one and the column key follows
		// it.
		use(filter, list, new EventsFilter(rules), clear);
	}

	/**
	 * Shows the events of a list (pairs of context mask and event name, "*" for every event).
	 */
	public void setEvents(EntityList events) {
		// With no filter path and no EventsFilter, events are selected by the list alone, and the
		// widths under EVENT_LIST_KEY apply.
		use(null, events, null, true);
	}

	/**
	 * Stops showing events: no event list or filter is used any more and the log stops following
	 * changes of the filters.
	 */
	public void disableFilter() {
		deactivate();
		// The filter list in the title bar is left as it is.
		FiltersLoader.removeFiltersChangeListener(eventLog);
	}

	/**
	 * Widths of the columns by filter (the empty key for an event list given directly) and by
	 * column, the current ones included.
	 */
	public Map<String, Map<Integer, Integer>> getColumns() {
		// Saves the current widths first, so the returned copy includes the key in use. The copy
		// is shallow: the inner maps are shared.
		keepColumns();
		return new HashMap<String, Map<Integer, Integer>>(columns);
	}

	/**
	 * Takes widths returned by getColumns (null keeps the widths as they are) and applies those of
	 * the filter in use.
	 */
	public void setColumns(Map<String, Map<Integer, Integer>> widths) {
		if (widths == null) {
			return;
		}
		// Replaces all saved widths instead of merging. Only the current key's widths are applied
		// now; the others apply when their filter is used.
		columns.clear();
		columns.putAll(widths);
		applyColumns();
	}

	/**
	 * Stops using the event list or filter in use, if any, and removes the events shown.
	 */
	synchronized void deactivate() {
		// The feed is stopped before the fields are cleared, so a subclass stopping its feed still
		// sees the list it used.
		stopEvents();
		activeFilter = null;
		eventList = null;
		eventsFilter = null;
		// When called off the event thread, rows are removed later, after this method returns.
		onEventThread(new Runnable() {
			@Override
			public void run() {
				model.clear();
			}
		});
	}

	String getActiveFilter() {
		return activeFilter;
	}

	/**
	 * Offers the filters (name: path, description: text shown) in the title bar, the one with the
	 * given path (or none for null) chosen.
	 */
	void showFilters(final List<EventFilter> filters, final String selected) {
		onEventThread(new Runnable() {
			@Override
			public void run() {
				// Raised so that the action events from setModel are not taken as a user choice;
				// finally lowers it even if filling fails.
				fillingFilters = true;
				try {
					DefaultComboBoxModel<EventFilter> items = new DefaultComboBoxModel<EventFilter>();
					for (EventFilter filter : filters) {
						items.addElement(filter);
						// If no path matches, DefaultComboBoxModel keeps the first item added as
						// the selection.
						if (filter.getName().equals(selected)) {
							items.setSelectedItem(filter);
						}
					}
					// A null path clears the selection that adding the first item made.
					if (selected == null) {
						items.setSelectedItem(null);
					}
					filterBox.setModel(items);
					filterBox.setVisible(true);
					// The box was hidden until now, so the title bar has to lay out again.
					titleBar.revalidate();
				} finally {
					fillingFilters = false;
				}
			}
		});
	}

	EntityList getEventList() {
		return eventList;
	}

	EventsFilter getEventsFilter() {
		return eventsFilter;
	}

	/**
	 * Description of an event as its definition gives it, or null when not known.
	 */
	String describe(Event event) {
		ContextManager cm = eventLog.getContextManager();
		CallerController caller = eventLog.getCallerController();
		// Any missing piece (context manager, context or definition) gives null.
		Context con = cm != null ? cm.get(event.getContext(), caller) : null;
		EventDefinition ed = con != null ? con.getEventDefinition(event.getName(), caller) : null;
		return ed != null ? ed.getDescription() : null;
	}

	/**
	 * Starts receiving the events of the list now in use (a section that reads its events on
	 * demand does nothing).
	 */
	protected void startEvents() {
	}

	/**
	 * Stops receiving the events of the list in use.
	 */
	protected void stopEvents() {
	}

	/**
	 * Called in the log's worker thread once a filter chosen in the title bar is in use.
	 */
	protected void filterActivated() {
	}

	/**
	 * Runs the task now when on the Swing event thread, later on it otherwise.
	 */
	static void onEventThread(Runnable task) {
		// Unlike EntitySelector's helper, this does not wait: off the event thread, the caller
		// goes on before the task has run.
		if (SwingUtilities.isEventDispatchThread()) {
			task.run();
		} else {
			SwingUtilities.invokeLater(task);
		}
	}

	private void filterChosen(final String filter) {
		// The filter is read and started on the log's worker thread, which keeps context reads off
		// the event thread.
		eventLog.addTask(new Runnable() {
			@Override
			public void run() {
				activateFilter(filter, true);
				filterActivated();
			}
		});
	}

	/**
	 * Synchronized with deactivate, so a switch and a stop never interleave their field updates.
	 */
	private synchronized void use(String filter, EntityList list, EventsFilter eventsFilter, final boolean clear) {
		// The old feed stops before the fields change, and the new one starts only after, so
		// startEvents sees the new list and filter.
		stopEvents();

		this.activeFilter = filter;
		this.eventList = list;
		this.eventsFilter = eventsFilter;

		// A null filter maps to EVENT_LIST_KEY, so all lists given directly share one set of
		// widths.
		final String key = filter != null ? filter : EVENT_LIST_KEY;
		onEventThread(new Runnable() {
			@Override
			public void run() {
				if (clear) {
					model.clear();
				}
				// Widths are swapped only when the key changes; reading the active filter again
				// leaves the current widths alone.
				if (!key.equals(columnsKey)) {
					// The old key's widths are saved before the key changes, and the new key's
					// widths are then applied.
					keepColumns();
					columnsKey = key;
					applyColumns();
				}
			}
		});

		startEvents();
	}

	private void keepColumns() {
		Map<Integer, Integer> widths = new HashMap<Integer, Integer>();
		for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
			TableColumn column = table.getColumnModel().getColumn(i);
			// Widths are keyed by the fixed column ID found through the column's model index. They
			// therefore still fit after columns are shown or hidden, or moved in the view.
			widths.put(model.getColumnId(column.getModelIndex()), column.getWidth());
		}
		columns.put(columnsKey, widths);
	}

	private void applyColumns() {
		// A key with no saved widths leaves the columns as the table made them.
		Map<Integer, Integer> widths = columns.get(columnsKey);
		if (widths == null) {
			return;
		}
		for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
			TableColumn column = table.getColumnModel().getColumn(i);
			Integer width = widths.get(model.getColumnId(column.getModelIndex()));
			if (width != null) {
				// Sets the preferred width; the table's resize mode decides the width actually
				// used.
				column.setPreferredWidth(width);
			}
		}
	}
}
