/*
 * Summarises one cluster of categorical records with time-decayed weights. For each included field
 * index it keeps a map from value to weight, and it also keeps the total weight wT, the point
 * count n and the last update timestamp l. A record's weight is 2^(-lambda*timestamp). addPoint
 * first decays every stored weight by 2^(-lambda*elapsed) since l, then adds the new record.
 * getSimilarity scores a record against these weights, and isDead reports when the cluster has
 * faded enough to be dropped.
 */
package com.norvatia.ml.clustering.constream;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClusterDroplet implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Maps field index to (value to decayed weight). Fields listed in excludeFields never get an
	 * entry.
	 */
	private Map<Integer, Map<String, Double>> dFOne = new HashMap<Integer, Map<String, Double>>();
	private long n;
	private double wT;
	private long l;
	
	public ClusterDroplet(String[] values, List<Integer> excludeFields, long timestamp, double lambda) {
		// Example: lambda 0.001 and timestamp 1000 give an exponent of -1, so the first weight is
		// 2^-1 = 0.5.
		double exp = -1 * lambda * timestamp;
		wT = Math.pow(2, exp);
		for (int i = 0; i < values.length; i++) {
			if (!excludeFields.contains(i)) {
				Map<String, Double> weightedCount = new HashMap<String, Double>();
				weightedCount.put(values[i], wT);
				dFOne.put(i, weightedCount);
			}
		}
		
		n = 1;
		l = timestamp;
	}
	
	public Map<Integer, Map<String, Double>> getdFOne() {
		return dFOne;
	}

	public void setdFOne(Map<Integer, Map<String, Double>> dfOne) {
		this.dFOne = dfOne;
	}

	public long getN() {
		return n;
	}

	public double getwT() {
		return wT;
	}

	public long getL() {
		return l;
	}
	
	private void add(String[] values, List<Integer> excludeFields, long timestamp, double lambda) {
		double exp = -1 * lambda * timestamp;
		double weight = Math.pow(2, exp);
		for (int i = 0; i < values.length; i++) {
			if (!excludeFields.contains(i)) {
				Map<String, Double> weightedCount = dFOne.get(i);
				if (weightedCount == null) {
					Map<String, Double> count = new HashMap<String, Double>();
					count.put(values[i], wT);
					dFOne.put(i, count);
				} else {
					if (weightedCount.containsKey(values[i])) {
						double count = weightedCount.get(values[i]);
						weightedCount.put(values[i], count + weight);
					} else {
						weightedCount.put(values[i], weight);
					}
				}
			}
		}

		wT += weight;
		n++;
		l = timestamp;
	}
	
	private void decay(long timestamp, double lambda) {
		// Decays by the time elapsed since the last update l. Running this before add, as addPoint
		// does, puts all old weights on the same time base as the new weight.
		double exp = -1 * lambda * (timestamp - l);
		double decayFactor = Math.pow(2, exp);
		double count = 0;
		
		wT *= decayFactor;
		
		for(Map<String, Double> weightedCount : dFOne.values()) {
			for(String key : weightedCount.keySet()) {
				count = weightedCount.get(key);
				count = count * decayFactor;
				weightedCount.put(key, count);
			}
		}
	}

	public void addPoint(String[] values, List<Integer> excludeFields, long timestamp, double lambda) {
		decay(timestamp, lambda);
		add(values, excludeFields, timestamp, lambda);
	}
	
	/**
	 * Sums priority times stored weight for each included field whose value the cluster holds,
	 * divides by wT, then divides by the sum of the included priorities. Example: priorities 2 and
	 * 1, only the first field matches with weight 0.5, and wT is 0.5, giving (2*0.5/0.5)/3 = 0.67.
	 */
	public double getSimilarity(String[] values, List<Integer> excludeFields, int[] priorities,long timestamp, double lambda) {
		double similarity = 0;
		int priority = 0;
		for (int i = 0; i < values.length; i++) {
			if (!excludeFields.contains(i)) {
				Map<String, Double> weightedCount = dFOne.get(i);
				if (weightedCount != null && weightedCount.containsKey(values[i]))
					similarity += priorities[i] * weightedCount.get(values[i]);

				priority += priorities[i];
			}
		}
		similarity = similarity / wT;
		return similarity / priority;
	}
	
	/**
	 * Scales the point count n by the decay since the last update. The cluster is dead once this
	 * falls to 0.5 or below. Example: lambda 0.001, n = 1 and 1000 steps idle give exactly 0.5, so
	 * it is dead.
	 */
	public boolean isDead(long currentTimestamp, double lambda) {
		double exp = -1 * lambda * (currentTimestamp - l);
		double decayFactor = Math.pow(2, exp);
		double inactivity = decayFactor * n;
		
		if(inactivity <= 0.5) {
			return true;
		}
		return false;		
	}
}
