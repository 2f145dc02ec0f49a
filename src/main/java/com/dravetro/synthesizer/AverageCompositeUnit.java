/*
 * Unit backed by a plain array: getStatistic(2) returns stats[0], and getId is always 0.
 */
package com.dravetro.synthesizer;

public class AverageCompositeUnit implements Unit {

	public AverageCompositeUnit(int size) {
		stats = new double[size];
	}

	public final double[] stats;

	@Override
	public double getStatistic(int column) {
		return stats[column-2];
	}

	@Override
	public long getId() {
		return 0;
	}
}
