package com.norvatia.ml.clustering.constream;

import com.norvatia.ml.cache.redis.RedisCache;
import com.norvatia.ml.cache.redis.RedisParameters;
import com.norvatia.ml.utils.MLException;
import com.norvatia.ml.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Clustering engine that performs clustering using Constream clustering
 * algorithm.
 *
 */
public class ConstreamClusterer {

  /**
   * Logger for clustering engine of the library.
   */
  private static final Logger LOGGER = Logger.getLogger(ConstreamClusterer.class.getName());

  /**
   * Parameters for Constream clustering.
   */
  private ConstreamParameters parameters;
  /**
   * Never assigned by any code in this class, so the getter returns null unless another member of
   * the package sets it.
   */
  private List<Long> trainingDataClusterIndices;

  /**
   * Public constructor for creating clustering engine.
   *
   * @param parameters Parameters for clustering.
   * @throws MLException Parameters cannot be null.
   */
  public ConstreamClusterer(ConstreamParameters parameters) throws MLException {
    // Failing here keeps every later method free of null checks on parameters, though redisParams
    // inside it may still be null.
    if (parameters == null) {
      throw new MLException("Clustering parameters cannot be null!");
    }
    this.parameters = parameters;
  }

  public List<Long> getTrainingDataClusterIndices() {
    return trainingDataClusterIndices;
  }

  /**
   * Cluster training points and generate a model that can be used to predict
   * points. The model is saved in a newly created directory named by its
   * model id.
   *
   * @param trainingFilePath Path of the file containing training points.
   * @param delimiter Delimiter in the training data.
   * @param modelDirectoryPath Path of the directory where model needs to be
   * saved.
   * @return Map of model id and the list of Cluster Ids for each point, plus
   * the deleted cluster ids.
   * @throws Exception Model could not be created or saved.
   */
  public Map<String, List<List<Long>>> createModel(String trainingFilePath, String delimiter, String modelDirectoryPath) throws Exception {
    // The whole file is read into memory as one string per line before clustering starts.
    return createModel(Utils.convertFileToList(trainingFilePath), delimiter, modelDirectoryPath);
  }

  /**
   * Cluster training points and generate a model that can be used to predict
   * points. The model is saved in a newly created directory named by its
   * model id.
   *
   * @param trainingPoints List of training points.
   * @param delimiter Delimiter in the training data.
   * @param modelDirectoryPath Path of the directory where model needs to be
   * saved.
   * @return Map of model id and the list of Cluster Ids for each point, plus
   * the deleted cluster ids.
   * @throws Exception Model could not be created or saved.
   */
  private Map<String, List<List<Long>>> createModel(List<String> trainingPoints, String delimiter, String modelDirectoryPath) throws Exception {
    // The model directory is created before clustering runs, so a failure in clustering or writing
    // leaves an empty or partial directory behind.
    String modelId = Utils.createModelDirectory(modelDirectoryPath);
    String modelTag = "constream.ser";
    String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;

    double similarityThreshold = parameters.getSimilarityThreshold();
    double lambda = parameters.getLambda();
    int maxClusters = parameters.getMaxClusters();
    int[] priorities = parameters.getPriorities();
    List<Integer> excludeFields = parameters.getExcludeFields();
    RedisParameters redisParams = parameters.getRedisParams();

    Constream clusterModel = new Constream(
            similarityThreshold,
            lambda,
            maxClusters,
            priorities,
            excludeFields
    );

    // The key holds the ids of clusters dropped during this run and the value holds the cluster
    // details assigned to each input point, in input order.
    Map.Entry<Set<Long>, List<List<ClusterDetails>>> clusterDetailsMap = clusterModel.cluster(trainingPoints, delimiter);

    // Each point can map to several clusters, so the result is a list of id lists rather than one
    // id per point.
    List<List<Long>> ids = new ArrayList<>();
    for (List<ClusterDetails> list : clusterDetailsMap.getValue()) {
      List<Long> clusterIds = list.stream()
              .map(id -> id.getClusterId())
              .collect(Collectors.toList());
      ids.add(clusterIds);
    }

    Map<String, List<List<Long>>> results = new HashMap<>();
    results.put(modelId, ids);
    List<List<Long>> deletedIds = new ArrayList<>();
    // The deleted ids are wrapped as a single inner list so they fit the same List<List<Long>>
    // value type as the per-point ids.
    deletedIds.add(new ArrayList<>(clusterDetailsMap.getKey()));
    // This fixed key sits in the same map as the model id, so callers must tell the two entries
    // apart by this literal name.
    results.put("DELETED_CLUSTER_IDS", deletedIds);

    // The disk copy is written before the Redis push, so disk holds the model even when the cache
    // update fails.
    Utils.writeObjectIntoDisk(clusterModel, modelPath);

    if (redisParams.isEnableRedis()) {
      try {
        RedisCache.pushModel(modelId, modelTag, clusterModel, redisParams.getRedisDatabase(), redisParams.getRedisPassword());
      } catch (Exception e) {
        // A failed push is only logged at INFO; the call still succeeds because the model is
        // already on disk.
        LOGGER.log(Level.INFO, "{0}#{1} key could not be updated in Redis.", new Object[]{modelId, modelTag});
      }
    }
    return results;
  }

