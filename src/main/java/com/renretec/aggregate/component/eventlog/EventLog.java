/*
 * Swing component showing events in a realtime section, a history section, or both in a vertical
 * split pane. Constructors store where contexts and settings come from, either a RemoteConnector
 * or an explicit ContextManager, CallerController and UserSettings, plus an optional fixed event
 * list or filter context. initialize then builds one EventLogModel per visible section. start
 * either hands the fixed list to the sections, activates the filter context directly, or queues a
 * FiltersLoader on a single-thread executor; the filters-change listener queues the same loader
 * again. shutdown stops the executor and disables the section filters, while the frame-data
 * methods save and restore column widths and the divider position.
 */
package com.renretec.aggregate.component.eventlog;

import com.renretec.aggregate.client.util.ClientImportExportHelper;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.event.ContextEventListener;
import com.renretec.aggregate.common.util.RemoteConnector;
import com.renretec.aggregate.common.util.UserSettings;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.DmfComponent;

import java.awt.BorderLayout;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.swing.JSplitPane;

public class EventLog extends DmfComponent<EventLogFrameData> {
	private RemoteConnector connector;
	private ContextManager contextManager;
	private CallerController callerController;
	private UserSettings userSettings;
	private EntityList events;
	private String filterContext;
	private boolean preloadHistory;
	private boolean ignoreListenerCode;
	private Integer customListenerCode;

	private RealtimeSection realtime;
	private HistorySection history;

	private final JSplitPane splitPane = new JSplitPane();

	private final ContextEventListener filtersChangeListener = new FiltersChangeListener();

	private ClientImportExportHelper importExportHelper;

	/**
	 * A single worker thread runs queued FiltersLoader tasks one at a time, in submission order.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor(new ExecutorThreadFactory());

	public EventLog(RemoteConnector connector) {
		this.connector = connector;

		// Defaults: both sections and every field shown except enrichments, with no custom
		// listener code.
		initialize(true, true, true, true, true, true, true, false, null);
	}

	public EventLog(RemoteConnector connector, String filterContext, boolean showRealtime, boolean showHistory, boolean showContextField, boolean showEventField,
			boolean showLevelField, boolean showDataField, boolean showAckField, boolean showEnrichmentsField, Integer customListenerCode) {
		this.connector = connector;
		this.filterContext = filterContext;

		initialize(showRealtime, showHistory, showContextField, showEventField, showLevelField, showDataField, showAckField, showEnrichmentsField, customListenerCode);
	}

	public EventLog(RemoteConnector connector, EntityList events, boolean showRealtime, boolean showHistory, boolean showContextField, boolean showEventField,
			boolean showLevelField, boolean showDataField, boolean showAckField, boolean showEnrichmentsField, Integer customListenerCode) {
		this.connector = connector;
		this.events = events;

		initialize(showRealtime, showHistory, showContextField, showEventField, showLevelField, showDataField, showAckField, showEnrichmentsField, customListenerCode);
	}

	/**
	 * Builds the log without a connector; getContextManager and getUserSettings then answer from
	 * these fields.
	 */
	public EventLog(ContextManager contextManager, CallerController callerController, UserSettings userSettings, EntityList events, boolean showRealtime, boolean showHistory, boolean showContextField, boolean showEventField, boolean showLevelField, boolean showDataField, boolean showAckField, boolean showEnrichmentsField) {
		this.contextManager = contextManager;
		this.callerController = callerController;
		this.userSettings = userSettings;
		this.events = events;

		initialize(showRealtime, showHistory, showContextField, showEventField, showLevelField, showDataField, showAckField, showEnrichmentsField, null);
	}

	public EventLog(RemoteConnector connector, EntityList events) {
		// Uses the same defaults as the connector-only constructor, but with a fixed event list.
		this(connector, events, true, true, true, true, true, true, true, false, null);
	}

	private void initialize(boolean showRealtime, boolean showHistory, boolean showContextField, boolean showEventField, boolean showLevelField, boolean showDataField, boolean showAckField, boolean showEnrichmentsField, Integer customListenerCode) {
		setLayout(new BorderLayout());

		// Rejects the case where both sections are hidden; the exception propagates out of the
		// constructor.
		if (!showRealtime && !showHistory) {
			throw new IllegalArgumentException("At least one section (realtime or history) should be visible");
		}
		
		this.customListenerCode = customListenerCode;

		if (showRealtime) {
			// Each section gets its own model, so the realtime and history tables keep separate
			// state.
			EventLogModel model = createModel(showContextField, showEventField, showLevelField, showDataField, showAckField, showEnrichmentsField);
			realtime = new RealtimeSection(this, model);
		}

		if (showHistory) {
			EventLogModel model = createModel(showContextField, showEventField, showLevelField, showDataField, showAckField, showEnrichmentsField);
			history = new HistorySection(this, model);
		}

		// The divider starts in the middle, and a resize weight of 0.5 shares extra space equally
		// between the two sections.
		if (showRealtime && showHistory) {
			splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
			splitPane.add(realtime, JSplitPane.TOP);
			splitPane.add(history, JSplitPane.BOTTOM);
			splitPane.setDividerLocation(0.5);
			splitPane.setResizeWeight(0.5);
			splitPane.setOneTouchExpandable(true);
			add(splitPane, BorderLayout.CENTER);
		} else if (showRealtime) {
			add(realtime, BorderLayout.CENTER);
		} else {
			add(history, BorderLayout.CENTER);
		}
	}
	
