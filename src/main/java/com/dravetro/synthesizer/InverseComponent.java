/*
 * Turns a statistic into a goodness-of-fit value that shrinks as the statistic grows, and passes
 * its changes on to listeners.
 */
package com.dravetro.synthesizer;

// places a penalty of weight/sValue for a statistic which gives sValue
public class InverseComponent extends AbstractTarget {

	@Override
	public String toString() {
		return myName+" entropyVal:"+s.getValue()+" inverse:"+goodnessOfFit()+" w:"+weight;
	}

	InverseComponent(UpdateStatistic statistic, String name, double weightParam) {
		super(statistic, name, weightParam);
	}

	@Override
	public void valueChanged(double newValue, double amountChanged) {
		double oldValue = newValue - amountChanged;
		double newMyVal = goodnessOfFitCalc(newValue);
		double oldMyVal = goodnessOfFitCalc(oldValue);
		// Listeners are told on every change, even when the inverse stays the same.
		for (int l=0; l<myGofListeners.size(); l++) {
			myGofListeners.get(l).valueChanged(newMyVal,newMyVal-oldMyVal);
		}
		changesThatHaveOccured += (newMyVal-oldMyVal);
	}

	@Override
	public double goodnessOfFit() {
		return goodnessOfFitCalc(s.getValue());
	}

	private double goodnessOfFitCalc(double sValue) {

		// A statistic of 0 gives Infinity, or NaN if weight is also 0.
		return weight/sValue;
	}



}
