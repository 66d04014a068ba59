/*
 * Backs a JTable with a list of events and a set of columns that can be switched on and off. Rows
 * change through addEvent (newest on top), setEvents or clear, each firing the matching table
 * event. The show setters rebuild the array of shown column IDs and fire a structure change. Every
 * lookup maps a model column index to its fixed ID through that array, and getText turns one event
 * into the text of one column, which both the table and toDataTable use.
 */
package com.renretec.aggregate.component.eventlog;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventLevel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table of the events a section shows, newest first: the time column, then the context, event,
 * level, data, acknowledgements and enrichments columns that are switched on. Each column has a
 * fixed ID (its position in that full list) that stays the same whichever columns are shown.
 * Must be used on the Swing event thread.
 */
public class EventLogModel extends AbstractTableModel {
	/**
	 * These IDs index FIELDS, TITLES and the shown array in columnIds. Enrichments is ID 6 and is
	 * handled by the default case of getText.
	 */
	private static final int COLUMN_TIME = 0;
	private static final int COLUMN_CONTEXT = 1;
	private static final int COLUMN_EVENT = 2;
	private static final int COLUMN_LEVEL = 3;
	private static final int COLUMN_DATA = 4;
	private static final int COLUMN_ACKNOWLEDGEMENTS = 5;

	/** Field names of the columns in the exported table, by column ID. */
	private static final String[] FIELDS = { "time", "context", "event", "level", "data", "acknowledgements", "enrichments" };

	/** Message keys of the column titles, by column ID. */
	private static final String[] TITLES = { "time", "context", "event", "level", "data", "elAcknowledgements", "elEnrichments" };

	private final List<Row> rows = new ArrayList<Row>();

	/**
	 * SimpleDateFormat keeps state while formatting, so it must not be shared across threads,
	 * which fits keeping this model on the event thread.
	 */
	private final DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private boolean showContexts;
	private boolean showNames;
	private boolean showLevels;
	private boolean showData;
	private boolean showAcknowledgements;
	private boolean showEnrichments;

	// Event names as defined on the server by default; when off, the descriptions of the events.
	private boolean showServerEventNames = true;

	/**
	 * All show flags are still false when this runs, so at first only the time column, ID 0, is
	 * shown.
	 */
	private int[] columns = columnIds();

	public void setShowContexts(boolean showContexts) {
		this.showContexts = showContexts;
		// Every show setter rebuilds the column IDs at once, even when the flag did not change.
		columnsChanged();
	}

	public void setShowNames(boolean showNames) {
		this.showNames = showNames;
		columnsChanged();
	}

	public void setShowLevels(boolean showLevels) {
		this.showLevels = showLevels;
		columnsChanged();
	}

	public void setShowData(boolean showData) {
		this.showData = showData;
		columnsChanged();
	}

	public void setShowAcknowledgements(boolean showAcknowledgements) {
		this.showAcknowledgements = showAcknowledgements;
		columnsChanged();
	}

	public void setShowEnrichments(boolean showEnrichments) {
		this.showEnrichments = showEnrichments;
		columnsChanged();
	}

	/**
	 * Chooses what the event column shows: the event names as defined on the server (true, the
	 * default) or the descriptions of the events, where known.
	 */
	public void setShowServerEventNames(boolean showServerEventNames) {
		this.showServerEventNames = showServerEventNames;
		// Only cell text changes, not the set of columns, so a data change is enough and the
		// columns stay as they are.
		fireTableDataChanged();
	}

	/**
	 * Puts an event at the top.
	 *
	 * @param description
	 *          description of the event, or null when not known
	 */
	void addEvent(Event event, String description) {
		// Inserting at index 0 keeps the newest event first, and only that one row is reported as
		// inserted.
		rows.add(0, new Row(event, description));
		fireTableRowsInserted(0, 0);
	}

