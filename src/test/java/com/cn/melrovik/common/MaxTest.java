/*
 * Checks Max.computeSampleSize through a helper that fills only outWidth and outHeight on a
 * BitmapFactory.Options, as a bounds-only decode would, and passes a minimum side and a pixel cap
 * where -1 means no limit.
 */
package com.cn.melrovik.common;

import static org.junit.Assert.assertEquals;

import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MaxTest {

	/**
	 * Builds Options carrying only the source size; the rest of the options keep their defaults.
	 */
	private static int sample(int width, int height, int minSide, int maxPixels) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.outWidth = width;
		opts.outHeight = height;
		return new Max().computeSampleSize(opts, minSide, maxPixels);
	}

	@Test
	public void sampleSizeKeepsTheDecodedImageWithinTheLimits() {
		// 300×300 is 90,000 pixels, already within the 131,072 cap, so no downsampling: 1.
		assertEquals(1, sample(300, 300, -1, 128 * 1024));
		// 1000×1000 at 2 is 500×500 = 250,000, over the cap; at 4 it is 250×250 = 62,500, within
		// it, so 4.
		assertEquals(4, sample(1000, 1000, -1, 128 * 1024));
		// 4000×3000 at 8 is 500×375 = 187,500, over the cap; at 16 it is 250×187 ≈ 46,875, within
		// it, so 16.
		assertEquals(16, sample(4000, 3000, -1, 128 * 1024));
		// With both limits at -1 nothing constrains the size, so even a large image gets 1.
		assertEquals(1, sample(4000, 3000, -1, -1));
		// With a 200 minimum side, 4 keeps 1000×800 at 250×200, while 8 would drop the short side
		// to 100, so 4.
		assertEquals(4, sample(1000, 800, 200, -1));
		// Adding a 16,384 pixel cap, 250×200 = 50,000 is too many, so 8 is expected: 125×100 =
		// 12,500 fits, even though the short side falls below 200.
		assertEquals(8, sample(1000, 800, 200, 128 * 128));
	}
}
