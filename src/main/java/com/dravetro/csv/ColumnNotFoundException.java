/*
 * Unchecked exception that TableDataSet.checkColumnPosition throws when a column name has no
 * position.
 */
package com.dravetro.csv;

public class ColumnNotFoundException extends RuntimeException {
	public ColumnNotFoundException(String message) {
		super(message);
	}
}