  /**
   * Cluster training points and generate a model that can be used to predict
   * points. The model is saved in a newly created directory named by its
   * model id.
   *
   * @param trainingPoints List of training points.
   * @param modelDirectoryPath Path of the directory where model needs to be
   * saved.
   * @return Map of model id and the list of Cluster Ids for each point, plus
   * the deleted cluster ids.
   * @throws Exception Model could not be created or saved.
   */
  public Map<String, List<List<Long>>> createModel(List<String[]> trainingPoints, String modelDirectoryPath) throws Exception {
    String modelId = Utils.createModelDirectory(modelDirectoryPath);
    String modelTag = "constream.ser";
    String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;

    double similarityThreshold = parameters.getSimilarityThreshold();
    double lambda = parameters.getLambda();
    int maxClusters = parameters.getMaxClusters();
    int[] priorities = parameters.getPriorities();
    List<Integer> excludeFields = parameters.getExcludeFields();
    RedisParameters redisParams = parameters.getRedisParams();

    Constream clusterModel = new Constream(
            similarityThreshold,
            lambda,
            maxClusters,
            priorities,
            excludeFields
    );

    // Array input skips delimiter splitting; each array already holds the fields of one point.
    Map.Entry<Set<Long>, List<List<ClusterDetails>>> clusterDetailsMap = clusterModel.cluster(trainingPoints);

    List<List<Long>> ids = new ArrayList<>();
    for (List<ClusterDetails> list : clusterDetailsMap.getValue()) {
      List<Long> clusterIds = list.stream()
              .map(id -> id.getClusterId())
              .collect(Collectors.toList());
      ids.add(clusterIds);
    }

    Map<String, List<List<Long>>> results = new HashMap<>();
    results.put(modelId, ids);
    List<List<Long>> deletedIds = new ArrayList<>();
    deletedIds.add(new ArrayList<>(clusterDetailsMap.getKey()));
    results.put("DELETED_CLUSTER_IDS", deletedIds);

    Utils.writeObjectIntoDisk(clusterModel, modelPath);

    if (redisParams.isEnableRedis()) {
      try {
        RedisCache.pushModel(modelId, modelTag, clusterModel, redisParams.getRedisDatabase(), redisParams.getRedisPassword());
      } catch (Exception e) {
        LOGGER.log(Level.INFO, "{0}#{1} key could not be updated in Redis.", new Object[]{modelId, modelTag});
      }
    }
    return results;
  }

