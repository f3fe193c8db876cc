/*
 * Drives the game's menus through Phone, which boots the emulator and then presses keys one frame
 * at a time, and checks screen states by number and the GameData fields the menus change.
 * Phone.toMainMenu boots only on its first call and does nothing after that. Every test must
 * therefore leave the game at main menu state 21, which the After method checks, because the next
 * test starts from wherever the last one ended. Settings are read back through GameData.init to
 * show that the in-memory RMS store holds what the menus saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The menu screens, each entered from the main menu with keys and left back to it. */
public class MenuTest {

	@Before
	public void atMainMenu() throws Exception {
		Phone.toMainMenu();
		assertEquals(21, Phone.state());
	}

	@After
	public void backAtMainMenu() throws Exception {
		assertEquals(21, Phone.state());
	}

	@Test
	public void setupChangesAreSavedWhenLeaving() throws Exception {
		Phone.choose(4);
		assertEquals(28, Phone.state());
		Phone.choose(10);
		assertEquals(1, GameData.speedUnits);
		Phone.choose(24);
		assertEquals(1, GameData.effectsMode);
		Phone.choose(33);
		assertEquals(1, GameData.cameraMode);
		Phone.choose(25);
		assertEquals(1, GameData.soundMode);
		// Detail changes with left and right, wrapping round its three levels.
		Phone.choose(22);
		// Worked example: from level 2, RIGHT gives (2 + 1) % 3 = 0, then two LEFTs give 1, which
		// is (2 + 2) % 3.
		int detail = GameData.detailLevel;
		Phone.press(Phone.RIGHT);
		assertEquals((detail + 1) % 3, GameData.detailLevel);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		assertEquals((detail + 2) % 3, GameData.detailLevel);
		Phone.press(Phone.SOFT_LEFT);
		// The fields are cleared before init, so the asserts below pass only if leaving the screen
		// with SOFT_LEFT wrote the values to the store.
		GameData.speedUnits = 0;
		GameData.effectsMode = 0;
		GameData.cameraMode = 0;
		GameData.soundMode = 0;
		GameData.detailLevel = detail;
		GameData.init();
		assertEquals(1, GameData.speedUnits);
		assertEquals(1, GameData.effectsMode);
		assertEquals(1, GameData.cameraMode);
		assertEquals(1, GameData.soundMode);
		assertEquals((detail + 2) % 3, GameData.detailLevel);
		// Sound back on with the sound key, which saves at once.
		Phone.press(Phone.POUND);
		assertEquals(0, GameData.soundMode);
		// Setting 1 here means that reading 0 after init can only come from the store.
		GameData.soundMode = 1;
		GameData.init();
		assertEquals(0, GameData.soundMode);
	}

	@Test
	public void nameEntryTypesDeletesAndConfirms() throws Exception {
		Phone.choose(4);
		Phone.choose(8);
		assertEquals(22, Phone.state());
		// The keyboard: 26 letters, then space, delete, case and confirm at the end of the bottom row.
		Phone.press(Phone.UP);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		// With 26 letters at indexes 0 to 25 and then space, index 27 is the delete key.
		assertEquals(27, RacerGame.text.getCursorIndex());
		// Eight presses on delete must empty the name, as the assert below requires.
		for (int i = 0; i < 8; i++) {
			Phone.press(Phone.FIRE);
		}
		assertEquals("", GameData.playerName);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertEquals("HI", GameData.playerName);
		// Confirming the name goes back to setup state 28 with the typed name kept, and SOFT_LEFT
		// then saves it.
		Phone.press(Phone.UP);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertEquals(28, Phone.state());
		assertEquals("HI", GameData.playerName);
		Phone.press(Phone.SOFT_LEFT);
		GameData.init();
		assertEquals("HI", GameData.playerName);
	}

	@Test
	public void recordsScreenPagesTheSlotsAndClearRecordsEmptiesThem() throws Exception {
		GameData.recordTimes[15] = 4321;
		GameData.recordNames[15] = "ACE";
		Phone.choose(5);
		assertEquals(29, Phone.state());
		// The slots wrap: UP from slot 0 gives 15, and DOWN from 15 gives 0.
		Phone.press(Phone.UP);
		assertEquals(15, ((Number) Phone.field("recordSlot")).intValue());
		Phone.press(Phone.DOWN);
		assertEquals(0, ((Number) Phone.field("recordSlot")).intValue());
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(21, Phone.state());
		Phone.choose(4);
		Phone.choose(26);
		assertEquals(30, Phone.state());
		// FIRE on the clear-records question (state 30) returns to setup with slot 15 emptied.
		Phone.press(Phone.FIRE);
		assertEquals(28, Phone.state());
		assertEquals(0, GameData.recordTimes[15]);
		assertEquals("", GameData.recordNames[15]);
		Phone.press(Phone.SOFT_LEFT);
	}

	@Test
	public void helpPagesThroughTheTextBackToTheMainMenu() throws Exception {
		Phone.choose(11);
		assertEquals(26, Phone.state());
		int pages = 0;
		// The cap of 20 presses makes a stuck help screen fail the test instead of hanging it.
		while (Phone.state() == 26 && pages < 20) {
			Phone.press(Phone.FIRE);
			pages++;
		}
		int lines = (Integer) Phone.field("lineCount");
		int rows = (Integer) Phone.field("visibleRows");
		assertTrue(lines > rows);
		// The pages are lines / rows rounded up; for example, 25 lines in 8 rows take (25 + 7) / 8
		// = 4 presses.
		assertEquals((lines + rows - 1) / rows, pages);
	}

	@Test
	public void aboutShowsTheJarsVersionAndVendor() throws Exception {
		Phone.choose(6);
		assertEquals(31, Phone.state());
		assertEquals("1.0.0", App.version);
		assertEquals("Racer Developers", App.vendor);
		Phone.press(Phone.SOFT_LEFT);
	}

	@Test
	public void exitQuestionAnsweredYesStays() throws Exception {
		Phone.choose(7);
		assertEquals(5, Phone.state());
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(KeyInput.gameRunning);
	}

	@Test
	public void settingsAndRecordsAreReadBackByInit() throws Exception {
		GameData.recordTimes[3] = 1234;
		GameData.recordNames[19] = "ZED";
		GameData.unlockedTracks = 5;
		GameData.newTrackUnlocked = true;
		GameData.saveSettings();
		GameData.resetRecords();
		GameData.unlockedTracks = 1;
		GameData.newTrackUnlocked = false;
		GameData.init();
		assertEquals(1234, GameData.recordTimes[3]);
		assertEquals("ZED", GameData.recordNames[19]);
		assertEquals(5, GameData.unlockedTracks);
		assertTrue(GameData.newTrackUnlocked);
		// The unlock state is put back and saved so that later tests start with one track.
		GameData.unlockedTracks = 1;
		GameData.newTrackUnlocked = false;
		GameData.saveSettings();
	}
}
