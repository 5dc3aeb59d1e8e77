/*
 * Checks that WordOccurrenceMapper flags a word pair as an anomaly the first time it sees it, then
 * learns the pair so it is not flagged again. A run with no model id creates a model under the
 * given directory and returns its id. Later runs reuse that model and take pairs from delimited
 * lines, a file or string arrays.
 */
package com.norvatia.ml.sequencemining.occurrencemapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norvatia.ml.cache.redis.RedisParameters;
import com.norvatia.ml.utils.MLException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WordOccurrenceMapperTest {

	@TempDir
	Path dir;

	@Test
	void flagsEachPairTheFirstTimeItIsSeen() throws Exception {
		WordOccurrenceMapper mapper = new WordOccurrenceMapper(new WordOccurrenceParameters(new RedisParameters(false)));
		QueryResult created = mapper.runModel(null, dir.toString(), List.of("a,b", "a,c", "a,b"), null, ",", null, false);
		// The second a,b is no longer new, because the pair was learnt earlier in the same run.
		assertEquals(List.of(true, true, false), created.getAnomalies());
		String modelId = created.getModelId();
		assertNotNull(modelId);

		Path file = Files.write(dir.resolve("pairs.csv"), List.of("a,c", "b,a", "a,b,c"));
		// Order matters: b,a is new even though a,b was seen, and the three-field line is flagged
		// too.
		assertEquals(List.of(false, true, true),
				mapper.runModel(modelId, dir.toString(), null, file.toString(), ",", null, false).getAnomalies());
		// The previous run learnt b,a, so only c,a is flagged.
		assertEquals(List.of(false, true), mapper.runModel(modelId, dir.toString(), null, null, null,
				List.of(new String[] {"b", "a"}, new String[] {"c", "a"}), false).getAnomalies());

		// A run with no lines, no file and no arrays must fail, and so must a model id of two
		// dots.
		assertThrows(MLException.class, () -> mapper.runModel(modelId, dir.toString(), null, null, ",", null, false));
		assertThrows(MLException.class, () -> mapper.runModel("..", dir.toString(), List.of("a,b"), null, ",", null, false));
	}
}
