package com.norvatia.ml.anomalydetection.matrixsketching;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.math3.linear.DiagonalMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.QRDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.linear.SingularValueDecomposition;
import org.apache.commons.math3.stat.StatUtils;

/***
 * This class has the logic for Training (setting up baseline for detection and performing detection on the incoming data points)
 * The two algorithms used here are the following:
 * Deterministic Matrix Sketching
 * Randomized Matrix Sketching
 */
public class MatrixSketching implements Serializable {

	private static final long serialVersionUID = 1L;

	/* Current Sketch matrix */
	private SketchMatrix sketch;

	/* Anomaly scores computed for the current input data points */
	private List<Double> scores;

	/* Computed normal indices */
	private List<Integer> normalIndices;

	/* Computed anomaly indices */
	private List<Integer> anomalyIndices;

	/*
	 * Computed explanation, will be a map from the data point column indices to the
	 * list of the attribute indices responsible for identifying them as anomalies
	 */
	private Map<Integer, List<Integer>> explanation;

	public MatrixSketching() {
	}

	protected Map<Integer, List<Integer>> getExplanation() {
		return explanation;
	}

	protected SketchMatrix getSketch() {
		return sketch;
	}

	protected void setSketch(SketchMatrix sketch) {
		this.sketch = sketch;
	}

	/**
	 * @param trainingMatrix
	 *            Matrix representing training data for the baseline. Each column of
	 *            the matrix is a data point. Each row of the matrix is a metric or
	 *            a feature of the data point.
	 * @param sketchingAlgorithm
	 *            Indicates which algorithm to be used: deterministic or randomized.
	 * @param anomalyWindow
	 *            The length of the window for each anomaly detection. The number of
	 *            anomalies present in this window is used to determine if
	 *            re-training should be triggered.
	 * @param retrainingWindow
	 *            The number of data points used for re-training.
	 * @param anomalyCountThreshold
	 *            If the number of anomalies detected in anomalyWindow is greater
	 *            than this fraction of anomalyWindow, re-training will be triggered.
	 */
	public void train(RealMatrix trainingMatrix, MatrixSketchParameters.MatrixSketchingAlgorithmType sketchingAlgorithm,
			int anomalyWindow, int retrainingWindow, double anomalyCountThreshold) throws Exception {
		sketch = new SketchMatrix();
		sketch.setSketchingAlgorithm(sketchingAlgorithm);

		// Number of features or metrics will be determined from the number of rows of
		// training matrix
		int featureSpace = trainingMatrix.getRowDimension();
		sketch.setFeatureSpace(featureSpace);

		// Reduced dimension is taken as featureSpace / 3 only when featureSpace is
		// greater than 3
		int reducedDimension = 1;
		if (featureSpace > 3) {
			reducedDimension = featureSpace / 3;
		}
		sketch.setReducedDimension(reducedDimension);

		// ell is set to the floor of square root of the featureSpace
		int ell = (int) Math.sqrt(featureSpace);
		sketch.setEll(ell);

		sketch.setAnomalyWindow(anomalyWindow);
		sketch.setAnomalyCountThreshold(anomalyCountThreshold);
		sketch.setRetrainingWindow(retrainingWindow);

		// Normalize the matrix before performing sketching
		RealMatrix normalisedTrainingMatrix = normalize(trainingMatrix);

		if (sketchingAlgorithm == MatrixSketchParameters.MatrixSketchingAlgorithmType.DETERMINISTIC) {
			deterministicSketchUpdate(null, normalisedTrainingMatrix, featureSpace, ell, reducedDimension);
		} else {
			randomizedSketchUpdate(null, normalisedTrainingMatrix, featureSpace, ell, reducedDimension);
		}

		// Set the statistics for the initial computation:
		// max for auto threshold and mean/variance for custom auto threshold
		setStatistics(normalisedTrainingMatrix, true);
	}

