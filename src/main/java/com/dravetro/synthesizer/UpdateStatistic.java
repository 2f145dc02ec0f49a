/*
 * Abstract base for statistics of a PopulationGroup that are kept current as units are added and
 * removed. When the group is non-null, each constructor registers the new statistic with it
 * through addStatistic. Subclasses supply getValue, unitAdded, unitRemoved and recalculate, and
 * call fireValueChanged to pass each change on to listeners.
 */
package com.dravetro.synthesizer;

import java.util.ArrayList;

/**
 * For a partial store aggregate statistics and to make derived targets and
 * targets more convenient
 * 
 */
abstract class UpdateStatistic {
	/**
	 * Listeners are told in the order they were added, each with the new value and the signed
	 * change, e.g. 5 to 7 sends (7, 2).
	 */
	protected void fireValueChanged(double newValue, double amountChanged) {
		for (int i = 0; i < myValueChangedListeners.size(); i++) {
			myValueChangedListeners.get(i).valueChanged(newValue, amountChanged);
		}
	}

	String myName;
	private ArrayList<ValueChangedListener> myValueChangedListeners = new ArrayList<ValueChangedListener>();

   // these are accessed in subclasses
	final Object statisticSpecifier;
   final PopulationGroup group;
	int numberOfUpdates;

	UpdateStatistic(final PopulationGroup group, final Object whichStatistic) {
		statisticSpecifier = whichStatistic;
		// Calls toString on whichStatistic, so this constructor needs a non-null specifier;
		// statistics without one use the named constructor.
		this.myName = "Statistic: " + whichStatistic.toString();

		this.group = group;
		if (group != null) {
			group.addStatistic(this);
		}

	}

	UpdateStatistic(final PopulationGroup group, final Object whichStatistic,
			final String name) {
		this.statisticSpecifier = whichStatistic;
		this.group = group;
		if (group != null) {
			group.addStatistic(this);
		}
		this.myName = name;
	}

	public abstract double getValue();

	abstract void unitAdded(Unit newUnit) throws ZeroProbabilityException;

	abstract void unitRemoved(Unit unit2Remove);

	abstract void recalculate();

	public void addValueChangedListener(final ValueChangedListener listener) {
		myValueChangedListeners.add(listener);

	}

	@Override
	public String toString() {
		return myName;
	}
}
