/*
 * Binomial distribution from Commons Math that remembers each computed probability and cumulative
 * probability per x. Values are held through soft references, so the garbage collector may clear
 * them under memory pressure, and the next call then recomputes them.
 */
package com.dravetro.synthesizer;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.apache.commons.math3.distribution.BinomialDistribution;

public class CachingBinomialDistribution extends BinomialDistribution {

	private static final long serialVersionUID = -7941185471160959286L;
	
	HashMap<Integer,SoftReference<Double>> pCache = new HashMap<Integer,SoftReference<Double>>();
	HashMap<Integer,SoftReference<Double>> cpCache = new HashMap<Integer,SoftReference<Double>>();

	public CachingBinomialDistribution(int trials, double p) {
		super(trials, p);
	}

	@Override
	public double probability(int x) {
		SoftReference<Double> ref = pCache.get(x);
		Double val=null;
		if (ref != null) val=ref.get();
		if (val==null) {
			// A cleared reference leaves a stale entry, which is removed before the fresh value is
			// stored.
			pCache.remove(x);
			val =  super.probability(x);
			pCache.put(x,new SoftReference<Double>(val));
		}
		return val;
	}

	@Override
	public double cumulativeProbability(int x) {
		SoftReference<Double> ref = cpCache.get(x);
		Double val=null;
		if (ref != null) val=ref.get();
		if (val==null) {
			cpCache.remove(x);
			val =  super.cumulativeProbability(x);
			cpCache.put(x,new SoftReference<Double>(val));
		}
		return val;
	}

}
