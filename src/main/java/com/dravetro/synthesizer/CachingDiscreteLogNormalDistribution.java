/*
 * Turns a continuous log-normal distribution into one over integers. probability(x) is the
 * continuous mass between x-0.5 and x+0.5, and cumulative values are taken at x+0.5. Samples and
 * quantiles are rounded to the nearest integer. Point and cumulative results are cached per x
 * through soft references that the garbage collector may clear. A factory finds the log-normal
 * with a given mode and standard deviation.
 */
package com.dravetro.synthesizer;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.apache.commons.math3.distribution.IntegerDistribution;
import org.apache.commons.math3.distribution.LogNormalDistribution;
import org.apache.commons.math3.exception.NumberIsTooLargeException;
import org.apache.commons.math3.exception.OutOfRangeException;

public class CachingDiscreteLogNormalDistribution implements IntegerDistribution {

	private final LogNormalDistribution myLogNormal;

	private static final long serialVersionUID = -79451871160959286L;

	/**
	 * scale and shape are the mean and standard deviation of the logarithm, as Commons Math
	 * defines them.
	 */
	public CachingDiscreteLogNormalDistribution(double scale, double shape) {
		myLogNormal = new LogNormalDistribution(scale,shape);
	}
	
	public static CachingDiscreteLogNormalDistribution createFromModeAndStandardDeviation(double mode, double sd) {
		double wantedVariance = sd*sd;

		// solve the mode equations by Newton iteration on the normal variance v
		// mode = exp(mean - v)
		// variance = (exp(v)-1) * mode^2 * exp(3*v)
		int iteration = 0;
		double currentVariance = 0;
		double normalVariance=1.0;
		do {
			currentVariance = mode*mode*Math.exp(3*normalVariance)*(Math.exp(normalVariance)-1);
			// This is the derivative of currentVariance with respect to v,
			// mode^2*exp(3v)*(4*exp(v)-3), used as the slope of the Newton step.
			double dVbydVar = mode*mode*Math.exp(3*normalVariance)*(4*Math.exp(normalVariance)-3);
			double nextValue = normalVariance + (wantedVariance - currentVariance)/dVbydVar;
			// Never letting v fall below half its old value keeps it positive. With mode 1 and sd
			// 1, starting from v=1, currentVariance is about 34.5 and the slope about 158.1, so
			// the step gives about 0.788; that is above 0.5 and is kept.
			normalVariance = Math.max(normalVariance/2,nextValue);
			
		} while (++iteration < 100 && Math.abs(1- currentVariance/wantedVariance) > 0.0000001);
		
		// Inverting mode = exp(mean - v) gives the mean of the logarithm. The loop stops after 100
		// passes even if the relative error is still above 1e-7.
		double normalMean = Math.log(mode) + normalVariance;
		
		return  new CachingDiscreteLogNormalDistribution(normalMean,Math.sqrt(normalVariance));
		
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
			val =  myLogNormal.probability(x-0.5,x+0.5);
			pCache.put(x,new SoftReference<Double>(val));
		}
		return val;
	}
	
	@Override
	public String toString() {return "LogNormal Distribution scale=" + myLogNormal.getScale() + ": shape=" +  myLogNormal.getShape(); }

	@Override
	public double cumulativeProbability(int x) {
		SoftReference<Double> ref = cpCache.get(x);
		Double val=null;
		if (ref != null) val=ref.get();
		if (val==null) {
			cpCache.remove(x);
			val =  myLogNormal.cumulativeProbability(x+0.5);
			cpCache.put(x,new SoftReference<Double>(val));
		}
		return val;
	}

	@Override
	public double cumulativeProbability(int x0, int x1)
			throws NumberIsTooLargeException {
		// Covers the integers x0+1 through x1, matching the half-unit shift used by
		// cumulativeProbability(int).
		return myLogNormal.cumulativeProbability(x0+0.5, x1+0.5);
	}

	@Override
	public int inverseCumulativeProbability(double p)
			throws OutOfRangeException {
		return (int) Math.round(myLogNormal.inverseCumulativeProbability(p));
	}

	@Override
	public int getSupportLowerBound() {
		return 0;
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
		myLogNormal.reseedRandomGenerator(seed);
	}

	@Override
	public int sample() {
		return (int) Math.round(myLogNormal.sample());
	}

	@Override
	public int[] sample(int sampleSize) {
		double[] samples = myLogNormal.sample(sampleSize);
		int[] intSamples = new int[samples.length];
		for (int i=0; i < intSamples.length; i++) {
			intSamples[i] = (int) Math.round(samples[i]);
		}
		return intSamples;
	}

    @Override
    public double getNumericalMean() {
        return this.myLogNormal.getNumericalMean();
    }

    @Override
    public double getNumericalVariance() {
        return this.myLogNormal.getNumericalVariance();
    }
}
