/*
 * Background thread that turns log4j logging events into the "log" event of the "administration"
 * context. Producers call postEvent, which only queues the event. run takes events one at a time,
 * looks up the context manager, the administration context and its "log" event definition, then
 * builds a one-row data table and fires it. If any of those three lookups gives null, the loop
 * ends and queued events are not delivered. The thread must be started before posted events are
 * processed.
 */
package com.renretec.linkserver.event;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.util.Log4jLevelHelper;
import com.renretec.linkserver.Server;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.spi.LoggingEvent;

public class LogEventsManager extends Thread {
	
	private final BlockingQueue<LoggingEvent> eventQueue = new LinkedBlockingQueue<LoggingEvent>();
	
	public LogEventsManager() {
		setName("LogEventsManager");
	}
	
	public void postEvent(LoggingEvent event) {
		// The queue is an unbounded LinkedBlockingQueue, so offer does not block the logging
		// thread.
		eventQueue.offer(event);
	}
	
	@Override
	public void run() {
		while (!isInterrupted()) {
			LoggingEvent event = null;
			try {
				event = eventQueue.take();
			} catch (InterruptedException ex) {
				// take clears the interrupt flag when it throws, so setting it again lets the loop
				// condition see it and end the thread.
				currentThread().interrupt();
				continue;
			}
			
			try {
				
				ContextManager cm = Server.getContextManager();
				
				if (cm == null) {
					break;
				}
				
				Context ac = cm.get("administration", Server.getCallerController());
				
				if (ac == null) {
					break;
				}
				
				EventDefinition ed = ac.getEventDefinition("log");
				
				if (ed != null) {
					String cause = null;
					if (event.getThrowableInformation() != null) {
						Throwable t = event.getThrowableInformation().getThrowable();
						int i = 0;
						StringBuffer buf = new StringBuffer();
						
						// Join the whole cause chain into one line
						while (t != null) {
							
							// The separator goes only between entries, so an exception with one
							// cause gives "first.toString(): cause.toString()".
							if (i > 0) {
								buf.append(": ");
							}
							
							buf.append(t.toString());
							t = t.getCause();
							i++;
						}
						cause = buf.toString();
					}
					
					// Values are positional and must follow the field order of the log event
					// definition's format: logger, level, message, cause (null when nothing was
					// thrown), thread and location.
					DataTable data = new DataTable(ed.getFormat(), new Object[] { event.getLoggerName(), event.getLevel().toString(), event.getMessage().toString(), cause, event.getThreadName(), event.getLocationInformation().fullInfo });
					Integer level = Log4jLevelHelper.getAggreGateLevelByLog4jLevel(event.getLevel().toInt());
					
					// A log4j level that the helper cannot map is fired at level 5.
					if (level == null)
						level = 5;
					
					ac.fireEvent(ed.getName(), level.intValue(), data);
				} else {
					break;
				}
			} catch (Exception ex) {
				// A failure on one event is logged at debug level, and the loop goes on to the
				// next event.
				Log.CORE.debug("Error in log event manager", ex);
			}
		}
	}
}
