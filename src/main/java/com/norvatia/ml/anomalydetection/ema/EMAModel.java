/*
 * Serializable snapshot of moving-average state at three granularities: monthly, daily and
 * interval. Each granularity has four arrays, holding EMA, variance, open aggregate and latest
 * period index, which are four of the values the seven-argument ExponentialMovingAverage
 * constructor takes. A last timestamp and a map from string keys to integers are stored alongside
 * them. The class holds no logic, so whatever saves or restores state fills and reads the arrays.
 */
package com.norvatia.ml.anomalydetection.ema;

import java.io.Serializable;
import java.util.Map;

public class EMAModel implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private double monthlyEMA[];
	private double monthlyVariance[];
	private double monthlyAggregate[];
	/**
	 * Period indices are ints, as in ExponentialMovingAverage, where a latest period of 0 means
	 * none has been seen yet.
	 */
	private int monthlyLatestPeriod[];
	
	private double dailyEMA[];
	private double dailyVariance[];
	private double dailyAggregate[];
	private int dailyLatestPeriod[];
	
	private double intervalEMA[];
	private double intervalVariance[];
	private double intervalAggregate[];
	private int intervalLatestPeriod[];
	
	private long lastTimestamp;
	/**
	 * Null until set, and serialization writes whatever map was passed in, so that map and its
	 * contents must themselves be serializable.
	 */
	private Map<String, Integer> userAggregate;
	
	/**
	 * Returns the stored array itself, not a copy, so writing into it changes this model; it is
	 * null until the setter runs.
	 */
	public double[] getMonthlyEMA() {
		return monthlyEMA;
	}
	public void setMonthlyEMA(double[] monthlyEMA) {
		this.monthlyEMA = monthlyEMA;
	}
	public double[] getMonthlyVariance() {
		return monthlyVariance;
	}
	public void setMonthlyVariance(double[] monthlyVariance) {
		this.monthlyVariance = monthlyVariance;
	}
	public double[] getMonthlyAggregate() {
		return monthlyAggregate;
	}
	public void setMonthlyAggregate(double[] monthlyAggregate) {
		this.monthlyAggregate = monthlyAggregate;
	}
	public int[] getMonthlyLatestPeriod() {
		return monthlyLatestPeriod;
	}
	public void setMonthlyLatestPeriod(int[] monthlyLatestPeriod) {
		this.monthlyLatestPeriod = monthlyLatestPeriod;
	}
	public double[] getDailyEMA() {
		return dailyEMA;
	}
	public void setDailyEMA(double[] dailyEMA) {
		this.dailyEMA = dailyEMA;
	}
	public double[] getDailyVariance() {
		return dailyVariance;
	}
	public void setDailyVariance(double[] dailyVariance) {
		this.dailyVariance = dailyVariance;
	}
	public double[] getDailyAggregate() {
		return dailyAggregate;
	}
	public void setDailyAggregate(double[] dailyAggregate) {
		this.dailyAggregate = dailyAggregate;
	}
	public int[] getDailyLatestPeriod() {
		return dailyLatestPeriod;
	}
	public void setDailyLatestPeriod(int[] dailyLatestPeriod) {
		this.dailyLatestPeriod = dailyLatestPeriod;
	}
	public double[] getIntervalEMA() {
		return intervalEMA;
	}
	public void setIntervalEMA(double[] intervalEMA) {
		this.intervalEMA = intervalEMA;
	}
	public double[] getIntervalVariance() {
		return intervalVariance;
	}
	public void setIntervalVariance(double[] intervalVariance) {
		this.intervalVariance = intervalVariance;
	}
	public double[] getIntervalAggregate() {
		return intervalAggregate;
	}
	public void setIntervalAggregate(double[] intervalAggregate) {
		this.intervalAggregate = intervalAggregate;
	}
	public int[] getIntervalLatestPeriod() {
		return intervalLatestPeriod;
	}
	public void setIntervalLatestPeriod(int[] intervalLatestPeriod) {
		this.intervalLatestPeriod = intervalLatestPeriod;
	}
	public long getLastTimestamp() {
		return lastTimestamp;
	}
	public void setLastTimestamp(long lastTimestamp) {
		this.lastTimestamp = lastTimestamp;
	}
	public Map<String, Integer> getUserAggregate() {
		return userAggregate;
	}
	public void setUserAggregate(Map<String, Integer> userAggregate) {
		this.userAggregate = userAggregate;
	}
}
