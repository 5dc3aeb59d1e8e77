/*
 * Holds Redis connection settings in two scopes. Whether Redis is on, the database number and the
 * password are per instance. Host, port and the three connection-pool counts are static, so one
 * value is shared by every instance. The per-instance setters return the object so calls can be
 * chained.
 */
package com.norvatia.ml.cache.redis;

public class RedisParameters {
	private boolean enableRedis = false;
	private int redisDatabase = 0;
	private String redisPassword = null;
	/**
	 * These static fields belong to the class, not to an object, so a setter called through any
	 * caller changes the value that every RedisParameters instance reads.
	 */
	private static int redisPort;
	private static String redisHost;
	private static int redisMaxActiveCon;
	private static int redisMaxIdleCon;
	private static int redisMinIdleCon;
	
	public RedisParameters(boolean enableRedis) {
		this.enableRedis = enableRedis; 
	}
	
	/**
	 * Database and password are applied only when enableRedis is true. Otherwise they keep their
	 * defaults of 0 and null, and a negative database passes without any check.
	 */
	public RedisParameters(boolean enableRedis, int redisDatabase, String redisPassword) throws Exception {
		this.enableRedis = enableRedis; 
		if(enableRedis) {
			setRedisDatabase(redisDatabase);
			setRedisPassword(redisPassword);
		}
	}
	
	public boolean isEnableRedis() {
		return enableRedis;
	}
	
	public static int getRedisPort() {
		return redisPort;
	}

	public static void setRedisPort(int redisPort) {
		RedisParameters.redisPort = redisPort;
	}

	public static String getRedisHost() {
		return redisHost;
	}

	public static void setRedisHost(String redisHost) {
		RedisParameters.redisHost = redisHost;
	}

	public static int getRedisMaxActiveCon() {
		return redisMaxActiveCon;
	}

	public static void setRedisMaxActiveCon(int redisMaxActiveCon) {
		RedisParameters.redisMaxActiveCon = redisMaxActiveCon;
	}

	public static int getRedisMaxIdleCon() {
		return redisMaxIdleCon;
	}

	public static void setRedisMaxIdleCon(int redisMaxIdleCon) {
		RedisParameters.redisMaxIdleCon = redisMaxIdleCon;
	}

	public static int getRedisMinIdleCon() {
		return redisMinIdleCon;
	}

	public static void setRedisMinIdleCon(int redisMinIdleCon) {
		RedisParameters.redisMinIdleCon = redisMinIdleCon;
	}

	public RedisParameters setEnableRedis(boolean enableRedis) {
		this.enableRedis = enableRedis;
		return this;
	}
	
	public int getRedisDatabase() {
		return redisDatabase;
	}
	
	/**
	 * Rejects a negative index with a plain Exception, so 0 is the lowest database number
	 * accepted. Returns this so the call can be chained with the other instance setters.
	 */
	public RedisParameters setRedisDatabase(int redisDatabase) throws Exception {
		if(redisDatabase < 0) {
			throw new Exception("Redis database cannot be less than zero");
		}
		this.redisDatabase = redisDatabase;
		return this;
	}
	
	public String getRedisPassword() {
		return redisPassword;
	}
	
	public RedisParameters setRedisPassword(String redisPassword) {
		this.redisPassword = redisPassword;
		return this;
	}
}
