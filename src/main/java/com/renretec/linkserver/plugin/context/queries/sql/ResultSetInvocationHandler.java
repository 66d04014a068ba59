package com.renretec.linkserver.plugin.context.queries.sql;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Stands behind the result set an executor returns: calls go to the driver's result set, and closing it also
 * closes the statement that produced it.
 */
public class ResultSetInvocationHandler implements InvocationHandler
{
  private final ResultSet resultSet;

  public ResultSetInvocationHandler(ResultSet resultSet)
  {
    if (resultSet == null)
      throw new IllegalArgumentException("resultSet is null");

    this.resultSet = resultSet;
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
  {
    try
    {
      if (method.getName().equals("close") && method.getParameterTypes().length == 0)
      {
        Statement statement = resultSet.getStatement();
        resultSet.close();
        if (statement != null)
          statement.close();
        return null;
      }
      return method.invoke(resultSet, args);
    }
    catch (InvocationTargetException ex)
    {
      throw ex.getCause();
    }
  }
}
