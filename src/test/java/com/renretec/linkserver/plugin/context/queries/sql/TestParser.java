/*
 * Checks that Parser.parse accepts a range of query forms and that Parser.toStringIndex maps a
 * line position to a character offset. The parse cases include plain and aliased context lists,
 * wildcard paths, member$field references, a function call with mixed arguments, a multi-line CRLF
 * query with a non-ASCII literal, and hex and bit literals. Each parse case only asserts that a
 * statement comes back, not what it contains.
 */
package com.renretec.linkserver.plugin.context.queries.sql;

import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.context.queries.sql.model.Statement;
import com.renretec.linkserver.tests.ServerTestCase;

public class TestParser extends ServerTestCase {
	public TestParser() {
		super(SetupType.LOGGING);
	}
	
	public void testParse() throws Exception {
		Statement actualReturn = Parser.parse("select * from users:list() as users", Server.getCallerController());
		assertNotNull(actualReturn);
		actualReturn = Parser.parse("select users.* from users:list() as users", Server.getCallerController());
		assertNotNull(actualReturn);
		actualReturn = Parser.parse("select * from users.*:userInfo as info", Server.getCallerController());
		assertNotNull(actualReturn);
		actualReturn = Parser.parse("select info.userInfo$name from users.*:userInfo as info", Server.getCallerController());
		assertNotNull(actualReturn);
		actualReturn = Parser.parse("select * from users.*:userInfo:info as info", Server.getCallerController());
		assertNotNull(actualReturn);		
		// The function arguments mix quoted strings, null, an integer and booleans in one call.
		actualReturn = Parser.parse("SELECT * FROM utilities:statistics(\"users.admin.devices.counterDevice\", \"kW\", null, \"minute\", 12345, true, true, true, true)", Server.getCallerController());
		assertNotNull(actualReturn);
		// The query uses CRLF line ends, '+' concatenation, an alias defined in the select list
		// and reused in WHERE, and a LIKE pattern with Polish letters.
		String utf8Query = 
			"SELECT \r\n" + 
			"                cardholders.childInfo$firstname+' '+cardholders.childInfo$lastname as reportName,                \r\n" + 
			"                x.dailyActivityData$inTime, x.dailyActivityData$outTime, \r\n" + 
			"                x.dailyActivityData$inOutDiff - x.dailyActivityData$breakTime as workTime, \r\n" + 
			"                cardholders.childInfo$title as job\r\n" + 
			"FROM\r\n" + 
			"                attendance:dailyActivityData(\"organizations.demo\",\"2012-04-01 00:00:00.000\",\"2012-04-30 00:00:00.000\") AS x, \r\n" + 
			"                organizations.demo.divisions.*.cardholders.*:childInfo as cardholders\r\n" + 
			"\r\n" + 
			"WHERE\r\n" + 
			"x.dailyActivityData$name = reportName \r\n" + 
			"  AND\r\n" + 
			"                job LIKE 'księgowa'\r\n";
		actualReturn = Parser.parse(utf8Query, Server.getCallerController());
		assertNotNull(actualReturn);
		// Hex (X'...') and bit (B'...') string literals must parse with both upper- and lowercase
		// hex digits.
		actualReturn = Parser.parse("select X'10afAF', B'1010101010' FROM users.*:info", Server.getCallerController()); 
		assertNotNull(actualReturn);
	}

	public void testToStringIndex() throws Exception {
		String test1 = "xxx\nyyy\n";
		// The expected value is the offset where the second line starts plus one: 4+1=5 here, and
		// 5+1=6 in the next case, where the two-character \r\n shifts the second line's start from
		// 4 to 5.
		assertEquals(5, Parser.toStringIndex(test1, 2, 1));
		String test2 = "xxx\r\nyyy\r\n";
		assertEquals(6, Parser.toStringIndex(test2, 2, 1));
	}

}
