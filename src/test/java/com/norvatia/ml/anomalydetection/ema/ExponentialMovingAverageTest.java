/*
 * Checks ExponentialMovingAverage directly with window 3. It covers the one-pass averages, the
 * summing of runs of equal period numbers, the batch update that keeps the last period open, and
 * the scalar update's flagging.
 */
package com.norvatia.ml.anomalydetection.ema;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExponentialMovingAverageTest {

	@Test
	void movingAveragesOnTheFlyGiveOneAveragePerWindowEnd() {
		double[] averages = new ExponentialMovingAverage(3).getMovingAveragesOnTheFly(new double[] {4, 4, 4, 4, 4, 8});
		// Six values with window 3 give four averages. The last, 6, is half the new 8 plus half
		// the previous 4.
		assertArrayEquals(new double[] {4, 4, 4, 6}, averages);
	}

	@Test
	void aggregateDataGivesOneTotalPerRunOfPeriods() throws Exception {
		ExponentialMovingAverage ema = new ExponentialMovingAverage(3);
		// Adjacent points with the same period are summed, 1+2 and 3+4, and arrays of unequal
		// length must throw.
		assertEquals(List.of(3.0, 7.0), ema.aggregateData(new double[] {1, 2, 3, 4}, new int[] {0, 0, 1, 1}));
		assertEquals(List.of(6.0), ema.aggregateData(new double[] {1, 2, 3}, new int[] {5, 5, 5}));
		assertThrows(Exception.class, () -> ema.aggregateData(new double[] {1}, new int[] {1, 2}));
	}

	@Test
	void batchUpdateKeepsTheOpenPeriod() throws Exception {
		ExponentialMovingAverage ema = new ExponentialMovingAverage(3);
		ema.updateEMA(new double[] {1, 2, 3, 4, 5, 6}, new int[] {0, 0, 1, 1, 2, 2});
		// Periods 0 and 1 close, while period 2 stays open holding 5 + 6 = 11. The next batch for
		// period 2 then adds 1 + 1 to reach 13 and returns no anomalies.
		assertEquals(11.0, ema.getAggregate());
		assertEquals(2, ema.getLatestPeriod());

		assertNull(ema.updateEMA(new double[] {1, 1}, new int[] {2, 2}));
		assertEquals(13.0, ema.getAggregate());
	}

	@Test
	void batchesSplitAtAPeriodBoundaryGiveTheSameEMA() throws Exception {
		double[] data = {5, 5, 6, 4, 5, 7, 5, 20, 5, 6};
		int[] periods = {1, 1, 2, 3, 3, 4, 5, 6, 7, 7};
		ExponentialMovingAverage whole = new ExponentialMovingAverage(3);
		Map<Integer, Map<String, String>> anomalies = whole.updateEMA(data, periods);
		// The spike of 20 falls in the sixth run of periods, so counting runs from 0 its anomaly
		// sits under key 5.
		assertEquals("20.0", anomalies.get(5).get("ACTUAL"));

		ExponentialMovingAverage split = new ExponentialMovingAverage(3);
		// The split falls between periods 3 and 4, so no period is cut in two.
		split.updateEMA(new double[] {5, 5, 6, 4, 5}, new int[] {1, 1, 2, 3, 3});
		split.updateEMA(new double[] {7, 5, 20, 5, 6}, new int[] {4, 5, 6, 7, 7});
		assertEquals(whole.getExpMovingAverage(), split.getExpMovingAverage(), 1e-12);
		assertEquals(whole.getExpMovingVariance(), split.getExpMovingVariance(), 1e-12);
		assertEquals(whole.getAggregate(), split.getAggregate());
	}

	@Test
	void scalarUpdateFlagsAPeriodAboveTheThreshold() {
		ExponentialMovingAverage ema = new ExponentialMovingAverage(3, 1, 10, EMAParameters.Period.DAILY, 1);
		assertNull(ema.updateEMA(10, 2));
		assertNull(ema.updateEMA(10, 3));
		Map<String, String> anomaly = ema.updateEMA(30, 4);
		assertEquals("DAILY", anomaly.get("PERIODTYPE"));
		assertEquals("1.0", anomaly.get("SCORE"));
	}
}
