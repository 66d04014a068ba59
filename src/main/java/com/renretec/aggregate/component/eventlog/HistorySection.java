/*
 * Reads stored events for an event log's history section and shows them in the section's model.
 * reinitHistory queues load() on the log's worker thread and is used by the reload button and by
 * FiltersLoader. filterActivated calls load() directly when the log preloads history. load() calls
 * the events context's get function once per event list entry, turns each record into an Event and
 * sorts all results newest first. It then cuts them to MAX_EVENTS, keeps those the section's
 * filter passes, and hands them with their descriptions to the model on the event thread; any
 * failure is logged and shown in a dialog over the section.
 */
package com.renretec.aggregate.component.eventlog;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.event.EventsFilter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Section showing stored events, newest first. They are read, in the log's worker thread, by
 * calling function "get" of the "events" context on behalf of the log's caller once for each
 * (context mask, event) pair of the event list in use (input fields "context", "event",
 * "fromDate", "toDate", "maxResults"; no date bounds here); each record of a result is an event
 * (fields "id", "context", "event", "creationtime", "level", "data", "acknowledgements"). The
 * newest events of all the results are shown, as many as one call returns at most, and only
 * those the section's filter passes.
 */
public class HistorySection extends EventLogSection {
	/**
	 * Path of the context whose get function returns the stored events.
	 */
	private static final String CTX_EVENTS = "events";
	private static final String F_GET = "get";

	/**
	 * Output fields of get; each record gives one Event.
	 */
	private static final String FOF_ID = "id";
	private static final String FOF_CONTEXT = "context";
	private static final String FOF_EVENT = "event";
	private static final String FOF_CREATIONTIME = "creationtime";
	private static final String FOF_LEVEL = "level";
	private static final String FOF_DATA = "data";
	private static final String FOF_ACKNOWLEDGEMENTS = "acknowledgements";

	/** Most events read at a time: the newest ones. */
	private static final int MAX_EVENTS = 1000;

	public HistorySection(EventLog eventLog, EventLogModel model) {
		super(eventLog, model, Cres.get().getString("wEventHistory"));

		// The reload button goes through reinitHistory, so the get calls run in the worker thread
		// rather than in the button's handler.
		addButton(Cres.get().getString("elReload"), new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				reinitHistory();
			}
		});
		addExportButton();
	}

	/**
	 * Reads the events of the event list in use again, in the log's worker thread, and shows them
	 * in place of those shown. Does nothing while no event list is in use.
	 */
	public void reinitHistory() {
		eventLog.addTask(new Runnable() {
			@Override
			public void run() {
				load();
			}
		});
	}

	/**
	 * A filter chosen in the title bar shows its events right away if the log preloads its
	 * history; otherwise they are read when asked for.
	 */
	@Override
	protected void filterActivated() {
		if (eventLog.isPreloadHistory()) {
			load();
		}
	}

	private void load() {
		EntityList list = getEventList();
		EventsFilter filter = getEventsFilter();
		// With no event list in use nothing is read and the events shown stay as they are.
		if (list == null) {
			return;
		}

		ContextManager cm = eventLog.getContextManager();
		CallerController caller = eventLog.getCallerController();

		try {
			// A missing context manager is treated like a missing events context: both end in the
			// same ContextException, which the catch below logs and shows.
			Context events = cm != null ? cm.get(CTX_EVENTS, caller) : null;
			if (events == null) {
				throw new ContextException(Cres.get().getString("conNotAvail") + CTX_EVENTS);
			}

			List<Event> read = new ArrayList<Event>();
			for (EntityReference ref : list) {
				// Arguments follow get's input fields: context mask, event name, no fromDate, no
				// toDate, and MAX_EVENTS as maxResults; so each pair returns at most 1000 records,
				// and n pairs up to n times 1000 before the cut below.
				for (DataRecord rec : events.callFunction(F_GET, caller, ref.getContext(), ref.getEntity(), null, null, MAX_EVENTS)) {
					Event event = new Event(rec.getString(FOF_CONTEXT), rec.getString(FOF_EVENT), rec.getInt(FOF_LEVEL), rec.getDataTable(FOF_DATA), rec.getLong(FOF_ID));
					event.setCreationtime(rec.getDate(FOF_CREATIONTIME));
					event.setAcknowledgementsTable(rec.getDataTable(FOF_ACKNOWLEDGEMENTS));
					read.add(event);
				}
			}

			Collections.sort(read, new Comparator<Event>() {
				@Override
				public int compare(Event first, Event second) {
					// Comparing second to first sorts by creation time descending, newest first.
					return second.getCreationtime().compareTo(first.getCreationtime());
				}
			});

			final List<Event> shown = new ArrayList<Event>();
			final List<String> descriptions = new ArrayList<String>();
			// The cut comes before the filter: e.g. 3 pairs returning 1000 records each give 3000
			// read and 1000 kept, and possibly fewer shown once the filter drops some.
			for (Event event : read.subList(0, Math.min(read.size(), MAX_EVENTS))) {
				// Passes false as the last argument, where the realtime listener passes true.
				if (filter == null || filter.pass(event, caller, cm, false)) {
					shown.add(event);
					descriptions.add(describe(event));
				}
			}

			// The model is only changed on the event thread; shown and descriptions are final so
			// the Runnable can use them.
			onEventThread(new Runnable() {
				@Override
				public void run() {
					getModel().setEvents(shown, descriptions);
				}
			});
		} catch (final Exception ex) {
			// A failure in the lookup, in any get call or in turning a record into an Event lands
			// here; the model is not touched, so the events shown before stay.
			Log.EVENTLOG.warn("Error loading event history", ex);
			onEventThread(new Runnable() {
				@Override
				public void run() {
					JOptionPane.showMessageDialog(HistorySection.this, ex.getMessage(), Cres.get().getString("elErrLoadingHistory"), JOptionPane.ERROR_MESSAGE);
				}
			});
		}
	}
}
