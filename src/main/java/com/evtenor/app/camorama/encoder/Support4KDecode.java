/*
 * Single-method callback that passes its implementer one boolean.
 */
package com.evtenor.app.camorama.encoder;

public interface Support4KDecode {
    public void IsSupport4KDecode(boolean support4K);
}
