package com.evtenor.app.camorama.general;

/**
 * A binary lock with no owner: any thread may unlock it, and unlock() on a free lock does
 * nothing, so a path that unlocks twice is harmless.
 */
public class Mutex {

	private boolean locked = false;

	/**
	 * Waits until the lock is free. An interrupt does not end the wait; it is kept for the caller.
	 */
	public synchronized void lock() {
		boolean interrupted = false;
		while (locked) {
			try {
				wait();
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		locked = true;
		if (interrupted)
			Thread.currentThread().interrupt();
	}

	public synchronized void unlock() {
		locked = false;
		notifyAll();
	}

	public synchronized boolean isLock() {
		return locked;
	}
}
