/*
 * Passes each unit added or removed to the instance counter registered under that unit's id.
 * setStatistic must register a counter for an id before any unit with that id arrives. Otherwise
 * the call logs a fatal message and throws.
 */
package com.dravetro.synthesizer;

import java.util.TreeMap;

import org.apache.log4j.Logger;

public class InstanceCountTracker {

	TreeMap<Integer, UpdateStatisticInstanceCount> instanceCounts = new TreeMap<Integer, UpdateStatisticInstanceCount>();
	private Logger logger = Logger.getLogger(InstanceCountTracker.class);

	public void unitAdded(Unit h) {
		// The long id is cast to int to match the Integer keys given to setStatistic.
		int intIdentifier = (int)h.getId();
		if (instanceCounts.get(intIdentifier)==null) {
			logger.fatal("No instance counter created for "+h);
			throw new RuntimeException("No instance counter created for "+h);
		}
		instanceCounts.get(intIdentifier).unitAdded(h);
	}

	public void unitRemoved(Unit h) {
		int intIdentifier = (int)h.getId();
		if (instanceCounts.get(intIdentifier)==null) {
			logger.fatal("No instance counter created for "+h);
			throw new RuntimeException("No instance counter created for "+h);
		}
		instanceCounts.get(intIdentifier).unitRemoved(h);
	}

	/**
	 * popRow must equal the ids, cast to int, that units will report.
	 */
	public void setStatistic(int popRow, UpdateStatisticInstanceCount statistic) {
		instanceCounts.put(popRow, statistic);
	}

}
