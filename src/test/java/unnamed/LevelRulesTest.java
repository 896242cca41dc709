package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules of a level, on level 1 as the game runs it. Setups hold the level in its pause state
 * while they place the player; the game's own loop then plays the frame.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelRulesTest {

	@BeforeClass
	public static void startLevel() throws Exception {
		start(240, 400);
		toMainMenu(-7);
		startLevelOne();
	}

	@Test
	public void c1_conveyorKeepsFiveBlocksAndRefillsOnTheLeft() throws Exception {
		waitFor("level", 3000, () -> level() != null && level().getState() >= 1);
		SpriteList list = blocks(level());
		assertEquals(5, inUse(list));
		assertEquals(3, list.count());
		assertEquals(3, free(list));
		Sprite lead = list.first();
		waitFor("lead block leaves on the right", 5000, () -> list.first() != lead);
		Thread.sleep(20);
		assertEquals(5, inUse(list));
		assertEquals(3, free(list));
		Block placed = (Block) list.last();
		Block before = (Block) placed.getNext();
		for (Sprite s = list.first(); s != placed; s = s.getPrev()) {
			assertTrue("placed left of every block", placed.getPosX() < s.getPosX());
		}
		int gap;
		do { // two equal readings: no frame moved the blocks in between
			gap = before.getPosX() - placed.getPosX() - placed.getWidth();
		} while (gap != before.getPosX() - placed.getPosX() - placed.getWidth());
		assertTrue("one gap left of the last block: " + gap, Math.abs(gap - getInt(level(), "blockGap")) <= 2);
	}

	/** Holds the level still with three lives and every block already counted as passed. */
	private static SpriteList holdWithThreeLives(MenuScene level) throws Exception {
		freeze(level);
		MenuScene.lives = 3;
		SpriteList list = blocks(level);
		for (Sprite s = list.first(); s != null; s = s.getPrev()) {
			((Block) s).live = true; // already counted as passed
		}
		return list;
	}

	/**
	 * Jumps as a player would, by a tap below the top bar or by fire twice, then sets the player
	 * falling onto the last block.
	 */
	private static Block jumpOnto(MenuScene level, boolean twice) throws Exception {
		if (twice) {
			press(-5, "jump", () -> !Player.caught);
			press(-5, "second jump", () -> player(level).phase == 6);
		} else {
			long end = System.currentTimeMillis() + 4000;
			while (Player.caught && System.currentTimeMillis() < end) {
				screen.pointerPressed(240 - 150, 200); // the buffer's (200, 150)
				screen.pointerReleased(240 - 150, 200);
				waitFor("tap handled", 1000, () -> !GameScreen.isKeyDown(16));
				Thread.sleep(100);
			}
			assertFalse("a tap jumps", Player.caught);
		}
		SpriteList list = holdWithThreeLives(level);
		Block target = (Block) list.last();
		dropOnto(player(level), target);
		level.fillLevel = 30;
		return target;
	}

	@Test
	public void c2_landingScoresTheBlockAndEmptiesTheBar() throws Exception {
		MenuScene level = waitPlay();
		Block target = jumpOnto(level, false);
		int score = SaveData.score;
		int attempts = getInt(level, "attemptsLeft");
		level.setState(2);
		waitFor("landing", 2000, () -> Player.caught);
		assertEquals(score + target.getPoints(), SaveData.score);
		assertEquals(0, level.fillLevel);
		assertEquals("a landing in another cell uses an attempt", attempts - 1, getInt(level, "attemptsLeft"));
	}

	@Test
	public void c3_landingAfterTheSecondJumpScoresTwice() throws Exception {
		MenuScene level = waitPlay();
		Block target = jumpOnto(level, true);
		int score = SaveData.score;
		level.setState(2);
		waitFor("landing", 2000, () -> Player.caught);
		assertEquals(score + 2 * target.getPoints(), SaveData.score);
	}

	/** Sets the player falling through the blocks just above the bottom edge. */
	private static void fallOff(MenuScene level) throws Exception {
		freeze(level);
		Player p = player(level);
		Player.caught = false;
		p.mode = 8;
		p.setPosY(235);
		level.setState(2);
	}

	@Test
	public void c4_missCostsALifeAndRestartsKeepingTheScore() throws Exception {
		MenuScene level = waitPlay();
		MenuScene.lives = 3;
		SaveData.score = 500;
		fallOff(level);
		waitFor("life lost", 2000, () -> level.getState() == 5);
		assertEquals(2, MenuScene.lives);
		waitFor("restart", 4000, () -> level.getState() == 1);
		assertEquals(500, SaveData.score);
		assertEquals(2, MenuScene.lives);
	}

	@Test
	public void c5_lastLifeEndsTheGameAndANewGameHasThreeLives() throws Exception {
		MenuScene level = waitPlay();
		MenuScene.lives = 1;
		fallOff(level);
		waitFor("game over", 3000, () -> level.getState() == 4);
		waitFor("message", 1000, () -> String.valueOf(get(MenuScene.class, "statusText"))
				.startsWith(LocaleManager.getInstance().getString(35)));
		waitFor("main menu", 4000, () -> state() == 3 && menuState() == 0);
		startLevelOne();
		waitFor("ready", 3000, () -> level() != null && level().getState() == 1);
		assertEquals(3, MenuScene.lives);
	}

	@Test
	public void c6_riderFallsWhenItsBlockLeavesAndIsPlacedAgainAtOnce() throws Exception {
		MenuScene level = waitPlay();
		SpriteList list = holdWithThreeLives(level);
		Block lead = (Block) list.first();
		lead.setPosX(level.scrollX + 401); // past the right edge
		Player p = player(level);
		p.setPosX(lead.getPosX() + lead.offsetX + 5);
		p.attachTo(lead);
		Player.caught = true;
		p.setMode(4);
		// dropBlock then forces a block of the locked colour, the only one being the lead.
		set(level, "matchStreak", Integer.valueOf(25));
		set(level, "lockedColor", Integer.valueOf(lead.priority));
		level.setState(2);
		waitFor("dropped", 1000, () -> !Player.caught);
		assertTrue("placed again on the left", lead.getPosX() < level.scrollX);
		assertEquals(8, p.mode);
		waitFor("life lost", 3000, () -> level.getState() == 5);
		assertEquals(2, MenuScene.lives);
	}
}
