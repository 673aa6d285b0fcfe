package com.evtenor.app.camorama.firmwareupdate;

import com.evtenor.app.camorama.general.Constants;

/**
 * A firmware version, either the camera's own (main and sub version only) or the one offered
 * for download (with its url, MD5 hash, size and description texts).
 */
public class CameraVersionInfo
{
	private String mainVersion;
	private String subVersion;
	private String url;
	private String hash;
	private String size;
	private String info;
	private String des;

	public String getMainVersion()
	{
		return mainVersion;
	}

	public void setMainVersion(String mainVersion)
	{
		this.mainVersion = mainVersion;
	}

	public String getSubVersion()
	{
		return subVersion;
	}

	public void setSubVersion(String subVersion)
	{
		this.subVersion = subVersion;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getHash()
	{
		return hash;
	}

	public void setHash(String hash)
	{
		this.hash = hash;
	}

	public void setSize(String size)
	{
		this.size = size;
	}

	public String getInfo()
	{
		return info;
	}

	public void setInfo(String info)
	{
		this.info = info;
	}

	public String getDes()
	{
		return des;
	}

	public void setDes(String des)
	{
		this.des = des;
	}

	/**
	 * For example main "3" and sub "3" give "V3.3".
	 */
	public String getVersionString()
	{
		return "V" + mainVersion + "." + subVersion;
	}

	/**
	 * The downloaded firmware zip, one per version, so a partial download of the same version
	 * is resumed and another version starts afresh.
	 */
	public String getSavePath()
	{
		return Constants.PATH_TMP + "/firmware_" + mainVersion + "_" + subVersion + ".zip";
	}
}
