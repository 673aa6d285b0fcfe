/*
 * Checks that getGender gives an empty string for a new model and the sex field's number as text
 * once it is set.
 */
package com.evtenor.app.camorama.thirdpartylogin.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LoginResultModelTest {

	@Test
	public void genderIsTheCloudsCodeOrEmptyWhenUnknown() {
		LoginResultModel model = new LoginResultModel();
		assertEquals("", model.getGender());
		model.sex = 2;
		assertEquals("2", model.getGender());
	}
}
