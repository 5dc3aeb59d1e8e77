/*
 * Fluent settings bundle for the EMA detectors: window size, aggregation interval, timestamp
 * pattern, time zone, optional Redis settings, band width in standard deviations and a training
 * count. Setters return this for chaining, except setNoTrainPoints, which returns void and so ends
 * a chain.
 */
package com.norvatia.ml.anomalydetection.ema;

import com.norvatia.ml.cache.redis.RedisParameters;

import java.time.ZoneId;

public class EMAParameters {
	
	/**
	 * Granularity a detector aggregates over; ExponentialMovingAverage writes the name into each
	 * anomaly map under PERIODTYPE.
	 */
	public enum Period {INTERVAL, DAILY, MONTHLY};
	
	private int noOfPoints;
	private int aggregationInterval;
	private String timestampPattern;
	private ZoneId zoneId;
	private RedisParameters redisParams = null;
	private int noOfStds = 1;
	private int noTrainPoints = 24;
	
	public int getNoOfPoints() {
		return noOfPoints;
	}
	
	/**
	 * Rejects values below 2 by throwing a checked Exception before assignment, so the old value
	 * stays.
	 */
	public EMAParameters setNoOfPoints(int noOfPoints) throws Exception {
		if(noOfPoints < 2) {			
			throw new Exception("noOfPoints should be greater than 1!");
		}
		this.noOfPoints = noOfPoints;
		return this;
	}
	
	public int getAggregationInterval() {
		return aggregationInterval;
	}
	
	public EMAParameters setAggregationInterval(int aggregationInterval) throws Exception {
		this.aggregationInterval = aggregationInterval;
		return this;
	}
	
	public String getTimestampPattern() {
		return timestampPattern;
	}
	
	public EMAParameters setTimestampPattern(String timestampPattern) {
		this.timestampPattern = timestampPattern;
		return this;
	}
	
	public ZoneId getZoneId() {
		return zoneId;
	}

	public EMAParameters setZoneId(ZoneId zoneId) {
		this.zoneId = zoneId;
		return this;
	}

	public RedisParameters getRedisParams() {
		return redisParams;
	}

	public EMAParameters setRedisParams(RedisParameters redisParams) {
		this.redisParams = redisParams;
		return this;
	}
	
	public int getNoOfStds() {
		return noOfStds;
	}
	
	/**
	 * Values below 1 throw before assignment, so the previous setting, 1 by default, stays.
	 */
	public EMAParameters setNoOfStds(int noOfStds) throws Exception {
		if(noOfStds < 1) {			
			throw new Exception("noOfStds should be greater than 0!");
		}
		this.noOfStds = noOfStds;
		return this;
	}

	public int getNoTrainPoints() {
		return noTrainPoints;
	}

	public void setNoTrainPoints(int noTrainPoints) {
		this.noTrainPoints = noTrainPoints;
	}
}
