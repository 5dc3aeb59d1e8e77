/*
 * Runs the engines one after another on small made-up inputs and prints their results without
 * checking them. The Constream, EMA, sketching and robust-PCA engines each create a model under
 * the shared directory and then query it by the id that creation returned. The Markov chain is
 * trained and scored on one object. The matrix-sketching detector is the only engine built without
 * the shared RedisParameters.
 */
package com.norvatia.ml.example;

import com.norvatia.ml.anomalydetection.ema.EMAOutlierDetector;
import com.norvatia.ml.anomalydetection.ema.EMAParameters;
import com.norvatia.ml.anomalydetection.matrixsketching.AnomalousStateDetector;
import com.norvatia.ml.anomalydetection.matrixsketching.MatrixSketchParameters;
import com.norvatia.ml.anomalydetection.rpca.OutlierDetector;
import com.norvatia.ml.anomalydetection.rpca.RPCAParameters;
import com.norvatia.ml.cache.redis.RedisParameters;
import com.norvatia.ml.clustering.constream.ConstreamClusterer;
import com.norvatia.ml.clustering.constream.ConstreamParameters;
import com.norvatia.ml.sequencemining.markovchain.MarkovChainModel;
import com.norvatia.ml.sequencemining.markovchain.MarkovParameters;
import com.norvatia.ml.sequencemining.occurrencemapper.WordOccurrenceMapper;
import com.norvatia.ml.sequencemining.occurrencemapper.WordOccurrenceParameters;

import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates a model with each engine, in the directory given as the argument or in a new temporary
 * one, and prints what each returns.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// When no argument is given, a new temporary directory prefixed models is used, and
		// nothing here deletes it afterwards.
		String dir = args.length > 0 ? args[0] : Files.createTempDirectory("models").toString();
		RedisParameters redis = new RedisParameters(false);
		System.out.println("Models in " + dir);

		// Constream clustering of categorical records
		ConstreamClusterer clusterer = new ConstreamClusterer(new ConstreamParameters().setSimilarityThreshold(0.5)
				.setPriorities(new int[] {1, 1, 1}).setRedisParams(redis));
		// The keys of the returned map include DELETED_CLUSTER_IDS beside the model id. The first
		// other key is taken, and get throws NoSuchElementException if there is none.
		String clusterModel = clusterer.createModel(List.of(new String[] {"GET", "home", "200"},
				new String[] {"GET", "home", "200"}, new String[] {"POST", "login", "401"}), dir).keySet().stream()
				.filter(key -> !key.equals("DELETED_CLUSTER_IDS")).findFirst().get();
		System.out.println("Constream: " + clusterer.cluster(false, List.<String[]>of(new String[] {"POST", "login", "401"}),
				dir, clusterModel).getValue().get(0).get(0).getClusterId());

		// EMA: ten days of hourly counts of 10, then a spike
		EMAOutlierDetector ema = new EMAOutlierDetector(new EMAParameters().setNoOfPoints(3).setAggregationInterval(60)
				.setTimestampPattern("yyyy-MM-dd HH:mm").setZoneId(ZoneId.of("UTC")).setRedisParams(redis));
		List<String> hours = new ArrayList<>();
		// Runs while the day of the month is at most 10. That gives 24 lines a day for ten days,
		// 240 in all, with the last one an hour before the query point.
		for (LocalDateTime time = LocalDateTime.of(2024, 3, 1, 0, 0); time.getDayOfMonth() <= 10; time = time.plusHours(1)) {
			hours.add(time.toString().replace('T', ' ') + ",10");
		}
		String emaModel = ema.createModel(hours, ",", dir);
		System.out.println("EMA: " + ema.runModel(List.of("2024-03-11 00:00,100"), ",", dir, emaModel, false));

		// Matrix sketching: rows following one pattern, then a row that breaks it
		AnomalousStateDetector sketching = new AnomalousStateDetector(new MatrixSketchParameters().setAnomalyWindow(50));
		List<String> rows = new ArrayList<>();
		for (int i = 1; i <= 60; i++) {
			// The first three columns keep the ratio 1:2:3 and the fourth adds 0, 0.5 or 1 by i
			// mod 3, so i = 4 gives 4,8,12,4.5. Of the two queries, only 9,1,1,9 breaks the ratio.
			rows.add(i + "," + 2 * i + "," + 3 * i + "," + (i + 0.5 * (i % 3)));
		}
		String sketchModel = sketching.createModel(rows, ",", dir);
		// Unlike the EMA call, this runModel takes the model id and the directory before the rows.
		System.out.println("Matrix sketching: " + sketching.runModel(sketchModel, dir, List.of("5,10,15,5", "9,1,1,9"), ",", false));

		// Robust PCA on four weeks of a weekly pattern, then a spike
		OutlierDetector rpca = new OutlierDetector(new RPCAParameters().setRedisParams(redis).setWindow(100).setnRows(7)
				.setThreshold(10));
		double[] weeks = new double[28];
		for (int i = 0; i < weeks.length; i++) {
			// The value rises by 10 a day through the week, plus i mod 3, which repeats every
			// three days, so i = 6 gives 160. With nRows 7, the 28 values fold into seven rows of
			// four, one week per column.
			weeks[i] = 100 + 10 * (i % 7) + (i % 3);
		}
		String rpcaModel = rpca.createModel(dir, weeks);
		rpca.runModel(rpcaModel, dir, new ArrayList<>(List.of(300.0)), false);
		System.out.println("Robust PCA: " + rpca.getAnomalies() + " " + rpca.getExplanation());

		// Markov chain scoring of word sequences
		MarkovChainModel markov = new MarkovChainModel();
		markov.train(List.of("a b c", "a b c", "a b d"), null, " ",
				new MarkovParameters(MarkovParameters.ThresholdType.AUTO_HIGH, 0, 0, redis));
		System.out.println("Markov chain: " + markov.lnSequenceProbability(List.of("a b c", "a d"), " ", false)
				.getSequenceProbability() + " threshold " + markov.getThreshold());

		// Word occurrence mapping: a pair is flagged the first time it is seen
		WordOccurrenceMapper mapper = new WordOccurrenceMapper(new WordOccurrenceParameters(redis));
		System.out.println("Word occurrence: " + mapper.runModel(null, dir, List.of("a,b", "a,c", "a,b"), null, ",", null, false)
				.getAnomalies());
	}
}
