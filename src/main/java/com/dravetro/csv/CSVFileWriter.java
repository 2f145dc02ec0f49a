/*
 * Holds only an output directory, set through setMyDirectory.
 */
package com.dravetro.csv;

public class CSVFileWriter {

	String outputLocation;
	
	public void setMyDirectory(String outputLocation) {
		this.outputLocation = outputLocation;
	}

}
