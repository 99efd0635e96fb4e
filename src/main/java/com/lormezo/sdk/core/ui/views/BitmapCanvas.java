/*
 * Holds a framebuffer image as an Android Bitmap and applies drawing updates to it. Each drawing
 * method first checks that its target rectangle lies inside the bitmap. It then converts the
 * incoming pixels into an int array and writes that array with setPixels; the pixels may be packed
 * bytes, palette indices, an encoded image or a solid colour. The constructor runs setup to make
 * the bitmap before it creates the cursor controller. splitIntoTiles returns copies of regions of
 * the bitmap, and recycle releases it by the same route that created it.
 */
package com.lormezo.sdk.core.ui.views;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.lormezo.sdk.graphics.CanvasBase;
import com.lormezo.sdk.protocol.rfb.PixelFormat;
import com.lormezo.sdk.protocol.rfb.geometry.DrawRect;
import com.lormezo.sdk.core.backend.display.BitmapPool;
import com.lormezo.sdk.core.ui.CursorController;

import java.util.Arrays;
import java.util.HashSet;

class BitmapCanvas extends CanvasBase {

	private Bitmap bitmap;

	public BitmapCanvas(CursorView cursorView, int w, int h, PixelFormat pixelFormat) {
		// setup must run first, because it sets the size, the pixel format and the bitmap that
		// every draw method and checkRect rely on.
		setup(w, h, pixelFormat);

		cursor = new CursorController(cursorView);
	}

	/**
	 * Reads width*height pixels of pixelFormat.argbSize bytes each, starting at offset, and
	 * returns the bytes consumed; a 2x2 block with argbSize 4 returns 16.
	 */
	@Override
	public synchronized int drawArgb(byte[] image, int offset, int xpos, int ypos, int width, int height) {
		checkRect(xpos, ypos, width, height);
		int[] rawImg = new int[width * height];
		int pos = offset;

		for (int i=0; i<width * height; i++) {
			rawImg[i] = readArgbPixel(image, pos);
			pos = pos + pixelFormat.argbSize;
		}
		bitmap.setPixels(rawImg, 0, width, xpos, ypos, width, height);

		return pos - offset;
	}

	@Override
	public synchronized void fillRect(int pixel, int xpos, int ypos, int width, int height) {
		checkRect(xpos, ypos, width, height);
		int[] rawImg = new int[width * height];
		Arrays.fill(rawImg, pixel);
		bitmap.setPixels(rawImg, 0, width, xpos, ypos, width, height);
	}

	@Override
	public synchronized void copyRect(int srcXPos, int srcYPos, DrawRect drawRect) {
		checkRect(srcXPos, srcYPos, drawRect.width, drawRect.height);
		checkRect(drawRect.x, drawRect.y, drawRect.width, drawRect.height);
		// The whole source block is read into the array before anything is written, so overlapping
		// source and destination rectangles still copy the original pixels.
		int[] rawImg = new int[drawRect.width * drawRect.height];
		bitmap.getPixels(rawImg, 0, drawRect.width, srcXPos, srcYPos, drawRect.width, drawRect.height);
		bitmap.setPixels(rawImg, 0, drawRect.width, drawRect.x, drawRect.y, drawRect.width, drawRect.height);
	}

	@Override
	protected void setup(int w, int h, PixelFormat pixelFormat) {
		width = w;
		height = h;

		setPixelFormat(pixelFormat);

		Log.d("Viewport. BITMAP CANVAS", "Create bitmap (" + w + ", " + h + ").");

		// Newer platforms get a fresh RGB_565 bitmap and older ones take one from BitmapPool;
		// recycle makes the same choice.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		else
			bitmap = BitmapPool.createBitmap(w, h);

		Log.d("Viewport. BITMAP CANVAS", "Bitmap (" + w + ", " + h + ") is created.");
	}

	@Override
	public void fillRegion(int pixel, DrawRect drawRect) {
		fillRect(pixel, drawRect.x, drawRect.y, drawRect.width, drawRect.height);
	}

	@Override
	public synchronized void drawRgb(byte[] image, int xpos, int ypos, int length) {
		checkRect(xpos, ypos, length, 1);
		int[] rawImg = new int[length];

		// Pixels are read from the fourth byte of image onward, three bytes each, in red, green,
		// blue order.
		int pos = 3;
		for (int i=0; i<length; i++) {
			// Each channel is masked and stretched to 0-255 as value*255/mask; with a mask of 31,
			// a value of 16 gives 131 and 31 gives 255. The top byte is left zero.
			rawImg[i] = ((((image[pos++] & pixelFormat.redMask) * 255 / pixelFormat.redMask) & 0xff) << 16)
					| ((((image[pos++] & pixelFormat.greenMask) * 255 / pixelFormat.greenMask) & 0xff) << 8)
					| (((image[pos++] & pixelFormat.blueMask) * 255 / pixelFormat.blueMask) & 0xff);
		}
		bitmap.setPixels(rawImg, 0, length, xpos, ypos, length, 1);
	}

	@Override
	public void drawRaw(byte[] raw, int xpos, int ypos, int width, int height) {
		checkRect(xpos, ypos, width, height);
		int[] rawImg = new int[width * height];
		// Reads from the start of raw at pixelFormat.rawSize bytes per pixel and, unlike drawArgb,
		// returns no byte count.
		int pos = 0;

		for (int i=0; i<width * height; i++) {
			rawImg[i] = readRawPixel(raw, pos);
			pos = pos + pixelFormat.rawSize;
		}
		bitmap.setPixels(rawImg, 0, width, xpos, ypos, width, height);
	}

