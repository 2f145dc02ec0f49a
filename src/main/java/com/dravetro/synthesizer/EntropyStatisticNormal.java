/*
 * Gives each row with positive weight a discrete normal distribution whose mean is the row's
 * expected count. Rows whose weight is not positive get a ZeroDistribution. One constructor scales
 * the standard deviation from the mean. The other builds it from each row's min and max. Both sum
 * -p*ln(p) at the whole counts next to the mean into maxEntropy, then call recalculate for the
 * starting score.
 */
package com.dravetro.synthesizer;

import org.apache.commons.math3.distribution.IntegerDistribution;

public class EntropyStatisticNormal extends EntropyStatistic {

	final double maxEntropyCalc;
	
	public EntropyStatisticNormal(PopulationGroup group, String name, double[] cumulativePickWeightsParam,
			double totalPickWeight, int totalCount, double sdMultiplier) {
		super(group, name, cumulativePickWeightsParam, totalPickWeight, totalCount);
		IntegerDistribution oldOne = null;
		double oldCount = 0;
		double entropySummer = 0;
		for (int i=0; i<distributions.length; i++) {
			// This is the row's own weight, taken from the running totals.
			double myWeight = cumulativePickWeights[i] - (i==0? 0 : cumulativePickWeights[i-1]);
			// A zero-weight row does not reset oldOne, so equal-weight rows around it still share
			// a distribution.
			if (myWeight>0) {
				if (oldOne != null) {
					if (oldCount == myWeight) {
						distributions[i] = oldOne;
					} else {
						oldOne = null;
					}
				}
				if (oldOne == null) {
					// With weight 1 out of 4 and totalCount 40, the mean is 10 and the standard
					// deviation is 10 times sdMultiplier.
					distributions[i] = new CachingDiscreteNormalDistribution(myWeight*totalCount/totalPickWeight, myWeight*totalCount/totalPickWeight * sdMultiplier);
					oldCount = myWeight;
					oldOne = distributions[i];
				}
			} else {
				distributions[i] = new ZeroDistribution();
			}
			// This uses the larger probability of the floor and ceiling of the mean, so a
			// fractional mean such as 3.75 is checked at 3 and 4.
			double prob1 = distributions[i].probability((int)Math.ceil(myWeight*totalCount/totalPickWeight));
			double prob2 = distributions[i].probability((int)Math.floor(myWeight*totalCount/totalPickWeight));
			double prob = Math.max(prob1,prob2);
			if (prob >0){
				entropySummer = entropySummer - prob*Math.log(prob);
			}
		}
		this.maxEntropyCalc = entropySummer;
		recalculate();
	}

	@Override
	double maxEntropy() {
		return maxEntropyCalc;
	}

	// constructor which takes the mins and maxs for each group, and
	// sets the standard deviation to 1.2 times the larger distance
	// from the mean to the min or the max.
	public EntropyStatisticNormal(PopulationGroup group, String name, double[] cumulativePickWeightsParam,
			double totalPickWeight, int totalCount, int[][] minsAndMaxs) {
		super(group, name, cumulativePickWeightsParam, totalPickWeight, totalCount);
		IntegerDistribution oldOne = null;
		double oldSDev = 0;
		double oldCount = 0;
		double entropySummer = 0;
		for (int i=0; i<distributions.length; i++) {
			double myWeight = cumulativePickWeights[i] - (i==0? 0 : cumulativePickWeights[i-1]);
			// minsAndMaxs[i] must hold the min at [0] and the max at [1] for every row,
			// zero-weight rows included. For example, with mean 10, min 6 and max 15, the larger
			// distance is 5, so sDev is 6.
			double sDev = 1.2*Math.max(minsAndMaxs[i][1]-myWeight*totalCount/totalPickWeight, myWeight*totalCount/totalPickWeight - minsAndMaxs[i][0]);
			if (myWeight > 0) {
				if (oldOne != null) {
					// Reuse needs both the weight and the standard deviation to match, because
					// rows with equal weight can still have different ranges.
					if (oldSDev == sDev && oldCount == myWeight) {
						distributions[i] = oldOne;
					} else {
						oldOne = null;
					}
				}
				if (oldOne == null) {
					distributions[i] = new CachingDiscreteNormalDistribution(myWeight*totalCount/totalPickWeight, sDev);
					oldSDev = sDev;
					oldCount = myWeight;
					oldOne = distributions[i];
				}
			} else {
				// Zero-weight rows still read their min and max above, but that standard deviation
				// is not used.
				distributions[i] = new ZeroDistribution();
			}
			double prob1 = distributions[i].probability((int)Math.ceil(myWeight*totalCount/totalPickWeight));
			double prob2 = distributions[i].probability((int)Math.floor(myWeight*totalCount/totalPickWeight));
			double prob = Math.max(prob1,prob2);
			if (prob >0){
				entropySummer = entropySummer - prob*Math.log(prob);
			}
		}
		this.maxEntropyCalc = entropySummer;
		recalculate();
	}

}
