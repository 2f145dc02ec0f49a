/*
 * Keeps a double running sum of a per-unit value supplied by subclasses over the group's units.
 * unitAdded adds the unit's value and unitRemoved subtracts it, both skipping the update and
 * notification when it is zero. recalculate rebuilds the sum from the group's units and fires once
 * with the net change.
 */
package com.dravetro.synthesizer;

abstract class UpdateStatisticDouble extends UpdateStatistic {
	double value;

	UpdateStatisticDouble(final PopulationGroup group, final Object whichStatistic,
			final String name) {
		super(group, whichStatistic, name);
	}

	@Override
	void unitRemoved(final Unit unit2Remove) {
		final double change = -valueOfTheStatisticForAUnit(unit2Remove);
		// A zero contribution leaves the sum as it was, so no update is counted and no listener is
		// called.
		if (change != 0) {
			value += change;
			numberOfUpdates++;
			fireValueChanged(value, change);
		}
	}

	@Override
	void unitAdded(final Unit newUnit) {
		final double change = valueOfTheStatisticForAUnit(newUnit);
		if (change != 0) {
			value += change;
			numberOfUpdates++;
			fireValueChanged(value, change);
		}
	}

	abstract double valueOfTheStatisticForAUnit(Unit unit);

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

	@Override
	public double getValue() {
		return value;
	}

}
