/*
 * Stores and loads events through Hibernate, spreading them over several tables, each described by
 * an EventStorage tied to a context path, an event name, or both. Events without a matching
 * storage go to the default table ag_events. Writing resolves a storage with getStorage, turns
 * each Event into a PersistentEvent, evaluates persistence bindings into extra key columns and
 * saves the batch. Reading groups the requested references by storage in buildStorageMap, runs one
 * criteria query per table, then rebuilds Event objects and drops those the caller may not see or
 * the filter rejects. createEventMapping builds the runtime Hibernate mapping for a storage table;
 * the shared storages list is guarded by synchronized on only some methods.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.data.PersistentEvent;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.event.EventUtils;
import com.renretec.aggregate.common.event.EventsFilter;
import com.renretec.aggregate.common.event.PersistenceBinding;
import com.renretec.aggregate.common.expression.DefaultReferenceResolver;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.util.Pair;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.UniqueNameMaker;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.event.EventTuplizer;
import com.renretec.linkserver.util.ServerUtils;

import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Level;
import org.hibernate.EntityMode;
import org.hibernate.cfg.Mappings;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.PrimaryKey;
import org.hibernate.mapping.RootClass;
import org.hibernate.mapping.SimpleValue;
import org.hibernate.mapping.Table;
import org.hibernate.persister.entity.SingleTableEntityPersister;

/**
 * Relies on helpers inherited from HibernateDao (save, saveOrUpdate, getObject,
 * executeHqlUpdateQuery, executeCriteriaSelectQuery), always passing a storage table name as the
 * entity name, because createEventMapping registers each table as its own entity.
 */
public class EventDao extends HibernateDao {

  /**
   * Table of the default storage; getStorage falls back to it whenever no storage in the list
   * matches a context and event.
   */
  public static final String MAIN_TABLE_NAME = "ag_events";

  /**
   * These are Hibernate property names used in criteria, not the ag_-prefixed column names that
   * createEventMapping maps them to.
   */
  public static final String EVENT_FIELD_CONTEXT = "context";
  public static final String EVENT_FIELD_NAME = "name";
  public static final String EVENT_FIELD_CREATIONTIME = "creationtime";

  /**
   * Property key under which the storage list is kept as a DataTable through the property DAO.
   */
  static final EntityReference EVENT_STORAGES_PROPERTY_KEY = new EntityReference("config", "eventStorages");

  /**
   * Row-count limits that pick the log level in getEvents: above 100000 rows WARN, above 1000
   * INFO, otherwise DEBUG; 5000 loaded events are logged at INFO.
   */
  private static final int VERY_HIGH_NUMBER_THRESHOLD = 100000;
  private static final int HIGH_NUMBER_THRESHOLD = 1000;

  /**
   * Null context and event, and never in storages, so list scans skip it and callers such as
   * removeExpiredEvents, deleteEvents and moveEvents handle it separately.
   */
  private final EventStorage defaultStorage = new EventStorage(MAIN_TABLE_NAME, null, null);
  /**
   * Order matters: getStorage returns the first match, and new storages are appended at the end.
   */
  private final List<EventStorage> storages = new LinkedList<EventStorage>();

  public EventDao(DaoFactory factory) {
    super(factory);
  }

  /**
   * Finds the storage that already serves this context path and event name, or the shared one with
   * a null context when context is null. A found storage is returned only if its bindings changed
   * and were replaced; null means it exists unchanged. With no match a new storage is created and
   * appended. prepareDedicatedStorage uses the null result to skip re-registering the mapping.
   */
  public EventStorage createStorage(Context context, EventDefinition def) {
    // A non-null context asks for a table dedicated to this context and event.
    if (context != null) {
      for (EventStorage es : storages) {
        if (Util.equals(es.getContext(), context.getPath()) && Util.equals(es.getEvent(), def.getName())) {
          if (updateStorage(es, context, def)) { // Updating storage for concrete event or context or both
            Log.DATABASE.info("Updated event storage: " + es);
            return es;
          } else {
            return null;
          }
        }
      }

      // Storage not found so create it
      return createNewStorage(context, def);
    } else {
      // Context is null so it should be the storage shared between different contexts
      for (EventStorage es : storages) {
        // Only shared storages count here, so a dedicated per-context storage for the same event
        // name is never reused as the shared one.
        if (es.getContext() == null && es.getEvent() != null && Util.equals(es.getEvent(), def.getName())) {
          if (updateStorage(es, context, def)) { // Updating parameters of this particular storage
            Log.DATABASE.info("Updated event storage: " + es);
            return es;
          } else {
            return null;
          }
        }
      }
      return createNewStorage(null, def);
    }
  }