  /**
   * Add training points to static clusters and generate a model that can be
   * used to predict points. The model is saved in a newly created directory
   * named by its model id.
   *
   * @param trainingPoints List of training points.
   * @param modelDirectoryPath Path of the directory where model needs to be
   * saved.
   * @param userGroupMap group map provided by the user.
   * @return Map of model id and the list of Cluster Ids for each point.
   * @throws Exception Model could not be created or saved.
   */
  public Map<String, List<List<Long>>> createModel(List<String[]> trainingPoints, String modelDirectoryPath, Map<String, List<Long>> userGroupMap) throws Exception {
    String modelId = Utils.createModelDirectory(modelDirectoryPath);
    // Static models use their own file and Redis tag, so they never overwrite a dynamic model of
    // the same id.
    String modelTag = "constream-static.ser";
    String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;

    double similarityThreshold = parameters.getSimilarityThreshold();
    double lambda = parameters.getLambda();
    int maxClusters = parameters.getMaxClusters();
    int[] priorities = parameters.getPriorities();
    List<Integer> excludeFields = parameters.getExcludeFields();
    RedisParameters redisParams = parameters.getRedisParams();

    Constream clusterModel = new Constream(
            similarityThreshold,
            lambda,
            maxClusters,
            priorities,
            excludeFields
    );

    // No deleted cluster ids are returned here, unlike the dynamic createModel overloads.
    List<List<ClusterDetails>> clusterDetails = clusterModel.addToStaticClusters(trainingPoints, userGroupMap);

    List<List<Long>> ids = new ArrayList<>();
    for (List<ClusterDetails> details : clusterDetails) {
      List<Long> clusterIds = details
              .stream()
              .map(detail -> detail.getClusterId())
              .collect(Collectors.toList());
      ids.add(clusterIds);
    }

    Map<String, List<List<Long>>> results = new HashMap<>();
    results.put(modelId, ids);

    Utils.writeObjectIntoDisk(clusterModel, modelPath);

    if (redisParams.isEnableRedis()) {
      try {
        RedisCache.pushModel(modelId, modelTag, clusterModel, redisParams.getRedisDatabase(), redisParams.getRedisPassword());
      } catch (Exception e) {
        LOGGER.log(Level.INFO, "{0}#{1} key could not be updated in Redis.", new Object[]{modelId, modelTag});
      }
    }
    return results;
  }

  /**
   * Cluster query points, using existing model and return the assigned clusters
   * for each point.
   *
   * @param redisUp <code>true</code> if Redis is up and running.
   * @param queryFilePath Path of the file containing query points.
   * @param delimiter Delimiter in query data.
   * @param modelDirectoryPath Path of the directory containing model.
   * @param modelId Id of the model to be used.
   * @return Deleted cluster ids and cluster details for each point.
   * @throws Exception Model does not exist.
   */
  public Map.Entry<Set<Long>, List<List<ClusterDetails>>> cluster(boolean redisUp, String queryFilePath, String delimiter, String modelDirectoryPath, String modelId) throws Exception {
    // The query file is read fully into memory before the model is loaded.
    return cluster(redisUp, Utils.convertFileToList(queryFilePath), delimiter, modelDirectoryPath, modelId);
  }

  /**
   * Cluster query points, using existing model and return the assigned clusters
   * for each point.
   *
   * @param redisUp <code>true</code> if Redis is up and running.
   * @param queryPoints List of query points.
   * @param delimiter Delimiter in query data.
   * @param modelDirectoryPath Path of the directory containing model.
   * @param modelId Id of the model to be used.
   * @return Deleted cluster ids and cluster details for each point.
   * @throws MLException Model does not exist.
   */
  private Map.Entry<Set<Long>, List<List<ClusterDetails>>> cluster(
          boolean redisUp,
          List<String> queryPoints,
          String delimiter,
          String modelDirectoryPath,
          String modelId) throws MLException {

    String modelTag = "constream.ser";
    String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;

    RedisParameters redisParams = parameters.getRedisParams();
    boolean redisEnabled = redisParams.isEnableRedis();
    boolean keyNotFound = false;

    // The model is updated in place by clustering, so it is written back below to keep the next
    // call consistent with this one.
    Constream clusterModel = getModel(redisEnabled, modelPath, modelId, modelTag, redisParams);

    Map.Entry<Set<Long>, List<List<ClusterDetails>>> clusterDetailsMap = clusterModel.cluster(queryPoints, delimiter);
    // When Redis is enabled and up, the updated model goes only to Redis and the disk copy is left
    // stale.
    if (redisEnabled && redisUp) {
      try {
        RedisCache.pushModel(modelId, modelTag, clusterModel, redisParams.getRedisDatabase(), redisParams.getRedisPassword());
      } catch (Exception e) {
        LOGGER.log(Level.INFO, "{0}#{1} key could not be updated in Redis.", new Object[]{modelId, modelTag});
        keyNotFound = true;
      }
    }

    // Disk is the fallback store: it is written when Redis is off, down, or the push failed, so
    // the latest model is always kept in one of the two.
    if (keyNotFound || !redisEnabled || !redisUp) {
      try {
        Utils.writeObjectIntoDisk(clusterModel, modelPath);
      } catch (Exception e) {
        throw new MLException(e);
      }
    }

    return clusterDetailsMap;
  }

