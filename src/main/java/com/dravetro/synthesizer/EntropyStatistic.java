/*
 * Keeps a running score for a set of table rows. Each row has its own discrete distribution and a
 * count of the units currently added for that row. The score is the sum over all rows of -p*ln(p),
 * where p is the probability of that row's current count. Subclass constructors fill distributions
 * and then call recalculate for the starting value. After that, unitAdded and unitRemoved adjust
 * the score by the change in one row's term. An add that would reach a zero probability throws and
 * sets a flag, and the next unitRemoved call only clears that flag.
 */
package com.dravetro.synthesizer;

import org.apache.commons.math3.distribution.IntegerDistribution;
import org.apache.commons.math3.util.FastMath;
import org.apache.log4j.Logger;

public abstract class EntropyStatistic extends UpdateStatistic {

	static Logger logger = Logger.getLogger(EntropyStatistic.class);
	
	static final int BINOMIAL = 0;
	static final int NORMAL = 1;
	static final int LOGNORMAL = 2;
	
	private double value = 0;
	
	/**
	 * Running totals of the row weights. Row i's own weight is cumulativePickWeights[i] minus
	 * cumulativePickWeights[i-1], and the array length fixes how many rows there are.
	 */
	protected final double[] cumulativePickWeights;
	/**
	 * unitCounts[i] is the number of added units whose table row is i+1.
	 */
	protected final int[] unitCounts;
	
	protected final double totalPickWeight;
	protected final int totalCount;
	
	/**
	 * One entry per row, indexed like unitCounts. Subclasses may put the same instance in several
	 * rows.
	 */
	protected IntegerDistribution[] distributions; // to be set in derived classes
	
	

	public EntropyStatistic(PopulationGroup group, String attributeName, double[] cumulativePickWeights, 
			double totalPickWeight, int totalCount) {
		super(group, null, attributeName);
		this.unitCounts = new int[cumulativePickWeights.length];
		distributions = new IntegerDistribution[cumulativePickWeights.length];
		this.cumulativePickWeights = cumulativePickWeights;
		this.totalPickWeight = totalPickWeight;
		this.totalCount = totalCount;
		
	}
	
	abstract double maxEntropy();

	/**
	 * The term -p*ln(p). A zero p counts as 0, as in the constructors, since 0*ln(0) is NaN.
	 */
	private static double entropyTerm(double prob) {
		return prob == 0 ? 0 : -prob*FastMath.log(prob);
	}
	
	@Override
	protected void recalculate() {
		// A full recompute starts the update count again.
		numberOfUpdates = 0;
		double oldValue = value;
		value = 0;
		// Every distributions entry must already be set here, which is why subclasses call this
		// last in their constructors.
		for (int i=0; i<cumulativePickWeights.length; i++) {
			double prob = distributions[i].probability(unitCounts[i]);
			value = value + entropyTerm(prob);
		}
		fireValueChanged(value,value-oldValue);
	}
	
	@Override
	public double getValue() {
		return value;
	}
	
	private boolean triedToAddToZeroProbability = false;
	
	@Override
	protected void unitAdded(Unit h) throws ZeroProbabilityException {
		assert h instanceof TableUnit : "Must have CSV table units in Population Synthesizer to use Entropy Maximization";
		TableUnit myUnit = (TableUnit)h;
		// Rows are 1-based, so myRow 3 uses index 2.
		int index = myUnit.myRow-1;
		assert(unitCounts[index]<totalCount) : "Trying to add a unit "+h+" to entropy calculation when the number of these is already equal to the total "+totalCount;
		assert(triedToAddToZeroProbability==false) : "Trying to add again after we already tried to add too many by the Binomial Distribution";
		
		// Only this row's term changes. For example, going from p 0.2 to p 0.25 changes the sum by
		// 0.347 - 0.322 = 0.025.
		double oldProb = distributions[index].probability(unitCounts[index]);
		double newProb = distributions[index].probability(unitCounts[index]+1);
		// The refused add leaves both the count and the value as they were.
		if (newProb == 0) {
			triedToAddToZeroProbability = true;
			throw new ZeroProbabilityException();
		}
		double change = entropyTerm(newProb) - entropyTerm(oldProb);
		
		value += change;
		unitCounts[index]++;
		numberOfUpdates++;
		fireValueChanged(value,change);
	}
	

	@Override
	protected void unitRemoved(Unit h) {
		// Because the refused add never counted, the removal that follows it must not subtract
		// anything.
		if (triedToAddToZeroProbability) {
			triedToAddToZeroProbability = false;
			return;
		}
		assert h instanceof TableUnit : "Must have CSV table units in Population Synthesizer to use Entropy Maximization";
		TableUnit myUnit = (TableUnit)h;
		int index = myUnit.myRow-1;
		assert(unitCounts[index]>=1) : "Trying to remove a unit "+h+" from entropy calculation "+this+" when there is none of them left";
		double oldProb = distributions[index].probability(unitCounts[index]);
		double newProb = distributions[index].probability(unitCounts[index]-1);
		double change = entropyTerm(newProb) - entropyTerm(oldProb);
		value += change;
		unitCounts[index]--;
		numberOfUpdates++;
		fireValueChanged(value,change);
	}
	
}