	/**
	 * @param currentPoints
	 *            Matrix representing current data for performing anomaly detection.
	 *            Each column of the matrix is a data point. Each row of the matrix
	 *            is a metric or a feature of the data point.
	 * 
	 * @param criterion
	 *            The criteria for anomaly detection
	 * @param criterionValue
	 *            If the criterion is Manual threshold, the criterionValue is used.
	 *            If the criterion is topScore, it indicates the fraction of the input
	 *            points that will be counted as anomalies
	 * @param retrain
	 *            Indicates that the data is used for re-training instead of
	 *            detection.
	 */
	public void detect(RealMatrix currentPoints, MatrixSketchParameters.AnomalyDetectionCriterion criterion,
			double criterionValue, boolean retrain) throws Exception {
		if (sketch == null) {
			throw new Exception("Sketch Matrix is null");
		}

		int n = currentPoints.getColumnDimension();
		int featureSpace = sketch.getFeatureSpace();
		int ell = sketch.getEll();
		int reducedDimension = sketch.getReducedDimension();
		MatrixSketchParameters.MatrixSketchingAlgorithmType sketchingAlgorithm = sketch.getSketchingAlgorithm();

		// Normalize the matrix before performing sketching or next steps
		RealMatrix normalizedLatestInput = normalize(currentPoints);

		normalIndices = new ArrayList<Integer>();
		anomalyIndices = new ArrayList<Integer>();
		explanation = new LinkedHashMap<Integer, List<Integer>>();

		// If re-training is indicated, then the data is used for re-training and
		// anomaly score detection is skipped
		if (retrain) {
			retrain(normalizedLatestInput, sketchingAlgorithm, n, ell, featureSpace, reducedDimension);
		} else {
			// The flag is still set here only when the caller switched back to detection; counters
			// restart so the previous window's anomalies do not immediately trigger retraining
			// again.
			if (sketch.isRetrainingNeeded()) {
				// Re-training just became successful, so restore the initial values
				sketch.setRetrainingNeeded(false);
				sketch.setAnomalyCount(0);
				sketch.setSamplesInWindow(0);
			}

			int anomalyWindow = sketch.getAnomalyWindow();
			double anomalyCountThreshold = sketch.getAnomalyCountThreshold();
			int anomalyCount = sketch.getAnomalyCount();
			int samplesInWindow = sketch.getSamplesInWindow();

			// Update the number of samples in the current anomaly window -- if it is more
			// than anomaly window size, set it to zero
			samplesInWindow += n;

			// Project matrix onto normal subspace
			RealMatrix projection;
			double threshold = 0;

			// Projection onto the normal space
			projection = projection(normalizedLatestInput);
			// scores contains the anomaly scores computed for each input data point
			computeScores(projection);

			// There are three threshold-based approaches
			if (criterion != MatrixSketchParameters.AnomalyDetectionCriterion.TOPSCORES_BASED) {

				switch (criterion) {
				case AUTO_SET_THRESHOLD:
					threshold = sketch.getCurrentThreshold();
					break;
				case CUSTOM_AUTO_SET_THRESHOLD:
					threshold = sketch.getCurrentCustomThreshold();
					break;
				case MANUALLY_SET_THRESHOLD:
					threshold = criterionValue;
					break;
				default:
					threshold = sketch.getCurrentThreshold();
					break;
				}

				// Anomaly scores are compared to the pre-computed threshold to
				// decide whether they are anomalies or not
				for (int eachScore = 0; eachScore < scores.size(); eachScore++) {
					if (scores.get(eachScore) > threshold) {
						anomalyIndices.add(eachScore);
					} else {
						normalIndices.add(eachScore);
					}
				}
			}

			else {
				// User has indicated the fraction of points that will be marked as anomalies
				int netAnomalyCount = (int) (n * criterionValue);

				// Take two duplicate copies of the computed scores
				ArrayList<Double> sortedList = new ArrayList<>(scores);
				ArrayList<Double> anomalyScoresCopy = new ArrayList<>(scores);

				// Sort the anomaly scores in descending order
				Collections.sort(sortedList, Collections.reverseOrder());

				// Based on the criterion, divide the input data points into above or below the
				// threshold scores
				for (int eachScore = 0; eachScore < sortedList.size(); eachScore++) {
					double value = sortedList.get(eachScore);
					// Find the index of each value in the sorted order of the original input list
					// of anomaly scores
					int index = anomalyScoresCopy.indexOf(value);
					if (eachScore < netAnomalyCount) {
						anomalyIndices.add(index);
					} else {
						normalIndices.add(index);
					}
					// To avoid the same index being returned, shift the used value
					anomalyScoresCopy.set(index, value + 1.0);
				}
			}

			anomalyCount += anomalyIndices.size();

			// If anomaly rate is too high, indicate that we need to re-train
			if (anomalyCount > (anomalyCountThreshold * anomalyWindow)) {
				sketch.setRetrainingNeeded(true);
			}

			// If anomaly window is completed or if retraining will happen, then re-set the
			// input variables for current window
			if (samplesInWindow >= anomalyWindow || sketch.isRetrainingNeeded()) {
				samplesInWindow = 0;
			}

			sketch.setSamplesInWindow(samplesInWindow);
			if (samplesInWindow == 0) {
				anomalyCount = 0;
			}

			sketch.setAnomalyCount(anomalyCount);

			// Only points judged normal update the sketch, so anomalies never pull the normal
			// subspace toward themselves.
			if (normalIndices.size() > 0) {
				// Used for the sketch update
				RealMatrix normalPoints = MatrixUtils.createRealMatrix(featureSpace, normalIndices.size());

				// Normal points are selected into a seperate matrix
				List<Double> normalPointScores = IntStream.range(0, normalIndices.size()).mapToDouble(eachScore -> {
					normalPoints.setColumnMatrix(eachScore,
							normalizedLatestInput.getColumnMatrix(normalIndices.get(eachScore)));
					return scores.get(normalIndices.get(eachScore));
				}).boxed().collect(Collectors.toList());

				// Based on the sketching algorithm, sketch update is performed with the normal
				// points
				if (sketchingAlgorithm == MatrixSketchParameters.MatrixSketchingAlgorithmType.DETERMINISTIC) {
					RealMatrix sketchUpdateMatrix = sketch.getSketchUpdateMatrix();
					deterministicSketchUpdate(sketchUpdateMatrix, normalPoints, featureSpace, ell, reducedDimension);
				} else {
					RealMatrix randomizedSketchUpdateMatrix = sketch.getRandomizedSketchUpdateMatrix();
					randomizedSketchUpdate(randomizedSketchUpdateMatrix, normalPoints, featureSpace, ell,
							reducedDimension);
				}

				// If custom threshold statistics have to be updated
				if (criterion == MatrixSketchParameters.AnomalyDetectionCriterion.CUSTOM_AUTO_SET_THRESHOLD) {
					updateCustomAutoThreshold(normalPointScores);
				}
			}

			// Explainability details are computed after all the updates are done
			Collections.sort(anomalyIndices);
			int anomalyIndex = 0;
			if (anomalyIndices != null) {
				for (int eachAnomaly = 0; eachAnomaly < anomalyIndices.size(); eachAnomaly++) {
					anomalyIndex = anomalyIndices.get(eachAnomaly);
					RealVector columnProjection = projection.getColumnVector(anomalyIndex);
					List<Integer> contributingAttributes = new ArrayList<Integer>();

					// Get the attribute contributions from the projection data point
					for (int eachAttribute = 0; eachAttribute < columnProjection.getDimension(); eachAttribute++) {
						// Only positive residual components count as contributing; large negative
						// residuals are not listed.
						if (columnProjection.getEntry(eachAttribute) > 0) {
							contributingAttributes.add(eachAttribute);
						}
					}
					explanation.put(anomalyIndex, contributingAttributes);
				}
			}
		}

		// Indicate whether re-training is needed or not to the expicability interface
		// object
		List<Integer> retrainingIndicator = new ArrayList<Integer>(1);
		if (sketch.isRetrainingNeeded()) {
			retrainingIndicator.add(1);
		} else {
			retrainingIndicator.add(0);
		}
		// Key -1 can never be a column index, so it carries the retraining flag alongside the
		// per-point explanations; it is also written after retraining calls.
		explanation.put(-1, retrainingIndicator);
	}

