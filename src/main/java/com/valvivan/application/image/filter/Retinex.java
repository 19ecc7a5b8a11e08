/*
 * Applies a multi-scale Retinex with color restoration to an image. doExecute copies the user
 * settings into one reused RetinexAlgorithm. Its execute splits pixels into interleaved blue,
 * green and red ints, runs MSRCR and repacks the result with the original alpha, and the filter
 * may then blend that with the input. MSRCR gets its blur radii from retinex_scales_distribution
 * and blurs each channel repeatedly with the nested BoxFilter. It then stretches the log-ratio
 * output to 0..255 using the mean and deviation that compute_mean_var leaves in shared fields.
 * BoxFilter keeps a lookup table for the last radius it saw, so state carries across calls.
 */
package com.valvivan.application.image.filter;

import com.valvivan.application.image.FastestPixels;
import com.valvivan.application.translation.T;
import com.valvivan.application.util.ImageUtils;
import com.valvivan.application.window.component.crud.ICrudItemControlListener;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

public class Retinex extends AbstractFilter {

	/**
	 * Matched against POSSIBLE_LEVELS in doExecute; its index there picks the scale distribution
	 * mode.
	 */
	public String level = "Uniform";
	public int scale = 240;
	public int scaleDivision = 3;
	public int dynamic = 50;
	public int amount = 100;
	/**
	 * The order must match RETINEX_UNIFORM, RETINEX_LOW and RETINEX_HIGH (0, 1, 2), because
	 * doExecute passes the index of level in this array as the mode.
	 */
	private String[] POSSIBLE_LEVELS = {"Uniform", "Low", "High"};
	private String[] POSSIBLE_LEVEL_CAPTIONS = {
			T.t("Uniform"),
			T.t("Low"),
			T.t("High")
	};
	/**
	 * One instance is reused for every run, so its fields and the BoxFilter cache persist between
	 * executions.
	 */
	private RetinexAlgorithm algo = new RetinexAlgorithm();

	@Override
	public String getCaption() {
		return T.t("Retinex");
	}

	@Override
	protected void createFieldControls(JPanel panel, ICrudItemControlListener listener) {
		createChoiceFieldControl(panel, "level", POSSIBLE_LEVELS, POSSIBLE_LEVEL_CAPTIONS, T.t("level"));
		createSlinnerFieldControl(panel, "scale", 16, 250, T.t("scale"));
		// The upper bound is the length of RetinexScales; a larger count would index past that array.
		createSlinnerFieldControl(panel, "scaleDivision", new SpinnerNumberModel(1, 1, RetinexAlgorithm.MAX_RETINEX_SCALES, 1), T.t("scale division"));
		createSlinnerFieldControl(panel, "dynamic", 0, 100, T.t("dynamic"));
		createSlinnerFieldControl(panel, "amount", 0, 100, T.t("amount"));
	}

	@Override
	public FilteringContext doExecute(FilteringContext context) {
		algo.scales_mode = Arrays.asList(POSSIBLE_LEVELS).indexOf(level);
		algo.scale = scale;
		algo.nscales = scaleDivision;
		// dynamic 0..100 maps to a clipping width of 0..4 standard deviations; e.g. 50 gives cvar
		// 2.0, so values within mean ± 2σ are stretched over 0..255.
		algo.cvar = (float) (4.0 * dynamic / 100.0);

		BufferedImage resultImage = algo.execute(context.getImage());
		
		// At 100 the blend is skipped; otherwise the result and the input are passed with weights
		// amount and 100 - amount, e.g. 70 and 30.
		if (amount != 100)
			resultImage = ImageUtils.blendImages(resultImage, amount, context.getImage(), 100 - amount);

		return context.withImage(resultImage);
	}

	@Override
	public BufferedImage getPreview(FilteringContext context) {
		// The preview shows the input unchanged rather than running the full algorithm.
		return context.getImage();
	}

	private class RetinexAlgorithm {

		private static final int RETINEX_UNIFORM = 0;
		private static final int RETINEX_LOW = 1;
		private static final int RETINEX_HIGH = 2;
		private static final int MAX_RETINEX_SCALES = 8;
		/**
		 * alpha, gain and offset feed the color restoration step in MSRCR; doExecute never sets
		 * them, so they keep these values.
		 */
		public int alpha = 128;
		public int offset = 0;
		public int scale = 0;
		public int nscales = 0;
		public int scales_mode = 0;
		public float cvar = 0.0f;
		public float gain = 1.0f;
		private float[] RetinexScales = new float[MAX_RETINEX_SCALES];
		/**
		 * Written by compute_mean_var and read right after it in MSRCR; var holds the standard
		 * deviation, not the variance.
		 */
		private float mean = 0.0f;
		private float var = 0.0f;
		private BoxFilter gaussian = new BoxFilter();

