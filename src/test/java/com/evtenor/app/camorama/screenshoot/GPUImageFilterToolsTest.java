/*
 * Checks that FilterAdjuster turns a 0 to 100 percent into each filter's own value, read back
 * through reflection from the filter's private field.
 */
package com.evtenor.app.camorama.screenshoot;

import static org.junit.Assert.assertEquals;


import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GPUImageFilterToolsTest {

	@Test
	public void percentMapsOntoTheFiltersOwnRange() {
		// "original" in the screenshot screens: contrast filter at 50 percent leaves the picture as it is.
		GPUImageContrastFilter contrast = new GPUImageContrastFilter(2.0f);
		new GPUImageFilterTools.FilterAdjuster(contrast).adjust(50);
		assertEquals(1.0f, (Float) ReflectionHelpers.getField(contrast, "mContrast"), 1e-6f);

		// "classical": brightness at 40 percent of -1..1.
		GPUImageBrightnessFilter brightness = new GPUImageBrightnessFilter(1.5f);
		// The starting values differ from the expected ones, so a match shows that adjust wrote
		// the field: 40 percent of -1..1 is -1 + 0.4 × 2 = -0.2.
		new GPUImageFilterTools.FilterAdjuster(brightness).adjust(40);
		assertEquals(-0.2f, (Float) ReflectionHelpers.getField(brightness, "mBrightness"), 1e-6f);
	}
}
