/*
 * Trains and applies an anomaly model kept as a serialized SketchMatrix on disk. createModel turns
 * delimited lines into a feature-by-point matrix and trains a MatrixSketching on it with the held
 * parameters. It then writes the resulting sketch to sketch.ser in a new model folder and returns
 * that folder's id. runModel reads the file back, runs detection on new points, writes the sketch
 * back to the same file and returns the explanation map. A model id must therefore come from
 * createModel before runModel can use it, and every successful runModel call replaces the stored
 * sketch.
 */
package com.norvatia.ml.anomalydetection.matrixsketching;

import com.norvatia.ml.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

public class AnomalousStateDetector {
	
	/**
	 * Read at call time by both operations: createModel takes the training settings, runModel the
	 * detection criterion and its value.
	 */
	private MatrixSketchParameters matrixSketchParameters;
	
	public AnomalousStateDetector(MatrixSketchParameters matrixSketchParameters) throws Exception{
		if(matrixSketchParameters == null)
			throw new Exception("Specify MatrixSketchParameters");
		this.matrixSketchParameters = matrixSketchParameters;
	}
	
	public String createModel(String trainingFilePath, String delimiter, String modelDirectoryPath) throws Exception{
		return createModel(Utils.convertFileToList(trainingFilePath), delimiter, modelDirectoryPath);
	}
	
	public String createModel(List<String> trainingPoints, String delimiter, String modelDirectoryPath) throws Exception{
		
		// The returned id names the subfolder that holds sketch.ser, and runModel rebuilds the
		// same path from it.
		String modelId = Utils.createModelDirectory(modelDirectoryPath);

		String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + "sketch.ser";

		// Points become columns, so 1000 lines of 3 values each give a 3x1000 matrix.
		RealMatrix trainingMatrix = MatrixUtils.createRealMatrix(getTransposedDoubleArray(trainingPoints, delimiter));
		MatrixSketching matrixSketch = new MatrixSketching();

		matrixSketch.train(trainingMatrix, matrixSketchParameters.getSketchingAlgorithm(), 
						   matrixSketchParameters.getAnomalyWindow(), matrixSketchParameters.getRetrainingWindow(), 
						   matrixSketchParameters.getAnomalyCountThreshold());
		
		SketchMatrix sketch = matrixSketch.getSketch();
		
		if(sketch == null)
			throw new Exception("Model creation failed. Sketch Matrix is null.");
		
		//Serialize sketch matrix
		try( ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(modelPath)) ){
			out.writeObject(sketch);
		}
		catch(Exception e){
			throw new Exception("Serialization of sketch matrix failed");
		}
		
		return modelId;
	}

	public Map<Integer, List<Integer>> runModel(String modelId, String modelDirectoryPath, String queryFilePath, 
										   		String delimiter, boolean retrain) throws Exception{
		return runModel(modelId, modelDirectoryPath, Utils.convertFileToList(queryFilePath), delimiter, retrain);
	}
	
	public Map<Integer, List<Integer>> runModel(String modelId, String modelDirectoryPath, List<String> currentPoints, 
			                            String delimiter, boolean retrain) throws Exception{
		
		MatrixSketchParameters.AnomalyDetectionCriterion criterion = matrixSketchParameters.getDetectionCriterion();

		double criterionValue = matrixSketchParameters.getCriterionValue(); 
		
		SketchMatrix sketch;

		String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + "sketch.ser";

		// A modelId such as ../other normalizes to a path outside the model directory, so the
		// lookup stops before any file is opened.
		if(!isInsideDirectory(modelDirectoryPath, modelPath))
			throw new Exception("Model not found");

		// Deserialize sketch matrix
		try ( ObjectInputStream in = new ObjectInputStream(new FileInputStream(modelPath)) ){
			sketch = (SketchMatrix) in.readObject();
		}
		catch(FileNotFoundException fnfException){
			throw new Exception("Model not found");
		}
		catch(Exception e){
			throw new Exception("Problem while deserializing sketch matrix");
		}

		RealMatrix queryMatrix = MatrixUtils.createRealMatrix(getTransposedDoubleArray(currentPoints, delimiter));

		MatrixSketching matrixSketch = new MatrixSketching();
		matrixSketch.setSketch(sketch);
		// The sketch is fetched and written back whatever retrain is, so the file holds the
		// detector's state after this call.
		matrixSketch.detect(queryMatrix, criterion, criterionValue, retrain);

		// Get new sketch matrix once the detect function is complete
		sketch = matrixSketch.getSketch();

		// Serialize new sketch matrix
		try( ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(modelPath)) ){
			out.writeObject(sketch);
		}
		catch(FileNotFoundException fnfException){
			throw new Exception("Model not found - Update failed");
		}
		catch(Exception e){
			throw new Exception("Problem while serializing sketch matrix!");
		}
		
		return matrixSketch.getExplanation();
    }
	
    private static boolean isInsideDirectory(String directoryPath, String filePath){
    	// Adding the separator before normalizing makes base the directory itself, and
    	// Path.startsWith compares whole name elements, so a sibling folder models2 does not count
    	// as inside models.
    	Path base = Paths.get(directoryPath + File.separator).toAbsolutePath().normalize();
    	Path file = Paths.get(filePath).toAbsolutePath().normalize();
    	// The directory path on its own is refused, so only paths beneath it pass.
    	return file.startsWith(base) && !file.equals(base);
    }
    
    /**
     * Each input line, split on the delimiter, becomes one column, with one row per feature: the
     * lines "1,2", "3,4" and "5,6" with delimiter "," give a 2x3 array {{1,3,5},{2,4,6}}.
     */
    private double[][] getTransposedDoubleArray(List<String> data, String delimiter){
    	
    	// The column count comes from the first line. An empty list fails here, extra values on
    	// later lines are ignored, and a shorter line throws. String.split treats the delimiter as
    	// a regular expression.
    	int features = data.get(0).split(delimiter).length;
		double[][] doubleArray = new double[features][data.size()];
		
		for(int i=0; i < data.size(); i++){
			String[] values = data.get(i).split(delimiter);
			for(int j=0; j < features; j++)
				doubleArray[j][i] = Double.parseDouble(values[j]);
		}
		return doubleArray;
    }
    
    /**
     * New parameters apply from the next createModel or runModel call, and a stored model keeps
     * the sketch it was trained with.
     */
    public void setMatrixSketchParameters(MatrixSketchParameters newMSParameters){
    	this.matrixSketchParameters = newMSParameters;
    }
}
