/*
 * Stand-alone throughput check for Apache Ignite queues. A static initialiser prepares the test
 * environment, the host name and three collocated queues. main then runs one producer and three
 * stages of four threads that relay strings from queue to queue and log them at the end. Elapsed
 * time is logged when the last numbered string reaches the final stage.
 */
package com.ixnodor.doem.artemis.server.bucket.test;

import com.ixnodor.doem.artemis.boot.CommonConfigUtils;
import com.ixnodor.dpm.common.application.UnitTest;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteQueue;
import org.apache.ignite.configuration.CollectionConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestIgniteQueue {

	private static final Logger log = LoggerFactory.getLogger(TestIgniteQueue.class);

	private static IgniteQueue<String>[] buckets = new IgniteQueue[3];

	private static Ignite ignite;

	private static InetAddress addr;

	private static String hostName;

	private static AtomicInteger atomicInteger = new AtomicInteger(0);

	private static int threadNum = 4;

	private static int total = 50000;

	static {
		UnitTest.init();
		try {
			addr = InetAddress.getLocalHost();
			hostName = addr.getHostName().toString();
		} catch (UnknownHostException e) {
			log.error(e.getMessage());
		}
		ignite = CommonConfigUtils.getIgnite();
		CollectionConfiguration colCfg = new CollectionConfiguration();
		colCfg.setCollocated(true);
		// Capacity 0 makes each Ignite queue unbounded, so offer and addAll never wait for space.
		buckets[0] = ignite.<String> queue("test1", 0, colCfg);
		buckets[1] = ignite.<String> queue("test2", 0, colCfg);
		buckets[2] = ignite.<String> queue("test3", 0, colCfg);
	}

	public static void main(String[] args) {

		final long timestamp = System.currentTimeMillis();

		for (int i = 0; i < 1; i++) {
			Thread push = new Thread(new Runnable() {
				public void run() {
					// The shared counter is checked before each batch of ten, so with this single
					// producer it stops at exactly 50000, a multiple of ten.
					while (atomicInteger.get() < total) {
						List<String> l = new ArrayList<String>();
						for (int i = 0; i < 10; i++) {
							l.add(hostName + "————" + atomicInteger.incrementAndGet());
						}
						buckets[0].addAll(l);
					}
				}
			});
			push.start();
		}

		for (int i = 0; i < threadNum; i++) {
			Thread push = new Thread(new Runnable() {
				public void run() {
					// poll does not block and returns null on an empty queue, so these threads
					// spin in an endless loop and the process keeps running after main returns.
					while (true) {
						String s = (String) buckets[0].poll();
						if (s != null) {
							buckets[1].offer(s);
						}
					}
				}
			});
			push.start();
		}

		for (int i = 0; i < threadNum; i++) {
			Thread push = new Thread(new Runnable() {
				public void run() {
					while (true) {
						String s = (String) buckets[1].poll();
						if (s != null) {
							buckets[2].offer(s);
						}
					}
				}
			});
			push.start();
		}

		for (int i = 0; i < threadNum; i++) {
			Thread push = new Thread(new Runnable() {
				public void run() {
					while (true) {
						String s = (String) buckets[2].poll();
						if (s != null) {
							log.info("poll from 2 ..." + s);
							// Of the counters 1 to 50000, only the last contains the text "50000",
							// so this matches the final element unless the host name holds those
							// digits.
							if (s.contains(total + ""))
								log.info("total time ..." + (System.currentTimeMillis() - timestamp));
						}
					}
				}
			});
			push.start();
		}

	}
}
