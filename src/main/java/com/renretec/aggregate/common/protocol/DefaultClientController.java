/*
 * Runs the server side of one client session. run reads one framed command, and processCommand
 * answers it either on the reading thread or in the execution service, while sendCommand
 * serializes every write through one lock. Listeners the client asks for are recorded as
 * registrations, so repeated requests are ignored and shutdown can remove them all.
 * ForwardingEventListener turns accepted events into event commands queued on the asynchronous
 * sender. A flag set by the start message gates all operations, and subclasses hook in through
 * error details, encoding settings, custom listeners, event filtering and caller-data updates.
 */
package com.renretec.aggregate.common.protocol;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang.exception.ExceptionUtils;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.communication.AsyncCommandProcessor;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.CallerData;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.event.ContextEventListener;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.BlockingChannel;
import com.renretec.aggregate.common.util.SyntaxErrorException;

/**
 * Server side of one client connection: reads the client's commands from the channel, carries
 * them out against the context manager on behalf of the client's caller controller and answers
 * each with a reply; events of contexts the client listens to are forwarded to it. Operations are
 * refused until the client has sent the start message. The constructor does no I/O.
 */
public class DefaultClientController<T extends CallerData>
{
	/**
	 * Events the client gets, through the default listener, for every context it asks info about.
	 */
	private static final String[] STANDARD_EVENTS = { "info", "updated", "destroyed" };
	
	private final BlockingChannel dataChannel;
	
	private final ContextManager contextManager;
	
	private final ExecutorService commandExecutionService;
	
	private final AggreGateCommandReader reader;
	
	private final AsyncCommandProcessor eventSender;
	
	private final ForwardingEventListener defaultEventListener;
	
	/**
	 * Every listener added for this client, guarded by synchronizing on the list itself; equality
	 * of registrations is what makes a repeated add a no-op.
	 */
	private final List<ListenerRegistration> listeners = new ArrayList<ListenerRegistration>();
	
	/**
	 * Serializes writes, so replies from executor threads and queued events never interleave their
	 * bytes on the channel.
	 */
	private final Object sendLock = new Object();
	
	/**
	 * Set by the owner after construction and null until then; it is passed as it stands to
	 * context lookups, calls and listeners.
	 */
	private CallerController<T> callerController;
	
	/**
	 * Volatile because the start message sets it on the reading thread, while operations may read
	 * it on executor threads.
	 */
	private volatile boolean started;
	
	/**
	 * Commands other than messages are processed in the execution service (inline when it is null).
	 * At most maxEventQueueLength events wait for sending to the client; further ones are dropped.
	 */
	public DefaultClientController(BlockingChannel dataChannel, ContextManager contextManager, ExecutorService commandExecutionService, int maxEventQueueLength)
	{
		this.dataChannel = dataChannel;
		this.contextManager = contextManager;
		this.commandExecutionService = commandExecutionService;
		this.reader = new AggreGateCommandReader(dataChannel);
		this.eventSender = new AsyncCommandProcessor(this, maxEventQueueLength);
		// One shared listener with no code and no filter, so the standard events of many contexts
		// go out with a null listener code, and adding it again for the same context is caught as
		// a duplicate.
		this.defaultEventListener = new ForwardingEventListener(null, null);
	}
	
	public CallerController<T> getCallerController()
	{
		return callerController;
	}
	
	public void setCallerController(CallerController<T> callerController)
	{
		this.callerController = callerController;
	}
	
	/**
	 * Reads the next command and processes it, replying to the client. Returns false when the
	 * client closed the connection.
	 */
	public boolean run() throws IOException, SyntaxErrorException
	{
		// Blocks until a whole command or end of stream arrives; the reader keeps extra bytes, so
		// consecutive calls return consecutive commands.
		final IncomingAggreGateCommand cmd = reader.readCommand();
		
		if (cmd == null)
		{
			return false;
		}
		
		// Messages are handled at once, so operations sent right after the start message find the
		// session started.
		if (commandExecutionService == null || AggreGateCommandUtils.COMMAND_MESSAGE.equals(cmd.getCommandType()))
		{
			processAndReply(cmd);
		}
		else
		{
			// Operations submitted here may run concurrently and finish out of order, so replies
			// can reach the client in a different order than the commands; the id in each reply
			// ties it to its command.
			commandExecutionService.execute(new Runnable()
			{
				@Override
				public void run()
				{
					processAndReply(cmd);
				}
			});
		}
		
		return true;
	}
	
