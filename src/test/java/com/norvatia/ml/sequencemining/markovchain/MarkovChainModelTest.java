/*
 * Checks MarkovChainModel trained on small token sequences, given as delimited strings, a file or
 * token arrays. It checks natural-log probabilities built from transition counts, the score
 * -9999.0 for an unseen transition or token, next-token maps and most-probable chains. It also
 * checks when queries learn unseen patterns and how the threshold behaves: it stays fixed under
 * MANUAL, while AUTO_HIGH and AUTO_LOW recompute it from the running mean and variance of scores,
 * capped at -3.5. Each test builds its own model, so the tests share no state.
 */
package com.norvatia.ml.sequencemining.markovchain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.cache.redis.RedisParameters;
import com.norvatia.ml.sequencemining.markovchain.MarkovParameters.ThresholdType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MarkovChainModelTest {

	/**
	 * In these lines b follows a 3 times out of 3, c follows b 3 times and d follows b once, and a
	 * follows c once; these counts give every expected value below.
	 */
	private static final List<String> TRAINING = List.of("a b c", "a b c", "a b d", "b c a");

	static MarkovParameters parameters(ThresholdType type) throws Exception {
		// The -5 is the threshold that MANUAL keeps; the other arguments are the same in every
		// test.
		return new MarkovParameters(type, 2, -5, new RedisParameters(false));
	}

	@Test
	void scoresSequencesByTheirTransitions(@TempDir Path dir) throws Exception {
		MarkovChainModel model = new MarkovChainModel();
		Path file = Files.write(dir.resolve("train.txt"), TRAINING);
		model.train(null, file.toString(), " ", parameters(ThresholdType.AUTO_HIGH));

		List<Double> probabilities = model.lnSequenceProbability(List.of("a b c", "a d", "x y"), " ", false)
				.getSequenceProbability();
		// The a→b transition adds ln 1 and b→c adds ln(3/4), so the total is ln(3/4).
		assertEquals(Math.log(3.0 / 4), probabilities.get(0), 1e-12);
		// The a→d transition never occurred and x is not a known token, so both get the sentinel
		// score.
		assertEquals(-9999.0, probabilities.get(1));
		assertEquals(-9999.0, probabilities.get(2));
		// -3.5 is the cap of the automatic formula that automaticThresholdsFollowTheScores
		// asserts.
		assertEquals(-3.5, model.getThreshold());

		assertEquals(List.of("b"), model.getProbableSequence(List.of("a"), " ").getNextPossibleSequence().get(0).get("a"));
		// Each step takes the likeliest successor: a→b, then b→c (3/4 beats 1/4), then c→a. The
		// chain therefore cycles and stops at ten tokens, while an unknown start gives an empty
		// chain.
		assertEquals(List.of("b", "c", "a", "b", "c", "a", "b", "c", "a", "b"),
				model.getProbableChain(new String[] {"a"}).getMostProbableChain().get("a"));
		assertEquals(List.of(), model.getProbableChain(List.of("z")).getMostProbableChain().get("z"));
	}

	@Test
	void unseenPatternsAreLearntOnlyWhenAsked() throws Exception {
		MarkovChainModel model = new MarkovChainModel();
		model.train(List.of(new String[] {"a", "b"}, new String[] {"a", "b"}), parameters(ThresholdType.AUTO_HIGH));

		// Passing true marks the result as updated but still scores this query -9999.0; a later
		// query with false stays at -9999.0, while another query with true scores above it.
		QueryResult first = model.lnSequenceProbability(List.<String[]>of(new String[] {"a", "c"}), true);
		assertTrue(first.isUpdated());
		assertEquals(List.of(-9999.0), first.getSequenceProbability());
		List<Double> second = model.lnSequenceProbability(List.<String[]>of(new String[] {"a", "c"}), false)
				.getSequenceProbability();
		assertEquals(List.of(-9999.0), second);
		assertTrue(model.lnSequenceProbability(List.<String[]>of(new String[] {"a", "c"}), true).getSequenceProbability()
				.get(0) > -9999.0);

		// After updateModel, a has b twice and c once as successors, so a→c scores ln(1/3).
		model.updateModel(List.<String[]>of(new String[] {"a", "c"}));
		assertEquals(Math.log(1.0 / 3), model.lnSequenceProbability(List.<String[]>of(new String[] {"a", "c"}), false)
				.getSequenceProbability().get(0), 1e-12);
	}

	@Test
	void manualThresholdStaysAsSet() throws Exception {
		MarkovChainModel model = new MarkovChainModel();
		model.train(TRAINING, null, " ", parameters(ThresholdType.MANUAL));
		assertEquals(-5, model.getThreshold());

		// Under MANUAL, neither querying nor updating moves the threshold.
		QueryResult result = model.probabilitiesAndNextSequences(List.of("a b d", "c a b"), " ");
		assertEquals(-5, result.getThreshold());
		assertEquals(-5, model.getThreshold());
		model.updateModel(List.of("d a"), " ");
		assertEquals(-5, model.getThreshold());
	}

	@Test
	void automaticThresholdsFollowTheScores() throws Exception {
		MarkovChainModel high = new MarkovChainModel();
		high.train(TRAINING, null, " ", parameters(ThresholdType.AUTO_HIGH));
		double size = high.getSize();
		double mean = high.getMean();
		// Two sequences are scored here, but size grows by one and the mean moves.
		QueryResult result = high.probabilitiesAndNextSequences(List.of(new String[] {"b", "d"}, new String[] {"x", "y"}));
		assertEquals(size + 1, high.getSize());
		assertTrue(high.getMean() != mean);
		assertEquals(Math.min(high.getMean() - high.getVariance() - 0.5, -3.5), high.getThreshold(), 1e-12);
		// Each token maps to the successors seen for it: b to c and d, and d to none.
		assertEquals(Map.of("b", List.of("c", "d"), "d", List.of()), result.getNextPossibleSequence().get(0));

		MarkovChainModel low = new MarkovChainModel();
		low.train(TRAINING, null, " ", parameters(ThresholdType.AUTO_LOW));
		// AUTO_LOW subtracts twice the variance and has no 0.5 margin, unlike AUTO_HIGH.
		assertEquals(Math.min(low.getMean() - 2 * low.getVariance(), -3.5), low.getThreshold(), 1e-12);
		// lines padded with spaces are scored as they were learnt
		MarkovChainModel padded = new MarkovChainModel();
		padded.train(List.of(" a b c", "a b c ", "a b d", "b c a"), null, " ", parameters(ThresholdType.AUTO_LOW));
		assertEquals(low.getMean(), padded.getMean(), 1e-12);
		// Parameters made with the one-argument constructor and only the threshold type set must
		// make train throw.
		assertThrows(Exception.class, () -> new MarkovChainModel().train(TRAINING, null, " ",
				new MarkovParameters(new RedisParameters(false)).setThresholdType(ThresholdType.AUTO_LOW)));
	}
}
