/*
 * Reads tuning values from the shared Config and applies them to the Ignite cache configuration a
 * caller passes in. Read-through, write-through and write-behind are always switched on.
 */
package com.ixnodor.doem.artemis.server.cache;

import com.ixnodor.doem.artemis.boot.CommonConfigUtils;
import com.ixnodor.doem.artemis.boot.Config;

import java.util.concurrent.TimeUnit;

import javax.cache.expiry.Duration;
import javax.cache.expiry.TouchedExpiryPolicy;

import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.CacheWriteSynchronizationMode;
import org.apache.ignite.configuration.CacheConfiguration;

public class IgniteUtils {
	private IgniteUtils() {
	}

	/**
	 * Defaults for the write-behind settings. Each call overwrites them with the configured value,
	 * so a later call falls back to the value the previous call read rather than to these
	 * literals.
	 */
	private static int writeBehindFlushSize=20000;
	private static int writeBehindBatchSize=2000;
	private static int writeBehindFlushThreadCnt=10;
	private static int writeBehindFlushFreq=1000;

	public static void setCacheStoreProperties(CacheConfiguration configuration) {

		Config conf = CommonConfigUtils.getConf();

		writeBehindFlushSize=conf.getInt("ignite.writeBehindFlushSize",writeBehindFlushSize);
		writeBehindBatchSize=conf.getInt("ignite.writeBehindBatchSize",writeBehindBatchSize);
		writeBehindFlushThreadCnt=conf.getInt("ignite.writeBehindFlushThreadCnt",writeBehindFlushThreadCnt);
		writeBehindFlushFreq=conf.getInt("ignite.writeBehindFlushFreq",writeBehindFlushFreq);

		// TouchedExpiryPolicy restarts the timer on both access and update, so with the default of
		// 30 an entry left untouched for 30 minutes expires.
		configuration.setExpiryPolicyFactory(TouchedExpiryPolicy.factoryOf(new Duration(TimeUnit.MINUTES, conf.getInt("ignite.Expiry", 30))));


		configuration.setReadThrough(true);
		configuration.setWriteThrough(true);

		configuration.setWriteBehindEnabled(true);
		configuration.setWriteSynchronizationMode(CacheWriteSynchronizationMode.PRIMARY_SYNC);

		// The mode name is upper-cased before valueOf, so "replicated" is accepted. A name
		// matching no CacheMode constant throws IllegalArgumentException with the configuration
		// only partly set.
		configuration.setCacheMode(CacheMode.valueOf(conf.getString("ignite.cache.mode","PARTITIONED").toUpperCase()));

		configuration.setBackups(conf.getInt("ignite.cache.backups",0));
		configuration.setOnheapCacheEnabled(false);

		configuration.setDataRegionName(conf.getString("ignite.cache.region","Default_Region"));

//设置写数据库时每次刷新的大小
		configuration.setWriteBehindFlushSize(writeBehindFlushSize);
		configuration.setWriteBehindBatchSize(writeBehindBatchSize);
		configuration.setWriteBehindFlushThreadCount(writeBehindFlushThreadCnt);
		// Ignite reads the flush frequency in milliseconds, so the default 1000 flushes queued
		// writes to the store about once a second.
		configuration.setWriteBehindFlushFrequency(writeBehindFlushFreq);


	}


}
