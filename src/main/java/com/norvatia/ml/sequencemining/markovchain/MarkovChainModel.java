/*
 * Builds a first-order Markov model of word transitions and scores word sequences against it.
 * markovModel maps each word to a WordHistogram that counts the words seen right after it, and
 * wordMap keeps one shared String per distinct word. Training passes every sequence through
 * addWords and then, unless the threshold is MANUAL, scores those same sequences to set mean,
 * variance and a threshold that is never above -3.5. Scoring sums the natural logs of the
 * transition probabilities and uses -9999.0 for a sequence that has an unseen word or transition.
 * probabilitiesAndNextSequences and updateModel also learn their input and then shift mean,
 * variance, size and threshold through updateThreshold, while lnSequenceProbability can count
 * unseen transitions in tempModel, which postUpdate clears.
 */
package com.norvatia.ml.sequencemining.markovchain;

import com.norvatia.ml.sequencemining.markovchain.MarkovParameters.QueryResultType;
import com.norvatia.ml.sequencemining.markovchain.MarkovParameters.ThresholdType;
import com.norvatia.ml.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.math3.stat.StatUtils;

/**
 * Construct a Markov Chain probability model for given transactions 
 * 
 */

public class MarkovChainModel implements Serializable{

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(MarkovChainModel.class.getName());
    /**
     * Keyed by the current word, and each histogram counts the words that followed it. The field
     * is final, so setMarkovModel adds entries into this map instead of replacing it.
     */
    private final Map<String,WordHistogram> markovModel;
    
    /**
     * WordMap keeps one shared String instance per distinct word.
     * In most cases the same word will appear again and again.
     * So, once a word is seen we map every later occurrence to the existing instance.
     **/
    private Map<String,String> wordMap;
    
