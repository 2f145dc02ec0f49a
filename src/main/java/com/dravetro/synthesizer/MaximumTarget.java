/*
 * Penalizes a statistic only above targetValue, at weight per unit of excess. valueChanged clamps
 * both the old and new penalties at 0 and notifies listeners only when the penalty moves.
 */
package com.dravetro.synthesizer;

public class MaximumTarget extends AbstractTarget {

	final double targetValue;

	@Override
	public double goodnessOfFit() {
		double value = s.getValue();
		if (value <= targetValue) {
			return 0;
		} else {
			// With target 100, weight 2 and value 103, the penalty is 6.
			return weight*(s.getValue()-targetValue);
		}
	}
	
	public MaximumTarget(UpdateStatistic statistic, double targetValue,
			double weight, String name) {
		super(statistic,name, weight);
		this.targetValue = targetValue;
	}

	@Override
	public void valueChanged(double newValue, double amountChanged) {
			// Going from 98 to 103 with weight 2 gives an old penalty of -4, clamped to 0, and a
			// new penalty of 6. So the change is 6.
			double newGof = weight*(newValue - targetValue);
			double oldGof = weight*(newValue - amountChanged - targetValue);
			if (newGof<0) {
				newGof =0;
			}
			if (oldGof<0) {
				oldGof = 0;
			}
			// Changes that stay at or below the target leave both penalties at 0, so nobody is
			// notified.
			if (newGof != oldGof) {
				for (int l=0; l<myGofListeners.size(); l++) {
					myGofListeners.get(l).valueChanged(newGof,newGof-oldGof);
				}
				changesThatHaveOccured += (newGof-oldGof);
			}
		
	}
	
	@Override
	public String toString() {
		return myName+" t:"+targetValue+" v:"+s.getValue()+" w:"+weight;
	}

}
