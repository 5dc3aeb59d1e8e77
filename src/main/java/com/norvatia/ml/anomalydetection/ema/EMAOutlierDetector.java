package com.norvatia.ml.anomalydetection.ema;

import com.norvatia.ml.cache.redis.RedisCache;
import com.norvatia.ml.cache.redis.RedisParameters;
import com.norvatia.ml.utils.MLException;
import com.norvatia.ml.utils.Utils;

import java.io.File;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * This class is used to detect anomalies over time-series data using Exponential Moving Average. This class can be
 * used to create a model with some training data, run the model against more points and update a model with
 * additional points.
 */
public class EMAOutlierDetector {

    private static final Logger LOGGER = Logger.getLogger(EMAOutlierDetector.class.getName());

    private EMAParameters parameters;
    private Map<Integer, Map<String, String>> anomalies;

    public EMAOutlierDetector(final EMAParameters parameters) throws Exception {
        if (parameters == null) {
            throw new Exception("Parameters for EMA are not specified");
        }
        this.parameters = parameters;
    }

    public EMAParameters getParameters() {
        return this.parameters;
    }

    public Map<Integer, Map<String, String>> getAnomalies() {
        return this.anomalies;
    }

    public String createModel(final String trainingFilePath, final String delimiter, final String modelDirectoryPath)
            throws Exception {
        return this.createModel(Utils.convertFileToList(trainingFilePath), delimiter, modelDirectoryPath);
    }

     /**
     * Creates a new model with an Id based on training data
     * @param trainingPoints data points to be used to create model
     * @param delimiter delimiter used to separate fields in each data point
     * @param modelDirectoryPath directory where models are stored
     * @return returns a string representing modelId used for identifying new model
     * @throws Exception
     */
       public String createModel(final List<String> trainingPoints, final String delimiter, final String modelDirectoryPath)
            throws Exception {
        int aggregationInterval = this.parameters.getAggregationInterval();
        String timestampPattern = this.parameters.getTimestampPattern();
        int noOfPoints = this.parameters.getNoOfPoints();
        int noOfStds = this.parameters.getNoOfStds();
        ZoneId zoneId = this.parameters.getZoneId();
        RedisParameters redisParams = this.parameters.getRedisParams();

        String modelId = Utils.createModelDirectory(modelDirectoryPath);
        String modelTag = "EMAModel.ser";
        String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;

        EMAModel model = EMAOutlierDetector.processTimestamps(trainingPoints, delimiter, aggregationInterval,
                    noOfPoints, noOfStds, timestampPattern, zoneId);
        if (model == null) {
            throw new Exception("Model creation failed. EMA Model is null!");
        }
        
       
        // Relies on the training list being in time order: the last entry sets the point from
        // which later runs fill their gaps.
        String[] values = trainingPoints.get(trainingPoints.size() - 1).split(delimiter);
        LocalDateTime date = EMAOutlierDetector.getDate(values[0], timestampPattern, zoneId);
        // Stored at whole-second resolution in epoch milliseconds, which is the form the run and
        // update methods read back.
        model.setLastTimestamp(date.atZone(zoneId).toEpochSecond() * 1000);
        Utils.writeObjectIntoDisk(model, modelPath);

        if (redisParams.isEnableRedis()) {
            try {
                RedisCache.pushModel(modelId, modelTag, model, redisParams.getRedisDatabase(),
                        redisParams.getRedisPassword());
            } catch (Exception e) {
                EMAOutlierDetector.LOGGER.log(Level.SEVERE, "Exception while updating {0}#{1} key in Redis.",
                        new Object[]{modelId, modelTag});
            }
        }

        return modelId;
    }
     /**
     * Create a model on non seasonal data which is not seasonal
     * @param trainingPoints data points to be used to create model
     * @param innerModelId using propoer Id used for avoiding case of multiple event on timelines ,speacially
     * in non seasonal data
     * @param delimiter delimiter used to separate fields in each data point
     * @param modelDirectoryPath directory where models are stored
     * @param startTime starting hour of business hours
     * @param endTime ending hour of business hours
    * @param daysOfWeek days of week to be kept in business hours
     * @param isBusinessHours flag to tell weather the data is of business hours or not
     * @return returns a string representing modelId used for identifying new model
     * @throws Exception
     * @throws MLException
     */
    public String createNonSeasonalModel(final List<String> trainingPoints, final String innerModelId, final String delimiter, final String modelDirectoryPath,
           final int startTime, final int endTime, final DayOfWeek[] daysOfWeek, final boolean isBusinessHours)
            throws Exception {
        /**
         * In case of business Hours data:
         * end time can be 00 as 00 = 24, and if start time is equal to end time then, It will be wrong, because
         * you can not have business Hours in which start time is equal to end time
         *
         * In other case, where this is not data of business hours, like it is a data for gym membership:
         * So data should be from 9-12 AM, 2-8-PM, so hours like 10-14 are not allowed, this means that data
         * will be replaced by default values for the time when gym was closed.
         *
         * So either we provide both start and end time, or none.
         */

        if ((startTime >= 0 && endTime >= 0)) {
            // Both hours being set enables range filtering, and that filtering looks up daysOfWeek
            // for every point.
            if (daysOfWeek == null) {
                throw new MLException("Days of Week Array can't be null, "
                        + "if you want every day of week, please provide an array with every day of week");
            }

            if (startTime == endTime) {
                throw new MLException("Start time can not be equal to end Time");
            }
        }

        int aggregationInterval = this.parameters.getAggregationInterval();
        String timestampPattern = this.parameters.getTimestampPattern();
        int noOfPoints = this.parameters.getNoOfPoints();
        int noOfStds = this.parameters.getNoOfStds();
        ZoneId zoneId = this.parameters.getZoneId();
        RedisParameters redisParams = this.parameters.getRedisParams();
        int noOfTrainPoints = this.parameters.getNoTrainPoints();

        String modelId = Utils.createModelDirectory(modelDirectoryPath);
        String modelTag = "EMANSColModel.ser";
        String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;

        EMANonSeasonModel model = EMAOutlierDetector.processNSTimestamps(trainingPoints, delimiter, aggregationInterval,
                noOfPoints, noOfStds, timestampPattern, zoneId, startTime, endTime, daysOfWeek,
                isBusinessHours, noOfTrainPoints);
        EMANSCollectionModel colModel = new EMANSCollectionModel();
        // A null model (no in-range training point) leaves the collection empty, but it is still
        // written and its id is still returned.
        if (model != null) {
            colModel.setModel(innerModelId, model);
        }
        Utils.writeObjectIntoDisk(colModel, modelPath);
        if (redisParams.isEnableRedis()) {
            try {
                RedisCache.pushModel(modelId, modelTag, colModel, redisParams.getRedisDatabase(),
                        redisParams.getRedisPassword());
            } catch (Exception e) {
                EMAOutlierDetector.LOGGER.log(Level.SEVERE, "Exception while updating {0}#{1} key in Redis.",
                        new Object[]{modelId, modelTag});
            }
        }
        return modelId;
    }
/**
     * Create model based on a group of users, for example users from a college
     * @param trainingPoints list on data present in model
     * @param users set of users present in aggregation interval
     * @param delimiter delimiter to separate data in files or lines
     * @param modelDirectoryPath directory where models are stored
     * @return returns a string representing modelId used for identifying new model
     * @throws Exception
     */
    public String createModel(final List<String> trainingPoints, final List<String> users, final String delimiter,
            final String modelDirectoryPath)
            throws Exception {
        String modelId = Utils.createModelDirectory(modelDirectoryPath);
        String modelTag = "EMAModel.ser";
        String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;

        int aggregationInterval = this.parameters.getAggregationInterval();
        String timestampPattern = this.parameters.getTimestampPattern();
        int noOfPoints = this.parameters.getNoOfPoints();
        int noOfStds = this.parameters.getNoOfStds();
        ZoneId zoneId = this.parameters.getZoneId();
        RedisParameters redisParams = this.parameters.getRedisParams();

        EMAModel model = EMAOutlierDetector.processTimestamps(trainingPoints, users, delimiter, aggregationInterval,
                noOfPoints, noOfStds, timestampPattern, zoneId);
        if (model == null) {
            throw new Exception("Model creation failed. EMA Model is null!");
        }

        
        String[] values = trainingPoints.get(trainingPoints.size() - 1).split(delimiter);
        LocalDateTime date = EMAOutlierDetector.getDate(values[0], timestampPattern, zoneId);
        model.setLastTimestamp(date.atZone(zoneId).toEpochSecond() * 1000);
        Utils.writeObjectIntoDisk(model, modelPath);
        
        if (redisParams.isEnableRedis()) {
            try {
                RedisCache.pushModel(modelId, modelTag, model, redisParams.getRedisDatabase(),
                        redisParams.getRedisPassword());
            } catch (Exception e) {
                EMAOutlierDetector.LOGGER.log(Level.SEVERE, "Exception while updating {0}#{1} key in Redis.",
                        new Object[]{modelId, modelTag});
            }
        }

        return modelId;
    }
  /**
     * Used to run a model against additional data points to detect anomalies
     * @param queryPoints data points against which anomaly has to be detected
     * @param delimiter delimiter used to separate fields in each data point
     * @param modelDirectoryPath directory where models are stored
     * @param modelId modelId returned to identify new model
     * @param redisUp flag telling whether Redis is reachable; if false the model is read from and written to disk
     * @return returns list of maps representing anomaly detected for each of the query points. If there is no anomaly
     * for a point, its corresponding map is empty.
     * @throws Exception
     */
    public List<Map<Integer, Map<String, String>>> runModel(final List<String> queryPoints, final String delimiter,
            final String modelDirectoryPath, final String modelId, boolean redisUp)
            throws Exception {
        String modelTag = "EMAModel.ser";
        String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;

        int aggregationInterval = this.parameters.getAggregationInterval();
        String timestampPattern = this.parameters.getTimestampPattern();
        int noOfPoints = this.parameters.getNoOfPoints();
        int noOfStds = this.parameters.getNoOfStds();
        ZoneId zoneId = this.parameters.getZoneId();
        RedisParameters redisParams = this.parameters.getRedisParams();

        boolean redisEnabled = redisParams.isEnableRedis();
        boolean keyNotFound = false;

        EMAModel model = getModel(redisEnabled, modelPath, modelId, modelTag, redisParams, redisUp);

        long lastTimestamp = model.getLastTimestamp();
       
        List<Map<Integer, Map<String, String>>> outliers = new ArrayList<>();

        for (int i = 0; i < queryPoints.size(); i++) {
            String[] values = queryPoints.get(i).split(delimiter);

            LocalDateTime date = EMAOutlierDetector.getDate(values[0], timestampPattern, zoneId);
            long dataTimestamp = date.atZone(zoneId).toEpochSecond() * 1000;
           
            // Converts minutes to milliseconds. A 15-minute interval is 900000 ms.
            long aggregationStep = aggregationInterval * 60000;
            lastTimestamp += aggregationStep;
            // Every step skipped since the last timestamp is fed a 0 before the point itself,
            // which keeps the seasonal slots aligned with elapsed time.
            while (lastTimestamp < dataTimestamp) {
                EMAOutlierDetector.processTimestamp(LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(lastTimestamp),
                    zoneId), 0, aggregationInterval,
                        noOfPoints, noOfStds, model);
                lastTimestamp += aggregationStep;
            }

            Map<Integer, Map<String, String>> anomalies = EMAOutlierDetector.processTimestamp(date,
                        Double.parseDouble(values[1]),
                        aggregationInterval, noOfPoints,
                        noOfStds, model);

            if (anomalies == null) {
                anomalies = new HashMap<>();
            }
            outliers.add(anomalies);
            // The next point fills its gaps starting from this point's own time.
            lastTimestamp = dataTimestamp;
        }
        model.setLastTimestamp(lastTimestamp);

