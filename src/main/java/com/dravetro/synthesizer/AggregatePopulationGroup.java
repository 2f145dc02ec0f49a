package com.dravetro.synthesizer;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An AggregatePopulationGroup keeps track of nothing but a list of member
 * ElementalPopulationGroups, which can only be added to the AggregatePopulationGroup
 * and not removed from it.  AggregatePopulationGroups have no Units, but just have
 * this list of member sub-groups
 */
public class AggregatePopulationGroup extends PopulationGroup {

	ArrayList<PopulationGroup> mySubGroups = new ArrayList<PopulationGroup>();

	public AggregatePopulationGroup(String name) {
		super(name);
	}

	/**
	 * Add a sub-ElementalGroup and register this group with it.
	 */
	
	void addGroup(ElementalPopulationGroup g) {
		mySubGroups.add(g);
		g.addAggregateGroup(this);
	}

	/**
	 * Return all the units of all the sub-ElementalPopulationGroups
	 */
	@Override
	public Collection<Unit> getUnits() {
		ArrayList<Unit> allHouseholds = new ArrayList<Unit>();
		for (int i=0; i < mySubGroups.size(); i++) {
			allHouseholds.addAll(mySubGroups.get(i).getUnits());
		}
		return allHouseholds;
	}

}
