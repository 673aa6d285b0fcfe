/*
 * Ordered model values the playback view cycles through, plus a shared static string.
 */
package com.evtenor.app.camorama.renderview;

public class USModel {

	public static final int[] MODEL = { 
		6,
		9,
		1 
		};
	public static String tmp;
		
}
