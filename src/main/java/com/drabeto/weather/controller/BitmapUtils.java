/*
 * Produces bitmaps for display: scaling to a target width at the source aspect ratio, rotation,
 * rendering text, and tinting a drawable resource by a color. When external-storage write
 * permission is granted, tinted bitmaps are cached as PNG files under AppUtils.cacheDir.
 * loadOrCreateColoredBitmap decodes an existing file, or calls createColoredBitmap, which tints
 * the resource and writes the file. Without that permission the same tint is applied in memory and
 * the disk is not touched. clearCache empties that directory.
 */
package com.drabeto.weather.controller;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

public final class BitmapUtils {

	/**
	 * Height follows the source aspect ratio: a 200x100 source at newWidth 50 gives ratio 0.5,
	 * newHeight 25 and both scale factors 0.25. The matrix scales around the target centre, and
	 * the source is drawn centred on that point, so its corner lands at 0,0 and it fills the new
	 * bitmap.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmapToScale, int newWidth) {

		final float ratio = (float) bitmapToScale.getHeight() / bitmapToScale.getWidth();
		// Truncated toward zero: a 1000x1 source at newWidth 100 gives 0.1, so height 0, and
		// Bitmap.createBitmap throws for a zero dimension.
		final int newHeight = (int) (newWidth * ratio);
		float scaleWidth = ((float) newWidth) / bitmapToScale.getWidth();
		float scaleHeight = ((float) newHeight) / bitmapToScale.getHeight();
		float pivotX = newWidth / 2f;
		float pivotY = newHeight / 2f;

		Matrix scaleMatrix = new Matrix();
		scaleMatrix.setScale(scaleWidth, scaleHeight, pivotX, pivotY);

		Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight,
				Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(scaledBitmap);
		canvas.setMatrix(scaleMatrix);
		// FILTER_BITMAP_FLAG turns on bilinear filtering so the resized pixels are smoothed.
		canvas.drawBitmap(bitmapToScale, pivotX - bitmapToScale.getWidth()/ 2, pivotY
				- bitmapToScale.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

		return scaledBitmap;
	}

	/**
	 * Returns a copy of resource resId with its red, green and blue channels multiplied by those
	 * of color. With write permission, an existing file at cacheDir plus fileName is decoded
	 * whatever resId and color are passed, so fileName alone identifies a cached tint. An
	 * exception in that branch is logged and the method returns null.
	 */
	public static Bitmap loadOrCreateColoredBitmap(final String fileName, int resId, int color) {
		Bitmap b = null;

		if (ContextCompat.checkSelfPermission(AppRef.getAppContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED){

			try {
				File file = new File(AppUtils.cacheDir + fileName);
				if (file.exists()) {
					b = BitmapFactory
							.decodeFile(file.getAbsolutePath());
				} else {
					b = createColoredBitmap(fileName, resId, color);
				}
				// Only a hint to the VM to collect garbage after a large decode.
				System.gc();
			} catch (Exception e) {
				Log.e("getFromFile", "", e);
			}

		}else{
			// Same tinting as createColoredBitmap, but nothing is read from or written to the
			// cache.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			final Bitmap bitmap = BitmapFactory.decodeResource(AppRef.getAppContext().getResources(), resId, options);

			// Diagonal color matrix that keeps alpha: for a color with red 255, green 128 and blue
			// 0 the factors are 1, about 0.5 and 0, so a white pixel becomes 255,128,0.
			final float[] colorTransform =
					{
							Color.red(color) / 255f, 0, 0, 0, 0, //
							0, Color.green(color) / 255f, 0, 0, 0, //
							0, 0, Color.blue(color) / 255f, 0, 0, //
							0, 0, 0, 1f, 0 //
					};

			final ColorMatrix colorScale = new ColorMatrix();
			colorScale.setSaturation(0);
			colorScale.set(colorTransform);

			final ColorMatrixColorFilter matrixColorFilter = new ColorMatrixColorFilter(colorScale);
			
			final Paint paint = new Paint();
			paint.setColorFilter(matrixColorFilter);

			// decodeResource gives an immutable bitmap, so a mutable ARGB_8888 copy is made for
			// the Canvas, and the decoded original is recycled.
			b = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			bitmap.recycle();

			final Canvas canvas = new Canvas(b);
			// DENSITY_NONE keeps the canvas from rescaling by screen density, so the copy is drawn
			// at its pixel size through the tinting paint.
			canvas.setDensity(Bitmap.DENSITY_NONE);
			canvas.drawBitmap(b, 0, 0, paint);
		}

		return b;
	}

	/**
	 * Tints as described in loadOrCreateColoredBitmap, then saves the result as PNG at cacheDir
	 * plus fileName. A failure while saving is only logged and the tinted bitmap is still
	 * returned; a failure while decoding or tinting returns null.
	 */
	private static Bitmap createColoredBitmap(final String fileName, int resId, int color) {
		Bitmap b = null;
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			final Bitmap bitmap = BitmapFactory.decodeResource(AppRef.getAppContext().getResources(), resId, options);

			final float[] colorTransform =
					{
							Color.red(color) / 255f, 0, 0, 0, 0, //
							0, Color.green(color) / 255f, 0, 0, 0, //
							0, 0, Color.blue(color) / 255f, 0, 0, //
							0, 0, 0, 1f, 0 //
					};

			final ColorMatrix colorScale = new ColorMatrix();
			colorScale.setSaturation(0);
			colorScale.set(colorTransform);

			final ColorMatrixColorFilter matrixColorFilter = new ColorMatrixColorFilter(colorScale);
			
			final Paint paint = new Paint();
			paint.setColorFilter(matrixColorFilter);

			b = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			bitmap.recycle();

			final Canvas canvas = new Canvas(b);
			canvas.setDensity(Bitmap.DENSITY_NONE);
			canvas.drawBitmap(b, 0, 0, paint);

			try {
				boolean success = true;
				File dir = new File(AppUtils.cacheDir);
				if (!dir.exists()) {
					// If the directory cannot be created, no file is written but the tinted bitmap
					// is still returned.
					success = dir.mkdirs();
				}
				if (success) {
					FileOutputStream out = new FileOutputStream(
							AppUtils.cacheDir + fileName);
					// PNG is lossless, so the quality argument of 100 has no effect.
					b.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.flush();
					out.close();

					System.gc();
				}
			} catch (Exception e) {
				Log.e("saveColoredImages", "", e);
			}
		}
		catch (Exception e)
		{
			return null;
		}

		return b;
	}

