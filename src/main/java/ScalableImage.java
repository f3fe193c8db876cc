/*
 * Draws a sprite scaled to a requested on-screen width, anchored and clipped to a 240-pixel-wide
 * screen. The constructor loads the source pixels and derives a fixed-point factor from the
 * reference size. draw turns a caller value into a width, and updateScale works out the visible
 * part of the sprite. It resamples that part into a cached buffer only when it changed, and draw
 * then blits the buffer with alpha.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScalableImage {

	public String sourcePath;
	public int reloadCount;
	private static int loadCounter = 0;
	public static boolean flipped = false;
	private int[] pixels;
	private int width;
	private int height;
	private int x = 0;
	private int y = 299;
	private int drawWidth;
	private int drawHeight;
	private int scaleFactor;
	private int targetSize;
	private int lastScale = -1;
	private int lastSkipX;
	private int lastSkipY;
	private boolean lastMirrored;
	private int[] scaledPixels;
	public boolean centerX = false;
	public boolean anchorBottom = false;
	public boolean mirrored = false;
	public boolean anchorRight = false;
	private static int instanceCount = 0;
	public static int transparentColor;

	/**
	 * scaleFactor is a 16.16 ratio. With width 40, no override and ref + size = 160, it is (80 <<
	 * 16) / 160 = 32768, so a value of 100 draws 50 px wide.
	 */
	public ScalableImage(String path, int size, int ref, int scaleOverride) throws Exception {
		sourcePath = path;
		System.out.println("Load Scalable Gfx: " + path);
		targetSize = size;
		int sum = ref + targetSize;
		loadImage(path);
		scaledPixels = new int[(width * height) >> 1];
		scaleFactor = ((scaleOverride != 0 ? scaleOverride : width << 1) << 16) / sum;
	}

	/**
	 * py is the bottom edge, and the image extends upward from it.
	 */
	public void draw(Graphics g, int val, int px, int py) {
		x = px;
		y = py;
		if (updateScale((scaleFactor * val) >> 16)) {
			g.drawRGB(scaledPixels, 0, drawWidth, x, y - drawHeight, drawWidth, drawHeight, true);
		}
	}

	public void loadImage(String path) throws Exception {
		Image original = RacerGame.loadImage(path);
		width = original.getWidth();
		height = original.getHeight();
		pixels = new int[width * height];
		original.getRGB(pixels, 0, width, 0, 0, width, height);
		if (instanceCount == 0) {
			transparentColor = pixels[0];
		}
		// Magenta and fully transparent pixels become transparent
		for (int i = 0; i < width * height; i++) {
			if ((pixels[i] & 0x00FFFFFF) == 0xFF00FF || (pixels[i] & 0xFF000000) == 0x00000000) {
				pixels[i] = 0x00000000;
			}
		}
		original = null;
		System.gc();
	}

	/**
	 * scale is the source step per output pixel in 8.8 fixed point: a 40×30 source at 50 px gives
	 * scale 204 and height (30 << 8) / 204 = 37. A value of zero or less returns false before any
	 * state changes.
	 */
	private boolean updateScale(int val) {
		if (val <= 0) {
			return false;
		}
		int oldW = drawWidth;
		int oldH = drawHeight;
		int scale = (width << 8) / val;
		drawWidth = val;
		drawHeight = (height << 8) / scale;
		if (centerX) {
			x -= (drawWidth >> 1);
		} else if (anchorRight) {
			x -= drawWidth;
		}
		if (anchorBottom) {
			// Moves the bottom down by half the height, so py marks the vertical centre.
			y += (drawHeight >> 1);
		}
		int skipX = 0;
		int skipY = 0;
		if (x < 0) {
			drawWidth += x;
			if (!mirrored) {
				skipX = Math.abs(x);
			}
			x = 0;
		}
		// Clipped to the 240 px screen width. Mirrored images are clipped on the right below, once
		// their first column is known.
		if (!mirrored && x + drawWidth > 240) {
			drawWidth = 240 - x;
		}
		// Rows above the screen top are skipped in the source, and the top is pinned to y 0.
		int topDiff = y - drawHeight;
		if (topDiff < 0) {
			drawHeight += topDiff;
			skipY = Math.abs(topDiff);
			y = drawHeight;
		}
		if (mirrored) {
			skipX += drawWidth - 1;
			if (x + drawWidth > 240) {
				drawWidth = 240 - x;
			}
		}
		// Rescale only when the visible part changed: its size, scale, first source pixel or
		// direction
		if (drawWidth > 0 && drawHeight > 0 && (drawWidth != oldW || drawHeight != oldH
				|| scale != lastScale || skipX != lastSkipX || skipY != lastSkipY
				|| mirrored != lastMirrored)) {
			lastScale = scale;
			lastSkipX = skipX;
			lastSkipY = skipY;
			lastMirrored = mirrored;
			int srcY = scale * skipY;
			int dstIdx = 0;
			int stepX = scale;
			int srcX = scale * skipX;
			if (mirrored) {
				stepX = -stepX;
			}
			int totalPixels = drawWidth * drawHeight;
			// The buffer starts at half the source size and only grows; reloadCount counts each
			// growth.
			if (totalPixels > scaledPixels.length) {
				reloadCount++;
				scaledPixels = null;
				scaledPixels = new int[totalPixels];
			}
			if (scaledPixels == null) {
				return false;
			}
			// Checkerboard pass: alternate cells, offset by one on each row, are written, and the
			// rest keep what the buffer already held.
			if (flipped) {
				for (int row = 0; row < drawHeight; row++) {
					int skip = row & 1;
					int rowStart = (srcY >> 8) * width;
					int srcXCur = srcX;
					for (int col = 0; col < drawWidth; col++) {
						if (skip == 0) {
							scaledPixels[dstIdx] = pixels[rowStart + (srcXCur >> 8)];
						}
						srcXCur += stepX;
						dstIdx++;
						skip ^= 1;
					}
					srcY += scale;
				}
			} else {
				for (int row = 0; row < drawHeight; row++) {
					int rowStart = (srcY >> 8) * width;
					int srcXCur = srcX;
					for (int col = 0; col < drawWidth; col++) {
						scaledPixels[dstIdx] = pixels[rowStart + (srcXCur >> 8)];
						srcXCur += stepX;
						dstIdx++;
					}
					srcY += scale;
				}
			}
		}
		return drawWidth > 0 && drawHeight > 0;
	}
}
