/*
 * Serializable state of one non-seasonal stream: EMA, variance, and the open and previous-period
 * aggregates, matching the state that ExponentialMovingAverage.updateNSEMA works on, plus
 * timestamps for the stream. The fields carry no logic, and each defaults to zero.
 */
package com.norvatia.ml.anomalydetection.ema;

import java.io.Serializable;

public class EMANonSeasonModel implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	private double ema;
	/**
	 * Copied as given, so the -1 and -2 training markers used by ExponentialMovingAverage survive
	 * a save and restore.
	 */
	private double variance;
	private double aggregate;
	/**
	 * Held as a double, although ExponentialMovingAverage keeps an int, so restoring it there
	 * needs a cast.
	 */
	private double latestPeriod;
	private double prevAggregate;
	private long firstTimestamp;
	private long nextIntervalTimestamp;
	private long suppressUntil;
	
	public double getEma() {
		return ema;
	}
	public void setEma(double ema) {
		this.ema = ema;
	}
	public double getVariance() {
		return variance;
	}
	public void setVariance(double variance) {
		this.variance = variance;
	}
	public double getAggregate() {
		return aggregate;
	}
	public void setAggregate(double aggregate) {
		this.aggregate = aggregate;
	}
	public double getLatestPeriod() {
		return latestPeriod;
	}
	public void setLatestPeriod(double latestPeriod) {
		this.latestPeriod = latestPeriod;
	}
	public long getFirstTimestamp() {
		return firstTimestamp;
	}
	public void setFirstTimestamp(long firstTimestamp) {
		this.firstTimestamp = firstTimestamp;
	}
	public long getNextIntervalTimestamp() {
		return nextIntervalTimestamp;
	}
	public void setNextIntervalTimestamp(long nextIntervalTimestamp) {
		this.nextIntervalTimestamp = nextIntervalTimestamp;
	}
	
	public double getPrevAggregate() {
		return prevAggregate;
	}
	public void setPrevAggregate(double prevAggregate) {
		this.prevAggregate = prevAggregate;
	}
	public long getSuppressUntil() {
		return suppressUntil;
	}
	public void setSuppressUntil(long suppressUntil) {
		this.suppressUntil = suppressUntil;
	}
}
