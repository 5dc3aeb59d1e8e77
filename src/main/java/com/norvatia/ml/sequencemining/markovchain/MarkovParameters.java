/*
 * Holds the settings for a Markov chain run: a threshold mode, a field count, a negative manual
 * threshold and Redis settings. The setters return the same object so calls can be chained, and
 * two of them reject bad values by throwing. Order matters: setManualThreshold succeeds only while
 * the threshold type is MANUAL, so the type must be set first.
 */
package com.norvatia.ml.sequencemining.markovchain;

import com.norvatia.ml.cache.redis.RedisParameters;

public class MarkovParameters {

    public enum QueryResultType {
        DEFAULT, LN_SEQUENCE_PROBABILITY, NEXT_POSSIBLE_SEQUENCE, MOST_PROBABLE_CHAIN, EXPLAINER
    }
    
    public enum ThresholdType {
        MANUAL, AUTO_HIGH, AUTO_LOW
    };

    /**
     * Stays 0 unless setNoOfFields is called, and that setter rejects anything at or below zero.
     */
    private int noOfFields = 0;
    /**
     * The default of -3.5 is used unless replaced, and only values strictly below zero are
     * accepted.
     */
    private double manualThreshold = -3.5d;
    private ThresholdType thresholdType = ThresholdType.MANUAL;
    private RedisParameters redisParams = null;
    

    public MarkovParameters(RedisParameters redisParams) {
        this.redisParams = redisParams;
    }

    public MarkovParameters(ThresholdType thresholdType, int noOfFields, double manualThreshold, RedisParameters redisParams) throws Exception {
        // The type is assigned before the setters because setManualThreshold checks it. With
        // AUTO_HIGH neither setter runs, so noOfFields stays 0 and the threshold stays -3.5.
        this.thresholdType = thresholdType;
        if (thresholdType == ThresholdType.AUTO_LOW) {
            setNoOfFields(noOfFields);
        } else if (thresholdType == ThresholdType.MANUAL) {
            setManualThreshold(manualThreshold);
        }
        //Setting Redis Parameters
        this.redisParams = redisParams;
    }

    /**
     * @return the noOfFields
     */
    public int getNoOfFields() {
        return noOfFields;
    }

    /**
     * @param noOfFields the noOfFields to set
     * @return
     * @throws java.lang.Exception
     */
    public MarkovParameters setNoOfFields(int noOfFields) throws Exception {
        // For example, 0 or -2 throws, while 1 is stored.
        if (noOfFields <= 0) {
            throw new Exception("No of fields cannot be less than or equal to zero!");
        }
        this.noOfFields = noOfFields;
        return this;
    }

    /**
     * @return the manualThreshold
     */
    public double getManualThreshold() {
        return manualThreshold;
    }

    /**
     * @param manualThreshold the manualThreshold to set
     * @return
     * @throws java.lang.Exception
     */
    public MarkovParameters setManualThreshold(double manualThreshold) throws Exception {
        // For example, 0.0 throws, while -0.5 is stored if the type is MANUAL.
        if (manualThreshold >= 0) {
            throw new Exception("Threshold for Markov Chain cannot be greater than or equal to zero!");
        }
        // After a switch to AUTO_HIGH or AUTO_LOW this always throws, so switch back to MANUAL
        // before calling it.
        if (thresholdType != ThresholdType.MANUAL) {
            throw new Exception("Manual threshold cannot be set when the Threshold type is AUTO!");
        }
        this.manualThreshold = manualThreshold;
        return this;
    }

    /**
     * @return the thresholdType
     */
    public ThresholdType getThresholdType() {
        return thresholdType;
    }

    /**
     * @param thresholdType the thresholdType to set
     * @return 
     */
    public MarkovParameters setThresholdType(ThresholdType thresholdType) {
        // There is no validation here, and the stored field count and manual threshold are left as
        // they were.
        this.thresholdType = thresholdType;
        return this;
    }

    /**
     * @return the redisParams
     */
    public RedisParameters getRedisParams() {
        return redisParams;
    }

    /**
     * @param redisParams the redisParams to set
     * @return 
     */
    public MarkovParameters setRedisParams(RedisParameters redisParams) {
        this.redisParams = redisParams;
        return this;
    }

}