    /*
     * Used for updating model on unseen patterns
     */
    private Map<String,WordHistogram> tempModel;
    /**
     * Kept as a double so the running-mean arithmetic in updateThreshold needs no casts. train
     * sets it to the number of training sequences, and updateThreshold adds one for each scored
     * sequence that is not -9999.0.
     */
    private double size = 0; //no of transactions used for model building.
    /**
     * mean and variance describe the ln sequence probabilities. They are set only by train for
     * non-MANUAL types and are then updated incrementally.
     */
    private double mean = 0;
    private double variance = 0;
    /**
     * Multiplies the variance in the AUTO_LOW threshold formula. train rejects zero for AUTO_LOW.
     */
    private int noOfFields = 0;
    private double threshold;
    /**
     * Stays null until train or the setter runs. null counts as non-MANUAL, so postUpdate and
     * updateThreshold still recompute the threshold, using the noOfFields formula.
     */
    private ThresholdType thresholdType;
    
    
    /**
     * Constructor
     */
    public MarkovChainModel() {
        wordMap = new HashMap<>();
        markovModel = new HashMap<>();
        tempModel = new HashMap<>();
        LOGGER.log(Level.INFO,"Markov Chain object initalized");
    }
    
    
    public double getThreshold() {
        return threshold;
    }
    
    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }
    
    public Map<String,WordHistogram> getMarkovModel() {
        return markovModel;
    }
    
    /**
     * Copies the given model into this model's in-memory representation,
     * sharing word instances through the word map.
     *
     */
    public void setMarkovModel(Map<String,WordHistogram> markovModel) {
        
        // A fresh wordMap replaces the old one, while markovModel keeps any entries it already
        // had. Every key and every histogram key is interned in the new map, and the first
        // occurrence becomes the shared instance. Each histogram and its map are rebuilt here, so
        // later addWords calls change only these copies and never the caller's histogram objects.
        wordMap = new HashMap<>();
        for(Map.Entry<String,WordHistogram> pair:markovModel.entrySet()) {
            
            String key = pair.getKey();
            String word = wordMap.get(key);
            if (word==null) {
                wordMap.put(key, key);
                word = key;
            }
            
            WordHistogram oldWordHistogram = pair.getValue();
            
            WordHistogram newWordHistogram = new WordHistogram();
            newWordHistogram.setTotalOccurence(oldWordHistogram.getTotalOccurence());
            
            Map<String,Integer> oldWordHistogramMap = oldWordHistogram.getWordHistogram();
            // A LinkedHashMap preserves the old map's iteration order in the copy.
            Map<String,Integer> newWordHistogramMap = new LinkedHashMap<>();

            for(Map.Entry<String,Integer> entry:oldWordHistogramMap.entrySet()) {
                String currKey = entry.getKey();
                String word_ = wordMap.get(currKey);
                if (word_==null) {
                    wordMap.put(currKey, currKey);
                    word_ = currKey;
                }
                newWordHistogramMap.put(word_,entry.getValue());
            }
            
            newWordHistogram.setWordHistogram(newWordHistogramMap);
            newWordHistogram.isSorted = oldWordHistogram.isSorted;
            // put overwrites any histogram already stored for the same word.
            this.markovModel.put(word,newWordHistogram);
        }
    }
    
    public Map<String,String> getWordMap() {
        return wordMap;
    }
    
    public double getSize() {
        return size;
    }
    
    public void setSize(double size) {
        this.size = size;
    }
    
    public double getMean() {
        return mean;
    }
    
    public void setMean(double mean) {
        this.mean = mean;
    }
    
    public double getVariance() {
        return variance;
    }
    
    public void setVariance(double variance) {
        this.variance = variance;
    }
    
    public int getNoOfFields() {
        return noOfFields;
    }
    
    public void setNoOfFields(int noOfFields) {
        this.noOfFields = noOfFields;
    }
    
    public ThresholdType getThresholdType() {
        return thresholdType;
    }
    
    public void setThresholdType(ThresholdType thresholdType) {
        this.thresholdType = thresholdType;
    }
    
    /**
     * For each transaction in trainSequence list the current word is mapped to
     * its next word and keep track of the occurrence.
     * 
     * e.g.: A B C
     * We actually map AB and BC.
     * 
     * @param trainSequences
     * @param delimiter 
     */
    public void addTrainSequences(List<String> trainSequences,String delimiter) {
       
        // Each line is split with String.split, so the delimiter is a regular expression. A
        // delimiter such as "|" or "." must be escaped, and trailing empty tokens are dropped.
        trainSequences.stream().forEachOrdered(singleLine -> {
            
            // Lines are trimmed before splitting here, and so in updateModel, which learns through
            // this method, and where they are scored.
            String[] words = singleLine.trim().split(delimiter);
            addWords(words);
        });
    }

    
    /**
     * Slightly different method from addTrainSequences(List<String> trainSequences,String delimiter)
     * 
     * Here we have already splitted the words so we just update the markov model accordingly.
     * @param trainSequences 
     */
    public void addTrainSequences(List<String[]> trainSequences) {
       
        // The arrays are used as given, with no trimming or splitting.
        trainSequences.stream().forEachOrdered(words -> {
            addWords(words);
        });
    }
    
    /**
     * A sequence of n words yields n-1 transitions. For example, "A B C" counts B after A and C
     * after B. An array with fewer than two words adds nothing, because the loop bound length-2 is
     * then negative.
     */
    private void addWords(String[] words) {
            
        for(int i=0;i<=words.length-2;i++) {
            String currword = words[i];
            String nextword = words[i+1];

            // Both words go through wordMap, so the map keys and the histogram entries share one
            // String instance per word.
            String currWord = wordMap.get(currword);
            if (currWord == null) {
                wordMap.put(currword, currword);
                currWord = currword;
            }

            String nextWord = wordMap.get(nextword);
            if (nextWord == null) {
                wordMap.put(nextword, nextword);
                nextWord = nextword;
            }

            WordHistogram wordHist = markovModel.get(currWord);

            if (wordHist==null) {
                wordHist = new WordHistogram();
            }

            wordHist.updateWord(nextWord);
            // The put matters only for a newly created histogram. For an existing one it stores
            // the same object again.
            markovModel.put(currWord, wordHist);
        }
    }       
    
    /**
     * The new sequences are learned first, and postUpdate then scores these same lines against the
     * updated model, so their transitions are already counted when their probabilities fold into
     * mean, variance and size.
     */
    public void updateModel(List<String> trainSequences,String delimiter) {
       
        addTrainSequences(trainSequences,delimiter);
        
        postUpdate(trainSequences,delimiter,null);
    }
    
    public void updateModel(List<String[]> trainSequences) {
       
        addTrainSequences(trainSequences);
        
        postUpdate(null,null,trainSequences);
    }
    
    /**
     * Its two callers each pass exactly one of trainList and trainWords as non-null, and that one
     * selects the scoring overload.
     */
    private void postUpdate(List<String> trainList,String delimiter,List<String[]> trainWords) {
        
        
        //temp model must be delete after updation because this is runtime
        //update.
        if (tempModel!=null)
            tempModel.clear();
        else
            tempModel = new HashMap<>();
        
        // For MANUAL the scoring pass is skipped. updateThreshold would return at once in that
        // case anyway.
        if (thresholdType!=ThresholdType.MANUAL) {
            
            double[] probabilities = null;
            if (trainList!=null)
                probabilities = getSequenceProbabilities(trainList,delimiter);
            else
                probabilities = getSequenceProbabilities(trainWords);
            
            updateThreshold(probabilities);
        }
        
    }
    
    /**
     * A given trainList takes precedence. The file is read through Utils only when the list is
     * null, and if both are null an exception is thrown.
     */
    public void train(List<String> trainList, String trainingFilePath, String delimiter , MarkovParameters parameters) 
        throws Exception{
        
        if (trainList==null) {
            if (trainingFilePath == null) {
                throw new Exception("Both trainList and trainingFilePath are null!!");
            }
            trainList = Utils.convertFileToList(trainingFilePath);
        }
        train(trainList,delimiter,parameters,null);
    }
    
    
    
    public void train(List<String[]> trainWords, MarkovParameters parameters) 
        throws Exception{
        
        if (trainWords==null) {
            throw new Exception("trainWords is null!!");
        }
        train(null,null,parameters,trainWords);
    }
    
    
    
    /**
     * A non-null trainWords selects the array path. The model is never cleared and size is
     * assigned, not added. A second call therefore keeps the transitions of both calls, but its
     * statistics come only from the second list.
     */
    private void train(List<String> trainList, String delimiter , MarkovParameters parameters,
    List<String[]> trainWords) 
        throws Exception{
        
        if (trainWords == null ) {
            
            addTrainSequences(trainList,delimiter);
            size = trainList.size();
        } else {
            addTrainSequences(trainWords);
            size = trainWords.size();
        }
        
        LOGGER.log(Level.INFO,"No of unique keys : {0}",markovModel.keySet().size());
        LOGGER.log(Level.INFO,"No of training sequences : {0}",size);

        // This must be stored before the branch because updateThreshold and postUpdate read it
        // later.
        thresholdType = parameters.getThresholdType();
        
        if (thresholdType == ThresholdType.MANUAL) {
            
            // With a manual threshold, mean, variance and noOfFields keep their previous values.
            threshold = parameters.getManualThreshold();
            LOGGER.log(Level.INFO,"Manual Threshold : {0}",threshold);
        } else {
                
            // The training sequences are scored against a model that already contains them.
            double[] probabilities = null;
            if (trainWords==null)
                probabilities = getSequenceProbabilities(trainList,delimiter);
            else
                probabilities = getSequenceProbabilities(trainWords);
            
            mean = StatUtils.mean(probabilities);
            // StatUtils.variance with a given mean is the bias-corrected sample variance, which
            // divides by n-1. One sequence gives 0, and an empty list gives NaN for both mean and
            // variance. NaN > -3.5 is false, so a NaN threshold is kept.
            variance = StatUtils.variance(probabilities,mean);
            
            if (thresholdType==ThresholdType.AUTO_LOW) {
              
              noOfFields = parameters.getNoOfFields();
              if (noOfFields==0) {
                  throw new Exception("No of Fields cannot be zero when "
                  + "threshold type is AUTO_LOW!");
              }
              // For example, mean -6, variance 1.5 and noOfFields 2 give -6 - 3 = -9.
              threshold = (mean - ( variance*noOfFields));
            } else {
              // For example, mean -6 and variance 1.5 give -8.0, while mean -2 and variance 0.5
              // give -3.0, which the cap below lowers to -3.5.
              threshold = (mean - variance - 0.5);
            }

            //the threshold is capped at -3.5
            if (threshold > -3.5 )
                threshold = -3.5;

            LOGGER.log(Level.INFO,"Mean : {0}",mean);
            LOGGER.log(Level.INFO,"Variance : {0}",variance);
            LOGGER.log(Level.INFO,"Threshold : {0}",threshold);
        }
    }

    
    
    /**
     * Finds the ln sequence probability and the next possible words for each
     * input sequence.
     * 
     * Given a sequence [ A B C D] the sequence probability is calculated from 
     * the probabilities P(AB), P(BC),P(CD). 
     * 
     * Each input sequence is also added to the model, and the threshold is
     * updated with the new probabilities.
     * 
     * @param inputList
     * @param delimiter
     * @return 
     * 
     */
    public QueryResult probabilitiesAndNextSequences(List<String> inputList,String delimiter){

       // Each sequence is scored against the model as it stands before the sequence is learned. A
       // transition therefore scores -9999.0 the first time, but a repeat later in the same list
       // finds the earlier copy. After the loop every non-9999 score moves mean, variance and the
       // threshold.
       QueryResult queryResult = new QueryResult();
       queryResult.setQueryResultType(QueryResultType.DEFAULT);
        
       long start = System.currentTimeMillis();
  
       List<Double> sequenceProbability = new ArrayList<>();
       List<Map<String,List<String>>> nextPossibleSequences = new ArrayList<>();
  
       for(int count = 0;count<inputList.size();count++) {
           
            String sequence = inputList.get(count);
            
            // No trim is applied before this split.
            String[] sequenceWords = sequence.split(delimiter);
            double probability = processSequenceProbability(sequenceWords);
            sequenceProbability.add(probability);
            
            //find the next possible sequences mapping for each input sequence.
            Map<String,List<String>> nextPossibleSequence = getProbableSequence(sequenceWords);
            // The next-word map is collected before addWords, so it reflects the model without
            // this sequence.
            nextPossibleSequences.add(nextPossibleSequence);
            
            //update markov model on the fly
            addWords(sequenceWords);

            // count 0 also passes this test, so the first log line covers only the first sequence,
            // and later lines cover every 500.
            if (count%500==0) {
                LOGGER.log(Level.SEVERE,"Time taken to process 500 events = {0} ms",System.currentTimeMillis()-start);
                start = System.currentTimeMillis();                    
            }
       }

       LOGGER.log(Level.SEVERE,"Time taken to process {0} events = {1} ms",
               new Object[]{inputList.size()%500,System.currentTimeMillis()-start});
       
       //update threshold with the new probabilities.
       updateThreshold(sequenceProbability.stream().mapToDouble(x->x).toArray());
       queryResult.setSequenceProbability(sequenceProbability);
       queryResult.setNextPossibleSequence(nextPossibleSequences);
       queryResult.setThreshold(threshold);
       
       return queryResult;
    }

    /**
     * Works like the delimiter overload but takes pre-split arrays and does no trimming.
     */
    public QueryResult probabilitiesAndNextSequences(List<String[]> inputList){

       QueryResult queryResult = new QueryResult();
       queryResult.setQueryResultType(QueryResultType.DEFAULT);
        
       long start = System.currentTimeMillis();
  
       List<Double> sequenceProbability = new ArrayList<>();
       List<Map<String,List<String>>> nextPossibleSequences = new ArrayList<>();
  
       for(int count = 0;count<inputList.size();count++) {
           
            String[] sequenceWords = inputList.get(count);
            double probability = processSequenceProbability(sequenceWords);
            sequenceProbability.add(probability);
            
            //find the next possible sequences mapping for each input sequence.
            Map<String,List<String>> nextPossibleSequence = getProbableSequence(sequenceWords);
            nextPossibleSequences.add(nextPossibleSequence);
            
            //update markov model on the fly
            addWords(sequenceWords);

            if (count%500==0) {
                LOGGER.log(Level.SEVERE,"Time taken to process 500 events = {0} ms",System.currentTimeMillis()-start);
                start = System.currentTimeMillis();                    
            }
       }

       LOGGER.log(Level.SEVERE,"Time taken to process {0} events = {1} ms",
               new Object[]{inputList.size()%500,System.currentTimeMillis()-start});
       
       //update threshold with the new probabilities.
       updateThreshold(sequenceProbability.stream().mapToDouble(x->x).toArray());
       queryResult.setSequenceProbability(sequenceProbability);
       queryResult.setNextPossibleSequence(nextPossibleSequences);
       queryResult.setThreshold(threshold);
       
       return queryResult;
    }

    
    //-9999.0 marks a sequence or transition not seen by the model.
    private double processSequenceProbability(String[] sequenceWords) {
        
        // The result is the sum of ln P(next | current) over each adjacent pair. For example,
        // P(B|A)=0.5 and P(C|B)=0.25 give ln 0.5 + ln 0.25 ≈ -0.693 - 1.386 = -2.079. A sequence
        // of fewer than two words scores 0. An unknown current word or transition returns -9999.0
        // at once and discards the partial sum.
        double probability = 0;

        for(int i=0;i<=(sequenceWords.length-2);i++) {

            WordHistogram wordHistogram = markovModel.get(sequenceWords[i]);
            if (wordHistogram==null) {
                probability = -9999.0;
                break;
            }

            double eventProbability = wordHistogram.getProbability(sequenceWords[i+1]);
            if (eventProbability==-9999.0) {
                probability = -9999.0;
                break;
            }
            probability += Math.log(eventProbability);
        }
        return probability;
    }

    
    /**
     * Scores the sequences without adding them to markovModel, and never changes the threshold.
     * With updateUnseenPatterns set, unseen transitions are counted in tempModel and the result is
     * flagged as updated.
     */
    public QueryResult lnSequenceProbability(List<String> inputList,String delimiter,boolean updateUnseenPatterns){

       QueryResult queryResult = new QueryResult();
       queryResult.setQueryResultType(QueryResultType.LN_SEQUENCE_PROBABILITY);
        
       long start = System.currentTimeMillis();
 
       List<Double> sequenceProbability = new ArrayList<>();

       
       for(int count = 0;count<inputList.size();count++) {
    
            String sequence = inputList.get(count);
            
            String[] sequenceWords = sequence.split(delimiter);
            
            processLnSequenceProbability(sequenceWords,sequenceProbability,updateUnseenPatterns,queryResult);

            // count!=0 skips the log for the first sequence, so each line covers 500 sequences.
            if (count%500==0 && count!=0) {
                LOGGER.log(Level.SEVERE,"Time taken to process 500 events = {0} ms",System.currentTimeMillis()-start);
                start = System.currentTimeMillis();
            }
            
       }
       
       LOGGER.log(Level.SEVERE,"Time taken to process {0} events = {1} ms",
               new Object[]{500,System.currentTimeMillis()-start});
       
       queryResult.setSequenceProbability(sequenceProbability);
       
       return queryResult;
    }
    
    
    
    /**
     * Works like the delimiter overload but takes pre-split arrays.
     */
    public QueryResult lnSequenceProbability(List<String[]> inputList,boolean updateUnseenPatterns){

       QueryResult queryResult = new QueryResult();
       queryResult.setQueryResultType(QueryResultType.LN_SEQUENCE_PROBABILITY);
        
       long start = System.currentTimeMillis();
 
       List<Double> sequenceProbability = new ArrayList<>();

       
       for(int count = 0;count<inputList.size();count++) {
    
            String[] sequenceWords = inputList.get(count);
            
            processLnSequenceProbability(sequenceWords,sequenceProbability,updateUnseenPatterns,queryResult);

            if (count%500==0 && count!=0) {
                LOGGER.log(Level.SEVERE,"Time taken to process 500 events = {0} ms",System.currentTimeMillis()-start);
                start = System.currentTimeMillis();
            }
            
       }
       
       LOGGER.log(Level.SEVERE,"Time taken to process {0} events = {1} ms",
               new Object[]{500,System.currentTimeMillis()-start});
       
       queryResult.setSequenceProbability(sequenceProbability);
       
       return queryResult;
    }
    
    
    /**
     * Both words are interned even when nothing is learned, so pure scoring still grows wordMap.
     * Every call appends exactly one value, so the output list lines up with the input by index.
     */
    private void processLnSequenceProbability(String[] sequenceWords,List<Double> sequenceProbability,
            boolean updateUnseenPatterns,QueryResult queryResult) {
       
        double probability = 0;

        for(int i=0;i<=(sequenceWords.length-2);i++) {

            String currword = sequenceWords[i];
            String nextword = sequenceWords[i+1];

            String currWord = wordMap.get(currword);
            if (currWord == null) {
                wordMap.put(currword, currword);
                currWord = currword;
            }

            String nextWord = wordMap.get(nextword);
            if (nextWord == null) {
                wordMap.put(nextword, nextword);
                nextWord = nextword;
            }               


            // With a current word unknown to markovModel, the first sighting creates a temp
            // histogram holding this transition and scores -9999.0. An unseen temp transition is
            // added and also scores -9999.0. A known temp transition adds its log, and in this
            // branch it is not counted again.
            WordHistogram wordHistogram = markovModel.get(currWord);
            if (wordHistogram==null) {
                if (updateUnseenPatterns) {
            
                    WordHistogram tempWordHistogram = null;
                    if (tempModel != null)
                        tempWordHistogram = tempModel.get(currWord);
                    else
                        tempModel = new HashMap<>();
                    
                    if (tempWordHistogram == null) {
                        tempWordHistogram = new WordHistogram();
                        tempWordHistogram.updateWord(nextWord);
                        tempModel.put(currWord,tempWordHistogram);
                        queryResult.setUpdated(true);
                        probability = -9999.0;
                        break;
                    }
                    
                    double eventProbability = tempWordHistogram.getProbability(nextWord);
                    if (eventProbability == -9999.0) {
                        tempWordHistogram.updateWord(nextWord);
                        queryResult.setUpdated(true);
                        probability = -9999.0;
                        break;
                    } 
                    probability += Math.log(eventProbability);
            
                } else {
                    probability = -9999.0;
                    break;
                }
            } else {
                
                double eventProbability = wordHistogram.getProbability(nextWord);

                if (eventProbability==-9999.0) {
                    if (updateUnseenPatterns) {

                        WordHistogram tempWordHistogram = null;
                        if (tempModel != null)
                            tempWordHistogram = tempModel.get(currWord);
                        else
                            tempModel = new HashMap<>();

                        // A new temp histogram starts from the main histogram's total occurrence
                        // count and then counts this transition. For example, if X is known but Y
                        // never followed it, "X Y" scores -9999.0 and records Y under X in
                        // tempModel.
                        if (tempWordHistogram == null) {
                            tempWordHistogram = new WordHistogram();
                            tempWordHistogram.setTotalOccurence(wordHistogram.getTotalOccurence());
                            tempWordHistogram.updateWord(nextWord);
                            tempModel.put(currWord,tempWordHistogram);
                            queryResult.setUpdated(true);
                            probability = -9999.0;
                            break;
                        }

                        // The probability is read before the hit is counted, and the count grows
                        // on every later sighting. Thus the second "X Y" adds the ln of the temp
                        // probability from its first count.
                        eventProbability = tempWordHistogram.getProbability(nextWord);
                        tempWordHistogram.updateWord(nextWord);
                        queryResult.setUpdated(true);
                        if (eventProbability == -9999.0) {
                            probability = -9999.0;
                            break;
                        }
                        probability += Math.log(eventProbability);

                    } else {
                        probability = -9999.0;
                        break;
                    }
                } else {
                           probability += Math.log(eventProbability);
                }
            }
        }
        sequenceProbability.add(probability);
    }

    /**
     * Each line is split by the regex delimiter. For every sequence the result holds a map from
     * each of its words to the words seen after that word.
     */
    public QueryResult getProbableSequence(List<String> inputList,String delimiter) {
    
        List<Map<String,List<String>>> nextPossibleSequences = new ArrayList<>();
        inputList.stream().forEachOrdered(input -> {
            
            String[] words = input.split(delimiter);
            Map<String,List<String>> nextPossibleSequence = getProbableSequence(words);
            nextPossibleSequences.add(nextPossibleSequence);

        });
        QueryResult queryResult = new QueryResult();
        queryResult.setQueryResultType(QueryResultType.NEXT_POSSIBLE_SEQUENCE); 
        queryResult.setNextPossibleSequence(nextPossibleSequences);
        return queryResult;
    }
    
    public QueryResult getProbableSequence(List<String[]> inputList) {
    
        List<Map<String,List<String>>> nextPossibleSequences = new ArrayList<>();
        inputList.stream().forEachOrdered(input -> {
            
            Map<String,List<String>> nextPossibleSequence = getProbableSequence(input);
            nextPossibleSequences.add(nextPossibleSequence);

        });
        QueryResult queryResult = new QueryResult();
        queryResult.setQueryResultType(QueryResultType.NEXT_POSSIBLE_SEQUENCE); 
        queryResult.setNextPossibleSequence(nextPossibleSequences);
        return queryResult;
    }

    /**
     * The map is a HashMap keyed by word, so repeated words in a sequence collapse into one entry
     * and the iteration order is not the word order. Unseen words get an empty list and are still
     * interned. Arrays.asList wraps the returned array in a fixed-size list.
     */
    private Map<String,List<String>> getProbableSequence(String[] words) {
        
        Map<String,List<String>> nextPossibleSequence = new HashMap<>();
        for(String word:words) {
            
            String allword = wordMap.get(word);
            if (allword == null) {
               wordMap.put(word, word);
               allword = word;
            }

            WordHistogram wordHistogram = markovModel.get(allword);

            if (wordHistogram==null) {
                LOGGER.log(Level.WARNING,"current word {0} not yet seen",allword);
                nextPossibleSequence.put(allword, new ArrayList<>());
            } else {
               nextPossibleSequence.put(allword,Arrays.asList(wordHistogram.nextPossibleWords()));
            }
        }
        
        return nextPossibleSequence;
    }
    
    /**
     * All input words share one result map, so a repeated input word overwrites its own chain.
     */
    public QueryResult getProbableChain(List<String> inputList) {
        
        Map<String,List<String>> nextPossibleSequence = new HashMap<>();
        inputList.stream().forEachOrdered(word -> {
           getProbableChain(word,nextPossibleSequence);
        });

        QueryResult queryResult = new QueryResult();
        queryResult.setQueryResultType(QueryResultType.MOST_PROBABLE_CHAIN); 
        queryResult.setMostProbableChain(nextPossibleSequence);
        return queryResult;
    }
    
    
    public QueryResult getProbableChain(String[] inputList) {
        
        Map<String,List<String>> nextPossibleSequence = new HashMap<>();
        for(String word:inputList) {
           getProbableChain(word,nextPossibleSequence);
        }
        
        QueryResult queryResult = new QueryResult();
        queryResult.setQueryResultType(QueryResultType.MOST_PROBABLE_CHAIN); 
        queryResult.setMostProbableChain(nextPossibleSequence);
        return queryResult;
    }
    
    
    //follows the most probable next word, up to 10 steps.
    private void getProbableChain(String word,Map<String,List<String>> nextPossibleSequence) {
        
        // Each step follows element 0 of nextPossibleWords and adds it, so a chain holds at most
        // 10 words. The walk stops early after adding a word that has no histogram, so A→B, B→C
        // with no entry for C gives [B, C]. A cycle such as A→B, B→A repeats until 10 words are
        // reached. An unseen start gets an empty list, and this walk does not go through wordMap.
        WordHistogram wordHistogram = markovModel.get(word);
        List<String> list = new ArrayList<>();
        
        if (wordHistogram!=null) {
            
            String[] nextPossibleWords = wordHistogram.nextPossibleWords();
            for(int i=0;i<10;i++) {
                list.add(nextPossibleWords[0]);
                wordHistogram = markovModel.get(nextPossibleWords[0]);
                if (wordHistogram==null)
                    break;
                
                nextPossibleWords = wordHistogram.nextPossibleWords();
            }
            
        } else {
            LOGGER.log(Level.WARNING,"{0} not yet seen",word);
        }
        
        nextPossibleSequence.put(word, list);
    }
    
    
    /**
     * Updates mean, variance and size incrementally with the seen probabilities
     * and recomputes the threshold.
     *
     * @param probabilities
     */
    private void updateThreshold(double[] probabilities) {
        
        // A MANUAL threshold stays as the user set it.
        if (thresholdType==ThresholdType.MANUAL)
            return;
        
        // Mean and variance are updated one point at a time, and -9999.0 entries are skipped so
        // unseen sequences do not pull the statistics. For example, size 4, mean -6, variance 1
        // and a new point -8 give size 5, mean (-24 - 8)/5 = -6.4, and variance (3·1 +
        // (-1.6)(-2))/4 = 1.55.
        double currentSize = size;
        double currentMean = 0;
        
        for(int i=0;i<probabilities.length;i++) {
            
            double newPoint = probabilities[i];
            if (newPoint==-9999.0)
                continue;
            
            currentSize += 1;
            currentMean = ((mean * size+newPoint)/(currentSize));
            variance = (((currentSize-2)*variance + ((newPoint-currentMean)*
                    (newPoint-mean)))/(currentSize-1));
            mean = currentMean;
            size = currentSize;
        }
        
        // AUTO_LOW uses the noOfFields formula.
        if (thresholdType==ThresholdType.AUTO_HIGH) {
            // For any non-MANUAL type other than AUTO_HIGH, including null, the else branch
            // applies. With noOfFields still 0 the threshold there equals the mean before the cap.
            threshold = (mean - variance - 0.5);
        } else {
            threshold = (mean - ( variance*noOfFields));
        }
        
        // The threshold is recomputed and capped even when every point was skipped or the array
        // was empty.
        if (threshold > -3.5 ) {
            threshold = -3.5;
        }
        LOGGER.log(Level.INFO,"Updating threshold of Markov Chain : {0}",threshold);
    }
    
    /**
     * Lines are trimmed and split by the regex delimiter, and the scores come back in input order
     * for train and postUpdate.
     */
    private double[] getSequenceProbabilities(List<String> inputList,String delimiter) {
        
        List<Double> probabilities = new ArrayList<>();
        inputList.stream().forEachOrdered(sequence -> {
            
           String[] sequenceWords = sequence.trim().split(delimiter);
           double probability = processSequenceProbability(sequenceWords);
           probabilities.add(probability);
        });
        
        return probabilities.stream().mapToDouble(x->x).toArray() ;
    }
    
    
    /**
     * Pre-split arrays are scored as given, and the scores come back in input order.
     */
    private double[] getSequenceProbabilities(List<String[]> inputList) {
        
        List<Double> probabilities = new ArrayList<>();
        inputList.stream().forEachOrdered(sequenceWords -> {
            
           double probability = processSequenceProbability(sequenceWords);
           probabilities.add(probability);
        });
        
        return probabilities.stream().mapToDouble(x->x).toArray() ;
    }
}
