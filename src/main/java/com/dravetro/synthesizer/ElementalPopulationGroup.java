package com.dravetro.synthesizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The lowest level population group, every unit (person, household, parcel,...)
 * in the entire synthesized population is at this level.
 */
public class ElementalPopulationGroup extends PopulationGroup {

	ArrayList<PopulationGroup> aggregateGroups = new ArrayList<PopulationGroup>();
	
	public ElementalPopulationGroup(String name) {
		super(name);
	}

	@Override
	public String toString() {return name;}


	/**
	 * Record an AggregatePopulationGroup that contains this elemental group.
	 */
	
	public void addAggregateGroup(AggregatePopulationGroup group) {
		aggregateGroups.add(group);
	}

	/**
	 * Add a Unit to this ElementalPopulationGroup and update the statistics
	 * of this group and of every containing aggregate group.
	 */
	public void addUnit(Unit h) throws ZeroProbabilityException {
		units.add(h);
		ZeroProbabilityException failed = null;
		try {
			this.unitAddedUpdateStatistics(h);
		} catch (ZeroProbabilityException e) {
			failed=e;
		}
		for (PopulationGroup g : aggregateGroups) {
			try {
				g.unitAddedUpdateStatistics(h);
			} catch (ZeroProbabilityException e) {
				failed=e;
			}
		}
		if (failed!=null) throw failed;
	}

	List<Unit> units = new ArrayList<Unit>();

	/**
	 * units we currently have in this sub group
	 */
	@Override
	public Collection<Unit> getUnits() {
		return units;
	}
	
	/**
	 * Remove a randomly chosen unit from this group and update the statistics
	 * of this group and of every containing aggregate group.
	 */
	public Unit removeARandomUnit() {
		// Uniform index in [0, size); an empty group throws IndexOutOfBoundsException.
		int theOnesIndex = (int)(Math.random()*units.size());
		Unit theOne = units.get(theOnesIndex);
		units.remove(theOnesIndex);
		this.unitRemovedUpdateStatistics(theOne);
		for (int g=0; g < aggregateGroups.size(); g++) {
			aggregateGroups.get(g).unitRemovedUpdateStatistics(theOne);
		}
		return theOne;
	}
	
	/**
	 * Alternative to remove a random unit, instead remove the last unit added.
	 */
	public Unit removeLastUnit() {
		// Takes the last element of the list, which is the most recent addUnit unless removals
		// have changed the order.
		Unit theOne = units.get(units.size()-1);
		units.remove(units.size()-1);
		this.unitRemovedUpdateStatistics(theOne);
		for (int g=0; g < aggregateGroups.size(); g++) {
			aggregateGroups.get(g).unitRemovedUpdateStatistics(theOne);
		}
		return theOne;
	}
}
