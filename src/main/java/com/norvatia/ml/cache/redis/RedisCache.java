package com.norvatia.ml.cache.redis;

import com.norvatia.ml.utils.Utils;

import java.io.Serializable;
import java.util.List;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Transaction;

/**
 * Model cache in Redis. A model is kept under the key "modelId#modelTag" as the Base64 text of its
 * serialized bytes; a data series is kept as a Redis list under the same kind of key. Connections
 * come from one pool, built on first use from the static settings of RedisParameters.
 */
public class RedisCache {

	/**
	 * The pool is built once. Changes to the RedisParameters settings after the first use have no
	 * effect.
	 */
	private static JedisPool pool;

	/**
	 * This is synchronized so that concurrent first callers do not build two pools.
	 */
	private static synchronized JedisPool getPool() {
		if (pool == null) {
			JedisPoolConfig config = new JedisPoolConfig();
			config.setMaxTotal(RedisParameters.getRedisMaxActiveCon());
			config.setMaxIdle(RedisParameters.getRedisMaxIdleCon());
			config.setMinIdle(RedisParameters.getRedisMinIdleCon());
			pool = new JedisPool(config, RedisParameters.getRedisHost(), RedisParameters.getRedisPort());
		}
		return pool;
	}

	/**
	 * Borrows a connection that works in the given database, authenticated when a password is
	 * given. Closing it returns it to the pool.
	 */
	private static Jedis getConnection(int database, String password) {
		// auth and select run on every borrow because a pooled connection keeps the database
		// chosen by its previous user.
		Jedis jedis = getPool().getResource();
		try {
			if (password != null) {
				jedis.auth(password);
			}
			jedis.select(database);
		} catch (RuntimeException e) {
			// This returns the connection to the pool when auth or select fails, then rethrows.
			jedis.close();
			throw e;
		}
		return jedis;
	}

	public static void pushModel(String modelId, String modelTag, Serializable model, int database, String password)
			throws Exception {
		// The model is serialized before a connection is borrowed, so a serialization failure
		// holds no connection.
		String value = Utils.getEncodedByteString(Utils.getSerializedByteArray(model));
		try (Jedis jedis = getConnection(database, password)) {
			jedis.set(Utils.getHashCaseString(modelId, modelTag), value);
		}
	}

	/**
	 * @return the model read through SecureObjectInputStream, or null when the key is absent.
	 */
	public static Object getModel(String modelId, String modelTag, int database, String password) throws Exception {
		String value;
		try (Jedis jedis = getConnection(database, password)) {
			value = jedis.get(Utils.getHashCaseString(modelId, modelTag));
		}
		if (value == null) {
			return null;
		}
		// Decoding and deserialization run after the connection has been returned.
		return Utils.getDeserializedObject(Utils.getDecodedByteArray(value));
	}

	public static void addListItems(String modelId, String modelTag, String[] items, int database, String password)
			throws Exception {
		try (Jedis jedis = getConnection(database, password)) {
			jedis.rpush(Utils.getHashCaseString(modelId, modelTag), items);
		}
	}

	public static long getListSize(String modelId, String modelTag, int database, String password) throws Exception {
		try (Jedis jedis = getConnection(database, password)) {
			// A missing key counts as an empty list, so the size is 0.
			return jedis.llen(Utils.getHashCaseString(modelId, modelTag));
		}
	}

	/**
	 * Keeps only the elements from start to end, both inclusive.
	 */
	public static void trimList(String modelId, String modelTag, long start, long end, int database, String password)
			throws Exception {
		try (Jedis jedis = getConnection(database, password)) {
			// Redis indices may be negative and count from the end. For example, -100 to -1 keeps
			// the last 100 items.
			jedis.ltrim(Utils.getHashCaseString(modelId, modelTag), start, end);
		}
	}

	public static List<String> getList(String modelId, String modelTag, int database, String password)
			throws Exception {
		try (Jedis jedis = getConnection(database, password)) {
			// The range 0 to -1 is the whole list. A missing key gives an empty list.
			return jedis.lrange(Utils.getHashCaseString(modelId, modelTag), 0, -1);
		}
	}

	/**
	 * Replaces the whole list with the items in one transaction.
	 */
	public static void clearAndAddItems(String modelId, String modelTag, String[] items, int database,
			String password) throws Exception {
		String key = Utils.getHashCaseString(modelId, modelTag);
		try (Jedis jedis = getConnection(database, password)) {
			// DEL and RPUSH are queued and applied together by exec, so no reader sees the list
			// empty in between.
			Transaction transaction = jedis.multi();
			transaction.del(key);
			transaction.rpush(key, items);
			transaction.exec();
		}
	}
}
