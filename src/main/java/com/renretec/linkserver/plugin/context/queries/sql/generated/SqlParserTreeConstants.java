/*
 * Numbers each kind of syntax-tree node the SQL parser can build and pairs every number with a
 * printable name. The int constants run from 0 to 39 without gaps, and jjtNodeName holds exactly
 * 40 names in the same order, so a node's id is also its index into that array. Code that holds a
 * node id gets its name with jjtNodeName[id].
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

/**
 * Fields of an interface are public, static and final, so a class can implement this interface and
 * use the ids without qualifying them.
 */
public interface SqlParserTreeConstants
{
public int                JJTPARSE                     = 0;
public int                JJTVOID                      = 1;
public int                JJTTABLECOLUMN               = 2;
public int                JJTDATABASEOBJECTNAME        = 3;
public int                JJTRELOP                     = 4;
public int                JJTTABLEREFERENCE            = 5;
public int                JJTCONTEXTREFERENCE          = 6;
public int                JJTCOLUMNALIAS               = 7;
public int                JJTNUMORID                   = 8;
public int                JJTISNULLCLAUSE              = 9;
public int                JJTSELECTSTATEMENT           = 10;
public int                JJTSELECTLIST                = 11;
public int                JJTSELECTITEM                = 12;
public int                JJTINTOCLAUSE                = 13;
public int                JJTINTOITEM                  = 14;
public int                JJTFROMCLAUSE                = 15;
public int                JJTFROMITEM                  = 16;
/**
 * Example: JJTJOINCLAUSE is 17 and jjtNodeName[17] is "JoinClause". Because ids and names must
 * stay aligned, a new kind takes the next free id, 40, and its name goes at the end of the array.
 */
public int				  JJTJOINCLAUSE					= 17;
public int                JJTWHERECLAUSE               = 18;
public int                JJTCONNECTCLAUSE             = 19;
public int                JJTGROUPBYCLAUSE             = 20;
public int                JJTSETCLAUSE                 = 21;
public int                JJTORDERBYCLAUSE             = 22;
public int                JJTFORUPDATECLAUSE           = 23;
public int                JJTSQLEXPRESSION             = 24;
public int                JJTSQLANDEXPRESSION          = 25;
public int                JJTEXISTSCLAUSE              = 26;
public int                JJTSQLEXPRESSIONLIST         = 27;
public int                JJTSQLINCLAUSE               = 28;
public int                JJTSQLBETWEENCLAUSE          = 29;
public int                JJTSQLLIKECLAUSE             = 30;
public int                JJTSQLSIMPLEEXPRESSION       = 31;
public int                JJTSQLADDITIVEEXPRESSION     = 32;
public int                JJTSQLMULTIPLICATIVEEXPRESSION = 33;
public int                JJTSQLEXPOTENTEXPRESSION     = 34;
public int                JJTFUNCTIONCALL              = 35;
public int                JJTSQLARGUMENTS              = 36;
public int                JJTOUTEREXPRESSION			  = 37;
public int                JJTOUTERJOINEXPRESSION		  = 38;
public int                JJTSUBQUERY              = 39;


/**
 * Indexed by node id, so inserting or reordering an entry here without renumbering the constants
 * above would print names for the wrong nodes. Its length, 40, is one more than the highest id,
 * JJTSUBQUERY = 39.
 */
public String[] jjtNodeName = {
  "parse",
  "void",
  "TableColumn",
  "DatabaseObjectName",
  "Relop",
  "TableReference",
  "ContextReference",
  "ColumnAlias",
  "NumOrID",
  "IsNullClause",
  "SelectStatement",
  "SelectList",
  "SelectItem",
  "IntoClause",
  "IntoItem",
  "FromClause",
  "FromItem",
  "JoinClause",
  "WhereClause",
  "ConnectClause",
  "GroupByClause",
  "SetClause",
  "OrderByClause",
  "ForUpdateClause",
  "SQLExpression",
  "SQLAndExpression",
  "ExistsClause",
  "SQLExpressionList",
  "SQLInClause",
  "SQLBetweenClause",
  "SQLLikeClause",
  "SQLSimpleExpression",
  "SQLAdditiveExpression",
  "SQLMultiplicativeExpression",
  "SQLExpotentExpression",
  "FunctionCall",
  "SQLArguments",
  "OuterExpression",
  "OuterJoinExpression",
  "SubQuery",  
};
}