  /**
   * Cluster query points, using existing model and return the assigned clusters
   * for each point.
   *
   * @param redisUp <code>true</code> if Redis is up and running.
   * @param queryPoints List of query points with individual fields in an array.
   * @param modelDirectoryPath Path of the directory containing model.
   * @param modelId Id of the model to be used.
   * @return Deleted cluster ids and cluster details for each point.
   * @throws MLException Model does not exist.
   */
  public Map.Entry<Set<Long>, List<List<ClusterDetails>>> cluster(
          boolean redisUp,
          List<String[]> queryPoints,
          String modelDirectoryPath,
          String modelId) throws MLException {

    String modelTag = "constream.ser";
    String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;

    RedisParameters redisParams = parameters.getRedisParams();
    boolean redisEnabled = redisParams.isEnableRedis();
    boolean keyNotFound = false;

    Constream clusterModel = getModel(redisEnabled, modelPath, modelId, modelTag, redisParams);
    // Current parameter values override the ones saved with the model, so the clustering settings
    // can change between calls. Exclude fields are not overridden here.
    clusterModel.setLambda(parameters.getLambda())
            .setMaxClusters(parameters.getMaxClusters())
            .setPriorities(parameters.getPriorities())
            .setSimilarityThreshold(parameters.getSimilarityThreshold());

    Map.Entry<Set<Long>, List<List<ClusterDetails>>> clusterIndices = clusterModel.cluster(queryPoints);
    if (redisEnabled && redisUp) {
      try {
        RedisCache.pushModel(modelId, modelTag, clusterModel, redisParams.getRedisDatabase(), redisParams.getRedisPassword());
      } catch (Exception e) {
        LOGGER.log(Level.INFO, "{0}#{1} key could not be updated in Redis.", new Object[]{modelId, modelTag});
        keyNotFound = true;
      }
    }

    if (keyNotFound || !redisEnabled || !redisUp) {
      try {
        Utils.writeObjectIntoDisk(clusterModel, modelPath);
      } catch (Exception e) {
        throw new MLException(e);
      }
    }

    return clusterIndices;
  }

  /**
   * Add points to the static clusters of an existing model.
   *
   * @param redisUp <code>true</code> if Redis is up and running.
   * @param queryPoints List of query points with individual fields in an array.
   * @param modelDirectoryPath Path of the directory containing model.
   * @param modelId Id of the model to be used.
   * @param userClusterMap Group ids given by the user.
   * @return Cluster Indices and details for each point.
   * @throws MLException Model does not exist.
   */
  public List<List<ClusterDetails>> cluster(
          boolean redisUp,
          List<String[]> queryPoints,
          String modelDirectoryPath,
          String modelId,
          Map<String, List<Long>> userClusterMap) throws MLException {

    String modelTag = "constream-static.ser";
    String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;

    RedisParameters redisParams = parameters.getRedisParams();
    boolean redisEnabled = redisParams.isEnableRedis();
    boolean keyNotFound = false;
    Constream clusterModel = getModel(redisEnabled, modelPath, modelId, modelTag, redisParams);

    // No parameter override happens here, so the model keeps the settings it was saved with.
    List<List<ClusterDetails>> clusterIndices = clusterModel.addToStaticClusters(queryPoints, userClusterMap);
    if (redisEnabled && redisUp) {
      try {
        RedisCache.pushModel(modelId, modelTag, clusterModel, redisParams.getRedisDatabase(), redisParams.getRedisPassword());
      } catch (Exception e) {
        LOGGER.log(Level.INFO, "{0}#{1} key could not be updated in Redis.", new Object[]{modelId, modelTag});
        keyNotFound = true;
      }
    }

    if (keyNotFound || !redisEnabled || !redisUp) {
      try {
        Utils.writeObjectIntoDisk(clusterModel, modelPath);
      } catch (Exception e) {
        throw new MLException(e);
      }
    }

    return clusterIndices;
  }

