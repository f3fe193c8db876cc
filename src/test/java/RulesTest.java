/*
 * Checks the game's rules directly on its own classes after a single boot: resource reading,
 * numbered text lines, key states, time digits, sorting, the race model kept in GameData, scaled
 * drawing and the track maps. The race helper sets GameData's fields and then calls prepare,
 * resetRace and beginRace in that order. The drive helper turns one frame into accelerate followed
 * by update(100). All tests share GameData's static state, so each race test first calls race to
 * reset it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, on the started game's own classes. */
public class RulesTest {

	@BeforeClass
	public static void start() throws Exception {
		// Booted once for the whole class, so that App.canvas and the loaded game classes exist
		// before any test runs.
		Phone.boot();
	}

	/** A race on slot 0 with lights out, the player on grid place 3. */
	private static void race(int laps, boolean duel) {
		// The fields are set before prepare, resetRace and beginRace run; setting raceStarted to
		// true at the end means the lights are already out.
		GameData.currentTrack = 0;
		GameData.lapCount = laps;
		GameData.duelMode = duel;
		GameData.playerPlace = 3;
		GameData.setSegmentCount(110);
		GameData.prepare();
		GameData.resetRace();
		GameData.beginRace();
		GameData.raceStarted = true;
	}

	private static void drive(int frames) {
		for (int i = 0; i < frames; i++) {
			// The throttle is held, then the game advances 100 ms, so ten frames add up to 1000 of
			// race time.
			GameData.accelerate();
			GameData.update(100);
		}
	}

	@Test
	public void packedEntriesReadBackWholeAlsoAcrossDataFiles() throws Exception {
		File[] files = new File("src/main/res").listFiles();
		for (File file : files) {
			// Every file under src/main/res must come back byte for byte from readResource when
			// asked for by its bare name.
			assertArrayEquals(file.getName(), Files.readAllBytes(file.toPath()), RacerGame.readResource(file.getName()));
		}
		// The data file res1 must be reachable from the classpath root.
		assertNotNull(String.class.getResourceAsStream("/res1"));
		// A name that is not there gives -1 from findResource and null from readResource and
		// loadImage, with no exception.
		assertEquals(-1, RacerGame.findResource("missing.png"));
		assertNull(RacerGame.readResource("missing.png"));
		assertNull(RacerGame.loadImage("missing.png"));
	}

