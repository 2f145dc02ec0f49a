/*
 * Gives each row with positive weight a discrete log-normal distribution. Its mode is the row's
 * expected count and its standard deviation is that mode times sdMultiplier. Rows whose weight is
 * not positive get a ZeroDistribution. maxEntropy sums -p*ln(p) at the count next to the mode, and
 * recalculate then sets the starting score. The constructor that takes mins and maxes always
 * throws.
 */
package com.dravetro.synthesizer;

import org.apache.commons.math3.distribution.IntegerDistribution;

public class EntropyStatisticLogNormal extends EntropyStatistic {

	final double maxEntropyCalc;
	
	public EntropyStatisticLogNormal(PopulationGroup group, String name, double[] cumulativePickWeightsParam,
			double totalPickWeight, int totalCount, double sdMultiplier) {
		super(group, name, cumulativePickWeightsParam, totalPickWeight, totalCount);
		IntegerDistribution oldOne = null;
		double entropySummer = 0;
		double oldCount = 0;
		for (int i=0; i<distributions.length; i++) {
			double myWeight = cumulativePickWeights[i] - (i==0? 0 : cumulativePickWeights[i-1]);
			// A row with weight 0 gets a ZeroDistribution instead of a log-normal with mode 0.
			if (myWeight>0) {
				// A zero-weight row leaves oldOne unchanged. So equal-weight rows on either side
				// of it share one instance.
				if (oldOne != null) {
					if (oldCount == myWeight) {
						distributions[i] = oldOne;
					} else {
						oldOne = null;
					}
				}
				if (oldOne == null) {
					// With weight 2 out of 8 and totalCount 100, the mode is 25 and the standard
					// deviation is 25 times sdMultiplier.
					distributions[i] = CachingDiscreteLogNormalDistribution.createFromModeAndStandardDeviation(myWeight*totalCount/totalPickWeight, myWeight*totalCount/totalPickWeight * sdMultiplier);
					oldCount = myWeight;
					oldOne = distributions[i];
				}
			} else {
				distributions[i] = new ZeroDistribution();
			}
			// This takes the larger probability of the two whole counts around the mode, e.g. 3
			// and 4 for a mode of 3.75.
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

	public EntropyStatisticLogNormal(PopulationGroup group, String name, double[] cumulativePickWeightsParam,
			double totalPickWeight, int totalCount, int[][] minsAndMaxs) {
		super(group, name, cumulativePickWeightsParam, totalPickWeight, totalCount);
		// The superclass constructor has already run when this throws, so no usable instance is
		// ever returned.
		throw new RuntimeException("Automatic calculation of the log normal distribution from mins and maxes is not yet supported");
		
	}

	@Override
	double maxEntropy() {
		return maxEntropyCalc;
	}

}