  /**
   * Return the constream model for the given model id.
   *
   * @param modelDirectoryPath Path of the directory containing model.
   * @param modelId Id of the model.
   * @param isStatic <code>true</code> for the static clusters model.
   * @return the cluster model.
   * @throws Exception Model could not be loaded.
   */
  public Constream getClusterModel(String modelDirectoryPath, String modelId, boolean isStatic) throws Exception {
    String modelTag = "constream.ser";
    if (isStatic) {
      modelTag = "constream-static.ser";
    }
    String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;

    RedisParameters redisParams = parameters.getRedisParams();
    boolean redisEnabled = redisParams.isEnableRedis();

    return getModel(redisEnabled, modelPath, modelId, modelTag, redisParams);
  }

  /**
   * Returns map of cluster templates.
   *
   * @param modelDirectoryPath Path of the directory containing model.
   * @param modelId Id of the model.
   * @param isStatic <code>true</code> for the static clusters model.
   * @return templates by cluster id.
   * @throws Exception Model could not be loaded.
   */
  public Map<Long, Map<Integer, Set<String>>> getClusterTemplates(
          String modelDirectoryPath,
          String modelId,
          boolean isStatic) throws Exception {

    Map<Long, Map<Integer, Set<String>>> clusterTemplates = new HashMap<>();
    String modelTag = "constream.ser";
    if (isStatic) {
      modelTag = "constream-static.ser";
    }
    String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;

    RedisParameters redisParams = parameters.getRedisParams();
    boolean redisEnabled = redisParams.isEnableRedis();

    Constream clusterModel = getModel(redisEnabled, modelPath, modelId, modelTag, redisParams);
    // Only clusters present in this map are considered, and clusters whose template is null are
    // left out of the result.
    Map<Long, ClusterDroplet> map = clusterModel.getClusterMap2();

    for (Long i : map.keySet()) {
      Map<Integer, Set<String>> template = clusterModel.getClusterTemplate(i);

      if (template != null) {
        clusterTemplates.put(i, template);
      }
    }

    return clusterTemplates;
  }

  /**
   * Returns the ClusterDetails instance for given cluster id.
   *
   * @param modelDirectoryPath Path of the directory containing model.
   * @param modelId Id of the model.
   * @param clusterId Id of the cluster.
   * @param isStatic <code>true</code> for the static clusters model.
   * @return details of the cluster.
   * @throws Exception Model could not be loaded.
   */
  public ClusterDetails getClusterDetails(
          String modelDirectoryPath,
          String modelId,
          long clusterId,
          boolean isStatic) throws Exception {

    String modelTag = "constream.ser";
    if (isStatic) {
      modelTag = "constream-static.ser";
    }
    String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;

    RedisParameters redisParams = parameters.getRedisParams();
    boolean redisEnabled = redisParams.isEnableRedis();

    Constream clusterModel = getModel(redisEnabled, modelPath, modelId, modelTag, redisParams);

    return clusterModel.getClusterDetails(clusterId);
  }

