/*
 * Checks that Mutex holds back a second lock until unlock, and that an unlock with nothing locked
 * leaves it usable.
 */
package com.evtenor.app.camorama.general;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MutexTest {

    @Test
    public void lockWaitsForUnlockAndExtraUnlockIsHarmless() throws Exception {
        final Mutex mutex = new Mutex();
        mutex.unlock();
        mutex.lock();
        final CountDownLatch got = new CountDownLatch(1);
        new Thread(new Runnable() {
            public void run() {
                mutex.lock();
                got.countDown();
            }
        }).start();
        // The other thread must still be waiting after 200 ms. Once unlocked, it takes the lock,
        // so isLock is true again at the end.
        assertFalse(got.await(200, TimeUnit.MILLISECONDS));
        mutex.unlock();
        assertTrue(got.await(5, TimeUnit.SECONDS));
        assertTrue(mutex.isLock());
    }
}