        if (redisEnabled && redisUp) {
            try {
                RedisCache.pushModel(modelId, modelTag, model, redisParams.getRedisDatabase(),
                        redisParams.getRedisPassword());
            } catch (Exception e) {
                EMAOutlierDetector.LOGGER.log(Level.SEVERE, "Exception while updating {0}#{1} key in Redis.",
                        new Object[]{modelId, modelTag});
                keyNotFound = true;
            }
        }

        // The model is written to disk when Redis is not in use, not reachable, or the push
        // failed, so at least one store always holds the latest state.
        if (keyNotFound || !redisEnabled || !redisUp) {
            Utils.writeObjectIntoDisk(model, modelPath);
        }

        return outliers;
    }
    /**
     * Used to run a model against one additional point to detect anomaly
     * @param queryPoint data point against which anomaly has to be detected
     * @param delimiter delimiter used to separate fields in each data point
     * @param modelDirectoryPath directory where models are stored
     * @param modelId modelId returned to identify new model
     * @param redisUp flag telling whether Redis is reachable; if false the model is read from and written to disk
     * @return returns map representing anomaly detected for query point. if there is no anomaly,
     * null is returned.
     * @throws Exception
     */
    public Map<Integer, Map<String, String>> runModel(final String queryPoint, final String delimiter,
            final String modelDirectoryPath, final String modelId, boolean redisUp)
            throws Exception {
        String modelTag = "EMAModel.ser";
        String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;

        int aggregationInterval = this.parameters.getAggregationInterval();
        String timestampPattern = this.parameters.getTimestampPattern();
        int noOfPoints = this.parameters.getNoOfPoints();
        int noOfStds = this.parameters.getNoOfStds();
        ZoneId zoneId = this.parameters.getZoneId();
        RedisParameters redisParams = this.parameters.getRedisParams();

        boolean redisEnabled = redisParams.isEnableRedis();
        boolean keyNotFound = false;

        EMAModel model = getModel(redisEnabled, modelPath, modelId, modelTag, redisParams, redisUp);

        long lastTimestamp = model.getLastTimestamp();
        String[] values = queryPoint.split(delimiter);


        LocalDateTime date = EMAOutlierDetector.getDate(values[0], timestampPattern, zoneId);
        long dataTimestamp = date.atZone(zoneId).toEpochSecond() * 1000;
        long aggregationStep = aggregationInterval * 60000;

        lastTimestamp += aggregationStep;
        while (lastTimestamp < dataTimestamp) {
            EMAOutlierDetector.processTimestamp(LocalDateTime.ofInstant(
                Instant.ofEpochMilli(lastTimestamp),
                zoneId), 0, aggregationInterval, noOfPoints, noOfStds, model);
            lastTimestamp += aggregationStep;
        }

            this.anomalies = EMAOutlierDetector.processTimestamp(date,
                        Double.parseDouble(values[1]),
                        aggregationInterval, noOfPoints, noOfStds, model);

        model.setLastTimestamp(dataTimestamp);

        if (redisEnabled && redisUp) {
            try {
                RedisCache.pushModel(modelId, modelTag, model, redisParams.getRedisDatabase(),
                        redisParams.getRedisPassword());
            } catch (Exception e) {
                EMAOutlierDetector.LOGGER.log(Level.SEVERE, "Exception while updating {0}#{1} key in Redis.",
                        new Object[]{modelId, modelTag});
                keyNotFound = true;
            }
        }

        if (keyNotFound || !redisEnabled || !redisUp) {
            Utils.writeObjectIntoDisk(model, modelPath);
        }

        return anomalies;
    }
    /**
     * Used to run a model against additional data points on non seasonal data
     * @param queryPoints data points against which anomaly has to be detected
     * @param delimiter delimiter used to separate fields in each data point
     * @param modelDirectoryPath directory where models are stored
     * @param modelId modelId returned to identify new model
     * @param innerModelId Id used to provide a specific model when more than 1 is stored in a
     * collection
     * @param redisUp flag telling whether Redis is reachable; if false the model is read from and written to disk
     * @param startTime starting hour of business hours
     * @param endTime ending hour of business hours
    * @param daysOfWeek days of week to be kept in business hours
     *@param isBusinessHours flag to tell weather the data is of business hours or not
     * @return returns list of maps with the anomaly details for each of the query points, or an empty list if the
     * model was newly created from these points.
     * @throws Exception
     * @throws MLException
     */
    
    public List<Map<String, String>> runNonSeasonalModel(final List<String> queryPoints, final String delimiter,
            final String modelDirectoryPath,
            final String modelId, final String innerModelId, boolean redisUp, final int startTime, final int endTime,
            final DayOfWeek[] daysOfWeek, final boolean isBusinessHours)
            throws Exception {
        if ((startTime >= 0 && endTime >= 0) ) {
            if (startTime == endTime) {
                throw new MLException("Start time can not be equal to end Time");
            }

            if (daysOfWeek == null) {
                throw new MLException("Days of Week Array can't be null, if "
                        + "you want every day of week, please provide an array with every day of week");
            }
        }

        boolean checkForRange = false;

        Set<Integer> allowedHours = new HashSet<>();

        // A range applies when both hours are set. With 22 and 2, allowedHours becomes {22, 23, 0,
        // 1}. With 9 and 17 it becomes 9 through 16, since the end hour is excluded.
        if (startTime >= 0 && (endTime >= 0 && startTime != endTime)) {
            checkForRange = true;
 
            if (startTime < endTime) {
                 allowedHours.addAll(IntStream.range(startTime, endTime)
                    .boxed().collect(Collectors.toSet()));
             } else {
                 allowedHours.addAll(IntStream.range(startTime, 24)
                    .boxed().collect(Collectors.toSet()));
                 allowedHours.addAll(IntStream.range(0, endTime)
                    .boxed().collect(Collectors.toSet()));
             }
        }

        String modelTag = "EMANSColModel.ser";
        String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;

        int aggregationInterval = this.parameters.getAggregationInterval();
        String timestampPattern = this.parameters.getTimestampPattern();
        int noOfPoints = this.parameters.getNoOfPoints();
        int noOfStds = this.parameters.getNoOfStds();
        ZoneId zoneId = this.parameters.getZoneId();
        RedisParameters redisParams = this.parameters.getRedisParams();

        boolean redisEnabled = redisParams.isEnableRedis();
        boolean keyNotFound = false;

        int noOfTrainPoints = this.parameters.getNoTrainPoints();

        List<Map<String, String>> outliers = new ArrayList<>();
        EMANSCollectionModel nsmodel = getNSModel(redisEnabled, modelPath, modelId, modelTag, redisParams, redisUp);
        EMANonSeasonModel model = nsmodel.getModel(innerModelId);
        // When there is no inner model for this id, one is trained from the query points
        // themselves and no scores are produced, so the returned list is empty.
        if (model == null) {
            model = EMAOutlierDetector.processNSTimestamps(queryPoints, delimiter, aggregationInterval, noOfPoints,
                    noOfStds, timestampPattern, zoneId, startTime, endTime, daysOfWeek,
                    isBusinessHours, noOfTrainPoints);
        } else {
            long nextIntervalTimestamp = model.getNextIntervalTimestamp();
            long firstTimestamp = model.getFirstTimestamp();
            long aggregationStep = aggregationInterval * 60000;
            // Index of the interval that currently holds the newest data. If nextIntervalTimestamp
            // is 5 steps past firstTimestamp, steps = 4.
            long steps = ((nextIntervalTimestamp - firstTimestamp) / aggregationStep) - 1;
            // Periods cycle through 0 to 99. The same modulo is used wherever a step is turned
            // into a period.
            int period = (int) (steps % 100);
            double expMovingAverage = model.getEma();
            double expMovingVariance = model.getVariance();
            double aggregate = model.getAggregate();
            double prevAggregate = model.getPrevAggregate();
            ExponentialMovingAverage expma = new ExponentialMovingAverage(noOfPoints, noOfStds,
                    expMovingAverage, expMovingVariance, EMAParameters.Period.INTERVAL, period, aggregate,
                    prevAggregate);
            Map<String, String> anomaly = null;
            if (checkForRange) {
                for (int i = 0; i < queryPoints.size(); i++) {
                    String[] values = queryPoints.get(i).split(delimiter);

                    LocalDateTime date = EMAOutlierDetector.getDate(values[0], timestampPattern, zoneId);
                    long dataTimestamp = date.atZone(zoneId).toEpochSecond() * 1000;
                    boolean isDateInBusinessHours = EMAOutlierDetector.isDateInBusinessHours(date, allowedHours,
                        daysOfWeek, startTime, endTime);
                    boolean isDateInRange = EMAOutlierDetector.isDateInRange(isDateInBusinessHours, isBusinessHours);

                    // condition for whether to update model or not
                    long step = Math.floorDiv(dataTimestamp - model.getFirstTimestamp(), aggregationStep);

                    // we will not allow data which belongs to previous time interval, not even for suppression data
                    if (step < steps) {
                        // Older points, points before the first timestamp (step -1), and points
                        // outside the range are not applied. They get a NaN placeholder with
                        // ISCURR set to false and a score of zero.
                        if (step == -1 || step != steps - 1 || !isDateInRange) {
                            anomaly = new HashMap<>();
                            anomaly.put("EXPECTED", String.valueOf(Double.NaN));
                            anomaly.put("THRESHOLD", String.valueOf(Double.NaN));
                            anomaly.put("ACTUAL", String.valueOf(Double.NaN));
                            anomaly.put("PERIODTYPE", EMAParameters.Period.INTERVAL.toString());
                            anomaly.put("ISCURR", String.valueOf(false));
                            anomaly.put("NEXTINTERVALTIMESTAMP", String.valueOf(nextIntervalTimestamp));
                            anomaly.put("SCORE", "0.0");
                        } else {
                            anomaly = expma.updateNSEMA(Double.parseDouble(values[1]), (int) step % 100, true);
                            anomaly.put("NEXTINTERVALTIMESTAMP", String.valueOf(nextIntervalTimestamp));
                        }
                    } else {
                        // Any wholly empty intervals between the model's position and this point
                        // are filled with 0, but only where that interval is in range.
                        while (nextIntervalTimestamp + aggregationStep <= dataTimestamp) {
                            LocalDateTime nextDate = LocalDateTime.ofInstant(
                                    Instant.ofEpochMilli(nextIntervalTimestamp), zoneId);
                            steps += 1;
                            period = (int) (steps % 100);
                            boolean isNextDateinBusinessHours = EMAOutlierDetector.isDateInBusinessHours(nextDate,
                                    allowedHours, daysOfWeek, startTime, endTime);

                            // filling data for missing intervals
                            if (EMAOutlierDetector.isDateInRange(isNextDateinBusinessHours, isBusinessHours)) {
                                expma.updateNSEMA(0.0, period, false);
                            }
                            nextIntervalTimestamp += aggregationStep;
                        }
                        period = (int) (steps % 100);
                        // The point falls inside the interval that is currently open, so that
                        // interval's aggregate is updated without advancing.
                        if (dataTimestamp < nextIntervalTimestamp) {
                            // current date is within range, as edge case may occur here as well
                            if (isDateInRange) {
                                anomaly = expma.updateNSEMA(Double.parseDouble(values[1]), period, false);
                                anomaly.put("NEXTINTERVALTIMESTAMP", String.valueOf(nextIntervalTimestamp));
                            } else {
                                anomaly = null;
                            }

                        } else {
                            // The point starts exactly the next interval, so the position advances
                            // by one before the value is applied.
                            steps += 1;
                            period = (int) (steps % 100);
                            // current date is within range, as this is likely case
                            nextIntervalTimestamp += aggregationStep;
                            if (isDateInRange) {
                                anomaly = expma.updateNSEMA(Double.parseDouble(values[1]), period, false);
                                anomaly.put("NEXTINTERVALTIMESTAMP", String.valueOf(nextIntervalTimestamp));
                            } else {
                                anomaly = null;
                            }
                        }
                    }

                    // Inside the suppression window, or when nothing was computed, the entry is
                    // still returned, but its score is forced to zero. This keeps one output entry
                    // per query point.
                    if (dataTimestamp < model.getSuppressUntil() || anomaly == null) {
                        if (anomaly == null) {
                            anomaly = new HashMap<>();
                            anomaly.put("EXPECTED", String.valueOf(Double.NaN));
                            anomaly.put("THRESHOLD", String.valueOf(Double.NaN));
                            anomaly.put("ACTUAL", String.valueOf(Double.NaN));
                            anomaly.put("PERIODTYPE", EMAParameters.Period.INTERVAL.toString());
                            anomaly.put("ISCURR", String.valueOf(true));
                            anomaly.put("NEXTINTERVALTIMESTAMP", String.valueOf(nextIntervalTimestamp));
                        }
                        anomaly.put("SCORE", "0.0");
                    }

                    outliers.add(anomaly);
                }

            } else {
                for (int i = 0; i < queryPoints.size(); i++) {
                    String[] values = queryPoints.get(i).split(delimiter);

                    LocalDateTime date = EMAOutlierDetector.getDate(values[0], timestampPattern, zoneId);
                    long dataTimestamp = date.atZone(zoneId).toEpochSecond() * 1000;

                    // condition for whether to update model or not
                    long step = Math.floorDiv(dataTimestamp - model.getFirstTimestamp(), aggregationStep);

                    // we will not allow data which belongs to previous time interval, not even for suppression data
                    if (step < steps) {
                        if (step == -1 || step != steps - 1) {
                            anomaly = new HashMap<>();
                            anomaly.put("EXPECTED", String.valueOf(Double.NaN));
                            anomaly.put("THRESHOLD", String.valueOf(Double.NaN));
                            anomaly.put("ACTUAL", String.valueOf(Double.NaN));
                            anomaly.put("PERIODTYPE", EMAParameters.Period.INTERVAL.toString());
                            anomaly.put("ISCURR", String.valueOf(false));
                            anomaly.put("NEXTINTERVALTIMESTAMP", String.valueOf(nextIntervalTimestamp));
                            anomaly.put("SCORE", String.valueOf(0.0));
                        } else {
                            anomaly = expma.updateNSEMA(Double.parseDouble(values[1]), (int) step % 100, true);
                            anomaly.put("NEXTINTERVALTIMESTAMP", String.valueOf(nextIntervalTimestamp));
                        }
                    } else {
                        while (nextIntervalTimestamp + aggregationStep <= dataTimestamp) {
                            steps += 1;
                            period = (int) (steps % 100);

                            // filling data for missing intervals
                            expma.updateNSEMA(0.0, period, false);

                            nextIntervalTimestamp += aggregationStep;
                        }
                        // consider two cases where either we are able to finish before current timestamp or not
                        period = (int) (steps % 100);
                        if (dataTimestamp < nextIntervalTimestamp) {
                            // current date is within range, as edge case may occur here as well
                            anomaly = expma.updateNSEMA(Double.parseDouble(values[1]), period, false);
                            anomaly.put("NEXTINTERVALTIMESTAMP", String.valueOf(nextIntervalTimestamp));
                        } else {
                            steps += 1;
                            period = (int) (steps % 100);
                            // current date is within range, as this is likely case
                            anomaly = expma.updateNSEMA(Double.parseDouble(values[1]), period, false);
                            nextIntervalTimestamp += aggregationStep;
                            anomaly.put("NEXTINTERVALTIMESTAMP", String.valueOf(nextIntervalTimestamp));
                        }
                    }

                    // When the business-hours range is not used, the warm-up is counted in steps
                    // instead of time: until noOfTrainPoints intervals exist, scores are zero.
                    if ((steps + 1) < noOfTrainPoints || anomaly == null) {
                        if (anomaly == null) {
                            anomaly = new HashMap<>();
                            anomaly.put("EXPECTED", String.valueOf(Double.NaN));
                            anomaly.put("THRESHOLD", String.valueOf(Double.NaN));
                            anomaly.put("ACTUAL", String.valueOf(Double.NaN));
                            anomaly.put("PERIODTYPE", EMAParameters.Period.INTERVAL.toString());
                            anomaly.put("ISCURR", String.valueOf(true));
                            anomaly.put("NEXTINTERVALTIMESTAMP", String.valueOf(nextIntervalTimestamp));
                        }
                        anomaly.put("SCORE", String.valueOf(0.0));
                    }

                    outliers.add(anomaly);
                }
            }

            // The EMA state is copied back into the model only after all points are processed.
            // Skipping this would persist the state as it was before the call.
            model.setEma(expma.getExpMovingAverage());
            model.setVariance(expma.getExpMovingVariance());
            model.setAggregate(expma.getAggregate());
            model.setLatestPeriod(period);
            model.setNextIntervalTimestamp(nextIntervalTimestamp);
            model.setPrevAggregate(expma.getPrevAggregate());
        }
        // If the new model could not be trained (no point was in range), nothing is stored and the
        // collection is left as it was.
        if (model != null) {
            nsmodel.setModel(innerModelId, model);
            if (redisEnabled && redisUp) {
                try {
                    RedisCache.pushModel(modelId, modelTag, nsmodel, redisParams.getRedisDatabase(),
                            redisParams.getRedisPassword());
                } catch (Exception e) {
                    EMAOutlierDetector.LOGGER.log(Level.SEVERE, "Exception while updating {0}#{1} key in Redis.",
                            new Object[]{modelId, modelTag});
                    keyNotFound = true;
                }
            }

            if (keyNotFound || !redisEnabled || !redisUp) {
                Utils.writeObjectIntoDisk(nsmodel, modelPath);
            }
        }

        return outliers;
    }
  /**
     * Used to run a model against additional data points to detect anomalies. Useful when we have to detect a group
     * of people like students in a college
     * @param queryPoints data points against which anomaly has to be detected
     * @param users set of users
     * @param delimiter delimiter used to separate fields in each data point
     * @param modelDirectoryPath directory where models are stored
     * @param modelId modelId returned to identify new model
     * @param redisUp flag telling whether Redis is reachable; if false the model is read from and written to disk
     *
     * @return returns list of maps representing anomaly detected for each of the query points. If there is no anomaly
     * for a point, its corresponding map is empty.
     * @throws Exception
     */
    public List<Map<String, String>> runModel(final List<String> queryPoints, final List<String> users,
            final String delimiter, final String modelDirectoryPath, final String modelId, boolean redisUp)
            throws Exception {
        String modelTag = "EMAModel.ser";
        String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;

        int aggregationInterval = this.parameters.getAggregationInterval();
        String timestampPattern = this.parameters.getTimestampPattern();
        int noOfPoints = this.parameters.getNoOfPoints();
        int noOfStds = this.parameters.getNoOfStds();
        ZoneId zoneId = this.parameters.getZoneId();
        RedisParameters redisParams = this.parameters.getRedisParams();

        boolean redisEnabled = redisParams.isEnableRedis();
        boolean keyNotFound = false;

        EMAModel model = getModel(redisEnabled, modelPath, modelId, modelTag, redisParams, redisUp);

        long lastTimestamp = model.getLastTimestamp();
        Map<String, Integer> userAggregatedCount = model.getUserAggregate();
        LocalDateTime firstDate = null;
        LocalDateTime date = null;
        String currentUser = null;
        int sum = 0;
        int avg = 0;
        int count = 0;

        // the stored timestamp is in epoch milliseconds
        date = EMAOutlierDetector.getDate(String.valueOf(lastTimestamp), null, zoneId);
        firstDate = EMAOutlierDetector.getFirstDateOfNextInterval(date, aggregationInterval);

        List<Map<String, String>> outliers = new ArrayList<>();

        for (int i = 0; i < queryPoints.size(); i++) {
            String[] values = queryPoints.get(i).split(delimiter);

            date = EMAOutlierDetector.getDate(values[0], timestampPattern, zoneId);

            // Each boundary the new point has reached or passed closes one interval. The first
            // closed interval gets the mean of the pending user counts, and later empty ones get
            // 0.
            while (!date.isBefore(firstDate)) {
                if (userAggregatedCount.size() != 0) {
                    sum = 0;
                    for (String user : userAggregatedCount.keySet()) {
                        sum += userAggregatedCount.get(user);
                    }
                    avg = sum / userAggregatedCount.size();

                    // The minute before the boundary falls inside the interval being closed, so
                    // the matching slot is updated.
                    EMAOutlierDetector.processTimestamp(model, firstDate.minusMinutes(1),
                            avg, aggregationInterval, noOfPoints, noOfStds);
                    // Clearing the counts starts the next interval with no users. Without this,
                    // counts would carry over between intervals.
                    userAggregatedCount.clear();
                } else {
                    EMAOutlierDetector.processTimestamp(model, firstDate.minusMinutes(1),
                            0, aggregationInterval, noOfPoints, noOfStds);
                }

                firstDate = EMAOutlierDetector.getFirstDateOfNextInterval(firstDate, aggregationInterval);
            }

            // users is read with the same index as queryPoints, so both lists must be the same
            // length.
            currentUser = users.get(i);
            count = Integer.parseInt(values[1]);
            if (userAggregatedCount.containsKey(currentUser)) {
                count += userAggregatedCount.get(currentUser);
            }

            userAggregatedCount.put(currentUser, count);

            // The score is taken against the slot of the point's own time of day, using the
            // running per-user count so far.
            int interval = ((date.getHour() * 60) + date.getMinute()) / aggregationInterval;
            double average = model.getIntervalEMA()[interval];
            double variance = model.getIntervalVariance()[interval];
            double threshold = average + (noOfStds * Math.sqrt(variance));
            // Relative excess over the threshold. With threshold 10 and count 15 the score is 0.5.
            // It is capped at 1, and only scores above 0.00999 are reported. A threshold of 0
            // gives an infinite or NaN score.
            double score = (count - threshold) / threshold;
            if (score > 1) {
                score = 1;
            }
            Map<String, String> anomaly = new HashMap<String, String>();
            if (score > 0.00999) {
                anomaly.put("THRESHOLD", String.valueOf(threshold));
                anomaly.put("ACTUAL", String.valueOf(count));
                anomaly.put("SCORE", String.valueOf(score));
                anomaly.put("PERIODTYPE", EMAParameters.Period.INTERVAL.toString());
            }

            outliers.add(anomaly);
        }

        // date is the last query point. An empty query list leaves it at the stored time, which
        // then makes the method throw.
        lastTimestamp = date.atZone(zoneId).toEpochSecond() * 1000;
        model.setLastTimestamp(lastTimestamp);

        if (redisEnabled && redisUp) {
            try {
                RedisCache.pushModel(modelId, modelTag, model, redisParams.getRedisDatabase(),
                        redisParams.getRedisPassword());
            } catch (Exception e) {
                EMAOutlierDetector.LOGGER.log(Level.SEVERE, "Exception while updating {0}#{1} key in Redis.",
                        new Object[]{modelId, modelTag});
                keyNotFound = true;
            }
        }

        if (keyNotFound || !redisEnabled || !redisUp) {
            Utils.writeObjectIntoDisk(model, modelPath);
        }

        return outliers;
    }
    /**
     * Used to run a model against one additional data point to detect anomaly. Useful when we have to detect a group
     * of people like students in a college
     * @param queryPoint data point against which anomaly has to be detected
     * @param user current user
     * @param delimiter delimiter used to separate fields in each data point
     * @param modelDirectoryPath directory where models are stored
     * @param modelId modelId returned to identify new model
     * @param redisUp flag telling whether Redis is reachable; if false the model is read from and written to disk
     *
     * @return returns a map representing anomaly detected for the query point. If there is no anomaly,
     * null is returned.
     * @throws Exception
     */
    public Map<String, String> runModel(final String queryPoint, final String user, final String delimiter,
            final String modelDirectoryPath, final String modelId, boolean redisUp)
            throws Exception {
        String modelTag = "EMAModel.ser";
        String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;

        int aggregationInterval = this.parameters.getAggregationInterval();
        String timestampPattern = this.parameters.getTimestampPattern();
        int noOfPoints = this.parameters.getNoOfPoints();
        int noOfStds = this.parameters.getNoOfStds();
        ZoneId zoneId = this.parameters.getZoneId();
        RedisParameters redisParams = this.parameters.getRedisParams();

        boolean redisEnabled = redisParams.isEnableRedis();
        boolean keyNotFound = false;

        EMAModel model = getModel(redisEnabled, modelPath, modelId, modelTag, redisParams, redisUp);

        long lastTimestamp = model.getLastTimestamp();
        String[] values = queryPoint.split(delimiter);

        // the stored timestamp is in epoch milliseconds
        LocalDateTime lastDate = EMAOutlierDetector.getDate(String.valueOf(lastTimestamp), null, zoneId);
        LocalDateTime date = EMAOutlierDetector.getDate(values[0], timestampPattern, zoneId);
        LocalDateTime firstDate = EMAOutlierDetector.getFirstDateOfNextInterval(lastDate, aggregationInterval);

        Map<String, Integer> userAggregatedCount = model.getUserAggregate();
        int sum = 0;
        int avg = 0;
        int count = 0;

        while (!date.isBefore(firstDate)) {
            if (userAggregatedCount.size() != 0) {
                sum = 0;
                for (String key : userAggregatedCount.keySet()) {
                    sum += userAggregatedCount.get(key);
                }
                avg = sum / userAggregatedCount.size();

                EMAOutlierDetector.processTimestamp(model, firstDate.minusMinutes(1),
                        avg, aggregationInterval, noOfPoints, noOfStds);
                userAggregatedCount.clear();
            } else {
                EMAOutlierDetector.processTimestamp(model, firstDate.minusMinutes(1),
                        0, aggregationInterval, noOfPoints, noOfStds);
            }

            firstDate = EMAOutlierDetector.getFirstDateOfNextInterval(firstDate, aggregationInterval);
        }

        count = Integer.parseInt(values[1]);
        if (userAggregatedCount.containsKey(user)) {
            count += userAggregatedCount.get(user);
        }
        userAggregatedCount.put(user, count);

        lastTimestamp = date.atZone(zoneId).toEpochSecond() * 1000;
        model.setLastTimestamp(lastTimestamp);

        int interval = ((date.getHour() * 60) + date.getMinute()) / aggregationInterval;
        double average = model.getIntervalEMA()[interval];
        double variance = model.getIntervalVariance()[interval];
        double threshold = average + (noOfStds * Math.sqrt(variance));
        double score = (count - threshold) / threshold;
        if (score > 1) {
            score = 1;
        }
        Map<String, String> anomaly = null;
        if (score > 0.00999) {
            anomaly = new HashMap<String, String>();
            anomaly.put("THRESHOLD", String.valueOf(threshold));
            anomaly.put("ACTUAL", String.valueOf(count));
            anomaly.put("SCORE", String.valueOf(score));
            anomaly.put("PERIODTYPE", EMAParameters.Period.INTERVAL.toString());
        }

        if (redisEnabled && redisUp) {
            try {
                RedisCache.pushModel(modelId, modelTag, model, redisParams.getRedisDatabase(),
                        redisParams.getRedisPassword());
            } catch (Exception e) {
                EMAOutlierDetector.LOGGER.log(Level.SEVERE, "Exception while updating {0}#{1} key in Redis.",
                        new Object[]{modelId, modelTag});
                keyNotFound = true;
            }
        }

        if (keyNotFound || !redisEnabled || !redisUp) {
            Utils.writeObjectIntoDisk(model, modelPath);
        }

        return anomaly;
    }

    /**
     * Used to update a model with updated training data after initial model creation
     * @param updatePoints data points to be used to update the model
     * @param delimiter delimiter used to separate fields in each data point
     * @param modelDirectoryPath directory where models are stored
     * @param modelId modelId returned to identify new model
     * @throws Exception
     */
    public void updateModel(final List<String> updatePoints, final String delimiter, final String modelDirectoryPath,
            final String modelId) throws Exception {
        String modelTag = "EMAModel.ser";
        String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;

        int aggregationInterval = this.parameters.getAggregationInterval();
        String timestampPattern = this.parameters.getTimestampPattern();
        int noOfPoints = this.parameters.getNoOfPoints();
        int noOfStds = this.parameters.getNoOfStds();
        ZoneId zoneId = this.parameters.getZoneId();
        RedisParameters redisParams = this.parameters.getRedisParams();

        boolean redisEnabled = redisParams.isEnableRedis();

        EMAModel model = getModel(redisEnabled, modelPath, modelId, modelTag, redisParams, true);

        long lastTimestamp = model.getLastTimestamp();
        for (String point : updatePoints) {
            String[] values = point.split(delimiter);

            LocalDateTime date = EMAOutlierDetector.getDate(values[0], timestampPattern, zoneId);
            long dataTimestamp = date.atZone(zoneId).toEpochSecond() * 1000;
           
            long aggregationStep = aggregationInterval * 60000;

            lastTimestamp += aggregationStep;
            while (lastTimestamp < dataTimestamp) {
                EMAOutlierDetector.processTimestamp(LocalDateTime.ofInstant
                    (Instant.ofEpochMilli(lastTimestamp),
                    zoneId),
                        0, aggregationInterval,
                        noOfPoints, noOfStds, model);
                lastTimestamp += aggregationStep;
            }

            EMAOutlierDetector.processTimestamp(date,
                        Double.parseDouble(values[1]),
                        aggregationInterval, noOfPoints,
                        noOfStds, model);
            lastTimestamp = dataTimestamp;
        }
        model.setLastTimestamp(lastTimestamp);
        // An update always writes to disk and then also pushes to Redis if enabled, so both stores
        // receive the update.
        Utils.writeObjectIntoDisk(model, modelPath);

        if (redisEnabled) {
            try {
                RedisCache.pushModel(modelId, modelTag, model, redisParams.getRedisDatabase(),
                        redisParams.getRedisPassword());
            } catch (Exception e) {
                EMAOutlierDetector.LOGGER.log(Level.SEVERE, "Exception while updating {0}#{1} key in Redis.",
                        new Object[]{modelId, modelTag});
            }
        }
    }

    /**
     * Used to update a non seasonal model stored in a collection of models
     * @param updatePoints data points to be used to update model
     * @param delimiter delimiter used to separate fields in each data point
     * @param modelDirectoryPath directory where models are stored
     * @param modelId modelId returned to identify new model
     * @param innerModelId Id used with is in a collection of models to get a specific model
     * @param startTime starting hour of business hours
     * @param endTime ending hour of business hours
    * @param daysOfWeek days of week to be kept in business hours
   * @param isBusinessHours flag to tell weather the data is of business hours or not
     * @throws Exception
     * @throws MLException
     */
    public void updateNonSeasonalModel(final List<String> updatePoints, final String delimiter,
            final String modelDirectoryPath, final String modelId, final String innerModelId, final int startTime,
            final int endTime, final DayOfWeek[] daysOfWeek, final boolean isBusinessHours) throws Exception {
        if ((startTime >= 0 && endTime >= 0)) {
            if (startTime == endTime) {
                throw new MLException("Start time can not be equal to end Time");
            }

            if (daysOfWeek == null) {
                throw new MLException("Days of Week Array can't be null, "
                        + "if you want every day of week, please provide an array with every day of week");
            }
        }

        boolean checkForRange = false;
        
        Set<Integer> allowedHours = new HashSet<>();
        
        if (startTime >= 0 && (endTime >= 0 && startTime != endTime)) {
            checkForRange = true;
          
            if (startTime < endTime) {
                allowedHours.addAll(IntStream.range(startTime, endTime)
                    .boxed().collect(Collectors.toSet()));
            } else {
                allowedHours.addAll(IntStream.range(startTime, 24)
                    .boxed().collect(Collectors.toSet()));
                allowedHours.addAll(IntStream.range(0, endTime)
                    .boxed().collect(Collectors.toSet()));
            }
        } 

        String modelTag = "EMANSColModel.ser";
        String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;

        int aggregationInterval = this.parameters.getAggregationInterval();
        String timestampPattern = this.parameters.getTimestampPattern();
        int noOfPoints = this.parameters.getNoOfPoints();
        int noOfStds = this.parameters.getNoOfStds();
        ZoneId zoneId = this.parameters.getZoneId();
        RedisParameters redisParams = this.parameters.getRedisParams();

        int noOfTrainPoints = this.parameters.getNoTrainPoints();

        boolean redisEnabled = redisParams.isEnableRedis();

        EMANSCollectionModel nsmodel = getNSModel(redisEnabled, modelPath, modelId, modelTag, redisParams, true);
        EMANonSeasonModel model = nsmodel.getModel(innerModelId);
        if (model == null) {
            model = EMAOutlierDetector.processNSTimestamps(updatePoints, delimiter, aggregationInterval, noOfPoints,
                    noOfStds, timestampPattern, zoneId, startTime, endTime, daysOfWeek,
                    isBusinessHours, noOfTrainPoints);
        } else {

            long nextIntervalTimestamp = model.getNextIntervalTimestamp();
            long firstTimestamp = model.getFirstTimestamp();
            long aggregationStep = aggregationInterval * 60000;
            long steps = ((nextIntervalTimestamp - firstTimestamp) / aggregationStep) - 1;
            int period = (int) (steps % 100);
            long dataTimestamp = 0;
            double expMovingAverage = model.getEma();
            double expMovingVariance = model.getVariance();
            double aggregate = model.getAggregate();
            double prevAggregate = model.getPrevAggregate();
            ExponentialMovingAverage expma = new ExponentialMovingAverage(noOfPoints, noOfStds,
                    expMovingAverage, expMovingVariance, EMAParameters.Period.INTERVAL, period, aggregate,
                    prevAggregate);
            if (checkForRange) {
                for (int i = 0; i < updatePoints.size(); i++) {
                    String[] values = updatePoints.get(i).split(delimiter);

                    LocalDateTime date = EMAOutlierDetector.getDate(values[0], timestampPattern, zoneId);

                    boolean isDateInBusinessHours = EMAOutlierDetector.isDateInBusinessHours(date, allowedHours,
                        daysOfWeek, startTime, endTime);
                    boolean isDateInRange = EMAOutlierDetector.isDateInRange(isDateInBusinessHours, isBusinessHours);

                    dataTimestamp = date.atZone(zoneId).toEpochSecond() * 1000;

                    // condition for whether to update model or not
                    long step = Math.floorDiv(dataTimestamp - model.getFirstTimestamp(), aggregationStep);

                    // we will not allow data which belongs to previous time interval, not even for suppression data
                    if (step < steps) {
                        // Same rule as in the run methods: only a late point for the interval just
                        // before the current one, and only when in range, corrects the model.
                        if (step != -1 && step == steps - 1 && isDateInRange) {
                            expma.updateNSEMA(Double.parseDouble(values[1]), (int) step % 100, true);
                        }
                    } else {
                        while (nextIntervalTimestamp + aggregationStep <= dataTimestamp) {
                            LocalDateTime nextDate = LocalDateTime.ofInstant(
                                    Instant.ofEpochMilli(nextIntervalTimestamp), zoneId);
                            steps += 1;
                            period = (int) (steps % 100);
                            boolean isNextDateinBusinessHours = EMAOutlierDetector.isDateInBusinessHours(nextDate,
                                allowedHours, daysOfWeek, startTime, endTime);

                            // filling data for missing intervals
                            if (EMAOutlierDetector.isDateInRange(isNextDateinBusinessHours, isBusinessHours)) {
                                expma.updateNSEMA(0.0, period, false);
                            }
                            nextIntervalTimestamp += aggregationStep;
                        }
                        period = (int) (steps % 100);
                        if (dataTimestamp < nextIntervalTimestamp) {
                            // current date is within range, as edge case may occur here as well
                            if (isDateInRange) {
                                // Out-of-range points still move the interval position but leave
                                // the EMA unchanged.
                                expma.updateNSEMA(Double.parseDouble(values[1]), period, false);
                            }
                        } else {
                            steps += 1;
                            period = (int) (steps % 100);
                            // current date is within range, as this is likely case
                            if (isDateInRange) {
                                expma.updateNSEMA(Double.parseDouble(values[1]), period, false);
                            }
                            nextIntervalTimestamp += aggregationStep;
                        }
                    }

                }

            } else {
                for (int i = 0; i < updatePoints.size(); i++) {
                    String[] values = updatePoints.get(i).split(delimiter);

                    LocalDateTime date = EMAOutlierDetector.getDate(values[0], timestampPattern, zoneId);
                    dataTimestamp = date.atZone(zoneId).toEpochSecond() * 1000;

                    // condition for whether to update model or not
                    long step = Math.floorDiv(dataTimestamp - model.getFirstTimestamp(), aggregationStep);

                    // we will not allow data which belongs to previous time interval, not even for suppression data
                    if (step < steps) {
                        if (step != -1 && step == steps - 1) {
                            expma.updateNSEMA(Double.parseDouble(values[1]), (int) step % 100, true);
                        }
                    } else {
                        while (nextIntervalTimestamp + aggregationStep <= dataTimestamp) {
                            steps += 1;
                            period = (int) (steps % 100);

                            // filling data for missing intervals
                            expma.updateNSEMA(0.0, period, false);

                            nextIntervalTimestamp += aggregationStep;
                        }
                        // consider two cases where either we are able to finish before current timestamp or not
                        period = (int) (steps % 100);
                        if (dataTimestamp < nextIntervalTimestamp) {
                            expma.updateNSEMA(Double.parseDouble(values[1]), period, false);
                        } else {
                            steps += 1;
                            period = (int) (steps % 100);
                            expma.updateNSEMA(Double.parseDouble(values[1]), period, false);
                            nextIntervalTimestamp += aggregationStep;
                        }
                    }
                }
            }

            model.setEma(expma.getExpMovingAverage());
            model.setVariance(expma.getExpMovingVariance());
            model.setAggregate(expma.getAggregate());
            model.setLatestPeriod(period);
            model.setNextIntervalTimestamp(nextIntervalTimestamp);
            model.setPrevAggregate(expma.getPrevAggregate());
        }
        if (model != null) {
            nsmodel.setModel(innerModelId, model);
            Utils.writeObjectIntoDisk(nsmodel, modelPath);
            if (redisEnabled) {
                try {
                    RedisCache.pushModel(modelId, modelTag, nsmodel, redisParams.getRedisDatabase(),
                            redisParams.getRedisPassword());
                } catch (Exception e) {
                    EMAOutlierDetector.LOGGER.log(Level.SEVERE, "Exception while updating {0}#{1} key in Redis.",
                            new Object[]{modelId, modelTag});
                }
            }
        }
    }
    /**
     * Used to update a model with additional data points after initial model creation
     * @param updatePoints data points to be used to update model
     * @param users set of users
     * @param delimiter delimiter used to separate fields in each data point
     * @param modelDirectoryPath Directory where models are stored
     * @param modelId modelId returned to identify new model
     * @throws Exception
     */
    public void updateModel(final List<String> updatePoints, final List<String> users, final String delimiter,
            final String modelDirectoryPath, final String modelId)
            throws Exception {
        String modelTag = "EMAModel.ser";
        String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;

        int aggregationInterval = this.parameters.getAggregationInterval();
        String timestampPattern = this.parameters.getTimestampPattern();
        int noOfPoints = this.parameters.getNoOfPoints();
        int noOfStds = this.parameters.getNoOfStds();
        ZoneId zoneId = this.parameters.getZoneId();
        RedisParameters redisParams = this.parameters.getRedisParams();

        boolean redisEnabled = redisParams.isEnableRedis();

        EMAModel model = getModel(redisEnabled, modelPath, modelId, modelTag, redisParams, true);

        long lastTimestamp = model.getLastTimestamp();
        Map<String, Integer> userAggregatedCount = model.getUserAggregate();
        LocalDateTime firstDate = null;
        LocalDateTime date = null;
        String currentUser = null;
        int sum = 0;
        int avg = 0;
        int count = 0;

        // the stored timestamp is in epoch milliseconds
        date = EMAOutlierDetector.getDate(String.valueOf(lastTimestamp), null, zoneId);
        firstDate = EMAOutlierDetector.getFirstDateOfNextInterval(date, aggregationInterval);

        for (int i = 0; i < updatePoints.size(); i++) {
            String[] values = updatePoints.get(i).split(delimiter);

            date = EMAOutlierDetector.getDate(values[0], timestampPattern, zoneId);

            while (!date.isBefore(firstDate)) {
                if (userAggregatedCount.size() != 0) {
                    sum = 0;
                    for (String user : userAggregatedCount.keySet()) {
                        sum += userAggregatedCount.get(user);
                    }
                    avg = sum / userAggregatedCount.size();

                    EMAOutlierDetector.processTimestamp(model, firstDate.minusMinutes(1),
                            avg, aggregationInterval, noOfPoints, noOfStds);
                    userAggregatedCount.clear();
                } else {
                    EMAOutlierDetector.processTimestamp(model, firstDate.minusMinutes(1),
                            0, aggregationInterval, noOfPoints, noOfStds);
                }

                firstDate = EMAOutlierDetector.getFirstDateOfNextInterval(firstDate, aggregationInterval);
            }

            currentUser = users.get(i);
            count = Integer.parseInt(values[1]);
            if (userAggregatedCount.containsKey(currentUser)) {
                count += userAggregatedCount.get(currentUser);
            }

            userAggregatedCount.put(currentUser, count);
        }

        lastTimestamp = date.atZone(zoneId).toEpochSecond() * 1000;
        model.setLastTimestamp(lastTimestamp);
        Utils.writeObjectIntoDisk(model, modelPath);

        if (redisEnabled) {
            try {
                RedisCache.pushModel(modelId, modelTag, model, redisParams.getRedisDatabase(),
                        redisParams.getRedisPassword());
            } catch (Exception e) {
                EMAOutlierDetector.LOGGER.log(Level.SEVERE, "Exception while updating {0}#{1} key in Redis.",
                        new Object[]{modelId, modelTag});
            }
        }
    }
    /**
     * Create Model on data points using the Exponential Moving Average algorithm
     * @param points training points to be used to create the model
     * @param delimiter field separater between time stamp and event count is sent
     * @param aggregationInterval the interval length in which the points are captured
     * @param noOfPoints represents number of days used for ema decay
     * @param noOfStds has the same meaning as in the param used in EMA
     * @param timestampPattern time stamp pattern is sent as input
     * @param zoneId timezone is sent in input
     * @return returns EMAModel
     * @throws Exception
     */
    public static EMAModel processTimestamps(final List<String> points, final String delimiter,
            final int aggregationInterval, final int noOfPoints, final int noOfStds, final String timestampPattern,
            final ZoneId zoneId) throws Exception {
        /*
        * points = list containing strings in the format [timestamp]<delim>[value]
        * delimiter = required for splitting each string
        * aggregationInterval = interval length in which the timestamps are captured (in minutes)
        * noOfPoints = represents number of days used for ema decay
        * noOfStds = has the same meaning as in the param used in EMA
        * timestampPattern = if null assumes epoch time in milliseconds, otherwise the pattern of the timestamps
        */

        if (points == null) {
            throw new Exception("DataList is null!!");
        }
        if (aggregationInterval <= 0) {
            throw new Exception("Aggregation Interval must be > 0");
        }
        // The interval must divide 1440 evenly so the per-day slot array covers the day exactly
        // and every minute maps inside it.
        if (1440 % aggregationInterval != 0) {
            throw new Exception("Aggregation Interval must be a proper divisor of 1440");
        }

        EMAModel model = new EMAModel();

        double[] monthlyEMA = new double[12];
        double[] monthlyVariance = new double[12];
        double[] monthlyAggregate = new double[12];
        int[] monthlyLatestPeriod = new int[12];
        ExponentialMovingAverage[] monthlyEM = new ExponentialMovingAverage[12];

        // one slot per weekday for each of five weeks of the month
        double[] dailyEMA = new double[35];
        double[] dailyVariance = new double[35];
        double[] dailyAggregate = new double[35];
        int[] dailyLatestPeriod = new int[35];
        ExponentialMovingAverage[] dailyEM = new ExponentialMovingAverage[35];

        int noOfInterval = 1440 / aggregationInterval;
        double[] intervalEMA = new double[noOfInterval];
        double[] intervalVariance = new double[noOfInterval];
        double[] intervalAggregate = new double[noOfInterval];
        int[] intervalLatestPeriod = new int[noOfInterval];
        ExponentialMovingAverage[] intervalEM = new ExponentialMovingAverage[noOfInterval];

        LocalDateTime date = null;
        int year = -1;
        int month = -1;
        int day = -1;
        int hour = -1;
        int minute = -1;
        int dayIndex = -1;
        DayOfWeek dayOfWeek = null;

        long lastTimestamp = 0;
        long aggregationStep = aggregationInterval * 60000;

        for (int i = 0; i < points.size(); i++) {
            String[] values = points.get(i).split(delimiter);

            date = EMAOutlierDetector.getDate(values[0], timestampPattern, zoneId);
            long currentTimestamp = date.atZone(zoneId).toEpochSecond() * 1000;
            // The first point starts the timeline, so no zero filling happens before it.
            if (i == 0) {
                lastTimestamp = currentTimestamp;
            }

            /* fill the missing intervals before the current point with 0 */
            while (lastTimestamp < currentTimestamp) {
                LocalDateTime currentDate = LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(lastTimestamp), zoneId);

                day = currentDate.getDayOfMonth() - 1;
                hour = currentDate.getHour();
                minute = currentDate.getMinute();
                month = currentDate.getMonthValue() - 1;
                dayOfWeek = currentDate.getDayOfWeek();
                year = currentDate.getYear();

                if (monthlyEM[month] == null) {
                    monthlyEM[month] = new ExponentialMovingAverage(noOfPoints, noOfStds, 0,
                            EMAParameters.Period.MONTHLY, year);
                } else {
                     monthlyEM[month].updateEMA(0, year);
                }

                // Maps a date to one of 35 slots, one per weekday in each of five week-of-month
                // blocks. The 16th (day 15) on a Wednesday (value 3) gives 14 + 2 = 16. The
                // largest value, day 30 on a Sunday, gives 28 + 6 = 34, which still fits.
                dayIndex = (day / 7) * 7 + dayOfWeek.getValue() - 1;
                if (dailyEM[dayIndex] == null) {
                    dailyEM[dayIndex] = new ExponentialMovingAverage(noOfPoints, noOfStds, 0,
                            EMAParameters.Period.DAILY, month + 1);
                } else {
                     dailyEM[dayIndex].updateEMA(0, month + 1);
                }

                // Slot within the day. With a 15-minute interval, 14:35 gives (840 + 35) / 15 =
                // 58. Because 1440 is divisible by the interval, slots run from 0 to 1440 /
                // interval - 1.
                int interval = ((hour * 60) + minute) / aggregationInterval;
                if (intervalEM[interval] == null) {
                    // Interval slots decay over twice as many points as the monthly and daily
                    // ones.
                    intervalEM[interval] = new ExponentialMovingAverage(2 * noOfPoints, noOfStds, 0,
                            EMAParameters.Period.INTERVAL, day + 1);
                } else {
                     intervalEM[interval].updateEMA(0, day + 1);
                }

                lastTimestamp += aggregationStep;
            }

            day = date.getDayOfMonth()-1;
            hour = date.getHour();
            minute = date.getMinute();
            month = date.getMonthValue()-1;
            dayOfWeek = date.getDayOfWeek();
            year = date.getYear();

            if (monthlyEM[month] == null) {
                monthlyEM[month] = new ExponentialMovingAverage(noOfPoints, noOfStds,
                        Double.parseDouble(values[1]), EMAParameters.Period.MONTHLY, year);
            } else {
                monthlyEM[month].updateEMA(Double.parseDouble(values[1]), year);
            }

            dayIndex = (day / 7) * 7 + dayOfWeek.getValue() - 1;
            if (dailyEM[dayIndex] == null) {
                dailyEM[dayIndex] = new ExponentialMovingAverage(noOfPoints, noOfStds,
                        Double.parseDouble(values[1]), EMAParameters.Period.DAILY, month + 1);
            } else {
                dailyEM[dayIndex].updateEMA(Double.parseDouble(values[1]), month + 1);
            }

            int interval = ((hour * 60) + minute) / aggregationInterval;
            if (intervalEM[interval] == null) {
                intervalEM[interval] = new ExponentialMovingAverage(2 * noOfPoints, noOfStds,
                        Double.parseDouble(values[1]),
                            EMAParameters.Period.INTERVAL, day + 1);
            } else {
                intervalEM[interval].updateEMA(Double.parseDouble(values[1]), day + 1);
            }

            // The next expected slot starts one step after this point. A following point inside
            // the same step therefore gets no zero fill and updates the same slot again.
            lastTimestamp = currentTimestamp + aggregationStep;
        }

        for (int i = 0; i < monthlyEM.length; i++) {
            if (monthlyEM[i] != null) {
                monthlyEMA[i] = monthlyEM[i].getExpMovingAverage();
                monthlyVariance[i] = monthlyEM[i].getExpMovingVariance();
                monthlyAggregate[i] = monthlyEM[i].getAggregate();
                monthlyLatestPeriod[i] = monthlyEM[i].getLatestPeriod();
            } else {
                monthlyEMA[i] = 0;
                // A variance of -1 marks a slot that never received a point, as distinct from a
                // slot whose variance is zero.
                monthlyVariance[i] = -1;
            }
        }

        for (int i = 0; i < dailyEM.length; i++) {
            if (dailyEM[i] != null) {
                dailyEMA[i] = dailyEM[i].getExpMovingAverage();
                dailyVariance[i] = dailyEM[i].getExpMovingVariance();
                dailyAggregate[i] = dailyEM[i].getAggregate();
                dailyLatestPeriod[i] = dailyEM[i].getLatestPeriod();
            } else {
                dailyEMA[i] = 0;
                dailyVariance[i] = -1;
            }
        }

        for (int i = 0; i < intervalEM.length; i++) {
            if (intervalEM[i] != null) {
                intervalEMA[i] = intervalEM[i].getExpMovingAverage();
                intervalVariance[i] = intervalEM[i].getExpMovingVariance();
                intervalAggregate[i] = intervalEM[i].getAggregate();
                intervalLatestPeriod[i] = intervalEM[i].getLatestPeriod();
            } else {
                intervalEMA[i] = 0;
                intervalVariance[i] = -1;
            }
        }

        model.setMonthlyEMA(monthlyEMA);
        model.setMonthlyVariance(monthlyVariance);
        model.setMonthlyAggregate(monthlyAggregate);
        model.setMonthlyLatestPeriod(monthlyLatestPeriod);

        model.setDailyEMA(dailyEMA);
        model.setDailyVariance(dailyVariance);
        model.setDailyAggregate(dailyAggregate);
        model.setDailyLatestPeriod(dailyLatestPeriod);

        model.setIntervalEMA(intervalEMA);
        model.setIntervalVariance(intervalVariance);
        model.setIntervalAggregate(intervalAggregate);
        model.setIntervalLatestPeriod(intervalLatestPeriod);

        return model;
    }

    public static EMANonSeasonModel processNSTimestamps(final List<String> points, final String delimiter,
            final int aggregationInterval, final int noOfPoints, final int noOfStds, final String timestampPattern
           , final ZoneId zoneId, final int startTime, final int endTime, final DayOfWeek[] daysOfWeek,
            final boolean isBusinessHours, final int noOfTrainPoints) throws Exception {
        /*
        * points = list containing strings in the format [timestamp]<delim>[value]
        * delimiter = required for splitting each string
        * aggregationInterval = interval length in which the timestamps are captured (in minutes)
        * noOfPoints = represents number of days used for ema decay
        * noOfStds = has the same meaning as in the param used in EMA
        * timestampPattern = if null assumes epoch time in milliseconds, otherwise the pattern of the timestamps
        */

        if (points == null) {
            throw new Exception("DataList is null!!");
        }
        if (aggregationInterval <= 0) {
            throw new Exception("Aggregation Interval must be > 0");
        }

        boolean checkForRange = false;

        /**
         * In case of business Hours data:
         * end time can be 00 as 00 = 24, and if start time is equal to end time then, It will be wrong, because
         * you can not have business Hours in which start time is equal to end time
         *
         * In other case, where this is not data of business hours, like it is a data for gym membership:
         * So data should be from 9-12 AM, 2-8-PM, so hours like 10-14 are not allowed, this means that data
         * will be replaced by default values for the time when gym was closed.
         *
         * So either we provide both start and end time, or none.
         */
        Set<Integer> allowedHours = new HashSet<>();

        if (startTime >= 0 && (endTime >= 0 && startTime != endTime)) {
            checkForRange = true;
            
            if (startTime < endTime) {
                allowedHours.addAll(IntStream.range(startTime, endTime)
                    .boxed().collect(Collectors.toSet()));
            } else {
                allowedHours.addAll(IntStream.range(startTime, 24)
                    .boxed().collect(Collectors.toSet()));
                allowedHours.addAll(IntStream.range(0, endTime)
                    .boxed().collect(Collectors.toSet()));
            }
        }
        
        LocalDateTime date;
        long nextTimestamp = 0;
        long aggregationStep = aggregationInterval * 60000;

        int steps = 0;
        int period = 0;
        EMANonSeasonModel model = null;
        ExponentialMovingAverage expma = new ExponentialMovingAverage(noOfPoints, noOfStds,
                EMAParameters.Period.INTERVAL);

        long step = 0;
        if (checkForRange) {
            for (int i = 0; i < points.size(); i++) {
                String[] values = points.get(i).split(delimiter);

                date = EMAOutlierDetector.getDate(values[0], timestampPattern, zoneId);
                long currentTimestamp = date.atZone(zoneId).toEpochSecond() * 1000;

                boolean isDateInBusinessHours = EMAOutlierDetector.isDateInBusinessHours(date, allowedHours,
                    daysOfWeek, startTime, endTime);
                boolean isDateInRange = EMAOutlierDetector.isDateInRange(isDateInBusinessHours, isBusinessHours);

                // step stays 0 until the first in-range point creates the model, so points before
                // then fall through to the initializing branch.
                if (model != null) {
                    step = Math.floorDiv(currentTimestamp - model.getFirstTimestamp(), aggregationStep);
                }

                // we will not allow data which belongs to previous time interval, not even for suppression data
                if (step < steps) {
                    if (step != -1 && step == steps - 1 && isDateInRange) {
                        expma.updateNSEMA(Double.parseDouble(values[1]), (int) step % 100, true);
                    }
                } else {
                    /* initializing the model */
                    if (model == null && isDateInRange) {
                        model = new EMANonSeasonModel();
                        nextTimestamp = currentTimestamp + aggregationStep;
                        model.setFirstTimestamp(currentTimestamp);

                        LocalDateTime suppressUntilDate = date;

                        int gapHours = 0;
                        // The XOR compares the boolean (endTime > startTime) with
                        // !isBusinessHours, because relational operators bind tighter than ^. For
                        // business hours 9 to 17 it yields true, so gapHours = 24 - 8 = 16, the
                        // closed stretch from 17 to 9. For non-business data over the same hours
                        // it yields false, so gapHours = 8, the length of the excluded block.
                        if (endTime > startTime ^ !isBusinessHours) {
                            gapHours = 24 - Math.abs(startTime - endTime);
                        } else {
                            gapHours = Math.abs(startTime - endTime);
                        }

                        // Pushes suppressUntil forward by noOfTrainPoints in-range intervals after
                        // the first in-range point, so the warm-up period counts only intervals
                        // that feed the EMA. When a step lands outside the range, the date jumps
                        // by the gap and then moves a day at a time until it is back in range.
                        for (int iter = 1; iter <= noOfTrainPoints; iter++) {
                            suppressUntilDate = suppressUntilDate.plusMinutes(aggregationInterval);
                            boolean isTempDateinBusinessHours = EMAOutlierDetector.isDateInBusinessHours(
                                suppressUntilDate, allowedHours, daysOfWeek, startTime, endTime);

                            // skip the out-of-range gap when the date has left the range
                            if (EMAOutlierDetector.isDateInRange(isTempDateinBusinessHours, isBusinessHours)) {
                                // The date is still in range, so this step counts and no gap has
                                // to be skipped.
                                continue;
                            }
                            suppressUntilDate = suppressUntilDate.plusHours(gapHours);
                            // Needs at least one allowed day in daysOfWeek that matches the range.
                            // With an empty array and business-hours data, no date is ever in
                            // range and this loop does not end.
                            while (!EMAOutlierDetector.isDateInRange(EMAOutlierDetector.isDateInBusinessHours(
                                    suppressUntilDate, allowedHours, daysOfWeek, startTime, endTime),
                                    isBusinessHours)) {
                                // moving through other days until we find a date within range
                                suppressUntilDate = suppressUntilDate.plusDays(1);
                            }
                        }
                        // Points before this instant are scored but their SCORE is forced to 0.0
                        // in runNonSeasonalModel, so alerts stay quiet while the model warms up.
                        model.setSuppressUntil(suppressUntilDate.atZone(zoneId).toEpochSecond() * 1000);
                    }

                    if (model != null) {
                        /* loop for checking if there are any points with 0 in between */
                        while (nextTimestamp + aggregationStep <= currentTimestamp) {
                            LocalDateTime nextDate = LocalDateTime.ofInstant(
                                    Instant.ofEpochMilli(nextTimestamp), zoneId);
                            steps += 1;
                            period = steps % 100;
                            boolean isNextDateinBusinessHours = EMAOutlierDetector.isDateInBusinessHours(
                                nextDate, allowedHours, daysOfWeek, startTime, endTime);

                            // filling data for missing intervals
                            if (EMAOutlierDetector.isDateInRange(isNextDateinBusinessHours, isBusinessHours)) {
                                expma.updateNSEMA(0, period, false);
                            }
                            nextTimestamp += aggregationStep;
                        }
                        // consider two cases where either we are able to finish before current timestamp or not
                        period = steps % 100;
                        if (currentTimestamp < nextTimestamp) {
                            // current date is within range, as edge case may occur here as well
                            if (isDateInRange) {
                                expma.updateNSEMA(Double.parseDouble(values[1]), period, false);
                            }
                        } else {
                            steps += 1;
                            period = steps % 100;
                            // current date is within range, as this is likely case
                            if (isDateInRange) {
                                expma.updateNSEMA(Double.parseDouble(values[1]), period, false);
                            }
                            nextTimestamp += aggregationStep;
                        }
                    }
                }
            }
        } else {
            model = new EMANonSeasonModel();
            for (int i = 0; i < points.size(); i++) {
                String[] values = points.get(i).split(delimiter);

                date = EMAOutlierDetector.getDate(values[0], timestampPattern, zoneId);
                long currentTimestamp = date.atZone(zoneId).toEpochSecond() * 1000;

                if (i != 0) {
                    step = Math.floorDiv(currentTimestamp - model.getFirstTimestamp(), aggregationStep);
                }

                // we will not allow data which belongs to previous time interval, not even for suppression data
                if (step < steps) {
                    if (step != -1 && step == steps - 1) {
                        expma.updateNSEMA(Double.parseDouble(values[1]), (int) step % 100, true);
                    }
                } else {
                    /* initializing the model */
                    if (i == 0) {
                        nextTimestamp = currentTimestamp + aggregationStep;
                        model.setFirstTimestamp(currentTimestamp);
                    }
                    /* loop for checking if there are any points with 0 in between */
                    while (nextTimestamp < currentTimestamp) {
                        steps += 1;
                        period = steps % 100;

                        // filling data for missing intervals
                        expma.updateNSEMA(0, period, false);

                        nextTimestamp += aggregationStep;
                    }
                    // consider two cases where either we are able to finish before current timestamp or not
                    period = steps % 100;
                    if (currentTimestamp < nextTimestamp) {
                        // current date is within range, as edge case may occur here as well
                        expma.updateNSEMA(Double.parseDouble(values[1]), period, false);
                    } else {
                        steps += 1;
                        period = steps % 100;
                        // current date is within range, as this is likely case
                        expma.updateNSEMA(Double.parseDouble(values[1]), period, false);
                        nextTimestamp += aggregationStep;
                    }
                }
            }
        }
        if (model != null) {
            model.setEma(expma.getExpMovingAverage());
            model.setVariance(expma.getExpMovingVariance());
            model.setAggregate(expma.getAggregate());
            model.setLatestPeriod(period);
            model.setNextIntervalTimestamp(nextTimestamp);
            model.setPrevAggregate(expma.getPrevAggregate());
            return model;
        }
        // A null result means no point was in range. createNonSeasonalModel then stores an empty
        // collection.
        return null;
    }

    private static Map<Integer, Map<String, String>> processTimestamp(final LocalDateTime point,
            final double value, final int aggregationInterval,
            final int noOfPoints, final int noOfStds, EMAModel model) throws Exception {
        double[] monthlyEMA = model.getMonthlyEMA();
        double[] monthlyVariance = model.getMonthlyVariance();
        double[] monthlyAggregate = model.getMonthlyAggregate();
        int[] monthlyLatestPeriod = model.getMonthlyLatestPeriod();

        double[] dailyEMA = model.getDailyEMA();
        double[] dailyVariance = model.getDailyVariance();
        double[] dailyAggregate = model.getDailyAggregate();
        int[] dailyLatestPeriod = model.getDailyLatestPeriod();

        double[] intervalEMA = model.getIntervalEMA();
        double[] intervalVariance = model.getIntervalVariance();
        double[] intervalAggregate = model.getIntervalAggregate();
        int[] intervalLatestPeriod = model.getIntervalLatestPeriod();

        if (point == null) {
            throw new Exception("Data Point is null!!");
        }
        if (aggregationInterval <= 0) {
            throw new Exception("Aggregation Interval must be > 0");
        }

        int day = point.getDayOfMonth() - 1;
        int hour = point.getHour();
        int minute = point.getMinute();
        int month = point.getMonthValue() - 1;
        DayOfWeek dayOfWeek = point.getDayOfWeek();

        // Each call rebuilds the EMA object from the slot's stored state and then writes the
        // result back. Skipping the write-back would lose the update.
        ExponentialMovingAverage monthlyEM = new ExponentialMovingAverage(noOfPoints, noOfStds, monthlyEMA[month],
                monthlyVariance[month], EMAParameters.Period.MONTHLY, monthlyLatestPeriod[month],
                monthlyAggregate[month]);
        Map<String, String> monthlyAnomaly = monthlyEM.updateEMA(value, point.getYear());

        int dayIndex = (day / 7) * 7 + dayOfWeek.getValue() - 1;
        ExponentialMovingAverage dailyEM = new ExponentialMovingAverage(noOfPoints, noOfStds, dailyEMA[dayIndex],
                dailyVariance[dayIndex], EMAParameters.Period.DAILY, dailyLatestPeriod[dayIndex],
                dailyAggregate[dayIndex]);
        Map<String, String> dailyAnomaly = dailyEM.updateEMA(value, month + 1);

        int interval = ((hour * 60) + minute) / aggregationInterval;
        ExponentialMovingAverage intervalEM = new ExponentialMovingAverage(2 * noOfPoints, noOfStds,
                intervalEMA[interval], intervalVariance[interval], EMAParameters.Period.INTERVAL,
                    intervalLatestPeriod[interval], intervalAggregate[interval]);
        Map<String, String> intervalAnomaly = intervalEM.updateEMA(value, day + 1);

        monthlyEMA[month] = monthlyEM.getExpMovingAverage();
        monthlyVariance[month] = monthlyEM.getExpMovingVariance();
        monthlyAggregate[month] = monthlyEM.getAggregate();
        monthlyLatestPeriod[month] = monthlyEM.getLatestPeriod();

        dailyEMA[dayIndex] = dailyEM.getExpMovingAverage();
        dailyVariance[dayIndex] = dailyEM.getExpMovingVariance();
        dailyAggregate[dayIndex] = dailyEM.getAggregate();
        dailyLatestPeriod[dayIndex] = dailyEM.getLatestPeriod();

        intervalEMA[interval] = intervalEM.getExpMovingAverage();
        intervalVariance[interval] = intervalEM.getExpMovingVariance();
        intervalAggregate[interval] = intervalEM.getAggregate();
        intervalLatestPeriod[interval] = intervalEM.getLatestPeriod();

        Map<Integer, Map<String, String>> anomalies = null;
        // Returns null when no level reports anything. Callers that build lists put an empty map
        // in its place.
        if (monthlyAnomaly != null || dailyAnomaly != null || intervalAnomaly != null) {
            anomalies = new HashMap<>();
            // Map keys identify the granularity: 1 is interval, 2 is daily and 3 is monthly. Any
            // of the three values may be null when that level reported nothing.
            anomalies.put(1, intervalAnomaly);
            anomalies.put(2, dailyAnomaly);
            anomalies.put(3, monthlyAnomaly);
        }
        return anomalies;
    }

    /**
     * This function is used to create model on the basis of counts aggregated over different users
     * @param points multiple data points that are sent in input and are used to create the model
     * @param users list of users who are used in creating the model
     * @param delimiter represents the separator in data points
     * @param aggregationInterval represents the interval between points which when passed a new data point added
     * @param noOfPoints noOfPoints is numberof days used for ema decay
     * @param noOfStds number of standard deviations used for the threshold
     * @param timestampPattern time stamp pattern is sent as input
     * @param zoneId timezone is sent in input
     * @return returns EMAModel after processing the points
     * @throws Exception
     */
    public static EMAModel processTimestamps(final List<String> points, final List<String> users,
            final String delimiter, final int aggregationInterval, final int noOfPoints, final int noOfStds,
            final String timestampPattern, final ZoneId zoneId)
            throws Exception {
        /*
        * points = list containing strings in the format [timestamp]<delim>[value]
        * users = list containing userId to identify particular category
        * delimiter = required for splitting each string
        * aggregationInterval = interval length in which the timestamps are captured (in minutes)
        * noOfPoints = represents number of days used for ema decay
        * noOfStds = has the same meaning as in the param used in EMA
        * timestampPattern = if null assumes epoch time in milliseconds, otherwise the pattern of the timestamps
        */

        if (points == null) {
            throw new Exception("Data List is null!!");
        }
        if (users == null) {
            throw new Exception("User List is null!!");
        }
        if (points.size() != users.size()) {
            throw new Exception("User List is not equal in size to data list!!");
        }
        if (aggregationInterval <= 0) {
            throw new Exception("Aggregation Interval must be > 0");
        }
        if (1440 % aggregationInterval != 0) {
            throw new Exception("Aggregation Interval must be a proper divisor of 1440");
        }

        List<String> aggregatedPoints = new ArrayList<>();
        Map<String, Integer> userAggregatedCount = new HashMap<>();

        long lastTimestamp = 0;
        LocalDateTime firstDate = null;
        LocalDateTime date = null;
        String currentUser = null;
        int sum = 0;
        int avg = 0;
        int count = 0;

        for (int i = 0; i < points.size(); i++) {
            String[] values = points.get(i).split(delimiter);

            date = EMAOutlierDetector.getDate(values[0], timestampPattern, zoneId);

            // Counts are summed per user within one aggregation interval. When a point reaches the
            // next boundary, the mean count per user for the closed interval becomes one
            // aggregated point.
            if (i == 0 || !date.isBefore(firstDate)) {
                if (i != 0) {
                    sum = 0;
                    for (String user : userAggregatedCount.keySet()) {
                        sum += userAggregatedCount.get(user);
                    }
                    // Integer division truncates the mean. Users 7 and 8 give 15 / 2 = 7.
                    avg = sum / userAggregatedCount.size();

                    // The aggregated point is stamped one minute before the boundary so that it
                    // indexes the interval it summarizes, not the next one.
                    lastTimestamp = firstDate.minusMinutes(1).atZone(zoneId).toEpochSecond() * 1000;
                    aggregatedPoints.add(lastTimestamp + delimiter + avg);
                }
                firstDate = EMAOutlierDetector.getFirstDateOfNextInterval(date, aggregationInterval);
                userAggregatedCount.clear();
            }

            currentUser = users.get(i);
            count = Integer.parseInt(values[1]);
            if (userAggregatedCount.containsKey(currentUser)) {
                count += userAggregatedCount.get(currentUser);
            }

            userAggregatedCount.put(currentUser, count);
        }

        // aggregated points carry epoch millisecond timestamps
        EMAModel model = EMAOutlierDetector.processTimestamps(aggregatedPoints, delimiter, aggregationInterval,
            noOfPoints, noOfStds, null, zoneId);

        // Counts from the final, still-open interval are not turned into a point. They are kept on
        // the model so later runs and updates continue that interval.
        model.setUserAggregate(userAggregatedCount);
        return model;
    }

    private static Map<String, String> processTimestamp(EMAModel model,
            final LocalDateTime point, final double value,
            final int aggregationInterval, final int noOfPoints,
            final int noOfStds) throws Exception {
        double[] intervalEMA = model.getIntervalEMA();
        double[] intervalVariance = model.getIntervalVariance();
        double[] intervalAggregate = model.getIntervalAggregate();
        int[] intervalLatestPeriod = model.getIntervalLatestPeriod();

        if (point == null) {
            throw new Exception("Data Point is null!!");
        }
        if (aggregationInterval <= 0) {
            throw new Exception("Aggregation Interval must be > 0");
        }

        int day = point.getDayOfMonth() - 1;
        int hour = point.getHour();
        int minute = point.getMinute();

        int interval = ((hour * 60) + minute) / aggregationInterval;
        ExponentialMovingAverage intervalEM = new ExponentialMovingAverage(2 * noOfPoints, noOfStds,
                intervalEMA[interval], intervalVariance[interval], EMAParameters.Period.INTERVAL,
                    intervalLatestPeriod[interval], intervalAggregate[interval]);

        Map<String, String> intervalAnomaly = intervalEM.updateEMA(value, day + 1);
        intervalEMA[interval] = intervalEM.getExpMovingAverage();
        intervalVariance[interval] = intervalEM.getExpMovingVariance();
        intervalAggregate[interval] = intervalEM.getAggregate();
        intervalLatestPeriod[interval] = intervalEM.getLatestPeriod();

        return intervalAnomaly;
    }
    
    /**
     * This function provides threshold, variance and average of the ema of the model.
     * @param modelId model id to uniquely identify a model
     * @param modelDirectoryPath path of the directory in which model is saved
     * @param periodType period type whose values are returned
     * @param period period number on which we want threshold information
     * @param noOfStds std number used for calculating threshold
     * @return returns a map of threshold, variance and average of a specific model
     * @throws Exception
     */
    public Map<String, Double> getThreshold(final String modelId, final String modelDirectoryPath, 
            final EMAParameters.Period periodType, final int period, final int noOfStds) throws Exception {
        String modelTag = "EMAModel.ser";
        String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;
        
        RedisParameters redisParams = this.parameters.getRedisParams();
        
        boolean redisEnabled = redisParams.isEnableRedis();
        
        EMAModel model = getModel(redisEnabled, modelPath, modelId, modelTag, redisParams, true);
  
        double average = 0;
        double variance = 0;
        if (periodType == EMAParameters.Period.MONTHLY) {
            // period is used directly as an array index: 0 to 11 for monthly, 0 to 34 for daily,
            // and 0 to 1440 / interval - 1 for interval.
            average = model.getMonthlyEMA()[period];
            variance = model.getMonthlyVariance()[period];
        } else if (periodType == EMAParameters.Period.DAILY) {
            average = model.getDailyEMA()[period];
            variance = model.getDailyVariance()[period];
        } else {
            average = model.getIntervalEMA()[period];
            variance = model.getIntervalVariance()[period];
        }
        
        Map<String, Double> map = new HashMap<>();
        map.put("AVERAGE", average);
        map.put("VARIANCE", variance);
        // Threshold is the mean plus noOfStds standard deviations. Mean 4 and variance 9 with 2
        // stds gives 10. An unused slot has variance -1, which gives a NaN threshold.
        map.put("THRESHOLD", average + noOfStds * Math.sqrt(variance));
        
        return map;
    }
    
    /**
     * This function provides array of threshold, variance and average of the ema of the model.
     * @param modelId model id to uniquely identify a model
     * @param modelDirectoryPath path of the directory in which model is saved
     * @param periodType period type whose values are returned
     * @param noOfStds std number used for calculating threshold
     * @return returns a map of threshold, variance and average of a specific model
     * @throws Exception
     */
    public Map<String, double[]> getThresholds(final String modelId, final String modelDirectoryPath, 
            final EMAParameters.Period periodType, final int noOfStds) throws Exception {
        String modelTag = "EMAModel.ser";
        String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;
        
        RedisParameters redisParams = this.parameters.getRedisParams();
        
        boolean redisEnabled = redisParams.isEnableRedis();
        
        EMAModel model = getModel(redisEnabled, modelPath, modelId, modelTag, redisParams, true);
  
        double[] average;
        double[] variance;
        
        if (periodType == EMAParameters.Period.MONTHLY) {
            average = model.getMonthlyEMA();
            variance = model.getMonthlyVariance();
        } else if (periodType == EMAParameters.Period.DAILY) {
            average = model.getDailyEMA();
            variance = model.getDailyVariance();
        } else {
            average = model.getIntervalEMA();
            variance = model.getIntervalVariance();
        }
        
        Map<String, double[]> map = new HashMap<>();
        map.put("AVERAGE", average);
        map.put("VARIANCE", variance);
        
        double[] threshold = new double[average.length];
        for (int i = 0; i < threshold.length; i++) {
            threshold[i] = average[i] + noOfStds * Math.sqrt(variance[i]);
        }
        
        map.put("THRESHOLD", threshold);
        
        return map;
    }

    public static LocalDateTime getDate(final String point, final String timestampPattern, final ZoneId zoneId)
            throws Exception {
        if (point == null) {
            throw new Exception("Data point is null!!");
        }

        DateTimeFormatter formatter = null;
        if (timestampPattern != null) {
            formatter = DateTimeFormatter.ofPattern(timestampPattern);
        }
        LocalDateTime date = null;
        if (formatter != null) {
            date = LocalDateTime.parse(point, formatter);
        } else {  // epoch time in milliseconds
            // Without a pattern, the string is read as epoch milliseconds and converted into the
            // configured zone.
            date = LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(point)), zoneId);
        }
        return date;
    }
    
    private static EMAModel getModel(boolean redisEnabled, String modelPath, String modelId, String modelTag, RedisParameters redisParams, boolean redisUp) throws Exception {
        EMAModel model = null;
        boolean keyNotFound = false;
        if (redisEnabled && redisUp) {
            try {
                model = (EMAModel) RedisCache.getModel(modelId, modelTag,
                    redisParams.getRedisDatabase(),
                        redisParams.getRedisPassword());
                if (model == null) {
                    LOGGER.log(Level.SEVERE, "{0}#{1} key was not found in Redis.",
                        new Object[]{modelId, modelTag});
                    keyNotFound = true;
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while accessing {0}#{1} key from Redis.",
                        new Object[]{modelId, modelTag});
                keyNotFound = true;
            }
        }

        if (keyNotFound || !redisEnabled || !redisUp) {
            // The disk copy is the fallback whenever Redis is off, reported as down, missing the
            // key, or throws.
            model = (EMAModel) Utils.readObjectFromDisk(modelPath);
            keyNotFound = false;
        }
        return model;
    }
    
        private static EMANSCollectionModel getNSModel(boolean redisEnabled, String modelPath, String modelId, String modelTag, RedisParameters redisParams, boolean redisUp) throws Exception {
        EMANSCollectionModel model = null;
        boolean keyNotFound = false;
        if (redisEnabled && redisUp) {
            try {
                model = (EMANSCollectionModel) RedisCache.getModel(modelId, modelTag,
                    redisParams.getRedisDatabase(),
                        redisParams.getRedisPassword());
                if (model == null) {
                    LOGGER.log(Level.SEVERE, "{0}#{1} key was not found in Redis.",
                        new Object[]{modelId, modelTag});
                    keyNotFound = true;
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while accessing {0}#{1} key from Redis.",
                        new Object[]{modelId, modelTag});
                keyNotFound = true;
            }
        }

        if (keyNotFound || !redisEnabled || !redisUp) {
            model = (EMANSCollectionModel) Utils.readObjectFromDisk(modelPath);
            keyNotFound = false;
        }
        return model;
    }

    private static LocalDateTime getFirstDateOfNextInterval(final LocalDateTime date,
            final int aggregationInterval) throws Exception {
        int minute = date.getMinute();
        int hour = date.getHour();
        int second = date.getSecond();
        int nano = date.getNano();

        // Moves the date to the next aggregation boundary, and a date already on a boundary moves
        // a whole interval. With a 15-minute interval, 10:07:30 gives 15 - (607 % 15 = 7) = 8
        // minutes to 10:15:30, and the seconds are then dropped to give 10:15:00. 10:15 itself
        // gives 10:30.
        int minutesLeft = aggregationInterval - (((hour * 60) + minute) % aggregationInterval);
        return date.plusMinutes(minutesLeft).minusSeconds(second).minusNanos(nano);
    }


    private static boolean isDateInBusinessHours(final LocalDateTime date, final Set<Integer> allowedHours,
            final DayOfWeek[] daysOfWeek, final int startTime, final int endTime) {
        final int hour = date.getHour();
        // In a range that wraps past midnight, hours after midnight belong to the day the range
        // started on. With 22 to 2, 01:00 on a Saturday is checked against Friday. daysOfWeek must
        // not be null here, or Arrays.asList throws.
        return allowedHours.contains(hour) && Arrays.asList(daysOfWeek).contains(date
            .minusDays(endTime < startTime && hour < endTime ? 1 : 0)
                .getDayOfWeek());
    }

    private static boolean isDateInRange(final boolean isDateInBusinessHours, final boolean isBusinessHours) {
        // This is XNOR. A date counts as in range when its business-hours flag equals
        // isBusinessHours, so non-business data uses the hours outside allowedHours.
        return !(isDateInBusinessHours ^ isBusinessHours);
    }
}
