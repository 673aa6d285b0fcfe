/*
 * Pairs a tab id with a selected flag, both set in the constructor and changeable later.
 */
package com.evtenor.app.camorama.entity;

public class TabInfo {

	private int id;
	private boolean bSelect;
	
	public TabInfo(int id, boolean bSelect) {
		this.id = id;
		this.bSelect = bSelect;
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public boolean isbSelect() {
		return bSelect;
	}
	public void setbSelect(boolean bSelect) {
		this.bSelect = bSelect;
	}
	
	
}
