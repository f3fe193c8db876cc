import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start: splash, language menu, intro and main menu, then the way out. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	@Test
	public void a_languageChoiceLoadsThatLanguagesTexts() throws Exception {
		Phone.boot();
		Phone.wait(5200);
		assertEquals(3, Phone.state());
		assertEquals("Language", RacerGame.text.getText(6));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals(4, Phone.state());
		assertEquals(1, RacerGame.selectedIndex);
		assertEquals("Hauptmenü", RacerGame.text.getText(1));
	}

	@Test
	public void b_introWaitsThenAnyKeyOpensTheMainMenu() throws Exception {
		Phone.press(Phone.FIRE);
		assertEquals(4, Phone.state());
		Phone.wait(3200);
		Phone.press(Phone.STAR);
		assertEquals(21, Phone.state());
	}

	@Test(timeout = 10000)
	public void c_exitAnsweredNoEndsTheLoopAndTheMidlet() throws Exception {
		Phone.choose(7);
		assertEquals(5, Phone.state());
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(6, Phone.state());
		assertFalse(KeyInput.gameRunning);
		// The loop itself: one more pass, then App.shutdown.
		App.canvas.run();
		assertFalse(KeyInput.gameRunning);
	}
}