  /**
   * Only the binding list is compared; the context argument plays no part. Returning true tells
   * the caller the table needs a new mapping with the new key columns.
   */
  private boolean updateStorage(EventStorage es, Context context, EventDefinition def) {
    if (!Util.equals(es.getBindings(), def.getPersistenceOptions().getPersistenceBindings())) {
      es.setBindings(def.getPersistenceOptions().getPersistenceBindings());
      return true;
    }
    return false;
  }

  private EventStorage createNewStorage(Context context, EventDefinition def) {
    // UniqueStorageNameMaker checks candidate table names against the current storages.
    EventStorage storage = new EventStorage(context, def, new UniqueStorageNameMaker());
    storages.add(storage);
    return storage;
  }

  /**
   * Lookup in two passes so a dedicated storage wins over a shared one: for context "c1" and event
   * "e1", a storage ("c1","e1") is preferred over (null,"e1"), and with neither present the
   * default storage is returned. A storage with a null event matches only when event is null too.
   */
  public synchronized EventStorage getStorage(String context, String event) {
    for (EventStorage es : storages) {
      if (Util.equals(es.getContext(), context) && Util.equals(es.getEvent(), event)) {
        return es;
      }
    }

    for (EventStorage es : storages) {
      if (es.getContext() == null && Util.equals(es.getEvent(), event)) {
        return es;
      }
    }

    return defaultStorage;
  }

  public EventStorage getDefaultStorage() {
    return defaultStorage;
  }

  /**
   * Returns the live list, not a copy; UniqueStorageNameMaker and other callers iterate it
   * directly.
   */
  public List<EventStorage> getStorages() {
    return storages;
  }

  /**
   * Only listed storages are checked, so the default table name ag_events is not reported.
   */
  public synchronized boolean storageExists(String table) {
    for (EventStorage es : storages) {
      if (Util.equals(es.getTable(), table)) {
        return true;
      }
    }

    return false;
  }

  public synchronized void addStorage(EventStorage storage) {
    storages.add(storage);
  }

  public synchronized void removeStorage(EventStorage storage) {
    storages.remove(storage);
  }

  /**
   * Drops the schema of every storage bound to this context path and removes it from the list;
   * shared storages with a null context are left alone. The saved storage list is rewritten only
   * if at least one storage was removed.
   */
  public synchronized void removeStorages(String context) throws DaoException, ContextException {
    boolean haveChanges = false;

    Iterator<EventStorage> iterator = storages.iterator();

    while (iterator.hasNext()) {
      EventStorage es = iterator.next();

      if (es.getContext() != null && Util.equals(es.getContext(), context)) {
        // The mapping is rebuilt from the storage so SchemaHelper knows which table and columns to
        // drop.
        PersistentClass pc = createEventMapping(Server.getDaoFactory().getConfiguration().createMappings(), es);

        SchemaHelper.removeSchema(Server.getDaoFactory().createDialect(), Server.getDaoFactory().getConnectionProvider(), Server.getDaoFactory().getConfiguration(), pc);

        // Removing through the iterator keeps the loop valid while the list shrinks.
        iterator.remove();

        haveChanges = true;
      }
    }

    if (haveChanges) {
      ServerUtils.saveEventStorages();
    }
  }

  public void postEvent(EventDefinition ed, Event event) throws DaoException {
    // The storage is chosen from the event's own context and name, so each event lands in its
    // dedicated table when one exists.
    postEvents(getStorage(event.getContext(), event.getName()), ed, Collections.singletonList(event));
  }

  /**
   * Every event in the list goes to the one given storage table in a single save call, made only
   * after all bindings were evaluated.
   */
  public void postEvents(EventStorage storage, EventDefinition ed, List<Event> events) throws DaoException {
    List<PersistentEvent> persistentEvents = new LinkedList<PersistentEvent>();

    for (Event event : events) {
      PersistentEvent pe = new PersistentEvent(event, ed);

      // Bindings come from the definition when it is non-null and defines them; otherwise the
      // storage's bindings apply.
      List<PersistenceBinding> bindings = ed != null && ed.getPersistenceOptions().getPersistenceBindings() != null ? ed.getPersistenceOptions().getPersistenceBindings() : storage.getBindings();

      if (bindings != null) {
        processEventBindings(event, pe, bindings);
      }

      persistentEvents.add(pe);
    }

    save(storage.getTable(), persistentEvents);
  }

  /**
   * Each binding's compiled expression is evaluated against the event's data and stored under the
   * binding's name, which createEventMapping maps to column key_<name>. A missing name or
   * expression, or any evaluation error, becomes an IllegalStateException, so one bad binding
   * aborts the whole batch in postEvents before anything is saved.
   */
  private static void processEventBindings(Event originalEvent, PersistentEvent event, List<PersistenceBinding> bindings) {
    if (bindings == null) {
      return;
    }

    Evaluator evaluator = new Evaluator(new DefaultReferenceResolver(originalEvent.getData()));

    for (PersistenceBinding binding : bindings) {
      try {
        String name = binding.getName();

        if (name == null) {
          throw new IllegalStateException("Persistence binding has no name: " + binding);
        }

        Expression expression = binding.getCompiledExpression();

        if (expression == null) {
          throw new IllegalStateException("Persistence binding has no expression: " + binding);
        }

        Object value = evaluator.evaluate(expression);
        event.setKey(name, value);
      } catch (Exception ex) {
        throw new IllegalStateException("Error processing persistence binding '" + binding + "': " + ex.getMessage(), ex);
      }
    }
  }

