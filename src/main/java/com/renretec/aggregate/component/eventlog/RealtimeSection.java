/*
 * Shows events live by adding one RealtimeListener to each (mask, event) pair of the section's
 * event list and recording every pair in subscriptions. startEvents expands "*" entries into the
 * event names the matching contexts define at that moment, so events defined later are not heard
 * until startEvents runs again. stopEvents removes exactly the recorded pairs and empties the
 * list. Both are synchronized on the section, so a start and a stop cannot interleave over
 * subscriptions. The listener checks each event against the section's filter and adds the passing
 * ones to the model on the event thread.
 */
package com.renretec.aggregate.component.eventlog;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.event.EventUtils;
import com.renretec.aggregate.common.event.EventsFilter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Section showing events as they are fired, newest on top. It listens, through the log's context
 * manager and on behalf of the log's caller, to every event of its event list ("*" stands for
 * each event the matching contexts define now) and shows those its filter passes.
 */
public class RealtimeSection extends EventLogSection {
	private static final String ANY_EVENT = "*";

	/**
	 * One listener instance serves every subscription, which is what lets stopEvents remove it
	 * pair by pair.
	 */
	private final RealtimeListener listener;

	// (context mask, event name) pairs the listener is added to.
	private final List<String[]> subscriptions = new ArrayList<String[]>();

	public RealtimeSection(EventLog eventLog, EventLogModel model) {
		super(eventLog, model, Cres.get().getString("wCurrentEvents"));

		listener = new RealtimeListener(eventLog.getCallerController());

		addButton(Cres.get().getString("elClear"), new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				getModel().clear();
			}
		});
		addExportButton();
	}

	@Override
	protected synchronized void startEvents() {
		ContextManager cm = eventLog.getContextManager();
		EntityList events = getEventList();
		// Without a context manager or an event list nothing is subscribed and subscriptions stays
		// as it was.
		if (cm == null || events == null) {
			return;
		}

		for (EntityReference ref : events) {
			if (ANY_EVENT.equals(ref.getEntity())) {
				// A "*" entry gives one subscription per event definition the caller sees in the
				// matching contexts; e.g. a mask whose contexts define "alert" and "info" gives
				// two pairs.
				for (EventDefinition ed : EventUtils.getEventDefinitions(cm, ref.getContext(), ANY_EVENT, eventLog.getCallerController())) {
					subscribe(cm, ref.getContext(), ed.getName());
				}
			} else {
				subscribe(cm, ref.getContext(), ref.getEntity());
			}
		}
	}

	@Override
	protected synchronized void stopEvents() {
		ContextManager cm = eventLog.getContextManager();
		for (String[] subscription : subscriptions) {
			cm.removeMaskEventListener(subscription[0], subscription[1], listener);
		}
		// Emptied after removal, so the next stopEvents removes only pairs added by a later
		// startEvents.
		subscriptions.clear();
	}

	/**
	 * Every add is recorded here, so stopEvents can undo exactly what startEvents added.
	 */
	private void subscribe(ContextManager cm, String mask, String event) {
		cm.addMaskEventListener(mask, event, listener);
		subscriptions.add(new String[] { mask, event });
	}

	/**
	 * Receives the events on behalf of the log's caller, with the log's listener code unless the
	 * log ignores it, and puts those its filter passes at the top of the table.
	 */
	private class RealtimeListener extends DefaultContextEventListener<CallerController> {
		RealtimeListener(CallerController callerController) {
			super(callerController);
		}

		@Override
		public Integer getListenerCode() {
			return eventLog.isIgnoreListenerCode() ? null : eventLog.getCustomListenerCode();
		}

		@Override
		public boolean shouldHandle(Event event) {
			EventsFilter filter = getEventsFilter();
			// Passes true as the last argument, where the history section passes false; with no
			// filter set, every event is handled.
			return filter == null || filter.pass(event, getCallerController(), eventLog.getContextManager(), true);
		}

		@Override
		public void handle(final Event event) {
			// The description is built on the thread delivering the event; only the model update
			// is moved to the event thread.
			final String description = describe(event);
			onEventThread(new Runnable() {
				@Override
				public void run() {
					getModel().addEvent(event, description);
				}
			});
		}
	}
}
