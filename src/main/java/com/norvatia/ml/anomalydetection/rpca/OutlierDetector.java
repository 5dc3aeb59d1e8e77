package com.norvatia.ml.anomalydetection.rpca;

import com.norvatia.ml.cache.redis.RedisCache;
import com.norvatia.ml.cache.redis.RedisParameters;
import com.norvatia.ml.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;

import org.apache.commons.math3.stat.StatUtils;

public class OutlierDetector {

	// a logger
	private static final Logger LOGGER = Logger.getLogger(OutlierDetector.class.getName());

	// low-rank penalty parameter
	private static final double DEFAULT_LOW_RANK_PENALTY = 1.0;

	// sparse penalty parameter
	private static final double DEFAULT_SPARSE_PENALTY = 1.4;

	private double lpenalty = 0;

	private double spenalty = 0;

	// standardized input matrix and outputs of RPCA
	private double[][] transformationMatrix, lowRankMatrix, sparseMatrix, errorMatrix;

	// detected anomalies
	private List<Integer> anomalies = null;

	// THE explanation
	private Map<Integer, Map<String, Double>> explanation = null;

	// LOWER anomalies
	private Map<Integer, Map<String, Double>> lowerAnomalies = null;

	// HIGHER anomalies
	private Map<Integer, Map<String, Double>> higherAnomalies = null;

	// points of the previous day
	private List<Double> previousDayPoints;

	// dataset
	private double[] data;

	// training data size
	private int noOfTrainingData = 0;

	public double[][] getLowRankMatrix() {
		return lowRankMatrix;
	}

	public double[][] getSparseMatrix() {
		return sparseMatrix;
	}

	public double[][] getErrorMatrix() {
		return errorMatrix;
	}

	public double[][] getTransformationMatrix() {
		return transformationMatrix;
	}

	public List<Integer> getAnomalies() {
		return anomalies;
	}

	public Map<Integer, Map<String, Double>> getExplanation() {
		return explanation;
	}

	public Map<Integer, Map<String, Double>> getLowerAnomalies() {
		return lowerAnomalies;
	}

	public Map<Integer, Map<String, Double>> getHigherAnomalies() {
		return higherAnomalies;
	}

	public List<Double> getPreviousDayPoints() {
		return previousDayPoints;
	}

	public double[] getData() {
		return data;
	}

	public int getNoOfTrainingData() {
		return noOfTrainingData;
	}

	// the model parameters
	private final RPCAParameters rpcaParameters;

	public OutlierDetector(RPCAParameters rpcaParameters) throws Exception {
		if (rpcaParameters == null) {
			throw new Exception("RpcaParameters cannot be null. Specify the necessary parameters.");
		}
		this.rpcaParameters = rpcaParameters;
	}

	/********************************************* Model Train Flow ***************************************************/

	public String createModel(String modelDirectoryPath, double[] trainPoints) throws Exception {
		return createModel(modelDirectoryPath, trainPoints, null, null, null);
	}

	public String createModel(String modelDirectoryPath, List<Double> trainList) throws Exception {
		return createModel(modelDirectoryPath, null, trainList, null, null);
	}

	public String createModel(String modelDirectoryPath, String trainingFilePath, String delimiter)
			throws Exception {
		return createModel(modelDirectoryPath, null, null, trainingFilePath, delimiter);
	}

	/**
	 * Creates a model directory, named after the returned modelId, and writes the
	 * training data into the model data file inside it.
	 */
	public String createModel(String modelDirectoryPath, double[] trainPoints, List<Double> trainList,
			String trainingFilePath, String delimiter) throws Exception {

		// The model id names both the directory and the data file. The Redis tag is the file name
		// with the id removed, which is ".csv".
		String modelId = Utils.createModelDirectory(modelDirectoryPath);
		String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + modelId + ".csv";

		writeTrainingDataToFile(modelId, modelPath, trainingFilePath, trainPoints, trainList, delimiter);

		return modelId;
	}

