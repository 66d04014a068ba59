/*
 * Keeps the filter choice of an event log's realtime and history sections in step with the filter
 * contexts the log's caller can read. run() first drops and re-adds the three registrations of the
 * log's filters change listener. It then expands the filter mask into contexts and builds one
 * sorted EventFilter list, which it hands to each section through load().
 * removeFiltersChangeListener undoes the same three registrations with the same masks and event
 * names, so its remove calls match run()'s add calls; being static, it needs no loader instance.
 */
package com.renretec.aggregate.component.eventlog;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.event.EventFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Task (run in the log's worker thread) that reads the event filters the log's caller can see,
 * the contexts users.*.filters.*, offers them in each section and makes each section use one:
 * the filter it already uses if that is still there, otherwise the first. A section whose filter
 * changes is cleared, and the history section then reads its events if the log preloads its
 * history. The task also makes the log's filters change listener hear filters being added
 * ("visibleChildAdded"), removed ("visibleChildRemoved") and changed ("updated").
 */
public class FiltersLoader implements Runnable {
	/**
	 * Put in both the user part and the filter part of the two masks built at the end of the
	 * class.
	 */
	private static final String ANY = "*";

	/**
	 * The added and removed events are heard on the containers mask, the updated event on each
	 * filter itself through the filters mask.
	 */
	private static final String E_CHILD_ADDED = "visibleChildAdded";
	private static final String E_CHILD_REMOVED = "visibleChildRemoved";
	private static final String E_UPDATED = "updated";

	private final EventLog eventLog;
	private final RealtimeSection realtime;
	private final HistorySection history;

	/**
	 * @param realtime
	 *          the log's realtime section, or null when it has none
	 * @param history
	 *          the log's history section, or null when it has none
	 */
	public FiltersLoader(EventLog eventLog, RealtimeSection realtime, HistorySection history) {
		this.eventLog = eventLog;
		this.realtime = realtime;
		this.history = history;
	}

	@Override
	public void run() {
		ContextManager cm = eventLog.getContextManager();
		if (cm == null) {
			return;
		}

		// Any registration left by an earlier run is removed before the three are added again.
		removeFiltersChangeListener(eventLog);
		cm.addMaskEventListener(containersMask(), E_CHILD_ADDED, eventLog.getFiltersChangeListener());
		cm.addMaskEventListener(containersMask(), E_CHILD_REMOVED, eventLog.getFiltersChangeListener());
		cm.addMaskEventListener(filtersMask(), E_UPDATED, eventLog.getFiltersChangeListener());

		List<EventFilter> filters = new ArrayList<EventFilter>();
		// Each visible filter context becomes one EventFilter named by its path and labelled with
		// the context description, or the context name when it has none.
		for (Context con : ContextUtils.expandMaskToContexts(filtersMask(), cm, eventLog.getCallerController())) {
			filters.add(new EventFilter(con.getPath(), con.getDescription() != null ? con.getDescription() : con.getName()));
		}
		// Compared by their text form with case ignored; the first entry after sorting is the one
		// load() falls back to.
		Collections.sort(filters, new Comparator<EventFilter>() {
			@Override
			public int compare(EventFilter first, EventFilter second) {
				return first.toString().compareToIgnoreCase(second.toString());
			}
		});

		// Both sections get the same list; load() returns at once for a null section.
		load(realtime, filters);
		load(history, filters);
	}

	/**
	 * Stops the log's filters change listener hearing changes of the filters.
	 */
	static void removeFiltersChangeListener(EventLog eventLog) {
		ContextManager cm = eventLog.getContextManager();
		if (cm == null) {
			return;
		}
		cm.removeMaskEventListener(containersMask(), E_CHILD_ADDED, eventLog.getFiltersChangeListener());
		cm.removeMaskEventListener(containersMask(), E_CHILD_REMOVED, eventLog.getFiltersChangeListener());
		cm.removeMaskEventListener(filtersMask(), E_UPDATED, eventLog.getFiltersChangeListener());
	}

	private void load(EventLogSection section, List<EventFilter> filters) {
		if (section == null) {
			return;
		}

		// The loop below does not stop at a match; it only ever sets selected to current, so
		// running on changes nothing.
		String current = section.getActiveFilter();
		String selected = null;
		for (EventFilter filter : filters) {
			if (filter.getName().equals(current)) {
				selected = current;
			}
		}
		// E.g. current filter gone and list [p, q]: selected becomes p and changed is true; with
		// an empty list selected stays null.
		if (selected == null && !filters.isEmpty()) {
			selected = filters.get(0).getName();
		}

		// The list is shown before deactivate or activateFilter, so the section offers the current
		// filters in every case, including none.
		section.showFilters(filters, selected);

		if (selected == null) {
			section.deactivate();
			return;
		}

		// changed tells activateFilter whether the section is switching to a different filter or
		// keeping the one it had.
		boolean changed = !selected.equals(current);
		section.activateFilter(selected, changed);
		// The history section reloads here only when its filter changed and the log preloads
		// history; a kept filter leaves its events as shown.
		if (changed && section == history && eventLog.isPreloadHistory()) {
			history.reinitHistory();
		}
	}

	/**
	 * Mask covering every user's filter container, the contexts whose children are the filters.
	 */
	private static String containersMask() {
		return ContextUtils.eventFiltersContextPath(ANY);
	}

	private static String filtersMask() {
		return ContextUtils.eventFilterContextPath(ANY, ANY);
	}
}
