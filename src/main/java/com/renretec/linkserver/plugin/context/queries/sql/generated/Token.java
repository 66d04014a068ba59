/*
 * Holds one lexical token as plain public fields: its kind, its text, where it starts and ends,
 * and a next link that lets tokens form a chain. toString gives only the token text, so a token
 * prints as it reads in the query.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

/**
 * One token of a query text: its kind (one of {@link SqlParserConstants}), its text and where it stands. Lines
 * count from 1 and columns from 1; the offsets index the query text (end exclusive).
 */
public class Token implements SqlParserConstants
{
  public int kind;
  public String image;
  public int beginLine;
  public int beginColumn;
  public int endLine;
  public int endColumn;
  public int beginOffset;
  public int endOffset;
  public Token next;

  public Token(int kind, String image)
  {
    this.kind = kind;
    this.image = image;
  }

  @Override
  public String toString()
  {
    return image;
  }
}
