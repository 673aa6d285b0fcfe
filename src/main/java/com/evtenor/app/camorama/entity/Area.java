/*
 * Plain holder for the four float edges of a rectangle, each publicly writable.
 */
package com.evtenor.app.camorama.entity;

public class Area {
    public float left;
    public float top;
    public float right;
    public float bottom;
}
