/*
 * Scores a statistic as weight times its signed distance from targetValue, so values below the
 * target give negative scores. With target 50, weight 3 and value 55, the score is 15.
 */
package com.dravetro.synthesizer;

public class Target extends AbstractTarget {

	final double targetValue;
	
	@Override
	public double goodnessOfFit() {
		return weight*(s.getValue()-targetValue);
	}
	
	public Target(UpdateStatistic statistic, double targetValue, double weight, String name) {
		super(statistic, name, weight);
		this.targetValue = targetValue;
	}



	@Override
	public void valueChanged(double newValue, double amountChanged) {
		for (int l=0; l<myGofListeners.size(); l++) {
			// Every change is passed on scaled by weight, with no check for a zero change.
			myGofListeners.get(l).valueChanged(weight*(newValue - targetValue),weight*amountChanged);
		}
		changesThatHaveOccured += weight*amountChanged;

	}

	@Override
	public String toString() {
		return myName+" t:"+targetValue+" v:"+s.getValue()+" w:"+weight;
	}

}
