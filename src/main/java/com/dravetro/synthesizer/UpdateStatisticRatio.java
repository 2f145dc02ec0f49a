/*
 * Maintains the ratio of two other statistics, taken as 0 whenever the denominator is 0. It caches
 * both operand values and registers a listener on each, so that a change in either recomputes the
 * ratio and notifies this statistic's listeners only when the ratio actually moves. unitAdded and
 * unitRemoved forward to both operands, whose listeners then update the ratio, and recalculate
 * rebuilds both operands before recomputing.
 */
package com.dravetro.synthesizer;

/**
 * Keeps an up to date statistic for the ratio of two different
 * {@link UpdateStatistic}s
 * 
 * 
 */
class UpdateStatisticRatio extends UpdateStatistic {
	double value = 0;
	double numeratorValue;
	double denominatorValue;
	UpdateStatistic numerator;
	UpdateStatistic denominator;

	/**
	 * @param group The PopulationGroup that the statistic is computed for
	 * @param numerator The value computed as the numerator
	 * @param denominator The value computed as the denominator
	 * @param name A convenient name for the UpdateStatistic
	 */
	UpdateStatisticRatio(final PopulationGroup group,
			final UpdateStatistic numerator, final UpdateStatistic denominator,
			final String name) {
		// No specifier is passed, so the named constructor is used and toString is never called on
		// it.
		super(group, null, name);
		this.numerator = numerator;
		this.denominator = denominator;
		// Seeding both cached values here lets each listener replace just its own side and still
		// divide a matching pair.
		numeratorValue = numerator.getValue();
		denominatorValue = denominator.getValue();
		if (denominatorValue == 0) {
			value = 0;
		} else {
			value = numeratorValue / denominatorValue;
		}
		numerator.addValueChangedListener(new ValueChangedListener() {

			@Override
			public void valueChanged(final double newNumeratorValue,
					final double amountNumeratorChanged) {
				// Example: numerator 6 to 8 with denominator 4 moves the ratio from 1.5 to 2 and
				// fires (2, 0.5).
				numeratorValue = newNumeratorValue;
				final double oldValue = value;
				if (denominatorValue != 0) {
					value = numeratorValue / denominatorValue;
				} else {
					value = 0;
				}
				// No notification when the ratio is unchanged, e.g. while the denominator stays 0.
				if (value != oldValue) {
					fireValueChanged(value, value - oldValue);
				}

			}
		});
		denominator.addValueChangedListener(new ValueChangedListener() {

			@Override
			public void valueChanged(final double newDenominatorValue,
					final double amountDenominatorChanged) {
				denominatorValue = newDenominatorValue;
				final double oldValue = value;
				if (denominatorValue == 0) {
					value = 0;
				} else {
					value = numeratorValue / denominatorValue;
				}
				if (value != oldValue) {
					fireValueChanged(value, value - oldValue);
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
		// The operands are rebuilt first, then the cached values are read directly from them.
		numerator.recalculate();
		denominator.recalculate();
		numeratorValue = numerator.getValue();
		denominatorValue = denominator.getValue();
		if (denominatorValue == 0) {
			value = 0;
		} else {
			value = numeratorValue / denominatorValue;
		}
		numberOfUpdates = 0;
		fireValueChanged(value, value - oldValue);
	}

	@Override
	void unitAdded(final Unit newUnit) throws ZeroProbabilityException {
		numberOfUpdates++;
		ZeroProbabilityException failed = null;
		// The numerator's failure is held until the denominator is also updated, so both operands
		// see the unit before the exception is rethrown.
		try {
		   numerator.unitAdded(newUnit);
		} catch (ZeroProbabilityException e) {
			failed = e;
		}
		denominator.unitAdded(newUnit);
		if (failed != null) {throw failed;}
	}

	@Override
	void unitRemoved(final Unit unit2Remove) {
		numberOfUpdates++;
		numerator.unitRemoved(unit2Remove);
		denominator.unitRemoved(unit2Remove);
	}

}
