/*
 * Builds a synthetic population by assigning rows of a samples table to zones, so that per-zone
 * sums of sample attributes approach the targets held in a zones table; it does this with a
 * simulated-annealing search. main loads a properties file and then calls initialize,
 * coolPopulation and writeOutputs in that order. initialize loads both tables, builds the sampling
 * weights, the population groups and the goodness-of-fit targets, and seeds a starting population.
 * coolPopulation then randomly adds, deletes and swaps units, always keeping changes that lower
 * the combined score and keeping worse ones with a probability that shrinks as iterations grow.
 * All of this shares instance fields: zone row r of the targets table maps to thePopulation[r -
 * 2], and every target hangs under allTargets, whose change counter drives acceptance.
 */
package com.dravetro.synthesizer;

import au.com.bytecode.opencsv.CSVReader;

import com.dravetro.csv.CSVFileReader;
import com.dravetro.csv.CSVFileWriter;
import com.dravetro.csv.TableDataSet;
import com.dravetro.csv.TableDataSetCollection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class GeneratePopulation {

	/**
	 * Key for the sample-weight multiplier lookup: a zone number paired with the sample geography
	 * code read from a sample row; equal pairs hash alike, so HashMap lookups match on both
	 * values.
	 */
	public class ZonePuma {
		final long zoneId;
		final int puma;

		public ZonePuma(long zoneId, int puma) {
			this.zoneId = zoneId;
			this.puma = puma;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof ZonePuma)) return false;
			ZonePuma other = (ZonePuma) obj;
			if (this.zoneId == other.zoneId && this.puma == other.puma)
				return true;
			return false;
		}
		@Override
		public int hashCode() {
			// Combines the two fields with the usual 31-multiplier scheme; for zone 5 and puma 100
			// this gives (31 + 5) * 31 + 100 = 1216.
			int hash = 1;
			hash = hash * 31 + Long.valueOf(zoneId).hashCode();
			hash = hash * 31 + puma;
			return hash;
		}
	}

	private static Logger logger = Logger.getLogger("com.dravetro.synthesizer");
	Properties props = new Properties();
	TableDataSet exampleHouseholds;
	TableDataSetCollection dataCollection;
	/**
	 * One elemental group per zone, indexed by targets-table row minus 2, since row 1 of that
	 * table holds column weights rather than a zone.
	 */
	ElementalPopulationGroup[] thePopulation;
	/**
	 * Parent of the per-zone target groups created by getZonalTargets; its fit alone is the "fit"
	 * reported in progress logs and in the baseline.
	 */
	TargetGroup demographicTargets = new TargetGroup("Fit to Targets");
	TargetGroup instanceCountTargets = new TargetGroup(
			"Instance Count Penalties");
	/**
	 * Combined search score: demographic targets, instance count penalties and, when enabled, the
	 * inverse entropy term; its change counter decides acceptance in coolPopulation.
	 */
	TargetGroup allTargets = new TargetGroup("Search Score");
	InverseComponent entropyTarget = null;
	TargetGroup[] zonalTargets;
	/**
	 * Targets-table column that gives each zone's starting count, or -1 when the starting
	 * population is read back from an earlier output file.
	 */
	int initialColumn;
	private TableDataSet zonesTableDataSet;
	/**
	 * Per-zone total sampling weight; null means sampling is uniform over all sample rows.
	 */
	private double[] totalPickWeight;
	/**
	 * Per-zone running sums of sample weights, one entry per sample row, searched by binary search
	 * when picking a row.
	 */
	private double[][] pickSearchArray;
	private int[][] minsAndMaxs;
	private String sampleTableName;
	private AggregatePopulationGroup everyone;
	/**
	 * Expected number of times each sample row is used across all zones, built from the UnitCount
	 * targets and pick weights, then turned into cumulative weights for the entropy statistic.
	 */
	private double[] expectedCounts;
	/**
	 * Demographic fit obtained when every zone is filled with an average unit; it is the
	 * denominator of the fit ratio in logProgress.
	 */
	private double baselineFit;
	private double maximumEntropy;

	/**
	 * Built lazily and cached, so it must first be called after every thePopulation slot holds its
	 * group; later calls return the same aggregate even if groups change.
	 */
	public AggregatePopulationGroup getEveryone() {
		if (everyone != null)
			return everyone;
		everyone = new AggregatePopulationGroup("EntirePopulation");
		for (int zoneRow = 2; zoneRow <= zonesTableDataSet.getRowCount(); zoneRow++) {
			int zoneIndex = zoneRow - 2;
			everyone.addGroup(thePopulation[zoneIndex]);
		}
		return everyone;
	}

	/**
	 * A missing file or a failed load ends the process with status -1 instead of throwing.
	 */
	private void readProperties(String location) {
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(location);
		} catch (FileNotFoundException e) {
			logger
					.fatal("error: be sure to put the location of the properties file on the command line");
			e.printStackTrace();
			System.exit(-1);
		}
		try {
			props.load(fin);
			fin.close();
		} catch (IOException e) {
			logger.fatal("Error reading properties file " + location);
			System.exit(-1);
		}
	}

	/**
	 * Throws when the key is absent; text that is not a number raises NumberFormatException from
	 * Double.valueOf.
	 */
	private double getNumberProperty(String name)
			throws PropertyNotDefinedException {
		String value = props.getProperty(name);
		if (value == null) {
			throw new PropertyNotDefinedException("Value " + name
					+ " not specified in properties table");
		}
		return Double.valueOf(value).doubleValue();
	}

	/**
	 * Same parsing as the throwing variant, but an absent key logs and returns the supplied
	 * default.
	 */
	private double getNumberProperty(String name, double defaultValue) {
		String value = props.getProperty(name);
		if (value == null) {
			logger.info("Using default value of " + defaultValue + " for "
					+ name);
			return defaultValue;
		}
		return Double.valueOf(value).doubleValue();
	}

	/**
	 * The CSV reader and the writer both point at inputLocation, so output tables land beside the
	 * inputs.
	 */
	private void setUpTableData() throws PropertyNotDefinedException {
		String inputLocation = props.getProperty("inputLocation");
		if (inputLocation == null) {
			throw new PropertyNotDefinedException("inputLocation");
		}
		CSVFileReader inputDataReader = new CSVFileReader();
		inputDataReader.setMyDirectory(inputLocation);
		CSVFileWriter outputDataWriter = new CSVFileWriter();
		outputDataWriter.setMyDirectory(inputLocation);
		dataCollection = new TableDataSetCollection(inputDataReader,
				outputDataWriter);
	}

	/**
	 * The properties path comes from the first argument, or synth.properties when none is given;
	 * any Throwable is logged and printed rather than rethrown.
	 */
	public static void main(String[] args) {
		try {
			GeneratePopulation me = new GeneratePopulation();
			if (args.length == 0) {
				me.readProperties("synth.properties");
			} else {
				me.readProperties(args[0]);
			}
			try {
				me.initialize();
				me.coolPopulation();
				me.writeOutputs();
			} catch (PropertyNotDefinedException e) {
				logger.fatal("Property is not defined", e);
				throw new RuntimeException("Property is not defined", e);
			}
		} catch (Throwable e) {
			logger.fatal(e);
			e.printStackTrace();
		}
	}

	/**
	 * Reads table names and options, then builds the structures in dependency order: thePopulation
	 * is sized before setPickWeights reads its length, targets are created before the baseline
	 * fit, and the starting population is added last so the baseline is measured on empty zones.
	 */
	public void initialize() throws PropertyNotDefinedException {
		// now after reading in the properties, set up the table data
		// structure.
		setUpTableData();
		sampleTableName = props.getProperty("samplesTable");
		if (sampleTableName == null) {
			throw new PropertyNotDefinedException("samplesTable");
		}
		String cacheTableDataString = props.getProperty("cacheValues", "false");
		boolean cacheTableData = false;
		if (cacheTableDataString.equalsIgnoreCase("true")) {
			logger
					.info("cacheValues is true, caching table data (faster but uses more memory)");
			cacheTableData = true;
		} else {
			logger
					.info("cacheValues is "
							+ cacheTableDataString
							+ ", not caching table data (saves memory but slower)");
		}

		exampleHouseholds = dataCollection.getTableDataSet(sampleTableName);
		exampleHouseholds.setCacheValues(cacheTableData);
		// Blank sample cells become NaN instead of failing when read as numbers.
		exampleHouseholds.setNaNForNull(true);
		String zoneTableName = props.getProperty("targetsTable");
		if (zoneTableName == null) {
			throw new PropertyNotDefinedException("targetsTable");
		}
		zonesTableDataSet = dataCollection.getTableDataSet(zoneTableName);
		zonesTableDataSet.setCacheValues(cacheTableData);
		// Indexes the zones table on its first column so zone numbers can be mapped back to rows
		// with getIndexedRowNumber.
		zonesTableDataSet.buildIndex(1);
		String initialColumnName = props.getProperty("initialGenerationBasis");
		if (initialColumnName == null) {
			logger
					.warn("No initial generation column \"initialGenerationBasis\" specified -- using column 2");
			initialColumn = 2;
			initialColumnName = zonesTableDataSet.getColumnLabel(2);
		} else if (initialColumnName.equalsIgnoreCase("Previous")) {
			initialColumn = -1;
			logger.info("Reading in previous population as initial population");
		} else {
			initialColumn = zonesTableDataSet
					.checkColumnPosition(initialColumnName);
		}
		// One slot per zone row; the weights row is excluded, hence the minus 1.
		thePopulation = new ElementalPopulationGroup[zonesTableDataSet
				.getRowCount() - 1];
		setPickWeights();
		String lowInstanceCountColumn = props
				.getProperty("lowInstanceCountColumn");
		String highInstanceCountColumn = props
				.getProperty("highInstanceCountColumn");
		// Minimum and maximum counts are stored only when both column names are given; the
		// Automatic SD option for normal entropy needs them.
		if (lowInstanceCountColumn != null && highInstanceCountColumn != null) {
			setMinsAndMaxes(exampleHouseholds
					.checkColumnPosition(lowInstanceCountColumn),
					exampleHouseholds
							.checkColumnPosition(highInstanceCountColumn));
		}
		createTargets(lowInstanceCountColumn, highInstanceCountColumn);
		// Targets start out measured against empty zones, so these two logged numbers are expected
		// to agree.
		logger.info("Total amount changed "
				+ roundToSignificantFigures(allTargets
						.getChangesThatHaveOccured(), 6));
		logger
				.info("Overall GOF (should be the same) "
						+ roundToSignificantFigures(
								allTargets.goodnessOfFit(), 6));

		if (initialColumn == -1)
			rebuildPreviousPopulation();
		else
			buildInitialPopulationFromColumn(initialColumnName);

	}

	/**
	 * Builds one synthetic unit whose statistics are the column means over all sample rows, adds
	 * it UnitCount times to every zone, records the demographic fit and writes fit-0.txt, then
	 * empties the zones again. The targets table must have a UnitCount column.
	 */
	private double calculateBaselineFit() {
		// create an average household (or PUMS person)
		AverageCompositeUnit joeBauers = new AverageCompositeUnit(
				exampleHouseholds.getColumnCount() - 1);
		for (int i = 1; i <= exampleHouseholds.getRowCount(); i++) {
			for (int col = 2; col <= exampleHouseholds.getColumnCount(); col++) {
				String strVal = exampleHouseholds.getStringValue(i, col);
				try
				{
					double val = Double.valueOf(strVal);
					// Running mean: after values 4 and 6 the mean goes 4, then (4 * 1 + 6) / 2 =
					// 5.
					joeBauers.stats[col - 2] = (joeBauers.stats[col - 2] * (i - 1) + val)
					/ i;
				}
				catch(NumberFormatException e)
				{
					joeBauers.stats[col - 2] *= (i+1)/i;
				}
			}
		}
		// now make that average person fill up all zones
		int unitCountColumn = zonesTableDataSet
				.checkColumnPosition("UnitCount");
		// Counts that are not stored as whole numbers are read as doubles and rounded, so a cell
		// of 12.6 adds 13 average units.
		try {
			for (int targRow = 2; targRow <= zonesTableDataSet.getRowCount(); targRow++) {
				long unitCount;
				try
				{
					unitCount = zonesTableDataSet.getIntegerValue(targRow,
							unitCountColumn);
				}
				catch (NumberFormatException e)
				{
					double f = zonesTableDataSet.getDoubleValue(targRow,
							unitCountColumn);
					unitCount = Math.round(f);
				}
				ElementalPopulationGroup g = thePopulation[targRow - 2];
				for (int j = 0; j < unitCount; j++) {
					g.addUnit(joeBauers);
				}
			}
		} catch (ZeroProbabilityException e) {
			throw new RuntimeException(
					"Can't add average unit into zones to calculate baseline fit");
		}
		// get fit with that
		reportFitToTargets(0);
		double fit = demographicTargets.goodnessOfFit();
		// remove average person
		for (ElementalPopulationGroup p : thePopulation)
			while (p.unitCount.getValue() > 0)
				p.removeLastUnit();
		allTargets.recalculate();
		return fit;
	}

	/**
	 * Uses the exact binary value of the double with half-up rounding; round(2.25, 1) gives 2.3
	 * because 2.25 is exact in binary.
	 */
	public static double round(double value, int places) {
		BigDecimal bd = new BigDecimal(value);
		bd = bd.setScale(places, RoundingMode.HALF_UP);
		return bd.doubleValue();
	}

	/**
	 * Scales so that n digits sit left of the decimal point, rounds, and scales back; for 1234.567
	 * with n = 3, ceil(log10) is 4, the power is -1, round(123.4567) is 123, and the result is
	 * 1230. Zero is returned as is because log10(0) is not finite.
	 */
	public static double roundToSignificantFigures(double num, int n) {
		if (num == 0) {
			return 0;
		}
		double d = Math.ceil(Math.log10(num < 0 ? -num : num));
		int power = n - (int) d;
		double magnitude = Math.pow(10, power);
		long shifted = Math.round(num * magnitude);
		return shifted / magnitude;
	}

	/**
	 * The same column name must exist in both tables: the zone column gives the target count and
	 * the sample column gives what each unit adds to the counter. Units are drawn by weight until
	 * the counter reaches the count, so the total can overshoot; a target of 10 with units worth
	 * 3, 4 and 4 stops at 11.
	 */
	private void buildInitialPopulationFromColumn(String initialColumnName) {
		int sampleInitialCountColumn = exampleHouseholds
				.checkColumnPosition(initialColumnName);
		for (int z = 0; z < thePopulation.length; z++) {
			// Counter attached to the zone's group, so every addUnit updates it without further
			// calls.
			UpdateStatistic totalCounter = new UpdateStatisticDouble(
					thePopulation[z], new Integer(sampleInitialCountColumn),
					"Population counter " + z) {
				@Override
				double valueOfTheStatisticForAUnit(Unit h) {
					return h.getStatistic(((Integer) statisticSpecifier));
				}

			};
			int count = zonesTableDataSet.getIntegerValue(z + 2, initialColumn);
			logger.info("Generating initial population of " + count
					+ " for zone "
					+ zonesTableDataSet.getStringValue(z + 2, 1));
			while (totalCounter.getValue() < count) {
				int householdNumber = pickASampleHouseholdBasedOnWeights(z);
				// A return of -1 means the zone's total pick weight is zero, so no sample row can
				// be drawn at all.
				if (householdNumber <= 0) {
					String msg = "No weights for "
							+ zonesTableDataSet.getStringValue(z + 2, 1)
							+ " yet initial generation count is greater than 0 ("
							+ count + ")";
					logger.fatal(msg);
					throw new RuntimeException(msg);
				}
				Unit wh = new TableUnit(exampleHouseholds, householdNumber);
				try {
					thePopulation[z].addUnit(wh);
				} catch (ZeroProbabilityException e) {
					String msg = "Infinite entropy term (zero probability) in initial generation, "
							+ "this shouldn't happen, buy stocks, take risks! Call the developer!";
					logger.fatal(msg);
					throw new RuntimeException(msg, e);
				}
			}
		}
	}

	/**
	 * Reads the file written by writeOutputs (header, then zone number and unit id per line) and
	 * puts each unit back into its zone, mapping both ids to rows through the column-1 indexes.
	 */
	private void rebuildPreviousPopulation() {
		exampleHouseholds.buildIndex(1);
		zonesTableDataSet.buildIndex(1);
		CSVReader oldPopReader = null;
		try {
			oldPopReader = new CSVReader(new BufferedReader(new FileReader(
					new File(dataCollection.getDirectory(), "Output"
							+ sampleTableName + ".csv"))));
		} catch (FileNotFoundException e1) {
			String msg = "Can't open file Output" + sampleTableName
					+ ".csv in directory " + dataCollection.getDirectory();
			logger.fatal(msg);
			throw new RuntimeException(msg);
		}
		try (CSVReader reader = oldPopReader) {
			// Skips the Zone,UnitID header line.
			reader.readNext(); // header
			String[] nextLine;
			int line = 0;
			while ((nextLine = reader.readNext()) != null) {
				line++;
				Unit wh = null;
				try {
					long zoneNumber = Long.valueOf(nextLine[0])
							.longValue();
					long sampleNumber = Long.valueOf(nextLine[1])
							.longValue();
					int hhRow = exampleHouseholds.getIndexedRowNumber(1,
							String.valueOf(sampleNumber));
					wh = new TableUnit(exampleHouseholds, hhRow);
					int zoneRow = zonesTableDataSet.getIndexedRowNumber(1,
							String.valueOf(zoneNumber));
					// Zone rows start at 2, so subtracting 2 gives the thePopulation slot.
					thePopulation[zoneRow - 2].addUnit(wh);
				} catch (NumberFormatException e) {
					String msg = "Can't interpret number in preexisting population file on line "
							+ line
							+ ", perhaps try creating the population with initialGeneratonBasis as something other than \"previous\"";
					logger.fatal(msg, e);
					throw new RuntimeException(msg, e);
				} catch (ZeroProbabilityException e) {
					String msg = "Your initial population must have been generated without entropy, "
							+ "it has too many "
							+ wh;
					logger.fatal(msg);
					throw new RuntimeException(msg, e);
				}
			}
		} catch (IOException e1) {
			String msg = "IO error reading previous population file";
			logger.fatal(msg, e1);
			throw new RuntimeException(msg, e1);
		}
	}

	/**
	 * Writes one line per unit as zone number and unit id, in zone order, to the file that a later
	 * run with initialGenerationBasis set to Previous reads back; then writes fit.txt.
	 */
	public void writeOutputs() {
		logger.info("Done generating population, now writing outputs");

		File householdFile = new File(props.getProperty("inputLocation")
				+ "/" + "Output" + sampleTableName + ".csv");
		PrintWriter outputHouseholds = null;
		try {
			outputHouseholds = new PrintWriter(new FileOutputStream(
					householdFile));
		} catch (FileNotFoundException e) {
			System.out.println("Can't create output file");
			throw new RuntimeException("Can't create output file " + householdFile, e);
		}
		outputHouseholds.println("Zone,UnitID");
		int zoneTableZoneNumberColumn = 1;
		for (int z = 0; z < thePopulation.length; z++) {
			ElementalPopulationGroup epg = thePopulation[z];
			for (Unit wh : epg.getUnits()) {
				outputHouseholds.println(""
						+ zonesTableDataSet.getLongValue(z + 2,
								zoneTableZoneNumberColumn) + "," + wh.getId());
			}
		}
		outputHouseholds.close();
		logger.info("Wrote output population, now writing fit to targets");
		reportFitToTargets();
		logger.info("Finished, close this window to exit the program");
		System.out.println("done");
	}

	/**
	 * Snapshot taken during the search: file names carry the iteration number, so earlier
	 * snapshots are kept, and the fit goes to fit-<iteration>.txt.
	 */
	public void writeOutputs(int iteration) {
		logger.info("Writing outputs after " + iteration + "iterations");

		File householdFile = new File(props.getProperty("inputLocation")
				+ "/" + "Output" + sampleTableName + "-" + iteration + ".csv");
		PrintWriter outputHouseholds = null;
		try {
			outputHouseholds = new PrintWriter(new FileOutputStream(
					householdFile));
		} catch (FileNotFoundException e) {
			System.out.println("Can't create output file");
			throw new RuntimeException("Can't create output file " + householdFile, e);
		}
		outputHouseholds.println("Zone,UnitID");
		int zoneTableZoneNumberColumn = 1;
		for (int z = 0; z < thePopulation.length; z++) {
			ElementalPopulationGroup epg = thePopulation[z];
			for (Unit wh : epg.getUnits()) {
				outputHouseholds.println(""
						+ zonesTableDataSet.getLongValue(z + 2,
								zoneTableZoneNumberColumn) + "," + wh.getId());
			}
		}
		outputHouseholds.close();
		logger.info("Wrote output population, now writing fit to targets");
		reportFitToTargets(iteration);
	}

	/**
	 * Reads the penalty and entropy settings, creates a target for each zone and weighted column
	 * (aimed at a composite group when one is keyed by that zone and column), measures the
	 * baseline fit, and then adds the entropy and instance count components to allTargets.
	 */
	private void createTargets(String lowInstanceCountColumn,
			String highInstanceCountColumn) {
		// Orders by zone number first and column label second, so the TreeMaps treat specifiers
		// with the same zone and label as the same key.
		Comparator<GroupTargetSpecifier> groupTargetSpecifierComparator = new Comparator<GroupTargetSpecifier>() {
			public int compare(GroupTargetSpecifier o1, GroupTargetSpecifier o2) {
				if (o1.zone > o2.zone)
					return 1;
				if (o1.zone < o2.zone)
					return -1;
				if (o1.zone == o2.zone) {
					return o1.attribute.compareTo(o2.attribute);
				}
				throw new RuntimeException("problem comparing");
			}
		};
		allTargets.addGofComponent(demographicTargets);
		allTargets.addGofComponent(instanceCountTargets);

		// first set up all the composite groups
		TreeMap<GroupTargetSpecifier, ArrayList<Long>> targetGroupLists = new TreeMap<GroupTargetSpecifier, ArrayList<Long>>(
				groupTargetSpecifierComparator);
		TreeMap<GroupTargetSpecifier, PopulationGroup> compositePopulationGroups = createGroups(
				groupTargetSpecifierComparator, targetGroupLists);
		double lowInstancePenalty = 0;
		double highInstancePenalty = 0;
		boolean lowInstanceCountPenalties = false;
		boolean highInstanceCountPenalties = false;
		try {
			// Setting a penalty property without its matching column is fatal; leaving the
			// property out only logs a warning and keeps penalties off.
			lowInstancePenalty = getNumberProperty("lowInstancePenalty");
			lowInstanceCountPenalties = true;
			if (lowInstanceCountColumn == null) {
				String msg = "You have a lowInstanceCountPenalty but no lowInstanceCountColumn";
				logger.fatal(msg);
				throw new RuntimeException(msg);
			}
		} catch (PropertyNotDefinedException e) {
			logger.warn("low instance count penalty not defined");
		}
		try {
			highInstancePenalty = getNumberProperty("highInstancePenalty");
			highInstanceCountPenalties = true;
			if (highInstanceCountColumn == null) {
				String msg = "You have a highInstanceCountPenalty but no highInstanceCountColumn";
				logger.fatal(msg);
				throw new RuntimeException(msg);
			}
		} catch (PropertyNotDefinedException e) {
			logger.warn("High instance count penalty not defined");
		}
		boolean entropy = false;
		double entropyWeight = 0.0;
		// An entropyWeight that does not parse only logs an error and leaves entropy maximization
		// off; the distribution defaults to binomial.
		String entropyString = props.getProperty("entropyWeight");
		int entropyType = EntropyStatistic.BINOMIAL;
		double entropyDistributionStandardDeviationFactor = 0;
		if (entropyString == null) {
			logger
					.info("No entropy maximizing; entropyWeight is not set in properties file");
		} else {

			try {
				entropyWeight = Double.valueOf(entropyString);
				entropy = true;
				logger
						.info("Entropy maximizing is on with weight of "
								+ entropyWeight);
				// decide on the type of random distribution to use
				String entropyDistributionString = props
						.getProperty("entropyDistribution");
				if (entropyDistributionString != null) {
					if (entropyDistributionString.equalsIgnoreCase("Normal")) {
						entropyType = EntropyStatistic.NORMAL;
					} else if (entropyDistributionString
							.equalsIgnoreCase("Binomial")) {
						logger.info("Using Binomial distribution for entropy");
						entropyType = EntropyStatistic.BINOMIAL;
					} else if (entropyDistributionString
							.equalsIgnoreCase("LogNormal")) {
						logger.info("Using LogNormal distribution for entropy");
						entropyType = EntropyStatistic.LOGNORMAL;
					} else {
						String msg = "Unrecognized distribution "
							+ entropyDistributionString
							+ " for entropy";
						logger.fatal(msg);
						throw new RuntimeException(msg);
					}
					// Normal and lognormal need entropySDWeight: "Automatic" leaves the factor at
					// zero, and any other text must parse as a number. A missing property also
					// ends in the fatal branch, because calling equalsIgnoreCase on null throws
					// inside the try.
					if (entropyType == EntropyStatistic.NORMAL
							|| entropyType == EntropyStatistic.LOGNORMAL) {
						try {
							String sdWeight = props
									.getProperty("entropySDWeight");
							if (sdWeight.equalsIgnoreCase("Automatic")) {
								// leave entropyDistributionStandardDeviationFactor
								// at zero
							} else {
								entropyDistributionStandardDeviationFactor = Double
										.valueOf(sdWeight).doubleValue();
							}
						} catch (Exception e) {
							String msg = "Can't interpret entropySDWeight string in property file "
									+ props.getProperty("entropySDWeight");
							logger.fatal(msg, e);
							throw new RuntimeException(msg, e);
						}
					}
				} else {
					logger
							.info("Using Binomial distribution for entropy "
									+ "by default (entropyDistrubtion not specified in properties file)");
				}
			} catch (NumberFormatException e) {
				logger.error("Can't parse entropy weight string "
						+ entropyString
						+ " not using entropy maximization");
			}
		}

		// create a zonal list of all possibly populated targets

		int totalUnitCount = 0;
		expectedCounts = new double[exampleHouseholds.getRowCount()];

		for (int zoneRow = 2; zoneRow <= zonesTableDataSet.getRowCount(); zoneRow++) {
			int zoneIndex = zoneRow - 2;
			long zoneNumber = zonesTableDataSet.getLongValue(zoneRow, 1);
			TargetGroup tg = getZonalTargets(zoneIndex);

			UpdateStatisticUnitCount unitCount = null;
			int groupUnitCount = 0;
			// first read the target weights of all columns
			double[] weights = new double[zonesTableDataSet.getColumnCount() - 1];
			double sumWeight = 0;
			for (int column = 2; column <= zonesTableDataSet.getColumnCount(); column++) {
				weights[column - 2] = zonesTableDataSet.getDoubleValue(1,
						column);
				sumWeight += weights[column - 2];
			}
			// Any value for normalizeWeights, even "false", turns on normalization; weights of 1
			// and 3 become 0.25 and 0.75.
			if (props.getProperty("normalizeWeights") != null
					&& sumWeight != 0) {
				for (int column = 0; column < weights.length; column++)
					weights[column] /= sumWeight;
			}
			// now loop through all categories in zone
			for (int column = 2; column <= zonesTableDataSet.getColumnCount(); column++) {
				double weight = weights[column - 2];
				// Columns whose row-1 weight is zero, negative or NaN get no target, except a
				// zero-weight UnitCount, which still sets the unit counts; NaN fails every comparison.
				if (!(weight > 0) && !(weight == 0
						&& zonesTableDataSet.getColumnLabel(column).equals("UnitCount")))
					continue;
				try {
					double targetValue = zonesTableDataSet.getDoubleValue(
							zoneRow, column);

					String type = zonesTableDataSet.getColumnLabel(column);
					if (weight == 0 && !type.equals("UnitCount"))
						continue;
					// is attribute something like Z 3504:DayOfWeekID
					// Text after a colon is dropped, and the -D, -A and -MAX suffixes are
					// stripped, to get the sample column name.
					String typeColumnName = type.split(":")[0];
					if (type.endsWith("-D") || type.endsWith("-A")) {
						typeColumnName = type.substring(0, type.length() - 2);
					}
					if (type.endsWith("-MAX")) {
						typeColumnName = type.substring(0, type.length() - 4);
					}
					String statisticName = "Z " + zoneNumber + ":"
							+ typeColumnName;
					UpdateStatistic s = null;
					PopulationGroup g = thePopulation[zoneIndex];
					GroupTargetSpecifier gts = new GroupTargetSpecifier(type,
							zoneNumber);
					if (compositePopulationGroups.containsKey(gts)) {
						g = compositePopulationGroups.get(gts);
					}
					if (!(targetValue >= 0))
					// if target is negative (-MAX is not negative) then
					// we do not create this column
					{
						continue;
					}
					s = createStatisticForGroup(type, statisticName, g);

					if (s instanceof UpdateStatisticUnitCount)
					{
						if (unitCount != null) {
							String msg = "Two UnitCount target columns, can't have that";
							logger.fatal(msg);
							throw new RuntimeException(msg);
						}
						unitCount = (UpdateStatisticUnitCount) s;
						groupUnitCount = (int) targetValue;
						if (groupUnitCount != targetValue) {
							String msg = "Non integer UnitCount target "
									+ targetValue;
							logger.fatal(msg);
							throw new RuntimeException(msg);
						}
						totalUnitCount += groupUnitCount;
						if (groupUnitCount > 0) {
							double last = 0;
							// Spreads the zone's unit count over sample rows in proportion to pick
							// weight: with running sums 2, 5 and 10 and a count of 100, rows get
							// 20, 30 and 50; with no weights each row gets count / rowCount.
							if (totalPickWeight == null) {
								// just divide it between all households
								for (int i = 0; i < exampleHouseholds
										.getRowCount(); i++)
									expectedCounts[i] += (double) groupUnitCount
											/ exampleHouseholds.getRowCount();
							} else {
								for (int i = 0; i < pickSearchArray[zoneIndex].length; i++) {
									expectedCounts[i] += (pickSearchArray[zoneIndex][i] - last)
											/ totalPickWeight[zoneIndex]
											* groupUnitCount;
									last = pickSearchArray[zoneIndex][i];

								}
							}
						}
					}
					String targetName = zonesTableDataSet.getStringValue(
							zoneRow, 1)
							+ " " + type;
					// A "G" prefix marks targets measured on a composite group rather than on a
					// single zone.
					if (g instanceof AggregatePopulationGroup) {
						targetName = "G"
								+ zonesTableDataSet.getStringValue(zoneRow, 1)
								+ " " + type;
					}
					AbstractTarget t = null;
					// Column labels ending in -MAX become MaximumTarget, which takes the same
					// statistic, value and weight arguments as an ordinary Target.
					if (type.endsWith("-MAX")) {
						t = new MaximumTarget(s, targetValue, weight,
								targetName);
					} else {
						t = new Target(s, targetValue, weight,
								targetName);
					}
					tg.addGofComponent(t);
				} catch (TableDataSet.NullValueException skipped) {
				}
			}
		}
		// Entropy needs expectedCounts, which only UnitCount targets fill, so a zero total is
		// fatal when entropy is on.
		if (totalUnitCount == 0 && entropy) {
			String msg = "No UnitCount column (or all blanks and zeros), "
					+ "need that for  entropy, create the column or turn entropy maximization off";
			logger.fatal(msg);
			throw new RuntimeException(msg);
		}
        // Runs after all targets exist but before any units are added, so the baseline and the
        // later scores cover the same targets.
        baselineFit = calculateBaselineFit();
        logger.info("Baseline fit is " + baselineFit);
		if (entropy) {
			EntropyStatistic en;
			// have to make cumulative counts
			double totalWeight = 0;
			// Running sums of the expected counts; the last entry equals totalWeight.
			double[] cumulativeWeights = new double[expectedCounts.length];
			for (int i = 0; i < expectedCounts.length; i++) {
				totalWeight += expectedCounts[i];
				cumulativeWeights[i] = totalWeight;
			}

			switch (entropyType)
			{
				case EntropyStatistic.NORMAL:
				// A nonzero SD factor is passed straight through; zero, which is what Automatic
				// leaves, switches to the constructor that works from the per-sample minimum and
				// maximum counts.
				if (entropyDistributionStandardDeviationFactor != 0) {
					en = new EntropyStatisticNormal(getEveryone(),
							"Overall Entropy", cumulativeWeights, totalWeight,
							totalUnitCount,
							entropyDistributionStandardDeviationFactor);
				} else {
					// try to work out SD from minsAndMaxs
					if (minsAndMaxs == null) {
						String msg = "You are trying to use Automatic for entropySDWeight "
								+ "so you need to specify minimum and maximum instance counts as well";
						logger.fatal(msg);
						throw new RuntimeException(msg);
					}
					en = new EntropyStatisticNormal(getEveryone(),
							"Overall Entropy", cumulativeWeights, totalWeight,
							totalUnitCount, minsAndMaxs);
				}
				break;
				case EntropyStatistic.LOGNORMAL:
				en = new EntropyStatisticLogNormal(getEveryone(),
						"Overall Entropy", cumulativeWeights, totalWeight,
						totalUnitCount,
						entropyDistributionStandardDeviationFactor);
				break;
				default: 	// binomial distribution
				en = new EntropyStatisticBinomial(getEveryone(),
							"Overall Entropy", cumulativeWeights, totalWeight,
							totalUnitCount);
			}
			maximumEntropy = en.maxEntropy();
			// Entropy is wrapped so that higher entropy lowers the search score, scaled by
			// entropyWeight.
			entropyTarget = new InverseComponent(en, "Inverse Entropy",
					entropyWeight);
			allTargets.addGofComponent(entropyTarget);
			logger.info("Maximum entropy possible is " + en.maxEntropy());

		}
		// go through and load up the instance count tracker
		if (lowInstanceCountPenalties || highInstanceCountPenalties) {
			// One tracker holds an instance-count statistic per sample id (column 1) and is shared
			// by every zone, so counts cover the whole population.
			InstanceCountTracker tracker = new InstanceCountTracker();

			int lowInstanceCountColumnId = 0;
			if (lowInstanceCountPenalties)
				lowInstanceCountColumnId = exampleHouseholds
				.checkColumnPosition(lowInstanceCountColumn);
			int highInstanceCountColumnId = 0;
			if (highInstanceCountPenalties)
				highInstanceCountColumnId = exampleHouseholds
				.checkColumnPosition(highInstanceCountColumn);

			for (int popRow = 1; popRow <= exampleHouseholds.getRowCount(); popRow++) {
				UpdateStatisticInstanceCount s = new UpdateStatisticInstanceCount(
						null, exampleHouseholds.getIntegerValue(popRow, 1));
				tracker.setStatistic(exampleHouseholds.getIntegerValue(popRow,
						1), s);
				int lowInstanceCount = 0;
				if (lowInstanceCountPenalties)
					lowInstanceCount = exampleHouseholds.getIntegerValue(
							popRow, lowInstanceCountColumnId);
				// With no high penalty column the upper bound becomes the lower bound, or 0 when
				// the lower bound is negative.
				int highInstanceCount = Math.max(0, lowInstanceCount);
				if (highInstanceCountPenalties)
					highInstanceCount = exampleHouseholds.getIntegerValue(
							popRow, highInstanceCountColumnId);
				InstanceCountTarget t = new InstanceCountTarget(s,
						lowInstanceCount, highInstanceCount, 1,
						lowInstancePenalty, highInstancePenalty,
						exampleHouseholds.getIntegerValue(popRow, 1)
								+ " InstanceCount");
				instanceCountTargets.addGofComponent(t);
			}
			for (ElementalPopulationGroup g : thePopulation) {
				g.setInstanceCountTracker(tracker);
			}
		}
	}

	/**
	 * Builds one aggregate group per composite specifier, made of every zone that pointed to it
	 * plus the zone whose number the specifier carries.
	 */
	private TreeMap<GroupTargetSpecifier, PopulationGroup> createGroups(
			Comparator<GroupTargetSpecifier> groupTargetSpecifierComparator,
			TreeMap<GroupTargetSpecifier, ArrayList<Long>> targetGroupLists) {
		createElementalGroupsAndIdentifyCompositeGroups(targetGroupLists);
		TreeMap<GroupTargetSpecifier, PopulationGroup> compositePopulationGroups = new TreeMap<GroupTargetSpecifier, PopulationGroup>(
				groupTargetSpecifierComparator);

		for (Map.Entry<GroupTargetSpecifier, ArrayList<Long>> e : targetGroupLists
				.entrySet()) {
			GroupTargetSpecifier gt = e.getKey();
			ArrayList<Long> zoneList = e.getValue();
			AggregatePopulationGroup g = new AggregatePopulationGroup(gt
					.toString());
			for (int sg = 0; sg < zoneList.size(); sg++) {
				long zoneNumber = zoneList.get(sg).longValue();
				int zoneIndex = zonesTableDataSet.getIndexedRowNumber(1,
						String.valueOf(zoneNumber)) - 2;
				g.addGroup(thePopulation[zoneIndex]);
			}
			// and add the group's own zone
			int zoneIndex = zonesTableDataSet.getIndexedRowNumber(1,
					String.valueOf(gt.zone)) - 2;
			g.addGroup(thePopulation[zoneIndex]);
			compositePopulationGroups.put(gt, g);
		}
		return compositePopulationGroups;
	}

	/**
	 * Creates an elemental group for each zone that has a value in some positive-weight column. A
	 * negative cell value -n means this zone belongs to composite group n for that column, so the
	 * zone number is filed under specifier (column label, n).
	 */
	private void createElementalGroupsAndIdentifyCompositeGroups(
			TreeMap<GroupTargetSpecifier, ArrayList<Long>> targetGroupLists) {
		for (int column = 2; column <= zonesTableDataSet.getColumnCount(); column++) {
			if (!(zonesTableDataSet.getDoubleValue(1, column) > 0)) {
				continue;
			}
			String type = zonesTableDataSet.getColumnLabel(column);
			for (int zoneRow = 2; zoneRow <= zonesTableDataSet.getRowCount(); zoneRow++) {
				long zoneNumber = zonesTableDataSet.getLongValue(zoneRow, 1);
				try {
					double targetValue = zonesTableDataSet.getDoubleValue(
							zoneRow, column);
					if (thePopulation[zoneRow - 2] == null) {
						thePopulation[zoneRow - 2] = new ElementalPopulationGroup(
								"Elemental Group " + zoneNumber);
					}
					if (targetValue < 0) {
						GroupTargetSpecifier groupName = new GroupTargetSpecifier(
								type, -zonesTableDataSet.getLongValue(zoneRow,
										column));
						ArrayList<Long> zonesInGroup = null;
						if (!targetGroupLists.containsKey(groupName)) {
							zonesInGroup = new ArrayList<Long>();
							targetGroupLists.put(groupName, zonesInGroup);
						} else {
							zonesInGroup = targetGroupLists.get(groupName);
						}
						zonesInGroup.add(new Long(zoneNumber));
					}
				} catch (TableDataSet.NullValueException skipped) {
				}
			}
		}
	}

	/**
	 * Maps a column label to a statistic on group g: UnitCount in any letter case counts units,
	 * "A/B" becomes a ratio of two recursively built statistics, -A averages a sample column, and
	 * -D, -MAX or no suffix sum it.
	 */
	private UpdateStatistic createStatisticForGroup(String type,
			String statisticName, PopulationGroup g) {
		// special handling of UnitCount
		if (type.equalsIgnoreCase("UnitCount"))
			return new UpdateStatisticUnitCount(g, statisticName);
		type = type.split(":")[0];
		UpdateStatistic s;
		if (type.contains("/")) {
			String type1 = type.split("/")[0];
			String type2 = type.split("/")[1];
			// Each half of a ratio is named by its own text, not by statisticName.
			UpdateStatistic s1 = createStatisticForGroup(type1, type1, g);
			UpdateStatistic s2 = createStatisticForGroup(type2, type2, g);
			s = new UpdateStatisticRatio(g, s1, s2, statisticName);
		} else {
			String typeColumnName = type;
			if (type.endsWith("-D") || type.endsWith("-A")) {
				typeColumnName = type.substring(0, type.length() - 2);
			}
			if (type.endsWith("-MAX")) {
				typeColumnName = type.substring(0, type.length() - 4);
			}
			Integer sampleColumn = new Integer(exampleHouseholds
					.checkColumnPosition(typeColumnName));

			if (type.endsWith("-D")) {
				s = new UpdateStatisticDouble(g, sampleColumn, statisticName) {

					@Override
					double valueOfTheStatisticForAUnit(Unit h) {
						return h.getStatistic(((Integer) statisticSpecifier));
					}

				};
			} else if (type.endsWith("-A")) {
				s = new UpdateStatisticAverage(g, sampleColumn, statisticName) {

					@Override
					double valueOfTheStatisticForAUnit(Unit h) {
						return h.getStatistic(((Integer) statisticSpecifier));
					}

				};
			} else {
				s = new UpdateStatisticDouble(g, sampleColumn, statisticName) {

					@Override
					double valueOfTheStatisticForAUnit(Unit h) {
						return h.getStatistic(((Integer) statisticSpecifier));
					}

				};
			}
		}
		return s;
	}

	/**
	 * Creates each zone's target group on first use and registers it with demographicTargets
	 * exactly once, so later calls return the same group.
	 */
	TargetGroup getZonalTargets(int zoneIndex) {
		if (zonalTargets == null) {
			zonalTargets = new TargetGroup[zonesTableDataSet.getRowCount()];
		}
		if (zonalTargets[zoneIndex] == null) {
			long zoneNumber = zonesTableDataSet.getLongValue(zoneIndex + 2, 1);
			zonalTargets[zoneIndex] = new TargetGroup("Zone " + zoneNumber
					+ " targets");
			demographicTargets.addGofComponent(zonalTargets[zoneIndex]);
		}
		return zonalTargets[zoneIndex];
	}

	/**
	 * Each pass queues every zone several times (more when its fit is worse), shuffles the queue,
	 * and tries one random add, delete or swap per entry; worse results are undone unless a
	 * cooling draw keeps them. done is checked only when a new pass starts, so the pass under way
	 * runs to its end even after maxIterations is exceeded.
	 */
	void coolPopulation() throws PropertyNotDefinedException {
		double coolingParameter = getNumberProperty("coolingParameter");
		double gofDifExponent = getNumberProperty("gofDifExponent");
		int maxIterations = (int) getNumberProperty("maxIterations");
		int reportIterations = (int) getNumberProperty("reportIterations", 0);
		int fitIterations = (int) getNumberProperty("fitReportIterations", 0);
		int minIterationsPerRow = Integer.valueOf(
				props.getProperty("minIterationsPerRow", "2")).intValue();
		double iterationsPerZonalLackOfFit = getNumberProperty("iterationsPerZonalLackOfFit");
		logger.info("Iterations per row will be " + minIterationsPerRow
				+ " (minIterationsPerRow) + " + iterationsPerZonalLackOfFit
				+ " times the current lack of fit in the row");
		boolean done = false;
		int iteration = 0;
		long beginningTime = System.currentTimeMillis();
		double accumulatedGof = allTargets.goodnessOfFit();
		while (!done) {
			double netGofChange = 0;
			long totalSamples = 0;
			ArrayList<Integer> zonesToSample = new ArrayList<Integer>();
			for (int zone = 0; zone < thePopulation.length && !done; zone++) {
				// For a zonal fit of 3.5, iterationsPerZonalLackOfFit of 10 and
				// minIterationsPerRow of 2, the zone is queued 37 times; the cap keeps any zone at
				// 1000 or fewer.
				int zonalIterations = (int) (getZonalTargets(zone)
						.goodnessOfFit()
						* iterationsPerZonalLackOfFit) + minIterationsPerRow;
				zonalIterations = Math.min(zonalIterations, 1000);
				for (int x = 0; x < zonalIterations; x++)
					zonesToSample.add(Integer.valueOf(zone));
			}
			Collections.shuffle(zonesToSample);
			for (Integer zone : zonesToSample) {
				iteration++;
				int action;
				// An empty zone can only receive an add; otherwise swap, delete and add are
				// equally likely.
				action = 2;
				if (thePopulation[zone.intValue()].unitCount.value > 0) {
					action = (int) (Math.random() * 3);
				}
				Unit removedHousehold = null;
				// Resets the counter so that the value read afterwards reflects only this one
				// move.
				allTargets.resetChangesThatHaveOccured();
				boolean itFailed = false;
				switch (action) {
				// No break here: a swap removes a random unit and then falls into the add case to
				// insert a freshly drawn one.
				case 0: // swap
					removedHousehold = thePopulation[zone.intValue()]
							.removeARandomUnit();
				case 2:
					int householdNumber = pickASampleHouseholdBasedOnWeights(zone
							.intValue());
					if (householdNumber >= 0) {
						Unit wh = new TableUnit(exampleHouseholds,
								householdNumber);
						try {
							thePopulation[zone.intValue()].addUnit(wh);
						} catch (ZeroProbabilityException e) {
							itFailed = true;
						}
					} else if (action == 0) {
						String msg = "Can't pick a household to swap in because sample weights are 0 for the "
								+ zone
								+ "th zone "
								+ thePopulation[zone.intValue()].unitCount;
						logger.fatal(msg);
						throw new RuntimeException(msg);
					}
					break;
				case 1: // delete
					removedHousehold = thePopulation[zone.intValue()]
							.removeARandomUnit();
					break;
				}
				double changes = allTargets.getChangesThatHaveOccured();
				if (changes > 0 || itFailed) {
					// Acceptance decays with the iteration count: at iteration 1000 with a cooling
					// parameter of 1000 it is e^-1, about 0.37. When gofDifExponent is positive it
					// is raised to changes^gofDifExponent, so with 0.5, a change of 4 and an
					// exponent of 0.5 it drops to 0.25.
					double prob = Math.exp(-iteration / coolingParameter);
					if (gofDifExponent > 0)
						prob = Math.pow(prob, Math.pow(changes,
								gofDifExponent));
					if (Math.random() >= prob || itFailed) {
						// reject it and put back the household (or remove it if
						// it
						// was an add);
						switch (action) // reverse it
						{
						case 2: // undo the add
							thePopulation[zone.intValue()].removeLastUnit();
							break;
						case 1: // undo the delete
							try {
								thePopulation[zone.intValue()]
										.addUnit(removedHousehold);
							} catch (ZeroProbabilityException e) {
								String msg = "Error adding back in a unit, this shouldn't happen, contact developer";
								logger.fatal(msg);
								throw new RuntimeException(msg, e);
							}
							break;
						case 0: // undo the swap
							thePopulation[zone.intValue()].removeLastUnit();
							try {
								thePopulation[zone.intValue()]
										.addUnit(removedHousehold);
							} catch (ZeroProbabilityException e) {
								String msg = "Error adding back in a unit, this shouldn't happen, contact developer";
								logger.fatal(msg);
								throw new RuntimeException(msg, e);
							}
							break;
						}
						// Read again so that the running totals count only what the undo left
						// behind.
						changes = allTargets.getChangesThatHaveOccured();
					}
				}
				if (iteration > maxIterations)
					done = true;
				// Writes numbered population and fit snapshots every reportIterations steps; zero
				// disables them.
				if (reportIterations != 0 && iteration % reportIterations == 0)
					writeOutputs(iteration);
				netGofChange += changes;
				accumulatedGof += changes;
				if (fitIterations != 0 && iteration % fitIterations == 0) {
					logProgress(maxIterations, iteration, beginningTime);
				}
			}
			// When no fit interval is set, progress is logged once per pass.
			if (fitIterations == 0) {
				logProgress(maxIterations, iteration, beginningTime);
			}
			netGofChange = 0;
		}
	}

	/**
	 * The remaining time assumes the average speed so far: 2 ms per iteration with 30000 left
	 * gives 1 minute. The fit ratio is (1 - fit / baselineFit)^4, so a fit of 20 against a
	 * baseline of 100 shows 0.4096; the entropy ratio is (entropy / maximum)^4.
	 */
	private void logProgress(int maxIterations, int iteration,
			long beginningTime) {
		long currentTime = System.currentTimeMillis();
		double millisPerIteration = (double) (currentTime - beginningTime)
				/ iteration;
		double minutesRemaining = millisPerIteration
				* (maxIterations - iteration) / 1000.0 / 60.0;
		double entropyComponent = 0;
		if (entropyTarget != null)
			entropyComponent = entropyTarget.goodnessOfFit();
		double totalFit = allTargets.goodnessOfFit();
		double targetFit = demographicTargets.goodnessOfFit();
		double instanceCountFit = instanceCountTargets.goodnessOfFit();

		StringBuffer log = new StringBuffer("it:" + iteration);
		if (entropyTarget != null)
			{
			log.append(" entropy:" + roundToSignificantFigures(entropyTarget.s.getValue(), 5));
			log.append(" entropy ratio:" + roundToSignificantFigures(Math.pow(entropyTarget.s.getValue()/maximumEntropy, 4),6));
			}
		log.append(" fit:" + roundToSignificantFigures(targetFit, 6));
		log.append(" fit ratio:" + roundToSignificantFigures(Math.pow(1-targetFit/baselineFit, 4), 7));
		if (instanceCountFit > 0)
			log.append(" ic penalties:"
				+ roundToSignificantFigures(instanceCountFit, 5));
		log.append(" search score:" + roundToSignificantFigures(totalFit, 7));
		log.append(" time to max iterations:" + round(minutesRemaining, 1)
				+ " minutes");
		logger.info(log);
	}

	/**
	 * Three modes: with no weightColumn sampling is uniform; with a weight column but no geography
	 * column every zone shares one array of running sums; with both, each zone gets its own sums
	 * with each weight multiplied by the zone and geography multiplier, or by
	 * defaultSampleWeightMultiplier when the pair is absent.
	 */
	private void setPickWeights()
			throws PropertyNotDefinedException {
		String weightColumn = props.getProperty("weightColumn");
		if (weightColumn != null) // weighted sampling
		{
			pickSearchArray = new double[thePopulation.length][];
			totalPickWeight = new double[thePopulation.length];
			int pickWeightColumnNumber = exampleHouseholds
					.checkColumnPosition(weightColumn);
			String sampleGeographyColumnName = props
					.getProperty("sampleGeographyColumnName");
			HashMap<ZonePuma, Double> weightMultipliers = new HashMap<ZonePuma, Double>();
			int pumaColumnNumber = -1;
			if (sampleGeographyColumnName != null) {
				logger.info("Reading sample weight modifiers");
				pumaColumnNumber = exampleHouseholds
						.checkColumnPosition(sampleGeographyColumnName);
				weightMultipliers = readWeightMultipliersHashmap(
						sampleGeographyColumnName);
				double defaultWeightMultiplier = getNumberProperty("defaultSampleWeightMultiplier",1);
				logger.info("Creating sample weights for each zone");
				for (int i = 0; i < thePopulation.length; i++) {
					pickSearchArray[i] = new double[exampleHouseholds
							.getRowCount()];
					totalPickWeight[i] = 0;
					long zoneId = zonesTableDataSet.getLongValue(i + 2, 1);
					System.out.print(zoneId + "..");
					// Prints zone ids as a progress trace, 32 to a line.
					if ((i + 1) % 32 == 0) System.out.println();
					for (int row = 1; row <= exampleHouseholds.getRowCount(); row++) {
						double weight = exampleHouseholds.getDoubleValue(row,
								pickWeightColumnNumber);
						if (weight < 0) {
							String msg = "Sample weight for row " + row
									+ " (column " + weightColumn
									+ ") is negative";
							logger.fatal(msg);
							throw new RuntimeException(msg);
						}
						if (pumaColumnNumber >= 0) {
							int puma = exampleHouseholds.getIntegerValue(row,pumaColumnNumber);
							Double weightMultiplier = weightMultipliers.get(new ZonePuma(zoneId,puma));
							if (weightMultiplier == null) weight *= defaultWeightMultiplier;
							else {
								weight *= weightMultiplier;
							}
						}
						totalPickWeight[i] += weight;
						// Stores running sums so a weight picked uniformly in [0, total) lands on
						// a row in proportion to that row's weight.
						pickSearchArray[i][row - 1] = totalPickWeight[i];
					}
				}
				System.out.println();
				return;
			}
			double[] onePickSearchArray = new double[exampleHouseholds
					.getRowCount()];
			double globalTotalPickWeight = 0;
			for (int row = 1; row <= exampleHouseholds.getRowCount(); row++) {
				double weight = exampleHouseholds.getDoubleValue(row,
						pickWeightColumnNumber);
				if (weight < 0) {
					String msg = "Sample weight for row " + row + " (column "
							+ weightColumn + ") is negative";
					logger.fatal(msg);
					throw new RuntimeException(msg);
				}
				globalTotalPickWeight += weight;
				onePickSearchArray[row - 1] = globalTotalPickWeight;
			}
			for (int i = 0; i < thePopulation.length; i++) {
				// Every zone points at the same array, so it must not be changed for one zone
				// alone.
				pickSearchArray[i] = onePickSearchArray;
				totalPickWeight[i] = globalTotalPickWeight;
			}
		} else {
			logger
					.info("No \"weightColumn\" defined, using equal weights for all samples");
			totalPickWeight = null;
		}
	}

	private void setMinsAndMaxes(int minCol, int maxCol)
			throws PropertyNotDefinedException {
		// Index row - 1 holds the minimum count in [0] and the maximum in [1] for sample row row.
		int[][] allMinMax = new int[exampleHouseholds.getRowCount()][2];
		for (int row = 1; row <= exampleHouseholds.getRowCount(); row++) {
			int min = exampleHouseholds.getIntegerValue(row, minCol);
			int max = exampleHouseholds.getIntegerValue(row, maxCol);
			allMinMax[row - 1][0] = min;
			allMinMax[row - 1][1] = max;
		}
		minsAndMaxs = allMinMax;
	}

	/**
	 * Reads the weightMultipliers table; its columns are matched by the label of the zones table's
	 * first column, by the geography column name and by "weightMultiplier". A repeated pair keeps
	 * the value from the last row.
	 */
	private HashMap<ZonePuma, Double> readWeightMultipliersHashmap(
			String sampleGeographyColumnName) {

		HashMap<ZonePuma, Double> lookup = new HashMap<ZonePuma, Double>();
		TableDataSet weightMultipliersTable = dataCollection.getTableDataSet("weightMultipliers");
		int zoneColumn = weightMultipliersTable.checkColumnPosition(zonesTableDataSet.getColumnLabel(1));
		int pumaColumn = weightMultipliersTable.checkColumnPosition(sampleGeographyColumnName);
		int weightColumn = weightMultipliersTable.checkColumnPosition("weightMultiplier");
		for (int row = 1; row <= weightMultipliersTable.getRowCount(); row++) {
			lookup.put(new ZonePuma(weightMultipliersTable.getLongValue(row, zoneColumn) , weightMultipliersTable.getIntegerValue(row, pumaColumn)),
					weightMultipliersTable.getDoubleValue(row, weightColumn));
		}
		return lookup;
	}

	/**
	 * Returns a 1-based sample row, or -1 when the zone's total weight is zero. With running sums
	 * 2, 5 and 10, a draw of 4.2 misses; binarySearch returns -(1) - 1 = -2, which becomes row 2.
	 * An exact hit on 5.0 returns index 1, which becomes row 2.
	 */
	private int pickASampleHouseholdBasedOnWeights(int zoneIndex) {
		if (totalPickWeight == null) // unweighted sampling
		{
			return ((int) (Math.random() * exampleHouseholds.getRowCount())) + 1;
		} else {
			if (totalPickWeight[zoneIndex] == 0)
				return -1;
			double picker = Math.random() * totalPickWeight[zoneIndex];
			int location = Arrays
					.binarySearch(pickSearchArray[zoneIndex], picker);
			if (location < 0)
				location = -location;
			else
				location++;
			return location;
		}
	}

	/**
	 * Overwrites fit.txt with the fit of every component under allTargets.
	 */
	public void reportFitToTargets() {
		File fitFile = new File(props.getProperty("inputLocation")
				+ "/fit.txt");
		PrintStream fitStream = null;
		try {
			fitStream = new PrintStream(new FileOutputStream(fitFile));
		} catch (FileNotFoundException e) {
			logger.fatal("Can't create GOF output file");
			throw new RuntimeException("Can't create GOF output file " + fitFile, e);
		}
		allTargets.writeTargetFit(fitStream);
		fitStream.close();
	}
	/**
	 * Same report written to fit-<iteration>.txt; calculateBaselineFit uses iteration 0.
	 */
	public void reportFitToTargets(int iteration) {
		File fitFile = new File(props.getProperty("inputLocation")
				+ "/fit-"+iteration+".txt");
		PrintStream fitStream = null;
		try {
			fitStream = new PrintStream(new FileOutputStream(fitFile));
		} catch (FileNotFoundException e) {
			logger.fatal("Can't create GOF output file");
			throw new RuntimeException("Can't create GOF output file " + fitFile, e);
		}
		allTargets.writeTargetFit(fitStream);
		fitStream.close();
	}
}
