package com.dravetro.synthesizer;

import org.apache.log4j.Logger;

/**
 * Keeps an up to date average statistic for a {@link PopulationGroup}. NaN
 * values are ignored in computing the average. The current count of NaN values
 * must be kept track of.
 * 
 * 
 */
abstract class UpdateStatisticAverage extends UpdateStatistic {
	static Logger logger = Logger.getLogger(UpdateStatisticAverage.class);
	int nullCount = 0;
	double value;

	/**
	 * @param group the group that has to be kept up to date
	 * @param whichStatistic a code that specifies the value of the statistic
	 * uniquely, e.g. for derived values, a combination of values
	 */
	UpdateStatisticAverage(final PopulationGroup group,
			final Object whichStatistic) {
		super(group, whichStatistic);
	}

	/**
	 * @param group the group that has to be kept up to date
	 * @param whichStatistic a code that specifies the value of the statistic
	 * uniquely, e.g. for derived values, a combination of values
	 * @param name convenience name
	 */
	UpdateStatisticAverage(final PopulationGroup group,
			final Object whichStatistic, final String name) {
		super(group, whichStatistic, name);
		
	}

	@Override
	void unitAdded(final Unit newUnit) {
		// The formulas below assume group.unitCount already includes newUnit.
		if (group.unitCount.value == 0){
			throw new RuntimeException("trying to update the average for the affect of adding a household, but the household count is zero!");
		}
		final double oldValue = value;
		final double unitValue = valueOfTheStatisticForAUnit(newUnit);
		// NaN units only raise nullCount; the average is unchanged and no event fires.
		if (Double.isNaN(unitValue)) {
			nullCount++;
			return;
		}
		// Average 10 over 3 units, unitCount now 4, no NaNs, new value 14: (10*3 + 14)/4 = 11.
		value = (value * (group.unitCount.value - nullCount - 1) + unitValue)
				/ (group.unitCount.value - nullCount);
		numberOfUpdates++;
		fireValueChanged(value, value - oldValue);
	}

	@Override
	void unitRemoved(final Unit unit2Remove) {
		final double oldValue = value;
		final double unitValue = valueOfTheStatisticForAUnit(unit2Remove);
		if (Double.isNaN(unitValue)) {
			nullCount--;
			if (nullCount < 0) {
				final String msg = "Something went wrong, counting null values "
						+ "in samples table for "
						+ this
						+ " and it went negative";
				logger.fatal(msg);
				throw new RuntimeException(msg);
			}
			return;
		}
		// only average when some non-NaN units remain
		if (group.unitCount.value - nullCount > 0) {
			value = (value * (group.unitCount.value - nullCount + 1) - valueOfTheStatisticForAUnit(unit2Remove))
					/ (group.unitCount.value - nullCount);
		} else {
			// With no non-NaN units left, the average is reported as 0.
			value = 0;
		}
		numberOfUpdates++;
		fireValueChanged(value, value - oldValue);

	}

	@Override
	void recalculate() {
		final double oldValue = value;
		value = 0;
		int count = 0;
		nullCount = 0;
		for (final Unit unit : group.getUnits()) {
			final double unitValue = valueOfTheStatisticForAUnit(unit);
			if (!Double.isNaN(unitValue)) {
				value += unitValue;
				count++;
			} else {
				nullCount++;
			}
		}
		// With no non-NaN units the average stays 0 instead of dividing by zero.
		if (count > 0) {
			value /= count;
		}
		numberOfUpdates = 0;
		// Fires even when the value did not change.
		fireValueChanged(value, value - oldValue);
	}

	abstract double valueOfTheStatisticForAUnit(Unit unit);

	@Override
	public double getValue() {
		return value;
	}

}
