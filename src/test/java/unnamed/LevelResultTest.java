package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Game.*;

import org.junit.Test;

/**
 * The end of level 1 when its jumps run out, with a score past the first threshold only: level
 * 2 opens, but level select stays on level 1 (it moves on at the second threshold).
 */
public class LevelResultTest {

	@Test
	public void lastAttemptShowsTheResultAndOpensLevelTwo() throws Exception {
		start(240, 400);
		toMainMenu(-7);
		startLevelOne();
		MenuScene level = waitPlay();
		endOnLastJump(level);
		waitFor("level select", 6000, () -> state() == 3 && menuState() == 13);
		assertEquals(2, SaveData.slotLevels[0]);
		SaveData.loadAll();
		assertEquals("stored", 2, SaveData.slotLevels[0]);
		press(-4, "level 2", () -> getInt(menu(), "selectedIndex") == 1);
		press(-5, "intro of level 2", () -> menuState() == 14);
	}
}
