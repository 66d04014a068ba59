/*
 * Pairs a Hibernate property with its column in an immutable holder, so a caller of MappingHelper
 * gets both from one call.
 */
package com.renretec.linkserver.dao;

import org.hibernate.mapping.Column;
import org.hibernate.mapping.Property;

/**
 * A mapped property together with its single column, as built by MappingHelper. The property is
 * added to a persistent class, the column is used for indexes and the primary key.
 */
public class PropertyMapping
{
  private final Property property;
  private final Column column;

  public PropertyMapping(Property property, Column column)
  {
    this.property = property;
    this.column = column;
  }

  public Property getProperty()
  {
    return property;
  }

  public Column getColumn()
  {
    return column;
  }
}