	/**
	 * This the new stream of data that is obtained to update the sketch matrix, the
	 * threshold statistics and re-compute the normal space.
	 * 
	 * @param normalizedLatestInput
	 *            The new stream of the data points to update that will be used only
	 *            after re-training is launched.
	 */
	private void retrain(RealMatrix normalizedLatestInput,
			MatrixSketchParameters.MatrixSketchingAlgorithmType sketchingAlgorithm, int n, int ell, int featureSpace,
			int reducedDimension) throws Exception {
		// Start re-training with the remaining data points
		int retrainingDataCount = sketch.getRetrainingDataCount();

		// A first batch that fills the retraining window alone replaces the old sketch and its
		// statistics, as training does
		boolean wholeWindow = retrainingDataCount == 0 && n >= sketch.getRetrainingWindow();

		// Enough points have been collected to update the sketch
		if (retrainingDataCount + n >= ell && (retrainingDataCount != 0 || wholeWindow)) {
			if (sketchingAlgorithm == MatrixSketchParameters.MatrixSketchingAlgorithmType.DETERMINISTIC) {
				deterministicSketchUpdate(wholeWindow ? null : sketch.getSketchUpdateMatrix(), normalizedLatestInput,
						featureSpace, ell, reducedDimension);
			} else {
				randomizedSketchUpdate(wholeWindow ? null : sketch.getRandomizedSketchUpdateMatrix(),
						normalizedLatestInput, featureSpace, ell, reducedDimension);
			}

			// Set the statistics for the re-training: max for auto threshold
			// and mean/variance for custom auto threshold
			if (wholeWindow || sketch.getCurrentMean() == 0.0) {
				setStatistics(normalizedLatestInput, true);
			} else {
				setStatistics(normalizedLatestInput, false);
			}
		} else {
			// Set default values when new sketch matrix is created
			sketch.setCurrentMean(0.0);
			sketch.setCurrentVariance(0.0);
			sketch.setCurrentSize(0.0);
			sketch.setCurrentCustomThreshold(0.0);
			sketch.setCurrentThreshold(0.0);

			RealMatrix updateMatrix = null;
			// For the first batch the update matrix is a fresh copy of the input, replacing the
			// old sketch; later batches append to what was stored.
			if (retrainingDataCount == 0) {
				updateMatrix = frameSketch(null, normalizedLatestInput);
			}

			if (sketchingAlgorithm == MatrixSketchParameters.MatrixSketchingAlgorithmType.DETERMINISTIC) {
				if (retrainingDataCount > 0) {
					updateMatrix = appendColumns(sketch.getSketchUpdateMatrix(), normalizedLatestInput);
				}
				sketch.setSketchUpdateMatrix(updateMatrix);
			} else {
				if (retrainingDataCount > 0) {
					updateMatrix = appendColumns(sketch.getRandomizedSketchUpdateMatrix(), normalizedLatestInput);
				}
				sketch.setRandomizedSketchUpdateMatrix(updateMatrix);
			}
		}

		retrainingDataCount += n;

		int retrainingWindow = sketch.getRetrainingWindow();
		// Once retrainingWindow points have been consumed, the retraining flag is cleared and the
		// count restarts for the next cycle.
		if (retrainingDataCount >= retrainingWindow) {
			sketch.setRetrainingNeeded(false);
			retrainingDataCount = 0;
		}

		sketch.setRetrainingDataCount(retrainingDataCount);
	}

