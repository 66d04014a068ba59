/*
 * Stores data tables in the ag_properties entity, keyed by an EntityReference that holds a context
 * and a property, along with any data blocks their fields refer to. Saving first deletes blocks
 * that the old version had and the new one lacks, then saves the new blocks, then writes the row.
 * Loading, deleting, moving and renaming go through criteria or HQL queries. When the server
 * config enables batch property loading, a soft-reference cache mirrors the stored rows. A cache
 * miss loads every context's value of that property at once, and each write patches the cache
 * after the database.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.data.PersistentDataTable;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

public class PropertyDao extends HibernateDao
{
  public static final String DATABASE_TABLE_NAME = "ag_properties";
  
  /**
   * Soft references let the garbage collector drop cached tables under memory pressure; a cleared
   * reference counts as a miss and falls back to a single-row query. Entries are only added when
   * batch property loading is enabled.
   */
  private final Map<EntityReference, SoftReference<DataTable>> cache = Collections.synchronizedMap(new HashMap<EntityReference, SoftReference<DataTable>>());
  /**
   * Writers take the write lock; getDataTable holds the read lock while it checks an entry.
   */
  private final ReentrantReadWriteLock cacheLock = new ReentrantReadWriteLock();
  
  /**
   * Property names already bulk-loaded by getDataTablesBatch. Nothing removes them, so each
   * property is bulk-queried at most once per DAO instance.
   */
  private final Set<String> requestedProperties = new HashSet<String>();
  
  public PropertyDao(DaoFactory factory)
  {
    super(factory);
  }
  
  public void saveDataTable(EntityReference key, DataTable table) throws DaoException
  {
    List<Data> blocks = getAttachedDataBlocks(table);
    
    // Only formats with 'A' fields can carry blocks, so the stored version is loaded and compared
    // only then. Any failure in this cleanup is logged, and the save still goes ahead.
    if (table.getFormat().hasFields('A'))
    {
      try
      {
        DataTable oldTable = getDataTable(key);
        if (oldTable != null)
        {
          List<Data> oldBlocks = getAttachedDataBlocks(oldTable);
          
          outer:
          for (Data oldBlock : oldBlocks)
          {
            // A block without an id was never stored, so there is nothing to delete.
            if (oldBlock.getId() == null)
              continue;
            
            // Blocks match by id, so an old block whose id reappears among the new blocks is kept;
            // new blocks with a null id never match.
            for (Data block : blocks)
            {
              if (oldBlock.getId().equals(block.getId()))
                continue outer;
            }
            
            Log.DATABASE.debug("Data block #" + oldBlock.getId() + " not found in new data table (existing blocks: " + StringUtils.print(blocks) + "), deleting");
            
            getFactory().getDataDao().deleteData(oldBlock);
          }
        }
      }
      catch (Exception ex)
      {
        Log.DATABASE.error("Error removing old data blocks", ex);
      }
    }
    
    // saveDataBlocks clears each saved block's payload, so the row written next carries the block
    // objects without their contents.
    saveDataBlocks(blocks);
    
    PersistentDataTable et = new PersistentDataTable(key, table);
    saveOrUpdate(DATABASE_TABLE_NAME, Collections.singletonList(et));
    
    if (Server.getConfig().isExtBatchPropertyLoading())
    {
      cacheLock.writeLock().lock();
      try
      {
        cache.put(key, new SoftReference<DataTable>(table));
      }
      finally
      {
        cacheLock.writeLock().unlock();
      }
    }
  }
  
  /**
   * A live cache entry is returned as is. A cleared soft reference is reloaded with a single-row
   * query and is not cached again. On a miss, batch mode loads the whole property; otherwise one
   * row is read. The method is synchronized, so callers run it one at a time.
   */
  public synchronized DataTable getDataTable(EntityReference key) throws DaoException, ContextException
  {
    cacheLock.readLock().lock();
    try
    {
      SoftReference<DataTable> existingRef = cache.get(key);
      if (existingRef != null)
      {
        DataTable table = existingRef.get();
        
        if (table != null)
        {
          return table;
        }
        else
        {
          return getDataTableDirect(key);
        }
      }
    }
    finally
    {
      cacheLock.readLock().unlock();
    }
    
    if (Server.getConfig().isExtBatchPropertyLoading())
    {
      return getDataTablesBatch(key);
    }
    else
    {
      return getDataTableDirect(key);
    }
  }
  
  @SuppressWarnings("unchecked")
  private DataTable getDataTablesBatch(EntityReference key) throws DaoException, DataTableException
  {
    // Once a property has been batch-loaded, a key absent from the cache returns null without a
    // query. For example, after property p is loaded for contexts a and b, a read of (c, p) gets
    // null.
    if (requestedProperties.contains(key.getProperty()))
      return null;
    
    // Selects every stored row with this property name, across all contexts.
    List<PersistentDataTable> list = executeCriteriaSelectQuery(DetachedCriteria.forEntityName(DATABASE_TABLE_NAME).add(Restrictions.eq("key.property", key.getProperty())), null);
    
    Log.DATABASE.debug("Caching loaded " + list.size() + " values of property " + key.getProperty());
    
    DataTable result = null;
    
    for (PersistentDataTable cur : list)
    {
      // The lock is taken per row, so readers can interleave between rows. A row that fails to
      // convert is logged and skipped, and the rest of the batch still loads.
      cacheLock.writeLock().lock();
      
      try
      {
        cache.put(cur.getKey(), new SoftReference<DataTable>(cur.toDataTable()));
      }
      catch (Exception ex)
      {
        Log.DATABASE.error("Error restoring and caching value of property '" + cur.getKey() + "': " + ex.getMessage(), ex);
      }
      finally
      {
        cacheLock.writeLock().unlock();
      }
      
      // The requested row is converted a second time, so the returned table is a separate instance
      // from the cached one. A failure here escapes the method.
      if (Util.equals(key, cur.getKey()))
        result = cur.toDataTable();
    }
    
    if (result == null)
      Log.DATABASE.debug("Data table with key '" + key + "' not found in entity '" + DATABASE_TABLE_NAME + "'");
    
    // The property is marked only after the loop, so an exception escaping above lets the property
    // be bulk-loaded again on the next miss.
    requestedProperties.add(key.getProperty());
    
    return result;
  }
  
  private DataTable getDataTableDirect(EntityReference key) throws DaoException, DataTableException
  {
    // Matches on the whole composite key and uses only the first row; returns null when there is
    // none.
    List<PersistentDataTable> list = executeCriteriaSelectQuery(DetachedCriteria.forEntityName(DATABASE_TABLE_NAME).add(Restrictions.eq("key", key)), null);
    return list.size() > 0 ? list.get(0).toDataTable() : null;
  }
  
  /**
   * Blocks are deleted table by table, with failures logged and skipped, before the bulk HQL
   * delete. After that delete the tables can no longer be read to find their blocks. Cache entries
   * for the context are then dropped.
   */
  @SuppressWarnings("unchecked")
  public void deleteDataTables(String context) throws DaoException, ContextException
  {
    List<PersistentDataTable> list = executeCriteriaSelectQuery(DetachedCriteria.forEntityName(DATABASE_TABLE_NAME).add(Restrictions.eq("key.context", context)), null);
    
    for (PersistentDataTable enc : list)
    {
      // Removing data blocks associated with this data table
      
      try
      {
        DataTable table = enc.toDataTable();
        removeDataBlocks(getAttachedDataBlocks(table));
      }
      catch (Exception ex)
      {
        Log.DATABASE.info("Error removing data blocks associated with data table", ex);
      }
    }
    
    Map<String, Object> parameters = new HashMap<String, Object>();
    parameters.put("context", context);
    
    executeHqlUpdateQuery("delete " + DATABASE_TABLE_NAME + " where ag_context = :context", parameters);
    
    if (Server.getConfig().isExtBatchPropertyLoading())
    {
      cacheLock.writeLock().lock();
      try
      {
        Iterator<EntityReference> iterator = cache.keySet().iterator();
        
        while (iterator.hasNext())
        {
          EntityReference cur = iterator.next();
          if (cur.getContext().equals(context))
            iterator.remove();
        }
      }
      finally
      {
        cacheLock.writeLock().unlock();
      }
    }
  }
  
  public void removeDataTable(EntityReference key, DataTable value) throws DaoException
  {
    try
    {
      try
      {
        // The supplied value is used to find blocks when given; otherwise the stored table is
        // loaded. Block cleanup failures are only logged, while a failure of the delete itself is
        // rethrown as a DaoException with a localized prefix.
        DataTable table = value != null ? value : getDataTable(key);
        if (table != null)
          removeDataBlocks(getAttachedDataBlocks(table));
      }
      catch (Exception ex)
      {
        Log.DATATABLE.error("Error removing attached data blocks", ex);
      }
      
      PersistentDataTable et = new PersistentDataTable(key, value);
      deleteObject(DATABASE_TABLE_NAME, et);
      
      if (Server.getConfig().isExtBatchPropertyLoading())
      {
        cacheLock.writeLock().lock();
        try
        {
          cache.remove(key);
        }
        finally
        {
          cacheLock.writeLock().unlock();
        }
      }
    }
    catch (Exception ex)
    {
      throw new DaoException(Lsres.get().getString("daoErrRemovingDataTable") + ex.getMessage(), ex);
    }
  }
  
  public void moveDataTables(final String oldContext, final String newContext) throws DaoException
  {
    Map<String, Object> parameters = new HashMap<String, Object>()
    {
      {
        put("oldContext", oldContext);
        put("newContext", newContext);
      }
    };
    
    executeHqlUpdateQuery("update " + DATABASE_TABLE_NAME + " set ag_context = :newContext where ag_context = :oldContext", parameters);
    
    if (Server.getConfig().isExtBatchPropertyLoading())
    {
      cacheLock.writeLock().lock();
      try
      {
        // Cache keys are mutated in place, so they must go through changeCachedKeys rather than
        // being edited directly.
        changeCachedKeys(cur -> Util.equals(cur.getContext(), oldContext), cur -> cur.setContext(newContext));
      }
      finally
      {
        cacheLock.writeLock().unlock();
      }
    }
  }
  
  public void renameDataTables(final String context, final String oldName, final String newName) throws DaoException
  {
    Map<String, Object> parameters = new HashMap<String, Object>()
    {
      {
        put("oldName", oldName);
        put("newName", newName);
        put("context", context);
      }
    };
    
    executeHqlUpdateQuery("update " + DATABASE_TABLE_NAME + " set ag_property = :newName where ag_context = :context and ag_property = :oldName", parameters);
    
    if (Server.getConfig().isExtBatchPropertyLoading())
    {
      cacheLock.writeLock().lock();
      try
      {
        // Only keys matching both the context and the old name change, so the same property name
        // in other contexts keeps its entries.
        changeCachedKeys(cur -> Util.equals(cur.getContext(), context) && Util.equals(cur.getProperty(), oldName), cur -> cur.setProperty(newName));
      }
      finally
      {
        cacheLock.writeLock().unlock();
      }
    }
  }
  
  /**
   * Changes the matching cache keys: each is taken out of the cache before it changes and put back
   * after, so no key sits in the map under a stale hash. The caller holds the write lock.
   */
  private void changeCachedKeys(Predicate<EntityReference> match, Consumer<EntityReference> change)
  {
    Map<EntityReference, SoftReference<DataTable>> changed = new HashMap<EntityReference, SoftReference<DataTable>>();
    Iterator<Map.Entry<EntityReference, SoftReference<DataTable>>> iterator = cache.entrySet().iterator();
    while (iterator.hasNext())
    {
      Map.Entry<EntityReference, SoftReference<DataTable>> entry = iterator.next();
      if (match.test(entry.getKey()))
      {
        iterator.remove();
        change.accept(entry.getKey());
        changed.put(entry.getKey(), entry.getValue());
      }
    }
    // Changed entries are added back only after the loop, because adding to the map while its
    // entry iterator is open would break the iteration.
    cache.putAll(changed);
  }
  
  private List<Data> getAttachedDataBlocks(DataTable table) throws DaoException
  {
    List<Data> blocks = new LinkedList<Data>();
    
    // Walks every field of every record. Only 'A' fields that are not inline hold separately
    // stored blocks, and null values are skipped, so a table without such fields gives an empty
    // list.
    for (DataRecord rec : table)
    {
      for (FieldFormat ff : rec.getFormat())
      {
        if (ff.getType() == 'A' && !ff.isInlineData())
        {
          Data block = rec.getData(ff.getName());
          if (block != null)
            blocks.add(block);
        }
      }
    }
    
    return blocks;
  }
  
  private void saveDataBlocks(List<Data> blocks) throws DaoException
  {
    for (Data block : blocks)
    {
      // A block with a null payload is treated as already stored and is skipped. After saving, the
      // payload is dropped from the block object.
      if (block.getData() != null)
      {
        getFactory().getDataDao().saveOrUpdateData(block);
        block.setData(null);
      }
    }
  }
  
  private void removeDataBlocks(List<Data> blocks) throws DaoException
  {
    for (Data block : blocks)
    {
      if (block.getId() != null)
      {
        getFactory().getDataDao().deleteData(block);
      }
    }
  }
}