  /**
   * An empty list returns at once without touching the database. One query runs per storage and
   * the results are concatenated, so maxResults and sorting apply per table: with two storages and
   * maxResults 100, up to 200 events come back, ordered only within each table.
   */
  public List<Event> getEvents(CallerController caller, EntityList eventList, EventsFilter filter, Date fromDate, Date toDate, Integer maxResults, String sortBy, boolean sortAscending, Criterion... additionalCriteria) throws DaoException {
    if (eventList.isEmpty()) {
      return new LinkedList<Event>();
    }

    Map<EventStorage, List<Pair<Set<Context>, Set<EventDefinition>>>> storageMap = buildStorageMap(eventList, caller);

    List<Event> events = new LinkedList<Event>();

    for (Map.Entry<EventStorage, List<Pair<Set<Context>, Set<EventDefinition>>>> entry : storageMap.entrySet()) {
      events.addAll(getEvents(entry.getKey().getTable(), caller, entry.getValue(), filter, fromDate, toDate, maxResults, sortBy, sortAscending, additionalCriteria));
    }

    Level level = events.size() > VERY_HIGH_NUMBER_THRESHOLD ? Level.WARN : events.size() > HIGH_NUMBER_THRESHOLD ? Level.INFO : Level.DEBUG;

    Log.DATABASE.log(level, "Loaded " + events.size() + " events according to list " + eventList + ", filter " + filter + ", date range from " + fromDate + " to " + toDate + ", maximum results " + maxResults + ", additional criteria " + additionalCriteria);

    return events;

  }

  /**
   * Builds the WHERE clause from the (contexts, definitions) pairs for one table. When context and
   * name are persisted, each pair becomes (context in set) AND (name in set) and pairs are ORed.
   * Otherwise exactly one context and one definition are allowed and restore the missing fields
   * after loading.
   */
  private List<Event> getEvents(String table, CallerController caller, List<Pair<Set<Context>, Set<EventDefinition>>> eventList, EventsFilter filter, Date fromDate, Date toDate, Integer maxResults, String sortBy, boolean sortAscending, Criterion... additionalCriteria) throws DaoException {
    DetachedCriteria cr = DetachedCriteria.forEntityName(table);

    Disjunction entities = Restrictions.disjunction();
    boolean found = false;
    Context singleContext = null;
    EventDefinition singleEvent = null;

    List<Context> fullContextList = new LinkedList<Context>();
    List<EventDefinition> fullEventList = new LinkedList<EventDefinition>();

    for (Pair<Set<Context>, Set<EventDefinition>> pair : eventList) {
      for (Context con : pair.getFirst()) {
        fullContextList.add(con);
      }
      for (EventDefinition ed : pair.getSecond()) {
        fullEventList.add(ed);
      }
    }

    // Nothing to query when either side is empty, for example when a mask expands to no contexts.
    if (fullContextList.size() == 0 || fullEventList.size() == 0) {
      return Collections.emptyList(); // Empty query
    }

    boolean persistContext = false;
    boolean persistName = false;

    // Flags are ORed over all definitions, so one definition that persists context makes the whole
    // query use the context column.
    for (EventDefinition def : fullEventList) {
      persistContext |= def.getPersistenceOptions().isPersistContext();
      persistName |= def.getPersistenceOptions().isPersistName();
    }

    // Mixed flags throw: if the combined definitions persist context but not name, or name but not
    // context, no query shape fits.
    if (persistContext != persistName) {
      throw new UnsupportedOperationException(); // Persisting only one of context and name is not supported
    }

    if (persistContext && persistName) {
      // Example: a pair ({c1,c2},{e1}) yields (context = c1 or context = c2) and name = e1.
      for (Pair<Set<Context>, Set<EventDefinition>> pair : eventList) {
        Disjunction contextOr = Restrictions.disjunction();
        for (Context con : pair.getFirst()) {
          if (con.isDistributed()) { // Distributed contexts are not added to the context restriction
            continue;
          }

          contextOr.add(Restrictions.eq(EVENT_FIELD_CONTEXT, con.getPath()));
        }

        Disjunction eventOr = Restrictions.disjunction();

        for (EventDefinition ed : pair.getSecond()) {
          eventOr.add(Restrictions.eq(EVENT_FIELD_NAME, ed.getName()));
        }

        entities.add(Restrictions.and(contextOr, eventOr));
      }
    } else {
      // A table without context and name columns can serve only one context and event, so anything
      // broader throws.
      if (fullContextList.size() > 1 || fullEventList.size() > 1) {
        throw new UnsupportedOperationException(); // Without persisted context and name only a single context and event can be queried
      }

      singleContext = fullContextList.get(0);
      singleEvent = fullEventList.get(0);
    }

    found = true;

    if (!found) {
      return new LinkedList<Event>();
    }

    Criterion resulting = entities;

    // Date bounds are inclusive here (ge and le), while the range delete below uses strict bounds.
    if (fromDate != null) {
      resulting = Restrictions.and(resulting, Restrictions.ge(EVENT_FIELD_CREATIONTIME, fromDate));
    }
    if (toDate != null) {
      resulting = Restrictions.and(resulting, Restrictions.le(EVENT_FIELD_CREATIONTIME, toDate));
    }
    for (int i = 0; i < additionalCriteria.length; i++) {
      resulting = Restrictions.and(resulting, additionalCriteria[i]);
    }

    cr.add(resulting);

    if (sortBy != null) {
      cr.addOrder(sortAscending ? Order.asc(sortBy) : Order.desc(sortBy));
    }

    // Removes duplicate entity instances from the result list.
    cr.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);

