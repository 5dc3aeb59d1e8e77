package com.norvatia.ml.clustering.constream;

import com.norvatia.ml.cache.redis.RedisParameters;
import com.norvatia.ml.utils.MLException;

import java.util.ArrayList;
import java.util.List;

/**
 * Parameters and their default values for Constream clustering.
 *
 */
public class ConstreamParameters {

    /**
     * Similarity threshold for determining clusters in pre-clustering phase.
     */
    private double similarityThreshold = 0.;
    /**
     * Decaying factor for assigning weight to points/clusters.
     */
    private double lambda = 0.001;
    /**
     * Maximum number of clusters.
     */
    private int maxClusters = 1000;
    /**
     * Priority of different fields in the data.
     */
    private int[] priorities;
    /**
     * List of field indices which user wants to exclude from clustering.
     */
    private List<Integer> excludeFields = new ArrayList<>();
    /**
     * Parameter belonging to Redis Caching.
     */
    private RedisParameters redisParams = new RedisParameters(false);
    

    /**
     * Getter for similarity threshold.
     *
     * @return similarity threshold.
     */
    public double getSimilarityThreshold() {
        return similarityThreshold;
    }

    /**
     * Setter for similarity threshold.
     *
     * @param similarityThreshold similarity threshold.
     * @return object of parameters.
     * @throws MLException if threshold is less than 0 or greater than or equal
     * to 1.
     */
    public ConstreamParameters setSimilarityThreshold(double similarityThreshold) throws MLException {
        // Allowed range is [0, 1); 1 itself is rejected.
        if (similarityThreshold < 0 || similarityThreshold >= 1) {
            throw new MLException("Similarity threshold must be between 0 and 1!");
        } else {
            this.similarityThreshold = similarityThreshold;
            return this;
        }
    }

    /**
     * Getter for decaying factor.
     *
     * @return decaying factor.
     */
    public double getLambda() {
        return lambda;
    }

    /**
     * Setter for lambda value.
     *
     * @param lambda decaying factor.
     * @return object of parameters.
     * @throws MLException decaying factor is less than or equal to 0 or greater
     * than or equal to 1.
     */
    public ConstreamParameters setLambda(double lambda) throws MLException {
        // Allowed range is the open interval (0, 1); both 0 and 1 are rejected.
        if (lambda <= 0 || lambda >= 1) {
            throw new MLException("lambda must be between 0 and 1!");
        } else {
            this.lambda = lambda;
            return this;
        }

    }

    /**
     * Getter for maximum number of allowed clusters.
     *
     * @return Max Clusters.
     */
    public int getMaxClusters() {
        return maxClusters;
    }

    /**
     * Setter for maximum number of clusters allowed.
     *
     * @param maxClusters max clusters.
     * @return object of parameters.
     */
    public ConstreamParameters setMaxClusters(int maxClusters) {
        // No range check is done, so zero or negative values reach the model unchanged.
        this.maxClusters = maxClusters;
        return this;
    }

    /**
     * Getter-method for priority of all fields in the data.
     *
     * @return order of priority of various fields.
     */
    public int[] getPriorities() {
        return priorities;
    }

    /**
     * Setter-method for defining priority of various fields.
     *
     * @param priorities Priorities of all fields.
     * @return object of parameters.
     */
    public ConstreamParameters setPriorities(int[] priorities) {
        // The array is stored as given, so later changes to it by the caller also change these
        // parameters.
        this.priorities = priorities;
        return this;
    }

    /**
     * Getter for list of the field-ids which are to be excluded from input
     * data.
     *
     * @return excluded fields.
     */
    public List<Integer> getExcludeFields() {
        return excludeFields;
    }

    /**
     * Setter-method for list of field-ids which are to be excluded.
     *
     * @param excludeFields List of excluded Field Ids.
     * @return object of parameters.
     */
    public ConstreamParameters setExcludeFields(List<Integer> excludeFields) {
        // Null is ignored so that the field keeps its non-null empty-list default.
        if (excludeFields != null) {
            this.excludeFields = excludeFields;
        }
        return this;
    }

    /**
     * Getter for redis parameters.
     *
     * @return redis parameters.
     */
    public RedisParameters getRedisParams() {
        return redisParams;
    }

    /**
     * Setter for redis parameters.
     *
     * @param redisParams parameters for intialising in redis.
     * @return object of parameters.
     */
    public ConstreamParameters setRedisParams(RedisParameters redisParams) {
        // Null is accepted, but the clusterer reads isEnableRedis() from this value, so a null
        // here makes those calls fail.
        this.redisParams = redisParams;
        return this;
    }
}
