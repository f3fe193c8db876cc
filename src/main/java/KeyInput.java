/*
 * Runs the game's fixed-rate frame loop and turns platform key events into per-frame action
 * states. Key callbacks map codes to action indices and set bits in pressed and released masks.
 * Once per frame, updateKeys folds those masks into keyStates under the class lock; the scene then
 * updates and repaints, reading states through isPressed and isHeld. The class also owns one
 * shared MIDI player, which needs loadTracks before playSound. It forwards show and hide
 * notifications to the scene as resume and pause.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class KeyInput extends Canvas implements Runnable {

	private static Canvas current;
	public static int objectSpacing = 3;
	public static int frameDelay = 76;
	public static boolean muted = false;
	public static boolean depthShading = true;
	public static RacerGame scene;
	private static long frameStart;
	private static long frameEnd;
	public static int frameTime;
	public static int gameState;
	/**
	 * Each KEY_ array lists action indices from keyToAction, and a group matches when any one of
	 * its actions is in the wanted state.
	 */
	public static int[] KEY_ACCELERATE = { 15, 1, 2, 3, 5 };
	public static int[] KEY_BRAKE = { 16, 7, 8, 9 };
	public static int[] KEY_STEER_LEFT = { 17, 1, 4, 7 };
	public static int[] KEY_STEER_RIGHT = { 18, 3, 6, 9 };
	public static int[] KEY_PAUSE = { 13 };
	public static int[] KEY_SOUND = { 11 };
	public static int[] KEY_CAMERA = { 0 };
	public static int[] KEY_DEBUG = { 12 };
	public static int[] KEY_SOFT_RIGHT = { 13 };
	public static int[] KEY_VIEW = { 10 };
	public static int[] KEY_FIRE = { 5, 19, 13 };
	public static int[] KEY_LEFT = { 17, 4 };
	public static int[] KEY_RIGHT = { 18, 6 };
	public static int[] KEY_UP = { 15, 2 };
	public static int[] KEY_DOWN = { 16, 8 };
	public static int[] KEY_BACK = { 7, 12 };
	public static int[] KEY_ANY = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 12, 13, 19, 10, 11 };
	public static int[] KEY_SOFT_LEFT = { 12 };
	private static int pressedMask;
	private static int releasedMask;
	// Per action: 6 = pressed this frame, 4 = still down, 0 = up
	public static int[] keyStates;
	public static boolean gameRunning = false;
	/** Cleared when a race is set up. */
	public static boolean ready;
	private static int lastKeyCode;
	private static boolean soundOn = true;
	private static Player midiPlayer;
	private static ByteArrayInputStream[] midiTracks;
	private static int currentTrack;

	/**
	 * Returns an action index in 0..19, or -1 for an unmapped key. The standard digit codes 48–57
	 * map to actions 0–9, and the star and pound codes map to 10 and 11.
	 */
	public static int keyToAction(int keyCode) {
		switch (keyCode) {
		case -1:
		case 1:
			return 15;
		case -2:
		case 2:
			return 17;
		case -5:
		case 5:
			return 18;
		case -6:
		case 6:
			return 16;
		case -10:
			return 14;
		case -20:
		case 20:
			return 19;
		case -21:
		case 21:
			return 12;
		case -22:
		case 22:
			return 13;
		case 42:
			return 10;
		case 35:
			return 11;
		case 48:
			return 0;
		case 49:
			return 1;
		case 50:
			return 2;
		case 51:
			return 3;
		case 52:
			return 4;
		case 53:
			return 5;
		case 54:
			return 6;
		case 55:
			return 7;
		case 56:
			return 8;
		case 57:
			return 9;
		}
		return -1;
	}

	public KeyInput() {
		init();
	}

	public void init() {
		current = this;
		setFullScreenMode(true);
		keyStates = new int[20];
		scene = new RacerGame();
	}

	public void paint(Graphics graphics) {
		scene.paint(graphics);
		graphics.setClip(0, 0, 500, 500);
		graphics.setColor(0xFFFFFF);
	}

	/**
	 * Each frame samples keys, updates and paints synchronously, then sleeps for what is left of
	 * frameDelay. With the default 76 ms, a 30 ms frame sleeps 46 ms, while a frame at or over the
	 * delay only yields. Clearing gameRunning ends the loop and shuts the MIDlet down.
	 */
	public void run() {
		gameRunning = true;
		do {
			frameStart = System.currentTimeMillis();
			updateKeys();
			scene.update();
			repaint();
			serviceRepaints();

			frameEnd = System.currentTimeMillis();
			frameTime = (int) (frameEnd - frameStart);

			if (frameTime < frameDelay) {
				try {
					Thread.sleep(frameDelay - frameTime);
				} catch (InterruptedException ex) {
				}
			} else {
				Thread.yield();
			}
		} while (gameRunning);
		App.shutdown();
	}

	/**
	 * Restarts the frame clock, so time spent paused does not count as a frame.
	 */
	public static void resetClock() {
		frameStart = System.currentTimeMillis();
		frameTime = 0;
	}

	public void keyPressed(int keyCode) {
		lastKeyCode = keyCode;
		int action = keyToAction(keyCode);
		if (action != -1) {
			// One bit per action. Every index is below 20, so it fits in an int. The game thread
			// takes and clears the masks under the same lock.
			synchronized (KeyInput.class) {
				pressedMask |= 1 << action;
			}
		}
	}

	public void keyReleased(int keyCode) {
		int action = keyToAction(keyCode);
		if (action != -1) {
			synchronized (KeyInput.class) {
				releasedMask |= 1 << action;
			}
		}
	}

	/**
	 * Both pending masks and every state are dropped, so a key still held across this call must be
	 * pressed again to register.
	 */
	public static synchronized void clearKeys() {
		pressedMask = 0;
		releasedMask = 0;
		for (int i = 0; i < 20; i++) {
			keyStates[i] = 0;
		}
	}

	/**
	 * A release sets the state to 0 and wins over a press in the same frame. A state of 6 decays
	 * to 4. A press sets 6 only when the key is not already down. Trace: a press gives 6 on its
	 * first frame, so isPressed and isHeld are both true, then 4, so only isHeld is true, until
	 * release.
	 */
	public static synchronized void updateKeys() {
		int bit = 1;
		for (int i = 0; i < 20; i++) {
			if ((releasedMask & bit) != 0) {
				keyStates[i] = 0;
			} else {
				if ((keyStates[i] & 2) != 0) {
					keyStates[i] = 4;
				}
				if ((pressedMask & bit) != 0 && (keyStates[i] & 4) == 0) {
					keyStates[i] = 6;
				}
			}
			bit <<= 1;
		}
		releasedMask = 0;
		pressedMask = 0;
	}

	public static boolean isHeld(int[] keys) {
		for (int i = 0; i < keys.length; i++) {
			if ((keyStates[keys[i]] & 4) != 0) {
				return true;
			}
		}
		return false;
	}

	public static boolean isPressed(int[] keys) {
		for (int i = 0; i < keys.length; i++) {
			if ((keyStates[keys[i]] & 2) != 0) {
				return true;
			}
		}
		return false;
	}

	public static final void resetTrack() {
		currentTrack = -1;
	}

	/**
	 * Reads only 0.mid into memory, so 0 is the only index playSound can use.
	 */
	public static final void loadTracks() {
		midiTracks = new ByteArrayInputStream[1];
		for (int i = 0; i < 1; i++) {
			byte[] data = RacerGame.readResource(i + ".mid");
			midiTracks[i] = new ByteArrayInputStream(data);
		}
	}

	/**
	 * The call is ignored while sound is off, for index -1, or while the shared player is running.
	 * A new index closes the old player, rewinds the in-memory stream so the new player reads from
	 * its start, and prefetches. currentTrack is recorded even when creation throws, so that index
	 * is not retried until resetTrack.
	 */
	public static final void playSound(int index) {
		if (!soundOn || index == -1) {
			return;
		}
		if (isTrackPlaying()) {
			return;
		}
		if (currentTrack != index) {
			if (midiPlayer != null) {
				midiPlayer.close();
				midiPlayer = null;
			}
			try {
				midiTracks[index].reset();
				midiPlayer = Manager.createPlayer(midiTracks[index], "audio/midi");
				if (midiPlayer == null) {
					System.out.println("DAMN");
				}
				midiPlayer.prefetch();
			} catch (MediaException ex1) {
				System.out.println("ex1 " + ex1);
			} catch (IOException ex) {
				System.out.println("io " + ex);
			}
			currentTrack = index;
		}
		if (midiPlayer == null) {
			return;
		}
		try {
			midiPlayer.start();
		} catch (MediaException med) {
		}
	}

	public static final boolean isTrackPlaying() {
		return isPlaying(currentTrack);
	}

	/**
	 * Only the single shared player is checked, so any index other than -1 gets the same answer.
	 */
	public static final boolean isPlaying(int index) {
		if (midiPlayer == null) {
			return false;
		}
		if (index != -1) {
			return midiPlayer.getState() == Player.STARTED;
		}
		return false;
	}

	public static final void stopTrack(int index) {
		if (midiPlayer == null) {
			return;
		}
		if (index == -1) {
			return;
		}
		try {
			if (midiPlayer.getState() == Player.STARTED) {
				midiPlayer.stop();
			}
		} catch (MediaException ex) {
		}
	}

	public static final void stopMusic() {
		stopTrack(0);
	}

	/**
	 * Turning sound off also stops the music. Turning it on plays nothing until the next
	 * playSound.
	 */
	public static final void setSoundEnabled(boolean enabled) {
		soundOn = enabled;
		if (!enabled) {
			stopMusic();
		}
	}

	public void showNotify() {
		scene.resume();
	}

	public void hideNotify() {
		scene.pause();
	}

	public static final void initPlatform() {
		gameState = 0;
	}

	public static final void vibrate(int duration) {
		try {
			Display.getDisplay(App.instance).vibrate(duration);
		} catch (Exception ex) {
			System.out.println("ex vib " + ex);
		}
	}
}