	/**
	 * Write the training data points specified either as a double array or a list
	 * or in a file, to the model data file and/or Redis as list.
	 */
	public void writeTrainingDataToFile(String modelId, String path, String trainingFilePath, double[] trainPoints,
			List<Double> trainList, String delimiter) throws Exception {

		if (Utils.hasValue(trainPoints)) {
			Utils.writeArrayToFile(trainPoints, path);
		} else if (trainList != null) {
			Utils.writeListAsFile(trainList, path);
		} else if (trainingFilePath != null) {
			Utils.copyFile(trainingFilePath, path);
		} else {
			throw new Exception("No training data.");
		}

		RedisParameters redisParams = rpcaParameters.getRedisParams();

		if (redisParams.isEnableRedis()) {

			String[] listData = null;

			if (Utils.hasValue(trainPoints)) {
				listData = Utils.convertDoubleArrayToString(trainPoints);
			} else {
				if (trainList != null) {
					listData = Utils.convertDoubleListToString(trainList);
				} else if (trainingFilePath != null) {
					// Here the file is read again to get the values for Redis. The list form of
					// the input is used when it is given.
					trainList = Utils.convertFileToDoubleList(trainingFilePath);
					listData = Utils.convertDoubleListToString(trainList);
				}
			}

			String filename = Paths.get(path).getFileName().toString();
			// replaceFirst reads the model id as a regular expression.
			String modelTag = filename.replaceFirst(modelId, "");

			try {
				RedisCache.addListItems(modelId, modelTag, listData, redisParams.getRedisDatabase(),
						redisParams.getRedisPassword());
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while updating {0}#{1} key in Redis during training.", new Object[]{modelId, modelTag});
				LOGGER.log(Level.SEVERE, e.getMessage());
			}
		}
	}
	
	/*******************************************  Model Update Flow ***************************************************/
	
	/**
	 * Append the data points specified as a double array, to the existing data file
	 * represented by modelId
	 */
	public void updateModel(String modelId, String modelDirectoryPath, double[] updatePoints) throws Exception {
		updateModel(modelId, modelDirectoryPath, updatePoints, null, null, null);
	}

	/**
	 * Append the data points specified as a Double List, to the existing data file
	 * represented by modelId
	 */
	public void updateModel(String modelId, String modelDirectoryPath, List<Double> updateList) throws Exception {
		updateModel(modelId, modelDirectoryPath, null, updateList, null, null);
	}

	/**
	 * Append the data points specified in a file, to the existing data file
	 * represented by modelId
	 */
	public void updateModel(String modelId, String modelDirectoryPath, String updateFilePath, String delimiter)
			throws Exception {
		updateModel(modelId, modelDirectoryPath, null, null, updateFilePath, delimiter);
	}

	/**
	 * Append the given data points to the existing data file represented by
	 * modelId.
	 */
	public void updateModel(String modelId, String modelDirectoryPath, double[] updatePoints, List<Double> updateList,
			String updateFilePath, String delimiter) throws Exception {

		String dataPath = modelDirectoryPath + File.separator + modelId + File.separator + modelId + ".csv";

		updateDataFile(dataPath, updatePoints, updateList, updateFilePath, delimiter, modelId);
	}

