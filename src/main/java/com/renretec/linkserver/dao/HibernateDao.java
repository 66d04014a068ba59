/*
 * Runs each database operation as one unit of work: execute takes the thread's current session
 * from DaoFactory, begins or joins its transaction, runs the Work, commits and closes the session,
 * and on any exception rolls back and throws a DaoException carrying the given message. The public
 * methods differ only in the Work lambda they pass. If beginning the transaction fails on an
 * unusable connection, a complete operation retries once on a new session.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.Log;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.exception.JDBCConnectionException;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.persister.entity.EntityPersister;

/**
 * Base of the DAOs, also used as it is for objects of any mapped entity. Every operation runs in
 * the calling thread's session (DaoFactory.currentSession()) inside a transaction that is committed
 * at its end, and closes the session afterwards, success or failure. So a read always sees what
 * other threads have committed, and no session stays open between calls. Entities mapped under an
 * entity name (the ag_* tables, event storages) are addressed by that name; plain class mappings
 * by class.
 */
public class HibernateDao
{
  /**
   * Source of the thread's session; closing the session goes through it as well.
   */
  private final DaoFactory factory;

  public HibernateDao(DaoFactory factory)
  {
    this.factory = factory;
  }

  public DaoFactory getFactory()
  {
    return factory;
  }

  /**
   * A null maxResults returns all matching entities.
   */
  @SuppressWarnings("unchecked")
  public <T> List<T> executeCriteriaSelectQuery(final DetachedCriteria criteria, final Integer maxResults) throws DaoException
  {
    // Binds the detached criteria to this call's session before running it.
    return execute(session -> {
      Criteria executable = criteria.getExecutableCriteria(session);
      if (maxResults != null)
      {
        executable.setMaxResults(maxResults);
      }
      return executable.list();
    }, "Error executing criteria query " + criteria, true, true);
  }

  /**
   * Rows of a query selecting several values come back as Object[], rows of a query selecting
   * one value or entity as that value.
   */
  @SuppressWarnings("unchecked")
  public <T> List<T> executeHqlSelectQuery(final String query) throws DaoException
  {
    return execute(session -> session.createQuery(query).list(), "Error executing query '" + query + "'", true, true);
  }

  public int executeHqlUpdateQuery(String query) throws DaoException
  {
    return executeHqlUpdateQuery(query, Collections.<String, Object> emptyMap());
  }

  /**
   * Runs an HQL update or delete with named parameters and returns the number of rows it changed.
   */
  public int executeHqlUpdateQuery(final String query, final Map<String, Object> parameters) throws DaoException
  {
    return execute(session -> {
      Query q = session.createQuery(query);
      // Each map key is bound as a named parameter of the query.
      for (Map.Entry<String, Object> parameter : parameters.entrySet())
      {
        q.setParameter(parameter.getKey(), parameter.getValue());
      }
      return q.executeUpdate();
    }, "Error executing update query '" + query + "'", true, true);
  }

  /**
   * Returns null when no entity has this identifier.
   */
  public Object getObject(final String entityName, final Serializable id) throws DaoException
  {
    return execute(session -> session.get(entityName, id), "Error getting object #" + id + " of '" + entityName + "'", true, true);
  }

  public Object getObject(final Class<?> entityClass, final Serializable id) throws DaoException
  {
    return execute(session -> session.get(entityClass, id), "Error getting object #" + id + " of " + entityClass.getName(), true, true);
  }

  /**
   * Inserts the objects as new entities, all or none.
   */
  public void save(final String entityName, final List<?> objects) throws DaoException
  {
    // All objects are saved in the one transaction of execute, so a failure on any of them rolls
    // back those saved before it.
    execute(session -> {
      for (Object object : objects)
      {
        session.save(entityName, object);
      }
      return null;
    }, "Error saving objects of '" + entityName + "'", true, true);
  }

  /**
   * Inserts objects of classes mapped under their class name.
   */
  public void save(final List<?> objects) throws DaoException
  {
    execute(session -> {
      for (Object object : objects)
      {
        session.save(object);
      }
      return null;
    }, "Error saving objects", true, true);
  }

  public void saveOrUpdate(String entityName, List<?> objects) throws DaoException
  {
    // A complete operation: commits and closes the session.
    saveOrUpdate(entityName, objects, true, true);
  }

