package com.norvatia.ml.anomalydetection.rpca;

import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

/**
 * Augmented Dickey-Fuller unit-root test of a series, and its first differences. When the unit
 * root is not rejected the series needs differencing.
 */
public class AugmentedDickeyFuller {

	// 5% critical value of the test statistic for a regression with a constant and no trend
	private static final double CRITICAL_VALUE = -2.86;

	private final double[] ts;
	private double[] zeroPaddedDiff;
	private boolean needsDiff = false;

	public AugmentedDickeyFuller(double[] ts) {
		this.ts = ts;
	}

	/**
	 * Index i of the differences holds ts[i] - ts[i-1]; index 0 holds 0, so they keep the length
	 * of the series.
	 */
	public void computeDiff() {
		zeroPaddedDiff = new double[ts.length];
		for (int i = 1; i < ts.length; i++) {
			zeroPaddedDiff[i] = ts[i] - ts[i - 1];
		}
	}

	/**
	 * Regresses the differenced series on the lagged level, a constant and lagged differences
	 * (lag the cube root of the length), and compares the t statistic of the level with the
	 * critical value. When the unit root is not rejected, needsDiff is set and the differences are
	 * computed.
	 */
	public void AugmentedDickeyFullerTest() {
		// The lag is the floor of the cube root of n - 1. For example, 101 points give cbrt(100) =
		// 4.64, so the lag is 4 and there are 96 observations.
		int lag = (int) Math.cbrt(ts.length - 1);
		// newSampleData throws unless there are at least lag + 2 observations (the regressors plus
		// the constant), so very short series fail here.
		int observations = ts.length - lag - 1;
		double[] y = new double[observations];
		double[][] x = new double[observations][lag + 1];

		// Row t reaches back to ts[t - lag - 1], so the first usable t is lag + 1.
		for (int t = lag + 1; t < ts.length; t++) {
			int row = t - lag - 1;
			y[row] = ts[t] - ts[t - 1];
			x[row][0] = ts[t - 1];
			for (int i = 1; i <= lag; i++) {
				x[row][i] = ts[t - i] - ts[t - i - 1];
			}
		}

		OLSMultipleLinearRegression regression = new OLSMultipleLinearRegression();
		regression.newSampleData(y, x);
		// index 0 is the constant, index 1 the lagged level
		double statistic = regression.estimateRegressionParameters()[1]
				/ regression.estimateRegressionParametersStandardErrors()[1];

		// A statistic above the critical value (less negative) does not reject the unit root.
		if (statistic > CRITICAL_VALUE) {
			needsDiff = true;
			computeDiff();
		}
	}

	public double[] getZeroPaddedDiff() {
		return zeroPaddedDiff;
	}

	public boolean isNeedsDiff() {
		return needsDiff;
	}
}
