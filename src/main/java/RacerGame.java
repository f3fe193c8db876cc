/*
 * Runs the front end of a racing game as a state machine over the byte field state. update() reads
 * KeyInput and calls one handler per state, and paint(Graphics) draws the screen for the same
 * state. The enter* and start* methods switch state and reset the shared fields that many screens
 * reuse: menuItems, the cursors, message and scrollOffset. They also load or drop images and
 * create or release the TrackRenderer. A race runs through loading (11), driving (12), the pause
 * options (13), the ranking (14) and the results (25). Every image and data block comes from a
 * packed resource set, so loadResourceIndex has to run before readResource or loadImage can find
 * any entry.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Front end of the racing game: screens, menus, race HUD and the packed
 * resource loader.
 */
public class RacerGame {
	/** Set once a language has been chosen; choosing again returns to the setup menu. */
	private static boolean languageChosen;
	/** Pixel height of the directional arrow shapes. */
	private static int arrowSize;
	/** Screen Y positions for common UI elements. */
	private static int arrowY;
	/**
	 * Top edge and height of the loading-bar frame, both set in initLayout. The frame is one text
	 * line plus 6 px tall and ends 1 px above row 299.
	 */
	private static int progressY;
	private static int progressHeight;
	/**
	 * These screen images are loaded lazily by loadImages and the enter methods. loadImage returns
	 * null for a failed entry, so drawing code that may meet a missing image checks for null
	 * first.
	 */
	private static Image menuBackgroundImage;
	private static Image logoImage;
	private static Image lockImage;
	private static Image barLeftImage;
	private static Image barRightImage;
	/**
	 * Two speedometer faces, indexed by GameData.speedUnits (0 or 1).
	 */
	private static Image[] speedImages;
	private static Image speedBackImage;
	/**
	 * A strip of digit glyphs, each 5 px wide. drawSpeedometer picks one glyph by shifting the
	 * strip left and clipping to a 5 by 11 window.
	 */
	private static Image digitImage;
	/** Picture shown on the pre-race and results screens. */
	private static Image resultImage;
	/**
	 * Drawn above the race choice list. updateLoading drops it to free memory before a race.
	 */
	private static Image pitImage;
	/** Small marker glyph used in HUD and menu contexts. */
	private static Image markerImage;
	/** Banner drawn on the intro screen. */
	private static Image overImage;
	/**
	 * Drawn in the top-right corner of every header. It is also dropped when race loading starts.
	 */
	private static Image cornerImage;
	/**
	 * Arrow images. A null arrow just leaves its arrow out; the item wheel and title code check
	 * them before drawing.
	 */
	private static Image upArrowImage;
	private static Image downArrowImage;
	private static Image leftArrowImage;
	private static Image rightArrowImage;
	/**
	 * The class used for rendering text and fonts.
	 */
	public static TextRenderer text = new TextRenderer();
	/**
	 * Index of the currently loaded language, or -1.
	 */
	public static int languageIndex = -1;
	/** Vertical gap added between list rows. */
	private static int lineGap = -9;
	/** Currently loaded array of menu-item string indices. */
	private static byte[] menuItems;
	/**
	 * One text line above progressY. It is the bottom edge of the result picture and the base for
	 * the record rows above it.
	 */
	private static int hudY;
	/** Slot number (0-based) of the track currently under the cursor. */
	private static byte selectedSlot;
	/** Track slot shown on the records screen. */
	private static byte recordSlot;
	/** Slot whose preview is currently cached, used to detect slot changes. */
	private static byte cachedSlot = -1;
	/** Currently highlighted row index in the in-race options list. */
	private static byte listIndex;
	/** Currently highlighted row index in the main and language menus. */
	private static byte cursor = 1;
	/** Highlighted row in the setup and race-choice menus. */
	private static byte subCursor;
	/** Horizontal pixel scroll offset of the scrolling message. */
	private static int scrollOffset;
	/**
	 * Row used for option values and for titles drawn with arrows: one text line plus 2 px above
	 * the soft-key line.
	 */
	public static int centerTextY;
	/** Text scrolled under the header, or null. */
	private static String message;

	// State Machine
	/**
	 * The current state of the frontend.
	 */
	private static byte state = 1;
	/**
	 * The current gamemode in play.
	 */
	public static byte gameMode;
	/**
	 * System time when the race was paused (ms).
	 */
	public static long pauseStart;
	/**
	 * paint turns lastTime minus timerStart into elapsedSeconds. The states that refresh lastTime
	 * on each paint (splash, language menu, intro, race) let the seconds count up; other states
	 * freeze the count.
	 */
	private static long timerStart;
	private static long lastTime;
	/**
	 * How many seconds elapsed since {@link #timerStart}.
	 */
	private static int elapsedSeconds;
	/**
	 * Set to lastTime minus the current time at the start of each paint. It is zero or negative
	 * while lastTime is not ahead of the clock, so subtracting it from KeyInput.frameTime adds the
	 * milliseconds since lastTime was last set.
	 */
	private static int timeDelta;
	/** Value of {@link #elapsedSeconds} at the previous start-light frame. */
	private static int lastStep;
	/**
	 * Number of loadAsset calls in a race load, and the steps done so far.
	 */
	private static int loadTotal = 0;
	/**
	 * Index of the next asset for trackView.loadAsset. Loading has finished once it equals
	 * loadTotal.
	 */
	private static int loadProgress = 0;
	/**
	 * The scale of the width of the loading bar. Calculated right before loading
	 * begins.
	 */
	private static int barScale;
	/**
	 * Exists from startRace until enterMainMenu, enterResults or state 7 releases it. The options,
	 * ranking and race message screens paint its last frame behind their overlays.
	 */
	private static TrackRenderer trackView;
	/**
	 * Start-light panel and lamp image. drawRace tests lightsImage's height to decide whether the
	 * lights are still on screen.
	 */
	private static Image lightsImage;
	private static Image lightImage;
	/** Vertical offset of the start lights; grows once the race has started. */
	private static int lightsOffset = 1;
	/** Lap number when the previous HUD update occurred; used to detect lap changes. */
	private static int prevLap = 1;

	/* Race UI */
	private static int currentLap;
	/**
	 * Number of paints the lap banner stays up. drawLapCounter resets it to 30 on every lap
	 * change.
	 */
	private static int bannerTimer = 30;
	/**
	 * Absolute speed value doubled. drawSpeedometer also shifts it right by 2 to index
	 * GameData.needleTable.
	 */
	private static int speed;
	/**
	 * Duration of the lap just completed: the difference between the two latest cumulative
	 * lapTimes entries.
	 */
	private static int lapDelta;
	/**
	 * Total race time at the finish. In championship mode it becomes the race record candidate and
	 * the time shown on the results screen.
	 */
	private static int lapTime;
	/**
	 * Time shown for the duel opponent: its ranking time divided by 3.
	 */
	private static int rivalTime;
	/**
	 * Time and name shown on the results screen, chosen by enterResults for the mode played.
	 */
	private static int displayTime;
	private static String resultName;
	/**
	 * lapChanged keeps the lap banner up until bannerTimer runs out. bestLapPending makes drawHud
	 * merge the new lap into the stored best lap exactly once.
	 */
	private static boolean lapChanged = false;
	private static boolean bestLapPending = false;
	/**
	 * Cumulative race time at the end of each lap, indexed by the lap number just finished; entry
	 * 0 stays 0. resetLapState sizes it to lapCount + 1 so the finish entry lapTimes[lapCount]
	 * fits.
	 */
	private static int[] lapTimes = new int[4];
	/** Target/previous-best lap time used for lap-beat comparison and record display. */
	private static int targetTime;

	/* Rankings / scores */
	private static int[][] rankings = new int[6][2];
	/** Toggle state for blinking elements. */
	private static boolean blinkOn = false;
	/* Flags */
	private static boolean menuDrawn = false;
	/** When {@code true}, the next {@link #drawLoading} call repaints the header. */
	private static boolean redrawRequested = false;
	/* Text scroll */
	private static short[] lineStarts;
	private static short[] lineLengths;
	private static int lineCount;
	/**
	 * First help line on the current page. scrollHelpText advances it one page at a time.
	 */
	private static int scrollPos;
	/** How many help-text lines fit on the screen at once. */
	private static int visibleRows;
	/* Debug */
	private static long fpsStart = System.currentTimeMillis();
	private static long fpsNow;
	private static int frameCounter = 0;
	private static int fps = 0;
	private static int frameMillis = 0;
	private static boolean debugVisible = false;
	/**
	 * Holds the text of the last image or resource loading failure.
	 */
	private static String loadError = "E:" + "!";
	private static int debugTimer = 120;
	/* Message-screen parameters */
	/** Resource key for the primary message text. */
	private static int messageText;
	/** Resource key for the secondary message text. Use {@code -1} to suppress. */
	private static int messageSubText;
	/**
	 * States entered from the message screen: okState on the right soft key and cancelState on the
	 * left.
	 */
	private static byte okState;
	private static byte cancelState;

	/**
	 * Colours of the opponent dots on the minimap, picked by car index.
	 */
	private static final int[] minimapColors = { 4748747, 5165370, 14865709, 14105559, 3303643 };

	/**
	 * Shared output buffer of setTimeDigits. Every time display fills it right before its
	 * drawChars call, so the order of those two calls matters.
	 */
	private static char[] timeText = { '0', '0', ':', '0', '0', '.', '0', '0' };
	/**
	 * Character sequence used to display a blank timer.
	 */
	private static final char[] blankTimeText = new char[] { '-', '-', ':', '-', '-', '.', '-', '-' };
	private static final int[] startLightOffsets = { 14, 3, 17, 28 };
	/**
	 * False between pause() and resume(); while false, paint and update do nothing.
	 */
	public static boolean running = true;
	/**
	 * Lets loadImages run its loads only once until updateLoading clears the flag. drawIntro waits
	 * for it before showing the prompt.
	 */
	private static boolean imagesLoaded;

	/* Packed resource index */
	private static String[] resourceNames;
	/**
	 * Base name of the packed set. Chunk files are read as "/" + prefix + file number, and the
	 * index file as "/" + prefix + "hd".
	 */
	private static String resourcePrefix;
	/**
	 * Parallel per-entry arrays filled by loadResourceIndex: byte size, chunk file number and
	 * start offset inside that chunk.
	 */
	private static int[] resourceSizes;
	private static short[] resourceFileIds;
	private static int[] resourceOffsets;
	/**
	 * Number of index entries; findResource searches only this many.
	 */
	private static int resourceCount;
	/**
	 * The chunk stream being read, and how many bytes of that chunk have been consumed. readByte
	 * compares the count with fileChunkSize.
	 */
	private static InputStream currentStream;
	private static int bytesRead;
	/**
	 * Entry located by the last openResource call, and the chunk file currently open for it.
	 */
	private static int resourceIndex;
	private static int fileNumber;
	/**
	 * Bytes per chunk file. readByte moves to the next numbered file when bytesRead reaches it.
	 */
	private static int fileChunkSize;
	/**
	 * Length of the buffer from the last readResource call. loadImage passes it to
	 * Image.createImage.
	 */
	private static int imageLength;

	/**
	 * Default constructor.
	 */
	public RacerGame() {
		// Layout depends on font 0's line height, so it is computed once the shared TextRenderer
		// exists.
		initLayout();
	}

	/**
	 * Calculates layout positions from the current line height.
	 */
	public void initLayout() {
		// With a line height of 15: arrowY = 284, centerTextY = 267, progressHeight = 21,
		// progressY = 277 and hudY = 262. Every fixed screen row derives from these values.
		GameData.init();
		logoImage = loadImage("vodafone-logo.png");
		text.setFont(0);
		arrowSize = text.lineHeight();
		arrowY = 299 - arrowSize;
		centerTextY = arrowY - text.lineHeight() - 2;
		progressHeight = text.lineHeight() + 6;
		progressY = 299 - progressHeight - 1;
		hudY = progressY - text.lineHeight();
	}

	/**
	 * Renders the current screen onto the provided {@link Graphics}.
	 * 
	 * @param graphics graphics pointer to draw with
	 */
	public void paint(Graphics graphics) {
		// Nothing is drawn while paused.
		if (running) {
			// Whole seconds since timerStart, measured at lastTime rather than at the current
			// clock time.
			elapsedSeconds = (int) (lastTime - timerStart) / 1000;
			timeDelta = (int) (lastTime - System.currentTimeMillis());
			// Bit 512 of the clock flips every 512 ms, so blinking items show for 512 ms and hide
			// for 512 ms.
			blinkOn = (System.currentTimeMillis() & 512) == 0;

			switch (state) {
			// In state 1 timerStart keeps moving up to the present, so the splash timer starts
			// when update leaves state 1.
			case 1:
				timerStart = System.currentTimeMillis();
				drawLogo(graphics);
				break;
			case 2:
				lastTime = System.currentTimeMillis();
				drawLogo(graphics);
				break;
			case 3:
				lastTime = System.currentTimeMillis();
				drawLanguageMenu(graphics);
				break;
			case 4:
				lastTime = System.currentTimeMillis();
				drawIntro(graphics);
				break;
			case 5:
				drawMessageScreen(graphics);
				break;
			// Loading, race, options and ranking screens. States 6 and 7 have no case and draw
			// nothing.
			case 11:
				drawLoading(graphics);
				break;
			case 12:
				drawRace(graphics);
				break;
			case 13:
				drawOptionsMenu(graphics);
				break;
			case 14:
				drawRanking(graphics);
				break;
			case 21:
				drawMainMenu(graphics);
				break;
			case 22:
				drawNameScreen(graphics);
				break;
			case 23:
				drawTrackSelect(graphics);
				break;
			case 24:
				drawPreRace(graphics);
				break;
			case 25:
				drawResults(graphics);
				break;
			case 26:
				drawHelp(graphics);
				break;
			case 27:
				drawChoiceMenu(graphics);
				break;
			case 28:
				drawSetupMenu(graphics);
				break;
			case 29:
				drawRecords(graphics);
				break;
			case 30:
				drawClearRecords(graphics);
				break;
			case 31:
				drawAbout(graphics);
				break;
			default:
				break;
			}
			// Debug overlay, toggled in updateRace. It shows frame rate and free memory on a black
			// strip.
			if (debugVisible) {
				graphics.setClip(0, 0, 240, 299);
				frameCounter++;
				if (frameCounter == 5) {
					fpsNow = System.currentTimeMillis();
					frameMillis = (int) ((fpsNow - fpsStart) / 5);
					fps = 1000 / frameMillis;
					frameCounter = 0;
					fpsStart = System.currentTimeMillis();
				}
				graphics.setColor(0);
				graphics.fillRect(0, 0, 100, graphics.getFont().getHeight());
				graphics.setColor(0xffffff);
				// Collecting garbage just before reading freeMemory makes the figure show memory
				// that is actually free.
				System.gc();
				graphics.drawString("f" + fps + " " + Runtime.getRuntime().freeMemory(), 0, 0, Graphics.LEFT | Graphics.TOP);
				debugTimer--;
				if (debugTimer < -256)
					debugTimer = 120;
			}
		}
	}

