/*
 * Callback interface through which encoding reports progress and a remaining count.
 */
package com.evtenor.app.camorama.encoder;

public interface EncodeStatus {
    public void onProgress(float progress, int remaining);
}
