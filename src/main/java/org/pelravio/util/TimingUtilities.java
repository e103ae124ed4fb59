/*
 * Keeps named stopwatches per thread in a shared static table. startClock stores the current time
 * in milliseconds under a key in the given thread's own table, getElaspsedTime subtracts that
 * start from the current time and returns seconds, and stopClock discards the key. Each overload
 * without a Thread argument uses the calling thread. So the same key can time separate things on
 * different threads.
 */
package org.pelravio.util;

import java.util.Hashtable;

public class TimingUtilities {
	/**
	 * Maps each Thread to its own Hashtable from timer key to Long start time; a thread's entry
	 * stays even after all its keys are stopped.
	 */
	private static  Hashtable timingTable = new Hashtable();

	public static void startClock(String timeKey) {
		Thread theThread = Thread.currentThread();
		startClock(theThread, timeKey);
	}
	
	public static void startClock(Thread theThread, String timeKey) {
		Hashtable threadTimingTable = getThreadTimingTable(theThread);
		// Starting an existing key again overwrites its start time, restarting that timer.
		threadTimingTable.put(timeKey, new Long(System.currentTimeMillis()));
	}
	
	public static void stopClock(String timeKey) {
		Thread theThread = Thread.currentThread();
		stopClock(theThread, timeKey);
	}
	
	public static void stopClock(Thread theThread, String timeKey) {
		Hashtable threadTimingTable = getThreadTimingTable(theThread);
		if(threadTimingTable.containsKey(timeKey)) {
			// Only the start time is dropped; no elapsed value is kept, so read it with
			// getElaspsedTime before stopping.
			threadTimingTable.remove(timeKey);
		}
	}
	
	public static double getElaspsedTime(String timeKey) {
		Thread theThread = Thread.currentThread();
		return getElaspsedTime(theThread, timeKey);
	}

	public static double getElaspsedTime(Thread theThread, String timeKey) {
		long currentTime = System.currentTimeMillis();
		
		Hashtable threadTimingTable = getThreadTimingTable(theThread);
		// The key must have been started and not yet stopped on this thread; otherwise get returns
		// null and unboxing throws NullPointerException.
		long startTime = ((Long)threadTimingTable.get(timeKey)).longValue();
		long elaspedTimeMillis = currentTime - startTime;
		// Example: start at 1000 ms, current 3500 ms, gives 2500 ms, returned as 2.5 seconds.
		double elaspedTimeSeconds = ((double)elaspedTimeMillis)/((double)1000);
		
		return elaspedTimeSeconds;
	}

	public static String toElaspsedStr(String timeKey) {
		Thread theThread = Thread.currentThread();
		return toElaspsedStr(theThread, timeKey);
	}

	public static String toElaspsedStr(Thread theThread, String timeKey) {
		StringBuffer eslapsedStr = new StringBuffer();
		
		double elaspedTime = getElaspsedTime(theThread, timeKey);
		eslapsedStr.append("Thread=[").append(theThread).append("], Time Key=[").append(timeKey).append("]");
		eslapsedStr.append(", Elapsed Time=[").append(elaspedTime).append("]");
		
		return eslapsedStr.toString();
	}
	
	/**Retrieves the times table which contains information regarding the timers for the specificed thread.
	 * If no such table exists, one will be created.
	 * 
	 * @return the timing table of the given thread
	 */
	public static Hashtable getThreadTimingTable(Thread theThread) {
		// Created on first use, so a thread with no timers gets an empty table instead of null.
		Hashtable threadTimingTable = (Hashtable)timingTable.get(theThread);
		if(threadTimingTable == null) {
			threadTimingTable = new Hashtable();
			timingTable.put(theThread, threadTimingTable);
		}
		return threadTimingTable;
	}
}
