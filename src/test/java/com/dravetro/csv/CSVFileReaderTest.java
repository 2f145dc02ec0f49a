/*
 * Tests CSVFileReader by writing lines to t.csv in a temporary folder and reading table "t" back
 * as a TableDataSet. The checks cover rows and columns numbered from one, lookup of a row by a
 * column's value, empty fields read as null, and the messages for ragged rows, blank headers and
 * duplicate headers.
 */
package com.dravetro.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CSVFileReaderTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Points a new reader at the temporary folder; read takes the table name without ".csv".
	 */
	TableDataSet read(String... lines) throws IOException {
		Files.write(new File(dir.getRoot(), "t.csv").toPath(), Arrays.asList(lines));
		CSVFileReader reader = new CSVFileReader();
		reader.setMyDirectory(dir.getRoot().getPath());
		return reader.read("t");
	}

	void assertFailure(String expected, String... lines) {
		RuntimeException e = assertThrows(RuntimeException.class, () -> read(lines));
		assertTrue(e.getMessage(), e.getMessage().contains(expected));
	}

	@Test
	public void readsValuesNumberedFromOne() throws IOException {
		TableDataSet t = read("ID,Name,Size", "7,\"a b\",12.000", "8,c,");
		// Columns count from 1, so Size, the third header, is column 3.
		assertEquals(3, t.checkColumnPosition("Size"));
		assertEquals("a b", t.getStringValue(1, 2));
		assertEquals(12L, t.getLongValue(1, 3));
		// Finds the row whose column 1 holds "8", which is row 2.
		assertEquals(2, t.getIndexedRowNumber(1, "8"));
		// Row 2 ends in an empty field, which reads as null and throws until setNaNForNull turns
		// it into NaN.
		assertThrows(TableDataSet.NullValueException.class, () -> t.getDoubleValue(2, 3));
		t.setNaNForNull(true);
		t.setCacheValues(true);
		assertTrue(Double.isNaN(t.getDoubleValue(2, 3)));
		assertEquals(7, t.getIntegerValue(1, 1));
		assertEquals(7.0, t.getDoubleValue(1, 1), 0);
	}

	@Test
	public void rejectsMalformedTables() throws IOException {
		assertFailure("2 columns found on line 2, should be 3", "A,B,C", "1,2,3", "1,2");
		assertFailure("Empty header string", "A,,C");
		assertFailure("Duplicate column name A", "A,B,A");
		assertThrows(ColumnNotFoundException.class, () -> read("A,B").checkColumnPosition("C"));
	}
}
