package com.evtenor.app.camorama.entity;

/**
 * The editor's filter values: an EditorStateInfo without a file name, each value 0..1 with 0.5
 * neutral, as in the Encoder.
 */
public class FilterInfo extends EditorStateInfo {

	public FilterInfo() {
		super(null);
	}
}