	public void start(boolean preloadHistory)
	{
		this.preloadHistory = preloadHistory;
		// Three modes follow: with no fixed list, either the explicit filter context or a
		// background FiltersLoader; with a fixed list, the events are handed straight to the
		// sections.
		if (events == null) {
			if (filterContext != null) {
				// When the filter context is explicitly set, the filter is used right away
				if (realtime != null) {
					realtime.activateFilter(filterContext, true);
				}
				if (history != null) {
					history.activateFilter(filterContext, true);
					if (preloadHistory) {
						// History is reloaded immediately only when preloading was requested; the
						// flag is also kept in a field that isPreloadHistory returns.
						history.reinitHistory();
					}
				}
			} else {
				// Initialize filters, and filter models contents
				addTask(new FiltersLoader(this, realtime, history));
			}
		} else {

			if (realtime != null) {
				realtime.setEvents(events);
			}

			if (history != null) {
				history.setEvents(events);
				if (preloadHistory) {
					history.reinitHistory();
				}
			}
		}
	}

	private EventLogModel createModel(boolean showContextField, boolean showEventField, boolean showLevelField, boolean showDataField, boolean showAckField, boolean showEnrichmentsField) {
		EventLogModel model = new EventLogModel();
		model.setShowContexts(showContextField);
		model.setShowNames(showEventField);
		model.setShowLevels(showLevelField);
		model.setShowData(showDataField);
		model.setShowAcknowledgements(showAckField);
		model.setShowEnrichments(showEnrichmentsField);
		return model;
	}

	public ClientImportExportHelper getImportExportHelper() {
		if (importExportHelper == null) {
			// Created lazily on first use and then reused, parented to the main frame and using
			// the same settings and context manager sources as the getters.
			importExportHelper = new ClientImportExportHelper(ComponentHelper.getMainFrame().getFrame(), getUserSettings(), getContextManager());
		}
		return importExportHelper;
	}

	@Override
	public void shutdown() {
		try {
			// Stopping the executor first means addTask silently drops any later reload requests,
			// including those from the filters listener.
			executor.shutdownNow();

			if (realtime != null) {
				realtime.disableFilter();
			}
			if (history != null) {
				history.disableFilter();
			}
		} catch (Exception ex) {
			Log.EVENTLOG.warn("Error shutting down event log", ex);
		}
	}

	public EntityList getEvents() {
		return events;
	}

	public String getFilterContext() {
		return filterContext;
	}

	public ContextEventListener getFiltersChangeListener() {
		return filtersChangeListener;
	}

	public RemoteConnector getConnector() {
		return connector;
	}

	public ContextManager getContextManager() {
		// An explicit context manager wins, then the connector's; with neither the result is null.
		return contextManager != null ? contextManager : connector != null ? connector.getContextManager() : null;
	}

	public UserSettings getUserSettings() {
		// With neither explicit settings nor a connector, a fresh UserSettings is created once and
		// cached; with a connector and no explicit settings, the connector's settings are returned
		// on each call.
		if (userSettings == null && connector == null) {
			userSettings = new UserSettings();
		}
		return userSettings != null ? userSettings : connector.getSettings();
	}

	public CallerController getCallerController() {
		return callerController;
	}

	public Integer getCustomListenerCode() {
		return customListenerCode;
	}

	public EventLogSection getRealtime() {
		return realtime;
	}

	public EventLogSection getHistory() {
		return history;
	}

	public boolean isIgnoreListenerCode() {
		return ignoreListenerCode;
	}

	public void setIgnoreListenerCode(boolean ignoreListenerCode) {
		this.ignoreListenerCode = ignoreListenerCode;
	}

	public boolean isPreloadHistory() {
		return preloadHistory;
	}

	@Override
	public EventLogFrameData readFrameData() {
		// Index 0 holds the realtime columns and index 1 the history columns, or null for a hidden
		// section; writeFrameData reads the same indices. The divider location is saved even when
		// the split pane is not in use.
		@SuppressWarnings("unchecked")
		Map<String, Map<Integer, Integer>>[] columnsWidth = new Map[] { realtime != null ? realtime.getColumns() : null, history != null ? history.getColumns() : null };

		EventLogFrameData data = new EventLogFrameData(columnsWidth);
		data.setDividerLocation(splitPane.getDividerLocation());

		return data;
	}

	@Override
	public void writeFrameData(EventLogFrameData data) {
		if (realtime != null) {
			realtime.setColumns(data.getColumnsWidth()[0]);
		}
		if (history != null) {
			history.setColumns(data.getColumnsWidth()[1]);
		}

		// The divider is restored only when a saved location is present.
		if (data.getDividerLocation() != null) {
			splitPane.setDividerLocation(data.getDividerLocation().intValue());
		}
	}

	void addTask(Runnable task) {
		// Tasks submitted after shutdown are ignored instead of being rejected by the executor.
		if (executor.isTerminated() || executor.isShutdown()) {
			return;
		}

		executor.submit(task);
	}

	/**
	 * Any event delivered to this listener triggers a full reload of both sections' filters.
	 */
	private class FiltersChangeListener extends DefaultContextEventListener
	{
		@Override
		public void handle(Event ev) {
			addTask(new FiltersLoader(EventLog.this, realtime, history));
		}
	}

	private static final class ExecutorThreadFactory implements ThreadFactory {
		@Override
		public Thread newThread(Runnable r) {
			// Each worker thread is named after the task that created it, which helps identify the
			// thread in logs and dumps.
			return new Thread(r, "EventLogExecutor/" + r.toString());
		}
	}
}
