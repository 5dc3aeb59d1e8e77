/*
 * Exercises the EMA detector's seasonal, non-seasonal, business-hours and per-user models end to
 * end. Each test builds a fresh detector with the same settings and keeps its model files in a
 * JUnit temporary directory. Inputs are hourly timestamp,value lines counted from one fixed start,
 * all with value 10 except the spikes under test. Results are read back from the returned maps
 * under the keys ACTUAL, SCORE, EXPECTED and PERIODTYPE and compared as strings.
 */
package com.norvatia.ml.anomalydetection.ema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.cache.redis.RedisParameters;
import com.norvatia.ml.utils.MLException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EMAOutlierDetectorTest {

	@TempDir
	Path dir;

	static EMAOutlierDetector detector(RedisParameters redis) throws Exception {
		return new EMAOutlierDetector(new EMAParameters().setNoOfPoints(3).setAggregationInterval(60)
				.setTimestampPattern("yyyy-MM-dd HH:mm").setZoneId(ZoneId.of("UTC")).setRedisParams(redis));
	}

	/** One "timestamp,value" line an hour from the given start, value 10. */
	static List<String> hourly(LocalDateTime start, int hours) {
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < hours; i++) {
			lines.add(line(start.plusHours(i), 10));
		}
		return lines;
	}

	/**
	 * LocalDateTime.toString drops zero seconds, so replacing T yields the yyyy-MM-dd HH:mm form
	 * the detector is given.
	 */
	static String line(LocalDateTime time, int value) {
		return time.toString().replace('T', ' ') + "," + value;
	}

	private static final LocalDateTime START = LocalDateTime.of(2024, 3, 1, 0, 0);

	@Test
	void seasonalModelFlagsASpikeAtTheSameHour() throws Exception {
		EMAOutlierDetector detector = detector(new RedisParameters(false));
		// Writes 240 hourly lines, ten full days, to a file, so this test goes through the
		// createModel overload that reads a path.
		Path training = Files.write(dir.resolve("train.csv"), hourly(START, 240));
		String modelId = detector.createModel(training.toString(), ",", dir.toString());

		List<Map<Integer, Map<String, String>>> result = detector.runModel(
				List.of(line(START.plusDays(10), 10), line(START.plusDays(10).plusHours(1), 100)), ",", dir.toString(),
				modelId, false);
		// The list holds one map per query line: the normal point gives an empty map and the spike
		// gives a map under key 1.
		assertTrue(result.get(0).isEmpty());
		assertEquals("100.0", result.get(1).get(1).get("ACTUAL"));
		assertEquals("INTERVAL", result.get(1).get(1).get("PERIODTYPE"));

		// Every training value is 10, and the threshold read back equals it.
		assertEquals(10.0, detector.getThreshold(modelId, dir.toString(), EMAParameters.Period.INTERVAL, 5, 1).get("THRESHOLD"));
		// Expects 24 thresholds, matching the 24 distinct hours of the day in the training data.
		assertEquals(24, detector.getThresholds(modelId, dir.toString(), EMAParameters.Period.INTERVAL, 1).get("THRESHOLD").length);

		// the single-point run keeps what it returned
		Map<Integer, Map<String, String>> spike = detector.runModel(line(START.plusDays(11).plusHours(2), 90), ",",
				dir.toString(), modelId, false);
		assertEquals("90.0", spike.get(1).get("ACTUAL"));
		assertEquals(spike, detector.getAnomalies());
	}

	@Test
	void updateModelRaisesTheSlotAverage() throws Exception {
		EMAOutlierDetector detector = detector(new RedisParameters(false));
		String modelId = detector.createModel(hourly(START, 48), ",", dir.toString());
		List<String> update = new ArrayList<>();
		// Adds four points at hour 0 of days 2 to 5, each 40, four times the training value, so
		// the average read afterwards must rise above 10.
		for (int day = 2; day < 6; day++) {
			update.add(line(START.plusDays(day), 40));
		}
		detector.updateModel(update, ",", dir.toString(), modelId);
		double average = detector.getThreshold(modelId, dir.toString(), EMAParameters.Period.INTERVAL, 0, 1).get("AVERAGE");
		assertTrue(average > 10, "average " + average);
	}

	@Test
	void nonSeasonalModelScoresASpikeAfterWarmUp() throws Exception {
		EMAOutlierDetector detector = detector(new RedisParameters(false));
		// The -1, -1, null and false arguments fill the places that the business-hours test sets
		// to 9, 17, every day and true.
		String modelId = detector.createNonSeasonalModel(hourly(START, 48), "hostA", ",", dir.toString(), -1, -1, null, false);

		List<Map<String, String>> normal = detector.runNonSeasonalModel(List.of(line(START.plusHours(48), 10)), ",",
				dir.toString(), modelId, "hostA", false, -1, -1, null, false);
		assertEquals("0.0", normal.get(0).get("SCORE"));
		List<Map<String, String>> spike = detector.runNonSeasonalModel(List.of(line(START.plusHours(49), 100)), ",",
				dir.toString(), modelId, "hostA", false, -1, -1, null, false);
		assertEquals("1.0", spike.get(0).get("SCORE"));

		// an unknown inner id trains a new inner model from the query and scores nothing
		assertEquals(Collections.emptyList(), detector.runNonSeasonalModel(hourly(START, 30), ",", dir.toString(), modelId,
				"hostB", false, -1, -1, null, false));

		// Two more points of 100 are taught to hostA, so its expected value at the next hour must
		// climb above the old level of 10.
		detector.updateNonSeasonalModel(List.of(line(START.plusHours(50), 100), line(START.plusHours(51), 100)), ",",
				dir.toString(), modelId, "hostA", -1, -1, null, false);
		List<Map<String, String>> afterUpdate = detector.runNonSeasonalModel(List.of(line(START.plusHours(52), 100)), ",",
				dir.toString(), modelId, "hostA", false, -1, -1, null, false);
		assertTrue(Double.parseDouble(afterUpdate.get(0).get("EXPECTED")) > 10);
	}

	@Test
	void nonSeasonalModelUnderANullIdKeepsItsModel() throws Exception {
		EMAOutlierDetector detector = detector(new RedisParameters(false));
		String modelId = detector.createNonSeasonalModel(hourly(START, 48), null, ",", dir.toString(), -1, -1, null, false);
		// Training a hostB model under the same model id must leave the model created with a null
		// inner id still able to flag a spike of 100.
		detector.runNonSeasonalModel(hourly(START, 30), ",", dir.toString(), modelId, "hostB", false, -1, -1, null, false);

		List<Map<String, String>> spike = detector.runNonSeasonalModel(List.of(line(START.plusHours(48), 100)), ",",
				dir.toString(), modelId, null, false, -1, -1, null, false);
		assertEquals("1.0", spike.get(0).get("SCORE"));
	}

	@Test
	void businessHoursModelSkipsPointsOutsideTheRange() throws Exception {
		EMAOutlierDetector detector = detector(new RedisParameters(false));
		DayOfWeek[] everyDay = DayOfWeek.values();
		String modelId = detector.createNonSeasonalModel(hourly(START, 24 * 6), null, ",", dir.toString(), 9, 17, everyDay,
				true);

		LocalDateTime day = START.plusDays(6);
		List<Map<String, String>> result = detector.runNonSeasonalModel(
				List.of(line(day.plusHours(3), 100), line(day.plusHours(10), 100)), ",", dir.toString(), modelId, null, false,
				9, 17, everyDay, true);
		// Hour 3 lies outside 9 to 17, so that point comes back with ACTUAL NaN and score 0 rather
		// than being scored, while hour 10 inside the range is flagged.
		assertEquals("0.0", result.get(0).get("SCORE"));
		assertEquals("NaN", result.get(0).get("ACTUAL"));
		assertEquals("1.0", result.get(1).get("SCORE"));

		// Creation must fail for an empty range, where start equals end, and for a null day list
		// when the last flag is true.
		assertThrows(MLException.class, () -> detector.createNonSeasonalModel(hourly(START, 2), null, ",", dir.toString(),
				9, 9, everyDay, true));
		assertThrows(MLException.class, () -> detector.createNonSeasonalModel(hourly(START, 2), null, ",", dir.toString(),
				9, 17, null, true));
	}

	@Test
	void userGroupModelScoresTheRunningCountOfAUser() throws Exception {
		EMAOutlierDetector detector = detector(new RedisParameters(false));
		List<String> points = new ArrayList<>();
		List<String> users = new ArrayList<>();
		for (int hour = 0; hour < 240; hour++) {
			for (String user : List.of("alice", "bob")) {
				points.add(line(START.plusHours(hour), 10));
				users.add(user);
			}
		}
		String modelId = detector.createModel(points, users, ",", dir.toString());

		LocalDateTime next = START.plusHours(240);
		List<Map<String, String>> result = detector.runModel(List.of(line(next, 10), line(next.plusMinutes(5), 90)),
				List.of("alice", "bob"), ",", dir.toString(), modelId, false);
		assertTrue(result.get(0).isEmpty());
		// Here ACTUAL is written as the integer 90, not 90.0 as in the seasonal results.
		assertEquals("90", result.get(1).get("ACTUAL"));

		// bob's count in this hour goes on from 90
		assertNotNull(detector.runModel(line(next.plusMinutes(10), 1), "bob", ",", dir.toString(), modelId, false));
		// A user absent from training gets null instead of a result.
		assertNull(detector.runModel(line(next.plusMinutes(15), 10), "carol", ",", dir.toString(), modelId, false));

		detector.updateModel(List.of(line(next.plusHours(1), 10)), List.of("alice"), ",", dir.toString(), modelId);
		Map<String, String> afterUpdate = detector.runModel(line(next.plusHours(1).plusMinutes(30), 10), "alice", ",",
				dir.toString(), modelId, false);
		// The update point and this query fall in the same hour for alice, 10 plus 10, so the
		// running count reads 20.
		assertEquals("20", afterUpdate.get("ACTUAL"));
	}
}
