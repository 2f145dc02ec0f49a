package com.dravetro.synthesizer;

/**
 * Keeps track of the number of elements in a
 * {@link PopulationGroup}
 * 
 */
public class UpdateStatisticUnitCount extends UpdateStatisticInt {

	/**
	 * @param group
   *          The {@link PopulationGroup} to keep track of
   * 
	 * @param name
   *          A convenience name for this object
	 */
	UpdateStatisticUnitCount(final PopulationGroup group, final String name) {
		super(group, null, name);
		
	}

	@Override
	int valueOfTheStatisticForAUnit(final Unit unit) {
		// Every unit contributes 1, so the value is the number of units added minus removed.
		return 1;
	}

}