		public BufferedImage execute(BufferedImage input) {
			int width = input.getWidth();
			int height = input.getHeight();
			
			// Three ints per pixel: for pixel i = row * width + col, blue sits at 3i, green at 3i
			// + 1 and red at 3i + 2.
			int[] src = new int[3 * height * width];
			int[] inputPixels = FastestPixels.readPixels(input); 
			// split the image into B G R components
			for (int col = 0; col < width; col++) {
				for (int row = 0; row < height; row++) {
					int pixelIndex = row * width + col;
					int rgb = inputPixels[pixelIndex];
					int offset = row * width;
					int i = (offset + col) * 3;
					src[i] = rgb & 0x000000FF;
					src[i + 1] = (rgb & 0x0000FF00) >> 8;
					src[i + 2] = (rgb & 0x00FF0000) >> 16;
				}
			}

			int[] dst = MSRCR(src, width, height, 3);

			// write the dst to the outputImage
			int[] outputPixels = new int[height * width];
			for (int row = 0; row < height; row++) {
				int offset = row * width;
				for (int col = 0; col < width; col++) {
					int i = offset + col;
					int i3 = i * 3;
					// Alpha comes from the input pixel; MSRCR already clamps each channel to
					// 0..255, so the masks only place the bytes.
					outputPixels[i] = inputPixels[i] & 0xFF000000 |
							dst[i3 + 2] << 16 & 0x00FF0000 |
							dst[i3 + 1] << 8 & 0x0000FF00 |
							dst[i3] & 0x000000FF;
				}
			}
			BufferedImage output = new BufferedImage(width, height, ImageUtils.getAdaptedBufferedImageType());
			FastestPixels.writePixels(outputPixels, output);
			return output;
		}

		private float clip(float val, int minv, int maxv) {
			// Clamps val into [minv, maxv]; e.g. clip(300, 0, 255) gives 255 and clip(-4, 1, 255)
			// gives 1.
			return (val = val < minv ? minv : val) > maxv ? maxv : val;
		}

		private int[] MSRCR(int[] src, int width, int height, int bytes) {
			int size = width * height * bytes;
			float[] dst = new float[size];
			int channelsize = width * height;
			float[][] BGR = new float[3][channelsize];
			RetinexScales = retinex_scales_distribution(RetinexScales, nscales, scales_mode, scale);
			float weight = 1.0f / nscales;
			int pos = 0;
			int i;
			for (int channel = 0; channel < 3; channel++) {
				i = 0;
				pos = channel;
				while (i < channelsize) {
					// Adding 1 and clamping to at least 1 keeps every later logarithm of the
					// blurred value finite.
					BGR[channel][i] = clip(src[pos] + 1.0f, 1, 255);
					i++;
					pos += bytes;
				}
				// Each scale blurs the previous scale's blurred channel, not the original, so the
				// blurs compound. Each scale adds weight times log(source + 1) minus log(blur),
				// e.g. 1/3 per scale when nscales is 3.
				for (int scale = 0; scale < nscales; scale++) {
					// The radius is 2.5 times the scale value; a scale of 82 gives radius 205.
					int radius = (int) (RetinexScales[scale] * 2.5f);
					BGR[channel] = gaussian.filter(BGR[channel], width, height, radius);
					i = 0;
					pos = channel;
					while (i < channelsize) {
						dst[pos] += weight * (float) (Math.log(src[pos] + 1.0f) - Math.log(BGR[channel][i]));
						i++;
						pos += bytes;
					}
				}
			}
			float[] psrc = new float[size];
			float[] pdst = new float[size];
			for (i = 0; i < size; i++) {
				psrc[i] = src[i];
				pdst[i] = dst[i];
			}
			for (i = 0; i < size; i += bytes) {
				// Color restoration multiplies each channel by log(alpha * (c + 1)) minus the log
				// of the pixel's channel sum plus 3; for a gray pixel 100,100,100 that factor is
				// log(128*101/303), about 3.75.
				float logl = (float) Math.log(psrc[i] + psrc[i + 1] + psrc[i + 2] + 3.0f);
				pdst[i] = gain * ((float) (Math.log(alpha * (psrc[i] + 1.0f)) - logl) * pdst[i]) + offset;
				pdst[i + 1] = gain * ((float) (Math.log(alpha * (psrc[i + 1] + 1.0f)) - logl) * pdst[i + 1]) + offset;
				pdst[i + 2] = gain * ((float) (Math.log(alpha * (psrc[i + 2] + 1.0f)) - logl) * pdst[i + 2]) + offset;
			}
			compute_mean_var(pdst, size, bytes);
			// The output range is mean ± cvar·σ over all components; e.g. mean 0.2, σ 0.1 and cvar
			// 2 give 0..0.4, so a value of 0.3 maps to 191.
			float mini = mean - cvar * var;
			float maxi = mean + cvar * var;
			float range = maxi - mini;
			// A zero range occurs when cvar is 0 or all values are equal; 1 avoids dividing by
			// zero.
			if (range == 0.0f)
				range = 1.0f;
			int[] result = new int[size];
			float c;
			for (i = 0; i < size; i += bytes) {
				for (int j = 0; j < 3; j++) {
					c = 255.0f * (pdst[i + j] - mini) / range;
					psrc[i + j] = clip(c, 0, 255);
					result[i + j] = (int) psrc[i + j];
				}
			}
			return result;
		}