	/***
	 * This function has the logic for deterministic sketch update. New stream of
	 * data is added to the current sketch update matrix and a singular value
	 * decomposition is performed to get the latest U* and S* values.
	 * 
	 * @param sketchUpdateMatrix
	 *            Existing sketch update matrix
	 * @param currentPoints
	 *            New stream of data
	 */
	private void deterministicSketchUpdate(RealMatrix sketchUpdateMatrix, RealMatrix currentPoints, int featureSpace,
			int ell, int reducedDimension) throws Exception {
		RealMatrix sketchMatrix = frameSketch(sketchUpdateMatrix, currentPoints);

		// Perform a singular value decomposition on the sketch matrix
		SingularValueDecomposition svd = new SingularValueDecomposition(sketchMatrix);

		// U matrix will be used for projection and hence is updated as an global object
		RealMatrix u = svd.getU();

		// Requires the SVD to yield at least reducedDimension and ell columns of U; with fewer
		// data columns than ell in sketchMatrix the column range is out of bounds and the
		// submatrix call throws.
		RealMatrix uReducedDimension = u.getSubMatrix(0, featureSpace - 1, 0, reducedDimension - 1);
		sketch.setUReducedDimension(uReducedDimension);

		// S(Ell) (Ell = sketch size) is computed by first taking the first ell (sketch
		// size) columns of U
		RealMatrix u_Ell = u.getSubMatrix(0, featureSpace - 1, 0, ell - 1);

		double[] singularValues = svd.getSingularValues();
		double[] singularValues_Ell = new double[ell];

		// Singular values are modified as per the algorithm for the ell indices to
		// obtain S(ell)
		for (int eachValue = 0; eachValue < ell; eachValue++) {
			// Shrinks every squared singular value by the smallest retained one, so the last
			// column of the sketch becomes zero. Example: values 5, 4, 3 with ell = 3 give
			// sqrt(16), sqrt(7), 0.
			singularValues_Ell[eachValue] = Math
					.sqrt((singularValues[eachValue] * singularValues[eachValue])
							- (singularValues[ell - 1] * singularValues[ell - 1]));
		}

		DiagonalMatrix s_Ell = new DiagonalMatrix(singularValues_Ell);

		// Sketch update matrix will have featureSpace * ell dimension
		sketchUpdateMatrix = s_Ell.preMultiply(u_Ell);
		sketch.setSketchUpdateMatrix(sketchUpdateMatrix);
	}

