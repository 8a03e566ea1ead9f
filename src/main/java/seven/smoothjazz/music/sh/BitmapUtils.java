package seven.smoothjazz.music.sh;

import android.graphics.BitmapFactory;

/**
 * Sample-size choice for decoding large images down to what is shown.
 */
public class BitmapUtils {
	/**
	 * The largest power of two that, halving the image's bounds in options, keeps both sides at
	 * least the requested size: 2048 x 2048 for 1024 x 1024 gives 2. An image not larger than the
	 * request gives 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
			int halfHeight = options.outHeight / 2;
			int halfWidth = options.outWidth / 2;
			while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth)
				inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
