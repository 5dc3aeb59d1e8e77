package com.norvatia.ml.sequencemining.occurrencemapper;

import java.util.List;

/**
 * Holds the result of one word occurrence query: one anomaly flag per pair and the id of the
 * model that was used or created.
 */
public class QueryResult {

    /**
     * Both fields stay null until set. The list is stored as given.
     */
    private List<Boolean> anomalies;
    private String modelId;

    /**
     * @return the anomalies
     */
    public List<Boolean> getAnomalies() {
        return anomalies;
    }

    /**
     * @param anomalies the anomalies to set
     */
    public void setAnomalies(List<Boolean> anomalies) {
        this.anomalies = anomalies;
    }

    /**
     * @return the modelId
     */
    public String getModelId() {
        return modelId;
    }

    /**
     * @param modelId the modelId to set
     */
    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

}
