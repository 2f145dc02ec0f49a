/*
 * A named group of units that keeps a unit counter, an optional instance tracker and a list of
 * statistics. Subclasses supply the units. Each add or remove passes the unit to the counter, the
 * tracker and every registered statistic. The tracker is updated before the statistics on add and
 * after them on remove.
 */
package com.dravetro.synthesizer;

import java.util.ArrayList;
import java.util.Collection;

public abstract class PopulationGroup {
	String name;
	
	public InstanceCountTracker getInstanceCountTracker() {
		return instanceCountTracker;
	}

	public void setInstanceCountTracker(InstanceCountTracker instanceCountTracker) {
		this.instanceCountTracker = instanceCountTracker;
	}

	// count of units
	UpdateStatisticInt unitCount = null;
	// ArrayList of other statistics, updated when units are added or removed
	ArrayList<UpdateStatistic> myStatistics = new ArrayList<UpdateStatistic>();

	/**
	 * Null unless setInstanceCountTracker is called. Both update methods then skip it.
	 */
	private InstanceCountTracker instanceCountTracker;

	public PopulationGroup(String groupName) {
		super();
		name = groupName;
		// Counts each unit as 1
		unitCount = new UpdateStatisticInt(this, null, "Unit counter for "+this) {
			@Override
			int valueOfTheStatisticForAUnit(Unit h) {
				return 1;
			}

		};
	}
	
	public abstract Collection<Unit> getUnits();
	
	// Update all the statistics; a ZeroProbabilityException is rethrown after every statistic has been updated
	protected void unitAddedUpdateStatistics(Unit h) throws ZeroProbabilityException {
		ZeroProbabilityException failed = null;
		unitCount.unitAdded(h);
		if (instanceCountTracker != null) instanceCountTracker.unitAdded(h);
		for (UpdateStatistic stat: myStatistics) {
			// unitCount is skipped in case it is also in myStatistics, so it is counted once.
			if (stat != unitCount) {
				try {
					stat.unitAdded(h);
				} catch (ZeroProbabilityException e) {
					// Later statistics still get the unit. If several fail, only the last
					// exception is kept.
					failed = e;
				}
			}
		}
		if (failed != null) {
			throw failed;
		}
	}

	/**
	 * A removal should follow a refused add, so that statistics which took the unit give it back.
	 * An EntropyStatistic that refused it only clears its flag.
	 */
	protected void unitRemovedUpdateStatistics(Unit h) {
		unitCount.unitRemoved(h);
		for (UpdateStatistic stat: myStatistics) {
			if (stat != unitCount) {
				stat.unitRemoved(h);
			}
		}
		if (instanceCountTracker != null) instanceCountTracker.unitRemoved(h);
	}
	
	public void addStatistic(UpdateStatistic statistic) {
		myStatistics.add(statistic);
	}
	
	@Override
	public String toString() {return name;}
}
