/*
 * Exception for failures of the persistence layer, built from a message, an underlying cause, or
 * both, and passed up as an AggreGateException.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.AggreGateException;

/**
 * Failure of the persistence layer: starting or stopping it, changing the schema, or reading and
 * writing through a DAO.
 */
public class DaoException extends AggreGateException
{
  public DaoException(String message)
  {
    super(message);
  }

  public DaoException(Throwable cause)
  {
    super(cause);
  }

  public DaoException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
