package com.dravetro.synthesizer;

import java.io.PrintStream;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * A collection of targets with an aggregated goodness of fit function. The name
 * parameter can be used when this group is listed under another target group
 */
public class TargetGroup implements ValueChangedListener, GofComponent {
	/**
	 * Sums the squares of child goodness of fit values and reports the square root, so a group can
	 * be nested as a component of another group.
	 */
	private static Logger logger = Logger.getLogger(TargetGroup.class);
	ArrayList<GofComponent> targets = new ArrayList<GofComponent>();
	ArrayList<ValueChangedListener> myGofListeners = new ArrayList<ValueChangedListener>();
	/**
	 * Kept up to date by valueChanged between full recomputations; goodnessOfFit rebuilds it from
	 * scratch.
	 */
	double squaredGof = 0;
	private double gofChange;
	private final String name;

	/**
	 * @param name
	 */
	public TargetGroup(String name) {
		this.name = name;
	}

	/**
	 * Add an individual target to this TargetGroup
	 * 
	 * @param gofComponent
	 *            the {@link GofComponent} to add
	 */
	public void addGofComponent(GofComponent gofComponent) {
		targets.add(gofComponent);
		// Registering first means later changes in the component arrive through valueChanged.
		gofComponent.addGofListener(this);
		double tGof = gofComponent.goodnessOfFit();
		double oldValue = Math.sqrt(squaredGof);
		// Existing 3 and new component 4 give sqrt(9 + 16) = 5, so listeners receive 5 and a
		// change of 2.
		squaredGof += tGof * tGof;
		double newValue = Math.sqrt(squaredGof);
		gofChange += newValue - oldValue;
		for (int i = 0; i < myGofListeners.size(); i++) {
			myGofListeners.get(i).valueChanged(newValue, newValue - oldValue);
		}
	}

	/**
	 * Recalculate this and all subordinate TargetGroups
	 */
	@Override
	public void recalculate() {
		for (GofComponent target: targets) {
			target.recalculate();  // note this can be recursive through nested TargetGroups
		}
	}

	/**
	 * Calculate the value of the goodness of fit function (also known as the
	 * potential) for a collection of targets. This is the sum of the
	 * squares of the individual goodness of fits, and we return the square
	 * root.
	 * 
	 * @return The square root of the sum of squares of the goodness of fits
	 *         for the individual targets
	 */
	@Override
	public double goodnessOfFit() {

		// Rebuilding here discards any rounding drift built up by the incremental updates in
		// valueChanged.
		squaredGof = 0;
		for (int i = 0; i < targets.size(); i++) {
			GofComponent component = targets.get(i);
			double targetGof = component.goodnessOfFit();
			squaredGof += targetGof * targetGof;
		}
		return Math.sqrt(squaredGof);
	}

	/**
	 * Called by the components added through addGofComponent to track changes
	 * in the goodness of fit because of changes in an underlying target.
	 * 
	 * @param newGof
	 *             the new GOF for that individual target
	 * @param amountChanged
	 *             the change in GOF for that individual target
	 */
	@Override
	public void valueChanged(double newGof, double amountChanged) {
		// equals newGof^2 - oldGof^2 for the component that changed
		double squaredChange = amountChanged * amountChanged + 2
				* (newGof - amountChanged) * amountChanged;
		// Rounding in incremental updates can push the sum slightly below zero, and Math.sqrt of a
		// negative gives NaN.
		if (squaredGof < 0)
			squaredGof = 0;
		// Example: old 3, new 5, amountChanged 2 gives 4 + 2*3*2 = 16 = 25 - 9.
		double old = Math.sqrt(squaredGof);
		squaredGof += squaredChange;
		if (squaredGof < 0)
			squaredGof = 0;
		double current = Math.sqrt(squaredGof);
		// Accumulates across calls until resetChangesThatHaveOccured sets it back to zero.
		gofChange += (current - old);
		if (Double.isNaN(gofChange)) {
			logger.warn("NaN in potential change");
			throw new RuntimeException("NaN in potential change");
		}

		// Passing on this group's own new value and change lets nested groups propagate upward.
		for (int i = 0; i < myGofListeners.size(); i++) {
			myGofListeners.get(i).valueChanged(current, current - old);
		}
	}

	/**
	 * The valueChanged method keeps track of how much this goodness of fit
	 * component has changed. Each component can therefore take appropriate
	 * action based on the total change since it last asked
	 * 
	 * @return gofChange - the sum of all changes till now
	 */
	@Override
	public double getChangesThatHaveOccured() {
		return gofChange;
	}

	@Override
	public void resetChangesThatHaveOccured() {
		gofChange = 0;

	}

	@Override
	public void addGofListener(ValueChangedListener listener) {
		myGofListeners.add(listener);
	}

	@Override
	public void writeTargetFit(PrintStream printStream) {
		printStream.println(name + ":" + goodnessOfFit());
		for (int i = 0; i < targets.size(); i++) {
			targets.get(i).writeTargetFit(printStream);
		}
	}

	/**
	 * Returns the name of this group
	 */
	@Override
	public String toString() {
		return "TargetGroup " + name;
	}

}
