/*
 * Holds two FIFO queues of NeloEvent behind one monitor. The live queue is capped at 10000, and
 * its get blocks until put notifies. The system queue is unbounded, holds restored events, and
 * sysGet returns null at once when it is empty.
 */
package com.pridalio.logncrashPlugin;

import android.util.Log;

import java.util.LinkedList;

/**
 * 
 *         Log Queue Manager
 * 
 */
public class LogQueue {

	private static final String TAG = "LOGNCRASH";

	private static int MAX_QUEUE_SIZE = 10000;
	private LinkedList<NeloEvent> queue = null;
	private LinkedList<NeloEvent> sysqueue = null;

	public LogQueue() {
		queue = new LinkedList<NeloEvent>();
		sysqueue = new LinkedList<NeloEvent>();
	}

	public synchronized boolean sysPut(NeloEvent log) {
		if (log == null) {
			return false;
		}
		sysqueue.offer(log);

		return true;
	}

	public synchronized NeloEvent sysGet() {
		NeloEvent log = sysqueue.poll(); // 데이터가 없는 경우 바로 NULL을 반환
		return log;
	}

	public synchronized int sysSize() {
		if (sysqueue == null) {
			return -1;
		}
		return sysqueue.size();
	}

	// add log
	public synchronized boolean put(NeloEvent log) {
		if (log == null) { return false; }
		int size = queue.size();
		// When the queue is full, the oldest event is discarded so the newest is always accepted.
		if (size >= MAX_QUEUE_SIZE) {
			queue.poll();
		}
		queue.offer(log);
		notifyAll(); return true;
	}

	// get log
	public synchronized NeloEvent get() {
		NeloEvent log = queue.poll();
		while (log == null) {
			try {
				// An interrupt is logged and the loop keeps waiting, so get returns only with a
				// non-null event.
				wait();
				log = queue.poll();
			} catch (InterruptedException e) {
				Log.e(TAG, "[LogQueue] get InterruptedException occured : " + e);
			}
		}

		return log;
	}

	// cehck queue size
	public synchronized int size() {
		if (queue == null) { return -1; }
		return queue.size(); 
	}
}