	/***
	 * This function has the logic for randomized sketch update. New stream of data
	 * is added to the current randomized sketch update matrix and a range finder
	 * decomposition is performed to get the latest U* and S* values.
	 * 
	 * @param randomizedSketchUpdateMatrix
	 *            Existing randomized sketch update matrix
	 * @param currentPoints
	 *            New stream of data
	 */
	private void randomizedSketchUpdate(RealMatrix randomizedSketchUpdateMatrix, RealMatrix currentPoints,
			int featureSpace, int ell, int reducedDimension) throws Exception {
		// Frame the sketch matrices
		RealMatrix sketchMatrix = frameSketch(randomizedSketchUpdateMatrix, currentPoints);

		// Range Finder algorithm begins
		// Create a random matrix
		RealMatrix random = MatrixUtils.createRealMatrix(featureSpace, 100 * ell);
		Random r = new Random();

		for (int eachFeature = 0; eachFeature < featureSpace; eachFeature++) {
			for (int eachPoint = 0; eachPoint < 100 * ell; eachPoint++) {
				// 0.1 * nextGaussian is used for generating random numbers
				random.setEntry(eachFeature, eachPoint, 0.1 * r.nextGaussian());
			}
		}

		// Perform a QR decomposition on the sketch matrix T and the random matrix
		RealMatrix matrixT = sketchMatrix.multiply(sketchMatrix.transpose());
		RealMatrix matrixTRandom = matrixT.multiply(random);
		QRDecomposition qrd = new QRDecomposition(matrixTRandom);
		RealMatrix q = qrd.getQ();

		// Eigenvalue decomposition is performed on Q^T*T*Q
		RealMatrix qTMatrixT = q.transpose().multiply(matrixT);

		RealMatrix qTMatrixTQ = qTMatrixT.multiply(q);

		EigenDecomposition ed = new EigenDecomposition(qTMatrixTQ);
		Double[] eigenValuesArray = ArrayUtils.toObject(ed.getRealEigenvalues());
		ArrayList<Double> eigenValues = new ArrayList<Double>(Arrays.asList(eigenValuesArray));
		ArrayList<Double> eigenValuesCopy = new ArrayList<Double>(eigenValues);

		// Sort the eigen values to perform the eigen vector ordering
		ArrayList<Double> sortedList = new ArrayList<Double>(eigenValues);
		Collections.sort(sortedList, Collections.reverseOrder());
		RealMatrix v = ed.getV();
		RealMatrix vSort = v.copy();

		double value = 0;
		int index = 0;
		for (int i = 0; i < sortedList.size(); i++) {
			value = sortedList.get(i);
			// Same first-match lookup as the top-score split: tied eigenvalues would otherwise map
			// to the same eigenvector column, so the used entry is shifted by 1.0 below.
			index = eigenValuesCopy.indexOf(value);
			vSort.setColumnMatrix(i, v.getColumnMatrix(index));
			eigenValuesCopy.set(index, value + 1.0);
		}

		RealMatrix u = q.multiply(vSort);
		RealMatrix uReducedDimension = u.getSubMatrix(0, featureSpace - 1, 0, reducedDimension - 1);
		sketch.setUReducedDimension(uReducedDimension);

		// Computing S(ell) with the sorted eigen vector matrix
		RealMatrix u_Ell = u.getSubMatrix(0, featureSpace - 1, 0, ell - 1);

		double[] sve = new double[ell];
		for (int i = 0; i < ell; i++) {
			// Subtracting the ell-th largest eigenvalue zeroes the last diagonal entry, so the
			// sketch keeps at most ell - 1 nonzero directions; the eigenvalues stand in for
			// squared singular values, hence no squaring here as in the deterministic update.
			sve[i] = Math.sqrt(sortedList.get(i) - sortedList.get(ell - 1));
		}

		DiagonalMatrix s_Ell = new DiagonalMatrix(sve);

		randomizedSketchUpdateMatrix = s_Ell.preMultiply(u_Ell);
		sketch.setRandomizedSketchUpdateMatrix(randomizedSketchUpdateMatrix);
	}

