/*
 * Holds the text fields that describe a log file: device identifier, description, model, system
 * and app versions, and file name. Setters store values unchanged, and every getter passes its
 * field through Utils.initString, so fields never set reach it as null.
 */
package com.evtenor.app.camorama.entity;

import com.evtenor.app.camorama.general.Utils;

public class LogFile {

	private String imei;
	private String desc;
	private String model;
	private String sysver;
	private String filename;
	private String appver;
	
	public String getFilename() {
		return Utils.initString(filename);
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public String getImei() {
		return Utils.initString(imei);
	}
	public void setImei(String imei) {
		this.imei = imei;
	}
	public String getDesc() {
		return Utils.initString(desc);
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getModel() {
		return Utils.initString(model);
	}
	public void setModel(String model) {
		this.model = model;
	}
	public String getSysver() {
		return Utils.initString(sysver);
	}
	public void setSysver(String sysver) {
		this.sysver = sysver;
	}
	public String getAppver() {
		return Utils.initString(appver);
	}
	public void setAppver(String appver) {
		this.appver = appver;
	}
	
}
