/*
 * Tests that models of several engines are stored in and read back from Redis as well as disk,
 * using a real server. Each test removes the disk copy of a freshly created model and then runs it
 * with Redis enabled, so a correct result can come only from the Redis copy; stored data is
 * checked through RedisCache directly. flush sets the connection settings held statically in
 * RedisParameters and empties the test database before each test, so models from earlier tests
 * never answer a lookup.
 */
package com.norvatia.ml.cache.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.norvatia.ml.anomalydetection.ema.EMAOutlierDetector;
import com.norvatia.ml.anomalydetection.ema.EMAParameters;
import com.norvatia.ml.anomalydetection.rpca.OutlierDetector;
import com.norvatia.ml.anomalydetection.rpca.RPCAParameters;
import com.norvatia.ml.clustering.constream.Constream;
import com.norvatia.ml.clustering.constream.ConstreamClusterer;
import com.norvatia.ml.clustering.constream.ConstreamParameters;
import com.norvatia.ml.sequencemining.occurrencemapper.WordOccurrenceMapper;
import com.norvatia.ml.sequencemining.occurrencemapper.WordOccurrenceParameters;
import com.norvatia.ml.utils.Utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import redis.clients.jedis.Jedis;

/**
 * Needs a Redis server on the host and port of the system properties redis.host and redis.port,
 * 127.0.0.1:6379 by default; database 9 is flushed before each test.
 */
class RedisCacheTest {

	/**
	 * flushDB clears only the selected database, so the server's default database is left alone.
	 */
	private static final int DATABASE = 9;
	private static final String HOST = System.getProperty("redis.host", "127.0.0.1");
	private static final int PORT = Integer.getInteger("redis.port", 6379);

	@TempDir
	Path dir;

	private RedisParameters redis;

	@BeforeEach
	void flush() throws Exception {
		// These setters are static, so the settings apply to every RedisParameters instance
		// created afterwards.
		RedisParameters.setRedisHost(HOST);
		RedisParameters.setRedisPort(PORT);
		RedisParameters.setRedisMaxActiveCon(8);
		RedisParameters.setRedisMaxIdleCon(8);
		RedisParameters.setRedisMinIdleCon(0);
		// A direct connection empties the database, independent of the code under test.
		try (Jedis jedis = new Jedis(HOST, PORT)) {
			jedis.select(DATABASE);
			jedis.flushDB();
		}
		// Enabled, on the test database, with null as the last argument;
		// failingRedisFallsBackToDisk passes a wrong string there instead.
		redis = new RedisParameters(true, DATABASE, null);
	}

	private static ConstreamClusterer clusterer(RedisParameters redis) throws Exception {
		return new ConstreamClusterer(new ConstreamParameters().setSimilarityThreshold(0.5)
				.setPriorities(new int[] {1, 1}).setRedisParams(redis));
	}

	private static String modelId(Map<String, List<List<Long>>> result) {
		// The result map holds one entry per model id plus DELETED_CLUSTER_IDS, so the first other
		// key is the new id.
		return result.keySet().stream().filter(key -> !key.equals("DELETED_CLUSTER_IDS")).findFirst().get();
	}

	@Test
	void constreamModelIsServedFromRedis() throws Exception {
		ConstreamClusterer clusterer = clusterer(redis);
		String modelId = modelId(clusterer.createModel(List.<String[]>of(new String[] {"a", "b"}), dir.toString()));
		Path disk = dir.resolve(modelId).resolve("constream.ser");
		// With the disk file gone, the next run can only read the model from Redis.
		Files.delete(disk);

		// The first argument true marks Redis as up; the repeated record joins cluster 1.
		assertEquals(1L, clusterer.cluster(true, List.<String[]>of(new String[] {"a", "b"}), dir.toString(), modelId)
				.getValue().get(0).get(0).getClusterId());
		// The updated model is written back to Redis and not recreated on disk.
		assertFalse(Files.exists(disk));
		Constream cached = (Constream) RedisCache.getModel(modelId, "constream.ser", DATABASE, null);
		// One training record plus one query record.
		assertEquals(2L, cached.getNoOfRecords());
		// No static-cluster model was created, so that key is absent.
		assertNull(RedisCache.getModel(modelId, "constream-static.ser", DATABASE, null));

		// with redisUp false the model goes to disk, and the Redis copy stays as it was
		clusterer.cluster(false, List.<String[]>of(new String[] {"c", "d"}), dir.toString(), modelId);
		// Three records in all, one more than the Redis copy holds.
		assertEquals(3L, ((Constream) Utils.readObjectFromDisk(disk.toString())).getNoOfRecords());
		assertEquals(2L, ((Constream) RedisCache.getModel(modelId, "constream.ser", DATABASE, null)).getNoOfRecords());
	}

