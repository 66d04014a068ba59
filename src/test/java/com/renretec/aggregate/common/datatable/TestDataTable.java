/*
 * Checks the table format string language, record access by name and index, a limits validator,
 * key-based replication between formats, and a round trip through the classic encoding.
 */
package com.renretec.aggregate.common.datatable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;

public class TestDataTable
{
	/**
	 * Zero to ten records of three fields: name is a string key field described as Name, count is
	 * an integer defaulting to 3 and limited to 1 through 10, and note is a nullable read-only
	 * string.
	 */
	private static final TableFormat FORMAT = new TableFormat(0, 10, "<name><S><F=K><D=Name>").addField("<count><I><A=3><V=<L=1 10>>").addField("<note><S><F=NR>");
	
	@Test
	public void testFormatStringFlagsAndOptions()
	{
		FieldFormat name = FORMAT.getField("name");
		assertEquals(FieldFormat.STRING_FIELD, name.getType());
		assertEquals("Name", name.getDescription());
		assertTrue(name.isKeyField());
		assertFalse(name.isNullable());
		
		FieldFormat note = FORMAT.getField(2);
		assertTrue(note.isNullable());
		assertTrue(note.isReadonly());
		
		assertEquals(3, FORMAT.getField("count").getDefaultValue());
		assertEquals(10, FORMAT.getMaxRecords());
		// Encoding the format and parsing it back must give an equal format.
		assertEquals(FORMAT, new TableFormat(FORMAT.encode(true), new ClassicEncodingSettings(true)));
	}
	
	@Test
	public void testRecordsByNameAndIndex()
	{
		DataTable table = new DataTable(FORMAT);
		// addRecord() returns an empty record whose add calls fill fields in order, here name then
		// count; addRecord with values sets all three fields at once.
		table.addRecord().addString("a").addInt(5);
		table.addRecord("b", 2, null);
		
		assertEquals(2, table.getRecordCount());
		assertEquals("a", table.getRecord(0).getString("name"));
		assertEquals(Integer.valueOf(5), table.getRecord(0).getInt(1));
		// An int second argument is a record count: one record is made, and its count takes the
		// default 3.
		assertEquals(Integer.valueOf(3), new DataTable(FORMAT, 1).rec().getInt("count"));
		assertNull(table.getRecord(1).getValue("note"));
		// select returns the first record whose count equals 2, which is b.
		assertEquals("b", table.select("count", 2).getString("name"));
		
		// false sorts descending, so b comes before a, and rec(), the first record, is b.
		table.sort("name", false);
		assertEquals("b", table.rec().getString(0));
	}
	
	@Test
	public void testLimitsValidator()
	{
		DataRecord rec = new DataTable(FORMAT, 1).rec();
		// 10 is the top of the range 1 to 10 and is accepted; 11 must be refused and leave 10
		// stored.
		rec.setValue("count", 10);
		try
		{
			rec.setValue("count", 11);
			fail("A value over the limit was accepted");
		}
		catch (IllegalArgumentException ex)
		{
			assertEquals(Integer.valueOf(10), rec.getInt("count"));
		}
	}
	
	@Test
	public void testReplicationByKeyIntoAnotherFormat()
	{
		DataTable source = new DataTable(FORMAT);
		source.addRecord("a", 1, "x");
		source.addRecord("b", 2, "y");
		
		// The target also keys on name but stores count as a long and adds an extra field
		// defaulting to keep; b and c already exist there.
		TableFormat targetFormat = new TableFormat(0, 10, "<name><S><F=K>").addField("<count><L>").addField("<note><S><F=NR>").addField("<extra><S><A=keep>");
		DataTable target = new DataTable(targetFormat);
		target.addRecord("b", 7L, null, "kept");
		target.addRecord("c", 9L, null, "gone");
		
		// Records are matched by key: b is updated, a is added, and c, missing from the source, is
		// removed. Count 2 is converted from int to long, extra keeps its value because the source
		// has no such field, and the read-only note is not written, so b's note stays null.
		DataTableReplication.copy(source, target);
		
		assertEquals(2, target.getRecordCount());
		DataRecord b = target.select("name", "b");
		assertEquals(Long.valueOf(2), b.getLong("count"));
		assertEquals("kept", b.getString("extra"));
		assertNull("A read-only field was copied", b.getString("note"));
		assertEquals(Long.valueOf(1), target.select("name", "a").getLong("count"));
		assertNull(target.select("name", "c"));
	}
	
	@Test
	public void testEncodeThenDecode() throws DataTableException
	{
		DataTable nested = new DataTable(new TableFormat(1, 1, "<text><S>"), "with <brackets> and \\ escapes");
		TableFormat format = new TableFormat(0, 10, "<name><S><F=N>").addField("<child><T>").addField("<when><D><F=N>");
		DataTable table = new DataTable(format);
		// The rows cover a null name, a nested table whose text holds angle brackets and a
		// backslash, a date, and a nested table holding an empty string.
		table.addRecord(null, nested, new java.util.Date(1234567890L));
		table.addRecord("second", new DataTable(new TableFormat(1, 1, "<text><S>"), ""), null);
		
		// Both values of the visible setting must decode to an equal table with the escaped text
		// intact.
		for (boolean visible : new boolean[] { true, false })
		{
			ClassicEncodingSettings settings = new ClassicEncodingSettings(visible);
			DataTable decoded = new DataTable(table.encode(settings), settings);
			assertEquals(table, decoded);
			assertEquals("with <brackets> and \\ escapes", decoded.rec().getDataTable("child").rec().getString("text"));
		}
	}
}
