package com.norvatia.ml.sequencemining.occurrencemapper;

import com.norvatia.ml.cache.redis.RedisCache;
import com.norvatia.ml.cache.redis.RedisParameters;
import com.norvatia.ml.utils.MLException;
import com.norvatia.ml.utils.Utils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Maps each first word of a pair to the set of second words seen with it, and flags a pair as an
 * anomaly the first time it is seen. The model is kept in Redis, with disk as the fallback.
 */
public class WordOccurrenceMapper {

    private static final Logger LOGGER = Logger.getLogger(WordOccurrenceMapper.class.getName());
    
    private WordOccurrenceParameters parameters;

    public WordOccurrenceMapper(WordOccurrenceParameters parameters) {
        this.parameters = parameters;
    }

    /**
     * 
     * @param modelId
     *            Model Id if an exisitng mode from ID cache filesystem is to be
     *            used, else set this to null
     * @param modelDirectoryPath
     *            Directory path of the model Id
     * @param querySequences
     *            List of query fields in String format
     * @param queryFilePath
     *            Inupt file location of query fields
     * @param delimiter
     *            Delimiter to be used
     * @param queryWords
     *            List of words(strings) of query fields
     * @param redisUp
     *            Is Redis Up ?
     * @return
     * @throws java.lang.Exception
     */
    public QueryResult runModel(String modelId, String modelDirectoryPath, List<String> querySequences,
            String queryFilePath, String delimiter, List<String[]> queryWords, boolean redisUp) throws Exception {

        //Cache File Tag
        final String modelTag = "WordOccurrenceModel.ser";
        
        //Translating Parameters
        RedisParameters redisParams = parameters.getRedisParams();
        // Throws a NullPointerException if the parameters were built with no Redis settings.
        boolean redisEnabled = redisParams.isEnableRedis();
        
        //Model
        WordOccurrenceMappingModel model = null;
        
        //Model Object Path
        String modelObjectPath = null;

        //Train flag
        boolean train = false;

        //Word Occurrence Model Creation/Reading
        if (modelId == null) {
            LOGGER.log(Level.INFO, "Creating a new Word Occurrence Mapping Model!");
            model = new WordOccurrenceMappingModel();
            //Make Model ID and write it to disk
            modelId = Utils.createModelDirectory(modelDirectoryPath);
            modelObjectPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;
            //Set Train to True
            train = true;
        } else {
            //Model path for loading and/or storing
            modelObjectPath = resolveModelObjectPath(modelDirectoryPath, modelId, modelTag);
            //Get the cached model
            model = getModel(modelId, modelTag, modelDirectoryPath, redisEnabled, redisUp, redisParams);
        }

        //Anomalies
        List<Boolean> anomalies = new ArrayList<>();

        //Taking different input cases
        if (querySequences == null) {
            if (queryFilePath == null) {
                if (queryWords == null) {
                    throw new MLException("Query inputs are all null!");
                }
                //List<String[]> queryWords
                anomalies = model.addSequences(queryWords);
            } else {
                //Convert File to List
                querySequences = Utils.convertFileToList(queryFilePath);
                //File Input
                anomalies = model.addSequences(querySequences, delimiter);
            }
        } else {
            //List<String> querySequence
            anomalies = model.addSequences(querySequences, delimiter);
        }

        //Checking for Training
        if (train) {
            //Write the new model to disk
            Utils.writeObjectIntoDisk(model, modelObjectPath);
        }

        // Runs on every call, because adding sequences changes the model even when it was only
        // loaded.
        writeModel(redisEnabled, redisUp, modelId, modelTag, model, redisParams, modelObjectPath);

        //Preparing Query Result
        QueryResult queryResult = new QueryResult();
        queryResult.setAnomalies(anomalies);
        queryResult.setModelId(modelId);

        return queryResult;
    }

    private static String resolveModelObjectPath(String modelDirectoryPath, String modelId, String modelTag) throws MLException {
        Path base = Paths.get(modelDirectoryPath).toAbsolutePath().normalize();
        Path modelPath = base.resolve(modelId).normalize();
        // The second check refuses an id that normalizes to the directory itself, such as "." or
        // an empty string.
        if (!modelPath.startsWith(base) || modelPath.equals(base)) {
            throw new MLException("Invalid model id: " + modelId);
        }
        return modelDirectoryPath + File.separator + modelId + File.separator + modelTag;
    }
    
    private WordOccurrenceMappingModel fetchModelFromRedis(
            String modelId,
            String modelTag,
            RedisParameters redisParams) throws Exception {
        long start = System.currentTimeMillis();
        WordOccurrenceMappingModel wordOccurrenceMappingModel = (WordOccurrenceMappingModel) RedisCache.getModel(modelId, modelTag,
                redisParams.getRedisDatabase(), redisParams.getRedisPassword());
        // Timing is logged before the null check, so a missing key still gets a timing line.
        LOGGER.log(Level.SEVERE, "Time taken to load model {0} from redis = {1} ms", new Object[]{modelId, System.currentTimeMillis() - start});
        if (wordOccurrenceMappingModel == null) {
            LOGGER.log(Level.SEVERE, "{0}#{1} key was not found in Redis.", new Object[]{modelId, modelTag});
            // A missing key is turned into an exception so that getModel's catch falls back to
            // disk.
            throw new MLException("key was not found in Redis");
        }
        return wordOccurrenceMappingModel;
    }
    
