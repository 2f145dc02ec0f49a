/*
 * Keeps an int running sum of a per-unit integer value from subclasses over the group's units.
 * unitAdded adds the unit's value and unitRemoved subtracts it, doing nothing when it is zero.
 * recalculate sums all current units again and reports the net change once.
 */
package com.dravetro.synthesizer;

abstract class UpdateStatisticInt extends UpdateStatistic {
	int value;

	UpdateStatisticInt(final PopulationGroup group, final Object whichStatistic,
			final String name) {
		super(group, whichStatistic, name);
	}

	@Override
	public double getValue() {
		return value;
	}

	@Override
	void unitAdded(final Unit newUnit) {
		final double change = valueOfTheStatisticForAUnit(newUnit);
		if (change != 0) {
			// The compound assignment casts the double result back to int before it is stored.
			value += change;
			numberOfUpdates++;
			fireValueChanged(value, change);
		}
	}

	@Override
	void unitRemoved(final Unit unit2Remove) {
		final double change = -valueOfTheStatisticForAUnit(unit2Remove);
		if (change != 0) {
			value += change;
			numberOfUpdates++;
			fireValueChanged(value, change);
		}
	}

	abstract int valueOfTheStatisticForAUnit(Unit unit);

	@Override
	void recalculate() {
		final double oldValue = value;
		value = 0;
		for (final Unit unit : group.getUnits()) {
			value += valueOfTheStatisticForAUnit(unit);
		}
		numberOfUpdates = 0;
		fireValueChanged(value, value - oldValue);
	}

}