	/***
	 * This function is to get the current sketch matrix by appending the new point
	 * stream with the existing sketch matrix.
	 * 
	 * @param pastSketch
	 *            The existing sketch matrix
	 * @param currentPoints
	 *            The new data stream
	 * @return The combined sketch matrix
	 */
	private RealMatrix frameSketch(RealMatrix pastSketch, RealMatrix currentPoints) throws Exception {
		RealMatrix currentSketch = null;
		if (pastSketch == null) {
			currentSketch = currentPoints.copy();
		} else {
			currentSketch = appendColumns(pastSketch, currentPoints);
		}
		return currentSketch;
	}

	/***
	 * This function appends the matrixToAppend columns to the originalMatrix
	 * columns. The number of rows of both the matrices should be same
	 * 
	 * @param originalMatrix
	 *            The original matrix
	 * @param matrixToAppend
	 *            The matrix to be appended
	 * @return A matrix which has the original columns with the extra appended columns
	 * @throws Exception
	 *            If the numbers of rows differ
	 */
	private RealMatrix appendColumns(RealMatrix originalMatrix, RealMatrix matrixToAppend) throws Exception {
		int rows = originalMatrix.getRowDimension();

		if (rows != matrixToAppend.getRowDimension()) {
			// Columns can only be appended when row counts match, i.e. both share the same feature
			// space.
			throw new Exception("Cannot append columns because the now of rows are not equal!");
		}

		RealMatrix result = MatrixUtils.createRealMatrix(rows,
				(matrixToAppend.getColumnDimension() + originalMatrix.getColumnDimension()));
		for (int eachRow = 0; eachRow < rows; eachRow++) {
			RealVector vector = originalMatrix.getRowVector(eachRow);
			vector = vector.append(matrixToAppend.getRowVector(eachRow));
			result.setRowVector(eachRow, vector);
		}
		return result;
	}

	/***
	 * This function is to compute the scores present in each column of the input
	 * projection matrix.
	 * 
	 * @param projection
	 *            The projection matrix (after projecting on the normal subspace)
	 */
	private void computeScores(RealMatrix projection) {
		scores = IntStream.range(0, projection.getColumnDimension()).mapToObj(projection::getColumnVector)
				.mapToDouble(RealVector::getNorm).map(score -> {
					// A NaN norm would otherwise compare false against every threshold and always
					// count as normal; it is scored 0 instead.
					if (Double.isNaN(score)) {
						score = 0;
					}
					return score;
				}).boxed().collect(Collectors.toList());
	}

	/**
	 * The objective of this function is project the matrix onto the normal subspace
	 * 
	 * @param normalizedNewPoints
	 *            The input data matrix
	 * @return The projected matrix
	 */
	private RealMatrix projection(RealMatrix normalizedNewPoints) throws Exception {

		if (sketch == null) {
			throw new Exception("Sketch Matrix is null!");
		}

		scores = new ArrayList<Double>();
		int featureSpace = sketch.getFeatureSpace();

		// IdentityMatrix of the dimension of the feature space is created
		RealMatrix identityMatrix = MatrixUtils.createRealIdentityMatrix(featureSpace);

		// Modified U* matrix with reduced dimension is used here for projection
		// uReducedDimension is of the dimension featureSpace * reducedDimension
		RealMatrix uReducedDimension = sketch.getUReducedDimension();

		// product is of the dimension of featureSpace * featureSpace
		RealMatrix product = uReducedDimension.multiply(uReducedDimension.transpose());

		// I - U U^T removes the component lying in the top reducedDimension directions, so the
		// residual norm measures distance from the normal subspace.
		RealMatrix identityProductDiff = identityMatrix.subtract(product);

		// Projecting on the normal subspace
		return identityProductDiff.multiply(normalizedNewPoints);
	}

