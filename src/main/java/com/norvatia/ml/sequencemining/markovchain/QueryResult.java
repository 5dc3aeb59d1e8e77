package com.norvatia.ml.sequencemining.markovchain;

import com.norvatia.ml.sequencemining.markovchain.MarkovParameters.QueryResultType;

import java.util.List;
import java.util.Map;

/**
 * Holds the result of one query. Which of the list and map fields carry data depends on
 * queryResultType; the others are left null.
 */
public class QueryResult {

    //Query result parameters
    private QueryResultType queryResultType;
    /**
     * Stays 0.0 unless setThreshold is called.
     */
    private double threshold;
    private List<Double> sequenceProbability;
    private List<Map<String,List<String>>> nextPossibleSequence;
    private Map<String,List<String>> mostProbableChain;
    
    //Updated Indicator
    private boolean updated;

    /**
     * @return the queryResultType
     */
    public QueryResultType getQueryResultType() {
        return queryResultType;
    }

    /**
     * @param queryResultType the queryResultType to set
     */
    public void setQueryResultType(QueryResultType queryResultType) {
        this.queryResultType = queryResultType;
    }

    /**
     * @param threshold the threshold to set
     */
    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    /**
     * @return the threshold
     */
    public double getThreshold() {
        return threshold;
    }

    /**
     * @return the sequenceProbability
     */
    public List<Double> getSequenceProbability() {
        return sequenceProbability;
    }

    /**
     * @param sequenceProbability the sequenceProbability to set
     */
    public void setSequenceProbability(List<Double> sequenceProbability) {
        this.sequenceProbability = sequenceProbability;
    }

    /**
     * @return the nextPossibleSequence
     */
    public List<Map<String,List<String>>> getNextPossibleSequence() {
        return nextPossibleSequence;
    }

    /**
     * @param nextPossibleSequence the nextPossibleSequence to set
     */
    public void setNextPossibleSequence(List<Map<String,List<String>>> nextPossibleSequence) {
        this.nextPossibleSequence = nextPossibleSequence;
    }

    /**
     * @return the mostProbableChain
     */
    public Map<String,List<String>> getMostProbableChain() {
        return mostProbableChain;
    }

    /**
     * @param mostProbableChain the mostProbableChain to set
     */
    public void setMostProbableChain(Map<String, List<String>> mostProbableChain) {
        this.mostProbableChain = mostProbableChain;
    }

    /**
     * @return the updated
     */
    public boolean isUpdated() {
        return updated;
    }

    /**
     * @param updated the updated to set
     */
    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

}
