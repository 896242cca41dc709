package unnamed;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;

import com.ralsano.midlet.GameMIDlet;

/** Starts the MIDlet in MicroEmulator and drives it through its canvas. */
final class Game {

	static GameScreen screen;

	private Game() {
	}

	static GameScreen start(int w, int h) throws Exception {
		org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
				"--resizableDevice", "" + w, "" + h, "com.ralsano.midlet.GameMIDlet"});
		waitFor("canvas shown", 15000, () -> {
			Displayable d = GameMIDlet.display == null ? null : GameMIDlet.display.getCurrent();
			return d instanceof GameScreen;
		});
		return screen = (GameScreen) GameMIDlet.display.getCurrent();
	}

	static void waitFor(String what, long ms, Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!Boolean.TRUE.equals(cond.call())) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	/** Presses a key until cond holds (a press can fall between the loop's read and its clear). */
	static void press(int code, String what, Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 4000;
		while (true) {
			screen.keyPressed(code);
			screen.keyReleased(code);
			long next = System.currentTimeMillis() + 1000;
			while (System.currentTimeMillis() < next) {
				if (Boolean.TRUE.equals(cond.call())) {
					return;
				}
				Thread.sleep(10);
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
		}
	}

	/** Presses a key once and waits a few frames. */
	static void tap(int code) throws Exception {
		screen.keyPressed(code);
		screen.keyReleased(code);
		Thread.sleep(300);
	}

	static Object get(Object o, String name) {
		try {
			return field(o, name).get(o instanceof Class ? null : o);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	static int getInt(Object o, String name) {
		return ((Integer) get(o, name)).intValue();
	}

	static void set(Object o, String name, Object value) {
		try {
			field(o, name).set(o instanceof Class ? null : o, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(Object o, String name) {
		for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new IllegalArgumentException(name);
	}

	static int state() {
		return getInt(screen, "state");
	}

	static MenuScreen menu() {
		return (MenuScreen) get(screen, "menuScreen");
	}

	static int menuState() {
		return getInt(menu(), "state");
	}

	static MenuScene level() {
		return (MenuScene) get(screen, "menuScene");
	}

	/** From the sound prompt to the main menu; soft key -6 answers yes, -7 no. */
	static void toMainMenu(int answer) throws Exception {
		press(answer, "splash", () -> state() == 1);
		waitFor("title", 6000, () -> state() == 2);
		press(-5, "main menu", () -> state() == 3 && menu() != null && menuState() == 0);
	}

	/** From the main menu on Play: level select, the open level 1, its intro, then the level. */
	static void startLevelOne() throws Exception {
		press(-5, "level select", () -> menuState() == 13);
		press(-5, "intro", () -> menuState() == 14);
		press(-5, "level", () -> state() == 4);
	}

	/** Waits for play with the player still in the game. */
	static MenuScene waitPlay() throws Exception {
		waitFor("play", 8000, () -> state() == 4 && level() != null && level().getState() == 2 && !Player.missed);
		return level();
	}

	/** Holds the level still (state 3 runs no world update) while a test sets it up. */
	static void freeze(MenuScene level) throws Exception {
		do {
			level.setState(3);
			Thread.sleep(150);
		} while (level.getState() != 3);
	}

	static Player player(MenuScene level) {
		return (Player) get(level, "player");
	}

	static SpriteList blocks(MenuScene level) {
		return (SpriteList) get(level, "spriteList");
	}

	static int inUse(SpriteList list) {
		int n = 0;
		for (Sprite s = list.first(); s != null; s = s.getPrev()) {
			n++;
		}
		return n;
	}

	static int free(SpriteList list) {
		int n = 0;
		for (Sprite s = list.head(); s != null; s = s.getPrev()) {
			n++;
		}
		return n;
	}

	/** Sets the player falling with its feet just below the block's surface. */
	static void dropOnto(Player p, Block b) {
		Player.caught = false;
		p.mode = 7;
		set(p, "velY", Integer.valueOf(0));
		p.setPosX(b.getPosX() + b.offsetX + 5);
		p.setPosY(b.getPosY() + b.offsetY - p.getHeight() + 1);
	}

	/** Ends the level on its last jump with a score past the level's first threshold. */
	static void endOnLastJump(MenuScene level) throws Exception {
		press(-5, "jump", () -> !Player.caught);
		freeze(level);
		set(level, "attemptsLeft", Integer.valueOf(1));
		SaveData.score = Layout.levelScores[SaveData.reserved] * (Layout.oneStarPercent[SaveData.reserved] + 3) / 100;
		dropOnto(player(level), (Block) blocks(level).last());
		level.setState(2);
		waitFor("result", 3000, () -> level.getState() == 7);
	}
}
