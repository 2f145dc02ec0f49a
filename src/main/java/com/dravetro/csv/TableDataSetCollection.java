/*
 * Serves tables by name, reading each through the CSVFileReader on first request and returning the
 * same stored instance afterwards; getDirectory reports the reader's input directory.
 */
package com.dravetro.csv;

import java.util.HashMap;

public class TableDataSetCollection {

	private CSVFileWriter writer;

	private CSVFileReader reader;

	private HashMap<String,TableDataSet> tables = new HashMap<String,TableDataSet>();

	public TableDataSetCollection(CSVFileReader inputDataReader, CSVFileWriter outputDataWriter) {
		reader = inputDataReader;
		writer = outputDataWriter;

	}

	public TableDataSet getTableDataSet(String tableName) {
		TableDataSet table = tables.get(tableName);
		if (table==null) {
			// A failed read throws before anything is stored, so the next request tries again.
			table = reader.read(tableName);
			tables.put(tableName,table);
		}
		return table;
	}

	public String getDirectory() {
		return reader.inputLocation;
	}

}
