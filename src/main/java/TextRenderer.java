/*
 * Draws game text in one of three preset fonts: strings, character arrays and numbered lines of a
 * loaded language table, normally with a black shadow one pixel down and right. setFont picks the
 * shared font, colour and height that every draw and width call uses, so it must run first;
 * loadLanguage calls it itself. An on-screen letter grid with a pulsing cursor is drawn too, and
 * the cursor position maps to a letter.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextRenderer {

	private static Font[] fonts = new Font[] {
			Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
			Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE),
			Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE)
	};
	private static final int[] fontColors = new int[] {
			0xFFFF00, 0xFFFF40, 0xFFFF40
	};
	/**
	 * These are static, so setFont on any instance changes them for all instances.
	 */
	private static Font currentFont;
	private static int currentColor;
	private static int currentHeight;
	private char[][] lines;
	private int lastWidth;
	private Image cursorImage;
	private int pulse = 0;
	private int pulseStep = 63;
	public boolean upperCase = true;
	public int cursorColumn;
	public int cursorRow;

	public void loadCursorImage() {
		if (cursorImage == null) {
			cursorImage = RacerGame.loadImage("ni.png");
		}
	}

	/**
	 * Each line ends with a 13 followed by one more value that is skipped, and the first value of
	 * the resource is skipped too. Lines are stored from index 1, lines[0] stays null, and text
	 * after the last 13 is dropped. Example: header, A, B, 13, 10, C, 13, 10 gives lines[1] = "AB"
	 * and lines[2] = "C".
	 */
	public void loadLanguage(String path) {
		int count = 0;
		short[] data = RacerGame.readShortResource(path);
		int len = data.length;
		setFont(1);
		int start = 1;
		for (int i = 1; i < len; i++) {
			if (data[i] == 13) {
				i++;
				count++;
			}
		}
		lines = new char[count + 1][];
		int line = 0;
		for (int i = 1; i < len; i++) {
			if (data[i] == 13) {
				int lineLen = i - start;
				line++;
				lines[line] = new char[lineLen];
				for (int j = 0; j < lineLen; j++) {
					lines[line][j] = (char) data[start + j];
				}
				i++;
				start = i + 1;
			}
		}
		data = null;
	}

	public void setFont(int index) {
		currentFont = fonts[index];
		currentColor = fontColors[index];
		currentHeight = currentFont.getHeight();
	}

	/**
	 * In every draw method, a color of 0 selects the font's preset colour, so black appears only
	 * as the shadow.
	 */
	public void drawGlyphLine(Graphics g, int line, int offset, int length, int x, int y, int color, int anchor) {
		Font saved = g.getFont();
		g.setFont(currentFont);
		g.setColor(0);
		g.drawChars(lines[line], offset, length, x + 1, y + 1, anchor);
		if (color != 0) {
			g.setColor(color);
		} else {
			g.setColor(currentColor);
		}
		g.drawChars(lines[line], offset, length, x, y, anchor);
		g.setFont(saved);
	}

	public void drawString(Graphics g, String text, int x, int y, int color, int anchor) {
		lastWidth = getTextWidth(text);
		Font saved = g.getFont();
		g.setFont(currentFont);
		g.setColor(0);
		g.drawString(text, x + 1, y + 1, anchor);
		if (color != 0) {
			g.setColor(color);
		} else {
			g.setColor(currentColor);
		}
		g.drawString(text, x, y, anchor);
		g.setFont(saved);
	}

	public void drawChars(Graphics g, char[] chars, int x, int y, int color, int anchor) {
		if (chars.length == 0) {
			return;
		}
		Font saved = g.getFont();
		g.setFont(currentFont);
		g.setColor(0);
		g.drawChars(chars, 0, chars.length, x + 1, y + 1, anchor);
		if (color != 0) {
			g.setColor(color);
		} else {
			g.setColor(currentColor);
		}
		g.drawChars(chars, 0, chars.length, x, y, anchor);
		g.setFont(saved);
	}

	public void drawText(Graphics g, int line, int x, int y, int color, int anchor) {
		lastWidth = getLineWidth(line);
		drawChars(g, lines[line], x, y, color, anchor);
	}

	/**
	 * Draws one character at a time with no shadow, and still advances x by each width. Characters
	 * left of x -30 or at or past the clip's right edge are skipped, so only the visible
	 * characters are drawn.
	 */
	public void drawTextClipped(Graphics g, String text, int startX, int y, int color, int anchor) {
		lastWidth = getTextWidth(text);
		Font saved = g.getFont();
		g.setFont(currentFont);
		g.setColor(0);
		if (color != 0) {
			g.setColor(color);
		} else {
			g.setColor(currentColor);
		}
		int x = startX;
		int rightEdge = g.getClipWidth() + g.getClipX();
		for (int i = 0; i < text.length(); i++) {
			if (x > -30 && x < rightEdge) {
				g.drawChar(text.charAt(i), x, y, anchor);
			}
			x += currentFont.charWidth(text.charAt(i));
		}
		g.setFont(saved);
	}

	public int getTextWidth(String text) {
		return currentFont.stringWidth(text);
	}

	public int getLineWidth(int line) {
		if (lines[line].length == 0) {
			return 0;
		}
		return currentFont.charsWidth(lines[line], 0, lines[line].length);
	}

	public int charsWidth(char[] chars, int offset, int length) {
		return currentFont.charsWidth(chars, offset, length);
	}

	public String getText(int line) {
		return new String(lines[line]);
	}

	public char[] getLineChars(int line) {
		return lines[line];
	}

	public int lastWidth() {
		return lastWidth;
	}

	public int lineHeight() {
		return currentHeight;
	}

	/**
	 * Letters fill the grid ten to a row, and uppercase sits 26 further along the string; row 2,
	 * column 3 is index 23.
	 */
	public char getCursorChar() {
		if (upperCase) {
			return "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(getCursorIndex() + 26);
		}
		return "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(getCursorIndex());
	}

	public int getCursorIndex() {
		return cursorColumn + cursorRow * 10;
	}

	public void drawKeyboard(Graphics g, int startY) {
		Font saved = g.getFont();
		g.setClip(0, 0, 240, 299);
		g.setFont(fonts[2]);
		int fh = fonts[2].getHeight();
		int colW = 22;
		int idx = 0;
		int y = startY;
		for (int row = 0; row < 3; row++) {
			// x is the cell center, starting at 19.
			int x = 8 + (colW >> 1);
			for (int col = 0; col < 10; col++) {
				if (row != 2 || col < 6) {
					int charIdx = idx;
					if (upperCase) {
						charIdx += 26;
					}
					g.setColor(0);
					g.drawSubstring("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ", charIdx, 1, x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
					g.setColor(fontColors[2]);
					g.drawSubstring("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ", charIdx, 1, x, y, Graphics.TOP | Graphics.HCENTER);
				} else {
					// Last three cells of the bottom row show icons from a three-frame strip
					int sym = -1;
					if (col != 6) {
						if (col == 7) {
							sym = 0;
						} else if (col == 8) {
							sym = 1;
						} else if (col == 9) {
							sym = 2;
						}
					}
					if (sym != -1) {
						// w is the width of one icon frame. The clip shows one frame, and the
						// strip is shifted left by w * sym. With a 60 px strip, column 9 has
						// centre 217, the clip starts at 207 and the strip is drawn at 167, which
						// shows its last 20 px.
						int w = cursorImage.getWidth() / 3;
						int sy = y + (fh >> 1) - (cursorImage.getHeight() >> 1);
						int sx = x - (w >> 1) - w * sym;
						g.setClip(x - (w >> 1), sy, w, cursorImage.getHeight());
						g.drawImage(cursorImage, sx, sy, Graphics.TOP | Graphics.LEFT);
					}
				}
				idx++;
				x += colW;
			}
			y += 2 + fh;
		}
		// Wraps the cursor after a one-step move, so column -1 becomes 9 and row 3 becomes 0.
		// getCursorIndex can still see unwrapped values until this draw runs.
		if (cursorColumn < 0) {
			cursorColumn += 10;
		}
		cursorColumn %= 10;
		if (cursorColumn < 7) {
			if (cursorRow < 0) {
				cursorRow += 3;
			}
			cursorRow %= 3;
		} else {
			if (cursorRow < 0) {
				cursorRow += 3;
			}
			cursorRow %= 3;
		}
		g.setClip(0, 0, 240, 299);
		// The cursor's gray level moves by 63 per draw between 63 and 252, repeating each end once
		// when it turns.
		pulse += pulseStep;
		if (pulse > 255 || pulse <= 0) {
			pulseStep = -pulseStep;
			pulse += pulseStep;
		}
		g.setColor((pulse << 16) + (pulse << 8) + pulse);
		// The cursor box starts 1 px below the top of the cell's text and one pixel left of the
		// cell, and is 21 px wide and fh - 4 tall.
		int cy = startY - 2 + cursorRow * (2 + fh) + 3;
		g.drawRect(8 + cursorColumn * colW - 1, cy, colW - 1, fh - 1 - 3);
		g.setFont(saved);
	}
}
