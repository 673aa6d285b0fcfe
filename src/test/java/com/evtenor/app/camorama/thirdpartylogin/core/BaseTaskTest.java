/*
 * Checks that BaseTask.streamToString reads a long UTF-8 stream back to the identical string; an
 * anonymous subclass supplies only doInBackground.
 */
package com.evtenor.app.camorama.thirdpartylogin.core;

import static org.junit.Assert.assertEquals;


import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseTaskTest {

	@Test
	public void streamToStringReadsTheWholeStreamAsUtf8() throws Exception {
		StringBuilder sb = new StringBuilder("{\"nickname\":\"");
		// Each pass adds two characters, six UTF-8 bytes, so the body reaches 18,000 bytes.
		for (int i = 0; i < 3000; i++) {
			sb.append("微信");
		}
		String text = sb.append("\"}").toString();
		BaseTask task = new BaseTask() {
			@Override
			protected Object doInBackground(Object... params) {
				return null;
			}
		};
		assertEquals(text, task.streamToString(new ByteArrayInputStream(text.getBytes("UTF-8"))));
	}
}