  /**
   * Return the object of cluster model, read from Redis or else from disk.
   *
   * @param redisEnabled <code>true</code> if Redis caching is enabled.
   * @param modelPath Path of the model file.
   * @param modelId Id of the model.
   * @param modelTag Tag of the model file.
   * @param redisParams Redis parameters.
   * @return the cluster model.
   * @throws MLException Model could not be read or saved.
   */
  private static Constream getModel(boolean redisEnabled, String modelPath, String modelId, String modelTag, RedisParameters redisParams) throws MLException {
    // Redis is tried first and disk is the fallback when Redis is disabled, the key is missing, or
    // the read throws.
    Constream model = null;
    boolean keyNotFound = false;
    if (redisEnabled) {
      try {
        model = (Constream) RedisCache.getModel(modelId, modelTag, redisParams.getRedisDatabase(), redisParams.getRedisPassword());
        if (model == null) {
          LOGGER.log(Level.INFO, "{0}#{1} key was not found in Redis.", new Object[]{modelId, modelTag});
          keyNotFound = true;
        }
      } catch (Exception e) {
        LOGGER.log(Level.INFO, "{0}#{1} key was not found in Redis.", new Object[]{modelId, modelTag});
        keyNotFound = true;
      }
    }
    if (keyNotFound || !redisEnabled) {
      try {
        // A failed disk read has no further fallback and surfaces as MLException.
        model = (Constream) Utils.readObjectFromDisk(modelPath);
        keyNotFound = false;
      } catch (Exception e) {
        throw new MLException(e);
      }
    }

    // Old models still carry the old cluster map and get converted and saved again.
    if (model.getClusterMap() != null) {
      LOGGER.log(Level.SEVERE, "Converting old Constream {0} to new version", modelId);
      model.convertModelToNewVersion();

      // This push happens whenever Redis is enabled, whether or not Redis was reported as up.
      if (redisEnabled) {
        try {
          RedisCache.pushModel(modelId, modelTag, model, redisParams.getRedisDatabase(), redisParams.getRedisPassword());
        } catch (Exception e) {
          LOGGER.log(Level.INFO, "{0}#{1} key could not be updated in Redis.", new Object[]{modelId, modelTag});
          keyNotFound = true;
        }
      }
      // The converted model is always written to disk, unlike the other save paths, which write to
      // disk only when Redis is not used.
      try {
        Utils.writeObjectIntoDisk(model, modelPath);
      } catch (Exception e) {
        LOGGER.log(Level.SEVERE, "Converted Constream Model {0} couldn't be updated on disk!", modelId);
        throw new MLException(e);
      }
    }

    return model;
  }

  /**
   * Deletes the given clusters.
   *
   * @param modelDirectoryPath Path of the directory containing clustering model.
   * @param modelId Unique ID of the clustering model.
   * @param clusterIndices Ids of clusters which user desires to delete.
   * @param redisUp <code>true</code> if Redis is up and running.
   * @throws MLException Any error occurred.
   */
  public void deleteStaticClusters(String modelDirectoryPath, String modelId, List<Long> clusterIndices, boolean redisUp) throws MLException {
    String modelTag = "constream-static.ser";
    String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;

    RedisParameters redisParams = parameters.getRedisParams();
    boolean redisEnabled = redisParams.isEnableRedis();
    Constream model = getModel(redisEnabled, modelPath, modelId, modelTag, redisParams);
    // The model is changed in memory first; it is saved to Redis or disk only after the deletion
    // succeeds.
    model.deleteStaticCLusters(clusterIndices);
    boolean keyNotFound = false;
    if (redisEnabled && redisUp) {
      try {
        RedisCache.pushModel(modelId, modelTag, model, redisParams.getRedisDatabase(), redisParams.getRedisPassword());
      } catch (Exception e) {
        LOGGER.log(Level.INFO, "{0}#{1} key could not be updated in Redis.", new Object[]{modelId, modelTag});
        keyNotFound = true;
      }
    }

    // Same save rule as clustering: disk is written only when Redis is off, down, or the push
    // failed.
    if (keyNotFound || !redisEnabled || !redisUp) {
      try {
        Utils.writeObjectIntoDisk(model, modelPath);
      } catch (Exception e) {
        throw new MLException(e);
      }
    }

  }
}
