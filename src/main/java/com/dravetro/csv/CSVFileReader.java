/*
 * Loads "<tableName>.csv" from the directory given to setMyDirectory into a TableDataSet whose
 * rows and columns are numbered from 1. The first line supplies the header names and the
 * name-to-column lookup. Each later line becomes a row of strings, with one quote trimmed from
 * each end of every field. Open, read and shape failures all surface as RuntimeException, and
 * try-with-resources closes the opened file whether reading succeeds or throws.
 */
package com.dravetro.csv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class CSVFileReader {


	static Logger logger = Logger.getLogger(CSVFileReader.class);
	
	String inputLocation;
		

	public void setMyDirectory(String inputLocation) {
		this.inputLocation = inputLocation;
	}

	/**
	 * Reads "<tableName>.csv" from the directory set with setMyDirectory into a table
	 * numbered from 1. The first line holds the headers, and every later line must have the same
	 * number of fields.
	 */
	public TableDataSet read(String tableName) {
		TableDataSet t = new TableDataSet(tableName,true);
		try (BufferedReader stream = openFile(inputLocation,tableName)) {
			String line = stream.readLine();
			if (line == null) {
				throw new RuntimeException("No header line in file " + tableName);
			}
			// A limit of -1 keeps trailing empty fields, so "a,b," yields three items and its
			// empty last header is rejected below.
			String[] items = line.split(",",-1);
			
			
			// record the header names
			for (String s : items) {
				if (s.equals("")) {
					String msg = "Empty header string in " + tableName;
					logger.fatal(msg);
					throw new RuntimeException(msg);
				}
				t.headerNames.add(s);
			}
			
			t.populateColumnNameLookup();
			
			int rowNumber = 1;  // first row is headings
		
			while ((line = stream.readLine()) != null) {
				items = line.split(",",-1);
				if (items.length != t.headerNames.size()) {
					// rowNumber counts data rows, so the first line after the headers is reported
					// as 1.
					throw new RuntimeException(items.length + " columns found on line " + rowNumber + ", should be " + t.headerNames.size() + " in file " + inputLocation + tableName );
				}
				ArrayList<String> rowItems = new ArrayList<String>();
				for (String item : items) {
					if (item.startsWith("\"")) {
						item=item.substring(1);
					}
					if (item.endsWith("\"")) {
						item=item.substring(0,item.length()-1);
					}

					rowItems.add(item);

				}
				t.data.add(rowItems);
				rowNumber++;
			}
			
		} catch (IOException e) {
			throw new RuntimeException("Can't process file " + tableName,e);
			
		}
		// Re-applying the flag now that all rows are in sizes any cache to the final row count;
		// with the default false no cache is kept.
		t.setCacheValues(t.cacheValues);
		return t;
	}

	private BufferedReader openFile(String directory, String tableName) {
		File file = new File(directory, tableName + ".csv");
		try {
			return new BufferedReader(new FileReader(file));
		} catch (FileNotFoundException e) {
			throw new RuntimeException("Can't open file " + file,e);
		}
	}

}
