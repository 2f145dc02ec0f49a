/*
 * Makes a normal distribution usable as an integer distribution. Each integer x owns the
 * continuous interval from x-0.5 to x+0.5, and cumulative values are read at x+0.5. Samples and
 * quantiles are rounded to the nearest integer. Point and cumulative probabilities are cached per
 * x through soft references, so the garbage collector may clear entries, which are then
 * recomputed.
 */
package com.dravetro.synthesizer;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.apache.commons.math3.distribution.IntegerDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.exception.NumberIsTooLargeException;
import org.apache.commons.math3.exception.OutOfRangeException;

public class CachingDiscreteNormalDistribution implements IntegerDistribution {

	private final NormalDistribution myNormal;

	private static final long serialVersionUID = -79411871160959286L;

	public CachingDiscreteNormalDistribution(double mean, double sd) {
		myNormal = new NormalDistribution(mean,sd);
	}

	HashMap<Integer,SoftReference<Double>> pCache = new HashMap<Integer,SoftReference<Double>>();
	HashMap<Integer,SoftReference<Double>> cpCache = new HashMap<Integer,SoftReference<Double>>();

	@Override
	public double probability(int x) {
		SoftReference<Double> ref = pCache.get(x);
		Double val=null;
		if (ref != null) val=ref.get();
		if (val==null) {
			pCache.remove(x);
			// For mean 0 and sd 1, probability(0) is the mass between -0.5 and 0.5, about 0.383.
			val =  myNormal.probability(x-0.5,x+0.5);
			pCache.put(x,new SoftReference<Double>(val));
		}
		return val;
	}
	
	@Override
	public String toString() {return "Normal Distribtion m=" + myNormal.getMean() + ": sd=" + myNormal.getStandardDeviation();}

	@Override
	public double cumulativeProbability(int x) {
		SoftReference<Double> ref = cpCache.get(x);
		Double val=null;
		if (ref != null) val=ref.get();
		if (val==null) {
			cpCache.remove(x);
			// cumulativeProbability(2) therefore includes everything up to 2.5, the upper edge of
			// the interval for integer 2.
			val =  myNormal.cumulativeProbability(x+0.5);
			cpCache.put(x,new SoftReference<Double>(val));
		}
		return val;
	}

	@Override
	public double cumulativeProbability(int x0, int x1)
			throws NumberIsTooLargeException {
		// P(x0 < X <= x1). Example: (2, 4) covers the continuous range 2.5 to 4.5.
		return myNormal.cumulativeProbability(x0+0.5, x1+0.5);
	}

	@Override
	public int inverseCumulativeProbability(double p)
			throws OutOfRangeException {
		// The continuous quantile is rounded, so a quantile of 2.4 returns 2 and one of 2.5
		// returns 3.
		return (int) Math.round(myNormal.inverseCumulativeProbability(p));
	}

	@Override
	public double getNumericalMean() {
		// The continuous mean and variance are returned, not those of the rounded values.
		return myNormal.getMean();
	}

	@Override
	public double getNumericalVariance() {
		return myNormal.getNumericalVariance();
	}

	@Override
	public int getSupportLowerBound() {
		return Integer.MIN_VALUE;
	}

	@Override
	public int getSupportUpperBound() {
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean isSupportConnected() {
		return true;
	}

	@Override
	public void reseedRandomGenerator(long seed) {
		myNormal.reseedRandomGenerator(seed);
	}

	@Override
	public int sample() {
		return (int) Math.round(myNormal.sample());
	}

	@Override
	public int[] sample(int sampleSize) {
		double[] samples = myNormal.sample(sampleSize);
		int[] intSamples = new int[samples.length];
		for (int i=0; i < intSamples.length; i++) {
			intSamples[i] = (int) Math.round(samples[i]);
		}
		return intSamples;
	}

}
