package com.dravetro.synthesizer;

import java.io.PrintStream;

/**
 * A penalty term of the overall fit. It reports each change to its listeners and keeps a running
 * total of changes until reset.
 */
public interface GofComponent {
	public void writeTargetFit(PrintStream p);
	
	public void addGofListener(ValueChangedListener l);

	public double goodnessOfFit();

	public double getChangesThatHaveOccured();
	
	public void resetChangesThatHaveOccured(); // change the record of changes to 0
	
	public void recalculate(); // run the statistics again from scratch
}