	@Test
	public void textLinesAreNumberedFromOneAndEndAtTheLastLineBreak() {
		TextRenderer text = new TextRenderer();
		text.loadLanguage("text0");
		assertEquals("Main Menu", text.getText(1));
		assertEquals("", text.getText(13));
		assertEquals("Grand Final", text.getText(124));
		// 125 is one past the last line and must throw.
		try {
			text.getText(125);
			fail();
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void keysArePressedForOneFrameAndHeldUntilReleased() {
		KeyInput canvas = App.canvas;
		// Cleared first, so that keys left over from earlier tests do not count.
		KeyInput.clearKeys();
		canvas.keyPressed(Phone.UP);
		KeyInput.updateKeys();
		assertTrue(KeyInput.isPressed(KeyInput.KEY_UP));
		assertTrue(KeyInput.isHeld(KeyInput.KEY_ACCELERATE));
		canvas.keyPressed(Phone.UP);
		KeyInput.updateKeys();
		// A second keyPressed with no release in between is no new press: pressed lasts only for
		// the frame of the first updateKeys, while held stays set.
		assertFalse(KeyInput.isPressed(KeyInput.KEY_UP));
		assertTrue(KeyInput.isHeld(KeyInput.KEY_ACCELERATE));
		canvas.keyReleased(Phone.UP);
		KeyInput.updateKeys();
		assertFalse(KeyInput.isHeld(KeyInput.KEY_ACCELERATE));
		// Pressed and released between two frames: never seen.
		canvas.keyPressed(Phone.FIRE);
		canvas.keyReleased(Phone.FIRE);
		KeyInput.updateKeys();
		assertFalse(KeyInput.isHeld(KeyInput.KEY_FIRE));
		// The soft keys: the left one goes back, the right one pauses and confirms.
		canvas.keyPressed(Phone.SOFT_LEFT);
		canvas.keyPressed(Phone.SOFT_RIGHT);
		KeyInput.updateKeys();
		assertTrue(KeyInput.isPressed(KeyInput.KEY_BACK) && KeyInput.isPressed(KeyInput.KEY_SOFT_LEFT));
		assertTrue(KeyInput.isPressed(KeyInput.KEY_PAUSE) && KeyInput.isPressed(KeyInput.KEY_FIRE));
		KeyInput.clearKeys();
		assertFalse(KeyInput.isHeld(KeyInput.KEY_ANY));
	}

	@Test
	public void timesFormatAsMinutesSecondsAndHundredths() throws Exception {
		// Both members are private and static, so they are reached by reflection and invoked with
		// a null target.
		Method format = RacerGame.class.getDeclaredMethod("setTimeDigits", int.class);
		format.setAccessible(true);
		Field digits = RacerGame.class.getDeclaredField("timeText");
		digits.setAccessible(true);
		format.invoke(null, 12345);
		// 12345 hundredths is 123 s and 45 hundredths, which is 2 min 3 s, giving 02:03.45.
		assertEquals("02:03.45", new String((char[]) digits.get(null)));
		format.invoke(null, 0);
		// Zero is shown as dashes, as if there were no time.
		assertEquals("--:--.--", new String((char[]) digits.get(null)));
	}

	@Test
	public void sortTimesOrdersRowsByTimeCarryingTheirSource() {
		int[][] rows = { { 900, 9 }, { 300, 0 }, { 100, 1 }, { 200, 2 } };
		// Only rows 1 to 3 are sorted by their first column, and each row's second column moves
		// with it; row 0 lies outside the range and keeps its 900.
		GameData.sortTimes(rows, 1, 3);
		assertArrayEquals(new int[] { 900, 9 }, rows[0]);
		assertArrayEquals(new int[] { 100, 1 }, rows[1]);
		assertArrayEquals(new int[] { 200, 2 }, rows[2]);
		assertArrayEquals(new int[] { 300, 0 }, rows[3]);
	}

	@Test
	public void raceClockRunsOnlyOnceTheLightsAreOut() {
		race(1, false);
		GameData.raceStarted = false;
		drive(10);
		// With raceStarted false the car stays at its grid distance and the clock stays at 0.
		assertEquals(-2 * 300, GameData.getPlayerValue((byte) 0));
		assertEquals(0, GameData.getPlayerValue((byte) 3));
		GameData.raceStarted = true;
		drive(10);
		assertEquals(1000, GameData.getPlayerValue((byte) 3));
	}

	@Test
	public void theCarSlowsOffTheRoadDriftsInCurvesAndSteers() {
		race(3, false);
		drive(80);
		// Value 1 reads 120 after 80 throttle frames and falls to 40 after 30 frames off the road.
		assertEquals(120, GameData.getPlayerValue((byte) 1));
		GameData.offRoad = true;
		drive(30);
		assertEquals(40, GameData.getPlayerValue((byte) 1));
		GameData.offRoad = false;
		int lateral = GameData.getPlayerValue((byte) 2);
		// A skew of 40 lowers the lateral value within one frame.
		GameData.setSkew(40);
		drive(1);
		assertTrue(GameData.getPlayerValue((byte) 2) < lateral);
		GameData.setSkew(0);
		lateral = GameData.getPlayerValue((byte) 2);
		GameData.steerRight();
		drive(1);
		assertTrue(GameData.getPlayerValue((byte) 2) > lateral);
		// Value 5 reads 5 just after steerRight and drops by one on the next frame.
		assertEquals(5, GameData.getPlayerValue((byte) 5));
		drive(1);
		assertEquals(4, GameData.getPlayerValue((byte) 5));
		// Fifty frames of braking take value 1 below zero.
		for (int i = 0; i < 50; i++) {
			GameData.brake();
			GameData.update(100);
		}
		assertTrue(GameData.getPlayerValue((byte) 1) < 0);
	}

	@Test
	public void theFinishFreezesThePlayersTimeAndPlaceAndTheRivalsTakeTheOtherPlaces() {
		race(1, false);
		int frames = 0;
		// The frame counter stops at 5000, so a car that never reaches trackLength cannot hang the
		// test.
		while (GameData.getPlayerValue((byte) 0) < GameData.trackLength && frames++ < 5000) {
			drive(1);
		}
		int time = GameData.getPlayerValue((byte) 3);
		int place = GameData.playerPosition;
		drive(600);
		assertEquals(time, GameData.getPlayerValue((byte) 3));
		assertEquals(place, GameData.playerPosition);
		Set<Integer> places = new HashSet<Integer>();
		// playerPosition counts from 1 and carPlaces from 0, so the player's place minus one and
		// the five rivals' places must give six distinct values.
		places.add(place - 1);
		for (int j = 0; j < 5; j++) {
			assertTrue(GameData.carTimes[j] > 0);
			places.add(GameData.carPlaces[j]);
			for (int k = 0; k < 5; k++) {
				if (GameData.carPlaces[k] > GameData.carPlaces[j]) {
					assertTrue(GameData.carTimes[k] >= GameData.carTimes[j]);
				}
			}
		}
		assertEquals(6, places.size());
	}

	@Test
	public void screenRowsLookFurtherAheadAndOnlyCarsAheadAreInView() {
		race(3, false);
		for (int row = 3; row < 110; row++) {
			// Each row's threshold is strictly below that of the row before it, for rows 2 to 109.
			assertTrue(GameData.getThreshold(row) < GameData.getThreshold(row - 1));
		}
		// On the grid from place 3: the two cars in front are ahead, nearest last; those behind are out of view.
		assertTrue(GameData.getCarPosition(0, 0) > GameData.getCarPosition(1, 0));
		assertTrue(GameData.getCarPosition(1, 0) > 0);
		assertEquals(-1, GameData.getCarPosition(2, 0));
	}

	/** racer0.png with a column gradient for its flat colour, drawn 1023 px wide, cut at both edges. */
	private static int[] drawnRow(ScalableImage object, int x) throws Exception {
		// The private pixel buffer is overwritten with a grey ramp that repeats every 64 entries,
		// so a shift in where columns are sampled shows up as different colours.
		Field field = ScalableImage.class.getDeclaredField("pixels");
		field.setAccessible(true);
		int[] pixels = (int[]) field.get(object);
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = 0xFF000000 | (i % 64) * 0x040404;
		}
		Image screen = Image.createImage(240, 299);
		object.draw(screen.getGraphics(), 640, x, 299);
		int[] row = new int[240];
		// Only row 298, the bottom row of the 240 × 299 screen, is read back.
		screen.getRGB(row, 0, 240, 0, 298, 240, 1);
		return row;
	}

	@Test
	public void anObjectCutByBothScreenEdgesShowsItsPartInViewAfterMoving() throws Exception {
		ScalableImage moved = new ScalableImage("racer0.png", 20, 60, 0);
		// Drawing at -100 first must leave nothing behind: a later draw at -200 has to match a
		// fresh object drawn at -200.
		drawnRow(moved, -100);
		assertArrayEquals(drawnRow(new ScalableImage("racer0.png", 20, 60, 0), -200), drawnRow(moved, -200));
	}

	@Test
	public void eachTrackHasItsOwnClosedMapCoveringTheLap() {
		Set<String> maps = new HashSet<String>();
		for (int slot = 0; slot < 16; slot++) {
			GameData.currentTrack = (byte) slot;
			GameData.prepare();
			GameData.preparePreview(slot);
			GameData.renderPreview(false);
			// A map needs more points than (trackLength - 1) >> 9; for example, a trackLength of
			// 51201 needs more than 100 points.
			assertTrue(GameData.minimapPoints.length > (GameData.trackLength - 1) >> 9);
			int[] start = GameData.minimapPoints[0];
			int[] last = GameData.minimapPoints[GameData.minimapPoints.length - 2];
			// The first point and the second-to-last point must lie within 12 in x plus y, which
			// closes the loop.
			assertTrue(Math.abs(start[0] - last[0]) + Math.abs(start[1] - last[1]) < 12);
			int opaque = 0;
			for (int pixel : GameData.previewPixels) {
				opaque += pixel >>> 24 == 0xFF ? 1 : 0;
			}
			// The preview must have more than 60 fully opaque pixels and a transparent first
			// pixel.
			assertTrue(opaque > 60 && GameData.previewPixels[0] == 0);
			StringBuilder map = new StringBuilder();
			for (int[] point : GameData.minimapPoints) {
				map.append(point[0]).append(',').append(point[1]).append(';');
			}
			maps.add(map.toString());
		}
		// Sixteen distinct point strings mean that no two slots share a map.
		assertEquals(16, maps.size());
	}
}