	/**
	 * Language picker on a black screen without a header. Its title (string 6 + cursor) and right
	 * label (string 11 + cursor) change with the highlighted row.
	 */
	private static void drawLanguageMenu(Graphics graphics) {
		graphics.setClip(0, 0, 240, 299);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 299);
		text.setFont(0);
		text.drawText(graphics, 6 + cursor, 5, 4, 0, Graphics.TOP | Graphics.LEFT);
		drawItemWheel(graphics, cursor, -1);
		drawSoftKeys(graphics, -1, 11 + cursor);
	}

	/**
	 * Draws the left/right soft-key labels at the bottom of the screen. Pass
	 * {@code -1} for either value to suppress that label.
	 * 
	 * @param graphics  graphics context to draw into
	 * @param leftItem  string index for the left label, or -1 to hide
	 * @param rightItem string index for the right label, or -1 to hide
	 */
	private static void drawSoftKeys(Graphics graphics, int leftItem, int rightItem) {
		// Each label sits under a yellow line with a slanted tail arrowSize high. The left line
		// spans 0 to 80 and the right one 159 to 239, and the labels are centred at 40 and 199,
		// the middles of those spans.
		text.setFont(0);
		graphics.setColor(0xffff00);
		graphics.setClip(0, 0, 240, 299);
		if (leftItem != -1) {
			graphics.drawLine(0, arrowY, 80, arrowY);
			graphics.drawLine(80, arrowY, 80 + (arrowSize >> 1), arrowY + arrowSize);
			text.drawText(graphics, leftItem, 40, arrowY + 2, 0, Graphics.TOP | Graphics.HCENTER);
		}
		if (rightItem != -1) {
			graphics.setColor(0xffff00);
			graphics.drawLine(239, arrowY, 159, arrowY);
			graphics.drawLine(159, arrowY, 159 - (arrowSize >> 1), arrowY + arrowSize);
			text.drawText(graphics, rightItem, 199, arrowY + 2, 0, Graphics.TOP | Graphics.HCENTER);
		}
	}

	private static void drawLogo(Graphics graphics) {
		graphics.setClip(0, 0, 240, 299);
		// The logo may be null, either because loading failed or because updateSplash dropped it
		// after the splash.
		if (RacerGame.logoImage != null)
			graphics.drawImage(RacerGame.logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Intro screen. updateIntro calls loadImages while it is shown, so imagesLoaded turns true
	 * during the first update.
	 */
	private static void drawIntro(Graphics graphics) {
		graphics.drawImage(RacerGame.menuBackgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(RacerGame.overImage, 120, 40, Graphics.TOP | Graphics.HCENTER);
		text.setFont(0);
		// The "press a key" prompt, string 48, appears after 2 seconds, blinks, and waits until
		// the menu images have loaded.
		if (elapsedSeconds > 2 && blinkOn) {
			if (imagesLoaded) {
				text.drawText(graphics, 48, 120, 299 - text.lineHeight(), 0, Graphics.TOP | Graphics.HCENTER);
			}
		}
		int top = (299 - (text.lineHeight() * 4)) >> 1;
		for (int i = 0; i < 5; i++) {
			text.drawText(graphics, 104 + i, 120, top, 0, Graphics.TOP | Graphics.HCENTER);
			top += text.lineHeight();
		}
	}

	/**
	 * Draws the shared screen header: background, title row with a corner graphic,
	 * optional subtitle, and the scrolling message when one is set.
	 *
	 * @param titleId    string index for the title
	 * @param subtitleId string index for the subtitle row; pass {@code -1} to
	 *                   suppress
	 */
	private static void drawHeader(Graphics graphics, byte titleId, byte subtitleId) {
		// The background is optional. The corner image is drawn without a check, so loadImages
		// must have loaded it first.
		if (menuBackgroundImage != null)
			graphics.drawImage(menuBackgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		text.setFont(1);
		text.drawText(graphics, titleId, 5, 4, 0, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(cornerImage, 236, 4, Graphics.RIGHT | Graphics.TOP);

		if (subtitleId != -1) {
			// This reads lineHeight while font 1 is still set, so the subtitle sits one bold line
			// below the title.
			int subtitleY = 4 + text.lineHeight();
			text.setFont(0);

			// track names are numbered by their slot
			if (subtitleId >= 109 && subtitleId <= 126) {
				String string = (selectedSlot + 1) + ". " + text.getText(subtitleId);
				text.drawString(graphics, string, 5, subtitleY, 0xffffff, Graphics.TOP | Graphics.LEFT);
			} else {
				text.drawText(graphics, subtitleId, 5, subtitleY, 0xffffff, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (message != null) {
			drawScrollingMessage(graphics);
		}
	}

	/**
	 * Advances and draws the horizontal ticker that scrolls {@link #message} under
	 * the header. Scrolling speed doubles while RIGHT is held.
	 */
	private static void drawScrollingMessage(Graphics graphics) {
		// The ticker moves 2 px per paint, or 4 px while RIGHT is held.
		int step = 2;
		if (KeyInput.isHeld(KeyInput.KEY_RIGHT)) {
			step <<= 1;
		}
		scrollOffset += step;
		text.setFont(1);
		int barWidth = 90;
		// The bar sits below the title and subtitle rows, both measured in font 1, plus a 5 px
		// gap.
		int barY = 4 + (text.lineHeight() << 1) + 5;
		text.setFont(0);
		// Width of the visible text window. With 10 px caps on both sides it equals the 90 px bar
		// width.
		int clipWidth = barWidth + barRightImage.getWidth() - barLeftImage.getWidth();
		int textY = barY + ((barLeftImage.getHeight() - text.lineHeight()) >> 1);
		graphics.drawImage(barLeftImage, 2, barY, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(0);
		graphics.fillRect(2 + barLeftImage.getWidth(), barY, barWidth, barLeftImage.getHeight());
		graphics.setColor(0xffffff);
		graphics.fillRect(2 + barLeftImage.getWidth(), barY + 2, barWidth, barLeftImage.getHeight() - 4);
		graphics.drawImage(barRightImage, 2 + barLeftImage.getWidth() + barWidth, barY, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(2 + barLeftImage.getWidth(), barY, clipWidth, barLeftImage.getHeight());
		// The text enters at the right edge of the window and moves left by scrollOffset. The
		// modulo restarts it once it has fully left. With a 200 px message and a 90 px window, the
		// cycle repeats every 290 px of offset.
		text.drawTextClipped(graphics, message,
				2 + barLeftImage.getWidth() + clipWidth - scrollOffset % (text.getTextWidth(message) + clipWidth), textY,
				0xFF0000, Graphics.TOP | Graphics.LEFT);
		// The full-screen clip is restored so later drawing is not confined to the ticker window.
		graphics.setClip(0, 0, 240, 299);
	}

	/**
	 * Draws five rows of {@link #menuItems} around the cursor, with the cursor row
	 * in bold, and an optional title with arrows.
	 * 
	 * @param graphics   graphics pointer to draw with
	 * @param selected   current item under the cursor
	 * @param titleIndex title to draw at the centre line, or -1
	 */
	private static void drawItemWheel(Graphics graphics, int selected, int titleIndex) {
		// Rows start at y 40 on the language menu, which has no header, and at 74 below the header
		// on other screens.
		int itemX = 30, itemY;

		if (state == 3)
			itemY = 40;
		else
			itemY = 74;
		// The wheel starts two rows above the selection and wraps around. For example, with 8
		// items and selected 1, it starts at item 7, so the selected item lands in middle row 2.
		int item = selected - 2;
		if (item < 0)
			item += menuItems.length;
		int screenCursor = 2;
		if (upArrowImage != null && state != 3) {
			graphics.setClip(0, 0, 240, 299);
			graphics.drawImage(upArrowImage, itemX, itemY, Graphics.TOP | Graphics.LEFT);
			itemY += upArrowImage.getHeight() + 2;
		}

		text.setFont(0);
		for (int i = 0; i < 5; i++) {
			int textX;
			int color;
			if (i != screenCursor) {
				text.setFont(0);
				textX = itemX;
				color = 0;
			} else {
				text.setFont(1);
				// The selected row uses the bold font and moves left to half the normal indent (15
				// px).
				textX = (itemX >> 1);
				color = 0;
			}
			// The language menu centres every row, with the highlighted row black and the others
			// white. Other menus left-align black rows.
			if (state != 3) {
				text.drawText(graphics, menuItems[item], textX, itemY, color, Graphics.TOP | Graphics.LEFT);
			} else {
				if (i != screenCursor)
					color = 0xffffff;
				text.drawText(graphics, menuItems[item], 120, itemY, color, Graphics.TOP | Graphics.HCENTER);
			}
			if (state == 21 && GameData.newTrackUnlocked && blinkOn
					&& (menuItems[item] == 2 || menuItems[item] == 81)) {
				// flag the championship entries while a newly unlocked track is pending
				graphics.drawImage(markerImage, textX + text.getLineWidth(menuItems[item]) + 4, itemY + (text.lineHeight() >> 1),
						Graphics.VCENTER | Graphics.LEFT);
			}
			item++;
			// Rows advance by the line height minus 10 px, so consecutive rows are packed tighter
			// than the font's line box.
			itemY += text.lineHeight();
			itemY -= 10;
			// Wrapping here lets a short list repeat rows, so the wheel always shows five entries.
			item %= menuItems.length;
		}
		if (downArrowImage != null && state != 3) {
			graphics.setClip(0, 0, 240, 299);
			itemY += 2;
			graphics.drawImage(downArrowImage, itemX, itemY, Graphics.TOP | Graphics.LEFT);
		}
		if (titleIndex > -1) {
			drawTitleWithArrows(graphics, titleIndex);
		}
	}

	/**
	 * Draws a string index at the centre line flanked by left/right arrows.
	 *
	 * @param titleId string index to draw
	 */
	private static void drawTitleWithArrows(Graphics graphics, int titleId) {
		// Must run right after the title is drawn, because the arrow margin depends on
		// text.lastWidth from that draw.
		text.setFont(0);

		if (titleId >= 109 && titleId <= 126) {
			String string = (selectedSlot + 1) + ". " + text.getText(titleId);
			text.drawString(graphics, string, 120, centerTextY, 0xffffff, Graphics.TOP | Graphics.HCENTER);
		} else {
			text.drawText(graphics, titleId, 120, centerTextY, 0xffffff, Graphics.TOP | Graphics.HCENTER);
		}

		if (leftArrowImage != null && rightArrowImage != null) {
			// The arrows sit 6 px outside the text on each side. For text 100 px wide, margin =
			// (240 - 100 - 12) >> 1 = 64, so the arrows are anchored at 64 and 176 around text
			// spanning 70 to 170.
			int margin = (240 - text.lastWidth() - 12) >> 1;
			graphics.setClip(0, 0, 240, 299);
			graphics.drawImage(leftArrowImage, margin, centerTextY + 8, Graphics.TOP | Graphics.RIGHT);
			graphics.drawImage(rightArrowImage, 240 - margin, centerTextY + 8, Graphics.TOP | Graphics.LEFT);
		}
	}

	private static void drawMainMenu(Graphics graphics) {
		drawHeader(graphics, (byte) 1, (byte) -1);
		drawItemWheel(graphics, cursor, -1);

		// The centre line shows the sound setting as string 101 + soundMode.
		int soundLabel = 101 + GameData.soundMode;
		text.setFont(0);
		text.drawText(graphics, soundLabel, 120, centerTextY, 0, Graphics.TOP | Graphics.HCENTER);
		drawSoftKeys(graphics, -1, 41);
	}

	private static void drawSetupMenu(Graphics graphics) {
		drawHeader(graphics, (byte) 4, (byte) -1);
		byte optionLabel = -1;
		// The value label of the highlighted setting is a base string index plus that setting's
		// value. Sound and effects share base 36, so both show the same pair of labels.
		switch (menuItems[subCursor]) {
		case 10:
			optionLabel = (byte) (18 + GameData.speedUnits);
			break;
		case 22:
			optionLabel = (byte) (30 + GameData.detailLevel);
			break;
		case 24:
			optionLabel = (byte) (36 + GameData.effectsMode);
			break;
		case 25:
			optionLabel = (byte) (36 + GameData.soundMode);
			break;
		case 33:
			optionLabel = (byte) (34 + GameData.cameraMode);
			break;
		default:
			break;
		}
		drawItemWheel(graphics, subCursor, optionLabel);
		drawSoftKeys(graphics, 28, 41);
	}

	/**
	 * Draws the player name with the on-screen keyboard.
	 */
	private static void drawNameScreen(Graphics graphics) {
		// Name being edited, capped at 6 characters by updateNameEntry, above the on-screen
		// keyboard.
		drawHeader(graphics, (byte) 8, (byte) -1);
		text.drawString(graphics, GameData.playerName, 120, 74, 0, Graphics.TOP | Graphics.HCENTER);
		text.drawKeyboard(graphics, 104);
	}

	/**
	 * Refreshing lastTime here makes elapsedSeconds count from timerStart, which is set when
	 * loading ends or when the player resumes.
	 */
	private static void drawRace(Graphics graphics) {
		lastTime = System.currentTimeMillis();
		trackView.paint(graphics);
		// lightsOffset starts at 1 and doubles every frame after 7 s, moving the lights up by
		// lightsOffset px. Once it reaches the image height they are no longer drawn; a 40 px image
		// is gone 6 frames later (64 > 40).
		if (lightsOffset < lightsImage.getHeight())
			drawStartLights(graphics);
		drawHud(graphics);
	}

	/**
	 * Draws the race loading screen: the track intro on the first call, a progress
	 * bar whose fill is scaled by {@link #barScale}, and the loading text or the
	 * blinking prompt when done.
	 */
	private static void drawLoading(Graphics graphics) {
		// The track header and records are painted only while no asset has loaded yet. Later
		// paints redraw just the progress bar.
		if (loadProgress == 0)
			drawTrackIntro(graphics);
		// Set by pause() during loading, so after the game resumes the background and title are
		// painted again.
		if (redrawRequested) {
			graphics.setColor(0xff0000);
			graphics.fillRect(0, 0, 240, 299);
			// The title index matches the main-menu item that picked the mode: 2 for championship
			// mode 0, 3 for mode 1 and 81 for duel mode 2. The same switch recurs in the other
			// race screens.
			int titleId = 2;
			switch (gameMode) {
			case 1:
				titleId = 3;
				break;
			case 2:
				titleId = 81;
				break;
			default:
				break;
			}
			text.setFont(1);
			text.drawText(graphics, titleId, 5, 4, 0, Graphics.TOP | Graphics.LEFT);
			if (cornerImage != null) {
				graphics.drawImage(cornerImage, 236, 4, Graphics.RIGHT | Graphics.TOP);
			}
			redrawRequested = false;
		}
		graphics.setClip(0, 0, 240, 299);
		graphics.setColor(0xff0000);
		graphics.fillRect(5, progressY, 230, progressHeight);
		graphics.setColor(0x0);
		graphics.fillRect(6, progressY + 1, 228, progressHeight - 2);
		if (loadProgress < loadTotal) {
			graphics.setColor(0xff0000);
			// The fill width is barScale times the steps done, shifted right by 7. startRace picks
			// barScale so the full count nearly fills the frame.
			graphics.fillRect(7, progressY + 2, (barScale * loadProgress) >> 7, progressHeight - 4);
			text.setFont(0);
			text.drawText(graphics, 64, 120, progressY + 3, 0, Graphics.HCENTER | Graphics.TOP);
		} else {
			graphics.setColor(0xff0000);
			graphics.fillRect(7, progressY + 2, (barScale * loadProgress) >> 7, progressHeight - 4);
			if (blinkOn) {
				text.setFont(0);
				text.drawText(graphics, 48, 120, progressY + 4, 0, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	private static void drawTrackIntro(Graphics graphics) {
		int titleId = 2;
		switch (gameMode) {
		case 1:
			titleId = 3;
			break;
		case 2:
			titleId = 81;
			break;
		default:
			break;
		}
		// Clearing the message keeps the ticker off the loading header.
		message = null;
		// The first call draws the full header with the track name and its records. Later calls
		// only clip to the area below hudY and redraw there.
		if (menuDrawn) {
			graphics.setClip(0, hudY, 240, 299 - hudY);
			drawHeader(graphics, (byte) titleId, (byte) -1);
		} else {
			drawHeader(graphics, (byte) titleId, (byte) (109 + GameData.trackOrder[selectedSlot]));
			drawTrackRecords(graphics);
			menuDrawn = true;
		}
	}

	/**
	 * Draws the in-race options overlay: the current 3D frame hatched with black
	 * lines, a title and the options list.
	 */
	private static void drawOptionsMenu(Graphics graphics) {
		trackView.paint(graphics);
		graphics.setColor(0);
		graphics.setClip(0, 0, 240, 299);
		int dY = 299;
		// Both sets of 45-degree lines, 2 px apart, hatch the frozen race frame so the menu stands
		// out.
		for (int off = 0; off < dY; off += 2) {
			graphics.drawLine(off, 0, off + 299, 299);
			graphics.drawLine(0, off, 240, off + 240);
		}
		int headerY = 20;
		text.setFont(1);
		text.drawText(graphics, 47, 120, headerY, 0, Graphics.TOP | Graphics.HCENTER);
		int lineX = (240 - text.lastWidth()) >> 1;
		int lineY = headerY + text.lineHeight();
		graphics.setClip(0, 0, 240, 299);
		graphics.setColor(0);
		graphics.drawLine(lineX, lineY, 240 - lineX, lineY);
		lineY--;
		graphics.setColor(0xffffff);
		graphics.drawLine(lineX, lineY, 240 - lineX, lineY);
		byte optionLabel = -1;
		// These setting values work the same way as in drawSetupMenu, but detail level is not
		// offered during a race.
		switch (menuItems[listIndex]) {
		case 10:
			optionLabel = (byte) (18 + GameData.speedUnits);
			break;
		case 24:
			optionLabel = (byte) (36 + GameData.effectsMode);
			break;
		case 25:
			optionLabel = (byte) (36 + GameData.soundMode);
			break;
		case 33:
			optionLabel = (byte) (34 + GameData.cameraMode);
			break;
		default:
			break;
		}
		drawItemWheel(graphics, listIndex, optionLabel);
		drawSoftKeys(graphics, -1, 41);
	}

	/**
	 * Draws the track-selection screen with the selected track's records and
	 * preview.
	 */
	private static void drawTrackSelect(Graphics graphics) {
		int titleId = 2;
		switch (gameMode) {
		case 1:
			titleId = 3;
			break;
		case 2:
			titleId = 81;
			break;
		default:
			break;
		}
		// Subtitle 15 heads the screen. The track name with its slot number is drawn at the centre
		// line between the arrows.
		drawHeader(graphics, (byte) titleId, (byte) 15);
		drawTrackRecords(graphics);
		drawTitleWithArrows(graphics, menuItems[selectedSlot]);
		drawSoftKeys(graphics, 28, 41);
	}

	/**
	 * Draws the race choice menu with the value of each option below it.
	 */
	private static void drawChoiceMenu(Graphics graphics) {
		int titleId = 2;
		switch (gameMode) {
		case 1:
			titleId = 3;
			break;
		case 2:
			titleId = 81;
			break;
		default:
			break;
		}
		drawHeader(graphics, (byte) titleId, (byte) 90);
		int listY = 79;
		if (pitImage != null)
			graphics.drawImage(pitImage, 120, listY, Graphics.HCENTER | Graphics.TOP);
		listY += 5;
		// Each choice row is followed by its current value in black, and rows overlap by lineGap
		// (-9 px). Only the highlighted row gets the right arrow beside it.
		for (int i = 0; i < menuItems.length; i++) {
			text.drawText(graphics, menuItems[i], 30, listY, 0xffffff, Graphics.TOP | Graphics.LEFT);
			if (subCursor == i && leftArrowImage != null && rightArrowImage != null) {
				graphics.drawImage(rightArrowImage, 29, listY + 8, Graphics.TOP | Graphics.RIGHT);
			}
			listY += text.lineHeight() + lineGap;
			switch (i) {
			case 0:
				text.drawText(graphics, 83 + GameData.firstRaceOption, 30, listY, 0, Graphics.TOP | Graphics.LEFT);
				listY += text.lineHeight() + lineGap;
				break;
			case 1:
				text.drawText(graphics, 87 + GameData.secondRaceOption, 30, listY, 0, Graphics.TOP | Graphics.LEFT);
				listY += text.lineHeight() + lineGap;
				break;
			default:
				break;
			}
		}

		// The value of the highlighted choice is also shown with arrows at the centre line,
		// because LEFT and RIGHT cycle it in updateChoiceMenu.
		byte optionLabel = -1;
		switch (subCursor) {
		case 0:
			optionLabel = (byte) (83 + GameData.firstRaceOption);
			break;
		case 1:
			optionLabel = (byte) (87 + GameData.secondRaceOption);
			break;
		default:
			break;
		}
		if (optionLabel != -1)
			drawTitleWithArrows(graphics, optionLabel);
		drawSoftKeys(graphics, 28, 9);
	}

	/**
	 * Draws race results: the result picture, a label, the time and the name.
	 */
	private static void drawResults(Graphics graphics) {
		int titleId = 2;
		int resultLabel = 12;
		switch (gameMode) {
		case 1:
			titleId = 3;
			break;
		case 2:
			titleId = 81;
			resultLabel = 16;
			break;
		default:
			break;
		}
		drawHeader(graphics, (byte) titleId, (byte) 12);
		graphics.setClip(0, 0, 240, 299);
		if (resultImage != null) {
			graphics.drawImage(resultImage, 0, hudY, Graphics.LEFT | Graphics.BOTTOM);
		}
		text.setFont(0);
		// Three rows end at hudY: label, time and name, each one line plus lineGap apart.
		int rowY = hudY - ((text.lineHeight() + lineGap) * 3);
		text.drawText(graphics, resultLabel, 120, rowY, 0xffffff, Graphics.TOP | Graphics.LEFT);
		rowY += (text.lineHeight() + lineGap);
		setTimeDigits(displayTime);
		int valueIndent = 20;
		text.drawChars(graphics, timeText, 124 + valueIndent, rowY, 0, Graphics.TOP | Graphics.LEFT);
		rowY += (text.lineHeight() + lineGap);
		text.drawString(graphics, resultName, 124 + valueIndent, rowY, 0, Graphics.TOP | Graphics.LEFT);
		// Championship places 4 to 6 show the two soft keys: updateResultsScreen takes FIRE to
		// race again through the choice menu and BACK to return to track select. Other results
		// show the blinking prompt.
		if (gameMode == 0 && GameData.playerPlace > 3) {
			drawSoftKeys(graphics, 63, 62);
		} else if (blinkOn) {
			text.setFont(0);
			text.drawText(graphics, 48, 120, progressY + 4, 0, Graphics.HCENTER | Graphics.TOP);
		}
	}

	private static void drawPreRace(Graphics graphics) {
		int titleId = 2;
		switch (gameMode) {
		case 1:
			titleId = 3;
			break;
		case 2:
			titleId = 81;
			break;
		default:
			break;
		}
		drawHeader(graphics, (byte) titleId, (byte) -1);
		int rowY = 74;
		graphics.setClip(0, 0, 240, 299);

		if (resultImage != null) {
			int imageY = hudY - 30;
			graphics.drawImage(resultImage, 30, imageY, Graphics.LEFT | Graphics.BOTTOM);
		}

		// The map is centred at x 180, vertically around row 149, lowered by the height of the up
		// arrow.
		int mapX = 180;
		graphics.setClip(0, 0, 240, 299);
		// The preview is rebuilt only when the slot changes or no pixels exist. cachedSlot is
		// shared with drawTrackRecords.
		if (cachedSlot != selectedSlot || GameData.previewPixels == null) {
			GameData.preparePreview(selectedSlot);
			GameData.renderPreview(false);
			cachedSlot = selectedSlot;
		}
		int mapY = 149 - (GameData.previewHeight >> 1) + upArrowImage.getHeight();
		graphics.drawRGB(GameData.previewPixels, 0, GameData.previewWidth, mapX - (GameData.previewWidth >> 1), mapY,
				GameData.previewWidth, GameData.previewHeight, true);
		// The start marker is placed at GameData.markerX/Y relative to the preview's top-left
		// corner, offset by -5 and -8 px.
		graphics.drawImage(markerImage, GameData.markerX + mapX - (GameData.previewWidth >> 1) - 5,
				GameData.markerY + mapY - 8, Graphics.TOP | Graphics.HCENTER);
		text.setFont(1);
		int subtitleY = 4 + text.lineHeight();
		text.setFont(0);
		// The subtitle is built here instead of through drawHeader. It relies on menuItems still
		// holding the track names set by enterTrackSelect.
		String string = (selectedSlot + 1) + ". " + text.getText(menuItems[selectedSlot]);
		text.drawString(graphics, string, 5, subtitleY, 0xffffff, Graphics.TOP | Graphics.LEFT);
		drawSoftKeys(graphics, 28, 27);
	}

	/**
	 * Draws the selected track's record times and names next to its preview, with
	 * the new/locked markers.
	 */
	private static void drawTrackRecords(Graphics graphics) {
		int offsetX = -6;
		text.setFont(0);
		// The block starts six short rows plus 12 px above hudY, so the two records end near hudY.
		int rowY = hudY - ((text.lineHeight() + lineGap) * 6 + 2);
		rowY -= 10;
		int anchor = Graphics.TOP | Graphics.LEFT;
		int x = 120 + offsetX;
		int valueX = x + 4;
		// A duel shows one record, label 16 at index selectedSlot. Other modes show the best lap
		// at index slot and the race record at index 16 + slot; slot 3, for example, uses entries
		// 3 and 19.
		if (gameMode == 2) {
			text.drawText(graphics, 16, x, rowY, 0, anchor);
			int timeY = rowY + (text.lineHeight() + lineGap);
			setTimeDigits(GameData.recordTimes[selectedSlot]);
			text.drawChars(graphics, timeText, valueX, timeY, 0xffffff, anchor);
			int nameY = timeY + (text.lineHeight() + lineGap);
			text.drawString(graphics, GameData.recordNames[selectedSlot], valueX, nameY, 0xffffff, anchor);
		} else {
			for (int i = 0; i < 2; i++) {
				text.drawText(graphics, 16 + i, x, rowY, 0, anchor);
				int timeY = rowY + (text.lineHeight() + lineGap);
				int timeId = i * 16 + selectedSlot;
				setTimeDigits(GameData.recordTimes[timeId]);
				text.drawChars(graphics, timeText, valueX, timeY, 0xffffff, anchor);
				int nameY = timeY + (text.lineHeight() + lineGap);
				text.drawString(graphics, GameData.recordNames[timeId], valueX, nameY, 0xffffff, anchor);
				rowY = nameY + text.lineHeight();
			}
		}
		int mapX = 60;
		graphics.setClip(0, 0, 240, 299);
		if (cachedSlot != selectedSlot || GameData.previewPixels == null) {
			GameData.preparePreview(selectedSlot);
			GameData.renderPreview(false);
			cachedSlot = selectedSlot;
		}
		int mapY = 149 - (GameData.previewHeight >> 1);
		if (GameData.previewPixels == null) {
			System.out.println("Damn");
		}
		graphics.drawRGB(GameData.previewPixels, 0, GameData.previewWidth, mapX - (GameData.previewWidth >> 1), mapY,
				GameData.previewWidth, GameData.previewHeight, true);
		graphics.drawImage(markerImage, GameData.markerX + mapX - (GameData.previewWidth >> 1) - 5,
				GameData.markerY + mapY - 8, Graphics.TOP | Graphics.HCENTER);
		// String 91 blinks over the newest unlocked track until the player races it.
		if (GameData.newTrackUnlocked && blinkOn && selectedSlot + 1 == GameData.unlockedTracks)
			text.drawText(graphics, 91, mapX, 149, 0xffffff, Graphics.BOTTOM | Graphics.HCENTER);
		// Slots at or past unlockedTracks get the lock image, unless the player name equals
		// GameData.unlockCode.
		if (!GameData.playerName.equals(GameData.unlockCode) && selectedSlot >= GameData.unlockedTracks)
			graphics.drawImage(lockImage, mapX, 149, Graphics.VCENTER | Graphics.HCENTER);
	}

	/**
	 * Draws the race ranking over the last 3D frame.
	 */
	private static void drawRanking(Graphics graphics) {
		trackView.paint(graphics);
		// The rows are rebuilt on every paint, because opponents keep finishing while
		// updateRanking keeps calling GameData.update.
		buildRanking();
		int headerY = 20;
		text.setFont(1);
		int titleId = 40;
		if (GameData.duelMode)
			titleId = 46;
		text.drawText(graphics, titleId, 120, headerY, 0, Graphics.TOP | Graphics.HCENTER);
		int rowY = headerY + text.lineHeight();
		text.setFont(0);
		rowY += (text.lineHeight() >> 1);
		int row = 0;
		int rows = 6;
		if (GameData.duelMode)
			rows = 2;
		int marginX = 4;
		// Listing stops at the first row without a time. The prompt appears only when every row is
		// filled (row == rows).
		for (; row < rows && rankings[row][1] > 0; row++) {
			if (!GameData.duelMode) {
				text.drawString(graphics, (row + 1) + ".", 12 + marginX, rowY, 0, Graphics.TOP | Graphics.RIGHT);
			}
			// The player's row is white and blinks.
			if (rankings[row][0] == -1) {
				if (blinkOn)
					text.drawString(graphics, GameData.playerName, 14 + marginX, rowY, 0xffffff,
							Graphics.TOP | Graphics.LEFT);
			} else if (GameData.duelMode) {
				// In a duel the opponent's name depends on whether the slot number is even or odd.
				String rivalName = "M.Schuh";
				if ((selectedSlot & 1) == 0)
					rivalName = "Barric";
				text.drawString(graphics, rivalName, 14 + marginX, rowY, 0, Graphics.TOP | Graphics.LEFT);
				// The opponent's time is kept in targetTime, which enterResults later uses to
				// decide the duel.
				targetTime = rankings[row][1];
			} else {
				text.drawText(graphics, rankings[row][0], 14 + marginX, rowY, 0, Graphics.TOP | Graphics.LEFT);
			}
			if (GameData.duelMode) {
				if (rankings[row][0] == -1) {
					setTimeDigits(lapDelta);
				} else {
					// The opponent's shown time is a third of its stored time, the same rivalTime
					// that enterResults compares lapDelta with.
					setTimeDigits(targetTime / 3);
				}
			} else
				setTimeDigits(rankings[row][1]);
			text.drawChars(graphics, timeText, 230, rowY, 0, Graphics.TOP | Graphics.RIGHT);
			rowY += text.lineHeight() + 1;
			rowY -= 8;
		}
		int promptY = rowY + (text.lineHeight() >> 1);
		if (blinkOn && row == rows)
			text.drawText(graphics, 48, 120, promptY, 0, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Draws the records screen for one track slot with both record times and
	 * names.
	 */
	private static void drawRecords(Graphics graphics) {
		drawHeader(graphics, (byte) 5, (byte) -1);
		graphics.setClip(0, 0, 240, 299);
		text.setFont(0);
		int y = 74;
		if (upArrowImage != null) {
			graphics.drawImage(upArrowImage, 30, y, Graphics.TOP | Graphics.LEFT);
			y += upArrowImage.getHeight() + 2;
		}
		// recordSlot already wraps within 0..15 in updateRecords, so it indexes menuItems
		// directly.
		int item = recordSlot;
		if (item < 0)
			item += menuItems.length;
		text.drawString(graphics, (item + 1) + ".", 28, y, 0, Graphics.TOP | Graphics.RIGHT);
		text.drawText(graphics, menuItems[item], 30, y, 0, Graphics.TOP | Graphics.LEFT);
		y += text.lineHeight() + lineGap;

		if (downArrowImage != null) {
			// Adding 2 - lineGap cancels the negative gap, so the down arrow does not overlap the
			// track name.
			y += 2 - lineGap;
			graphics.drawImage(downArrowImage, 30, y, Graphics.TOP | Graphics.LEFT);
			y += downArrowImage.getHeight() + 2;
		}
		for (int j = 0; j < 2; j++) {
			text.drawText(graphics, 16 + j, 30, y, 0, Graphics.TOP | Graphics.LEFT);
			y += text.lineHeight();
			// Record indices follow drawTrackRecords: j = 0 is the best lap at slot, and j = 1 is
			// the race record at 16 + slot.
			setTimeDigits(GameData.recordTimes[j * 16 + recordSlot]);
			text.drawChars(graphics, timeText, 30, y, 0xffffff, Graphics.TOP | Graphics.LEFT);
			text.drawString(graphics, GameData.recordNames[j * 16 + recordSlot], 236, y, 0xffffff,
					Graphics.TOP | Graphics.RIGHT);
			y += text.lineHeight();
		}
		menuDrawn = true;
		drawSoftKeys(graphics, 28, -1);
	}

	private static void drawClearRecords(Graphics graphics) {
		drawHeader(graphics, (byte) 5, (byte) -1);
		text.setFont(0);
		text.drawText(graphics, 73, 120, 74, 0, Graphics.TOP | Graphics.HCENTER);
		drawSoftKeys(graphics, 63, 62);
	}

	/**
	 * Draws the information screen: a few text lines and the application details.
	 */
	private static void drawAbout(Graphics graphics) {
		drawHeader(graphics, (byte) 6, (byte) -1);
		int bodyY = 74;
		text.setFont(0);
		if (upArrowImage != null) {
			bodyY += upArrowImage.getHeight();
		}
		text.drawText(graphics, 70, 120, bodyY, 0, Graphics.TOP | Graphics.HCENTER);
		bodyY += text.lineHeight();
		text.drawText(graphics, 71, 120, bodyY, 0, Graphics.TOP | Graphics.HCENTER);
		bodyY += text.lineHeight();
		text.drawText(graphics, 72, 120, bodyY, 0, Graphics.TOP | Graphics.HCENTER);
		bodyY += text.lineHeight();
		text.drawString(graphics, App.version, 120, bodyY, 0, Graphics.TOP | Graphics.HCENTER);
		bodyY += text.lineHeight();
		text.drawText(graphics, 29, 120, bodyY, 0, Graphics.TOP | Graphics.HCENTER);
		bodyY += text.lineHeight();
		text.drawString(graphics, App.vendor, 120, bodyY, 0, Graphics.TOP | Graphics.HCENTER);
		drawSoftKeys(graphics, 28, -1);
	}

	/**
	 * Draws one page of the wrapped help text.
	 */
	private static void drawHelp(Graphics graphics) {
		drawHeader(graphics, (byte) 11, (byte) -1);
		text.setFont(0);
		int rowY = 74;
		// Draws up to one page of lines starting at scrollPos. Zero-length lines, produced by
		// consecutive '|' characters, only advance the row.
		for (int row = 0; row < visibleRows; row++) {
			int i = scrollPos + row;
			if (i >= lineCount)
				break;
			short start = lineStarts[i];
			short length = lineLengths[i];
			if (length != 0) {
				text.drawGlyphLine(graphics, 49, start, length, 1, rowY, 0, Graphics.TOP | Graphics.LEFT);
			}
			rowY += text.lineHeight();
		}
		drawSoftKeys(graphics, -1, 27);
	}

	private static void scrollHelpText() {
		// FIRE pages forward by visibleRows and leaves once past the end. With 30 lines and 13
		// rows per page, the pages start at 0, 13 and 26, and the next press (39) returns to the
		// main menu.
		if (KeyInput.isPressed(KeyInput.KEY_FIRE)) {
			scrollPos += visibleRows;
			if (scrollPos >= lineCount)
				enterMainMenu();
		}
	}

	/**
	 * Splits the help text into lines that fit the screen width. Lines break at
	 * spaces, after '/' or '-', and at every '|'.
	 */
	private static void wrapText() {
		// Lines start at x 1, so 238 px fills the width of the 240 px screen.
		int maxWidth = 238;
		// Width is only checked at spaces, '|', '/' and '-', so a word is never split. breakPos
		// records the last position where the current line may end.
		char[] chars = text.getLineChars(49);
		lineStarts = new short[120];
		lineLengths = new short[120];
		lineCount = 0;
		text.setFont(0);
		int breakPos = 0;
		int pos = 0;
		int lineStart = 0;
		int length = chars.length;
		// true when the last break position follows a '/' or '-' that stays on the line
		boolean keepBreakChar = false;
		// Trace of "one two|x" when everything fits: the space at 3 sets breakPos = 3, and the '|'
		// at 7 emits line (0, 7) and moves lineStart to 8. The end of text then emits line (8, 1)
		// for "x".
		while (lineStart < length) {
			if (pos != length) {
				if (chars[pos] == ' ') {
					// Too wide here: the line is cut at the last break point, and scanning
					// restarts from the new line start.
					if (text.charsWidth(chars, lineStart, pos - lineStart) >= maxWidth) {
						lineStarts[lineCount] = (short) lineStart;
						lineLengths[lineCount] = (short) (breakPos - lineStart);
						lineCount++;
						lineStart = breakPos;
						if (!keepBreakChar) {
							lineStart++;
						}
						keepBreakChar = false;
						pos = lineStart;
					} else {
						breakPos = pos;
						keepBreakChar = false;
					}
				} else if (chars[pos] == '|') {
					// '|' always ends a line. If the text up to it would be too wide, the line is
					// cut at the last break point first and the '|' is scanned again on the next
					// line.
					if (text.charsWidth(chars, lineStart, pos - lineStart) < maxWidth) {
						lineStarts[lineCount] = (short) lineStart;
						lineLengths[lineCount] = (short) (pos - lineStart);
						lineCount++;
						lineStart = pos;
						lineStart++;
						breakPos = lineStart;
						keepBreakChar = false;
					} else {
						lineStarts[lineCount] = (short) lineStart;
						lineLengths[lineCount] = (short) (breakPos - lineStart);
						lineCount++;
						lineStart = breakPos;
						if (!keepBreakChar) {
							lineStart++;
						}
						pos = lineStart;
						keepBreakChar = false;
					}
				} else if (chars[pos] == '/' || chars[pos] == '-') {
					// The '/' or '-' is counted while measuring. If the text still fits, breakPos
					// moves past it and pos steps back so the shared pos++ below moves on
					// normally.
					pos++;
					if (text.charsWidth(chars, lineStart, pos - lineStart) >= maxWidth) {
						lineStarts[lineCount] = (short) lineStart;
						lineLengths[lineCount] = (short) (breakPos - lineStart);
						lineCount++;
						lineStart = breakPos;
						if (!keepBreakChar) {
							lineStart++;
						}
						pos = lineStart;
						keepBreakChar = false;
					} else {
						breakPos = pos;
						pos--;
						keepBreakChar = true;
					}
				}
				pos++;
				continue;
			}
			// The rest of the text becomes the last line.
			lineStarts[lineCount] = (short) lineStart;
			lineLengths[lineCount] = (short) (pos - lineStart);
			lineCount++;
			break;
		}
	}

	// *****************************
	// Message screen
	// *****************************
	private static void showMessage(int textId, int subTextId, int okTarget, int cancelTarget) {
		// Generic two-key question screen. From the main menu the left key quits (state 6) and the
		// right one returns to 21. From race options the left key leaves the race (state 7) and
		// the right one returns to options (13).
		messageText = textId;
		messageSubText = subTextId;
		okState = (byte) okTarget;
		cancelState = (byte) cancelTarget;
		state = 5;
	}

	private static void drawMessageScreen(Graphics graphics) {
		// A cancel target of 6 marks the main-menu quit question, which gets the menu header. Any
		// other target is asked during a race and draws over the hatched race frame.
		if (menuBackgroundImage != null && cancelState == 6)
			drawHeader(graphics, (byte) 1, (byte) -1);
		else {
			trackView.paint(graphics);
			graphics.setColor(0);
			graphics.setClip(0, 0, 240, 299);
			int dY = 299;
			for (int off = 0; off < dY; off += 2) {
				graphics.drawLine(off, 0, off + 299, 299);
				graphics.drawLine(0, off, 240, off + 240);
			}
		}
		int messageY = 74 + text.lineHeight();
		graphics.setClip(0, 0, 240, 299);
		text.drawText(graphics, messageText, 120, messageY, 0, Graphics.TOP | Graphics.HCENTER);
		if (messageSubText != -1)
			text.drawText(graphics, messageSubText, 120, messageY + text.lineHeight(), 0, Graphics.TOP | Graphics.HCENTER);
		drawSoftKeys(graphics, 63, 62);
	}

	private static void updateMessage() {
		// The left soft key takes cancelState and the right one okState. This matches the label
		// order drawSoftKeys(63, 62).
		if (KeyInput.isPressed(KeyInput.KEY_SOFT_LEFT)) {
			state = cancelState;
		} else if (KeyInput.isPressed(KeyInput.KEY_SOFT_RIGHT)) {
			state = okState;
		}
	}

	private static void resetLapState() {
		// Lap tracking starts at lap 1, and the time table is resized for the lap count chosen for
		// this race.
		prevLap = 1;
		lapChanged = false;
		bannerTimer = 30;
		lapTimes = new int[GameData.lapCount + 1];
	}

	/**
	 * Draws the in-race HUD: minimap, speedometer, lap counter and the lap-time
	 * banner. With a car camera active only the camera label is drawn.
	 */
	private static void drawHud(Graphics graphics) {
		graphics.setClip(0, 0, 240, 299);
		drawMinimap(graphics);
		text.setFont(0);
		byte trackSlot = GameData.currentTrack;
		// The speed comes from the player, or from the opponent the camera is watching (cameraCar
		// 0 to 4).
		if (GameData.cameraCar == -1) {
			speed = Math.abs(GameData.getPlayerValue((byte) 1));
		} else {
			speed = Math.abs(GameData.getCarValue(GameData.cameraCar, 1));
		}
		speed = speed << 1;
		drawSpeedometer(graphics, 238, 297, speed);
		// Lap info and banners only make sense for the player's own view. With a car camera only
		// its label is shown.
		if (GameData.cameraCar == -1) {
			drawLapCounter(graphics);
			text.setFont(0);
			if (bannerTimer > 0) {
				if (lapChanged) {
					// Completed lap duration from the cumulative table. After lap 1, prevLap is 2,
					// so this gives lapTimes[1] - lapTimes[0].
					lapDelta = lapTimes[prevLap - 1] - lapTimes[prevLap - 2];
					// In championship mode targetTime is the stored best lap, or 360000 when none
					// exists, and a faster lap blinks string 16. Other modes set it to 0, so they
					// show string 65.
					if (lapDelta < targetTime) {
						if (blinkOn) {
							text.drawText(graphics, 16, 120, 74, 0xffffff, Graphics.TOP | Graphics.HCENTER);
						}
					} else {
						text.drawText(graphics, 65, 120, 74, 0xffffff, Graphics.TOP | Graphics.HCENTER);
					}
					// Merge of the new lap with the stored best lap as a two-row table: row 0
					// holds the stored time (360000 for an empty record) and row 1 the new lap.
					// Whichever row sortTimes leaves first is stored, with its name found through
					// the index in column 1.
					if (bestLapPending) {
						// merge the new lap into the stored best lap of this track
						int i;
						int nameOffset;
						int[][] times = new int[2][2];
						String[] names = new String[2];
						times[1][0] = lapDelta;
						times[1][1] = 1;
						names[1] = GameData.playerName;
						nameOffset = trackSlot;
						for (i = 0; i < 1; i++) {
							if (GameData.recordTimes[nameOffset + i] == 0)
								times[i][0] = 360000;
							else
								times[i][0] = GameData.recordTimes[nameOffset + i];
							times[i][1] = i;
							names[i] = GameData.recordNames[nameOffset + i];
						}
						GameData.sortTimes(times, 0, times.length - 1);
						for (i = 0; i < 1; i++) {
							// 360000 is written back as 0, so an empty record stays empty.
							if (times[i][0] == 360000)
								GameData.recordTimes[nameOffset + i] = 0;
							else
								GameData.recordTimes[nameOffset + i] = times[i][0];
							GameData.recordNames[nameOffset + i] = names[times[i][1]];
						}
						bestLapPending = false;
					}
					setTimeDigits(lapDelta);
					text.drawChars(graphics, timeText, 120, 74 + text.lineHeight(), 0, Graphics.TOP | Graphics.HCENTER);
				}
				// The banner lasts 30 paints. Once the count runs out, lapChanged is cleared so
				// the next lap can raise it again.
				bannerTimer--;
			} else if (bannerTimer <= 0) {
				lapChanged = false;
			}
		} else {
			graphics.setClip(0, 0, 240, 299);
			text.drawString(graphics, "Car Cam " + (GameData.cameraCar + 1), 120, 40, 0,
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Draws the minimap in the top-right corner with a dot for each car and a red
	 * dot for the player.
	 */
	private static void drawMinimap(Graphics graphics) {
		// The map sits at the top right with a 4 px margin and its top at row 36.
		int mapX = 240 - GameData.previewWidth - 4;
		int mapY = 26;
		mapY += 10;
		graphics.drawRGB(GameData.previewPixels, 0, GameData.previewWidth, mapX, mapY, GameData.previewWidth,
				GameData.previewHeight, true);
		int cars = 5;
		if (GameData.duelMode)
			cars = 1;
		// In a duel one opponent is drawn in a single colour. Otherwise colours cycle by car index
		// modulo trackView.racers.length.
		for (int j = 0; j < cars; j++) {
			if (GameData.duelMode)
				graphics.setColor(16520732);
			else
				graphics.setColor(minimapColors[j % trackView.racers.length]);
			// Track position shifted right by 9 selects one of GameData.minimapPoints, one point
			// per 512 units. A position of 2600, for example, gives point 5.
			int point = GameData.getCarTrackPosition(j) >> 9;
			graphics.fillRect(mapX + GameData.minimapPoints[point][0], mapY + GameData.minimapPoints[point][1], 3, 3);
		}
		// The player dot is drawn last, so it stays on top of the opponent dots.
		graphics.setColor(0xff0000);
		int playerPoint = GameData.getPlayerTrackPosition() >> 9;
		graphics.fillRect(mapX + GameData.minimapPoints[playerPoint][0], mapY + GameData.minimapPoints[playerPoint][1], 3,
				3);
		graphics.drawImage(markerImage, GameData.markerX + mapX - 5, GameData.markerY + mapY - 8,
				Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Draws the speedometer with its needle and three speed digits.
	 *
	 * @param x     right edge of the speedometer
	 * @param y     bottom edge of the speedometer
	 * @param speed current speed value to show
	 */
	private static void drawSpeedometer(Graphics graphics, int x, int y, int speed) {
		int shownSpeed;
		// Scales the doubled speed by 330/256 or 201/256, depending on the units. A speed of 200
		// shows 257 or 157.
		if (GameData.speedUnits == 0)
			shownSpeed = (speed * 330) >> 8;
		else
			shownSpeed = (speed * 201) >> 8;
		graphics.drawImage(speedImages[GameData.speedUnits], x, y, Graphics.RIGHT | Graphics.BOTTOM);
		// The needle value comes from GameData.needleTable. It sets the width of a 10 px high
		// strip and the height of a 12 px wide strip, which reveal parts of speedBackImage over
		// the face.
		int needle = GameData.needleTable[RacerGame.speed >> 2] >> 5;
		int speedoWidth = speedImages[GameData.speedUnits].getWidth();
		int speedoHeight = speedImages[GameData.speedUnits].getHeight();
		graphics.setClip(x - speedoWidth, y - speedoHeight + 17, needle + 10, 10);
		graphics.drawImage(speedBackImage, x, y, Graphics.RIGHT | Graphics.BOTTOM);
		graphics.setClip(x - 11, y - speedoHeight + 64 - needle, 12, speedoHeight);
		graphics.drawImage(speedBackImage, x, y, Graphics.RIGHT | Graphics.BOTTOM);
		x -= 38;
		y -= 25;
		// Three digits are drawn from the ones upward, 7 px apart. 157 draws 7, then 5, then 1;
		// values above 999 show only their last three digits.
		for (int i = 0; i < 3; i++) {
			int digit = shownSpeed % 10;
			shownSpeed /= 10;
			graphics.setClip(x, y, 5, 11);
			graphics.drawImage(digitImage, x - digit * 5, y, Graphics.TOP | Graphics.LEFT);
			x -= 7;
		}
	}

	/**
	 * Draws lap, position and race time, and records the lap time whenever a new
	 * lap starts.
	 */
	private static void drawLapCounter(Graphics graphics) {
		int labelX = 2;
		int itemY = 2;
		graphics.setClip(0, 0, 240, 299);
		// Lap number is distance divided by track length, plus 1. With a track length of 1000, a
		// distance of 2300 is lap 3.
		currentLap = GameData.getPlayerValue((byte) 0) / GameData.trackLength + 1;
		text.setFont(0);
		text.drawString(graphics, "LAP", labelX, itemY, 0xffffff, Graphics.TOP | Graphics.LEFT);
		int lapX = labelX + (text.lastWidth() + 2);
		text.setFont(1);
		text.drawString(graphics, "" + currentLap, lapX, itemY, 0, Graphics.TOP | Graphics.LEFT);
		int lapEnd = lapX + text.lastWidth();
		int rowY = itemY + text.lineHeight();
		text.setFont(0);
		text.drawString(graphics, "/" + GameData.lapCount, lapEnd, rowY, 0, Graphics.BOTTOM | Graphics.LEFT);
		int posX = 2;
		rowY += 2;
		String posValueReal = "-";
		String posValueMax = "-";
		// A duel has no positions, so dashes are shown.
		if (!GameData.duelMode) {
			posValueReal = "" + GameData.playerPosition;
			posValueMax = "6";
		}
		text.drawString(graphics, "POS", posX, rowY, 0xffffff, Graphics.TOP | Graphics.LEFT);
		int posValueX = posX + (text.lastWidth() + 2);
		text.setFont(1);
		text.drawString(graphics, posValueReal, posValueX, rowY, 0, Graphics.TOP | Graphics.LEFT);
		int posEnd = posValueX + text.lastWidth();
		int posRowY = rowY + text.lineHeight();
		text.setFont(0);
		text.drawString(graphics, "/" + posValueMax, posEnd, posRowY, 0, Graphics.BOTTOM | Graphics.LEFT);

		text.setFont(1);
		// Race time, converted to hundredths for setTimeDigits.
		setTimeDigits(GameData.getPlayerValue((byte) 3) / 10);
		text.drawChars(graphics, timeText, 238, 2, 0, Graphics.TOP | Graphics.RIGHT);
		// A lap change stores the race time at the end of the lap that was left, and arms the lap
		// banner.
		if (prevLap != currentLap) {
			lapChanged = true;
			if (gameMode == 0) {
				bestLapPending = true;

				if (GameData.recordTimes[GameData.currentTrack] == 0)
					targetTime = 360000;
				else
					targetTime = GameData.recordTimes[GameData.currentTrack];
			} else {
				targetTime = 0;
			}
			bannerTimer = 30;
			lapTimes[prevLap] = GameData.getPlayerValue((byte) 3) / 10;
		}
		// finishRace runs before prevLap is updated, because it reads lapTimes[prevLap], which
		// holds the finish time just written at index lapCount.
		if (currentLap > GameData.lapCount)
			finishRace();
		prevLap = currentLap;
	}

	/**
	 * Formats a time in hundredths of a second as mm:ss.hh into
	 * {@link #timeText}; zero gives a blank timer.
	 */
	private static void setTimeDigits(int i) {
		// Zero prints the dashed blank timer, so an empty record shows as --:--.--.
		if (i == 0) {
			for (int j = 0; j < timeText.length; j++)
				timeText[j] = blankTimeText[j];
		} else {
			// For 12345 hundredths: hundredths 5, tenths 4, seconds 3, tens of seconds 12 % 6 = 0,
			// and minutes 2, giving 02:03.45. Minutes wrap above 59.
			timeText[7] = (char) ((i % 10) + '0');
			i /= 10;
			timeText[6] = (char) ((i % 10) + '0');
			i /= 10;
			timeText[4] = (char) ((i % 10) + '0');
			i /= 10;
			timeText[3] = (char) ((i % 6) + '0');
			i /= 6;
			timeText[1] = (char) ((i % 10) + '0');
			i /= 10;
			timeText[0] = (char) ((i % 6) + '0');
		}
	}

	/*********************************************************************************************
	 * Input Section
	 ***********************************************************************************************/
	public void update() {
		if (running) {
			// The sound key works on every screen from the intro on. It toggles and saves the
			// setting, with 0 meaning sound on.
			if (state >= 4 && KeyInput.isPressed(KeyInput.KEY_SOUND)) {
				GameData.soundMode ^= 1;
				GameData.saveSettings();
				if (GameData.soundMode == 0) {
					KeyInput.setSoundEnabled(true);
				} else {
					KeyInput.setSoundEnabled(false);
				}
			}
			switch (state) {
			case 1:
				startSplash();
				break;
			case 2:
				updateSplash();
				break;
			case 3:
				updateLanguageMenu();
				break;
			case 4:
				updateIntro();
				break;
			case 5:
				updateMessage();
				break;
			// Sound and input are turned off and the game loop flags are cleared; the paint switch
			// has no case for this state.
			case 6:
				// Sound and input are switched off, and the loop ends, which exits the MIDlet.
				KeyInput.setSoundEnabled(false);
				KeyInput.clearKeys();
				KeyInput.depthShading = false;
				KeyInput.gameRunning = false;
				break;
			// Entered by leaving a race from the options question. It releases the renderer, then
			// returns to the main menu in mode 1 or to track select otherwise.
			case 7:
				KeyInput.playSound(-1);
				System.gc();
				trackView.release();
				trackView = null;
				System.gc();
				if (gameMode == 1) {
					enterMainMenu();
					break;
				}
				enterTrackSelect();
				break;
			case 11:
				updateLoading();
				break;
			case 12:
				updateRace();
				break;
			case 13:
				updateOptions();
				break;
			case 14:
				updateRanking();
				break;
			case 21:
				updateMainMenu();
				break;
			case 22:
				updateNameEntry();
				break;
			case 23:
				updateTrackSelect();
				break;
			case 24:
				updatePreRace();
				break;
			case 25:
				updateResultsScreen();
				break;
			case 26:
				scrollHelpText();
				break;
			case 27:
				updateChoiceMenu();
				break;
			case 28:
				updateSetupMenu();
				break;
			case 29:
				updateRecords();
				break;
			case 30:
				updateClearRecords();
				break;
			case 31:
				if (KeyInput.isPressed(KeyInput.KEY_BACK)) {
					KeyInput.playSound(-1);
					enterMainMenu();
				}
				break;
			default:
				break;
			}
		}
	}

	private static void updateLanguageMenu() {
		if (KeyInput.isPressed(KeyInput.KEY_UP)) {
			cursor--;
			if (cursor < 0)
				cursor += menuItems.length;
		}
		if (KeyInput.isPressed(KeyInput.KEY_DOWN)) {
			cursor++;
			cursor %= menuItems.length;
		}
		if (KeyInput.isPressed(KeyInput.KEY_FIRE)) {
			scrollOffset = 0;
			// Items 1 to 5 select languages 0 to 4, so every row of this list picks a language.
			switch (menuItems[cursor]) {
			case 1:
				selectLanguage(0);
				break;
			case 2:
				selectLanguage(1);
				break;
			case 3:
				selectLanguage(2);
				break;
			case 4:
				selectLanguage(3);
				break;
			case 5:
				selectLanguage(4);
				break;
			default:
				break;
			}
			// The first choice leads to the intro. A later choice, made from the setup menu,
			// returns there with the last row highlighted.
			if (languageChosen) {
				enterSetupMenu();
				subCursor = (byte) (menuItems.length - 1);
			} else
				enterIntro();
			languageChosen = true;
		}
	}

	private static void updateRanking() {
		if (KeyInput.isPressed(KeyInput.KEY_ANY)) {
			KeyInput.playSound(-1);
			switch (gameMode) {
			case 1:
				enterMainMenu();
				return;
			case 2:
				// A duel waits until the opponent's row has a time before leaving the ranking.
				if (rankings[1][1] == 0) {
					return;
				}
				break;
			default:
				break;
			}
			enterResults();
			GameData.saveSettings();
		} else {
			// Until a key is pressed, the race simulation keeps running so the opponents can
			// finish.
			GameData.update(KeyInput.frameTime - timeDelta);
		}
	}

	private static void updateResultsScreen() {
		boolean skip = false;
		// Any key except RIGHT counts as a skip.
		if (!KeyInput.isPressed(KeyInput.KEY_RIGHT) && KeyInput.isPressed(KeyInput.KEY_ANY))
			skip = true;
		switch (gameMode) {
		case 0:
			// A podium in championship mode continues with any key. Places 4 and up pick between
			// racing again (FIRE) and track select (BACK).
			if (GameData.playerPlace < 4) {
				if (skip) {
					KeyInput.playSound(-1);
					enterTrackSelect();
				}
				break;
			}
			if (KeyInput.isPressed(KeyInput.KEY_FIRE)) {
				KeyInput.playSound(-1);
				enterChoiceMenu();
				break;
			}
			if (KeyInput.isPressed(KeyInput.KEY_BACK)) {
				KeyInput.playSound(-1);
				enterTrackSelect();
			}
			break;
		default:
			if (skip) {
				KeyInput.playSound(-1);
				if (gameMode == 1) {
					enterMainMenu();
					break;
				}
				enterTrackSelect();
			}
			break;
		}
	}

	private static void updateOptions() {
		if (KeyInput.isPressed(KeyInput.KEY_UP)) {
			listIndex--;
			if (listIndex < 0)
				listIndex += menuItems.length;
		}
		if (KeyInput.isPressed(KeyInput.KEY_DOWN)) {
			listIndex++;
			listIndex %= menuItems.length;
		}
		if (KeyInput.isPressed(KeyInput.KEY_FIRE)) {
			// Item 7 asks whether to leave the race. Item 9 resumes it.
			switch (menuItems[listIndex]) {
			case 7:
				showMessage(73, -1, 13, 7);
				break;
			case 9:
				KeyInput.playSound(-1);
				// If the lights had finished, lightsOffset jumps to the image height so drawRace
				// skips them; otherwise the countdown restarts from zero. GameData.update then
				// receives the time since the pause began at pauseStart.
				if (GameData.lightsDone) {
					lightsOffset = lightsImage.getHeight();
				} else {
					timerStart = System.currentTimeMillis();
					lastTime = System.currentTimeMillis();
				}
				elapsedSeconds = (int) (timerStart - System.currentTimeMillis());
				// Passes the time spent in the pause to the simulation, measured from pauseStart.
				GameData.update(System.currentTimeMillis() - RacerGame.pauseStart);
				state = 12;
				break;
			default:
				break;
			}
		}
		// FIRE toggles the highlighted setting. The XOR keeps each value at 0 or 1.
		if (KeyInput.isPressed(KeyInput.KEY_FIRE)) {
			switch (menuItems[listIndex]) {
			case 10:
				GameData.speedUnits ^= 1;
				break;
			case 24:
				GameData.effectsMode ^= 1;
				break;
			case 25:
				GameData.soundMode ^= 1;
				if (GameData.soundMode == 0)
					KeyInput.setSoundEnabled(true);
				else
					KeyInput.setSoundEnabled(false);
				break;
			case 33:
				GameData.cameraMode ^= 1;
				break;
			default:
				break;
			}
		}
	}

	private static void updateMainMenu() {
		if (KeyInput.isPressed(KeyInput.KEY_UP)) {
			cursor--;
			if (cursor < 0)
				cursor += menuItems.length;
		}
		if (KeyInput.isPressed(KeyInput.KEY_DOWN)) {
			cursor++;
			cursor %= menuItems.length;
		}
		if (KeyInput.isPressed(KeyInput.KEY_FIRE)) {
			scrollOffset = 0;
			KeyInput.playSound(-1);
			switch (menuItems[cursor]) {
			case 2:
				gameMode = 0;
				enterTrackSelect();
				break;
			case 3:
				gameMode = 1;
				enterTrackSelect();
				break;
			case 4:
				enterSetupMenu();
				break;
			case 5:
				enterRecords();
				break;
			case 6:
				state = 31;
				break;
			case 7:
				showMessage(73, -1, 21, 6);
				break;
			case 11:
				scrollPos = 0;
				text.setFont(0);
				// Rows that fit between y 74 and the soft-key line. With a line height of 15 and
				// arrowSize 15, that is (225 - 17) / 15 = 13.
				visibleRows = (225 - arrowSize - 2) / text.lineHeight();
				state = 26;
				break;
			case 81:
				gameMode = 2;
				enterTrackSelect();
				break;
			default:
				break;
			}
		}
	}

	private static void updateTrackSelect() {
		if (KeyInput.isPressed(KeyInput.KEY_LEFT)) {
			selectedSlot--;
			// There are 16 slots, and both directions wrap around.
			if (selectedSlot < 0)
				selectedSlot += 16;
		}
		if (KeyInput.isPressed(KeyInput.KEY_RIGHT)) {
			selectedSlot++;
			selectedSlot %= 16;
		}
		// Only unlocked slots start, unless the player name equals GameData.unlockCode. Mode 1
		// takes the quick path straight to the race.
		if (KeyInput.isPressed(KeyInput.KEY_FIRE)
				&& (GameData.playerName.equals(GameData.unlockCode) || selectedSlot < GameData.unlockedTracks)) {
			KeyInput.playSound(-1);
			if (gameMode == 1) {
				startRace();
			} else
				enterPreRace();
		}
		if (KeyInput.isPressed(KeyInput.KEY_BACK)) {
			KeyInput.playSound(-1);
			enterMainMenu();
		}
	}

	private static void updatePreRace() {
		if (KeyInput.isPressed(KeyInput.KEY_FIRE)) {
			KeyInput.playSound(-1);
			enterChoiceMenu();
		} else if (KeyInput.isPressed(KeyInput.KEY_BACK)) {
			KeyInput.playSound(-1);
			enterTrackSelect();
		}
	}

	private static void updateChoiceMenu() {
		if (KeyInput.isPressed(KeyInput.KEY_UP)) {
			subCursor--;
			if (subCursor < 0)
				subCursor += menuItems.length;
		}
		if (KeyInput.isPressed(KeyInput.KEY_DOWN)) {
			subCursor++;
			subCursor %= menuItems.length;
		}
		int i = 0;
		if (KeyInput.isPressed(KeyInput.KEY_LEFT))
			i = -1;
		if (KeyInput.isPressed(KeyInput.KEY_RIGHT))
			i = 1;
		switch (subCursor) {
		case 0:
			// Adding i + 3 before the modulo keeps the result in 0..2: 0 with LEFT gives 2. With
			// no key pressed, it adds 3 and the value stays the same.
			GameData.firstRaceOption += i + 3;
			GameData.firstRaceOption %= 3;
			break;
		case 1:
			GameData.secondRaceOption += i + 3;
			GameData.secondRaceOption %= 3;
			break;
		default:
			break;
		}
		if (KeyInput.isPressed(KeyInput.KEY_FIRE)) {
			KeyInput.playSound(-1);
			startRace();
		} else if (KeyInput.isPressed(KeyInput.KEY_BACK)) {
			KeyInput.playSound(-1);
			enterMainMenu();
		}
	}

	private static void updateRecords() {
		if (KeyInput.isPressed(KeyInput.KEY_UP)) {
			menuDrawn = false;
			recordSlot--;
			if (recordSlot < 0)
				recordSlot += 16;
		}
		if (KeyInput.isPressed(KeyInput.KEY_DOWN)) {
			menuDrawn = false;
			recordSlot++;
			recordSlot %= 16;
		}
		if (KeyInput.isPressed(KeyInput.KEY_BACK)) {
			KeyInput.playSound(-1);
			enterMainMenu();
		}
	}

	private static void updateClearRecords() {
		if (KeyInput.isPressed(KeyInput.KEY_BACK)) {
			KeyInput.playSound(-1);
			enterMainMenu();
		} else if (KeyInput.isPressed(KeyInput.KEY_FIRE)) {
			KeyInput.playSound(-1);
			GameData.resetRecords();
			enterSetupMenu();
		}
	}

	private static void updateSetupMenu() {
		// The settings are saved when the player leaves with BACK.
		if (KeyInput.isPressed(KeyInput.KEY_BACK)) {
			KeyInput.playSound(-1);
			enterMainMenu();
			GameData.saveSettings();
		}
		if (KeyInput.isPressed(KeyInput.KEY_UP)) {
			subCursor--;
			if (subCursor < 0)
				subCursor += menuItems.length;
		}
		if (KeyInput.isPressed(KeyInput.KEY_DOWN)) {
			subCursor++;
			subCursor %= menuItems.length;
		}

		// Detail level has three values, cycled with LEFT and RIGHT. Every other row acts on FIRE.
		if (menuItems[subCursor] == 22) {
			int i = 0;
			if (KeyInput.isPressed(KeyInput.KEY_LEFT))
				i = -1;
			if (KeyInput.isPressed(KeyInput.KEY_RIGHT))
				i = 1;
			GameData.detailLevel += i + 3;
			GameData.detailLevel %= 3;
		} else if (KeyInput.isPressed(KeyInput.KEY_FIRE)) {
			switch (menuItems[subCursor]) {
			case 8:
				// gameMode -1 makes the name screen return to setup when the name is confirmed.
				gameMode = -1;
				state = 22;
				break;
			case 10:
				GameData.speedUnits ^= 1;
				break;
			case 24:
				GameData.effectsMode ^= 1;
				break;
			case 25:
				GameData.soundMode++;
				GameData.soundMode %= 2;
				if (GameData.soundMode == 0)
					KeyInput.setSoundEnabled(true);
				else
					KeyInput.setSoundEnabled(false);
				break;
			case 26:
				state = 30;
				break;
			case 33:
				GameData.cameraMode ^= 1;
				break;
			case 103:
				enterLanguageMenu();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Handles the on-screen keyboard of the name screen. Keys 26 to 29 are space,
	 * delete, case toggle and confirm.
	 */
	private static void updateNameEntry() {
		// BACK leaves the name screen only while cursor is 0.
		if (KeyInput.isPressed(KeyInput.KEY_BACK) && cursor == 0) {
			KeyInput.playSound(-1);
			enterMainMenu();
		}
		if (KeyInput.isPressed(KeyInput.KEY_UP)) {
			text.cursorRow--;
		}
		if (KeyInput.isPressed(KeyInput.KEY_DOWN)) {
			text.cursorRow++;
		}
		if (KeyInput.isPressed(KeyInput.KEY_LEFT)) {
			text.cursorColumn--;
		}
		if (KeyInput.isPressed(KeyInput.KEY_RIGHT)) {
			text.cursorColumn++;
		}
		if (KeyInput.isPressed(KeyInput.KEY_FIRE)) {
			// The key under the keyboard cursor decides the action. Any key other than the four
			// special ones appends its character while the name is shorter than 6.
			switch (text.getCursorIndex()) {
			case 26:
				if (GameData.playerName.length() < 6) {
					GameData.playerName = GameData.playerName + " ";
				}
				break;
			case 27:
				if (GameData.playerName.length() > 0) {
					GameData.playerName = GameData.playerName.substring(0, GameData.playerName.length() - 1);
				}
				break;
			case 28:
				text.upperCase = !text.upperCase;
				break;
			case 29:
				// An empty name cannot be confirmed. Mode 2 goes on to track select, and any other
				// mode returns to setup.
				if (!"".equals(GameData.playerName)) {
					KeyInput.playSound(-1);
					switch (gameMode) {
					case 2:
						enterTrackSelect();
						break;
					default:
						enterSetupMenu();
						break;
					}
				}
				break;
			default:
				if (GameData.playerName.length() < 6) {
					GameData.playerName = GameData.playerName + text.getCursorChar();
				}
				break;
			}
		}
	}

	/**
	 * Passes the driving keys to the race and handles the in-race hot keys.
	 */
	private static void updateRace() {
		boolean handled = false;
		// Driving keys act while held. The hot keys below act once per press.
		if (KeyInput.isHeld(KeyInput.KEY_ACCELERATE)) {
			GameData.accelerate();
			handled = true;
		}
		if (KeyInput.isHeld(KeyInput.KEY_BRAKE)) {
			GameData.brake();
			handled = true;
		}
		if (KeyInput.isHeld(KeyInput.KEY_STEER_LEFT)) {
			GameData.steerLeft();
			handled = true;
		}
		if (KeyInput.isHeld(KeyInput.KEY_STEER_RIGHT)) {
			GameData.steerRight();
			handled = true;
		}
		// The camera cycles through cars 0 to 4 and back to -1 (the player). It is offered once
		// all 16 tracks are unlocked or the name equals the unlock code.
		if (KeyInput.isPressed(KeyInput.KEY_CAMERA)
				&& (GameData.unlockedTracks == 16 || GameData.playerName.equals(GameData.unlockCode))) {
			GameData.cameraCar++;
			if (GameData.cameraCar >= 5) {
				GameData.cameraCar = -1;
			}
			handled = true;
		}
		if (KeyInput.isPressed(KeyInput.KEY_PAUSE)) {
			// The timers and pauseStart mark the start of the pause, so resuming from the
			// options menu can add the time paused.
			timerStart = System.currentTimeMillis();
			lastTime = timerStart;
			listIndex = 0;
			KeyInput.clearKeys();
			pauseStart = System.currentTimeMillis();
			enterOptionsMenu();
			handled = true;
		}
		if (KeyInput.isPressed(KeyInput.KEY_VIEW)) {
			GameData.cameraMode ^= 1;
			handled = true;
		}
		if (GameData.playerName.equals(GameData.debugCode) && KeyInput.isPressed(KeyInput.KEY_DEBUG)) {
			debugVisible = !debugVisible;
			handled = true;
		}
		// With no input this frame, GameData.idle() runs instead.
		if (!handled) {
			GameData.idle();
		}
		// Frame time plus the time since the last race paint (see timeDelta) advances the race.
		GameData.update(KeyInput.frameTime - timeDelta);
	}

	/*********************************************************************************************
	 * State Setting methods (Enter)
	 ************************************************************************************************/

	private static void enterIntro() {
		if (overImage == null) {
			overImage = loadImage("menuover.png");
		}
		if (RacerGame.menuBackgroundImage == null)
			RacerGame.menuBackgroundImage = RacerGame.loadImage("menuback.png");
		// Starts sound 0 for the intro, and the timer that holds back the prompt for 2 seconds.
		KeyInput.playSound(0);
		state = 4;
		timerStart = System.currentTimeMillis();
		elapsedSeconds = 0;
	}

	private static void updateIntro() {
		// After the first call, loadImages returns at once because imagesLoaded is set.
		loadImages();
		if (elapsedSeconds > 2 && KeyInput.isPressed(KeyInput.KEY_ANY)) {
			KeyInput.clearKeys();
			timerStart = System.currentTimeMillis();
			lastTime = System.currentTimeMillis();
			elapsedSeconds = 0;
			enterMainMenu();
			// The menu opens with row 2 highlighted.
			cursor = 2;
		}
	}

	private static void updateSplash() {
		RacerGame.text.loadCursorImage();

		// After more than 4 seconds the logo is released and the language menu opens.
		if (elapsedSeconds > 4) {
			RacerGame.logoImage = null;
			enterLanguageMenu();
		}
	}

	private static void updateLoading() {
		// Menu images are released before the first asset loads, with a collection before and
		// after, so the race assets have room. enterResults reloads them.
		if (loadProgress == 0) {
			System.gc();
			imagesLoaded = false;
			menuBackgroundImage = null;
			cornerImage = null;
			pitImage = null;
			resultImage = null;
			System.gc();
		}
		// One asset loads per update, so the progress bar advances between paints. Afterwards the
		// race clock starts on a key press.
		if (loadProgress < loadTotal)
			trackView.loadAsset(loadProgress++);
		else if (loadProgress == loadTotal && KeyInput.isPressed(KeyInput.KEY_ANY)) {
			state = 12;
			timerStart = System.currentTimeMillis();
			lastTime = System.currentTimeMillis();
			GameData.beginRace();
		}
	}

	private void startSplash() {
		lastTime = System.currentTimeMillis();
		timerStart = System.currentTimeMillis();
		KeyInput.loadTracks();
		KeyInput.resetTrack();
		// Sound follows the saved setting, where 0 means on.
		if (GameData.soundMode == 0) {
			KeyInput.setSoundEnabled(true);
		} else {
			KeyInput.setSoundEnabled(false);
		}
		state = 2;
	}

	private static void enterMainMenu() {
		// Releasing the renderer here covers every path that leaves a race for the menu.
		if (trackView != null) {
			trackView.release();
			trackView = null;
			System.gc();
		}
		overImage = null;
		loadImages();
		state = 21;
		// Main menu items are string indices; updateMainMenu acts on these values, not on row
		// positions.
		menuItems = new byte[] { 5, 2, 3, 81, 4, 11, 6, 7 };
		message = null;
		scrollOffset = 0;
	}

	private static void enterLanguageMenu() {
		text.loadLanguage("lang");
		state = 3;
		menuItems = new byte[] { 1, 2, 3, 4, 5 };
		message = null;
		cursor = 0;
	}

	private static void enterSetupMenu() {
		state = 28;
		menuItems = new byte[] { 8, 22, 26, 25, 24, 103, 33, 10 };
		subCursor = 0;
		message = null;
		scrollOffset = 0;
	}

	private static void enterOptionsMenu() {
		state = 13;
		menuItems = new byte[] { 9, 25, 24, 33, 7, 10 };
		listIndex = 0;
	}

	/**
	 * Sets up a new race on the selected track and switches to the loading
	 * screen.
	 */
	private static void startRace() {
		GameData.currentTrack = selectedSlot;
		menuDrawn = false;

		// Starting place: the unlock name and duels start first, mode 1 starts last, and
		// championship draws a place with GameData.random(1, 6).
		if (GameData.playerName.equals(GameData.unlockCode)) {
			GameData.playerPlace = 1;
		} else {
			switch (gameMode) {
			case 1:
				GameData.playerPlace = 6;
				break;
			case 2:
				GameData.playerPlace = 1;
				break;
			default:
				GameData.playerPlace = (byte) GameData.random(1, 6);
				break;
			}
		}

		// The renderer covers the full 240 by 299 screen. Its assets load later, one step at a
		// time, in updateLoading.
		trackView = new TrackRenderer(240, 299, 191);
		trackView.init();

		lightsOffset = 1;
		resetLapState();
		GameData.resetRace();
		GameData.raceStarted = false;
		// Racing the newly unlocked track clears its "new" marker.
		if (GameData.newTrackUnlocked && selectedSlot == GameData.unlockedTracks - 1)
			GameData.newTrackUnlocked = false;
		GameData.update(KeyInput.frameTime);
		// updateLoading runs one loadAsset per update call, and the progress bar is scaled from
		// this step count.
		loadTotal = 71;
		loadProgress = 0;
		// 28928 / 71 = 407. When all 71 steps are done, (407 * 71) >> 7 = 225 px of the bar is
		// filled.
		barScale = 28928 / loadTotal;
		message = null;
		scrollOffset = 0;
		// The ranking screen takes over, and the camera switches to car 0.
		KeyInput.ready = false;
		state = 11;
	}

	/**
	 * Shows the ranking once the race is over. In championship mode the final lap
	 * time is merged into the stored race record.
	 */
	private static void finishRace() {
		state = 14;
		GameData.playerPlace = (byte) GameData.playerPosition;
		GameData.cameraCar = 0;
		if (gameMode == 0) {
			byte trackSlot = GameData.currentTrack;
			// The finish time is merged into the race record at 16 + slot, in the same way drawHud
			// merges the best lap.
			lapTime = lapTimes[prevLap];
			int[][] times = new int[2][2];
			String[] names = new String[2];
			times[1][0] = lapTime;
			times[1][1] = 1;
			names[1] = GameData.playerName;
			int nameOffset = 16 + trackSlot;
			int i;
			for (i = 0; i < 1; i++) {
				if (GameData.recordTimes[nameOffset + i] == 0)
					times[i][0] = 360000;
				else
					times[i][0] = GameData.recordTimes[nameOffset + i];
				times[i][1] = i;
				names[i] = GameData.recordNames[nameOffset + i];
			}
			GameData.sortTimes(times, 0, times.length - 1);
			for (i = 0; i < 1; i++) {
				if (times[i][0] == 360000)
					GameData.recordTimes[nameOffset + i] = 0;
				else
					GameData.recordTimes[nameOffset + i] = times[i][0];
				GameData.recordNames[nameOffset + i] = names[times[i][1]];
			}
			if (GameData.playerPlace < 4)
				KeyInput.playSound(-1);
			else
				KeyInput.playSound(-1);
		}
	}

	/**
	 * Fills {@link #rankings} in finishing order with the player (-1) and the cars
	 * that have a time.
	 */
	private static void buildRanking() {
		int i;
		int row = 0;
		// Times are cleared first, because a zero time marks the end of the rows in drawRanking.
		for (i = 0; i < rankings.length; i++)
			rankings[i][1] = 0;
		i = 5;
		if (GameData.duelMode)
			i = 1;
		// Places are filled in order. The player goes in at place playerPlace - 1 with the finish
		// time, and each place takes the first car with that place and a nonzero time. Places
		// without a finished car add no row.
		for (int place = 0; place < i + 1; place++) {
			if (GameData.playerPlace - 1 == place) {
				rankings[row][0] = -1;
				rankings[row][1] = lapTimes[GameData.lapCount];
				row++;
			}
			for (int j = 0; j < i; j++) {
				if (GameData.carPlaces[j] == place) {
					if (GameData.carTimes[j] != 0) {
						// Car j's name is string 76 + j.
						rankings[row][0] = 76 + j;
						rankings[row][1] = GameData.carTimes[j];
						row++;
						break;
					}
				}
			}
		}
	}

	private static void enterChoiceMenu() {
		state = 27;
		message = null;
		GameData.lapCount = 3;
		// Mode 1 races a single lap and the other modes race three.
		if (gameMode == 1) {
			GameData.lapCount = 1;
		} else
			GameData.lapCount = 3;
		menuItems = new byte[] { 82, 86 };
		subCursor = 0;
	}

	private static void enterPreRace() {
		state = 24;
		resultImage = loadImage("jtodt.png");
		// The ticker text is built from strings 92 and 93 around the player name.
		message = text.getText(92) + GameData.playerName + text.getText(93);
		scrollOffset = 0;
	}

	private static void enterResults() {
		state = 25;
		scrollOffset = 0;

		String resultFileName = "jtodt.png";
		System.gc();
		// The renderer is released before the result picture loads, so memory is free for it.
		trackView.release();
		trackView = null;
		System.gc();
		switch (gameMode) {
		case 0:
			if (GameData.playerPlace < 4) {
				// a podium on the newest track unlocks the next one
				if (GameData.currentTrack == GameData.unlockedTracks - 1 && GameData.unlockedTracks < 16) {
					GameData.unlockedTracks++;
					GameData.newTrackUnlocked = true;
				}
				if (GameData.playerPlace == 1) {
					message = text.getText(98);
					resultFileName = "championship_won.png";
				} else {
					message = text.getText(99);
					resultFileName = "championship_lap_recod.png";
				}
			} else {
				message = text.getText(100);
			}
			resultName = GameData.playerName;
			displayTime = lapTime;
			resultImage = loadImage(resultFileName);
			break;
		case 1:
			enterMainMenu();
			break;
		case 2: {
			// The duel is decided by comparing the player's last lap with a third of the
			// opponent's ranking time over the three duel laps. The slot parity picks the picture
			// and text.
			rivalTime = targetTime / 3;
			String imageName;
			if (lapDelta < rivalTime) {
				if ((selectedSlot & 1) == 0) {
					message = text.getText(95);
					imageName = "g2";
				} else {
					message = text.getText(94);
					imageName = "g3";
				}
				resultName = GameData.playerName;
				displayTime = lapDelta;
			} else {
				if ((selectedSlot & 1) == 0) {
					message = text.getText(97);
					imageName = "g0";
					resultName = "Barric";
				} else {
					message = text.getText(96);
					imageName = "g1";
					resultName = "M.Schu";
				}
				displayTime = rivalTime;
			}
			resultImage = loadImage(imageName + ".png");
			break;
		}
		default:
			break;
		}
		// Reloads the menu images that updateLoading released.
		loadImages();
	}

	private static void enterTrackSelect() {
		loadImages();
		state = 23;
		// Track names follow GameData.trackOrder, so slot i shows string 109 + trackOrder[i].
		menuItems = new byte[16];
		for (int i = 0; i < 16; i++) {
			menuItems[i] = (byte) (109 + GameData.trackOrder[i]);
		}
		scrollOffset = 0;

		GameData.duelMode = false;
		GameData.lapCount = 3;
		message = null;
		switch (gameMode) {
		case 1:
			// Mode 1 picks a random unlocked slot and goes straight to loading, with both race
			// options set to 1.
			selectedSlot = (byte) GameData.random(0, GameData.unlockedTracks - 1);
			GameData.firstRaceOption = 1;
			GameData.secondRaceOption = 1;
			GameData.lapCount = 1;
			startRace();
			break;
		case 2:
			GameData.duelMode = true;
			break;
		default:
			break;
		}
	}

	private static void enterRecords() {
		state = 29;
		menuItems = new byte[16];
		for (int i = 0; i < 16; i++) {
			menuItems[i] = (byte) (109 + GameData.trackOrder[i]);
		}
		message = null;
		scrollOffset = 0;
		recordSlot = 0;
		menuDrawn = false;
	}

	/**
	 * Draws the start lights, lighting one pair per second; after the sixth
	 * second the race is started and the lights scroll away.
	 */
	private static void drawStartLights(Graphics graphics) {
		// lightImage holds two states stacked vertically. A clip of half its height with a shift
		// of -lampHeight shows the lower half; an unshifted draw shows the upper half. Lamps are
		// startLightOffsets[0] px apart, starting at x + startLightOffsets[1], with rows at
		// offsets [2] and [3].
		int x = (240 - lightsImage.getWidth()) >> 1;
		// Raising lightsOffset moves the panel up. drawRace stops calling this method once the
		// offset reaches the panel height.
		int y = -lightsOffset;
		int lampWidth = lightImage.getWidth();
		int lampHeight = lightImage.getHeight() >> 1;
		graphics.setClip(0, 0, 240, 299);
		graphics.drawImage(lightsImage, x, y, Graphics.TOP | Graphics.LEFT);
		x = x + startLightOffsets[1];
		// After 7 seconds the offset doubles on every paint, so the lights leave within a few
		// frames.
		if (elapsedSeconds > 7)
			lightsOffset = lightsOffset * 2;
		// Seconds 1 to 5 light that many lamp columns in both rows, and lastStep makes the sound
		// play once per new second. The ready text shows during the first 3 seconds.
		if (elapsedSeconds < 6) {
			if (elapsedSeconds > 5)
				elapsedSeconds = 5;
			if (lastStep != elapsedSeconds && elapsedSeconds > 0)
				KeyInput.playSound(-1);
			for (int lamp = 0, startX = 0; lamp < elapsedSeconds; lamp++, startX += startLightOffsets[0]) {
				graphics.setClip(x + startX, y + startLightOffsets[2], lampWidth, lampHeight);
				graphics.drawImage(lightImage, x + startX, (y + startLightOffsets[2]) - lampHeight, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(x + startX, y + startLightOffsets[3], lampWidth, lampHeight);
				graphics.drawImage(lightImage, x + startX, (y + startLightOffsets[3]) - lampHeight, Graphics.TOP | Graphics.LEFT);
			}
			if (elapsedSeconds < 3 && blinkOn) {
				text.setFont(0);
				graphics.setClip(0, 0, 240, 299);
				text.drawText(graphics, 43, 120, 74, 0, Graphics.TOP | Graphics.HCENTER);
				text.drawText(graphics, 45, 120, 74 + text.lineHeight() + 1, 0, Graphics.TOP | Graphics.HCENTER);
			}
		} else {
			if (lastStep != elapsedSeconds && elapsedSeconds == 6)
				KeyInput.playSound(-1);
			for (int lamp = 0, startX = 0; lamp < 5; lamp++, startX += startLightOffsets[0]) {
				graphics.setClip(x + startX, y + startLightOffsets[2], lampWidth, lampHeight);
				graphics.drawImage(lightImage, x + startX, y + startLightOffsets[2], Graphics.TOP | Graphics.LEFT);
			}
			GameData.lightsDone = true;
			GameData.raceStarted = true;
		}
		lastStep = elapsedSeconds;
	}

	/**
	 * Continues the game after a pause; a running race goes to the options menu.
	 */
	public void resume() {
		// Resuming only acts after pause() has run. The clocks are reset so the paused time does
		// not count.
		if (running)
			return;
		KeyInput.resetClock();
		timerStart = System.currentTimeMillis();
		lastTime = timerStart;
		elapsedSeconds = (int) (lastTime - timerStart) / 1000;
		timeDelta = (int) (lastTime - System.currentTimeMillis());
		// A race resumes into the options menu, so the player restarts it by choice.
		if (state == 12)
			enterOptionsMenu();
		running = true;
	}

	/**
	 * Pauses the game so that no screen is updated or drawn.
	 */
	public void pause() {
		if (running) {
			KeyInput.clearKeys();
			KeyInput.resetClock();
			timerStart = System.currentTimeMillis();
			lastTime = timerStart;
			// pauseStart lets updateOptions pass the paused time to the simulation when the race
			// resumes.
			if (state == 12)
				pauseStart = System.currentTimeMillis();
			running = false;
			if (state == 11)
				redrawRequested = true;
		}
	}

	/** Loads the language with the given index and re-wraps the help text. */
	public static void selectLanguage(int index) {
		// Loads strings from resource "text" + index. The help text is wrapped again because its
		// characters and widths depend on the language.
		languageIndex = index;
		String language = "text" + index;
		text.loadLanguage(language);
		wrapText();
	}

	private static void loadImages() {
		// Each image loads only if still null, so images released by updateLoading are reloaded
		// and the rest are kept.
		if (imagesLoaded)
			return;
		try {
			if (upArrowImage == null)
				upArrowImage = loadImage("up.png");
			if (downArrowImage == null)
				downArrowImage = loadImage("down.png");
			if (menuBackgroundImage == null)
				menuBackgroundImage = loadImage("menuback.png");
			if (cornerImage == null)
				cornerImage = loadImage("fl.png");
			if (lockImage == null)
				lockImage = loadImage("lock.png");
			if (barLeftImage == null)
				barLeftImage = loadImage("b0.png");
			if (barRightImage == null)
				barRightImage = loadImage("b1.png");
			if (markerImage == null)
				markerImage = loadImage("f.png");
			if (pitImage == null)
				pitImage = loadImage("thepit.png");

			if (digitImage == null) {
				digitImage = loadImage("cockpit_number.png");
			}
			if (speedImages == null) {
				speedImages = new Image[2];
				speedImages[0] = loadImage("sp0.png");
				speedImages[1] = loadImage("sp2.png");
			}
			if (speedBackImage == null) {
				speedBackImage = loadImage("sp1.png");
			}
			if (lightsImage == null) {
				lightsImage = loadImage("l0.png");
			}
			if (lightImage == null) {
				lightImage = loadImage("l1.png");
			}
			if (leftArrowImage == null)
				leftArrowImage = loadImage("left.png");
			if (rightArrowImage == null)
				rightArrowImage = loadImage("right.png");
		} catch (Exception ex) {
			loadError = "LG " + ex.getMessage();
			System.out.println("RacerGame: loadGfx() Error - " + ex);
		}
		imagesLoaded = true;
	}

	/**
	 * @return true if a race is currently in progress.
	 */
	public static final boolean isRacing() {
		// State 12 is the driving state. The pause options and the ranking do not count as racing.
		return state == 12;
	}

	/*********************************************************************************************
	 * Packed resource files
	 ***********************************************************************************************/
	/**
	 * Reads the index file "/&lt;resource&gt;hd": entry count, chunk size, then
	 * name, size, file number and offset of every entry.
	 */
	public static void loadResourceIndex(final String resource) {
		try {
			// Index layout: entry count, then chunk size, then for each entry its name, size,
			// chunk number and offset. Each field ends with byte 13 followed by one more byte,
			// which is skipped.
			final InputStream inputStream = resource.getClass().getResourceAsStream("/" + resource + "hd");
			if (inputStream != null) {
				resourcePrefix = resource;
				resourceCount = readInt(inputStream);
				fileChunkSize = readInt(inputStream);
				resourceNames = new String[resourceCount];
				resourceSizes = new int[resourceCount];
				resourceFileIds = new short[resourceCount];
				resourceOffsets = new int[resourceCount];
				for (int i = 0; i < resourceCount; i++) {
					resourceNames[i] = readLine(inputStream);
					resourceSizes[i] = readInt(inputStream);
					resourceFileIds[i] = (short) readInt(inputStream);
					resourceOffsets[i] = readInt(inputStream);
				}
				inputStream.close();
			} else {
				System.out.println("WTF");
			}
			System.gc();
		} catch (final Exception e) {
		}
	}

	private static int readInt(final InputStream inputStream)
			throws Exception {
		// Reads decimal ASCII digits up to byte 13, then skips the next byte. "12" followed by CR
		// LF gives 12.
		int result = 0;
		int c;
		do {
			c = inputStream.read();
			if (c != 13) {
				result = result * 10 + c - 48;
			}
		} while (c != 13);
		inputStream.read();
		return (result);
	}

	private static String readLine(final InputStream inputStream)
			throws Exception {
		// Builds the string one byte per char up to byte 13, then skips the following byte.
		String result = "";
		int c;
		do {
			c = inputStream.read();
			if (c != 13) {
				result += (char) c;
			}
		} while (c != 13);
		inputStream.read();
		return result;
	}

	public static int findResource(final String resource) {
		// Linear search by exact name. Returns -1 when the name is absent or no index has been
		// loaded.
		for (int i = 0; i < resourceCount; i++) {
			if ((resourceNames[i] != null)
					&& (resource.equals(resourceNames[i]))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Reads a whole entry, continuing into the next numbered file when the current
	 * one ends.
	 */
	public static byte[] readResource(final String resource) {
		try {
			byte[] buff;
			openResource(resource);
			try {
				// Allocation failures are caught, so an entry too large for memory gives null
				// instead of an error.
				buff = new byte[resourceSizes[resourceIndex]];
			} catch (Throwable t) {
				return (null);
			}
			if (buff == null) {
				return (null);
			}
			imageLength = buff.length;
			int bytesToRead = buff.length;
			int offset = 0;
			// Reads until the entry is complete. When a chunk runs out (read returns -1 or 0), the
			// next numbered chunk opens and reading continues from its start.
			while (bytesToRead != 0) {
				final int n = currentStream.read(buff, offset, bytesToRead);
				if ((n != -1) && (n != 0)) {
					bytesToRead -= n;
					bytesRead += n;
					offset += n;
					continue;
				}
				closeStream();
				fileNumber++;
				currentStream = resourceNames.getClass().getResourceAsStream("/" + resourcePrefix + fileNumber);
				if (currentStream == null) {
					return (null);
				}
				bytesRead = 0;
			}
			closeStream();
			System.gc();
			return (buff);
		} catch (final Exception e) {
			return (null);
		}
	}

	/**
	 * The entry is read as size / 2 little-endian 16-bit values. readByte handles chunk boundaries
	 * by counting bytes against fileChunkSize.
	 */
	public static short[] readShortResource(final String resource) {
		try {
			openResource(resource);
			final short[] buff = new short[resourceSizes[resourceIndex] >> 1];
			for (int i = 0; i < buff.length; i++) {
				buff[i] = readShort();
			}
			closeStream();
			return (buff);
		} catch (final Exception e) {
			return (null);
		}
	}

	private static void openResource(final String resource)
			throws Exception {
		// A missing name throws, so every caller's catch returns null.
		resourceIndex = findResource(resource);
		if (resourceIndex == -1) {
			throw (new Exception("File Not Found"));
		}
		fileNumber = resourceFileIds[resourceIndex];
		currentStream = resource.getClass().getResourceAsStream("/" + resourcePrefix + fileNumber);
		if (currentStream != null) {
			// Skips to the entry's offset one byte at a time. bytesRead starts at that offset so
			// readByte can find the chunk end.
			for (int i = 0; i < resourceOffsets[resourceIndex]; i++) {
				currentStream.read();
			}
			bytesRead = resourceOffsets[resourceIndex];
		}
	}

	private static byte readByte()
			throws Exception {
		// At the chunk size, the next numbered chunk opens and the byte comes from its start.
		if (bytesRead != fileChunkSize) {
			bytesRead++;
			return ((byte) currentStream.read());
		}
		closeStream();
		try {
			fileNumber++;
			currentStream = resourceNames.getClass().getResourceAsStream("/" + resourcePrefix + fileNumber);
			bytesRead = 0;
		} catch (final Exception e) {
		}
		return (readByte());
	}

	private static short readShort()
			throws Exception {
		int b0;
		int b1;
		// Low byte first: the bytes 0x34, 0x12 give 0x1234.
		b0 = readByte() & 0xff;
		b1 = readByte() << 8 & 0xff00;
		return ((short) (b0 | b1));
	}

	private static void closeStream()
			throws Exception {
		if (currentStream != null) {
			currentStream.close();
			currentStream = null;
		}
	}

	public static Image loadImage(final String resource) {
		try {
			// Uses imageLength, which readResource sets in this same call. A failed read gives
			// null, which createImage rejects, so the method returns null with loadError naming
			// the resource.
			return (Image.createImage(readResource(resource), 0, imageLength));
		} catch (final Exception e) {
			loadError = "CI " + resource + " " + e;
			return (null);
		}
	}
}
