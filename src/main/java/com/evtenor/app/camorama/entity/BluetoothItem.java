package com.evtenor.app.camorama.entity;

/**
 * A Bluetooth device found by a scan: its name, its address without ':' and whether it is the
 * connected one.
 */
public class BluetoothItem {

	private String name;
	private String addr;
	private boolean select;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAddr() {
		return addr;
	}
	public void setAddr(String addr) {
		this.addr = addr;
	}
	public boolean isSelect() {
		return select;
	}
	public void setSelect(boolean select) {
		this.select = select;
	}
}