	private void processAndReply(IncomingAggreGateCommand cmd)
	{
		// processCommand never throws, so every command gets exactly one reply; only a failure to
		// send that reply loses it, and that failure is only logged.
		OutgoingAggreGateCommand reply = processCommand(cmd);
		
		try
		{
			sendCommand(reply);
		}
		catch (IOException ex)
		{
			Log.CLIENTS.debug("Error sending reply to " + this, ex);
		}
	}
	
	public boolean isConnected()
	{
		return dataChannel != null && dataChannel.isOpen();
	}
	
	/**
	 * Writes the command to the client now, then lets the subclass update the caller data.
	 */
	public void sendCommand(OutgoingAggreGateCommand cmd) throws IOException
	{
		synchronized (sendLock)
		{
			// Holding the lock across both steps keeps each caller-data update in step with the
			// command that was actually sent.
			cmd.send(dataChannel);
			
			updateCallerData();
		}
	}
	
	/**
	 * Builds the reply to a command. Errors never escape: a malformed or unknown command gets an
	 * error reply, an operation before the start message a denial.
	 */
	public OutgoingAggreGateCommand processCommand(IncomingAggreGateCommand cmd)
	{
		OutgoingAggreGateCommand ans = new OutgoingAggreGateCommand();
		
		// Taken before the try so that the error reply built in the catch can still quote the
		// command id.
		String id = cmd.getId();
		
		try
		{
			String type = cmd.getCommandType();
			
			if (AggreGateCommandUtils.COMMAND_MESSAGE.equals(type))
			{
				processMessage(id, cmd, ans);
			}
			else if (AggreGateCommandUtils.COMMAND_OPERATION.equals(type))
			{
				if (!started)
				{
					// Answered with a denial rather than an error, because the operation may be
					// well formed and only the session has not started.
					ans.constructReply(id, AggreGateCommandUtils.REPLY_CODE_DENIED);
					ans.addParam(Cres.get().getString("clientNotStarted"));
				}
				else
				{
					processOperation(id, cmd, ans);
				}
			}
			else
			{
				throw new SyntaxErrorException(Cres.get().getString("clientUnknownCommand") + type);
			}
		}
		catch (Exception ex)
		{
			// Syntax errors, context failures and runtime errors all end up here;
			// constructErrorReply picks a denial or an error by exception type.
			constructErrorReply(id, ex, ans);
		}
		
		return ans;
	}
	
	private void processMessage(String id, IncomingAggreGateCommand cmd, OutgoingAggreGateCommand ans) throws SyntaxErrorException
	{
		// Parameter 2 is the message code, after the type (0) and the message id (1).
		String code = cmd.getParameter(2);
		
		if (!AggreGateCommandUtils.MESSAGE_START.equals(code))
		{
			throw new SyntaxErrorException(Cres.get().getString("clientUnknownCommand") + code);
		}
		
		// Repeating the start message is allowed and just answers OK again.
		started = true;
		
		Log.CLIENTS.debug("Communication started by " + this);
		
		ans.constructReply(id, AggreGateCommandUtils.REPLY_CODE_OK);
	}
	