		/**
		 * Sums every component, divides by size and stores the mean and the square root of E[x²]
		 * minus mean² in the fields, computed in float.
		 */
		private void compute_mean_var(float[] src, int size, int bytes) {
			float vsquared = 0.0f;
			mean = 0.0f;
			for (int i = 0; i < size; i += bytes) {
				for (int j = 0; j < 3; j++) {
					mean += src[i + j];
					vsquared += src[i + j] * src[i + j];
				}
			}
			mean /= (float) size;
			vsquared /= (float) size;
			var = vsquared - mean * mean;
			var = (float) Math.sqrt(var);
		}

		private float[] retinex_scales_distribution(float[] scales, int nscales, int mode, int s) {
			float c;
			int i;
			float size_step;
			// One or two scales ignore mode: 1 gives s/2, and 2 gives s/2 and s. For s = 240 and
			// three scales, uniform gives 2, 82, 162.
			if (nscales == 1) {
				scales[0] = s / 2.0f;
			} else if (nscales == 2) {
				scales[0] = s / 2.0f;
				scales[1] = s;
			} else {
				size_step = (float) s / nscales;
				switch (mode) {
					case RETINEX_UNIFORM:
						for (i = 0; i < nscales; i++) {
							scales[i] = 2.0f + i * size_step;
						}
						break;
					case RETINEX_LOW:
						// 10^(x / ln 10) equals e^x, so scales are 2 + e^(i·ln(s-2)/n); for s =
						// 240 and n = 3 that is about 3, 8.2 and 40.4, dense at small radii.
						c = (float) Math.log(s - 2.0f);
						size_step = c / nscales;
						for (i = 0; i < nscales; i++) {
							scales[i] = 2.0f + (float) Math.pow(10.0, (i * size_step) / Math.log(10.0));
						}
						break;
					case RETINEX_HIGH:
						// Mirrors the low mode from s downward: for s = 240 and n = 3 about 239,
						// 233.8 and 201.6.
						c = (float) Math.log(s - 2.0f);
						size_step = c / nscales;
						for (i = 0; i < nscales; i++) {
							scales[i] = s - (float) Math.pow(10.0, (i * size_step) / Math.log(10.0));
						}
						break;
				}
			}
			return scales;
		}
	
		/**
		 * Separable box blur over one float channel. A horizontal running-sum pass writes into an
		 * int buffer, then a vertical pass writes back into a copy of the input. Each pass
		 * averages a window of 2·radius + 1 samples with edges clamped.
		 */
		private class BoxFilter {
			
			private int precomputedRadius = -1;
			private int[] precomputedOutputValues;
			
			private boolean isPrecomputingRequired(int radius) {
				return precomputedRadius != radius;
			}

			/**
			 * The table maps a window sum to its rounded mean, covering sums up to 255 times the
			 * window length; e.g. radius 2 gives 5 samples and 1280 entries, and sum 503 maps to
			 * 101.
			 */
			private void precompute(int radius) {
				int slidingRangeLenth = radius + radius + 1;
				precomputedOutputValues = new int[256 * slidingRangeLenth];
				for (int sum = 0; sum < 256 * slidingRangeLenth; sum++) {
					precomputedOutputValues[sum] = getPrecomputedOutputValue(sum, slidingRangeLenth);
				}				
				precomputedRadius = radius;
			}

			private int getPrecomputedOutputValue(int sum, int count) {
				return Math.round((float) sum / count);
			}
			
