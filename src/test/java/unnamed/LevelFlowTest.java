/*
 * Drives one game session in MicroEmulator at 240x400 from the main menu into level 1, through the
 * pause list and back out, using Game's key presses and reflective reads of screen, menu and level
 * state. The tests run in name order and share the one started game, so each begins where the one
 * before stopped: b1 enters play, b2 pauses and resumes, b3 leaves for the main menu, and b4
 * restarts the app from there. Run alone or reordered, a test lacks its starting state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.ralsano.midlet.GameMIDlet;

/** Play from the main menu into level 1, then the pause list. One flow, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelFlowTest {

	@BeforeClass
	public static void startGame() throws Exception {
		start(240, 400);
		// Cleared first so that b1's check proves the -6 answer turned sound on.
		GameScreen.soundOn = false;
		toMainMenu(-6);
	}

	private static int selected() {
		return getInt(menu(), "selectedIndex");
	}

	@Test
	public void b1_levelSelectOpensOnlyLevelOneThenStartsIt() throws Exception {
		assertTrue("left soft key answers yes to sound", GameScreen.soundOn);
		press(-5, "level select", () -> menuState() == 13);
		assertEquals("a fresh store opens one level", 1, SaveData.slotLevels[0]);
		assertEquals(0, selected());
		press(-4, "level 2", () -> selected() == 1);
		// One press without release instead of press(): a locked level changes no state to wait
		// on, so the test waits until the game's loop clears fire (bit 16), then a little longer.
		screen.keyPressed(-5);
		waitFor("fire handled", 2000, () -> !GameScreen.isKeyDown(16));
		Thread.sleep(100);
		assertEquals("level 2 is locked", 13, menuState());
		press(-3, "level 1", () -> selected() == 0);
		press(-5, "intro", () -> menuState() == 14);
		press(-5, "level", () -> state() == 4);
		waitFor("ready", 2000, () -> level().getState() == 1);
		waitFor("play", 3000, () -> level().getState() == 2);
	}

	@Test
	public void b2_pauseThenResumeReturnsToTheLevel() throws Exception {
		MenuScene level = waitPlay();
		int score = SaveData.score;
		press(-6, "pause list", () -> state() == 3 && menuState() == 7);
		assertEquals(3, level.getState());
		assertEquals(0, selected());
		press(-5, "resume", () -> state() == 4);
		assertSame(level, level());
		assertEquals(2, level.getState());
		// Pausing must not change the score.
		assertEquals(score, SaveData.score);
	}

	@Test
	public void b3_pauseMainMenuAsksThenLeavesTheLevel() throws Exception {
		waitPlay();
		press(-6, "pause list", () -> state() == 3 && menuState() == 7);
		press(-8, "main menu row", () -> selected() == 3);
		press(-5, "confirm", () -> menuState() == 9);
		press(-5, "main menu", () -> menuState() == 0);
		assertEquals(3, state());
		// The level is dropped after the menu shows, so this waits rather than asserts.
		waitFor("the level is released", 2000, () -> level() == null);
	}

	@Test
	public void b4_pauseAndResumeAfterTheLevelIsReleasedKeepsTheMenuGoing() throws Exception {
		MIDletAccess app = MIDletBridge.getMIDletAccess(GameMIDlet.midlet);
		app.pauseApp(); // as the emulator does when its window is minimized and restored
		app.startApp();
		// Level select still opens after the restart, so the menu still takes keys.
		press(-5, "level select", () -> menuState() == 13);
	}
}
