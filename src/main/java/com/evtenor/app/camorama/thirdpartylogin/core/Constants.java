/*
 * Names the three providers that SocialSDKManager.login switches on.
 */
package com.evtenor.app.camorama.thirdpartylogin.core;

public class Constants {
	public enum LoginType {
		LoginTypeWeixin, LoginTypeFacebook, LoginTypeTwitter
	}
}
