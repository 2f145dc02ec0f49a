/*
 * Runs GeneratePopulation end to end on small samples.csv and zones.csv tables, sometimes with
 * weightMultipliers.csv, written into a temporary folder. run writes synth.properties from
 * baseProperties plus extra settings, calls main and returns what log4j logged. initialized loads
 * the same properties into a fresh instance and calls only initialize, so tests can inspect its
 * population and targets. Assertions compare fields parsed from fit.txt by line and field against
 * counts taken from Outputsamples.csv with units and count.
 */
package com.dravetro.synthesizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.management.UnixOperatingSystemMXBean;

/**
 * One test a job, each through GeneratePopulation.main on tables written here. The annealing is
 * random, so the tests check what holds on every run: fit.txt against the units written.
 */
public class GeneratePopulationTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	void write(String name, String... lines) throws IOException {
		Files.write(new File(dir.getRoot(), name).toPath(), Arrays.asList(lines));
	}

	List<String> read(String name) throws IOException {
		return Files.readAllLines(new File(dir.getRoot(), name).toPath());
	}

	/**
	 * Extras are appended after the base keys, so an extra such as coolingParameter=0.000001
	 * overrides the base value, because Properties.load keeps the last one.
	 */
	String baseProperties(String... extra) {
		List<String> lines = new ArrayList<String>(Arrays.asList("inputLocation=" + dir.getRoot(),
				"samplesTable=samples", "targetsTable=zones", "coolingParameter=1000",
				"gofDifExponent=0", "maxIterations=300", "iterationsPerZonalLackOfFit=1"));
		lines.addAll(Arrays.asList(extra));
		return String.join("\n", lines);
	}

	/** Runs main on the base properties plus these, and returns what it logged. */
	String run(String... extra) throws IOException {
		write("synth.properties", baseProperties(extra));
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		// The appender is removed in finally so that later tests do not keep logging into this
		// run's StringWriter.
		Logger.getRootLogger().addAppender(appender);
		try {
			GeneratePopulation.main(new String[] { new File(dir.getRoot(), "synth.properties").getPath() });
		} finally {
			Logger.getRootLogger().removeAppender(appender);
		}
		return log.toString();
	}

	/** Calls initialize as main does, without annealing. */
	GeneratePopulation initialized(String... extra) throws Exception {
		GeneratePopulation g = new GeneratePopulation();
		g.props.load(new StringReader(baseProperties(extra)));
		g.initialize();
		return g;
	}

	/**
	 * The cast needs a JVM whose operating system bean is the Unix one; elsewhere it throws
	 * ClassCastException.
	 */
	static long openFiles() {
		return ((UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getOpenFileDescriptorCount();
	}

	/** Zone and UnitID of every line of an output file after its header. */
	List<String[]> units(String file) throws IOException {
		List<String> lines = read(file);
		// Every output file must start with exactly this header; each later line splits into zone
		// at index 0 and unit ID at index 1.
		assertEquals("Zone,UnitID", lines.get(0));
		List<String[]> units = new ArrayList<String[]>();
		for (String line : lines.subList(1, lines.size()))
			units.add(line.split(","));
		return units;
	}

	Map<String, Integer> count(List<String[]> units, int field) {
		Map<String, Integer> counts = new HashMap<String, Integer>();
		for (String[] u : units)
			counts.merge(u[field], 1, Integer::sum);
		return counts;
	}

	/** The line of fit.txt that names this target, or null. */
	static String line(List<String> fit, String target) {
		for (String l : fit)
			if (l.startsWith(target + " ")) return l;
		return null;
	}

	static double field(String line, String name) {
		// Reads the value after " name:" up to the next whitespace, so " v:5.0" gives 5.0; a
		// missing field fails with the line as the message.
		Matcher m = Pattern.compile(" " + name + ":(\\S+)").matcher(line);
		assertTrue(line, m.find());
		return Double.parseDouble(m.group(1));
	}

	void writePlainTables() throws IOException {
		write("samples.csv", "ID,UnitCount,Persons", "1,1,1", "2,1,2", "3,1,4");
		// The weights row sets each column's weight; zone 101 asks for 5 units holding 10 persons,
		// and zone 102 for 3 units holding 9 persons.
		write("zones.csv", "Zone,UnitCount,Persons", "weights,1,1", "101,5,10", "102,3,9");
	}

	/** Each zone's UnitCount and Persons in fit.txt are those of the units written. */
	void checkPlainRun(String log) throws IOException {
		List<String[]> units = units("Outputsamples.csv");
		List<String> fit = read("fit.txt");
		Map<String, Integer> perZone = count(units, 0);
		// Indexed by unit ID, with slot 0 unused; for example, units 1 and 3 in a zone give 1 + 4
		// = 5 persons.
		int[] persons = { 0, 1, 2, 4 };
		for (String zone : new String[] { "101", "102" }) {
			double sum = 0;
			for (String[] u : units)
				if (u[0].equals(zone)) sum += persons[Integer.parseInt(u[1])];
			// A zone that received no units must report UnitCount 0.
			assertEquals(perZone.getOrDefault(zone, 0), field(line(fit, zone + " UnitCount"), "v"), 0);
			assertEquals(sum, field(line(fit, zone + " Persons"), "v"), 1e-9);
		}
		assertTrue(fit.get(0).startsWith("Search Score:"));
		assertTrue(read("fit-0.txt").get(0).startsWith("Search Score:"));
		assertTrue(log, log.contains("Baseline fit is"));
		assertTrue(log, log.contains(" - it:"));
	}

	@Test
	public void generatesPopulationFromPropertiesFile() throws IOException {
		writePlainTables();
		checkPlainRun(run());
	}

	@Test
	public void cacheValuesGivesTheSameRun() throws IOException {
		writePlainTables();
		String log = run("cacheValues=true");
		assertTrue(log, log.contains("cacheValues is true"));
		checkPlainRun(log);
	}

	@Test
	public void zoneTargetsByColumn() throws IOException {
		// One sample, so every target follows from the zone's unit count n.
		write("samples.csv", "ID,UnitCount,Persons,Cars,Income", "7,1,2,1,50000");
		// The weights row sums to 1+1+1+0.001+1+2+0 = 6.001, which normalizeWeights divides each
		// weight by. Cars weighs 0 and zone 2 leaves Persons empty.
		write("zones.csv", "Zone,UnitCount,Persons,Persons-D,Income-A,Cars-MAX,Persons/UnitCount,Cars",
				"weights,1,1,1,0.001,1,2,0",
				"1,4,8,8,50000,10,2,4",
				"2,3,,6,50000,1,-3,3",
				"3,2,4,4,50000,5,2,2");
		run("normalizeWeights=true");
		List<String> fit = read("fit.txt");
		Map<String, Integer> perZone = count(units("Outputsamples.csv"), 0);
		for (String zone : new String[] { "1", "2", "3" }) {
			int n = perZone.getOrDefault(zone, 0);
			assertEquals(n, field(line(fit, zone + " UnitCount"), "v"), 0);
			assertEquals(1 / 6.001, field(line(fit, zone + " UnitCount"), "w"), 1e-12);
			assertEquals(2 * n, field(line(fit, zone + " Persons-D"), "v"), 1e-9);
			assertEquals(n > 0 ? 50000 : 0, field(line(fit, zone + " Income-A"), "v"), 1e-6);
			// With one sample holding one car, Cars-MAX reports n, the same as the unit count.
			assertEquals(n, field(line(fit, zone + " Cars-MAX"), "v"), 0);
			// A column weighted 0 gets no line in fit.txt.
			assertNull(line(fit, zone + " Cars"));
		}
		assertNull(line(fit, "2 Persons"));
		assertEquals(8, field(line(fit, "1 Persons"), "t"), 0);
		assertEquals(2.0 / 6.001, field(line(fit, "1 Persons/UnitCount"), "w"), 1e-12);
		assertNull(line(fit, "2 Persons/UnitCount"));
		assertNull(line(fit, "3 Persons/UnitCount"));
		boolean anyInGroup = perZone.containsKey("2") || perZone.containsKey("3");
		// Zones 2 and 3 report their Persons/UnitCount only through a combined G3 line, whose
		// value is 2 persons per unit whenever either zone has units.
		assertEquals(anyInGroup ? 2 : 0, field(line(fit, "G3 Persons/UnitCount"), "v"), 1e-9);
	}

	@Test
	public void initialPopulationFromColumnOrPreviousOutput() throws Exception {
		writePlainTables();
		// The first call runs before the descriptor count is taken, so only a repeated initialize
		// must leave the count unchanged.
		initialized();
		long open = openFiles();
		GeneratePopulation fromColumn = initialized();
		assertEquals("files left open", open, openFiles());
		// Without initialGenerationBasis, each zone starts with its UnitCount target of units: 5
		// and 3.
		assertEquals(5, fromColumn.thePopulation[0].getUnits().size());
		assertEquals(3, fromColumn.thePopulation[1].getUnits().size());

		// With Previous, units come from this file in file order, grouped by zone.
		write("Outputsamples.csv", "Zone,UnitID", "101,3", "101,1", "102,2");
		GeneratePopulation previous = initialized("initialGenerationBasis=Previous");
		List<String> ids = new ArrayList<String>();
		for (ElementalPopulationGroup g : previous.thePopulation)
			for (Unit u : g.getUnits())
				ids.add(g + ":" + u.getId());
		assertEquals(Arrays.asList("Elemental Group 101:3", "Elemental Group 101:1",
				"Elemental Group 102:2"), ids);
	}

	@Test
	public void weightedSamplingWithZoneMultipliers() throws IOException {
		write("samples.csv", "ID,UnitCount,Weight,PUMA", "1,1,0,1", "2,1,1,1", "3,1,1,2", "4,1,2,2");
		write("zones.csv", "Zone,UnitCount", "weights,1", "1,6", "2,6");
		write("weightMultipliers.csv", "Zone,PUMA,weightMultiplier", "1,1,1", "2,2,3");
		// defaultSampleWeightMultiplier=0 gives every zone and PUMA pair missing from
		// weightMultipliers.csv a weight of 0.
		run("weightColumn=Weight", "sampleGeographyColumnName=PUMA", "defaultSampleWeightMultiplier=0");
		List<String[]> units = units("Outputsamples.csv");
		assertFalse(units.isEmpty());
		for (String[] u : units) {
			// zone 1 only has PUMA 1, where sample 1 weighs 0; zone 2 only has PUMA 2
			assertTrue(Arrays.toString(u), u[0].equals("1") ? u[1].equals("2") : u[1].matches("[34]"));
		}
	}

	void writeEntropyTables() throws IOException {
		// Sample 1 weighs 100 of the total weight 110, so it expects about 45 × 100/110 ≈ 41 of
		// the 45 units in the zones.
		write("samples.csv", "ID,UnitCount,Weight,Min,Max", "1,1,100,10,60", "2,1,2,0,5", "3,1,2,0,5",
				"4,1,2,0,5", "5,1,2,0,5", "6,1,2,0,5");
		write("zones.csv", "Zone,UnitCount", "weights,1", "1,20", "2,15", "3,10");
	}

	/** The run wrote its outputs, and the entropy penalty is weight over a positive entropy. */
	void checkEntropyRun(String log) throws IOException {
		assertFalse(units("Outputsamples.csv").isEmpty());
		String entropy = line(read("fit.txt"), "Inverse Entropy");
		double value = field(entropy, "entropyVal");
		assertTrue(log + entropy, value > 0);
		// The reported inverse is entropyWeight (5) divided by entropyVal.
		assertEquals(5 / value, field(entropy, "inverse"), 1e-9);
	}

	@Test
	public void entropyMaximizationWithEachDistribution() throws Exception {
		writeEntropyTables();
		// Uses the default distribution, then Normal with a fixed SD weight, then Normal with the
		// spread set automatically from the Min and Max columns.
		String[][] settings = { {}, { "entropyDistribution=Normal", "entropySDWeight=0.5" },
				{ "entropyDistribution=Normal", "entropySDWeight=Automatic", "lowInstanceCountColumn=Min",
						"highInstanceCountColumn=Max" } };
		for (String[] setting : settings) {
			List<String> extra = new ArrayList<String>(Arrays.asList("weightColumn=Weight",
					"initialGenerationBasis=UnitCount", "entropyWeight=5"));
			extra.addAll(Arrays.asList(setting));
			// Deleting the output first makes sure the file that gets checked was written by this
			// run.
			new File(dir.getRoot(), "Outputsamples.csv").delete();
			checkEntropyRun(run(extra.toArray(new String[0])));
		}
		// Expected counts 10 and 30, each 6 from its bounds: both spreads are 7.2, around their own means.
		write("samples.csv", "ID,UnitCount,Weight,Min,Max", "1,1,1,4,16", "2,1,3,24,36");
		write("zones.csv", "Zone,UnitCount", "weights,1", "1,40");
		// p is the chance that a normal draw with SD 7.2 rounds to its own mean. Each of the two
		// samples adds -p ln p, so maxEntropy should be -2p ln p.
		double p = new NormalDistribution(0, 7.2).probability(-0.5, 0.5);
		GeneratePopulation g = initialized("weightColumn=Weight", "entropyWeight=5", "entropyDistribution=Normal",
				"entropySDWeight=Automatic", "lowInstanceCountColumn=Min", "highInstanceCountColumn=Max");
		assertEquals(-2 * p * Math.log(p), ((EntropyStatistic) g.entropyTarget.s).maxEntropy(), 1e-9);
	}

	@Test
	public void logNormalEntropyWithAZeroProbabilityCountCompletes() throws IOException {
		// Sample 1 expects about 40 units, and its log-normal gives count 0 a probability of 0.
		writeEntropyTables();
		checkEntropyRun(run("weightColumn=Weight", "initialGenerationBasis=UnitCount", "entropyWeight=5",
				"entropyDistribution=LogNormal", "entropySDWeight=0.5"));
	}

	@Test
	public void instanceCountPenalties() throws IOException {
		write("samples.csv", "ID,UnitCount,Min,Max", "1,1,2,3", "2,1,0,1", "3,1,4,9");
		write("zones.csv", "Zone,UnitCount", "weights,1", "1,8", "2,5");
		run("lowInstanceCountColumn=Min", "highInstanceCountColumn=Max", "lowInstancePenalty=3",
				"highInstancePenalty=2");
		Map<String, Integer> perSample = count(units("Outputsamples.csv"), 1);
		List<String> fit = read("fit.txt");
		// Indexed by sample ID, with row 0 unused.
		int[][] bounds = { {}, { 2, 3 }, { 0, 1 }, { 4, 9 } };
		for (int id = 1; id <= 3; id++) {
			String target = line(fit, id + " InstanceCount");
			int v = perSample.getOrDefault("" + id, 0);
			assertEquals(v, field(target, "v"), 0);
			int low = bounds[id][0], high = bounds[id][1];
			// Counts above high are charged (v − high) × 2, and counts below low (v − low) × 3,
			// which is negative; for example, sample 3 with 2 units gives (2 − 4) × 3 = −6.
			double penalty = v > high ? (v - high) * 2 : v < low ? (v - low) * 3 : 0;
			assertEquals(target, penalty, field(target, "penalty"), 0);
		}
	}

	@Test
	public void annealingControlsAndReports() throws IOException {
		writePlainTables();
		// A tiny cooling parameter rejects every worsening move, so the score never rises.
		String log = run("coolingParameter=0.000001", "maxIterations=600", "minIterationsPerRow=3",
				"reportIterations=200", "fitReportIterations=50");
		// reportIterations=200 writes Outputsamples-i.csv and fit-i.txt at 200, 400 and 600.
		for (int i = 200; i <= 600; i += 200) {
			assertFalse(units("Outputsamples-" + i + ".csv").isEmpty());
			assertTrue(read("fit-" + i + ".txt").get(0).startsWith("Search Score:"));
		}
		Matcher m = Pattern.compile(" - it:(\\d+) .* search score:(\\S+)").matcher(log);
		double last = Double.MAX_VALUE;
		int lines = 0;
		while (m.find()) {
			// Progress lines appear only at multiples of fitReportIterations (50).
			assertEquals(0, Integer.parseInt(m.group(1)) % 50);
			double score = Double.parseDouble(m.group(2));
			assertTrue(log, score <= last);
			last = score;
			lines++;
		}
		// 600 iterations / 50 gives at least 12 progress lines.
		assertTrue(log, lines >= 12);
	}

	@Test
	public void searchScoreChangesAddUpToItsValue() throws Exception {
		// The entropy penalty joins the search score directly; its start counts as a change too.
		writeEntropyTables();
		GeneratePopulation g = initialized("entropyWeight=5");
		// Right after initialize, the running total of changes must equal the full goodness of
		// fit.
		assertEquals(g.allTargets.goodnessOfFit(), g.allTargets.getChangesThatHaveOccured(), 1e-9);
	}

	void assertFailure(String expected, String... extra) {
		// Each failure must happen inside initialize, with the expected text in the message.
		RuntimeException e = assertThrows(RuntimeException.class, () -> initialized(extra));
		assertTrue(e.getMessage(), e.getMessage().contains(expected));
	}

	@Test
	public void missingRequiredPropertiesStopTheRun() throws Exception {
		writePlainTables();
		GeneratePopulation g = new GeneratePopulation();
		g.props.setProperty("inputLocation", dir.getRoot().getPath());
		// An instance given only inputLocation stops at the first missing property, and the
		// message is the property's name.
		assertEquals("samplesTable", assertThrows(PropertyNotDefinedException.class, g::initialize).getMessage());
		GeneratePopulation noCooling = initialized();
		noCooling.props.remove("coolingParameter");
		// initialize succeeded with coolingParameter present; removing it afterwards makes
		// coolPopulation throw.
		assertThrows(PropertyNotDefinedException.class, noCooling::coolPopulation);
	}

	@Test
	public void settingsThatCannotBeUsed() throws Exception {
		writePlainTables();
		assertFailure("Unrecognized distribution Poisson", "entropyWeight=1", "entropyDistribution=Poisson");
		// A Normal distribution needs entropySDWeight.
		assertFailure("Can't interpret entropySDWeight", "entropyWeight=1", "entropyDistribution=Normal");
		// Automatic needs the low and high instance count columns.
		assertFailure("trying to use Automatic", "entropyWeight=1", "entropyDistribution=Normal",
				"entropySDWeight=Automatic");
		assertFailure("lowInstanceCountPenalty but no lowInstanceCountColumn", "lowInstancePenalty=1");
		assertFailure("highInstanceCountPenalty but no highInstanceCountColumn", "highInstancePenalty=1");
	}

	@Test
	public void tablesThatCannotBeUsed() throws Exception {
		write("samples.csv", "ID,UnitCount,Weight,PUMA", "1,1,2,1", "2,1,-1,1");
		// The two headers differ only in case: the CSV reader accepts them, but generation rejects
		// them as two UnitCount targets.
		write("zones.csv", "Zone,UnitCount,unitcount", "weights,1,1", "1,5,5");
		assertFailure("Two UnitCount target columns");
		write("zones.csv", "Zone,UnitCount", "weights,1", "1,2.5");
		assertFailure("Non integer UnitCount target 2.5");
		write("zones.csv", "Zone,UnitCount", "weights,1", "1,0");
		// A zone target of 0 with entropy enabled is rejected with this message.
		assertFailure("No UnitCount column", "entropyWeight=1");
		write("zones.csv", "Zone,UnitCount", "weights,1", "1,5");
		write("weightMultipliers.csv", "Zone,PUMA,weightMultiplier", "1,1,1");
		assertFailure("Sample weight for row 2 (column Weight) is negative", "weightColumn=Weight");
		assertFailure("Sample weight for row 2 (column Weight) is negative", "weightColumn=Weight",
				"sampleGeographyColumnName=PUMA");
		write("samples.csv", "ID,UnitCount,Weight,PUMA", "1,1,2,2", "2,1,1,2");
		// Every sample is in PUMA 2, while zone 1 has a multiplier only for PUMA 1 and the default
		// is 0, so zone 1 has no weighted samples.
		assertFailure("No weights for 1", "weightColumn=Weight", "sampleGeographyColumnName=PUMA",
				"defaultSampleWeightMultiplier=0", "initialGenerationBasis=UnitCount");
	}
}