	private void processOperation(String id, IncomingAggreGateCommand cmd, OutgoingAggreGateCommand ans) throws SyntaxErrorException, ContextException
	{
		String code = cmd.getParameter(2);
		// Parameters follow the layout type, id, operation code, context path, then the
		// operation's arguments from index 4 on.
		String contextPath = cmd.getParameter(3);
		
		if (contextPath == null)
		{
			throw new SyntaxErrorException(Cres.get().getString("clientUnknownCommand") + code);
		}
		
		// Listener operations are handled before the context lookup, because a mask path names no
		// single context and removal needs no lookup at all.
		if (AggreGateCommandUtils.OPERATION_ADD_EVENT_LISTENER.equals(code))
		{
			processOperationAddEventListener(id, contextPath, cmd.getParameter(4), parseListenerCode(cmd.getParameter(5)), cmd.getParameter(6), ans);
			return;
		}
		
		if (AggreGateCommandUtils.OPERATION_REMOVE_EVENT_LISTENER.equals(code))
		{
			processOperationRemoveEventListener(id, contextPath, cmd.getParameter(4), parseListenerCode(cmd.getParameter(5)), ans);
			return;
		}
		
		Context con = getContext(contextPath);
		
		if (AggreGateCommandUtils.OPERATION_GET_VARIABLE.equals(code))
		{
			processOperationGetVar(id, con, cmd.getParameter(4), ans);
		}
		else if (AggreGateCommandUtils.OPERATION_SET_VARIABLE.equals(code))
		{
			processOperationSetVar(id, con, cmd.getParameter(4), cmd.getParameter(5), ans);
		}
		else if (AggreGateCommandUtils.OPERATION_CALL_FUNCTION.equals(code))
		{
			processOperationCallFunction(id, con, cmd.getParameter(4), cmd.getParameter(5), ans);
		}
		else if (AggreGateCommandUtils.OPERATION_GET_CONTEXT_INFO.equals(code))
		{
			processOperationGetContextInfo(id, con, ans);
		}
		else
		{
			throw new SyntaxErrorException(Cres.get().getString("clientUnknownCommand") + code);
		}
	}
	
	private static Integer parseListenerCode(String code) throws SyntaxErrorException
	{
		try
		{
			// A missing code becomes null; "12" gives 12, while "x" gives a syntax error that ends
			// in an error reply.
			return code != null ? Integer.valueOf(code) : null;
		}
		catch (NumberFormatException ex)
		{
			throw new SyntaxErrorException(ex);
		}
	}
	
	/**
	 * The context at the path as the client's caller sees it.
	 */
	private Context getContext(String path) throws ContextException
	{
		// The lookup goes through the client's caller controller, and a null result becomes a
		// ContextException, which constructErrorReply answers with a denial.
		Context con = contextManager.get(path, getCallerController());
		
		if (con == null)
		{
			throw new ContextException(Cres.get().getString("conNotAvail") + path);
		}
		
		return con;
	}
	
	/**
	 * Replies with the variable value, encoded.
	 */
	public void processOperationGetVar(String id, Context con, String variable, OutgoingAggreGateCommand ans)
	{
		try
		{
			// Errors are caught here as well as in processCommand, so a subclass calling this
			// public method directly still gets a reply built instead of an exception.
			DataTable value = con.getVariable(variable, getCallerController());
			
			ans.constructReply(id, AggreGateCommandUtils.REPLY_CODE_OK);
			// encode maps a null value to null, which goes out as a null parameter.
			ans.addParam(encode(value));
		}
		catch (Exception ex)
		{
			constructErrorReply(id, ex, ans);
		}
	}
	
	private void processOperationSetVar(String id, Context con, String variable, String encodedValue, OutgoingAggreGateCommand ans)
	{
		try
		{
			// The value is decoded with its full format before the call; a failing decode is
			// caught below like any other failure.
			con.setVariable(variable, getCallerController(), decode(encodedValue));
			
			ans.constructReply(id, AggreGateCommandUtils.REPLY_CODE_OK);
		}
		catch (Exception ex)
		{
			constructErrorReply(id, ex, ans);
		}
	}
	
	/**
	 * Calls the function with the decoded input and replies with its output, encoded. Logging in
	 * is the call of the root context's "login" function.
	 */
	public void processOperationCallFunction(String id, Context con, String function, String encodedInput, OutgoingAggreGateCommand ans)
	{
		try
		{
			// A null input string reaches the function as a null table.
			DataTable output = con.callFunction(function, getCallerController(), decode(encodedInput));
			
			ans.constructReply(id, AggreGateCommandUtils.REPLY_CODE_OK);
			ans.addParam(encode(output));
		}
		catch (Exception ex)
		{
			constructErrorReply(id, ex, ans);
		}
	}
	
