package com.evtenor.app.camorama.thirdpartylogin.core;

/**
 * The signed-in user as a provider reports it. Providers fill what they know; the rest stays null
 * (sex 0).
 */
public class LoginResultModel {
	public String union_id;
	public String open_id;
	public String nick_name;
	public int sex;
	public String city;
	public String country;
	public String province;
	public String head_img;

	/**
	 * The gender as the cloud takes it: "1" male, "2" female, "" unknown.
	 */
	public String getGender() {
		if (sex == 1 || sex == 2) {
			return String.valueOf(sex);
		}
		return "";
	}
}