	/**
	 * Replaces the events shown; events[i] has the description descriptions[i] (null when not
	 * known).
	 */
	void setEvents(List<Event> events, List<String> descriptions) {
		rows.clear();
		// Entries of descriptions line up with events by index; descriptions needs at least as
		// many entries as events, or get throws.
		for (int i = 0; i < events.size(); i++) {
			rows.add(new Row(events.get(i), descriptions.get(i)));
		}
		fireTableDataChanged();
	}

	void clear() {
		rows.clear();
		fireTableDataChanged();
	}

	/**
	 * Fixed ID of the column at a model index.
	 */
	int getColumnId(int column) {
		// For example, with contexts and levels shown, columns is {0, 1, 3}, so model index 2
		// gives ID 3, the level.
		return columns[column];
	}

	/**
	 * The rows as they are shown, one field a shown column: the time as a date, the other columns
	 * as their text.
	 */
	DataTable toDataTable() {
		TableFormat format = new TableFormat();
		for (int id : columns) {
			// Time becomes a date field and every other column a string field, titled with the
			// same message keys as the table header.
			format.addField(FieldFormat.create(FIELDS[id], id == COLUMN_TIME ? FieldFormat.DATE_FIELD : FieldFormat.STRING_FIELD, Cres.get().getString(TITLES[id])));
		}

		DataTable table = new DataTable(format);
		for (Row row : rows) {
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				// Time goes in as the creation time object, not the formatted text, so the export
				// keeps the real date; a null creation time stays null.
				values[i] = columns[i] == COLUMN_TIME ? row.event.getCreationtime() : getText(row, columns[i]);
			}
			table.addRecord(values);
		}
		return table;
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public int getColumnCount() {
		return columns.length;
	}

	@Override
	public String getColumnName(int column) {
		// Titles follow the columns now shown, looked up by fixed ID.
		return Cres.get().getString(TITLES[columns[column]]);
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		return getText(rows.get(rowIndex), columns[columnIndex]);
	}

	private String getText(Row row, int id) {
		Event event = row.event;
		switch (id) {
			case COLUMN_TIME:
				// A missing creation time gives an empty cell rather than an error.
				return event.getCreationtime() != null ? timeFormat.format(event.getCreationtime()) : null;
			case COLUMN_CONTEXT:
				return event.getContext();
			case COLUMN_EVENT:
				// The name is the fallback whenever no description is known, even when
				// descriptions are chosen.
				return showServerEventNames || row.description == null ? event.getName() : row.description;
			case COLUMN_LEVEL:
				// The event's level is the key into EventLevel's selection values, which gives its
				// display text.
				return EventLevel.getSelectionValues().get(event.getLevel());
			case COLUMN_DATA:
				return text(event.getData());
			case COLUMN_ACKNOWLEDGEMENTS:
				return text(event.getAcknowledgementsTable());
			// Any ID past 5 lands here; columnIds only ever produces 6 among those.
			default: // enrichments, the last column
				return text(event.getEnrichmentsTable());
		}
	}

	private static String text(DataTable table) {
		return table != null ? table.dataAsString() : null;
	}

	private void columnsChanged() {
		columns = columnIds();
		// A structure change makes JTable rebuild its columns, which resets their widths.
		// EventLogSection's listener then applies the widths it saved.
		fireTableStructureChanged();
	}

	private int[] columnIds() {
		// Entries follow ID order, and time is always shown. For example, with contexts and data
		// on, shown is {t, t, f, f, t, f, f}, the count is 3, and the IDs are {0, 1, 4}.
		boolean[] shown = { true, showContexts, showNames, showLevels, showData, showAcknowledgements, showEnrichments };
		int count = 0;
		for (boolean s : shown) {
			if (s) {
				count++;
			}
		}
		int[] ids = new int[count];
		int i = 0;
		for (int id = 0; id < shown.length; id++) {
			if (shown[id]) {
				ids[i++] = id;
			}
		}
		return ids;
	}

	/**
	 * Pairs an event with the description known when it was added, so switching between names and
	 * descriptions needs no new lookups.
	 */
	private static final class Row {
		private final Event event;
		private final String description;

		Row(Event event, String description) {
			this.event = event;
			this.description = description;
		}
	}
}
