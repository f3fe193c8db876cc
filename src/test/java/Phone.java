import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts App in MicroEmulator, headless, on the game's own phone description and with RMS in
 * memory, and runs the game loop's frames one at a time, as KeyInput.run does, drawing on an
 * off-screen image.
 */
class Phone {

	static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;
	static final int STAR = 42, POUND = 35;
	/** The work time of every frame, as KeyInput.run measures it. */
	static final int FRAME_MS = 76;
	static Graphics screen;
	private static boolean booted;

	/** Creates and starts App; the test runs the frames, so no loop thread is started. */
	static void boot() throws Exception {
		if (booted) {
			return;
		}
		booted = true;
		Headless headless = new Headless();
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		Common emulator = (Common) field.get(headless);
		emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--propertiesjad", "target/racer.jad",
				"--appclassloader", "system", "App")), new DeviceEntry("Racer phone", null, "racer/device.xml", true, false),
				J2SEDevice.class);
		App.started = true;
		emulator.initMIDlet(true);
		screen = Image.createImage(240, 320).getGraphics();
		KeyInput.gameRunning = true;
	}

	/** One pass of the game loop. */
	static void frame() {
		KeyInput.frameTime = FRAME_MS;
		KeyInput.updateKeys();
		KeyInput.scene.update();
		App.canvas.paint(screen);
	}

	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			frame();
		}
	}

	/** Frames for ms of wall time, for the screens that wait on the clock. */
	static void wait(int ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			frame();
			Thread.sleep(20);
		}
	}

	/** Frames until the game reaches the state, for the screens that wait on the clock. */
	static void waitFor(int target) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (state() != target && System.currentTimeMillis() < end) {
			frame();
			Thread.sleep(20);
		}
	}

	/** Presses the key until the game reaches the state; the intro ignores keys for its first seconds. */
	static void pressUntil(int keyCode, int target) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (state() != target && System.currentTimeMillis() < end) {
			press(keyCode);
			Thread.sleep(100);
		}
	}

	/** A key pressed for one frame and released on the next. */
	static void press(int keyCode) {
		App.canvas.keyPressed(keyCode);
		frame();
		App.canvas.keyReleased(keyCode);
		frame();
	}

	static void hold(int keyCode) {
		App.canvas.keyPressed(keyCode);
	}

	static void release(int keyCode) {
		App.canvas.keyReleased(keyCode);
	}

	static int state() throws Exception {
		Field field = RacerGame.class.getDeclaredField("state");
		field.setAccessible(true);
		return field.getByte(null);
	}

	static Object field(String name) throws Exception {
		Field field = RacerGame.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	/** Moves the menu cursor (main, setup or race options) to the item with the text id, and chooses it. */
	static void choose(int textId) throws Exception {
		String cursor = state() == 21 ? "cursor" : state() == 13 ? "listIndex" : "subCursor";
		byte[] items = (byte[]) field("menuItems");
		for (int i = 0; i < items.length && items[((Number) field(cursor)).intValue()] != textId; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** Presses a key on the race's loading screen once it is done, then waits out the lights. */
	static void startLights() throws Exception {
		while (((Number) field("loadProgress")).intValue() < 71) {
			frame();
		}
		press(FIRE);
		long end = System.currentTimeMillis() + 10000;
		while (!GameData.raceStarted && System.currentTimeMillis() < end) {
			frame();
			Thread.sleep(20);
		}
	}

	/** Drives with the accelerate key held, steering back towards the middle of the road. */
	static void drive(int frames) throws Exception {
		hold(UP);
		for (int i = 0; i < frames && state() == 12; i++) {
			int lateral = GameData.getPlayerValue((byte) 2);
			if (lateral > 150) {
				hold(LEFT);
			} else {
				release(LEFT);
			}
			if (lateral < -150) {
				hold(RIGHT);
			} else {
				release(RIGHT);
			}
			frame();
		}
		release(UP);
		release(LEFT);
		release(RIGHT);
		frame();
	}

	/** From the splash through the language menu (English) and the intro to the main menu. */
	static void toMainMenu() throws Exception {
		if (booted) {
			return;
		}
		boot();
		waitFor(3);
		press(FIRE);
		pressUntil(FIRE, 21);
	}
}
