/*
 * A reusable gate for threads: Wait blocks until Set is called, Set wakes every waiter and keeps
 * the gate open until Reset closes it again.
 */
package com.evtenor.app.camorama.renderview;

public class Event {

	private boolean sync;

	public Event() {
		sync = false;
	}

	public synchronized void Wait() {
		while (!sync) {
			try {
				wait();
			} catch (Exception e) {

			}
		}
	}

	public synchronized void Set() {
		sync = true;
		notifyAll();
	}

	public synchronized void Reset() {
		sync = false;
	}
}