			private float[] filter(float[] pixels, int w, int h, int radius) {
				// The table is rebuilt only when the radius differs from the previous call.
				if (isPrecomputingRequired(radius)) {
					precompute(radius);
				}
				
				// Defensive copy
				float[] newPixels = new float[pixels.length];
				System.arraycopy(pixels, 0, newPixels, 0, pixels.length);
				pixels = newPixels;
				
				int xMax = w - 1;
				int yMax = h - 1;

				int pixelCount = w * h;
				int componentCount = 1;

				// Preallocate buffers to store a first rgb component,
				// a second rgb component, and so on for each rgb component,
				// allowing use of an efficient one-pass algorithm.
				int[][] components = new int[componentCount][pixelCount];
				float componentSums[] = new float[componentCount];

				int[] vmin = new int[Math.max(w, h)];
				int[] vmax = new int[Math.max(w, h)];

				int yi = 0;
				int yw = 0;

				for (int y = 0; y < h; y++) {
					for (int c = 0; c < componentCount; c++) {
						componentSums[c] = 0;
					}

					for (int i = -radius; i <= radius; i++) {
						// Seeds the row sum with the window around x = 0; indices past either edge
						// are clamped, so edge pixels count more than once.
						float pixel = pixels[yi + Math.min(xMax, Math.max(i, 0))];
						for (int c = 0; c < componentCount; c++) {
							componentSums[c] += getComponentValueFromPixel(pixel, c);
						}
					}

					for (int x = 0; x < w; x++) {
						for (int c = 0; c < componentCount; c++) {
							int[] component = components[c];
							// The compound assignment narrows the float mean to int, dropping the
							// fraction, e.g. 100.5 becomes 100.
							component[yi] += getPrecomputedOutputValue(componentSums[c]);
						}

						// The entering (vmin) and leaving (vmax) column indices depend only on x,
						// so they are computed on the first row and reused.
						if (y == 0) {
							vmin[x] = Math.min(x + radius + 1, xMax);
							vmax[x] = Math.max(x - radius, 0);
						}

						float firstRangePixelValue = pixels[yw + vmin[x]];
						float lastRangePixelValue = pixels[yw + vmax[x]];
						for (int c = 0; c < componentCount; c++) {
							componentSums[c] += getComponentValueFromPixel(firstRangePixelValue, c);
							componentSums[c] -= getComponentValueFromPixel(lastRangePixelValue, c);
						}
						yi++;
					}
					yw += w;
				}

				for (int x = 0; x < w; x++) {
					for (int c = 0; c < componentCount; c++) {
						componentSums[c] = 0;
					}

					// yp starts radius rows above the top; Math.max clamps those rows to row 0
					// while seeding the column sum.
					int yp = -radius * w;

					for (int i = -radius; i <= radius; i++) {
						yi = Math.max(0, yp) + x;
						for (int c = 0; c < componentCount; c++) {
							componentSums[c] += components[c][yi];
						}
						yp += w;
					}

					yi = x;
					for (int y = 0; y < h; y++) {
						for (int c = 0; c < componentCount; c++) {
							pixels[yi] = getPixelWithNewComponentValue(pixels[yi], c, getPrecomputedOutputValue(componentSums[c]));
						}

						if (x == 0) {
							// Vertical offsets are stored premultiplied by w, overwriting the
							// horizontal entries, and are computed once on column 0.
							vmin[y] = Math.min(y + radius + 1, yMax) * w;
							vmax[y] = Math.max(y - radius, 0) * w;
						}

						int firstRangePixelIndex = x + vmin[y];
						int lastRangePixelIndex = x + vmax[y];
						for (int c = 0; c < componentCount; c++) {
							componentSums[c] += components[c][firstRangePixelIndex];
							componentSums[c] -= components[c][lastRangePixelIndex];
						}

						yi += w;
					}
				}
				
				return pixels;
			}
			
			// Interpolate between nearest lower and upper values in precomputedOutputValues
			private float getPrecomputedOutputValue(float key) {
				// Averages the entries at floor and ceiling; e.g. key 502.4 gives (100 + 101) / 2
				// = 100.5.
				int keyFloor = (int) Math.floor(key);
				int keyCeil = (int) Math.ceil(key);
				return (precomputedOutputValues[keyFloor] + precomputedOutputValues[keyCeil]) / 2.0f;
			}

			/**
			 * With a single component the pixel itself is the component value, and the setter
			 * below simply returns the new value.
			 */
			private float getComponentValueFromPixel(float pixel, int c) {
				return pixel;
			}

			private float getPixelWithNewComponentValue(float pixel, int c, float value) {
				return value;
			}			
		}
	}
}