	/**
	 * Appends the data points, given as a double array or a list or a file, to the
	 * data of the model. If Redis is enabled and holds the model key, the points
	 * are appended to the Redis list, which is trimmed to the window and written
	 * to the data file. Otherwise the points are appended to the data file and only
	 * the last window points are kept; with Redis enabled these are also added to
	 * the Redis list.
	 */
	public void updateDataFile(String dataPath, double[] updatePoints, List<Double> updateList, String updateFilePath,
			String delimiter, String modelId) throws Exception {

		if (Utils.hasValue(updatePoints)) {
			// An array takes priority over a file, and a file over a list.
			updateList = DoubleStream.of(updatePoints).boxed().collect(Collectors.toList());
		} else if (updateFilePath != null) {
			updateList = Utils.convertFileToDoubleList(updateFilePath);
		} else if (!Utils.hasValue(updateList)) {
			throw new Exception("No data to update the model.");
		}

		RedisParameters redisParams = rpcaParameters.getRedisParams();
		boolean keyNotFound = false;
		boolean redisEnabled = redisParams.isEnableRedis();
		int window = rpcaParameters.getWindow();
		String filename = Paths.get(dataPath).getFileName().toString();
		String modelTag = filename.replaceFirst(modelId, "");

		if (redisEnabled) {
			String[] listData = Utils.convertDoubleListToString(updateList);

			try {
				if (RedisCache.getListSize(modelId, modelTag, redisParams.getRedisDatabase(),
						redisParams.getRedisPassword()) == 0) {
					// An empty list is treated the same as a missing key. The points are then
					// merged into the file, and the trimmed result is pushed to Redis.
					keyNotFound = true;
					LOGGER.log(Level.SEVERE, "{0}#{1} key could not be found in Redis.", new Object[]{modelId, modelTag});
				} else {
					RedisCache.addListItems(modelId, modelTag, listData, redisParams.getRedisDatabase(),
							redisParams.getRedisPassword());

					long length = RedisCache.getListSize(modelId, modelTag, redisParams.getRedisDatabase(),
							redisParams.getRedisPassword());

					// Trimming keeps the last window elements, at ranks length - window to length
					// - 1. For a window of 5 and a length of 8, ranks 3 to 7 are kept.
					if (length > window) {
						RedisCache.trimList(modelId, modelTag, length - window, length - 1,
								redisParams.getRedisDatabase(), redisParams.getRedisPassword());
					}

					Utils.writeListAsFile(dataPath, RedisCache.getList(modelId, modelTag,
							redisParams.getRedisDatabase(), redisParams.getRedisPassword()));
				}
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Exception while updating {0}#{1} key in Redis in update flow.", new Object[]{modelId, modelTag});
				LOGGER.log(Level.SEVERE, e.getMessage());
				keyNotFound = true;
			}
		}

		// This branch also runs after a Redis error. Those items are appended to whatever the
		// Redis list may already hold.
		if (keyNotFound || !redisEnabled) {
			List<Double> data = Utils.convertFileToDoubleList(dataPath);
			data.addAll(updateList);

			if (data.size() <= window) {
				Utils.writeListAsFile(data, dataPath);

				if (redisEnabled) {
					String[] listData = Utils.convertDoubleListToString(data);

					try {
						RedisCache.addListItems(modelId, modelTag, listData, redisParams.getRedisDatabase(),
								redisParams.getRedisPassword());
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Exception while updating {0}#{1} key in Redis in update flow.", new Object[]{modelId, modelTag});
						LOGGER.log(Level.SEVERE, e.getMessage());
					}
				}

			} else {

				List<Double> newData = data.subList(data.size() - window, data.size());
				Utils.writeListAsFile(newData, dataPath);

				if (redisEnabled) {
					String[] listData = Utils.convertDoubleListToString(newData);

					try {
						RedisCache.addListItems(modelId, modelTag, listData, redisParams.getRedisDatabase(),
								redisParams.getRedisPassword());
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Exception while updating {0}#{1} key in Redis in update flow.", new Object[]{modelId, modelTag});
						LOGGER.log(Level.SEVERE, e.getMessage());
					}
				}
			}
		}
	}

	/*******************************************  Model Query Flow ***************************************************/

	/**
	 * Appends the query data point to the training data points and run the model
	 * based on the param, checkLastValue.
	 */
	public void runModel(String modelId, String modelDirectoryPath, double queryValue, boolean redisUp)
			throws Exception {
		runModel(modelId, modelDirectoryPath, queryValue, null, redisUp);
	}
	
	/**
	 * Appends the query data points in a given list to the training data points and
	 * runs the model based on the param, checkLastValue.
	 */
	public void runModel(String modelId, String modelDirectoryPath, List<Double> queryList, boolean redisUp)
			throws Exception {
		runModel(modelId, modelDirectoryPath, queryList, null, null, redisUp);
	}

	/**
	 * Appends the query data points in a given file to the training data points and
	 * runs the model based on the param, checkLastValue.
	 */
	public void runModel(String modelId, String modelDirectoryPath, String queryFilePath, String delimiter,
			boolean redisUp) throws Exception {
		runModel(modelId, modelDirectoryPath, null, queryFilePath, delimiter, redisUp);
	}

	/**
	 * Appends the query data points given as a list or a file, to the training data
	 * points of the data file represented by the modelId and runs the model based
	 * on the param, checkLastValue.
	 */
	public void runModel(String modelId, String modelDirectoryPath, List<Double> queryList, String queryFilePath,
			String delimiter, boolean redisUp) throws Exception {

		String dataPath = modelDirectoryPath + File.separator + modelId + File.separator + modelId + ".csv";

		runModel(dataPath, queryList, queryFilePath, delimiter, modelId, redisUp);
	}

