package com.dravetro.synthesizer;

public interface Unit {
	/**
	 * @param statistic int code specifying the statistic
	 * @return the statistic
	 */
	public double getStatistic(int statistic);
	/**
	 * Compared with the category id in UpdateStatisticInstanceCount to decide whether a unit is
	 * counted.
	 */
	public long getId();

}
