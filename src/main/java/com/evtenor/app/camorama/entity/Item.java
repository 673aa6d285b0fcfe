package com.evtenor.app.camorama.entity;

import java.util.List;

/**
 * One section of a date-grouped file list: text is the day key, data the files of that day.
 */
public class Item {

	public final int type;
	public final String text;

	public int sectionPosition;
	public int listPosition;
	public List<CamoramaEntity> data;

	public Item(int type, String text) {
		this.type = type;
		this.text = text;
	}
}
