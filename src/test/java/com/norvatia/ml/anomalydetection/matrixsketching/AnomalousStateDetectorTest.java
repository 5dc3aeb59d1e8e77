/*
 * Tests a detector that learns a low-dimensional sketch from rows of nine numeric features and
 * reports the rows that leave it, through both the model-file workflow and the lower-level
 * sketching class. Training rows come from rows, which places every row close to one plane, and
 * query splices a single off-pattern row into normal rows so its index is known. Each detector
 * test builds a model with createModel and keeps the returned id. It then passes that id and the
 * same base directory to every runModel call, because the model is stored under that directory.
 */
package com.norvatia.ml.anomalydetection.matrixsketching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.anomalydetection.matrixsketching.MatrixSketchParameters.AnomalyDetectionCriterion;
import com.norvatia.ml.anomalydetection.matrixsketching.MatrixSketchParameters.MatrixSketchingAlgorithmType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class AnomalousStateDetectorTest {

	/**
	 * Alternating high and low values cannot be written as a·j + b·(10 − j), so this row lies far
	 * from the plane the training rows span.
	 */
	private static final String ODD_ROW = "9,1,9,1,9,1,9,1,9";

	@TempDir
	Path dir;

	/** Rows of 9 features, each a mix of two fixed patterns with a little noise. */
	static List<String> rows(int count, long seed, String delimiter) {
		// A fixed seed makes each call with the same arguments return the same rows, so a query
		// built from training rows repeats points the model has already seen.
		Random random = new Random(seed);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			// a and b are drawn from [1, 2), so every row is a positive mix of the two patterns.
			double a = 1 + random.nextDouble();
			double b = 1 + random.nextDouble();
			StringBuilder row = new StringBuilder();
			for (int j = 1; j <= 9; j++) {
				// Feature j is a·j + b·(10 − j), a linear function of j, plus Gaussian noise of
				// scale 0.01; with a = 1.5 and b = 1.2 the first feature is 1.5 + 10.8 = 12.3. No
				// delimiter is written before the first value.
				row.append(j == 1 ? "" : delimiter).append(a * j + b * (10 - j) + 0.01 * random.nextGaussian());
			}
			rows.add(row.toString());
		}
		return rows;
	}

	/** Normal rows taken from the given rows, with the odd row at index 3. */
	static List<String> query(List<String> normal, String oddRow) {
		// Copies the first six rows into a new list, so the caller's list is left unchanged.
		List<String> query = new ArrayList<>(normal.subList(0, 6));
		// Inserting at index 3 shifts the former rows 3 to 5 up by one, giving seven rows with the
		// odd one at index 3, the key the tests look for.
		query.add(3, oddRow);
		return query;
	}

	@ParameterizedTest
	@EnumSource(MatrixSketchingAlgorithmType.class)
	void flagsTheRowThatBreaksThePattern(MatrixSketchingAlgorithmType algorithm) throws Exception {
		List<String> training = rows(200, 1, ",");
		Path file = Files.write(dir.resolve("train.csv"), training);
		AnomalousStateDetector detector = new AnomalousStateDetector(
				new MatrixSketchParameters().setSketchingAlgorithm(algorithm));
		// The returned id names a subdirectory of the base directory, where the sketch is stored
		// as sketch.ser.
		String modelId = detector.createModel(file.toString(), ",", dir.toString());
		assertTrue(Files.isRegularFile(dir.resolve(modelId).resolve("sketch.ser")));

		// Keys other than -1 are query row indices; key -1 holds a one-element list, which these
		// tests expect to be 1 when a row is flagged and 0 when none is.
		Map<Integer, List<Integer>> explanation = detector.runModel(modelId, dir.toString(), query(training, ODD_ROW), ",", false);
		assertEquals(Set.of(-1, 3), explanation.keySet());
		assertEquals(List.of(1), explanation.get(-1));

		// Rows 10 to 14 come from the training set, so passing them as a file path must flag
		// nothing.
		Path queryFile = Files.write(dir.resolve("query.csv"), training.subList(10, 15));
		assertEquals(Map.of(-1, List.of(0)), detector.runModel(modelId, dir.toString(), queryFile.toString(), ",", false));
	}

	@ParameterizedTest
	@EnumSource(MatrixSketchingAlgorithmType.class)
	void detectsAgainAfterRetraining(MatrixSketchingAlgorithmType algorithm) throws Exception {
		AnomalousStateDetector detector = new AnomalousStateDetector(
				new MatrixSketchParameters().setSketchingAlgorithm(algorithm));
		String modelId = detector.createModel(rows(200, 2, ","), ",", dir.toString());

		// The final true passes the rows as retraining data; the result of this first batch is not
		// checked.
		detector.runModel(modelId, dir.toString(), rows(100, 3, ","), ",", true);
		List<String> retraining = rows(100, 4, ",");
		assertEquals(Map.of(-1, List.of(0)), detector.runModel(modelId, dir.toString(), retraining, ",", true));

		Map<Integer, List<Integer>> explanation = detector.runModel(modelId, dir.toString(), query(retraining, ODD_ROW), ",", false);
		assertEquals(Set.of(-1, 3), explanation.keySet());

		// One batch that fills the retraining window alone
		AnomalousStateDetector oneBatch = new AnomalousStateDetector(
				new MatrixSketchParameters().setSketchingAlgorithm(algorithm).setRetrainingWindow(100));
		// The window of 100 set above equals the size of the single retraining batch passed next.
		String oneBatchId = oneBatch.createModel(rows(200, 2, ","), ",", dir.toString());
		oneBatch.runModel(oneBatchId, dir.toString(), retraining, ",", true);
		// The query is built from the rows just used to retrain, so only the odd row should stand
		// out.
		explanation = oneBatch.runModel(oneBatchId, dir.toString(), query(retraining, ODD_ROW), ",", false);
		assertEquals(Set.of(-1, 3), explanation.keySet());
	}

	@ParameterizedTest
	@EnumSource(value = AnomalyDetectionCriterion.class, names = {"TOPSCORES_BASED", "MANUALLY_SET_THRESHOLD", "CUSTOM_AUTO_SET_THRESHOLD"})
	void everyCriterionFlagsTheOddRow(AnomalyDetectionCriterion criterion) throws Exception {
		List<String> training = rows(200, 5, ",");
		// TOPSCORES_BASED gets 0.15 and the two threshold criteria get 0.2; the anomaly window and
		// count threshold are the same for all three runs.
		MatrixSketchParameters parameters = new MatrixSketchParameters().setDetectionCriterion(criterion)
				.setCriterionValue(criterion == AnomalyDetectionCriterion.TOPSCORES_BASED ? 0.15 : 0.2).setAnomalyWindow(10)
				.setAnomalyCountThreshold(0.5);
		AnomalousStateDetector detector = new AnomalousStateDetector(parameters);
		String modelId = detector.createModel(training, ",", dir.toString());

		Map<Integer, List<Integer>> explanation = detector.runModel(modelId, dir.toString(), query(training, ODD_ROW), ",", false);
		assertTrue(explanation.containsKey(3), explanation.toString());
		// Row 3 is flagged, yet the value at key -1 is expected to stay 0 under these window and
		// count settings.
		assertEquals(List.of(0), explanation.get(-1));
		// The custom automatic threshold may flag further rows, so the exact key set is required
		// only for the other two criteria.
		if (criterion != AnomalyDetectionCriterion.CUSTOM_AUTO_SET_THRESHOLD) {
			assertEquals(Set.of(-1, 3), explanation.keySet());
		}
	}

	@Test
	void readsRowsWithTheGivenDelimiter() throws Exception {
		List<String> training = rows(200, 6, ";");
		AnomalousStateDetector detector = new AnomalousStateDetector(new MatrixSketchParameters());
		String modelId = detector.createModel(training, ";", dir.toString());
		Map<Integer, List<Integer>> explanation = detector.runModel(modelId, dir.toString(),
				query(training, ODD_ROW.replace(',', ';')), ";", false);
		assertEquals(Set.of(-1, 3), explanation.keySet());

		// The base dir/x does not exist and the id climbs out of it with ../, so the call is
		// expected to fail rather than reach the model stored under dir.
		assertThrows(Exception.class, () -> detector.runModel("../" + modelId, dir.resolve("x").toString(), training, ";", false));
	}

	@Test
	void customThresholdKeepsTheStreamingMeanOfTheScores() throws Exception {
		List<String> training = rows(200, 7, ",");
		MatrixSketching sketching = new MatrixSketching();
		// The sketch is trained on the 9 × 200 matrix; the count and mean read next are the state
		// that the check below extends.
		sketching.train(matrix(training), MatrixSketchingAlgorithmType.DETERMINISTIC, 0, 500, 0);
		SketchMatrix sketch = sketching.getSketch();
		double size = sketch.getCurrentSize();
		// Mean times count gives the running total of scores, so each new score can be added to
		// it.
		double total = sketch.getCurrentMean() * size;
		// u is read before detect, so the check holds only while detect leaves this basis
		// unchanged.
		RealMatrix u = sketch.getUReducedDimension();

		List<String> query = rows(50, 8, ",");
		sketching.detect(matrix(query), AnomalyDetectionCriterion.CUSTOM_AUTO_SET_THRESHOLD, 0, false);
		Set<Integer> flagged = sketching.getExplanation().keySet();
		RealMatrix points = matrix(query);
		for (int i = 0; i < query.size(); i++) {
			// Only rows that were not flagged are added, and the final assertions compare this
			// against the sketch's own count and mean.
			if (!flagged.contains(i)) {
				// Each column is scaled to unit length, and its score is the norm of what is left
				// after projecting it onto the columns of u, that is p − U(Uᵀp).
				RealVector point = points.getColumnVector(i).unitVector();
				total += point.subtract(u.operate(u.transpose().operate(point))).getNorm();
				size++;
			}
		}
		assertEquals(size, sketch.getCurrentSize());
		assertEquals(total / size, sketch.getCurrentMean(), 1e-9);
	}

	private static RealMatrix matrix(List<String> rows) {
		// Text rows become columns, giving nine feature rows by one column per point; this helper
		// splits on commas only.
		double[][] columns = new double[9][rows.size()];
		for (int i = 0; i < rows.size(); i++) {
			String[] values = rows.get(i).split(",");
			for (int j = 0; j < 9; j++) {
				columns[j][i] = Double.parseDouble(values[j]);
			}
		}
		return MatrixUtils.createRealMatrix(columns);
	}
}
