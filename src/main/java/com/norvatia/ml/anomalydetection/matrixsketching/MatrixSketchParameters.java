/*
 * Holds the settings for sketch training and anomaly detection, with defaults set in the
 * constructor. Each setter returns this, so calls can be chained. Each of the four numeric setters
 * checks its argument and throws an Exception instead of storing a value out of range, leaving the
 * old value in place.
 */
package com.norvatia.ml.anomalydetection.matrixsketching;

public class MatrixSketchParameters {
	
	public enum MatrixSketchingAlgorithmType{
		DETERMINISTIC,
		RANDOMIZED
	}
	
	public enum AnomalyDetectionCriterion{
		AUTO_SET_THRESHOLD,
		CUSTOM_AUTO_SET_THRESHOLD,
		TOPSCORES_BASED,
		MANUALLY_SET_THRESHOLD
	}
	
	private MatrixSketchingAlgorithmType sketchingAlgorithm;
	private AnomalyDetectionCriterion detectionCriterion;
	private double criterionValue;
	private int anomalyWindow;
	private double anomalyCountThreshold;
	private int retrainingWindow;
	
	/**
	 * The defaults are deterministic sketching, an auto-set threshold, a criterion value and count
	 * threshold of 0, an anomaly window of 0 and a retraining window of 500. The anomaly window
	 * default of 0 is a value its own setter would refuse.
	 */
	public MatrixSketchParameters(){
		sketchingAlgorithm = MatrixSketchingAlgorithmType.DETERMINISTIC;
		detectionCriterion =  AnomalyDetectionCriterion.AUTO_SET_THRESHOLD;
		criterionValue = 0.0;
		anomalyWindow = 0;
		anomalyCountThreshold = 0.0;
		retrainingWindow = 500;
	}
	
	public MatrixSketchParameters setSketchingAlgorithm(MatrixSketchingAlgorithmType sketchingAlgorithm){
		this.sketchingAlgorithm = sketchingAlgorithm;
		return this;
	}
	
	public MatrixSketchingAlgorithmType getSketchingAlgorithm(){
		return this.sketchingAlgorithm;
	}
	
	public MatrixSketchParameters setDetectionCriterion(AnomalyDetectionCriterion detectionCriterion){
		this.detectionCriterion = detectionCriterion;
		return this;
	}
	
	public AnomalyDetectionCriterion getDetectionCriterion(){
		return this.detectionCriterion;
	}
	
	/**
	 * The range includes both ends: 0 and 1 are stored, while -0.01 and 1.01 throw.
	 */
	public MatrixSketchParameters setCriterionValue(double criterionValue) throws Exception{
		//Verify the range
		if(criterionValue < 0 || criterionValue > 1)
			throw new Exception("Criterion value should be between 0 and 1");
		this.criterionValue = criterionValue;
		return this;
	}
	
	public double getCriterionValue(){
		return this.criterionValue;
	}
	
	public int getAnomalyWindow(){
		return this.anomalyWindow;
	}
	
	/**
	 * Must be at least 1: 0 or a negative value throws and keeps the current window.
	 */
	public MatrixSketchParameters setAnomalyWindow(int anomalyWindow) throws Exception{
		if(anomalyWindow <= 0)
			throw new Exception("Anomaly window should be greater than 0");
		else
			this.anomalyWindow = anomalyWindow;
		return this;
	}
	
	public double getAnomalyCountThreshold(){
		return this.anomalyCountThreshold;
	}
	
	/**
	 * Uses the same inclusive 0 to 1 range as the criterion value, so 1.0 passes and 1.5 throws.
	 */
	public MatrixSketchParameters setAnomalyCountThreshold(double anomalyCountThreshold) throws Exception{
		if(anomalyCountThreshold < 0 || anomalyCountThreshold > 1)
			throw new Exception("Anomaly count threshold should be between 0 and 1");
		this.anomalyCountThreshold = anomalyCountThreshold;
		return this;
	}
	
	public int getRetrainingWindow(){
		return this.retrainingWindow;
	}
	
	/**
	 * Must be at least 1. The constructor's 500 applies until this is called with a valid value.
	 */
	public MatrixSketchParameters setRetrainingWindow(int retrainingWindow) throws Exception{
		if(retrainingWindow <= 0)
			throw new Exception("Retraining window should be greater than 0");
		else
			this.retrainingWindow = retrainingWindow;
		return this;
	}
}
