/*
 * Holds a table of string cells with named columns and parses cells into numbers on request.
 * Callers pass row and column numbers shifted by offset, which is 0, or 1 when the table is built
 * with startAt1. The data, headerNames and the value indices are zero-based. headerNames must be
 * filled before populateColumnNameLookup, getIndices or setCacheValues run, and the rows must be
 * in before setCacheValues, because each sizes or builds its structures from the current contents.
 */
package com.dravetro.csv;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class TableDataSet {
	
	public class NullValueException extends RuntimeException {

		private static final long serialVersionUID = -7145043254033054219L;

		public NullValueException(int row, int column) {
			super("Null value row " + row + " column " + column);
		}
		
	}
	
	@Override
	public String toString() {
		return "TableDataSet:" + name;
	}

	boolean cacheValues = false;
	ArrayList<Object[]> myCache = null;
	boolean naNForMissingDouble = false;
	
	static Logger logger = Logger.getLogger(TableDataSet.class);
	ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();
	ArrayList<String> headerNames = new ArrayList<String>();
	HashMap<String,Integer> columnNumbers = new HashMap<String,Integer>();
	private HashMap<String,Integer>[] indices = null;
	final int offset;
	
	final String name;

	public double getDoubleValue(int row, int column) {
		if (cacheValues) {
			// The cache is indexed by the caller's numbers: with offset 1, row 1 column 1 reads
			// myCache.get(1)[1], while the text comes from data.get(0).get(0). A cached value of
			// another type, such as an Integer stored by getIntegerValue, is ignored and
			// overwritten.
			Object value = myCache.get(column)[row];
			if (value != null && value instanceof Double) return ((Double) value);
		}
		String strValue=data.get(row-offset).get(column-offset);
		if (strValue.equals("")) {
			if (this.naNForMissingDouble) {
				if (cacheValues) {
					myCache.get(column)[row] = Double.NaN;
				}
				return Double.NaN;
			}
			else {
				throw new NullValueException(row, column);
			}
		}
		try {
			double retval = Double.valueOf(strValue);
			// When empty cells stand for NaN, a literal NaN in the file could not be told apart
			// from a missing value, so it is rejected.
			if (Double.isNaN(retval) && this.naNForMissingDouble) {
				String msg = "Using NaN for missing values in " + this
						+ ", but we have a genuine NaN value in row " + row + " column " + column;
				logger.fatal(msg);
				throw new RuntimeException(msg);
			}
			if (cacheValues) {
				myCache.get(column)[row] = new Double(retval);
			}
			return retval;
		} catch (NumberFormatException e) {
			String msg = "Can't convert " + data.get(row-offset).get(column-offset) + " to a double";
			logger.fatal(msg);
			throw new RuntimeException(msg);
		}
	}

	public String getStringValue(int row, int column) {
		return data.get(row-offset).get(column-offset);
	}

	public TableDataSet(String name) {
		this(name,false);
	}
	
	public TableDataSet(String name, boolean startAt1) {
		this.name = name;
		if (startAt1) {
			offset=1;
		} else {
			offset=0;
		}
	}

	public void buildIndex(int columnNumberUserNumbering) {
		int columnNumber=columnNumberUserNumbering-offset;
		// Each value maps to its zero-based row, and with repeated values the later row wins:
		// values A, B, A map A to 2.
		getIndices()[columnNumber] = new HashMap<String,Integer>();
		int rowNum = 0;
		for (ArrayList<String> row : data) {
			String key = row.get(columnNumber);
			getIndices()[columnNumber].put(key,rowNum);
			rowNum++;
		}
	}

	public String getColumnLabel(int columnNumberUserNumbering) {
		return headerNames.get(columnNumberUserNumbering-this.offset);
	}

	public int checkColumnPosition(String columnName) throws ColumnNotFoundException {
		Integer columnNumber = columnNumbers.get(columnName);
		if (columnNumber==null) {
			throw new ColumnNotFoundException("Couldn't find column " + columnName + " in TableDataSet " + name);
		}
		// Stored positions are zero-based, so adding offset returns the number the getters expect.
		return (columnNumber+offset);
	}

	public int getRowCount() {
		return data.size();
	}

	public int getIndexedRowNumber(int columnNumberUserNumbering, String lookup) {
		
		int columnNumber = columnNumberUserNumbering-offset;
		
		// The index is built on first use and then reused, so rows added later are not in it.
		if (getIndices()[columnNumber]==null) {
			this.buildIndex(columnNumberUserNumbering);
		}
		int row=0;
		try {
		 // A missing key makes get return null, and unboxing it into row throws the
		 // NullPointerException handled below.
		 row = getIndices()[columnNumber].get(lookup);
		} catch (NullPointerException e) {
			logger.fatal("Can't find " + lookup + " in column " + columnNumberUserNumbering,e);
			throw new RuntimeException("Can't find " + lookup + " in column " + columnNumberUserNumbering,e);
		}
		return (row+offset);
	}

	public int getColumnCount() {
		return headerNames.size();
	}

	@SuppressWarnings("unchecked")
	HashMap<String, Integer>[] getIndices() {
		if (indices == null) {
			indices = (HashMap<String, Integer>[]) new HashMap[headerNames.size()];
		}
		return indices;
	}

	public void populateColumnNameLookup() {
		columnNumbers=new HashMap<String,Integer>();
		int column=0;
		for (String columnName : headerNames) {
			// A repeated header name stops loading, since the map can hold only one position for
			// it.
			if (columnNumbers.get(columnName)!=null) {
				logger.fatal("Duplicate column name " + columnName + " in table");
				throw new RuntimeException("Duplicate column name " + columnName + " in table");
			}
			columnNumbers.put(columnName,column);
			column++;
		}
	}

	public int getIntegerValue(int row, int column) throws NullValueException {
		if (cacheValues) {
			Object value = myCache.get(column)[row];
			if (value != null && value instanceof Integer) return ((Integer) value);
		}
		try {
			int retval = Integer.valueOf(data.get(row-offset).get(column-offset));
			if (cacheValues) {
				myCache.get(column)[row] = new Integer(retval);
			}
			return retval;
		} catch (NumberFormatException e) {
			// Integer.valueOf fails on an empty cell, which is reported as a missing value rather
			// than bad text. Other failures rethrow the original exception after a warning that
			// gives zero-based positions.
			if (data.get(row-offset).get(column-offset).equals("")) {
				throw new NullValueException(row, column);
			}
			String msg = "Can't convert " + data.get(row-offset).get(column-offset) + " to an integer at row " + (row-offset) + " and column " + (column - offset);
			logger.warn(msg);
			throw e;
		}
	}

	public long getLongValue(int row, int column) throws NullValueException {
		if (cacheValues) {
			Object value = myCache.get(column)[row];
			if (value != null && value instanceof Long) return ((Long) value);
		}
		try {
			// read value
			String s = data.get(row-offset).get(column-offset);
			// strip trailing 0s and . if part of an integer value with trailing decimal point
			String longString = s;
			// Only text with a decimal point is trimmed: "12.000" becomes "12." and then "12",
			// while "12.50" becomes "12.5" and fails to parse.
			if (s.contains(".")) {
				longString = s.replaceAll("0*$", "").replaceAll("\\.$","");
			}
			long retval = Long.valueOf(longString);
			if (cacheValues) {
				myCache.get(column)[row] = new Long(retval);
			}
			return retval;
		} catch (NumberFormatException e) {
			if (data.get(row-offset).get(column-offset).equals("")) {
				throw new NullValueException(row, column);
			}
			String msg = "Can't convert " + data.get(row-offset).get(column-offset) + " to a long at row " + (row-offset) + " and column " + (column - offset);
			logger.warn(msg);
			throw e;
		}
	}

	public void setNaNForNull(boolean b) {
		this.naNForMissingDouble=b;
	}

	public void setCacheValues(boolean cache) {
		this.cacheValues=cache;
		if (cacheValues) {
			this.myCache = new ArrayList<Object[]>();
			// Leading null entries, and arrays one longer per unit of offset, let the caller's row
			// and column numbers index the cache directly; each call starts a fresh, empty cache.
			for (int i=0; i < offset; i++) this.myCache.add(null);
			for (String header : headerNames) {
				this.myCache.add(new Object[this.getRowCount()+offset]);
			}
		} else {
			this.myCache = null;
		}
		
	}



}