  /**
   * Inserts each object whose identifier is not stored yet and updates the stored one otherwise.
   * With commit and closeSession set, this is a complete operation like every other one here.
   * Without commit the work stays in the thread's open transaction, to be committed by a later
   * operation of the same thread; without closeSession the thread's session stays open.
   */
  public void saveOrUpdate(final String entityName, final List<?> objects, boolean commit, boolean closeSession) throws DaoException
  {
    execute(session -> {
      for (Object object : objects)
      {
        session.saveOrUpdate(entityName, object);
      }
      return null;
    }, "Error saving or updating objects of '" + entityName + "'", commit, closeSession);
  }

  /**
   * Deletes the stored entity with the identifier of the object, if there is one. The object may
   * be a new instance that only carries the identifier.
   */
  public void deleteObject(Object object) throws DaoException
  {
    deleteObject(null, object);
  }

  /**
   * A null entity name means the entity mapped under the object's class name.
   */
  public void deleteObject(final String entityName, final Object object) throws DaoException
  {
    execute(session -> {
      // The persister lookup needs the session's implementor interface, which the session object
      // is cast to.
      SessionImplementor si = (SessionImplementor) session;
      // With a null entity name the persister is found from the object's class.
      EntityPersister persister = si.getEntityPersister(entityName, object);
      // Loads the stored entity by the object's identifier and deletes that one, so the given
      // object need not be attached to this session; no stored row means nothing is deleted.
      Object stored = session.get(persister.getEntityName(), persister.getIdentifier(object, si));
      if (stored != null)
      {
        session.delete(persister.getEntityName(), stored);
      }
      return null;
    }, "Error deleting object " + object, true, true);
  }

  /**
   * The thread's transaction in this session, begun if it is not active yet.
   */
  protected Transaction getTransaction(Session session)
  {
    // Joins the thread's running transaction when saveOrUpdate left one open without commit.
    Transaction tx = session.getTransaction();
    if (!tx.isActive())
    {
      tx.begin();
    }
    return tx;
  }

  protected void commitTransaction(Transaction tx)
  {
    // Nothing to commit when the transaction is no longer active.
    if (tx.isActive())
    {
      tx.commit();
    }
  }

  /**
   * Failures of the rollback itself are only logged, so that the error that caused it is the one
   * reported.
   */
  protected void rollbackTransaction(Transaction tx)
  {
    try
    {
      // tx is still null when obtaining the session or beginning the transaction failed.
      if (tx != null && tx.isActive())
      {
        tx.rollback();
      }
    }
    catch (Exception ex)
    {
      Log.DATABASE.error("Error rolling back transaction", ex);
    }
  }

  protected void closeSession()
  {
    factory.closeSession();
  }

  /**
   * commit and closeSession are true for every operation except a saveOrUpdate called otherwise;
   * only then can work stay in an open transaction.
   */
  private <T> T execute(Work<T> work, String errorMessage, boolean commit, boolean closeSession) throws DaoException
  {
    Transaction tx = null;
    try
    {
      Session session = factory.currentSession();
      try
      {
        tx = getTransaction(session);
      }
      catch (JDBCConnectionException ex)
      {
        // Outside a complete operation the thread may already hold uncommitted work on this
        // session, so retrying on a new session would lose it; the failure is passed on instead.
        if (!commit || !closeSession)
        {
          throw ex;
        }
        // The pool handed out a connection closed under another thread (the embedded database
        // closes the connection of a thread interrupted inside it) and has dropped it now; a
        // complete operation has done nothing yet, so it begins once more on a fresh session.
        Log.DATABASE.warn("Connection unusable, retrying with another one: " + ex.getMessage());
        closeSession();
        session = factory.currentSession();
        tx = getTransaction(session);
      }
      // Any exception thrown by the work, checked or not, lands in the catch below.
      T result = work.run(session);
      if (commit)
      {
        commitTransaction(tx);
      }
      return result;
    }
    catch (Exception ex)
    {
      // Rolls back before wrapping the error, so the thread's transaction is not left active with
      // partial work.
      rollbackTransaction(tx);
      throw new DaoException(errorMessage + ": " + ex.getMessage(), ex);
    }
    finally
    {
      // Runs after both success and failure, so with closeSession set no session outlives the
      // call.
      if (closeSession)
      {
        closeSession();
      }
    }
  }

  /**
   * One unit of database work run on the session that execute supplies; it may throw anything, and
   * execute wraps it.
   */
  private interface Work<T>
  {
    T run(Session session) throws Exception;
  }
}