	/**
	 * Replies with the description, type and icon of the context, and makes the client receive its
	 * standard events and those the subclass adds.
	 */
	private void processOperationGetContextInfo(String id, Context con, OutgoingAggreGateCommand ans)
	{
		try
		{
			// A false return from addNormalListener, meaning the context has no such event, is
			// ignored, so info still succeeds for contexts lacking some standard events.
			for (String event : STANDARD_EVENTS)
			{
				addNormalListener(con.getPath(), event, getDefaultEventListener());
			}
			
			// Runs before the reply is built, so an exception from a custom listener turns the
			// whole answer into an error reply, while the standard listeners stay added.
			addCustomListeners(con);
			
			ans.constructReply(id, AggreGateCommandUtils.REPLY_CODE_OK);
			ans.addParam(con.getDescription());
			ans.addParam(con.getType());
			ans.addParam(con.getIconId());
		}
		catch (Exception ex)
		{
			constructErrorReply(id, ex, ans);
		}
	}
	
	/**
	 * Makes the client receive the event of the context (or of every context matching a mask)
	 * through a forwarding listener with the given code, filtered by the expression if one is
	 * given. Adding a listener with the same code again has no effect.
	 */
	public void processOperationAddEventListener(String id, String context, String event, Integer listenerCode, String filter, OutgoingAggreGateCommand ans)
	{
		try
		{
			// Each request builds a new listener, but equality by controller and code makes it
			// match one added earlier with the same code, whatever that one's filter was.
			ForwardingEventListener listener = new ForwardingEventListener(listenerCode, filter != null ? new Expression(filter) : null);
			
			// A mask is registered with the context manager without checking that the event
			// exists; a plain path is checked against the caller's view first.
			if (ContextUtils.isMask(context))
			{
				addMaskListener(context, event, listener);
			}
			else
			{
				Context con = getContext(context);
				
				// The event definition is looked up as the client's caller, while
				// addNormalListener then attaches the listener to the context looked up without a
				// caller.
				if (con.getEventDefinition(event, getCallerController()) == null)
				{
					throw new ContextException(Cres.get().getString("conEvtNotAvail") + event);
				}
				
				addNormalListener(context, event, listener);
			}
			
			ans.constructReply(id, AggreGateCommandUtils.REPLY_CODE_OK);
		}
		catch (Exception ex)
		{
			constructErrorReply(id, ex, ans);
		}
	}
	
	private void processOperationRemoveEventListener(String id, String context, String event, Integer listenerCode, OutgoingAggreGateCommand ans)
	{
		try
		{
			// A fresh listener with the same code equals the registered one, and that equality is
			// how the registration is found, so no filter is needed. A combination that was never
			// added removes nothing and still gets an OK reply.
			removeListener(context, event, new ForwardingEventListener(listenerCode, null));
			
			ans.constructReply(id, AggreGateCommandUtils.REPLY_CODE_OK);
		}
		catch (Exception ex)
		{
			constructErrorReply(id, ex, ans);
		}
	}
	
	/**
	 * Denial for errors reported by contexts, error for the rest; both carry the message and the
	 * details.
	 */
	private void constructErrorReply(String id, Exception ex, OutgoingAggreGateCommand ans)
	{
		Log.CLIENTS.debug("Error processing command of " + this, ex);
		
		// For example, an unavailable context (ContextException) gives "D", while a
		// NullPointerException gives "E".
		ans.constructReply(id, ex instanceof ContextException ? AggreGateCommandUtils.REPLY_CODE_DENIED : AggreGateCommandUtils.REPLY_CODE_ERROR);
		// An exception without a message falls back to toString, so at least the class name is
		// sent.
		ans.addParam(ex.getMessage() != null ? ex.getMessage() : ex.toString());
		ans.addParam(getErrorDetails(ex));
	}
	
	/**
	 * Details text of an error reply: the stack trace.
	 */
	protected String getErrorDetails(Exception error)
	{
		return ExceptionUtils.getStackTrace(error);
	}
	
	/**
	 * Settings for tables sent to or read from the client: invisible separators. Subclasses attach a
	 * format cache when it is asked for.
	 */
	protected ClassicEncodingSettings createClassicEncodingSettings(boolean useFormatCache)
	{
		// The flag is ignored here; values, function outputs and events ask for the cache, while
		// tables decoded from the client do not.
		return new ClassicEncodingSettings(false);
	}
	
	private String encode(DataTable table)
	{
		return table != null ? table.encode(createClassicEncodingSettings(true)) : null;
	}
	
