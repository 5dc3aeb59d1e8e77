/*
 * Carries the Redis settings for word occurrence mapping. The constructor or setter stores them,
 * and the getter returns the same reference with no checks for null.
 */
package com.norvatia.ml.sequencemining.occurrencemapper;

import com.norvatia.ml.cache.redis.RedisParameters;

public class WordOccurrenceParameters {
    
    private RedisParameters redisParams = null;

    public WordOccurrenceParameters(RedisParameters redisParams) {
        this.redisParams = redisParams;
    }

    /**
     * @return the redisParams
     */
    public RedisParameters getRedisParams() {
        return redisParams;
    }

    /**
     * @param redisParams the redisParams to set
     */
    public void setRedisParams(RedisParameters redisParams) {
        this.redisParams = redisParams;
    }
    
}
