/*
 * Keeps an exponential moving average and variance of per-period sums, and flags sums above EMA
 * plus noOfStds standard deviations. Points add into a running aggregate while their period index
 * repeats; on a change, the finished sum is folded in with weight 2/(n+1). updateEMA folds each
 * finished period at once. updateNSEMA holds one finished period back in prevAggregate so that
 * late points can still join it. State persists across calls, and an index that comes back after a
 * change opens a fresh aggregate.
 */
package com.norvatia.ml.anomalydetection.ema;

import com.norvatia.ml.anomalydetection.ema.EMAParameters.Period;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExponentialMovingAverage {

	private double expMovingAverage = 0;
	// -1 marks an untrained variance; updateNSEMA uses -2 until a first full period is seen
	private double expMovingVariance = -1;
	private final double weight;
	private int n = 1;
	private Period period = Period.INTERVAL;
	/**
	 * updateEMA treats 0 as no period yet and adopts the first index it sees; updateNSEMA adopts
	 * the first index when this is -1.
	 */
	private int latestPeriod = 0;
	/**
	 * Used only by updateNSEMA: the finished period's sum, not yet folded into the EMA.
	 */
	private double prevAggregate = 0;
	private double aggregate = 0;
	private int noOfStds = 1;

	public ExponentialMovingAverage(int n) {
		this.n = n;
		this.weight = 2d / (n + 1);
	}

	public ExponentialMovingAverage(int n, int noOfStds, Period period) {
		this.n = n;
		this.weight = 2d / (n + 1);
		this.period = period;
		this.noOfStds = noOfStds;
	}

	public ExponentialMovingAverage(int n, int noOfStds, double data, Period period, int latestPeriod) {
		this.n = n;
		this.weight = 2d / (n + 1);
		this.noOfStds = noOfStds;
		this.expMovingAverage = data;
		this.period = period;
		this.aggregate = data;
		this.latestPeriod = latestPeriod;
	}

	public ExponentialMovingAverage(int n, int noOfStds, double expMovingAverage, double expMovingVariance, Period period,
			int latestPeriod, double aggregate) {
		this.n = n;
		this.weight = 2d / (n + 1);
		this.noOfStds = noOfStds;
		this.expMovingAverage = expMovingAverage;
		this.expMovingVariance = expMovingVariance;
		this.period = period;
		this.latestPeriod = latestPeriod;
		this.aggregate = aggregate;
	}

	public ExponentialMovingAverage(int n, int noOfStds, double expMovingAverage, double expMovingVariance, Period period,
				int latestPeriod, double aggregate, double prevAggregate) {
			this.n = n;
			this.weight = 2d / (n + 1);
			this.noOfStds = noOfStds;
			this.expMovingAverage = expMovingAverage;
			this.expMovingVariance = expMovingVariance;
			this.period = period;
			this.latestPeriod = latestPeriod;
			this.aggregate = aggregate;
			this.prevAggregate = prevAggregate;
		}

	public double getExpMovingAverage() {
		return expMovingAverage;
	}

	public double getWeight() {
		return weight;
	}

	public double getExpMovingVariance() {
		return expMovingVariance;
	}

	public Period getPeriod() {
		return period;
	}

	public void setPeriod(Period period) {
		this.period = period;
	}

	public int getLatestPeriod() {
		return this.latestPeriod;
	}

	public double getAggregate() {
		return this.aggregate;
	}

	public double getPrevAggregate() {
			return this.prevAggregate;
		}

	public int getN() {
		return this.n;
	}

	/**
	 * Seeding with data[0] and then folding data[0] again leaves the EMA unchanged. For {2,4,6}
	 * with n=2 (weight 2/3), the EMA goes 2, then 10/3, which is stored first, then 46/9, giving
	 * two results. Data shorter than n throws, and the call overwrites this instance's EMA and
	 * variance.
	 */
	public double[] getMovingAveragesOnTheFly(double[] data) {
		int length = data.length;

		double[] averages = new double[length - n + 1];

		expMovingAverage = data[0];
		for (int i = 0; i < n; i++) {
			updateEMA(data[i]);
		}
		averages[0] = expMovingAverage;

		for (int i = n; i < length; i++) {
			updateEMA(data[i]);

			averages[i - n + 1] = expMovingAverage;
		}

		return averages;
	}

	/**
	 * Sums runs of equal period index, one total per run, the last run included.
	 */
	public List<Double> aggregateData(double[] data, int[] periods) throws Exception {
		if (data.length != periods.length) {
			throw new Exception("Lengths of data and periods array are not equal!");
		}

		List<Double> aggregates = new ArrayList<Double>();

		// Example: data {1,2,3,4} with periods {5,5,6,6} gives [3.0, 7.0]; only adjacent equal
		// indices merge. Empty arrays throw at data[0].
		double sum = data[0];
		for (int i = 1; i < data.length; i++) {
			if (periods[i] == periods[i - 1]) {
				sum += data[i];
			} else {
				aggregates.add(sum);
				sum = data[i];
			}
		}
		aggregates.add(sum);
		return aggregates;
	}
	
	/**
	 * Folds every aggregate but the last, which stays open for the next call, and returns null
	 * when nothing crosses the band. Each sum is scored after it has been folded in. Keys are
	 * positions in the aggregated list, not in data. A latestPeriod of 0 means nothing is open, so
	 * nothing is folded first.
	 */
	public Map<Integer, Map<String, String>> updateEMA(double[] data, int[] periods) throws Exception {
		Map<Integer, Map<String, String>> anomalies = null;
		List<Double> aggregates = aggregateData(data, periods);

		// The batch either goes on with the period left open by the previous call, or starts a new
		// one, and then the open aggregate is folded into the EMA first, as updateEMA(double, int)
		// does on a period change.
		if (periods[0] == latestPeriod) {
			aggregates.set(0, aggregates.get(0) + this.aggregate);
		} else if (latestPeriod != 0) {
			updateEMA(this.aggregate);
		}

		for (int i = 0; i < aggregates.size() - 1; i++) {
			double dataPoint = aggregates.get(i);
			updateEMA(dataPoint);
			double threshold = expMovingAverage + noOfStds *Math.sqrt(expMovingVariance);

			if (dataPoint > threshold) {
				Map<String, String> anomaly = new HashMap<String, String>();
				anomaly.put("THRESHOLD", String.valueOf(threshold));
				anomaly.put("ACTUAL", String.valueOf(dataPoint));
				anomaly.put("PERIODTYPE", period.toString());
				if (anomalies == null) {
					anomalies = new HashMap<Integer, Map<String, String>>();
				}
				anomalies.put(i, anomaly);
			}
		}
		aggregate = aggregates.get(aggregates.size() - 1);
		latestPeriod = periods[periods.length - 1];
		return anomalies;
	}

	/**
	 * Non-seasonal update. With isPrev false, data joins the current period and is scored against
	 * what the EMA would be once the previous period is folded in; with isPrev true, data is
	 * added to the previous period and scored against the stored EMA.
	 */
	public Map<String, String> updateNSEMA(double data, int period, boolean isPrev) {
		Map<String, String> anomaly = new HashMap<String, String>();
		double tempExpMovingAverage = 0;
		double tempExpMovingVariance = -1;
		if (!isPrev) {
		
			// A -1 passed to a constructor makes the first call adopt its index.
			if (latestPeriod == -1) {
				latestPeriod = period;
			}
			if (latestPeriod == period) {				
				aggregate += data;
			} else {
				// The period before last is folded for good, the just-finished sum becomes
				// prevAggregate and stays open to late points, and data opens the new period, so
				// the stored EMA excludes both of the last two periods.
				updateNSEMA(prevAggregate);
				prevAggregate = aggregate;
				aggregate = data;
				latestPeriod = period;
			}
			
			

			// calculate previous day params
			if (expMovingVariance == -1) {
				// The branches replay updateNSEMA(double) on prevAggregate in temporaries and
				// leave stored state alone; while untrained, the -2 makes the threshold NaN and
				// blocks scoring.
				tempExpMovingVariance = -2;
			} else if (expMovingVariance == -2) {
				// One fold already done: the band shrinks to prevAggregate itself, so any larger
				// current sum scores.
				tempExpMovingAverage = prevAggregate;
				tempExpMovingVariance = 0;
			} else {
				tempExpMovingAverage = (weight * prevAggregate) + (1 - weight) * expMovingAverage;
				tempExpMovingVariance = (1 - weight) * (expMovingVariance + weight * (Math.pow(prevAggregate - tempExpMovingAverage, 2)));
			}	

			double threshold = tempExpMovingAverage + noOfStds *Math.sqrt(tempExpMovingVariance);
			if (tempExpMovingVariance != -2 && aggregate > threshold) {
				// Relative excess capped at 1: threshold 100 and aggregate 150 give 0.5; anything
				// up to 0.00999 is reported as 0.0.
				double score = Math.abs((threshold - aggregate)/threshold);
				if(score > 1) {
					score = 1;
				}
				if (score > 0.00999) {
					anomaly.put("SCORE", String.valueOf(score));
				} else {
					anomaly.put("SCORE", "0.0");
				}
			} else {
				anomaly.put("SCORE", "0.0");
			}
			anomaly.put("EXPECTED", String.valueOf(tempExpMovingAverage));
			anomaly.put("THRESHOLD", String.valueOf(threshold));
			anomaly.put("ACTUAL", String.valueOf(aggregate));
			anomaly.put("PERIODTYPE", this.period.toString());
					
		} else {
			// A late point joins the finished period and is scored against the stored EMA, which
			// does not include it; a variance of -1 or -2 makes the threshold NaN, so the score is
			// 0.0.
			prevAggregate += data;
			
			double threshold = expMovingAverage + noOfStds *Math.sqrt(expMovingVariance);			
			if (expMovingVariance != -2 && prevAggregate > threshold) {
				double score = Math.abs((threshold - prevAggregate)/threshold);
				if(score > 1) {
					score = 1;
				}				
				if (score > 0.00999) {
					anomaly.put("SCORE", String.valueOf(score));
				} else {
					anomaly.put("SCORE", "0.0");
				}
			} else {
				anomaly.put("SCORE", "0.0");
			}
			anomaly.put("EXPECTED", String.valueOf(expMovingAverage));
			anomaly.put("THRESHOLD", String.valueOf(threshold));
			anomaly.put("ACTUAL", String.valueOf(prevAggregate));
			anomaly.put("PERIODTYPE", this.period.toString());
		}

		// Every returned map carries all six keys, even when the score is 0.0.
		anomaly.put("ISCURR", String.valueOf(!isPrev));
		return anomaly;
	}

	/**
	 * Streaming form of the batch update; returns null unless the score exceeds 0.00999. value is
	 * the current period's running total including data; after a period change it is just data,
	 * scored against an EMA that now includes the period just closed.
	 */
	public Map<String, String> updateEMA(double data, int period) {
		double threshold;
		Map<String, String> anomaly = null;
		double value = data;
		if (latestPeriod == 0) {
			latestPeriod = period;
		}

		// Same period: add the point to the running aggregate; new period:
		// fold the finished aggregate into the EMA and start a new one
		if (period == latestPeriod) {
			value += aggregate;
			// While untrained, an EMA still equal to the open sum, as the five-argument
			// constructor seeds it, follows the first period's total.
			if (expMovingAverage == aggregate && expMovingVariance == -1) {
				expMovingAverage += data;
			}
			aggregate += data;
		} else {
			updateEMA(aggregate);
			aggregate = data;
			latestPeriod = period;
		}

		threshold = expMovingAverage + noOfStds *Math.sqrt(expMovingVariance);
		// Skipped while the variance is -1. With EMA 10, variance 4 and noOfStds 1, the threshold
		// is 12, and a value of 18 scores 0.5.
		if (expMovingVariance != -1 && value > threshold) {
			double score = Math.abs((threshold - value)/threshold);
			if (score > 1) {
				score = 1;
			}
			if (score > 0.00999) {
				anomaly = new HashMap<>();
				anomaly.put("THRESHOLD", String.valueOf(threshold));
				anomaly.put("ACTUAL", String.valueOf(value));
				anomaly.put("SCORE", String.valueOf(score));
				anomaly.put("PERIODTYPE", this.period.toString());
			}
		}
		return anomaly;
	}

	/**
	 * The variance step uses the already updated EMA. With weight 0.5, EMA 10, variance 0 and data
	 * 14, the EMA becomes 12 and the variance 0.5*(0+0.5*4)=1. A -1 variance is reset to 0 first.
	 */
	private void updateEMA(double data) {
		expMovingAverage = (weight * data) + (1 - weight) * expMovingAverage;
		if (expMovingVariance == -1) {
			expMovingVariance = 0;
		}
		expMovingVariance = (1 - weight) * (expMovingVariance + weight * (Math.pow(data - expMovingAverage, 2)));
	}

	/**
	 * The first fold only turns -1 into -2 and drops its value; the second sets the EMA to its
	 * value with zero variance; later folds use the usual update.
	 */
	private void updateNSEMA(double data) {
		if (expMovingVariance == -1) {
			expMovingVariance = -2;
		} else if (expMovingVariance == -2) {
			expMovingAverage = data;
			expMovingVariance = 0;
		} else {
			expMovingAverage = (weight * data) + (1 - weight) * expMovingAverage;
			expMovingVariance = (1 - weight) * (expMovingVariance + weight * (Math.pow(data - expMovingAverage, 2)));
		}
	}

}
