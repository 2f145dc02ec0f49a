/*
 * Implements the commons-math IntegerDistribution for a distribution with all its mass at 0. The
 * probability is 1 at x = 0, the cumulative probability is 1 from 0 upward, the mean and variance
 * are 0 and the support is [0, 0]. Sampling always gives 0 with no randomness, so reseeding does
 * nothing.
 */
package com.dravetro.synthesizer;

import org.apache.commons.math3.distribution.IntegerDistribution;

public class ZeroDistribution implements IntegerDistribution {

	@Override
	public double probability(final int x) {
		if (x == 0){
			return 1.0;
		} else {
			return 0.0;
		}
	}

	@Override
	public double cumulativeProbability(final int x) {
		if (x >= 0) {
			return 1.0;
		}
		return 0.0;
	}

	@Override
	public double cumulativeProbability(final int lower, final int upper) {
		// Returns 1 only when the interval (lower, upper] contains 0, e.g. (-1, 0] gives 1 and (0,
		// 5] gives 0.
		if (upper >= 0 && lower < 0) {
			return 1.0;
		}
		return 0.0;
	}

	@Override
	public int inverseCumulativeProbability(final double p) {
		return 0;
	}

	@Override
	public double getNumericalMean() {
		return 0.0;
	}

	@Override
	public double getNumericalVariance() {
		return 0.0;
	}

	@Override
	public int getSupportLowerBound() {
		return 0;
	}

	@Override
	public int getSupportUpperBound() {
		return 0;
	}

	@Override
	public boolean isSupportConnected() {
		return true;
	}
 
	@Override
	public void reseedRandomGenerator(final long seed) {		
	}

	@Override
	public int sample() {
		return 0;
	}

	@Override
	public int[] sample(final int sampleSize) {
		// Java zero-fills a new int array, so every element is 0.
		final int[] samples = new int[sampleSize];
		return samples;
	}	

}
