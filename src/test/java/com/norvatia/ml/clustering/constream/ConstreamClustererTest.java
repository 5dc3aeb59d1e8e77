/*
 * Tests the Constream clusterer, which assigns records of categorical fields to clusters and keeps
 * each model under its own directory. createModel returns the cluster ids per record keyed by the
 * new model id, and cluster places query records and saves the model back. The getters read the
 * saved model by base directory and id, with a flag choosing the static-cluster model. Static
 * clusters tie records to cluster ids given per group, and models saved in the old format are
 * converted when loaded.
 */
package com.norvatia.ml.clustering.constream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.cache.redis.RedisParameters;
import com.norvatia.ml.utils.MLException;
import com.norvatia.ml.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConstreamClustererTest {

	@TempDir
	Path dir;

	private ConstreamClusterer clusterer() throws Exception {
		// Similarity threshold 0.5 over three equally weighted fields, with Redis turned off so
		// models stay on disk.
		return new ConstreamClusterer(new ConstreamParameters().setSimilarityThreshold(0.5)
				.setPriorities(new int[] {1, 1, 1}).setRedisParams(new RedisParameters(false)));
	}

	private static String modelId(Map<String, List<List<Long>>> result) {
		// Skips the DELETED_CLUSTER_IDS entry to find the new model id.
		return result.keySet().stream().filter(key -> !key.equals("DELETED_CLUSTER_IDS")).findFirst().get();
	}

	@Test
	void createsAModelFromAFileAndClustersQueryFiles() throws Exception {
		Path training = Files.write(dir.resolve("train.csv"), List.of("GET,home,200", "GET,home,200", "POST,login,401"));
		ConstreamClusterer clusterer = clusterer();

		Map<String, List<List<Long>>> result = clusterer.createModel(training.toString(), ",", dir.toString());
		String modelId = modelId(result);
		List<List<Long>> ids = result.get(modelId);
		// The two identical rows share cluster 1 and the differing third row opens cluster 2; ids
		// start at 1.
		assertEquals(List.of(List.of(1L), List.of(1L), List.of(2L)), ids);
		// One list of deleted ids, empty because nothing was removed.
		assertEquals(List.of(List.of()), result.get("DELETED_CLUSTER_IDS"));
		assertTrue(new File(dir.toFile(), modelId + File.separator + "constream.ser").isFile());

		Path query = Files.write(dir.resolve("query.csv"), List.of("POST,login,401", "PUT,cart,500"));
		Map.Entry<Set<Long>, List<List<ClusterDetails>>> clustered = clusterer.cluster(false, query.toString(), ",",
				dir.toString(), modelId);
		// The repeated login row joins cluster 2, which now holds two records.
		assertEquals(2L, clustered.getValue().get(0).get(0).getClusterId());
		assertEquals(2L, clustered.getValue().get(0).get(0).getNoOfRecords());
		// The unseen row opens the next id, 3.
		assertEquals(3L, clustered.getValue().get(1).get(0).getClusterId());
		// the model is saved back
		assertEquals(5L, clusterer.getClusterModel(dir.toString(), modelId, false).getNoOfRecords());
	}

	@Test
	void clustersArraysWithTheCurrentParameters() throws Exception {
		ConstreamClusterer clusterer = clusterer();
		String modelId = modelId(clusterer.createModel(List.<String[]>of(new String[] {"a", "b", "c"}), dir.toString()));

		List<String[]> query = List.of(new String[] {"a", "b", "x"}, new String[] {"q", "r", "s"});
		Map.Entry<Set<Long>, List<List<ClusterDetails>>> clustered = clusterer.cluster(false, query, dir.toString(), modelId);
		ClusterDetails first = clustered.getValue().get(0).get(0);
		// Two of the three fields match, enough for a threshold of 0.5, so the first query row
		// joins cluster 1.
		assertEquals(1L, first.getClusterId());
		assertEquals(2L, first.getNoOfRecords());
		// The template for field 0 keeps the shared value a.
		assertEquals(Set.of("a"), first.getClusterTemplate().get(0));
		assertEquals(2L, clustered.getValue().get(1).get(0).getClusterId());
		// The second row matches nothing and opens cluster 2, reported with similarity 1.0 to its
		// own new template.
		assertEquals(1.0, clustered.getValue().get(1).get(0).getSimilarity());
		assertEquals(Set.of(1L, 2L), clusterer.getClusterTemplates(dir.toString(), modelId, false).keySet());
		// The cluster itself holds 2 records, while getTotalRecords gives 3, the count of all
		// records in the model.
		assertEquals(3L, clusterer.getClusterDetails(dir.toString(), modelId, 1L, false).getTotalRecords());

		// parameters given no Redis settings keep the model on disk alone
		ConstreamClusterer diskOnly = new ConstreamClusterer(new ConstreamParameters().setSimilarityThreshold(0.5)
				.setPriorities(new int[] {1, 1, 1}));
		String diskOnlyId = modelId(diskOnly.createModel(List.<String[]>of(new String[] {"a", "b", "c"}), dir.toString()));
		assertEquals(1L, diskOnly.cluster(false, query, dir.toString(), diskOnlyId).getValue().get(0).get(0).getClusterId());
	}

	@Test
	void staticClustersCountEachRecordOnce() throws Exception {
		// Field 0 holds the name looked up in groups and is left out of clustering; groups maps
		// each name to its static cluster ids.
		ConstreamClusterer clusterer = new ConstreamClusterer(new ConstreamParameters().setSimilarityThreshold(0.5)
				.setPriorities(new int[] {1, 1, 1}).setExcludeFields(List.of(0)).setRedisParams(new RedisParameters(false)));
		Map<String, List<Long>> groups = Map.of("alice", List.of(10L), "bob", List.of(20L, 10L));

		Map<String, List<List<Long>>> result = clusterer.createModel(
				List.of(new String[] {"alice", "GET", "home"}, new String[] {"alice", "GET", "cart"}), dir.toString(), groups);
		String modelId = modelId(result);
		// Both alice records get alice's single static cluster, 10.
		assertEquals(List.of(List.of(10L), List.of(10L)), result.get(modelId));
		// Static models are saved as constream-static.ser, separate from constream.ser.
		assertTrue(new File(dir.toFile(), modelId + File.separator + "constream-static.ser").isFile());
		assertEquals(2L, clusterer.getClusterDetails(dir.toString(), modelId, 10L, true).getNoOfRecords());

		List<List<ClusterDetails>> details = clusterer.cluster(false,
				List.<String[]>of(new String[] {"bob", "POST", "login"}), dir.toString(), modelId, groups);
		// A bob record is counted once in each of bob's clusters, in the order of his list:
		// cluster 20 now has 1 record and cluster 10 goes from 2 to 3.
		assertEquals(1L, details.get(0).get(0).getNoOfRecords());
		assertEquals(3L, details.get(0).get(1).getNoOfRecords());
		assertEquals(3L, clusterer.getClusterDetails(dir.toString(), modelId, 10L, true).getNoOfRecords());

		clusterer.deleteStaticClusters(dir.toString(), modelId, List.of(10L), false);
		// After deletion, cluster 10 returns null and only 20 is left.
		assertNull(clusterer.getClusterDetails(dir.toString(), modelId, 10L, true));
		assertEquals(Set.of(20L), clusterer.getClusterTemplates(dir.toString(), modelId, true).keySet());

		// carol has no entry in groups, so clustering her record throws.
		assertThrows(MLException.class, () -> clusterer.cluster(false,
				List.<String[]>of(new String[] {"carol", "GET", "home"}), dir.toString(), modelId, groups));
	}

	@Test
	void convertsAnOldModelOnLoad() throws Exception {
		// An old-format model, with clusters held in an int-keyed map together with a maxId.
		Constream old = new Constream(0.5, 0.001, 20, new int[] {1, 1}, null);
		Map<Integer, ClusterDroplet> clusters = new HashMap<>();
		clusters.put(7, new ClusterDroplet(new String[] {"a", "b"}, new ArrayList<>(), 1, 0.001));
		old.setClusterMap(clusters).setMaxId(7).setNoOfRecords(1);
		String modelPath = dir + File.separator + "old" + File.separator + "constream.ser";
		Utils.writeObjectIntoDisk(old, modelPath);

		// Loading replaces the map with long cluster indices and copies maxId to maxId2, clearing
		// the old map.
		Constream model = clusterer().getClusterModel(dir.toString(), "old", false);
		assertNull(model.getClusterMap());
		assertEquals(Set.of(7L), model.getClusterIndices());
		assertEquals(7L, model.getMaxId2());
		// the converted model is written back
		assertNull(((Constream) Utils.readObjectFromDisk(modelPath)).getClusterMap());

		// A new cluster takes the next id after maxId2, 7 + 1 = 8.
		ClusterDetails details = model.cluster(new String[] {"c", "d"});
		assertEquals(8L, details.getClusterId());
	}

	@Test
	void removeFieldsShiftsTheRemainingFields() throws Exception {
		Constream model = new Constream(0.5, 0.001, 20, new int[] {1, 1, 1, 1}, null);
		// One record forms cluster 1 over four fields.
		model.cluster(new String[] {"a", "b", "2-c", "d"});

		// Removing fields 0 and 1 leaves two fields with new priorities; the value 2-c, whose
		// prefix matches its field index, is renumbered to 0-c, while d has no prefix and is kept
		// as it is.
		model.removeFields(List.of(0, 1), new int[] {1, 1}, true);
		Map<Integer, Set<String>> template = model.getClusterTemplate(1L);
		assertEquals(Map.of(0, Set.of("0-c"), 1, Set.of("d")), template);
		assertNotEquals(null, model.getPriorities());
		// The same kind of call with the last flag false is expected to throw on the model that
		// now has two fields.
		assertThrows(MLException.class, () -> model.removeFields(List.of(0), new int[] {1, 1}, false));
	}
}
