package com.norvatia.ml.anomalydetection.rpca;

import com.norvatia.ml.cache.redis.RedisParameters;

/**
 * Settings of the robust-PCA outlier detector. Each setter returns this so that calls can be
 * chained.
 */
public class RPCAParameters {

	// the Redis settings; null until set
	private RedisParameters redisParams;
	// how many points the model's data file and Redis list keep
	private int window;
	// compare the query with the last stored point
	private boolean checkLastValue;
	// merge a query into the last stored point when their fractional parts match
	private boolean incrementLastValue;
	// rows of the matrix that the series is folded into, column by column; 0 means one column
	private int nRows;
	// run the augmented Dickey-Fuller test to decide on differencing
	private boolean doADFT;
	// always difference the series
	private boolean forceDiff;
	// the smallest |sparse| value, in the data's units, at which a point is flagged
	private double threshold;
	// a flagged point deviating from its expected value by less than this fraction is dropped
	private double filterBelow;

	/**
	 * No setter checks its value. Unset numbers stay 0 and unset flags stay false.
	 */
	public RedisParameters getRedisParams() {
		return redisParams;
	}

	/**
	 * Only the reference is kept, so later changes to the RedisParameters object show through
	 * here.
	 */
	public RPCAParameters setRedisParams(RedisParameters redisParams) {
		this.redisParams = redisParams;
		return this;
	}

	public int getWindow() {
		return window;
	}

	public RPCAParameters setWindow(int window) {
		this.window = window;
		return this;
	}

	public boolean isCheckLastValue() {
		return checkLastValue;
	}

	public RPCAParameters setCheckLastValue(boolean checkLastValue) {
		this.checkLastValue = checkLastValue;
		return this;
	}

	public boolean isIncrementLastValue() {
		return incrementLastValue;
	}

	public RPCAParameters setIncrementLastValue(boolean incrementLastValue) {
		this.incrementLastValue = incrementLastValue;
		return this;
	}

	public int getnRows() {
		return nRows;
	}

	public RPCAParameters setnRows(int nRows) {
		this.nRows = nRows;
		return this;
	}

	public boolean isDoADFT() {
		return doADFT;
	}

	public RPCAParameters setDoADFT(boolean doADFT) {
		this.doADFT = doADFT;
		return this;
	}

	public boolean isForceDiff() {
		return forceDiff;
	}

	public RPCAParameters setForceDiff(boolean forceDiff) {
		this.forceDiff = forceDiff;
		return this;
	}

	public double getThreshold() {
		return threshold;
	}

	public RPCAParameters setThreshold(double threshold) {
		this.threshold = threshold;
		return this;
	}

	public double getFilterBelow() {
		return filterBelow;
	}

	public RPCAParameters setFilterBelow(double filterBelow) {
		this.filterBelow = filterBelow;
		return this;
	}
}