    List<PersistentEvent> databaseEvents = executeCriteriaSelectQuery(cr, maxResults);

    if (Log.DATABASE.isDebugEnabled()) {
      Log.DATABASE.debug("Selected " + databaseEvents.size() + " events by criteria: " + cr);
    }

    List<Event> events = new LinkedList<Event>();

    try {
      for (PersistentEvent ev : databaseEvents) {
        // Outside single mode the context is looked up per row from the stored path, using the
        // server's caller controller rather than the requesting caller.
        Context con = singleContext != null ? singleContext : Server.getContextManager().get(ev.getContext(), Server.getCallerController());

        // The definition comes from singleEvent, or from the resolved context by the row's name;
        // it stays null when the context no longer exists.
        EventDefinition ed = singleEvent != null ? singleEvent : con != null ? con.getEventDefinition(ev.getName()) : null;
        Event event;

        try {
          // A null format is accepted only when the row stores its own format; otherwise decoding
          // fails with "Format not defined" and becomes a DaoException.
          event = createFromPersistent(ev, ed != null ? ed.getFormat() : singleEvent != null ? singleEvent.getFormat() : null);
        } catch (Exception ex) {
          throw new DaoException("Error decoding event from persistent event: '" + ev.toString() + "': " + ex.getMessage(), ex);
        }

        // Context and name are null only when their columns are not mapped, which is single mode,
        // so singleContext and singleEvent are set here.
        if (event.getContext() == null) {
          event.setContext(singleContext.getPath());
        }

        if (event.getName() == null) {
          event.setName(singleEvent.getName());
        }

        // An event is kept when it carries no permissions or the checker grants them to the caller
        // for its context, and when there is no filter or the filter passes it.
        if ((event.getPermissions() == null || Server.getPermissionChecker().has(caller, event.getPermissions(), con)) && (filter == null || filter.pass(event, caller, Server.getContextManager(), false))) {
          events.add(event);
        }
      }

      return events;
    } catch (Exception ex) {
      throw new DaoException(ex);
    }
  }

  /**
   * References are grouped by context mask in insertion order. For each mask and event name the
   * mask is expanded to contexts and the name to definitions, and every (context, definition)
   * combination is assigned to its storage. Each storage collects one pair of sets per (mask,
   * event). Example: refs c.*:e1 and c.*:e2 over contexts c1 and c2, all in the default storage,
   * give it pairs ({c1,c2},{e1}) and ({c1,c2},{e2}). The query built from a pair matches every
   * context in it with every definition in it.
   */
  private Map<EventStorage, List<Pair<Set<Context>, Set<EventDefinition>>>> buildStorageMap(EntityList eventList, CallerController caller) {
    Map<EventStorage, List<Pair<Set<Context>, Set<EventDefinition>>>> storageMap = new HashMap<EventStorage, List<Pair<Set<Context>, Set<EventDefinition>>>>();

    Map<String, List<String>> eventMap = new LinkedHashMap<String, List<String>>();
    for (EntityReference ref : eventList) {
      List<String> maskEvents = eventMap.get(ref.getContext());
      if (maskEvents == null) {
        maskEvents = new LinkedList<String>();
        eventMap.put(ref.getContext(), maskEvents);
      }
      maskEvents.add(ref.getEntity());
    }

    for (Map.Entry<String, List<String>> entry : eventMap.entrySet()) {
      for (String event : entry.getValue()) {
        // A fresh local map per event name keeps pairs of different event references apart in the
        // final list.
        Map<EventStorage, Pair<Set<Context>, Set<EventDefinition>>> localMap = new HashMap<EventStorage, Pair<Set<Context>, Set<EventDefinition>>>();

        List<Context> contexts = ContextUtils.expandMaskToContexts(entry.getKey(), Server.getContextManager(), caller);
        List<EventDefinition> events = EventUtils.getEventDefinitions(Server.getContextManager(), entry.getKey(), event, caller);

        for (Context con : contexts) {
          for (EventDefinition ed : events) {
            EventStorage es = getStorage(con.getPath(), ed.getName());

            Pair<Set<Context>, Set<EventDefinition>> pair = localMap.get(es);

            if (pair == null) {
              pair = new Pair<Set<Context>, Set<EventDefinition>>(new LinkedHashSet<Context>(), new LinkedHashSet<EventDefinition>());
              localMap.put(es, pair);
            }

            pair.getFirst().add(con);
            pair.getSecond().add(ed);
          }
        }

        for (Map.Entry<EventStorage, Pair<Set<Context>, Set<EventDefinition>>> localEntry : localMap.entrySet()) {
          List<Pair<Set<Context>, Set<EventDefinition>>> list = storageMap.get(localEntry.getKey());
          if (list == null) {
            list = new LinkedList<Pair<Set<Context>, Set<EventDefinition>>>();
            storageMap.put(localEntry.getKey(), list);
          }

          list.add(localEntry.getValue());
        }
      }
    }

    return storageMap;
  }

  /**
   * Iterates a copy of the list so storages added or removed meanwhile do not disturb the loop.
   * Only storages with an expiration column are cleaned. A failing storage is logged and its error
   * kept, and the last error is rethrown only if no storage succeeded. The default table is always
   * cleaned, and a failure there propagates at once. Returns the total rows deleted.
   */
  public int removeExpiredEvents() throws DaoException {
    DaoException error = null;
    boolean hadSuccessfulCleanups = false;

    int count = 0;

    for (EventStorage es : new LinkedList<EventStorage>(storages)) {
      if (es.isPersistExpirationtime()) {
        try {
          count += removeExpiredEvents(es.getTable());
          hadSuccessfulCleanups = true;
        } catch (DaoException ex) {
          Log.DATABASE.error("Error removing expired events from table '" + es.getTable() + "'", ex);
          error = ex;
        }
      }
    }

    // Default storage

    count += removeExpiredEvents(defaultStorage.getTable());

    if (!hadSuccessfulCleanups && error != null) {
      throw error;
    }

    return count;
  }

  private int removeExpiredEvents(String table) throws DaoException {
    // Rows whose expiration time is null are kept, since a comparison with null is never true in
    // SQL.
    return executeHqlUpdateQuery("delete from " + table + " as event where event.expirationtime < :time", Collections.singletonMap("time", (Object) new Timestamp(System.currentTimeMillis())));
  }

  /**
   * Loads by primary key from the table resolved for this context and event; returns null when no
   * row has that id and decodes the data with the definition's format.
   */
  public Event getEvent(Context context, EventDefinition event, long id) throws DaoException {
    EventStorage es = getStorage(context.getPath(), event.getName());
    PersistentEvent pe = (PersistentEvent) getObject(es.getTable(), new Long(id));
    return pe != null ? createFromPersistent(pe, event.getFormat()) : null;
  }

  public void deleteEvent(String context, String name, long id) throws DaoException {
    EventStorage es = getStorage(context, name);
    executeHqlUpdateQuery("delete from " + es.getTable() + " as event where event.id = :id", Collections.singletonMap("id", (Object) Long.valueOf(id)));
  }

  /**
   * Visits storages bound to this context or shared ones, and clears rows by context only in
   * tables that store a context column. If none of the visited storages has a null event, the
   * default table is cleared as well.
   */
  public synchronized void deleteEvents(String context) throws DaoException {
    boolean foundUniqueStorage = false;

    for (EventStorage es : storages) {
      if (es.getContext() != null && !es.getContext().equals(context)) {
        // Storage is not for this context
        continue;
      }

      if (es.getEvent() == null) {
        // Storage is for all events in this context
        foundUniqueStorage = true;
      }

      if (es.isPersistContext()) {
        // Without a context column the table cannot be filtered by context, so nothing is deleted
        // from it here.
        deleteEvents(es.getTable(), context);
      }
    }

    if (!foundUniqueStorage) {
      deleteEvents(defaultStorage.getTable(), context);
    }
  }

  private void deleteEvents(String table, String context) throws DaoException {
    executeHqlUpdateQuery("delete from " + table + " as event where event.context = :context", Collections.singletonMap("context", (Object) context));
  }

  /**
   * A null name resolves the storage with a null event and leaves the name out of the delete
   * condition.
   */
  public void deleteEvents(String context, String name, Date startDate, Date endDate) throws DaoException {
    EventStorage es = getStorage(context, name);
    deleteEvents(es.getTable(), context, name, startDate, endDate);
  }

  /**
   * The HQL is built step by step, adding conditions only for non-null arguments. Date bounds are
   * strict: a row created exactly at startDate or endDate is not deleted.
   */
  private void deleteEvents(String table, String context, String name, Date startDate, Date endDate) throws DaoException {
    Map<String, Object> parameters = new LinkedHashMap<String, Object>();
    String query = "delete from " + table + " as event where event.context = :context";
    parameters.put("context", context);

    if (name != null) {
      query = query + " and event.name = :name";
      parameters.put("name", name);
    }

    if (startDate != null) {
      query = query + " and event.creationtime > :startDate";
      parameters.put("startDate", startDate);
    }

    if (endDate != null) {
      query = query + " and event.creationtime < :endDate";
      parameters.put("endDate", endDate);
    }

    executeHqlUpdateQuery(query, parameters);
  }

  public void updateEvent(Event event, EventDefinition def) throws DaoException {
    EventStorage es = getStorage(event.getContext(), event.getName());
    // Uses saveOrUpdate so the row with the event's id is overwritten in the resolved table.
    saveOrUpdate(es.getTable(), Collections.singletonList(new PersistentEvent(event, def)));
  }

  /**
   * Picks tables the same way as deleteEvents, rewriting the stored context path from oldContext
   * to newContext; the default table is handled when no visited storage has a null event.
   */
  public synchronized void moveEvents(String oldContext, String newContext) throws DaoException {
    boolean foundUniqueStorage = false;

    for (EventStorage es : storages) {
      if (es.getContext() != null && !es.getContext().equals(oldContext)) {
        // Storage is not for this context
        continue;
      }

      if (es.getEvent() == null) {
        // Storage is for all events in this context
        foundUniqueStorage = true;
      }

      if (es.isPersistContext()) {
        moveEvents(es.getTable(), oldContext, newContext);
      }
    }

    if (!foundUniqueStorage) {
      moveEvents(defaultStorage.getTable(), oldContext, newContext);
    }
  }

  private void moveEvents(String table, String oldContext, String newContext) throws DaoException {
    // Anonymous HashMap with an initializer block, capturing the two context arguments.
    Map<String, Object> parameters = new HashMap<String, Object>() {
      {
        put("oldContext", oldContext);
        put("newContext", newContext);
      }
    };

    // The set and where clauses name the column ag_context created by createEventMapping, not the
    // property name.
    executeHqlUpdateQuery("update " + table + " set ag_context = :newContext where ag_context = :oldContext", parameters);
  }

  /**
   * Registers a Hibernate mapping for each given storage, asking the factory to create or update
   * its schema when the factory requires either, then appends it to the list. Any failure becomes
   * a DaoException, and storages handled before it stay registered and listed.
   */
  @SuppressWarnings("unchecked")
  protected void processEventStorages(List<EventStorage> eventStorages) throws DaoException {
    try {
      Iterator<EventStorage> iterator = eventStorages.iterator();
      while (iterator.hasNext()) {
        EventStorage es = iterator.next();

        // Shows the table being prepared in the startup status.
        Server.setStartupSubStatus(es.getTable());

        PersistentClass pc = createEventMapping(getFactory().getConfiguration().createMappings(), es);

        getFactory().addMapping(pc, getFactory().schemaCreationRequired() || getFactory().schemaUpdateRequired());

        Log.DATABASE.debug("Adding event storage: " + es);

        storages.add(es);
      }
    } catch (Exception ex) {
      throw new DaoException(ex);
    }
  }

  /**
   * Reads the stored storage table and turns each row into an EventStorage bean using
   * EventStorage.FORMAT.
   */
  public List<EventStorage> fetchEventStorages() throws DaoException, ContextException, DataTableException {
    // Fetching raw table contents
    DataTable eventStoragesTable = fetchEventStoragesTable();

    // Deserializing storages using automatic beans deserialization
    return DataTableConversion.beansFromTable(eventStoragesTable, EventStorage.class, EventStorage.FORMAT, true);
  }

  public DataTable fetchEventStoragesTable() throws DaoException, ContextException {
    return getFactory().getPropertyDao().getDataTable(EVENT_STORAGES_PROPERTY_KEY);
  }

  /**
   * Saves only the listed storages; the default storage is never part of the saved table.
   */
  public void saveEventStorages() throws DaoException, DataTableException {
    saveEventStorages(storages);
  }

  public void saveEventStorages(List<EventStorage> eventStorages) throws DaoException, DataTableException {
    getFactory().getPropertyDao().saveDataTable(EVENT_STORAGES_PROPERTY_KEY, DataTableConversion.beansToTable(eventStorages, EventStorage.FORMAT, true));
  }

  /**
   * Builds a Hibernate root class for PersistentEvent whose entity name is the table name, so HQL
   * and criteria queries address each table as its own entity. ag_id and ag_creationtime are
   * always mapped; the other columns depend on the storage flags. Indexes are named after the
   * table plus a suffix, for example events1_cr for creation time.
   */
  public static PersistentClass createEventMapping(Mappings mappings, EventStorage storage) throws DaoException {
    String tableName = storage.getTable();

    Table table = mappings.addTable(null, null, tableName, null, false);

    RootClass pClass = new RootClass();

    pClass.setTable(table);

    // Every storage table maps to the same PersistentEvent class, with EventTuplizer handling how
    // instances are built and read.
    pClass.setClassName(PersistentEvent.class.getCanonicalName());
    pClass.setEntityName(tableName);
    pClass.setJpaEntityName(tableName);
    pClass.setEntityPersisterClass(SingleTableEntityPersister.class);
    pClass.addTuplizer(EntityMode.POJO, EventTuplizer.class.getCanonicalName());

    PropertyMapping id = MappingHelper.createPropertyMapping(mappings, table, "ag_id", "id", "long");
    pClass.setIdentifierProperty(id.getProperty());

    if (storage.isPersistContext()) {
      PropertyMapping context = MappingHelper.createPropertyMapping(mappings, table, "ag_context", EVENT_FIELD_CONTEXT, "string", false, 250); //$NON-NLS-3$
      pClass.addProperty(context.getProperty());
      table.getOrCreateIndex(tableName + "_ct").addColumn(context.getColumn());
    }

    if (storage.isPersistName()) {
      PropertyMapping name = MappingHelper.createPropertyMapping(mappings, table, "ag_name", EVENT_FIELD_NAME, "string", false, 100); //$NON-NLS-3$
      pClass.addProperty(name.getProperty());
      table.getOrCreateIndex(tableName + "_nm").addColumn(name.getColumn());
    }

    PropertyMapping creationtime = MappingHelper.createPropertyMapping(mappings, table, "ag_creationtime", EVENT_FIELD_CREATIONTIME, "timestamp", false, null); //$NON-NLS-3$ //$NON-NLS-4$
    pClass.addProperty(creationtime.getProperty());
    table.getOrCreateIndex(tableName + "_cr").addColumn(creationtime.getColumn());

    if (storage.isPersistExpirationtime()) {
      PropertyMapping expirationtime = MappingHelper.createPropertyMapping(mappings, table, "ag_expirationtime", "expirationtime", "timestamp", true, null); //$NON-NLS-3$ //$NON-NLS-4$
      pClass.addProperty(expirationtime.getProperty());
      table.getOrCreateIndex(tableName + "_ex").addColumn(expirationtime.getColumn());
    }

    if (storage.isPersistLevel()) {
      PropertyMapping level = MappingHelper.createPropertyMapping(mappings, table, "ag_level", "level", "integer", true); //$NON-NLS-3$ //$NON-NLS-4$
      pClass.addProperty(level.getProperty());
      table.getOrCreateIndex(tableName + "_lv").addColumn(level.getColumn());
    }

    if (storage.isPersistPermissions()) {
      PropertyMapping permissions = MappingHelper.createPropertyMapping(mappings, table, "ag_permissions", "permissions", "string", true, 350); //$NON-NLS-3$
      pClass.addProperty(permissions.getProperty());
    }

    if (storage.isPersistCount()) {
      PropertyMapping count = MappingHelper.createPropertyMapping(mappings, table, "ag_count", "count", "integer", true); //$NON-NLS-3$ //$NON-NLS-4$
      pClass.addProperty(count.getProperty());
    }

    if (storage.isPersistAcknowledgements()) {
      PropertyMapping ack = MappingHelper.createPropertyMapping(mappings, table, "ag_ack", "ack", "materialized_blob", true, 100000); //$NON-NLS-3$
      pClass.addProperty(ack.getProperty());
    }

    if (storage.isPersistEnrichments()) {
      PropertyMapping enrichments = MappingHelper.createPropertyMapping(mappings, table, "ag_enrichments", "enrichments", "materialized_blob", true, 1000000); //$NON-NLS-3$
      pClass.addProperty(enrichments.getProperty());
    }

    if (storage.isPersistFormat()) {
      PropertyMapping format = MappingHelper.createPropertyMapping(mappings, table, "ag_format", "format", "materialized_blob", true, 1000000); //$NON-NLS-3$ //$NON-NLS-4$
      pClass.addProperty(format.getProperty());
    }

    if (storage.isPersistData()) {
      PropertyMapping data = MappingHelper.createPropertyMapping(mappings, table, "ag_data", "data", "materialized_blob", false, 10000000); //$NON-NLS-3$ //$NON-NLS-4$
      pClass.addProperty(data.getProperty());
    }

    if (storage.getBindings() != null) {
      for (PersistenceBinding pb : storage.getBindings()) {
        // Each binding adds a column and property named key_<name> with the binding's type,
        // matching the keys set in processEventBindings. An index named table_<index> is added
        // only when the binding defines one.
        PropertyMapping key = MappingHelper.createPropertyMapping(mappings, table, "key_" + pb.getName(), "key_" + pb.getName(), pb.getType(), true, null);
        pClass.addProperty(key.getProperty());
        if (pb.getIndex() != null) {
          table.getOrCreateIndex(tableName + "_" + pb.getIndex()).addColumn(key.getColumn());
        }
      }
    }

    // The primary key named "id" covers the ag_id column.
    PrimaryKey pk = new PrimaryKey();
    pk.setName("id");
    pk.addColumn(id.getColumn());
    pk.setTable(table);
    table.setPrimaryKey(pk);

    // Identifier value of type long on ag_id, given the mappings' object name normalizer as its
    // only generator property.
    SimpleValue sv = new SimpleValue(mappings, table);
    sv.addColumn(id.getColumn());
    sv.setTypeName("long");
    sv.setTable(table);
    sv.setNullValue(null);

    Properties params = new Properties();
    params.put("identifier_normalizer", mappings.getObjectNameNormalizer());
    sv.setIdentifierGeneratorProperties(params);

    table.setIdentifierValue(sv);
    pClass.setIdentifier(sv);

    return pClass;
  }

  /**
   * Chooses a per-context table when the definition prefers one, otherwise the shared table for
   * the event. createStorage returns null for an existing, unchanged storage, so a mapping is
   * added only for new storages or changed bindings.
   */
  public synchronized void prepareDedicatedStorage(Context context, EventDefinition def) throws DaoException {
    DaoFactory factory = getFactory();
    EventStorage storage = factory.getEventDao().createStorage(def.getPersistenceOptions().isPerContextTablePreferred() ? context : null, def);
    if (storage != null) {
      factory.getEventDao();
      factory.addMapping(createEventMapping(factory.getConfiguration().createMappings(), storage), true);
    }
  }

  /**
   * Copies the scalar columns, then decodes acknowledgements and enrichments from UTF-8 strings
   * into tables; null or empty byte arrays leave them unset. Decoding errors become
   * IllegalStateException.
   */
  private static Event createFromPersistent(PersistentEvent pe, TableFormat externalFormat) {
    Event event = new Event();

    event.setId(pe.getId());
    event.setCreationtime(pe.getCreationtime());
    event.setExpirationtime(pe.getExpirationtime());
    event.setContext(pe.getContext());
    event.setName(pe.getName());
    event.setLevel(pe.getLevel());
    event.setPermissions(pe.getPermissions() != null ? new Permissions(pe.getPermissions()) : null);
    event.setCount(pe.getCount());

    try {
      byte[] ack = pe.getAck();

      if (ack != null && ack.length > 0) {
        DataTable data = new DataTable(new String(ack, StringUtils.UTF8_CHARSET));
        event.setAcknowledgementsTable(data);
      }

      byte[] enrichments = pe.getEnrichments();

      if (enrichments != null && enrichments.length > 0) {
        DataTable data = new DataTable(new String(enrichments, StringUtils.UTF8_CHARSET));
        event.setEnrichmentsTable(data);
      }
    } catch (Exception ex) {
      throw new IllegalStateException(ex);
    }

    event.setData(createDataFromPersistent(pe, externalFormat));

    return event;
  }

  /**
   * A stored format wins over externalFormat, and the charset is detected from the format bytes if
   * present, else from the data bytes. Without stored data an empty table of the format is
   * returned, and parse errors become IllegalStateException.
   */
  private static DataTable createDataFromPersistent(PersistentEvent source, TableFormat externalFormat) {
    if (source == null) {
      // A null source can still yield an empty table when an external format is known.
      if (externalFormat != null) {
        return new DataTable(externalFormat, true);
      } else {
        throw new NullPointerException("Source is NULL");
      }
    }

    Charset charset = source != null ? DataTableUtils.detectCharset(source.getFormat() != null ? source.getFormat() : source.getData()) : StringUtils.UTF8_CHARSET;
    String formatString = source.getFormat() != null ? new String(source.getFormat(), charset) : null;

    TableFormat format = formatString != null ? new TableFormat(formatString, new ClassicEncodingSettings(false)) : externalFormat;

    if (format == null) {
      throw new IllegalStateException("Format not defined");
    }

    String dataString = source.getData() != null ? new String(source.getData(), charset) : null;

    try {
      return dataString != null ? new DataTable(format, dataString, new ClassicEncodingSettings(false)) : new DataTable(format, true);
    } catch (DataTableException ex) {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }

  /**
   * Checks a candidate table name against the tables of the server's event DAO storages.
   */
  public static final class UniqueStorageNameMaker extends UniqueNameMaker {

    protected boolean exists(String name) {
      for (EventStorage es : Server.getDaoFactory().getEventDao().getStorages()) {
        if (name.equals(es.getTable())) {
          return true;
        }
      }

      return false;
    }

  }

}