	/**
	 * Tables from the client carry their full format.
	 */
	private DataTable decode(String encoded) throws Exception
	{
		return encoded != null ? new DataTable(encoded, createClassicEncodingSettings(false)) : null;
	}
	
	/**
	 * The listener that forwards events to the client without a listener code or filter.
	 */
	protected ContextEventListener getDefaultEventListener()
	{
		return defaultEventListener;
	}
	
	/**
	 * Adds the listener to the event of the context at the path (as the system sees it), once;
	 * shutdown removes it. Returns false if there is no such context or event.
	 */
	protected boolean addNormalListener(String context, String event, ContextEventListener listener)
	{
		synchronized (listeners)
		{
			ListenerRegistration reg = new ListenerRegistration(context, event, listener, false);
			
			// Checked before the context lookup, so a repeated request neither adds a second
			// listener nor fails if the context has since gone; it reports success.
			if (listeners.contains(reg))
			{
				return true;
			}
			
			Context con = contextManager.get(context);
			
			// A refused add is not recorded, so shutdown never tries to remove it.
			if (con == null || !con.addEventListener(event, listener))
			{
				return false;
			}
			
			listeners.add(reg);
			
			return true;
		}
	}
	
	private void addMaskListener(String mask, String event, ContextEventListener listener)
	{
		synchronized (listeners)
		{
			ListenerRegistration reg = new ListenerRegistration(mask, event, listener, true);
			
			if (!listeners.contains(reg))
			{
				// The registration is recorded only after the manager accepted the mask listener,
				// so an exception here leaves nothing recorded.
				contextManager.addMaskEventListener(mask, event, listener);
				listeners.add(reg);
			}
		}
	}
	
	private void removeListener(String context, String event, ContextEventListener listener)
	{
		synchronized (listeners)
		{
			// The mask flag is not compared, so every registration with this context, event and
			// listener is removed, whether mask or plain; the iterator's remove keeps the loop
			// valid.
			for (Iterator<ListenerRegistration> it = listeners.iterator(); it.hasNext();)
			{
				ListenerRegistration reg = it.next();
				
				if (reg.context.equals(context) && reg.event.equals(event) && reg.listener.equals(listener))
				{
					reg.remove();
					it.remove();
				}
			}
		}
	}
	
	/**
	 * Called after the standard listeners are added for a context the client asked info about.
	 */
	protected void addCustomListeners(Context con)
	{
	}
	
	/**
	 * Called after each command sent to the client.
	 */
	protected void updateCallerData()
	{
	}
	
	/**
	 * Whether a forwarding listener passes the event to the client; all events by default.
	 */
	public boolean controllerShouldHandle(Event ev, ContextEventListener listener) throws EventHandlingException
	{
		// Runs before a listener's filter expression, so a subclass refusal here skips the
		// evaluation.
		return true;
	}
	
	/**
	 * Removes every listener added for the client, drops the events waiting for sending and closes
	 * the channel.
	 */
	public void shutdown()
	{
		// The sender is stopped first, so no queued events go out while the listeners that feed it
		// are being removed.
		eventSender.shutdown();
		
		synchronized (listeners)
		{
			for (ListenerRegistration reg : listeners)
			{
				reg.remove();
			}
			
			listeners.clear();
		}
		
		if (dataChannel != null)
		{
			try
			{
				dataChannel.close();
			}
			catch (IOException ex)
			{
				Log.CLIENTS.debug("Error closing channel of " + this, ex);
			}
		}
	}
	
	@Override
	public String toString()
	{
		return "Client controller (" + getCallerController() + ")";
	}
	
	/**
	 * A listener added on the client's request; it passes the events that the controller and its
	 * filter accept to the client, tagged with its listener code. Listeners of one controller with
	 * the same code are equal.
	 */
	public class ForwardingEventListener implements ContextEventListener<CallerController<T>>
	{
		/**
		 * Null for the default listener; it is sent with each event so the client can tell which
		 * of its listeners matched.
		 */
		private final Integer listenerCode;
		
		private final Expression filter;
		
		public ForwardingEventListener(Integer listenerCode, Expression filter)
		{
			this.listenerCode = listenerCode;
			this.filter = filter;
		}
		