	/**
	 * Appends the given query data points to the training data points and runs the
	 * model. The training data points are read from Redis when it is enabled and
	 * up, else from the data file. Depending on the params incrementLastValue and
	 * checkLastValue, the first query data point is merged into or replaces the
	 * last training data point before the query data points are appended. The
	 * result is stored back, limited to the window.
	 */
	public void runModel(String dataPath, List<Double> queryList, String queryFilePath, String delimiter,
			String modelId, boolean redisUp) throws Exception {

		int window = rpcaParameters.getWindow();

		boolean keyNotFound = false;

		String filename = Paths.get(dataPath).getFileName().toString();

		String modelTag = filename.replaceFirst(modelId, "");

		RedisParameters redisParams = rpcaParameters.getRedisParams();

		boolean redisEnabled = redisParams.isEnableRedis();

		if (!Utils.hasValue(queryList)) {
			if (queryFilePath != null) {
				queryList = Utils.convertFileToDoubleList(queryFilePath);
			} else {
				throw new Exception("Both querySequences and queryFilePath are null!!");
			}
		}

		List<Double> data = null;

		if (redisEnabled && redisUp) {
			try {
				List<String> modelData = RedisCache.getList(modelId, modelTag, redisParams.getRedisDatabase(),
						redisParams.getRedisPassword());

				if (modelData == null || modelData.size() == 0) {
					keyNotFound = true;
					LOGGER.log(Level.SEVERE, "{0}#{1} key not found in Redis in query flow. Reading data from file", new Object[]{modelId, modelTag});
				} else {
					data = Utils.convertStringListToDouble(modelData);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while accessing {0}#{1} key from Redis in query flow. Reading data from file", new Object[]{modelId, modelTag});
				LOGGER.log(Level.SEVERE, e.getMessage());
				keyNotFound = true;
			}
		}

		if (keyNotFound || !redisEnabled || !redisUp) {
			// Redis is used only when it is both enabled and reported up. Otherwise the file is
			// the source and the later target.
			data= Utils.convertFileToDoubleList(dataPath);
			keyNotFound = false;
		}

		int trainingDataSize = data.size();
		// This holds the index of the last query point, not the count.
		int queryListSize = queryList.size() - 1;
		boolean checkLastValue = rpcaParameters.isCheckLastValue();
		boolean incrementLastValue = rpcaParameters.isIncrementLastValue();

		// The integer and fractional parts are taken from the decimal string form of each Double.
		// A value printed in exponent form has no usable parts.
		String[] queryFirstValueArray = String.valueOf(queryList.get(0)).split("\\.");
		String[] queryLastValueArray = String.valueOf(queryList.get(queryListSize)).split("\\.");
		// kept before the first query value is cut, which is the same element for a single value
		Double queryLastValue = queryList.get(queryListSize);
		String lastValue;

		if (trainingDataSize != 0) {
			Double lastTrainPoint = data.get(trainingDataSize - 1);
			String[] lastValueArray = lastTrainPoint.toString().split("\\.");

			if (incrementLastValue) {
				// same fractional part: merge the first query point into the last training
				// point by adding the integer parts
				if (lastValueArray[1].equals(queryFirstValueArray[1])) {
					int last = Integer.parseInt(lastValueArray[0]);
					int query = Integer.parseInt(queryFirstValueArray[0]);
					lastValue = last + query + "." + queryFirstValueArray[1];
					data.set(trainingDataSize - 1, Double.parseDouble(lastValue));
					trainingDataSize--;
					queryList.remove(0);
				}
				data.addAll(queryList);
			} else {
				if (checkLastValue) {
					// An equal first query point replaces the last training point. Otherwise the
					// last training point is cut down to its integer part.
					if (lastTrainPoint.equals(queryList.get(0))) {
						data.remove(trainingDataSize - 1);
						trainingDataSize--;
					} else {
						data.set(trainingDataSize - 1, Double.parseDouble(lastValueArray[0]));
					}
				}

				// The first and last query points enter the model with only their integer parts.
				// After detection, the full last value is put back.
				queryList.set(0, Double.parseDouble(queryFirstValueArray[0]));
				data.addAll(queryList);
				// This overwrites the final element. When the query list has a single point, that
				// is the same point just set.
				data.set(data.size() - 1, Double.parseDouble(queryLastValueArray[0]));
			}
		} else {
			queryList.set(0, Double.parseDouble(queryFirstValueArray[0]));
			data.addAll(queryList);
			data.set(data.size() - 1, Double.parseDouble(queryLastValueArray[0]));
		}

		// Anomaly indices count from this size, so query points start at index 0.
		noOfTrainingData = trainingDataSize;

		detectOutlier(data, trainingDataSize);

		if (!incrementLastValue) {
			// Only the final element is restored to its full value. Earlier query points that were
			// cut down stay that way in the stored data.
			data.set(data.size() - 1, queryLastValue);
		}

		if (redisEnabled && redisUp) {
			try {
				String[] listData = Utils.convertDoubleListToString(data);

				// The Redis list is replaced in full. A write failure falls back to writing the
				// file below.
				RedisCache.clearAndAddItems(modelId, modelTag, listData, redisParams.getRedisDatabase(),
						redisParams.getRedisPassword());

				long length = RedisCache.getListSize(modelId, modelTag, redisParams.getRedisDatabase(),
						redisParams.getRedisPassword());

				if (length > window) {
					RedisCache.trimList(modelId, modelTag, length - window, length - 1, redisParams.getRedisDatabase(),
							redisParams.getRedisPassword());
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while updating {0}#{1} key in Redis in query flow.", new Object[]{modelId, modelTag});
				LOGGER.log(Level.SEVERE, e.getMessage());
				keyNotFound = true;
			}
		}

		if (keyNotFound || !redisEnabled || !redisUp) {
			// At most the last window points are kept. For a window of 100 and 103 points, indices
			// 3 to 102 are written.
			if (data.size() <= window) {
				Utils.writeListAsFile(data, dataPath);
			} else {
				List<Double> newData = data.subList(data.size() - window, data.size());
				Utils.writeListAsFile(newData, dataPath);
			}
		}
	}

	/**
	 * Appends the query data point to the data file of the model represented by
	 * modelId and based on the param, checkLastValue.
	 */
	public void runModel(String modelId, String modelDirectoryPath, double queryValue, String delimiter,
			boolean redisUp) throws Exception {

		String dataPath = modelDirectoryPath + File.separator + modelId + File.separator + modelId + ".csv";

		runModel(dataPath, queryValue, delimiter, modelId, redisUp);
	}

	/**
	 * Appends the query data point to the data file based on the param,
	 * checkLastValue. Here, the training data points are extracted from either the
	 * data file or redis, based on the param, redisEnabled. Before the final append
	 * of query data point to training data points, it is checked whether query data
	 * point and the last training data point are same. Based on the param, if it's
	 * same, then the training data points are not updated. If it's not same, then
	 * query data point is appended to the training data points.
	 */
	public void runModel(String dataPath, double queryValue, String delimiter, String modelId, boolean redisUp)
			throws Exception {

		String filename = Paths.get(dataPath).getFileName().toString();
		String modelTag = filename.replaceFirst(modelId, "");
		int window = rpcaParameters.getWindow();
		boolean keyNotFound = false;
		RedisParameters redisParams = rpcaParameters.getRedisParams();
		boolean redisEnabled = redisParams.isEnableRedis();

		List<Double> data = null;

		if (redisEnabled && redisUp) {
			try {
				List<String> modelData = RedisCache.getList(modelId, modelTag, redisParams.getRedisDatabase(),
						redisParams.getRedisPassword());

				if (modelData == null || modelData.size() == 0) {
					keyNotFound = true;
					LOGGER.log(Level.SEVERE, "{0}#{1} key not found in Redis in query flow. Reading data from file", new Object[]{modelId, modelTag});
				} else {
					data = Utils.convertStringListToDouble(modelData);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while fetching {0}#{1} key from Redis in query flow. Reading data from file", new Object[]{modelId, modelTag});
				LOGGER.log(Level.SEVERE, e.getMessage());
				keyNotFound = true;
			}
		}

		if (keyNotFound || !redisEnabled || !redisUp) {
			data = Utils.convertFileToDoubleList(dataPath);
			keyNotFound = false;
		}

		int trainingDataSize = data.size();
		boolean checkLastValue = rpcaParameters.isCheckLastValue();
		boolean incrementLastValue = rpcaParameters.isIncrementLastValue();
		String lastValue;

		if (trainingDataSize != 0) {
			Double lastTrainPoint = data.get(trainingDataSize - 1);
			String[] lastValueArray = lastTrainPoint.toString().split("\\.");
			String[] queryValueArray = String.valueOf(queryValue).split("\\.");

			if (incrementLastValue) {
				// same fractional part: replace the last training point by the sum of
				// the integer parts
				if (lastValueArray[1].equals(queryValueArray[1])) {
					data.remove(trainingDataSize - 1);
					int last = Integer.parseInt(lastValueArray[0]);
					int query = Integer.parseInt(queryValueArray[0]);
					lastValue = last + query + "." + queryValueArray[1];
					data.add(Double.parseDouble(lastValue));
					trainingDataSize--;
				} else {
					data.add(queryValue);
				}
			} else {
				// A query equal to the last stored point ends the run without detection or
				// storage, so the earlier results stay in place.
				if (checkLastValue && lastTrainPoint.equals(queryValue)) {
					return;
				}
				// The last training point and the query both enter the model as integer parts. The
				// unchanged query value is restored after detection.
				data.remove(trainingDataSize - 1);
				data.add(Double.parseDouble(lastValueArray[0]));
				data.add(Double.parseDouble(queryValueArray[0]));
			}
		} else {
			data.add(queryValue);
		}

		noOfTrainingData = trainingDataSize;

		detectOutlier(data, trainingDataSize);

		if (!incrementLastValue) {
			// The full query value replaces its integer form before storing. The last training
			// point is stored as its integer part.
			data.remove(data.size() - 1);
			data.add(queryValue);
		}

		if (redisEnabled && redisUp) {
			try {
				String[] listData = Utils.convertDoubleListToString(data);

				RedisCache.clearAndAddItems(modelId, modelTag, listData, redisParams.getRedisDatabase(),
						redisParams.getRedisPassword());

				long length = RedisCache.getListSize(modelId, modelTag, redisParams.getRedisDatabase(),
						redisParams.getRedisPassword());

				if (length > window) {
					RedisCache.trimList(modelId, modelTag, length - window, length - 1, redisParams.getRedisDatabase(),
							redisParams.getRedisPassword());
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while updating {0}#{1} key in Redis in query flow.", new Object[]{modelId, modelTag});
				LOGGER.log(Level.SEVERE, e.getMessage());
				keyNotFound = true;
			}
		}

		if (keyNotFound || !redisEnabled || !redisUp) {
			if (data.size() <= window) {
				Utils.writeListAsFile(data, dataPath);
			} else {
				List<Double> newData = data.subList(data.size() - window, data.size());
				Utils.writeListAsFile(newData, dataPath);
			}
		}
	}

	// fills the matrix column by column
	public double[][] VectorToMatrix(double[] x, int rows, int cols) {
		double[][] input2DArray = new double[rows][cols];
		// The row is n modulo rows and the column is n / rows. With 3 rows, index 4 goes to row 1,
		// column 1.
		for (int n = 0, i = 0, j = 0; n < x.length; n++, i = n % rows, j = n / rows)
			input2DArray[i][j] = x[n];

		return input2DArray;
	}

	/*
	 * Returns the points of the segment before the one holding the given point.
	 * Segments are split where a point is not greater than its left neighbour.
	 * The result is kept as previousDayPoints when the given point is the last one.
	 */
	public List<Double> findPreviousDayPoints(double[] datapoints, int currentPointIndex) {

		List<Double> result = null;
		int fromIndex = -1;
		int toIndex = -1;

		// start of the current segment: the nearest point to the left of the current
		// point that is not greater than its left neighbour
		for (int i = currentPointIndex; i > 0; i--) {
			// A point that is not greater than its left neighbour starts a new segment. For
			// example, in 1, 2, 3, 1, 2, with current index 4, toIndex is 3 and the result is [1,
			// 2, 3].
			if (datapoints[i - 1] >= datapoints[i]) {
				toIndex = i;
				break;
			}
		}

		// When toIndex is -1, there is no earlier segment and the result stays null. When toIndex
		// is 1, the earlier segment is the first point alone.
		if (toIndex > 1) {
			// start of the previous segment
			for (int i = toIndex - 1; i > 0; i--) {
				if (datapoints[i - 1] >= datapoints[i]) {
					fromIndex = i;
					break;
				}
			}

			// no earlier split, so the previous segment starts at index 0
			if (fromIndex == -1) {
				fromIndex = 0;
			}
			// limit(toIndex) is applied before skip(fromIndex), so the result covers fromIndex up
			// to but not including toIndex.
			result = Arrays.stream(datapoints).limit(toIndex).skip(fromIndex).boxed().collect(Collectors.toList());
		} else if (toIndex == 1) {
			result = new ArrayList<>();
			result.add(datapoints[0]);
		}

		if (currentPointIndex == (datapoints.length - 1)) {
			previousDayPoints = result;
		}

		return result;
	}

	public void detectOutlier(String inputFile, int trainingDataSize) {

		try (BufferedReader input = new BufferedReader(new FileReader(inputFile))) {
			String line;
			ArrayList<Double> data = new ArrayList<>();

			while ((line = input.readLine()) != null) {
				data.add(Double.parseDouble(line));
			}
			detectOutlier(data, trainingDataSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void detectOutlier(List<Double> data, int trainingDataSize) {
		double[] inputArray = data.stream().mapToDouble(Double::doubleValue).toArray();
		detectOutlier(inputArray, trainingDataSize);
		// previousDayPoints is updated on every run, using the last point of the combined series
		// as the current point.
		findPreviousDayPoints(inputArray, data.size() - 1);
	}

	public void detectOutlier(double[] data, int trainingDataSize) {
		this.data = data;

		try {

			int nRows = rpcaParameters.getnRows();
			// When nRows is 0, the whole series goes into a single column.
			if (nRows == 0) {
				nRows = data.length;
			}

			// number of columns needed to hold all points, the last one zero-padded
			int size = data.length;
			// The column count is rounded up. For example, 10 points in 4 rows give 3 columns, and
			// the last two cells are zero padding.
			int nCols = size / nRows;
			if (size % nRows != 0) {
				nCols = nCols + 1;
			}
			// size of the input array on which the RPCA process has to be done
			int inputArraySize = nRows * nCols;
			// zero-padded copy of the input data
			double[] inputArray = Arrays.copyOf(data, inputArraySize);
			// this copy will receive the transformed data
			double[] inputArrayTransformed = new double[inputArraySize];
			System.arraycopy(inputArray, 0, inputArrayTransformed, 0, (inputArraySize));

			// The penalties are set only once per instance, on the first run. Later runs keep the
			// sparse penalty from the first matrix shape, even if nRows or nCols has changed. With
			// 100 columns and 10 rows it is 1.4 / sqrt(100) = 0.14.
			if (spenalty == 0) {
				lpenalty = DEFAULT_LOW_RANK_PENALTY;
				spenalty = DEFAULT_SPARSE_PENALTY / Math.sqrt(Math.max(nCols, nRows));
			}

			// get the flags for augmentation dickey fuller test and differencing
			boolean doADFT = rpcaParameters.isDoADFT();
			boolean forceDiff = rpcaParameters.isForceDiff();
			double threshold = rpcaParameters.getThreshold();

			AugmentedDickeyFuller dickeyFullerTest = new AugmentedDickeyFuller(inputArray);

			if (forceDiff) {
				// difference the input data if the flag to explicitly do it is ON
				dickeyFullerTest.computeDiff();
				inputArrayTransformed = dickeyFullerTest.getZeroPaddedDiff();
			} else if (doADFT) {
				// compute augmented dickey fuller test first to determine the need for
				// differencing
				dickeyFullerTest.AugmentedDickeyFullerTest();
				if (dickeyFullerTest.isNeedsDiff()) {
					inputArrayTransformed = dickeyFullerTest.getZeroPaddedDiff();
				}
			}

			// standardize the input
			// The zero padding is part of the mean and variance. A constant series gives a stdev
			// of 0, so every standardized value becomes NaN or infinite.
			double mean = StatUtils.mean(inputArrayTransformed);
			double stdev = Math.sqrt(StatUtils.variance(inputArrayTransformed, mean));

			for (int n = 0, inputArrayTransformedSize = inputArrayTransformed.length; n < inputArrayTransformedSize; n++) {
				inputArrayTransformed[n] = (inputArrayTransformed[n] - mean) / stdev;
			}

			// prepare data for rPCA
			double[][] input2DArray = VectorToMatrix(inputArrayTransformed, nRows, nCols);

			// perform RPCA
			RPCA rpca = new RPCA(input2DArray, lpenalty, spenalty);

			double[][] outputE = rpca.getErrorMatrix().getData();

			// detect anomalies from the sparse matrix
			double[][] outputS = rpca.getSparseMatrix().getData();
			double[][] outputL = rpca.getLowRankMatrix().getData();

			// convert results to original scale
			for (int i = 0; i < nRows; i++) {
				for (int j = 0; j < nCols; j++) {
					// Only the low-rank part gets the mean added back. The sparse and error parts
					// are deviations, so they are only rescaled.
					outputL[i][j] = outputL[i][j] * stdev + mean;
					outputS[i][j] = outputS[i][j] * stdev;
					outputE[i][j] = outputE[i][j] * stdev;
				}
			}

			// indices of anomalies
			anomalies = new ArrayList<>();
			explanation = new LinkedHashMap<>();
			lowerAnomalies = new LinkedHashMap<>();
			higherAnomalies = new LinkedHashMap<>();

			int anomalyIndex, position;
			double expectedValue = 0, actualValue;
			double deviationPercentage;
			Map<String, Double> predictions;

			List<Integer> falsePositives = new ArrayList<>();
			int previousIndex = -1;

			double filterBelow = rpcaParameters.getFilterBelow();

			for (int i = 0; i < nCols; i++) {
				for (int j = 0; j < nRows; j++) {
					if (Math.abs(outputS[j][i]) > threshold) {
						// index of this point in the input data
						position = i * nRows + j;

						// index relative to the first query point; only query points are checked
						anomalyIndex = position - trainingDataSize;
						// Padded cells past the real data and cells inside the training part are
						// never reported. anomalyIndex is therefore zero or above and counts from
						// the first query point.
						if (position >= size || position < trainingDataSize)
							continue;

						predictions = new LinkedHashMap<>();
						expectedValue = outputL[j][i] + outputE[j][i];
						// add back the differenced value
						if (doADFT ? (dickeyFullerTest.isNeedsDiff() || forceDiff) : forceDiff) {
							if (position == 0)
								expectedValue += inputArray[position];
							else
								expectedValue += inputArray[position - 1];

						}
						actualValue = inputArray[position];
						// The deviation is relative to the expected value. An expected value of
						// zero gives an infinite or NaN percentage.
						deviationPercentage = Math.abs((expectedValue - actualValue) / expectedValue) * 100;

						if (deviationPercentage > (filterBelow * 100)) {

							anomalies.add(anomalyIndex);
							predictions.put("Expected", expectedValue);
							predictions.put("Actual", actualValue);
							// Only points above filterBelow times 100 percent deviation are kept.
							// With filterBelow 0.1, expected 200 and actual 230 deviate by 15
							// percent and are kept; actual 215 deviates by 7.5 percent and is
							// dropped.
							predictions.put("Difference", Math.abs(expectedValue - actualValue));
							predictions.put("DeviationPercentage", deviationPercentage);

							explanation.put(anomalyIndex, predictions);

							if (actualValue > expectedValue) {
								higherAnomalies.put(anomalyIndex, predictions);
							} else if (actualValue < expectedValue) {
								lowerAnomalies.put(anomalyIndex, predictions);
							}
						}

						// This check runs for every flagged query point, even one dropped by the
						// filter above. It only turns the point into a false positive when the
						// point just before it is in the anomaly list.
						previousIndex = anomalyIndex - 1;
						// an anomaly directly after another one is treated as a false positive
						if (anomalies.contains(previousIndex)) {
							// A run of consecutive anomalies keeps only its latest index in
							// falsePositives. For anomalies at 4, 5 and 6, the list first holds 5
							// and then 6, so 5 stays an anomaly and only 6 is removed.
							if (falsePositives.contains(previousIndex))
								falsePositives.remove((Integer) previousIndex);

							falsePositives.add(anomalyIndex);
						}
					}
				}
			}

			if (Utils.hasValue(falsePositives)) {
				for (Integer falsePositive : falsePositives) {
					// The Integer object is passed so that List.remove(Object) drops the matching
					// index value. An int would call remove(int) and drop the element at that
					// position.
					anomalies.remove(falsePositive);
					explanation.remove(falsePositive);
					higherAnomalies.remove(falsePositive);
					lowerAnomalies.remove(falsePositive);
				}
			}

			// The matrices are only replaced when the whole run succeeds. After an exception, the
			// getters still return the results of the previous run.
			transformationMatrix = input2DArray;
			errorMatrix = outputE;
			lowRankMatrix = outputL;
			sparseMatrix = outputS;

		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
}
