/*
 * A unit backed by one row of a table. Each statistic reads a column of that row. The id is read
 * from column 1 on first use and cached.
 */
package com.dravetro.synthesizer;

import com.dravetro.csv.TableDataSet;

public class TableUnit implements Unit {

	final TableDataSet myTable;
	final int myRow;
	
	@Override
	public String toString() {
		return "TableUnit:"+myTable+"-R"+myRow;
	}

	long myId; // is lazy-loaded
	boolean myIdIsValid = false;
	
	public TableUnit(TableDataSet examples, int row) {
		myTable = examples;
		myRow = row;
	}

	@Override
	public double getStatistic(int column) {
		return myTable.getDoubleValue(myRow, column);
	}

	@Override
	public long getId() {
		// A null id throws and leaves myIdIsValid false, so the next call reads the table again.
		if (myIdIsValid) {
			return myId;
		} else {
			try {
				myId = myTable.getLongValue(myRow, 1);
				myIdIsValid = true;
			} catch (TableDataSet.NullValueException e) {
				throw new RuntimeException("Can't have a null ID",e);
			}
			return myId;
		}
	}

}