		@Override
		public CallerController<T> getCallerController()
		{
			// Reads the controller's current caller controller on every call, so one set after
			// this listener was created is still used.
			return DefaultClientController.this.getCallerController();
		}
		
		@Override
		public Integer getListenerCode()
		{
			return listenerCode;
		}
		
		@Override
		public boolean shouldHandle(Event event) throws EventHandlingException
		{
			if (!controllerShouldHandle(event, this))
			{
				return false;
			}
			
			if (filter == null)
			{
				return true;
			}
			
			try
			{
				// The filter is evaluated against the event's context as the client's caller sees
				// it, with the event's data; any failure becomes an EventHandlingException.
				Context con = contextManager.get(event.getContext(), getCallerController());
				
				return new Evaluator(contextManager, con, event.getData(), getCallerController()).evaluateToBoolean(filter);
			}
			catch (Exception ex)
			{
				throw new EventHandlingException(ex.getMessage(), ex);
			}
		}
		
		/**
		 * Queues the event for sending; events are dropped while the client is not connected.
		 */
		@Override
		public void handle(Event event) throws EventHandlingException
		{
			// Checked here so that events for a closed channel are neither encoded nor queued.
			if (!isConnected())
			{
				return;
			}
			
			OutgoingAggreGateCommand cmd = new OutgoingAggreGateCommand();
			
			cmd.constructEvent(event.getContext(), event.getName(), event.getLevel(), encode(event.getData()), event.getId(), event.getCreationtime(), listenerCode);
			
			// Queued rather than sent, so the thread firing the event does not wait on the
			// client's channel; past the queue limit given to the constructor, events are dropped.
			eventSender.enqueue(cmd);
		}
		
		private DefaultClientController<T> getController()
		{
			return DefaultClientController.this;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			if (!(obj instanceof DefaultClientController.ForwardingEventListener))
			{
				return false;
			}
			
			DefaultClientController<?>.ForwardingEventListener other = (DefaultClientController<?>.ForwardingEventListener) obj;
			
			// The filter is left out of equality: listeners match on the same controller and the
			// same code, with null equal to null. Listeners of two controllers never match, even
			// with equal codes.
			return other.getController() == getController() && (listenerCode == null ? other.listenerCode == null : listenerCode.equals(other.listenerCode));
		}
		
		@Override
		public int hashCode()
		{
			// Consistent with equals: the identity hash of the controller combined with the code,
			// with the filter ignored.
			return System.identityHashCode(getController()) * 31 + (listenerCode != null ? listenerCode.hashCode() : 0);
		}
		
		@Override
		public String toString()
		{
			return "Forwarding listener " + listenerCode + " of " + getController();
		}
	}
	
	/**
	 * A listener added for the client: to one context, or to every context matching a mask.
	 */
	private class ListenerRegistration
	{
		private final String context;
		
		private final String event;
		
		private final ContextEventListener listener;
		
		/**
		 * Chooses how remove detaches the listener: through the manager for masks, from the single
		 * context otherwise.
		 */
		private final boolean mask;
		
		ListenerRegistration(String context, String event, ContextEventListener listener, boolean mask)
		{
			this.context = context;
			this.event = event;
			this.listener = listener;
			this.mask = mask;
		}
		
		void remove()
		{
			if (mask)
			{
				contextManager.removeMaskEventListener(context, event, listener);
			}
			else
			{
				// A context no longer found by the manager is skipped.
				Context con = contextManager.get(context);
				
				if (con != null)
				{
					con.removeEventListener(event, listener);
				}
			}
		}
		
		@Override
		public boolean equals(Object obj)
		{
			if (!(obj instanceof DefaultClientController.ListenerRegistration))
			{
				return false;
			}
			
			DefaultClientController<?>.ListenerRegistration other = (DefaultClientController<?>.ListenerRegistration) obj;
			
			// The mask flag takes part in equality, so the same path, event and listener added
			// once as a mask and once as a plain context count as two registrations.
			return mask == other.mask && context.equals(other.context) && event.equals(other.event) && listener.equals(other.listener);
		}
		
		@Override
		public int hashCode()
		{
			// Leaves out the mask flag; equal registrations still hash alike, which is all hashing
			// requires.
			return (context.hashCode() * 31 + event.hashCode()) * 31 + listener.hashCode();
		}
	}
}
