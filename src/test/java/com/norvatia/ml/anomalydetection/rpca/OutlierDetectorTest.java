/*
 * Tests an outlier detector that decomposes a series with robust PCA and flags query points far
 * from their expected value, along with the stationarity test and the decomposition it relies on.
 * detector builds the shared configuration and weeks supplies a weekly series. dataFile reads back
 * the series each model keeps under its own directory; that series grows with each run or update
 * and is cut to the configured window.
 */
package com.norvatia.ml.anomalydetection.rpca;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.cache.redis.RedisParameters;
import com.norvatia.ml.utils.Utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OutlierDetectorTest {

	@TempDir
	Path dir;

	static OutlierDetector detector(RedisParameters redis, int window) throws Exception {
		// Seven rows, a threshold of 10 and filterBelow 0.1 are the same for every test using this
		// helper; only the Redis setting and the window vary.
		return new OutlierDetector(new RPCAParameters().setRedisParams(redis).setWindow(window).setnRows(7)
				.setThreshold(10).setFilterBelow(0.1));
	}

	/** Eight weeks and six days of a weekly pattern rising from 100 to 160, with a little noise. */
	static List<Double> weeks() {
		Random random = new Random(1);
		List<Double> weeks = new ArrayList<>();
		// 62 values make eight full weeks plus six days; each weekday keeps its level, 100 for i %
		// 7 = 0 up to 160 for i % 7 = 6, with 0 to 2 added.
		for (int i = 0; i < 62; i++) {
			weeks.add(100.0 + 10 * (i % 7) + random.nextInt(3));
		}
		return weeks;
	}

	private List<Double> dataFile(String modelId) throws Exception {
		return Utils.convertFileToDoubleList(dir.resolve(modelId).resolve(modelId + ".csv").toString());
	}

	@Test
	void flagsASpikeInTheWeeklyPattern() throws Exception {
		OutlierDetector detector = detector(new RedisParameters(false), 100);
		String modelId = detector.createModel(dir.toString(), weeks());

		// The query is a mutable list of one value; indices in getAnomalies refer to positions in
		// the query, so the spike is at 0.
		detector.runModel(modelId, dir.toString(), new ArrayList<>(List.of(300.0)), false);
		assertEquals(List.of(0), detector.getAnomalies());
		assertEquals(300.0, detector.getHigherAnomalies().get(0).get("Actual"));
		assertTrue(detector.getHigherAnomalies().get(0).get("Expected") < 200);
		assertEquals(detector.getHigherAnomalies(), detector.getExplanation());
		assertTrue(detector.getLowerAnomalies().isEmpty());
		assertEquals(7, detector.getPreviousDayPoints().size());
		// The 62 training values plus the one query value are kept in the model's data file.
		assertEquals(63, dataFile(modelId).size());
	}

	@Test
	void flagsADropAndPassesANormalValue() throws Exception {
		OutlierDetector detector = detector(new RedisParameters(false), 100);
		double[] weeks = Utils.convertDoubleListToArray(weeks());
		String dropModel = detector.createModel(dir.toString(), weeks);
		// A single double can be passed directly; 20 lies far below every level of the pattern, so
		// it is reported as a lower anomaly.
		detector.runModel(dropModel, dir.toString(), 20.0, false);
		assertEquals(List.of(0), detector.getAnomalies());
		assertEquals(20.0, detector.getLowerAnomalies().get(0).get("Actual"));

		// The series is written as one comma-joined line and read back through the file-based
		// overload with the same delimiter.
		Path file = Files.write(dir.resolve("weeks.csv"), List.of(Utils.convertDoubleArrayToString(weeks)));
		String normalModel = detector.createModel(dir.toString(), file.toString(), ",");
		// The next position is index 62, and 62 % 7 = 6, whose level is 160, so this value fits
		// the pattern and nothing is reported.
		Path query = Files.write(dir.resolve("query.csv"), List.of("160.0"));
		detector.runModel(normalModel, dir.toString(), query.toString(), ",", false);
		assertTrue(detector.getAnomalies().isEmpty());
		assertTrue(detector.getExplanation().isEmpty());
	}

	@Test
	void aQueryListOfOneValueIsStoredWhole() throws Exception {
		OutlierDetector detector = detector(new RedisParameters(false), 100);
		String modelId = detector.createModel(dir.toString(), new double[] {5.1, 6.2, 7.3, 8.4});
		// A one-element list keeps its value as given, so 9.5 appears at index 4, right after the
		// four training values.
		detector.runModel(modelId, dir.toString(), new ArrayList<>(List.of(9.5)), false);
		assertEquals(9.5, dataFile(modelId).get(4));
		detector.runModel(modelId, dir.toString(), 10.5, false);
		assertEquals(List.of(5.1, 6.2, 7.3, 8.4, 9.0, 10.5), dataFile(modelId));
	}

	@Test
	void updateKeepsTheLastWindowOfPoints() throws Exception {
		OutlierDetector detector = detector(new RedisParameters(false), 5);
		// Window 5 with three starting values, so adding one more keeps all four.
		String modelId = detector.createModel(dir.toString(), new double[] {1, 2, 3});
		detector.updateModel(modelId, dir.toString(), new ArrayList<>(List.of(4.0)));
		assertEquals(List.of(1.0, 2.0, 3.0, 4.0), dataFile(modelId));
		// Three more values make seven, and only the last five, 3 to 7, are kept.
		detector.updateModel(modelId, dir.toString(), new double[] {5, 6, 7});
		assertEquals(List.of(3.0, 4.0, 5.0, 6.0, 7.0), dataFile(modelId));
	}

	@Test
	void differencedSeriesGetTheLastValueAddedBack() throws Exception {
		// forceDiff makes the detector work on the differenced series; no Redis parameters are set
		// here.
		OutlierDetector detector = new OutlierDetector(new RPCAParameters().setnRows(7).setThreshold(5).setForceDiff(true));
		List<Double> trend = new ArrayList<>();
		for (int i = 0; i < 63; i++) {
			// Each value is 10i plus the weekday i % 7, a rising trend with a weekly ripple.
			trend.add(10.0 * i + (i % 7));
		}
		trend.set(60, 900.0);
		// The expected anomaly position 4 matches index 60, since 56 + 4 = 60.
		detector.detectOutlier(trend, 56);
		assertEquals(List.of(4), detector.getAnomalies());
		assertEquals(900.0, detector.getHigherAnomalies().get(4).get("Actual"));
		// The value before the spike, at index 59, is 590 + 3 = 593, so an expected value above
		// 594 shows the predicted step was added back on top of it; the undisturbed series has 604
		// there.
		double expected = detector.getExplanation().get(4).get("Expected");
		assertTrue(expected > 594 && expected < 700, "expected " + expected);
	}

	@Test
	void dickeyFullerAsksToDifferenceARandomWalkOnly() {
		Random random = new Random(2);
		double[] walk = new double[200];
		double[] noise = new double[200];
		for (int i = 1; i < walk.length; i++) {
			// Each step adds a drift of 1 plus Gaussian noise, so the walk is not stationary,
			// whereas noise holds independent draws.
			walk[i] = walk[i - 1] + 1 + random.nextGaussian();
			noise[i] = random.nextGaussian();
		}
		AugmentedDickeyFuller walkTest = new AugmentedDickeyFuller(walk);
		walkTest.AugmentedDickeyFullerTest();
		assertTrue(walkTest.isNeedsDiff());
		// The differenced series keeps the input length, with 0 at index 0 and walk[i] − walk[i −
		// 1] at every later index.
		double[] diff = walkTest.getZeroPaddedDiff();
		assertEquals(0, diff[0]);
		assertEquals(walk[7] - walk[6], diff[7]);

		AugmentedDickeyFuller noiseTest = new AugmentedDickeyFuller(noise);
		noiseTest.AugmentedDickeyFullerTest();
		assertFalse(noiseTest.isNeedsDiff());
	}

	@Test
	void robustPcaSeparatesASparseSpikeFromALowRankMatrix() {
		double[][] x = new double[6][8];
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 8; j++) {
				// Every entry is (i + 1)(j % 3 + 1), a row factor times a column factor, so the
				// matrix has rank 1 before the spike is added.
				x[i][j] = (i + 1) * (j % 3 + 1);
			}
		}
		x[2][5] += 30;
		RPCA rpca = new RPCA(x, 1, 1.4 / Math.sqrt(8));
		double[][] sparse = rpca.getSparseMatrix().getData();
		// Most of the added 30 must land in the sparse part.
		assertTrue(sparse[2][5] > 20);
		// The low-rank, sparse and error parts must sum back to the input within 1e-9 in every
		// row.
		double[][] sum = rpca.getLowRankMatrix().add(rpca.getSparseMatrix())
				.add(rpca.getErrorMatrix()).getData();
		for (int i = 0; i < 6; i++) {
			assertArrayEquals(x[i], sum[i], 1e-9);
		}
	}
}