	@Test
	void rpcaDataIsTrimmedToTheWindowInRedisAndOnDisk() throws Exception {
		// Window 5 and seven rows, with Redis enabled.
		OutlierDetector detector = new OutlierDetector(new RPCAParameters().setRedisParams(redis).setWindow(5).setnRows(7));
		String modelId = detector.createModel(dir.toString(), new double[] {1, 2, 3});
		// The series is kept in Redis as a list of strings under the model id with the suffix
		// .csv.
		assertEquals(List.of("1.0", "2.0", "3.0"), RedisCache.getList(modelId, ".csv", DATABASE, null));

		detector.updateModel(modelId, dir.toString(), new double[] {4, 5, 6, 7});
		// Seven values exceed the window of 5, so both copies keep only the last five.
		assertEquals(List.of("3.0", "4.0", "5.0", "6.0", "7.0"), RedisCache.getList(modelId, ".csv", DATABASE, null));
		Path data = dir.resolve(modelId).resolve(modelId + ".csv");
		assertEquals(List.of("3.0", "4.0", "5.0", "6.0", "7.0"), Files.readAllLines(data));

		// A scalar run appends 8.5 and drops the oldest value, 3.0.
		detector.runModel(modelId, dir.toString(), 8.5, true);
		assertEquals(List.of("4.0", "5.0", "6.0", "7.0", "8.5"), RedisCache.getList(modelId, ".csv", DATABASE, null));
	}

	@Test
	void emaAndWordOccurrenceModelsAreServedFromRedis() throws Exception {
		EMAOutlierDetector ema = new EMAOutlierDetector(new EMAParameters()
				.setNoOfPoints(3).setAggregationInterval(60).setTimestampPattern("yyyy-MM-dd HH:mm")
				.setZoneId(ZoneId.of("UTC")).setRedisParams(redis));
		List<String> hours = new ArrayList<>();
		for (int i = 0; i < 72; i++) {
			// LocalDateTime.toString prints no seconds when they are zero, and replacing T with a
			// space matches the pattern yyyy-MM-dd HH:mm; 72 hourly rows at value 10 cover three
			// days.
			hours.add(LocalDateTime.of(2024, 3, 1, 0, 0).plusHours(i).toString().replace('T', ' ') + ",10");
		}
		String emaModel = ema.createModel(hours, ",", dir.toString());
		Files.delete(dir.resolve(emaModel).resolve("EMAModel.ser"));
		// The query hour follows the last training hour and its value 100 is ten times the trained
		// level; one result entry comes back.
		assertEquals(1, ema.runModel(List.of("2024-03-04 00:00,100"), ",", dir.toString(), emaModel, true).size());

		WordOccurrenceMapper mapper = new WordOccurrenceMapper(new WordOccurrenceParameters(redis));
		// A null model id makes runModel create a new model, whose id the result carries.
		String wordModel = mapper.runModel(null, dir.toString(), List.of("a,b"), null, ",", null, true).getModelId();
		Files.delete(dir.resolve(wordModel).resolve("WordOccurrenceModel.ser"));
		// "a,b" was seen in training and "a,c" was not, so only the second is an anomaly, which
		// shows the Redis copy kept the learned pairs.
		assertEquals(List.of(false, true),
				mapper.runModel(wordModel, dir.toString(), List.of("a,b", "a,c"), null, ",", null, true).getAnomalies());
	}

	@Test
	void failingRedisFallsBackToDisk() throws Exception {
		// The wrong last argument makes Redis access fail while redisUp stays true.
		ConstreamClusterer clusterer = clusterer(new RedisParameters(true, DATABASE, "not-the-password"));
		String modelId = modelId(clusterer.createModel(List.<String[]>of(new String[] {"a", "b"}), dir.toString()));

		clusterer.cluster(true, List.<String[]>of(new String[] {"a", "b"}), dir.toString(), modelId);
		Path disk = dir.resolve(modelId).resolve("constream.ser");
		// The model still lands on disk with both records.
		assertEquals(2L, ((Constream) Utils.readObjectFromDisk(disk.toString())).getNoOfRecords());
		// Nothing was written to Redis under this id.
		assertNull(RedisCache.getModel(modelId, "constream.ser", DATABASE, null));
	}
}
