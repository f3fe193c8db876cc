import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The three kinds of race and the options menu, played with keys from the main menu. */
public class RaceTest {

	@Before
	public void atMainMenu() throws Exception {
		Phone.toMainMenu();
		assertEquals(21, Phone.state());
	}

	/**
	 * Drives until the ranking shows, then runs its frames paced as KeyInput.run paces them, as
	 * the rivals race on to the finish, until every row has a time.
	 */
	private static void raceToRanking() throws Exception {
		Phone.startLights();
		assertEquals(12, Phone.state());
		Phone.drive(20000);
		assertEquals(14, Phone.state());
		int[][] rankings = (int[][]) Phone.field("rankings");
		int rows = GameData.duelMode ? 2 : 6;
		long end = System.currentTimeMillis() + 20000;
		while (rankings[rows - 1][1] == 0 && System.currentTimeMillis() < end) {
			Phone.frame();
			Thread.sleep(Phone.FRAME_MS);
		}
		assertTrue(rankings[rows - 1][1] > 0);
	}

	@Test
	public void singleRaceRunsOneLapAndReturnsToTheMainMenu() throws Exception {
		Phone.choose(3);
		assertEquals(11, Phone.state());
		assertEquals(1, GameData.lapCount);
		raceToRanking();
		assertEquals(1, GameData.playerPlace);
		assertEquals(2, GameData.getPlayerValue((byte) 0) / GameData.trackLength + 1);
		Phone.press(Phone.FIRE);
		assertEquals(21, Phone.state());
	}

	@Test
	public void championshipPodiumUnlocksTheNextTrackAndKeepsTheRecords() throws Exception {
		Phone.choose(2);
		assertEquals(23, Phone.state());
		// The second slot is locked: FIRE is refused there.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertEquals(23, Phone.state());
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		assertEquals(24, Phone.state());
		Phone.press(Phone.FIRE);
		assertEquals(27, Phone.state());
		// The options wrap: left from the first value gives the last; slow rivals for a podium.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		assertEquals(2, GameData.secondRaceOption);
		Phone.press(Phone.RIGHT);
		assertEquals(0, GameData.secondRaceOption);
		Phone.press(Phone.FIRE);
		assertEquals(3, GameData.lapCount);
		raceToRanking();
		assertTrue(GameData.playerPlace <= 3);
		int bestLap = GameData.recordTimes[0];
		int raceTime = GameData.recordTimes[16];
		assertTrue(bestLap > 0 && raceTime >= 3 * bestLap);
		assertEquals(GameData.playerName, GameData.recordNames[16]);
		Phone.press(Phone.FIRE);
		assertEquals(25, Phone.state());
		assertEquals(2, GameData.unlockedTracks);
		assertTrue(GameData.newTrackUnlocked);
		Phone.press(Phone.FIRE);
		assertEquals(23, Phone.state());
		GameData.init();
		assertEquals(2, GameData.unlockedTracks);
		assertEquals(bestLap, GameData.recordTimes[0]);
		assertEquals(raceTime, GameData.recordTimes[16]);
		Phone.press(Phone.SOFT_LEFT);
	}

	@Test
	public void duelRacesOneGhostAndNamesTheWinner() throws Exception {
		Phone.choose(81);
		assertTrue(GameData.duelMode);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		raceToRanking();
		assertEquals(0, GameData.carTimes[1]);
		// Won: the last lap beats a third of the rival's race time. Slot 0 is Barric's.
		assertTrue((Integer) Phone.field("lapDelta") < GameData.carTimes[0] / 3);
		assertEquals(0, ((Number) Phone.field("selectedSlot")).intValue());
		Phone.press(Phone.FIRE);
		assertEquals(25, Phone.state());
		assertEquals(RacerGame.text.getText(95), Phone.field("message"));
		Phone.press(Phone.FIRE);
		Phone.press(Phone.SOFT_LEFT);
	}

	@Test
	public void hostPauseAndResumeBringTheRaceBackInItsOptions() throws Exception {
		Phone.choose(3);
		Phone.startLights();
		Phone.drive(20);
		// As the emulator does when its window is minimised and restored.
		MIDletAccess access = MIDletBridge.getMIDletAccess(App.instance);
		access.pauseApp();
		access.startApp();
		Phone.wait(500);
		assertEquals(13, Phone.state());
		Phone.choose(9);
		assertEquals(12, Phone.state());
		int distance = GameData.getPlayerValue((byte) 0);
		Phone.drive(20);
		assertTrue(GameData.getPlayerValue((byte) 0) > distance);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.choose(7);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(21, Phone.state());
	}

	@Test
	public void pauseOptionsChangeSettingsAndThePauseIsNotRaceTime() throws Exception {
		Phone.choose(3);
		Phone.startLights();
		Phone.drive(40);
		int raceTime = GameData.getPlayerValue((byte) 3);
		int distance = GameData.getPlayerValue((byte) 0);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(13, Phone.state());
		int units = GameData.speedUnits;
		Phone.choose(10);
		assertNotEquals(units, GameData.speedUnits);
		Phone.wait(1200);
		Phone.choose(9);
		assertEquals(12, Phone.state());
		Phone.frames(2);
		assertTrue(GameData.getPlayerValue((byte) 3) - raceTime < 1000);
		assertTrue(GameData.getPlayerValue((byte) 0) - distance < 300);
		// Quitting: the question's left answer (no) leaves the race.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.choose(7);
		assertEquals(5, Phone.state());
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(21, Phone.state());
	}
}