	@Override
	public void drawEncoded(byte[] img, int offset, int length, DrawRect drawRect) {
		checkRect(drawRect.x, drawRect.y, drawRect.width, drawRect.height);
		int[] rawImg = new int[drawRect.width * drawRect.height];
		// The decoded image must be at least drawRect.width by drawRect.height, since its top-left
		// region of that size is what gets copied.
		Bitmap im = BitmapFactory.decodeByteArray(img, offset, length);

		im.getPixels(rawImg, 0, drawRect.width, 0, 0, drawRect.width, drawRect.height);
		bitmap.setPixels(rawImg, 0, drawRect.width, drawRect.x, drawRect.y, drawRect.width, drawRect.height);
	}

	@Override
	public synchronized void drawIndexed(byte[] indexed, DrawRect drawRect, int[] palette, int bits) {
		checkRect(drawRect.x, drawRect.y, drawRect.width, drawRect.height);
		int[] img = new int[drawRect.width * drawRect.height];
		int i = 0;

		if (bits == 2) {
			// One bit per pixel, each row padded to whole bytes.
			int align = (drawRect.width + 7) / 8, msByte = 0;

			for (int y=0; y<drawRect.height; y++) {
				int x;
				for (x=0; x<drawRect.width / 8; x++) {
					msByte = indexed[y * align + x];
					for (int b=7; b>=0; b--)
						img[i++] = palette[msByte >> b & 1];
				}
				// Takes the width%8 leftover pixels from the row's last byte; when the width is a
				// multiple of 8 this loop runs no times.
				for (int b=7; b>=8-drawRect.width % 8; b--)
					img[i++] = palette[indexed[y * align + x] >> b & 1];
			}
		} else {
			for (int j=0; i<drawRect.width * drawRect.height; i++,j++) {
				// One byte per pixel, read as unsigned 0 to 255.
				int index = indexed[j] & 0xff;
				if (index >= palette.length)
					throw new IllegalArgumentException("Palette index " + index + " is outside the palette.");
				img[i] = palette[index];
			}
		}
		bitmap.setPixels(img, 0, drawRect.width, drawRect.x, drawRect.y, drawRect.width, drawRect.height);
	}

	@Override
	public synchronized void drawIntPixels(int[] image, int xpos, int ypos, int width, int height) {
		checkRect(xpos, ypos, width, height);
		int[] rawImg = new int[width * height];

		// Copies the first width*height entries of image, so image must hold at least that many.
		for (int i=0,j=0; i<width * height; i++,j++)
			rawImg[i] = image[j];

		bitmap.setPixels(rawImg, 0, width, xpos, ypos, width, height);
	}

	@Override
	public synchronized int drawPixelsAt(byte[] image, int offset, int xpos, int ypos, int width, int height) {
		checkRect(xpos, ypos, width, height);
		int[] rawImg = new int[width * height];
		int pos = offset;

		for (int i=0; i<width * height; i++) {
			rawImg[i] = pixelFormat.readPixel(image, pos);
			pos = pos + pixelFormat.pixelSize;
		}

		bitmap.setPixels(rawImg, 0, width, xpos, ypos, width, height);

		return pos - offset;
	}

	public CursorController getCursorController() {
		// The constructor sets cursor to a CursorController, so this cast holds once construction
		// is done.
		return (CursorController) cursor;
	}

	private void checkRect(int x, int y, int w, int h) {
		// The sums are taken as long so that a large x plus a width cannot wrap to a negative int
		// and pass the check; a zero width or height is accepted.
		if (x < 0 || y < 0 || w < 0 || h < 0
				|| (long) x + w > bitmap.getWidth() || (long) y + h > bitmap.getHeight())
			throw new IllegalArgumentException("Rectangle (" + x + ", " + y + ", " + w + ", " + h + ") is outside the bitmap.");
	}

	public HashSet<BitmapInfo> splitIntoTiles() {
		HashSet<BitmapInfo> ret = new HashSet<BitmapInfo>();

		// Tiles per axis are size/2048 + 1, so each tile side stays at most 2048; a width of 3000
		// gives 2 tiles, each 1500 wide. The last tile on each axis also takes the remainder, so
		// a width of 3001 gives tiles 1500 and 1501 wide.
		int maxTileSize = 2048;
		int tilesX = bitmap.getWidth() / maxTileSize + 1;
		int tilesY = bitmap.getHeight() / maxTileSize + 1;

		int tileWidth = bitmap.getWidth() / tilesX;
		int tileHeight = bitmap.getHeight() / tilesY;

		// Each tile is a new bitmap cut from the canvas and tagged with its top-left offset, and a
		// set returns the tiles in no fixed order.
		for (int x=0; x<tilesX; x++)
			for (int y=0; y<tilesY; y++)
				ret.add(new BitmapInfo(Bitmap.createBitmap(
						bitmap,
						x * tileWidth,
						y * tileHeight,
						x == tilesX - 1 ? bitmap.getWidth() - x * tileWidth : tileWidth,
						y == tilesY - 1 ? bitmap.getHeight() - y * tileHeight : tileHeight), x * tileWidth, y * tileHeight));

		return ret;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void recycle() {
		Log.d("Viewport. BITMAP CANVAS", "Recycle bitmap.");

		// Releases the bitmap through the same branch that setup used to create it.
		if (bitmap != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				bitmap.recycle();
			else
				BitmapPool.recycleBitmap(bitmap);
		}
	}
}