	/**
	 * Draws text in the given font and color, with a shadow offset one pixel down, into a new
	 * bitmap sized to the text bounds plus margins. textSize is in scaled pixels and is multiplied
	 * by the scaled density. Any exception is logged and the method returns null.
	 */
	public static Bitmap drawTextBitmap(String text, String font, int bitmapColor, int shadowColor, int textSize) {
		Bitmap bitmap = null;
		try {
			int pxSize = (int) ((textSize) * AppUtils.getScaledDensity());
			Paint paint = new Paint();


			Typeface tf = null;

			// An exception from the requested font is swallowed so that the Helvetica.ttf fallback
			// below applies.
			try{
				tf = TypefaceHelper.getTypeface(font);

			}catch (Exception e){}

			if (tf == null)
				tf = TypefaceHelper.getTypeface("Helvetica.ttf");


			paint.setAntiAlias(true);
			paint.setTypeface(tf);
			paint.setColor(bitmapColor);
			paint.setTextSize(pxSize);
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setFakeBoldText(false);
			paint.setShadowLayer(1, 0, 1, shadowColor);

			Rect textBounds = new Rect();

			final int margin = (int) (18 * AppUtils.getScaledDensity());
			final int marginY = (int) (24 * AppUtils.getScaledDensity());
			paint.getTextBounds(text, 0, text.length(), textBounds);
			// At scaled density 2 and bounds of 100x30, the bitmap is 100+36+20 = 156 wide and
			// 30+48 = 78 high.
			bitmap = Bitmap.createBitmap(textBounds.width() + margin + 20,
					textBounds.height() + marginY, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(bitmap);

			// Text bounds are measured from the baseline, so bottom is the descent below it; with
			// bottom 6, height 30 and marginY 48 the baseline is at 6+30+24 = 60.
			float y = textBounds.bottom + textBounds.height() + marginY / 2;

			// Custom fix for custom font KaushanScript
			if (font.toLowerCase(Locale.ENGLISH).contains("kaushanscript")) {
				// Drops the half margin; in the example above the baseline moves from 60 up to 36.
				y = textBounds.bottom + textBounds.height();
			}

			canvas.drawText(text, textBounds.left, y, paint);
			canvas.setDensity(Bitmap.DENSITY_NONE);
		} catch (Exception e) {
			Log.e("buildImage", "", e);
			return null;
		}
		return bitmap;
	}

	/**
	 * Deletes each entry directly inside cacheDir, and only when write permission is granted.
	 * File.delete fails on non-empty subdirectories, so those remain. Exceptions are logged.
	 */
	public static void clearCache() {
		try {
			if (ContextCompat.checkSelfPermission(AppRef.getAppContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED) {
				File dir = new File(AppUtils.cacheDir);
				if (dir.exists() && dir.isDirectory()) {
					String[] children = dir.list();
					for (int i = 0; i < children.length; i++) {
						new File(dir, children[i]).delete();
					}
				}

				System.gc();
			}
		} catch (Exception e) {
			Log.e("deleteCache", "", e);
		}
	}

	/**
	 * Rotates by degree; createBitmap shifts the result into positive coordinates, and for angles
	 * that are not multiples of 90 the output grows to the rotated bounding box.
	 */
	public static Bitmap rotateBitmap(Bitmap src, int degree) {
		// create new matrix object
		Matrix matrix = new Matrix();
		// setup rotation degree
		matrix.postRotate(degree);
		// return new bitmap rotated using matrix
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);

	}
}
