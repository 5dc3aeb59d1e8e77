/*
 * Clusters streams of categorical records, each an array of field values, into time-decayed
 * ClusterDroplet summaries held in clusterMap2 under long ids. The record counter noOfRecords acts
 * as the clock: each record advances it, and its value is passed as the timestamp to droplet
 * updates. cluster puts a record into the most similar existing cluster if the score reaches the
 * threshold. Otherwise it starts a new cluster and evicts the least recently updated one at the
 * limit, and the list forms then drop decayed clusters. addToStaticClusters places records into
 * caller-chosen ids instead, and removeFields deletes field positions and renumbers the rest in
 * every cluster.
 */
package com.norvatia.ml.clustering.constream;

import com.norvatia.ml.utils.MLException;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class Constream implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Int-keyed cluster store. It is read by convertModelToNewVersion, which copies it into
	 * clusterMap2 and then sets it to null.
	 */
	private Map<Integer, ClusterDroplet> clusterMap = null;
	/**
	 * Current cluster store. Keys come from maxId2 for clusters created by cluster, or from the
	 * caller for static clusters.
	 */
	private Map<Long, ClusterDroplet> clusterMap2 = new HashMap<Long, ClusterDroplet>();
	private int maxClusters = 1000;
	private double similarityThreshold = 0;
	private double lambda = 0.001;
	private int[] priorities;
	private List<Integer> excludeFields = new ArrayList<Integer>();
	private int maxId = 0;
	/**
	 * Last id given to a new cluster. It is incremented before use, so starting from 0 the first
	 * new id is 1.
	 */
	private long maxId2 = 0;
	private long noOfRecords = 0;
	
	/**
	 * Requires a threshold in (0,1], a lambda in (0,1) and at least 20 clusters. A null
	 * excludeFields keeps the empty default list. priorities is stored as given and indexed by
	 * field position, so it must cover every field of a record.
	 */
	public Constream(double similarityThreshold, double lambda, int maxClusters, int[] priorities, List<Integer> excludeFields) throws MLException {
		if(similarityThreshold <= 0 || similarityThreshold > 1) {
			throw new MLException("Similarity Threshold must be between 0 and 1!");
		}
		if(lambda <= 0 || lambda >= 1) {
			throw new MLException("lambda must be between 0 and 1!");
		}
		if(maxClusters < 20) {
			throw new MLException("Max Clusters must be at least 20!");
		}
		
		if(excludeFields != null) {
			this.excludeFields = excludeFields;
		}
		
		this.priorities = priorities;
		this.lambda = lambda;
		this.maxClusters = maxClusters;
		this.similarityThreshold = similarityThreshold;
	}
	
	public Constream setClusterMap(Map<Integer, ClusterDroplet> clusterMap) {
		this.clusterMap = clusterMap;
		return this;
	}

	public Constream setClusterMap2(Map<Long, ClusterDroplet> clusterMap2) {
		this.clusterMap2 = clusterMap2;
		return this;
	}

	public Constream setMaxClusters(int maxClusters) {
		this.maxClusters = maxClusters;
		return this;
	}

	public Constream setSimilarityThreshold(double similarityThreshold) {
		this.similarityThreshold = similarityThreshold;
		return this;
	}

	public Constream setLambda(double lambda) {
		this.lambda = lambda;
		return this;
	}

	public Constream setPriorities(int[] priorities) {
		this.priorities = priorities;
		return this;
	}

	public Constream setExcludeFields(List<Integer> excludeFields) {
		this.excludeFields = excludeFields;
		return this;
	}

	public Constream setMaxId(int maxId) {
		this.maxId = maxId;
		return this;
	}

	public Constream setMaxId2(long maxId2) {
		this.maxId2 = maxId2;
		return this;
	}

	public Constream setNoOfRecords(long noOfRecords) {
		this.noOfRecords = noOfRecords;
		return this;
	}

	public Map<Long, ClusterDroplet> getClusterMap2() {
		return clusterMap2;
	}
	
	public Map<Integer, ClusterDroplet> getClusterMap() {
		return clusterMap;
	}

	public int getMaxClusters() {
		return maxClusters;
	}

	public double getSimilarityThreshold() {
		return similarityThreshold;
	}

	public double getLambda() {
		return lambda;
	}

	public int[] getPriorities() {
		return priorities;
	}

	public List<Integer> getExcludeFields() {
		return excludeFields;
	}

	public int getMaxId() {
		return maxId;
	}

	public long getMaxId2() {
		return maxId2;
	}

	public long getNoOfRecords() {
		return noOfRecords;
	}
	
	/**
	 * Needs clusterMap to be non-null. It widens each int key to long and carries maxId over to
	 * maxId2. It then clears the old fields, so later calls work only on clusterMap2.
	 */
	public void convertModelToNewVersion() {
		clusterMap2 = clusterMap.entrySet().stream().collect(Collectors.toMap(e -> e.getKey().longValue(), Map.Entry::getValue));
		maxId2 = maxId;
		maxId = 0;
		clusterMap = null;
	}
	
	/**
	 * The first entry of excludeFields gives the field holding the user key that selects that
	 * user's cluster ids. A user with no mapping throws MLException part-way through the batch,
	 * after earlier records have already been added. Only the first id of each record advances the
	 * counter, so a record placed in several clusters is counted once. An empty id list makes
	 * get(0) throw.
	 */
	public List<List<ClusterDetails>> addToStaticClusters(List<String[]> records, Map<String, List<Long>> clusterIds) throws MLException {
		List<List<ClusterDetails>> clusterDetails = new ArrayList<List<ClusterDetails>>();
		for(int i = 0; i < records.size(); i++) {
			String[] record = records.get(i);
			String user = record[excludeFields.get(0)];
			if(!clusterIds.containsKey(user)) {
				throw new MLException("User - cluster id mapping not found for " + user);
			}
			
			List<Long> clusterIndices = clusterIds.get(user);
			List<ClusterDetails> details = new ArrayList<ClusterDetails>();
			details.add(addToStaticCluster(record, clusterIndices.get(0), true));
			for(int j = 1; j < clusterIndices.size(); j++) {
				Long index = clusterIndices.get(j);
				details.add(addToStaticCluster(record, index, false));
			}
			clusterDetails.add(details);
		}
		return clusterDetails;
	}
	
	/**
	 * The timestamp is the current record count, so the extra clusters for one record all share
	 * that record's timestamp.
	 */
	private ClusterDetails addToStaticCluster(String[] values, long clusterId, boolean incrementRecord) {
		if(incrementRecord) {
			noOfRecords++;
		}
		
		// A new cluster is built from this record; an existing one gets the record added.
		long timestamp = noOfRecords;
		ClusterDroplet cluster = clusterMap2.get(clusterId);
		if (cluster == null) {
			cluster = new ClusterDroplet(values, excludeFields, timestamp, lambda);
			clusterMap2.put(clusterId, cluster);
		} else {
			cluster.addPoint(values, excludeFields, timestamp, lambda);
		}
		// Scores the record after it has been added, so the similarity includes the record's own
		// weight.
		double sim = cluster.getSimilarity(values, excludeFields, priorities, timestamp, lambda);
		
		return new ClusterDetails(clusterId, sim, getClusterTemplate(clusterId), cluster.getN(), timestamp);
	}
	
	/**
	 * String.split treats the delimiter as a regular expression, so characters such as '|' must be
	 * escaped.
	 */
	public ClusterDetails cluster(String record, String delimiter) {
		String[] values = record.split(delimiter);
		return cluster(values);
	}

	/**
	 * Advances the clock first. It then makes one pass over all clusters to find both the best
	 * similarity and the cluster with the oldest last-update time.
	 */
	public ClusterDetails cluster(String[] values) {
        double maxSim = 0d;
        long maxIndex = 0;
        long oldestIndex = 0;
        
        long timestamp = ++noOfRecords;
        long oldestTimestamp = Long.MAX_VALUE;
        int n = clusterMap2.size();
        long noOfClusterRecords = 0;
        
        for (Long i : clusterMap2.keySet()) {           
        	ClusterDroplet cluster = clusterMap2.get(i);
            double sim = cluster.getSimilarity(values, excludeFields, priorities, timestamp, lambda);
            // The comparison is strictly greater-than and maxSim starts at 0. A record that
            // matches nothing therefore leaves maxIndex at 0 and falls to the new-cluster branch,
            // because the constructor requires a positive threshold.
            if (sim > maxSim) {
                maxSim = sim;
                maxIndex = i;
                // The reported count includes the record that is about to be added.
                noOfClusterRecords = cluster.getN() + 1; 
            }
            long clusterTimestamp = cluster.getL();
            if (clusterTimestamp < oldestTimestamp) {
                oldestIndex = i;
                oldestTimestamp = clusterTimestamp;
            }
        }
        
        if (maxSim >= similarityThreshold) {
        	clusterMap2.get(maxIndex).addPoint(values, excludeFields, timestamp, lambda);
        } else {
        	// A new cluster reports similarity 1 and a count of 1.
        	ClusterDroplet cluster = new ClusterDroplet(values, excludeFields, timestamp, lambda);
        	maxId2++;
        	clusterMap2.put(maxId2, cluster);
        	maxIndex = maxId2;
        	maxSim = 1;
        	noOfClusterRecords = 1;
        	// n is the size before insertion. Example: maxClusters 20 with 20 clusters gives 21
        	// after the put, and removing the oldest brings the size back to 20.
        	if (n == maxClusters) {
        		clusterMap2.remove(oldestIndex);
        	}
        }
        
        return new ClusterDetails(maxIndex, maxSim, getClusterTemplate(maxIndex), noOfClusterRecords, timestamp);
	}
	
	/**
	 * Clusters each record in order, then removes every cluster that isDead marks as faded at the
	 * final record count. Returns the removed ids together with one single-element detail list per
	 * record. Ids reported in the details may be among those removed.
	 */
	public Map.Entry<Set<Long>, List<List<ClusterDetails>>> cluster(List<String> records, String delimiter) throws MLException {
		List<List<ClusterDetails>> details = new ArrayList<List<ClusterDetails>>();
		for(String record : records) {
			List<ClusterDetails> clusterIndices = new ArrayList<ClusterDetails>();
			clusterIndices.add(cluster(record, delimiter));
			details.add(clusterIndices);
		}
		
		Set<Long> deletedIds = deleteClusters(noOfRecords);
		return new AbstractMap.SimpleEntry<Set<Long>, List<List<ClusterDetails>>>(deletedIds, details);
	}
	
	/**
	 * Same flow as the delimited-string form, for records that are already split into fields.
	 */
	public Map.Entry<Set<Long>, List<List<ClusterDetails>>> cluster(List<String[]> records) throws MLException {
		List<List<ClusterDetails>> details = new ArrayList<List<ClusterDetails>>();
		for(String[] record : records) {
			List<ClusterDetails> clusterIndices = new ArrayList<ClusterDetails>();
			clusterIndices.add(cluster(record));
			details.add(clusterIndices);
		}
		
		Set<Long> deletedIds = deleteClusters(noOfRecords);
		return new AbstractMap.SimpleEntry<Set<Long>, List<List<ClusterDetails>>>(deletedIds, details);
	}
	
	/**
	 * Returns null for an unknown id. Each set is the keySet view of the droplet's weight map
	 * rather than a copy, so it changes as the cluster is updated.
	 */
	public Map<Integer, Set<String>> getClusterTemplate(long clusterIndex) {
		ClusterDroplet cluster = clusterMap2.get(clusterIndex);
		if(cluster == null) {
			return null;
		}
		
		Map<Integer, Set<String>> clusterTemplate = new HashMap<Integer, Set<String>>();
		Map<Integer, Map<String, Double>> dfOne = cluster.getdFOne();
		for(Integer key : dfOne.keySet()) {
			clusterTemplate.put(key, dfOne.get(key).keySet());
		}
		return clusterTemplate;
	}
	
	public Map<Long, Map<Integer, Set<String>>> getClusterTemplates() {
		Map<Long, Map<Integer, Set<String>>> clusterTemplates = new HashMap<Long, Map<Integer, Set<String>>>();
		for (Long i : clusterMap2.keySet()) {
			Map<Integer, Set<String>> template = getClusterTemplate(i);
			if(template != null) {
				clusterTemplates.put(i, template);
			}
        }
		return clusterTemplates;
	}
	
	/**
	 * Removes through the iterator so entries can be deleted during the scan. The returned set is
	 * read-only.
	 */
	private Set<Long> deleteClusters(long currentTimestamp) {
		Set<Long> deletedIds = new HashSet<Long>();
		Iterator<Long> iterator = clusterMap2.keySet().iterator();
		while(iterator.hasNext()) {
			Long key = iterator.next();
			if(clusterMap2.get(key).isDead(currentTimestamp, lambda)) {
				iterator.remove();
				deletedIds.add(key);
			}
		}
		return Collections.unmodifiableSet(deletedIds);
	}
	
	/**
	 * Similarity is fixed at 0 because no record is scored here. The total is the current record
	 * count.
	 */
	public ClusterDetails getClusterDetails(long clusterId) {
		Map<Integer, Set<String>> clusterTemplate = getClusterTemplate(clusterId);
		if(clusterTemplate == null) {
			return null;
		}
		return new ClusterDetails(clusterId, 0, clusterTemplate, clusterMap2.get(clusterId).getN(), noOfRecords);
	}
	
	/**
	 * This is the live key set of clusterMap2, so removing from it removes clusters.
	 */
	public Set<Long> getClusterIndices() {
		return clusterMap2.keySet();
	}
	
	public void deleteStaticCLusters(List<Long> clusterIndices) {
		for(Long index : clusterIndices) {
			clusterMap2.remove(index);
		}
	}
	
	/**
	 * 
	 * @param fieldsToRemove fieldIndices have to be given as per the original model, NOT the updated model
	 */
	public void removeFields(List<Integer> fieldsToRemove, int[] updatedPriorities, boolean checkIndex) throws MLException {
		// fieldsToRemove must be ascending and use original indices. Each pass deletes one field
		// and shifts keys between it and the next removed field down by the number removed so far.
		// Example: removing fields 1 and 3 of 5 first deletes 1 and moves 2 to 1, then deletes 3
		// and moves 4 to 2, leaving keys 0 to 2. priorities is replaced only after every droplet
		// is updated, so an exception can leave some droplets changed while the old priorities
		// remain.
		int noOfFields = priorities.length;
		int size = fieldsToRemove.size();
		
		if(updatedPriorities.length != noOfFields - size) {
			throw new MLException("Size of the updatedPriorities array should be equal to the no of remaining fields!");
		}
		
		if(size == 1) {
			for(ClusterDroplet droplet : clusterMap2.values()) {
				removeFields(droplet, fieldsToRemove.get(0), noOfFields, 1, checkIndex);
			}
		} else {
			int curField = fieldsToRemove.get(0);
			for(int i = 1; i < size; i++) {
				int nextField = fieldsToRemove.get(i);
				for(ClusterDroplet droplet : clusterMap2.values()) {
					removeFields(droplet, curField, nextField, i, checkIndex);
				}
				curField = nextField;
			}
			for(ClusterDroplet droplet : clusterMap2.values()) {
				removeFields(droplet, curField, noOfFields, size, checkIndex);
			}
		}
		
		priorities = updatedPriorities;
	}
	
	/**
	 * Deletes field start, then rebuilds the map with keys strictly between start and end moved
	 * down by diff. Keys below start were already settled by earlier passes, and keys from end
	 * upward are left for later passes.
	 */
	private void removeFields(ClusterDroplet droplet, int start, int end, int diff, boolean checkIndex) throws MLException {
		if(start > end) {
			throw new MLException("Start cannot be greater than end!");
		}
		
		if(diff > start + 1 || diff < 1) {
			throw new MLException("Diff must be > than 0 and <= to start + 1!");
		}
		
		Map<Integer, Map<String, Double>> dfOne = droplet.getdFOne();
		dfOne.remove(start);
		if(start < end) {
			Map<Integer, Map<String, Double>> newdfOne = new HashMap<Integer, Map<String, Double>>();
			for(Integer key : dfOne.keySet()) {
				if(key > start && key < end) {
					if(checkIndex) {
						Map<String, Double> keys = new HashMap<String, Double>();
						Map<String, Double> oldKeys = dfOne.get(key);
						for(String val : oldKeys.keySet()) {
							// With checkIndex, a value shaped like "<integer>-rest" gets its
							// leading number rewritten to the new field index. Example: "4-x" at
							// field 4 with diff 2 becomes "2-x". Values with no '-' or a
							// non-integer prefix are kept unchanged.
							int splitIndex = val.indexOf('-');
							if(splitIndex == -1) {
								keys.put(val, oldKeys.get(val));
							} else {
								try {
									Integer.parseInt(val.substring(0, splitIndex));
									
									StringBuffer buf = new StringBuffer();
									buf.append(key - diff);
									buf.append(val.substring(splitIndex));
									
									keys.put(buf.toString(), oldKeys.get(val));
								} catch (NumberFormatException e) {
									keys.put(val, oldKeys.get(val));
								}
							}
						}
						newdfOne.put(key - diff, keys);
					} else {
						newdfOne.put(key - diff, dfOne.get(key));
					}
				} else {
					newdfOne.put(key, dfOne.get(key));
				}
			}
			droplet.setdFOne(newdfOne);
		}
	}
}
