package com.dravetro.synthesizer;

import java.util.ArrayList;

/**
 * Maintains a statistic that is the sum of other update statistics. It
 * receives updates from its children, keeps track of the sum, and passes the
 * sum on to its own listeners as a single statistic.
 *
 */
class UpdateStatisticSum extends UpdateStatistic {
	double value = 0;

   ArrayList<Double> values = new ArrayList<Double>();
	ArrayList<UpdateStatistic> subStats = new ArrayList<UpdateStatistic>();

	UpdateStatisticSum(final PopulationGroup group, final String name) {
		super(group, null, name);

		
	}

   // subStat is an UpdateStatistic to aggregate into the sum
   void add(final UpdateStatistic subStat) {
		subStats.add(subStat);
		final double aValue = subStat.getValue();
		values.add(aValue);
		// The child's current value counts toward the sum from the moment it is added.
		value += aValue;
		// The captured index keeps values and subStats in parallel, in the order of add.
		final int index = values.size() - 1;
		subStat.addValueChangedListener(new ValueChangedListener() {
			
			@Override
			public void valueChanged(final double newValue, final double amountChanged) {
				values.set(index, newValue);
				// Adjusts by the delta, so the sum stays right only if amountChanged matches the
				// change in newValue.
				value += amountChanged;
				if (amountChanged != 0){
					fireValueChanged(value,amountChanged);
				}			   
			}
		});		
	}

	@Override
	public double getValue() {
		return value;
	}

	@Override
	void recalculate() {
		final double oldValue = value;
		value = 0;
		for (int i=0;i<values.size();i++) {
			subStats.get(i).recalculate();
			values.set(i, subStats.get(i).getValue());
			value += values.get(i);
		}
		numberOfUpdates = 0;
		fireValueChanged(value,value-oldValue);
	}

	@Override
	void unitAdded(final Unit newUnit) throws ZeroProbabilityException {
		numberOfUpdates++;
		// The sum itself changes through the children's listeners. An exception from one child
		// skips the remaining children.
		for (final UpdateStatistic subStat : subStats) {		   
		   subStat.unitAdded(newUnit);
		}
	}

	@Override
	void unitRemoved(final Unit unit2Remove) {
		numberOfUpdates++;
		for (final UpdateStatistic subStat : subStats) {
		   subStat.unitRemoved(unit2Remove);
		}
	}

}
