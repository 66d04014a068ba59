/*
 * Loads, saves, deletes and lists Data objects through the factory's per-thread session. Saving is
 * handled here, and the other operations use the HibernateDao helpers.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.data.Data;
import com.renretec.linkserver.Lsres;

import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.List;
import java.util.Random;

import org.hibernate.Session;
import org.hibernate.Transaction;

public class DataDao extends HibernateDao
{
  /**
   * New records get a random id that can be any long value, including a negative one.
   */
  private static final Random ID_GENERATOR = new SecureRandom();

  public DataDao(DaoFactory factory)
  {
    super(factory);
  }

  public Data getData(long id) throws DaoException
  {
    try
    {
      return (Data)getObject(Data.class, new Long(id));
    } catch (Exception ex)
    {
      throw new DaoException(Lsres.get().getString("daoErrGettingData") + ex.getMessage(), ex);
    }
  }

  /**
   * An object that already has an id is merged, and the managed copy is saved; one without an id
   * is given a random id and saved as is. The thread's session is closed in every case, so a
   * caller's current session does not outlive this call.
   */
  public void saveOrUpdateData(Data data) throws DaoException
  {
    Session session = getFactory().currentSession();
    Transaction tx = getTransaction(session);
    try
    {
      Log.DATABASE.debug("Saving/updating data block '" + data + "'");

      Data dataToSave = data;
      if (data.getId() != null)
      {
        dataToSave = (Data)session.merge(data);
      } else
      {
        // Synchronized on the generator so concurrent saves draw ids one at a time.
        synchronized (ID_GENERATOR)
        {
          data.setId(ID_GENERATOR.nextLong());
        }
      }
      session.saveOrUpdate(dataToSave);

      commitTransaction(tx);
    } catch (Exception ex)
    {
      rollbackTransaction(tx);
      throw new DaoException(MessageFormat.format(Lsres.get().getString("daoErrSavingData"), data) + ex.getMessage(), ex);
    } finally
    {
      closeSession();
    }
  }

  public void deleteData(Data data) throws DaoException
  {
    deleteObject(data);
  }

  public List<Data> getAllData() throws DaoException
  {
    return executeHqlSelectQuery("from Data as data");
  }
}
