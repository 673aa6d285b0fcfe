package com.evtenor.app.camorama.screenshoot;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageColorBalanceFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMonochromeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSobelEdgeDetection;

public class GPUImageFilterTools {

	/**
	 * Sets a filter's strength from a percentage. 50 is the filter's normal strength where it has
	 * one (contrast 1, sepia 1, brightness 0). Filters without a strength are left as they are.
	 */
	public static class FilterAdjuster {
		private final GPUImageFilter filter;

		public FilterAdjuster(GPUImageFilter filter) {
			this.filter = filter;
		}

		public void adjust(int percent) {
			if (filter instanceof GPUImageContrastFilter) {
				((GPUImageContrastFilter) filter).setContrast(range(percent, 0.0f, 2.0f));
			} else if (filter instanceof GPUImageBrightnessFilter) {
				((GPUImageBrightnessFilter) filter).setBrightness(range(percent, -1.0f, 1.0f));
			} else if (filter instanceof GPUImageSepiaFilter) {
				((GPUImageSepiaFilter) filter).setIntensity(range(percent, 0.0f, 2.0f));
			} else if (filter instanceof GPUImageMonochromeFilter) {
				((GPUImageMonochromeFilter) filter).setIntensity(range(percent, 0.0f, 1.0f));
			} else if (filter instanceof GPUImageSobelEdgeDetection) {
				((GPUImageSobelEdgeDetection) filter).setLineSize(range(percent, 0.0f, 5.0f));
			} else if (filter instanceof GPUImageColorBalanceFilter) {
				// Shifts the midtones towards red, less towards green and least towards blue.
				((GPUImageColorBalanceFilter) filter).setMidtones(new float[] {
						range(percent, 0.0f, 1.0f),
						range(percent / 2, 0.0f, 1.0f),
						range(percent / 3, 0.0f, 1.0f) });
			}
		}

		private static float range(int percent, float start, float end) {
			return start + (end - start) * percent / 100.0f;
		}
	}
}
