/*
 * Penalizes a statistic that falls outside the range from lowTarget to highTarget. Inside the
 * range the penalty is 0. Outside it the penalty is weight times the distance past the bound times
 * that side's slope. valueChanged rebuilds the old statistic value from the change and notifies
 * listeners only when the penalty itself moves.
 */
package com.dravetro.synthesizer;

public class InstanceCountTarget extends AbstractTarget {

	/**
	 * Below lowTarget the distance (sValue - lowTarget) is negative, so lessInstancesPenaltySlope
	 * must be negative for the penalty there to be positive.
	 */
	double moreInstancesPenaltySlope, lessInstancesPenaltySlope; // slopes of penalty per instance
	double highTarget;
	double lowTarget;
	
	public InstanceCountTarget(UpdateStatistic statistic, double lowTargetParam, double highTargetParam,
			double weightParam, double lessInstancesPenaltySlopeParam,
			double moreInstancesPenaltySlopeParam, String name) {
		super(statistic, name, weightParam);
		if (highTargetParam<lowTargetParam) {
			throw new RuntimeException("highTarget instance count < lowTarget instance count");
		}
		moreInstancesPenaltySlope = moreInstancesPenaltySlopeParam;
		lessInstancesPenaltySlope = lessInstancesPenaltySlopeParam;
		highTarget = highTargetParam;
		lowTarget = lowTargetParam;
	}

	@Override
	public double goodnessOfFit() {
		return goodnessOfFitCalc(s.getValue());
	}
	
	private double goodnessOfFitCalc(double sValue) {
		if (sValue>highTarget) {
			// With highTarget 20, weight 2, slope 0.5 and value 24, the penalty is 2*4*0.5 = 4.
			return weight*(sValue-highTarget)*moreInstancesPenaltySlope;
		} else if (sValue<lowTarget) {
			// With lowTarget 10, weight 2, slope -1 and value 7, the penalty is 2*(-3)*(-1) = 6.
			return weight*(sValue - lowTarget)*lessInstancesPenaltySlope;
		} else {
			return 0;
		}

	}
	
	@Override
	public void valueChanged(double newValue, double amountChanged) {
		// The old value is derived from the new value and the change, so no prior value needs
		// storing.
		double oldValue = newValue-amountChanged;
		double newMyVal = goodnessOfFitCalc(newValue);
		double oldMyVal = goodnessOfFitCalc(oldValue);
		// A move that stays inside the range gives 0 before and after, so listeners are not told.
		if (newMyVal != oldMyVal) {
			for (int l=0; l<myGofListeners.size(); l++) {
				myGofListeners.get(l).valueChanged(newMyVal,newMyVal-oldMyVal);
			}
			changesThatHaveOccured += (newMyVal-oldMyVal);
		}

	}
	
	@Override
	public String toString() {
		return myName+" "+lowTarget+"<t<"+highTarget+" v:"+s.getValue()+" w:"+weight+ " penalty:"+goodnessOfFitCalc(s.getValue());
	}

}
