/*
 * Carries the result of placing a record in a cluster: the cluster id, a similarity score, the
 * per-field values the cluster has seen, its record count and the overall record count at that
 * moment. Values are set once in the constructor and read through getters.
 */
package com.norvatia.ml.clustering.constream;

import java.util.Map;
import java.util.Set;

public class ClusterDetails {
	private long clusterId;
	private double similarity;
	/**
	 * Keyed by field index; each set holds the distinct values the cluster has stored for that
	 * field.
	 */
	private Map<Integer, Set<String>> clusterTemplate;
	private long noOfRecords;
	private long totalRecords;
	
	public ClusterDetails(long clusterId, double similarity, Map<Integer, Set<String>> clusterTemplate, long noOfRecords, long totalRecords) {
		this.clusterId = clusterId;
		this.similarity = similarity;
		this.clusterTemplate = clusterTemplate;
		this.noOfRecords = noOfRecords;
		this.totalRecords = totalRecords;
	}
	
	public long getClusterId() {
		return clusterId;
	}
	public double getSimilarity() {
		return similarity;
	}
	public Map<Integer, Set<String>> getClusterTemplate() {
		return clusterTemplate;
	}
	public long getNoOfRecords() {
		return noOfRecords;
	}
	public long getTotalRecords() {
		return totalRecords;
	}
}