    private WordOccurrenceMappingModel fetchModelFromDisk(
            String modelObjectPath,
            String modelId,
            boolean keyNotFound,
            boolean redisEnabled,
            boolean redisUp) throws Exception {
        long start = System.currentTimeMillis();
        WordOccurrenceMappingModel wordOccurrenceMappingModel = (WordOccurrenceMappingModel) Utils.readObjectFromDisk(modelObjectPath);
        LOGGER.log(Level.SEVERE, 
                "keyNotFound = {0}, redisEnabled = {1}, redisUp = {2}, Time taken to load model {3} from disk = {4} ms", 
                new Object[]{keyNotFound, redisEnabled, redisUp, modelId, System.currentTimeMillis() - start});
        return wordOccurrenceMappingModel;
    }
    
    private void writeModelToRedis(boolean redisEnabled,
            boolean redisUp,
            String modelId,
            String modelTag,
            WordOccurrenceMappingModel wordOccurrenceMappingModel,
            RedisParameters redisParams) throws Exception {
        if (redisEnabled && redisUp) {
            try {
                long start = System.currentTimeMillis();
                RedisCache.pushModel(modelId,
                        modelTag,
                        wordOccurrenceMappingModel,
                        redisParams.getRedisDatabase(),
                        redisParams.getRedisPassword());
                LOGGER.log(Level.SEVERE, "Time taken to push model {0} to redis = {1} ms", new Object[]{modelId, System.currentTimeMillis() - start});
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "{0}#{1} key could not be updated in Redis.", new Object[]{modelId, modelTag});
                // Any failure to push is turned into a single MLException. Callers treat it as a
                // signal to keep the model on disk.
                throw new MLException("key could not be updated in Redis.");
            }
        }
    }
    
    private void writeModel(boolean redisEnabled,
            boolean redisUp,
            String modelId,
            String modelTag,
            WordOccurrenceMappingModel wordOccurrenceMappingModel,
            RedisParameters redisParams,
            String modelObjectPath) {

        // Set when the Redis write fails, not only when a key is missing, so a failed push also
        // sends the model to disk.
        boolean keyNotFound = false;

        //Just writing the key to Redis without the need to perform any exception handling here
        try {
            writeModelToRedis(redisEnabled, redisUp, modelId, modelTag, wordOccurrenceMappingModel, redisParams);
        } catch (Exception e) {
            keyNotFound = true;
        }

        //When Redis is down, write the model object to disk here
        if (keyNotFound || !redisEnabled || !redisUp) {
            // A failed disk write is only logged. runModel still returns its result, and the
            // changes made in this call are not saved anywhere.
            try {
                long start = System.currentTimeMillis();
                Utils.writeObjectIntoDisk(wordOccurrenceMappingModel, modelObjectPath);
                LOGGER.log(Level.SEVERE, "Time taken to write model {0} to disk = {1} ms", new Object[]{modelId, System.currentTimeMillis() - start});
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Word Occurrence {0} could not be written to disk!!", modelId);
            }
        }
    }
    
    /**
     *
     * @param modelId Model Id
     * @param modelTag Cache File Tag
     * @param modelDirectoryPath Model Directory Path
     * @param redisEnabled Redis Enabled Flag
     * @param redisUp Is Redis Up ?
     * @param redisParams Redis Parameters
     * @return Word Occurrence Mapping Model
     * @throws java.lang.Exception
     */
    public WordOccurrenceMappingModel getModel(
            String modelId,
            String modelTag,
            String modelDirectoryPath,
            boolean redisEnabled,
            boolean redisUp,
            RedisParameters redisParams) throws Exception {

        //Key not Found Flag
        boolean keyNotFound = false;

        WordOccurrenceMappingModel model = null;

        //Accessing model object from the disk
        String modelObjectPath = resolveModelObjectPath(modelDirectoryPath, modelId, modelTag);

        if (redisEnabled && redisUp) {
            try {
                model = fetchModelFromRedis(modelId, modelTag, redisParams);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while accessing {0}#{1} key in Redis.", new Object[]{modelId, modelTag});
                keyNotFound = true;
            }
        }

        // Disk is used when Redis is disabled, down, or could not return the model. Exceptions
        // from the disk read are passed to the caller.
        if (keyNotFound || !redisEnabled || !redisUp) {
            model = fetchModelFromDisk(modelObjectPath, modelId, keyNotFound, redisEnabled, redisUp);
            //Writing this back to redis so that the next access doesn't read it from disk
            //If the put() didn't fail in the very first place this is not needed
            try {
                // Copies a model read from disk back into Redis. If that fails, the failure is
                // ignored, because the disk copy is already in hand.
                writeModelToRedis(redisEnabled, redisUp, modelId, modelTag, model, redisParams);
            } catch (Exception ex) {

            }
            //Set keyNotFound to false
            keyNotFound = false;
        }

        return model;

    }

}
