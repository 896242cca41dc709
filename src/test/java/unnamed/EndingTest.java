package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Game.*;

import org.junit.Test;

/**
 * The end of level 8, the last, with a score past its first threshold: the result, then the
 * ending, then level select.
 */
public class EndingTest {

	@Test
	public void lastLevelPassedPlaysTheEndingThenShowsLevelSelect() throws Exception {
		start(240, 400);
		toMainMenu(-7);
		SaveData.slotLevels[0] = 8; // a store with all eight levels open
		press(-5, "level select", () -> menuState() == 13);
		press(-3, "level 8", () -> getInt(menu(), "selectedIndex") == 7);
		press(-5, "intro", () -> menuState() == 14);
		press(-5, "level", () -> state() == 4);
		assertEquals(7, SaveData.reserved);
		MenuScene level = waitPlay();
		endOnLastJump(level);
		waitFor("ending", 4000, () -> level.getState() == 6);
		waitFor("level select", 8000, () -> state() == 3 && menuState() == 13);
	}
}
