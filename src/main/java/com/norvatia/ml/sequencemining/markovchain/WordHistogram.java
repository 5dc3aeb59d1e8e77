/*
 * Counts how often each word occurs and keeps a running total, so a word's probability is its
 * count divided by that total. Ranked lookups sort the map by count in descending order, but only
 * when needed. The isSorted flag tracks this: updateWord and setWordHistogram clear it, and sort
 * sets it again.
 */
package com.norvatia.ml.sequencemining.markovchain;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WordHistogram implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * A LinkedHashMap keeps insertion order, so sort can fix the ranking by rebuilding the map in
     * count order.
     */
    private Map<String,Integer> wordHistogram;
    public boolean isSorted;
    /**
     * Only updateWord adds to this; setWordHistogram leaves it unchanged, so probabilities use
     * whatever total is stored.
     */
    private int totalOccurence;

    public WordHistogram() {
        this.wordHistogram = new LinkedHashMap<>();
        isSorted = true;
    }
    
    /**
     * 
     * @return Keyset of the Word Histogram
     */
    public Set<String> getKeySet(){
        return wordHistogram.keySet();
    }

    /**
     * @return the totalOccurence
     */
    public int getTotalOccurence() {
        return totalOccurence;
    }

    /**
     * @param totalOccurence the totalOccurence to set
     */
    public void setTotalOccurence(int totalOccurence) {
        this.totalOccurence = totalOccurence;
    }

    /**
     * @return the wordHistogram
     */
    public Map<String, Integer> getWordHistogram() {
        return wordHistogram;
    }

    /**
     * @param wordHistogram the wordHistogram to set
     */
    public void setWordHistogram(Map<String, Integer> wordHistogram) {
        this.wordHistogram = wordHistogram;
        isSorted = false;
    }

    public void updateWord(String word) {
        updateWord(word, 1);
    }

    /**
     * For example, updateWord("a") twice and then updateWord("b", 3) gives a=2, b=3 and a total of
     * 5.
     */
    public void updateWord(String word, int updateCount) {
        isSorted = false;
        int count = getCount(word);
        wordHistogram.put(word, count + updateCount);
        this.totalOccurence += updateCount;
    }

    public String[] nextPossibleWords() {
        return nextNPossibleWords(10);
    }

    /**
     * Sorts the map in place first. If n is larger than the number of words, all keys come back;
     * with the counts above, n=1 gives ["b"].
     */
    public String[] nextNPossibleWords(int n) {
        sort();
        return wordHistogram.keySet().stream().limit(n).toArray(String[]::new);
    }
    
    public void sort(){
        if (!isSorted) {
            //Sort the wordHistogram according to its values in the descending order.
            List<Map.Entry<String, Integer>> entrySet = new LinkedList<>(wordHistogram.entrySet());
            // Collections.sort is stable, so words with equal counts keep their previous relative
            // order.
            Collections.sort(entrySet,
                    (o1, o2) -> o2.getValue().compareTo(o1.getValue())
            );
            // Clearing the map and putting the entries back in sorted order is what sets the
            // LinkedHashMap's iteration order.
            wordHistogram.clear();
            for (Map.Entry<String, Integer> value : entrySet) {
                wordHistogram.put(value.getKey(), value.getValue());
            }
            isSorted = true;
        }
    }

    public double getProbability(String word) {
        Integer count = wordHistogram.get(word);
        if (count == null) {
            // An unseen word returns -9999 instead of 0.
            return -9999d;
        }
        // With the counts above, "a" gives 2/5 = 0.4.
        return (double) count / totalOccurence;
    }

    public int getCount(String word) {
        Integer count = wordHistogram.get(word);
        if (count == null) {
            return 0;
        }
        return count;
    }
    
    @Override
    public String toString() {
        // Each line is "key,probability", listed in the map's current order, which is not sorted
        // unless sort ran before.
        StringBuffer str = new StringBuffer("");
        for(String key : wordHistogram.keySet()) {
            str.append("\n"+key+","+getProbability(key));
        }
        return str.toString();
    }

}
