package com.renretec.linkserver.plugin.context.queries;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;

/**
 * A query's settings (the childInfo of its context): name, description and the query text.
 */
public class Query
{
  public static final TableFormat FORMAT = new TableFormat(1, 1);

  static
  {
    FieldFormat ff = FieldFormat.create("<name><S><D=" + Cres.get().getString("name") + ">");
    ff.addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    ff.addValidator(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    FORMAT.addField(ff);

    FORMAT.addField("<description><S><D=" + Cres.get().getString("description") + ">");

    ff = FieldFormat.create("<query><S><D=" + Lres.get().getString("queryText") + ">");
    ff.setEditor("textarea");
    FORMAT.addField(ff);
  }

  private String name;
  private String description;
  private String query;

  public Query()
  {
  }

  public Query(String name, String description, String query)
  {
    this.name = name;
    this.description = description;
    this.query = query;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public String getQuery()
  {
    return query;
  }

  public void setQuery(String query)
  {
    this.query = query;
  }
}
