/*
 * Turns an entropy score into a penalty equal to weight divided by the entropy, so a larger
 * entropy gives a smaller penalty. Each change of the entropy is passed on to listeners.
 */
package com.dravetro.synthesizer;

public class InverseEntropyComponent extends AbstractTarget {

	@Override
	public String toString() {
		// Dividing by weight shows the bare 1/entropy. With entropy 2 and weight 10 the penalty is
		// 5 and the value shown is 0.5.
		return myName+" entropyVal:"+s.getValue()+" inverse:"+goodnessOfFit()/weight+" w:"+weight;
	}

	InverseEntropyComponent(EntropyStatistic statistic, String name, double weightParam) {
		super(statistic, name, weightParam);
	}

	@Override
	public void valueChanged(double newValue, double amountChanged) {
		double oldValue = newValue - amountChanged;
		double newMyVal = goodnessOfFitCalc(newValue);
		double oldMyVal = goodnessOfFitCalc(oldValue);
		for (int l=0; l<myGofListeners.size(); l++) {
			myGofListeners.get(l).valueChanged(newMyVal,newMyVal-oldMyVal);
		}
		// This is updated on every notification, even when the change is 0.
		changesThatHaveOccured += (newMyVal-oldMyVal);
	}

	@Override
	public double goodnessOfFit() {
		return goodnessOfFitCalc(s.getValue());
	}

	private double goodnessOfFitCalc(double sValue) {

		return weight/sValue;
	}



}
