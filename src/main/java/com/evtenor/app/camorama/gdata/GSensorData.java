/*
 * Holds sensor readings in three-element arrays and scalar fields; only code in this package can
 * construct it.
 */
package com.evtenor.app.camorama.gdata;

public class GSensorData {
	public int[] dmp = new int[3];
	public short g[] = new short[3];
	public float temp;
	public short a[] = new short[3];
	public float ka[] = new float[3];
	public short cpass[] = new short[3];

	public char reserved;

	public char version;

	GSensorData() {

	}
}
