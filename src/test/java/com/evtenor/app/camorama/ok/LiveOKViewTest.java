package com.evtenor.app.camorama.ok;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LiveOKViewTest {

    /**
     * As LiveController drives it: a shutter press goes N2P and is busy while animating, a state
     * report of "pressed" right after changes nothing, and the report of "idle" goes back.
     */
    @Test
    public void pressAnimatesThenReturnsToNormal() {
        LiveOKView ok = new LiveOKView(RuntimeEnvironment.getApplication(), null);
        assertTrue(ok.isbNormal());

        ok.startN2P();
        assertFalse(ok.isbNormal());
        assertTrue(ok.isbProgressing());

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(ok.isbProgressing());
        assertFalse(ok.isbNormal());

        ok.startP2N();
        assertTrue(ok.isbNormal());
        assertTrue(ok.isbProgressing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(ok.isbProgressing());
    }
}
