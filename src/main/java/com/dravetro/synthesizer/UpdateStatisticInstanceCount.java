package com.dravetro.synthesizer;

/**
 * Keeps track of the number of instances of one type of unit in a
 * {@link PopulationGroup}
 * 
 */
public class UpdateStatisticInstanceCount extends UpdateStatistic {
	private int value;
	private final int myId;

	/**
   * @param group
   *          The {@link PopulationGroup} to keep track of
	 * @param id
	 *          the category looked for
	 */
	public UpdateStatisticInstanceCount(final PopulationGroup group, final int id) {
		super(group, "ICount " + id);
		myId = id;
	}

	@Override
	public double getValue() {
		return value;
	}

	@Override
	void unitAdded(final Unit newUnit) {
		// The int id is widened to long for comparison with the unit id.
		if (newUnit.getId() == myId) {
			value++;
			numberOfUpdates++;
			// The delta is always +1 or -1, matching the single unit added or removed.
			fireValueChanged(value,1);
		}
	}

	@Override
	void unitRemoved(final Unit unit2Remove) {
		if (unit2Remove.getId() == myId) {
			value--;
			numberOfUpdates++;
			fireValueChanged(value,-1);
		}
	}

	@Override
	void recalculate() {
		// Rebuilds the count by scanning all units and reports the net difference as one event.
		final int oldValue = value;
		value = 0;
		for (final Unit unit : group.getUnits()) {
			if (unit.getId() == myId) {
				value++;
			}
		}
		numberOfUpdates = 0;
		fireValueChanged(value,value-oldValue);
	}

}
