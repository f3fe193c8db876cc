/*
 * Walks through the start of the game in one shared session: the language menu, the intro, the
 * main menu and the exit question. Methods run in name order, a_ then b_ then c_, because each one
 * starts in the state the previous one left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start: splash, language menu, intro and main menu, then the way out. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	@Test
	public void a_languageChoiceLoadsThatLanguagesTexts() throws Exception {
		Phone.boot();
		Phone.waitFor(3);
		assertEquals(3, Phone.state());
		assertEquals("Language", RacerGame.text.getText(6));
		// Down, down and up land on entry 1, whose texts are the German ones.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals(4, Phone.state());
		assertEquals(1, RacerGame.languageIndex);
		assertEquals("Hauptmenü", RacerGame.text.getText(1));
	}

	@Test
	public void b_introWaitsThenAnyKeyOpensTheMainMenu() throws Exception {
		long start = System.currentTimeMillis();
		Phone.press(Phone.FIRE);
		// FIRE pressed right away does not leave the intro.
		assertEquals(4, Phone.state());
		Phone.pressUntil(Phone.STAR, 21);
		assertEquals(21, Phone.state());
		// The main menu is only reached more than 2 s after this test began.
		assertTrue(System.currentTimeMillis() - start > 2000);
	}

	/**
	 * The timeout fails the test if run never returns.
	 */
	@Test(timeout = 10000)
	public void c_exitAnsweredNoEndsTheLoopAndTheMidlet() throws Exception {
		Phone.choose(7);
		assertEquals(5, Phone.state());
		Phone.press(Phone.SOFT_LEFT);
		// The left answer, no, ends the game: the state becomes 6 and gameRunning is cleared.
		assertEquals(6, Phone.state());
		assertFalse(KeyInput.gameRunning);
		// The loop itself: one more pass, then App.shutdown.
		App.canvas.run();
		assertFalse(KeyInput.gameRunning);
	}
}