	/***
	 * This function sets/updates the statistics that will be used for setting the
	 * threshold for the three cases
	 * 
	 * @param normalisedPoints
	 *            The input data matrix
	 * @param initialCalculation
	 *            The boolean value to indicate the first calculation
	 */
	private void setStatistics(RealMatrix normalisedPoints, boolean initialCalculation) throws Exception {
		// Projecting on the normal subspace
		RealMatrix projection = projection(normalisedPoints);

		computeScores(projection);

		if (initialCalculation) {
			// Baseline auto threshold is the largest training score, so any later point scoring
			// above every training point is flagged. Collections.max throws on an empty score
			// list, so training needs at least one column.
			sketch.setCurrentThreshold(Collections.max(scores));
			double[] anomalyScoresArray = scores.stream().mapToDouble(eachScore -> eachScore).toArray();
			double mean = StatUtils.mean(anomalyScoresArray);
			double variance = StatUtils.variance(anomalyScoresArray, mean);
			// Mean plus one standard deviation of training scores, e.g. scores 0.1, 0.2, 0.3 give
			// mean 0.2, variance 0.01 and threshold 0.3.
			double threshold = mean + Math.sqrt(variance);
			sketch.setCurrentMean(mean);
			sketch.setCurrentVariance(variance);
			sketch.setCurrentSize(anomalyScoresArray.length);
			sketch.setCurrentCustomThreshold(threshold);
		} else {
			double previousThreshold = sketch.getCurrentThreshold();
			double currentMax = Collections.max(scores);
			// In retraining the auto threshold only ever grows, never falling below the previous
			// max.
			sketch.setCurrentThreshold(Math.max(previousThreshold, currentMax));
			updateCustomAutoThreshold(scores);
		}
	}

	/***
	 * This function is to compute the incremental custom threshold
	 * @param scores
	 *            The new anomaly scores
	 */
	private void updateCustomAutoThreshold(List<Double> scores) {
		double previousSize = sketch.getCurrentSize();
		double previousMean = sketch.getCurrentMean();
		double previousVariance = sketch.getCurrentVariance();

		double currentSize = previousSize;
		double currentMean = previousMean;
		double currentVariance = previousVariance;
		for (int i = 0; i < scores.size(); i++) {
			double newPoint = scores.get(i);
			currentSize = currentSize + 1;
			// Running mean and variance, carried forward from one score to the next.
			currentMean = ((previousMean * previousSize) + newPoint) / currentSize;
			// With currentSize 1 after the first-ever point the divisor is zero; setStatistics
			// with initialCalculation true avoids reaching here from size 0 during training.
			currentVariance = (((currentSize - 2) * previousVariance)
					+ ((newPoint - currentMean) * (newPoint - previousMean))) / (currentSize - 1);
			previousSize = currentSize;
			previousMean = currentMean;
			previousVariance = currentVariance;
		}

		// Custom threshold is mean plus one standard deviation; e.g. mean 0.2 and variance 0.01
		// give 0.3.
		double currentThreshold = currentMean + Math.sqrt(currentVariance);

		sketch.setCurrentSize(currentSize);
		sketch.setCurrentMean(currentMean);
		sketch.setCurrentVariance(currentVariance);
		sketch.setCurrentCustomThreshold(currentThreshold);
	}

	/***
	 * This function is used to normalize the matrix before further processing.
	 * 
	 * @param x
	 *            Input matrix to be normalized
	 * @return The same matrix with each non-zero column scaled to unit norm
	 */
	private RealMatrix normalize(RealMatrix x) {
		for (int i = 0; i < x.getColumnDimension(); i++) {
			RealVector vec = x.getColumnVector(i);
			double norm = vec.getNorm();
			double val = 0;
			// Zero columns are left as zeros, avoiding division by zero.
			if (norm != 0) {
				// Normalizes in place, so the caller's matrix is changed; it uses the sketch's
				// feature count, so the sketch must be set before this is called and the input
				// must have that many rows.
				for (int j = 0; j < sketch.getFeatureSpace(); j++) {
					val = x.getEntry(j, i) / norm;
					x.setEntry(j, i, val);
				}
			}
		}
		return x;
	}
}
