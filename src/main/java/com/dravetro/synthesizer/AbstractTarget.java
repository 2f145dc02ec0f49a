/*
 * Base for fit targets that wrap one UpdateStatistic. The constructor registers the target as a
 * listener on that statistic, and recalculate delegates to it. toString and writeTargetFit print
 * the name, the statistic's current value and the weight. changesThatHaveOccured is only read and
 * zeroed here.
 */
package com.dravetro.synthesizer;

import java.io.PrintStream;
import java.util.ArrayList;

public abstract class AbstractTarget implements ValueChangedListener,
		GofComponent {

	protected final UpdateStatistic s;
	protected final String myName;
	protected final double weight;

	protected double changesThatHaveOccured;

	protected ArrayList<ValueChangedListener> myGofListeners = new ArrayList<ValueChangedListener>();

	AbstractTarget(UpdateStatistic s, String myName, double weight) {
		this.s = s;
		this.myName = myName;
		this.weight = weight;
		s.addValueChangedListener(this);
	}

	@Override
	public void addGofListener(ValueChangedListener v) {
		myGofListeners.add(v);
	}

	@Override
	public void recalculate() {
		s.recalculate();
	}
	
	@Override
	public String toString() {
		return myName + " v:" + s.getValue() + " w:" + weight;
	}

	@Override
	public double getChangesThatHaveOccured() {
		return changesThatHaveOccured;
	}

	@Override
	public void resetChangesThatHaveOccured() {
		changesThatHaveOccured = 0.0;
	}

	@Override
	public void writeTargetFit(PrintStream p) {
		p.println(this.toString());
		
	}

}
