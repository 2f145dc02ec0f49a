/*
 * Gives each row a binomial distribution with totalCount trials and success probability equal to
 * the row's weight divided by totalPickWeight. The previous row's instance is reused when two
 * consecutive rows have equal weight. The -p*ln(p) of each row's most likely count near its
 * expected value is summed once and kept as maxEntropy. The constructor then calls recalculate so
 * the score matches the empty counts.
 */
package com.dravetro.synthesizer;

import org.apache.commons.math3.distribution.IntegerDistribution;

public class EntropyStatisticBinomial extends EntropyStatistic {

	final double maxEntropyCalc;
	
	public EntropyStatisticBinomial(PopulationGroup group, String name, double[] cumulativePickWeightsParam,
			double totalPickWeight, int totalCount) {

		super(group, name, cumulativePickWeightsParam, totalPickWeight, totalCount);
		IntegerDistribution oldOne = null;
		double oldCount = 0;
		double entropySummer = 0;
		for (int i=0; i<distributions.length; i++) {
			// With cumulative weights {2,5,5}, the row weights come out as 2, 3 and 0.
			double count = cumulativePickWeights[i] - (i==0? 0 : cumulativePickWeights[i-1]);
			if (oldOne != null) {
				if (oldCount == count) {
					distributions[i] = distributions[i-1];
				} else {
					oldOne = null;
				}
			}
			if (oldOne == null) {
				distributions[i] = new CachingBinomialDistribution(totalCount, count/totalPickWeight);
				oldCount = count;
				oldOne = distributions[i];
			}
			// The expected count can be fractional. With totalCount 10 and weight 3 out of 8 it is
			// 3.75, so the larger of the probabilities at 4 and 3 is used.
			double prob1 = distributions[i].probability((int)Math.ceil(totalCount*count/totalPickWeight));
			double prob2 = distributions[i].probability((int)Math.floor(totalCount*count/totalPickWeight));
			double prob = Math.max(prob1,prob2);
			if (prob >0){
				entropySummer = entropySummer - prob*Math.log(prob);
			}
		}
		maxEntropyCalc = entropySummer;

		recalculate();
	}
	
	@Override
	double maxEntropy() {
		return maxEntropyCalc;
	}

	

}
