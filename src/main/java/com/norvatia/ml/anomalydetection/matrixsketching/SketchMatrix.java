/*
 * Holds the settings, counters, threshold statistics and matrices of one sketch as plain fields,
 * each with a getter and a setter that read or write it directly. No setter checks its value, so
 * any number, including a negative size, and a null matrix are all accepted. Being Serializable,
 * an instance is written and read as a whole, matrices included. A new instance starts with every
 * number at zero, retrainingNeeded false and all three matrices null until a caller sets them.
 */
package com.norvatia.ml.anomalydetection.matrixsketching;

import java.io.Serializable;

import org.apache.commons.math3.linear.RealMatrix;

/**
 * Serializable state of a matrix-sketching model: the sketch settings, the sketch update matrices
 * and the projection basis, the threshold statistics and the anomaly and retraining counters.
 * MatrixSketching builds and updates it; AnomalousStateDetector stores it as sketch.ser.
 */
public class SketchMatrix implements Serializable {

	/**
	 * Fixed at 1; changing it makes sketches serialized before the change fail to read back with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Null on a new instance until set; an enum value is serialized by its name along with the
	 * rest of the state.
	 */
	private MatrixSketchParameters.MatrixSketchingAlgorithmType sketchingAlgorithm;
	private int featureSpace;
	private int reducedDimension;
	private int ell;
	private int anomalyWindow;
	private int retrainingWindow;
	/**
	 * The three counters start at 0 and this class has no increment method, so a caller counts by
	 * reading a value, adding to it and setting it back.
	 */
	private int anomalyCount;
	private int samplesInWindow;
	private int retrainingDataCount;
	private double anomalyCountThreshold;
	private double currentThreshold;
	private double currentCustomThreshold;
	private double currentMean;
	private double currentVariance;
	private double currentSize;
	/**
	 * False on a new instance; nothing in this class resets it, so once set true it stays true
	 * until a caller passes false to the setter.
	 */
	private boolean retrainingNeeded;
	/**
	 * The getters return the matrix held here rather than a copy, so setEntry or other changes
	 * made to a returned matrix change this sketch's state directly.
	 */
	private RealMatrix sketchUpdateMatrix;
	private RealMatrix randomizedSketchUpdateMatrix;
	private RealMatrix uReducedDimension;

	public MatrixSketchParameters.MatrixSketchingAlgorithmType getSketchingAlgorithm() {
		return sketchingAlgorithm;
	}

	public void setSketchingAlgorithm(MatrixSketchParameters.MatrixSketchingAlgorithmType sketchingAlgorithm) {
		this.sketchingAlgorithm = sketchingAlgorithm;
	}

	public int getFeatureSpace() {
		return featureSpace;
	}

	public void setFeatureSpace(int featureSpace) {
		this.featureSpace = featureSpace;
	}

	public int getReducedDimension() {
		return reducedDimension;
	}

	public void setReducedDimension(int reducedDimension) {
		this.reducedDimension = reducedDimension;
	}

	public int getEll() {
		return ell;
	}

	public void setEll(int ell) {
		this.ell = ell;
	}

	public int getAnomalyWindow() {
		return anomalyWindow;
	}

	public void setAnomalyWindow(int anomalyWindow) {
		this.anomalyWindow = anomalyWindow;
	}

	public int getRetrainingWindow() {
		return retrainingWindow;
	}

	public void setRetrainingWindow(int retrainingWindow) {
		this.retrainingWindow = retrainingWindow;
	}

	public int getAnomalyCount() {
		return anomalyCount;
	}

	public void setAnomalyCount(int anomalyCount) {
		this.anomalyCount = anomalyCount;
	}

	public int getSamplesInWindow() {
		return samplesInWindow;
	}

	public void setSamplesInWindow(int samplesInWindow) {
		this.samplesInWindow = samplesInWindow;
	}

	public int getRetrainingDataCount() {
		return retrainingDataCount;
	}

	public void setRetrainingDataCount(int retrainingDataCount) {
		this.retrainingDataCount = retrainingDataCount;
	}

	public double getAnomalyCountThreshold() {
		return anomalyCountThreshold;
	}

	public void setAnomalyCountThreshold(double anomalyCountThreshold) {
		this.anomalyCountThreshold = anomalyCountThreshold;
	}

	public double getCurrentThreshold() {
		return currentThreshold;
	}

	public void setCurrentThreshold(double currentThreshold) {
		this.currentThreshold = currentThreshold;
	}

	public double getCurrentCustomThreshold() {
		return currentCustomThreshold;
	}

	public void setCurrentCustomThreshold(double currentCustomThreshold) {
		this.currentCustomThreshold = currentCustomThreshold;
	}

	public double getCurrentMean() {
		return currentMean;
	}

	public void setCurrentMean(double currentMean) {
		this.currentMean = currentMean;
	}

	public double getCurrentVariance() {
		return currentVariance;
	}

	public void setCurrentVariance(double currentVariance) {
		this.currentVariance = currentVariance;
	}

	public double getCurrentSize() {
		return currentSize;
	}

	public void setCurrentSize(double currentSize) {
		this.currentSize = currentSize;
	}

	public boolean isRetrainingNeeded() {
		return retrainingNeeded;
	}

	public void setRetrainingNeeded(boolean retrainingNeeded) {
		this.retrainingNeeded = retrainingNeeded;
	}

	public RealMatrix getSketchUpdateMatrix() {
		return sketchUpdateMatrix;
	}

	public void setSketchUpdateMatrix(RealMatrix sketchUpdateMatrix) {
		this.sketchUpdateMatrix = sketchUpdateMatrix;
	}

	public RealMatrix getRandomizedSketchUpdateMatrix() {
		return randomizedSketchUpdateMatrix;
	}

	public void setRandomizedSketchUpdateMatrix(RealMatrix randomizedSketchUpdateMatrix) {
		this.randomizedSketchUpdateMatrix = randomizedSketchUpdateMatrix;
	}

	/**
	 * The getter and setter carry a capital U, so bean tools see the property as UReducedDimension
	 * rather than uReducedDimension.
	 */
	public RealMatrix getUReducedDimension() {
		return uReducedDimension;
	}

	public void setUReducedDimension(RealMatrix uReducedDimension) {
		this.uReducedDimension = uReducedDimension;
	}
}
