package com.norvatia.ml.sequencemining.occurrencemapper;

import com.norvatia.ml.utils.MLException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Records which second words have been seen with each first word. uniqueWords keeps every word in
 * the order it was first seen; wordMap goes from a first word to its second words.
 */
public class WordOccurrenceMappingModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> uniqueWords;
    private Map<String, Set<String>> wordMap;

    public WordOccurrenceMappingModel() {
        this.uniqueWords = new ArrayList<>();
        this.wordMap = new HashMap<>();
    }

    /**
     * @return the uniqueWords
     */
    public List<String> getUniqueWords() {
        return uniqueWords;
    }

    /**
     * @param uniqueWords the uniqueWords to set
     */
    public void setUniqueWords(List<String> uniqueWords) {
        this.uniqueWords = uniqueWords;
    }

    /**
     * @return the wordMap
     */
    public Map<String, Set<String>> getWordMap() {
        return wordMap;
    }

    /**
     * @param wordMap the wordMap to set
     */
    public void setWordMap(Map<String, Set<String>> wordMap) {
        this.wordMap = wordMap;
    }

    /**
     *
     * @param trainSequences Lines, each holding two words to be mapped with each other
     * @param delimiter Delimiter of the two words
     * @return an Array of anomaly indicators
     */
    public List<Boolean> addSequences(List<String> trainSequences, String delimiter) {
        return trainSequences.stream().map(singleLine -> {
            // The delimiter is treated as a regex by String.split. Trailing empty parts are
            // dropped, so "a," split on "," gives one part and is flagged as an anomaly.
            String[] words = singleLine.trim().split(delimiter);
            try {
                return addWords(words);
            } catch (MLException e) {
                // A line that does not hold exactly two words counts as an anomaly and changes
                // nothing, so the output list always lines up one to one with the input.
                return true;
            }
        }).collect(Collectors.toList());
    }

    /**
     *
     * @param trainSequences Arrays of two words to be mapped with each other
     * @return an Array of anomaly indicators
     */
    public List<Boolean> addSequences(List<String[]> trainSequences) {
        return trainSequences.stream().map(words -> {
            try {
                return addWords(words);
            } catch (MLException e) {
                return true;
            }
        }).collect(Collectors.toList());
    }

    private boolean addWords(String[] words) throws MLException {
        if (words.length != 2) {
            throw new MLException("The no of words in a sequence to be mapped should be equal to two!");
        }
        boolean anomaly = false;
        String key, value;
        int keyIndex, valueIndex;
        // indexOf is a linear scan, so each pair costs time in proportion to the number of unique
        // words.
        keyIndex = uniqueWords.indexOf(words[0]);
        if (keyIndex == -1) {
            //First Entry
            uniqueWords.add(words[0]);
            keyIndex = uniqueWords.size() - 1;
        }
        valueIndex = uniqueWords.indexOf(words[1]);
        if (valueIndex == -1) {
            //First Entry
            uniqueWords.add(words[1]);
            valueIndex = uniqueWords.size() - 1;
        }

        key = uniqueWords.get(keyIndex);
        value = uniqueWords.get(valueIndex);
        Set<String> values = null;
        // Returns true only for a pair never seen before, and records it so the same pair is not
        // flagged again. Example: adding (a,b) gives true, adding (a,b) again gives false, and
        // adding (a,c) then gives true.
        if (wordMap.containsKey(key)) {
            values = wordMap.get(key);
            //Anomaly Detection
            if (!values.contains(value)) {
                values.add(value);
                anomaly = true;
            }
        } else {
            values = new HashSet<>();
            values.add(value);
            wordMap.put(key, values);
            //Anomaly Detection
            anomaly = true;
        }
        return anomaly;
    }

    public String[] nextNPossibleWords(String key, int n) {
        if (!wordMap.containsKey(key)) {
            // Returns null, not an empty array, for a key that has never been seen as a first
            // word.
            return null;
        }
        // The words come from a HashSet, so which n of them are returned is not set by frequency
        // or insertion order.
        return wordMap.get(key).stream().limit(n).toArray(String[]::new);
    }

}
