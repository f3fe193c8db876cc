/*
 * Runs the application lifecycle: the constructor reads descriptor properties and loads game
 * resources, the first startApp shows the KeyInput canvas and starts its frame loop on a new
 * thread, and later startApp calls resume the scene that pauseApp paused.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class App extends MIDlet {

	public static App instance;
	public static String version;
	public static String appName;
	public static String vendor;
	public static KeyInput canvas;
	public static boolean started = false;
	private static Thread thread;

	public App() {
		// A second construction returns here and leaves the first instance's state untouched.
		if (instance != null) {
			return;
		}
		version = getAppProperty("MIDlet-Version");
		appName = getAppProperty("MIDlet-Name");
		vendor = getAppProperty("MIDlet-Vendor");
		instance = this;
		RacerGame.loadResourceIndex("res");
		GameData.init();
		KeyInput.initPlatform();
	}

	@Override
	public void startApp() {
		if (canvas == null) {
			canvas = new KeyInput();
		}
		// Setting the canvas that is already current would queue its showNotify and hideNotify
		// after a resume below, and pause the scene again.
		if (Display.getDisplay(instance).getCurrent() != canvas) {
			Display.getDisplay(instance).setCurrent(canvas);
		}
		// The game thread is created only on the first start; after that, startApp means a resume
		// following pauseApp.
		if (!started) {
			thread = new Thread(canvas);
			thread.start();
			started = true;
		} else {
			canvas.showNotify();
		}
	}

	@Override
	public void pauseApp() {
		canvas.hideNotify();
	}

	@Override
	public void destroyApp(boolean unconditional) {
	}

	public static void shutdown() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
