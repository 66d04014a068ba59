/*
 * Keeps the evaluated query texts, and the pollers made for them on one proxy, both in table
 * order. update rebuilds the texts and poll collects events; both first compare the proxy with the
 * one the pollers were made on, drop every poller when it differs, then let createMissingPollers
 * make the pollers still lacking. An IO failure is passed on at once so the caller can treat the
 * connection as lost, while any other failure only leaves that query without a poller until the
 * next update or poll. All public methods synchronize on the manager.
 */
package com.renretec.linkserver.plugin.device.wmi.events;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.plugin.device.wmi.WmiService;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiProxy;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Keeps one poller per event query of the device (the "eventQueries" table: name, query text and
 * whether the text is an expression). Pollers belong to one connection: after a reconnection they
 * are made again on the new one.
 */
public class WmiEventPollerManager
{
  /**
   * Query name to query text (already evaluated), in table order.
   */
  private final Map<String, String> requests = new LinkedHashMap<>();
  
  /**
   * Poller by query name, each one made on pollersProxy.
   */
  private final Map<String, WmiEventPoller> pollers = new LinkedHashMap<>();
  
  /**
   * The proxy the pollers were made on. It is compared by identity, so a new proxy object after a
   * reconnection empties pollers.
   */
  private WmiProxy pollersProxy;
  
  /**
   * Takes the current queries. A poller whose query kept its name and text is kept (its queued
   * events are not lost); the others are made anew, those of removed queries dropped. Without a
   * connection (null proxy) the queries are only remembered.
   */
  public synchronized void update(DataTable queries, WmiProxy proxy, Evaluator evaluator) throws SyntaxErrorException, EvaluationException, WmiException
  {
    requests.clear();
    if (queries != null)
    {
      for (DataRecord each : queries)
      {
        String name = each.getString(WmiService.VF_QUERIES_NAME);
        String text = each.getString(WmiService.VF_QUERIES_QUERY);
        // Rows without a name or with blank text are skipped. A repeated name keeps its first
        // position but takes the later text.
        if (name == null || text == null || text.trim().isEmpty())
          continue;
        // An expression is evaluated here, once per update, and its result is the text later
        // compared with a poller's text.
        if (Boolean.TRUE.equals(each.getBoolean(WmiService.VF_QUERIES_EXPRESSIONS)))
          text = evaluator.evaluateToString(new Expression(text));
        requests.put(name, text);
      }
    }
    
    if (proxy != pollersProxy)
    {
      pollers.clear();
      pollersProxy = proxy;
    }
    
    // Pollers of queries no longer listed are dropped before any new one is made.
    pollers.keySet().retainAll(requests.keySet());
    
    if (proxy == null)
      return;
    
    createMissingPollers();
  }
  
  /**
   * The events of every query since the last poll, by query name. A query whose events cannot be
   * read is skipped (and logged) unless the connection was lost.
   */
  public synchronized Map<String, List<WmiEvent>> poll(WmiProxy proxy) throws WmiException
  {
    if (proxy != pollersProxy)
    {
      pollers.clear();
      pollersProxy = proxy;
    }
    
    Map<String, List<WmiEvent>> results = new LinkedHashMap<>();
    if (proxy == null)
      return results;
    
    try
    {
      // A new proxy or a changed text leaves queries without pollers, so they are made here before
      // polling.
      createMissingPollers();
    }
    catch (WmiException ex)
    {
      if (ex.isCausedByIOException())
        throw ex;
      // the queries that did run are still polled
      Logger.getLogger("ag.device.wmi").warn(ex.getMessage(), ex);
    }
    
    for (Map.Entry<String, WmiEventPoller> each : pollers.entrySet())
    {
      try
      {
        // A query whose poller could not be made has no entry, so it is missing from the results
        // rather than mapped to an empty list.
        results.put(each.getKey(), each.getValue().poll());
      }
      catch (WmiException ex)
      {
        if (ex.isCausedByIOException())
          throw ex;
        Logger.getLogger("ag.device.wmi").warn("Unable to poll events of query " + each.getKey(), ex);
      }
    }
    
    return results;
  }
  
  private void createMissingPollers() throws WmiException
  {
    List<String> failed = new LinkedList<>();
    WmiException firstFailure = null;
    
    Map<String, WmiEventPoller> ordered = new LinkedHashMap<>();
    for (Map.Entry<String, String> each : requests.entrySet())
    {
      WmiEventPoller poller = pollers.get(each.getKey());
      // A poller is reused only while its text equals the current text; a changed text gets a new
      // poller in place of the old one.
      if (poller == null || !poller.getRequestText().equals(each.getValue()))
      {
        try
        {
          poller = pollersProxy.createPoller(each.getKey(), each.getValue());
        }
        catch (WmiException ex)
        {
          // An IO failure leaves pollers unchanged, because the map is replaced only after the
          // loop.
          if (ex.isCausedByIOException())
            throw ex;
          failed.add(each.getKey());
          if (firstFailure == null)
            firstFailure = ex;
          continue;
        }
      }
      ordered.put(each.getKey(), poller);
    }
    
    // Rebuilding from ordered keeps the pollers in table order and leaves out those of failed
    // queries.
    pollers.clear();
    pollers.putAll(ordered);
    
    // Other failures are reported together after the successful pollers are in place, as "Unable
    // to run event queries [a, b]: " followed by the first failure's message.
    if (firstFailure != null)
      throw new WmiException("Unable to run event queries " + failed + ": " + firstFailure.getMessage(), firstFailure);
  }
  
  public synchronized Map<String, WmiEventPoller> getPollers()
  {
    // Returns a copy, so callers can iterate it while the manager changes its own map.
    return new LinkedHashMap<>(pollers);
  }
}
