/*
 * Drives the running game through its front end as a player would: the sound prompt, splash,
 * title, main carousel, help, options, about and exit. The game is started once for the whole
 * class, and the methods run in name order, each starting where the one before left the game,
 * usually back at menu state 0. Input goes through press, which sends a key code and waits until
 * its condition holds; private fields are read and written by name through get, getInt and set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ralsano.midlet.GameMIDlet;

/** The front end, in the order a player meets it: one flow, so the methods run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {

	@BeforeClass
	public static void startGame() throws Exception {
		// The screen is 240 wide and 400 high; tapOptionRow turns a buffer y into a screen x as
		// 240 - y.
		start(240, 400);
	}

	private static int mainIndex() {
		return getInt(menu(), "selectedMainIndex");
	}

	/** Moves the main carousel to an entry and chooses it, coming back first if need be. */
	private static void choose(int index, int menuState) throws Exception {
		if (menuState() != 0) {
			press(-7, "back to the main menu", () -> menuState() == 0);
		}
		// The carousel wraps, so stepping right always reaches the index; from is taken before
		// each press so the wait ends as soon as the index moves.
		while (mainIndex() != index) {
			int from = mainIndex();
			press(-4, "carousel step", () -> mainIndex() != from);
		}
		press(-5, "menu state " + menuState, () -> menuState() == menuState);
	}

	@Test
	public void a1_startsOnTheSoundPrompt() throws Exception {
		assertTrue(GameMIDlet.display.getCurrent() instanceof GameScreen);
		assertEquals(0, state());
	}

	@Test
	public void a2_promptSplashTitleMainMenu() throws Exception {
		// Set to true first, so the false read after the right soft key shows the prompt changed
		// it.
		GameScreen.soundOn = true;
		press(-7, "splash", () -> state() == 1);
		assertFalse("right soft key answers no", GameScreen.soundOn);
		// Still on the splash one second in, then the title must come within five more.
		Thread.sleep(1000);
		assertEquals("the splash lasts about 3 s", 1, state());
		waitFor("title", 5000, () -> state() == 2);
		press(-5, "main menu", () -> state() == 3 && menu() != null);
		waitFor("carousel", 2000, () -> menuState() == 0);
		assertEquals(0, mainIndex());
	}

	@Test
	public void a3_carouselWrapsBothWays() throws Exception {
		press(-3, "left", () -> mainIndex() != 0);
		// The carousel holds entries 0 to 4, so one step left from 0 gives 4.
		assertEquals("left from Play wraps to Exit", 4, mainIndex());
		press(-4, "right", () -> mainIndex() != 4);
		assertEquals("right from Exit wraps to Play", 0, mainIndex());
	}

	@Test
	public void a4_helpScrollsAndGoesBack() throws Exception {
		choose(1, 1);
		waitFor("help text", 2000, () -> get(menu(), "popup") != null);
		MessageBox box = (MessageBox) get(menu(), "popup");
		assertEquals(0, box.selected);
		// Key 54, the 6 key, scrolls one line on and key 52, the 4 key, one line back.
		press(54, "scroll on", () -> box.selected != 0);
		assertEquals(1, box.selected);
		press(52, "scroll back", () -> box.selected != 1);
		assertEquals(0, box.selected);
		press(-7, "back", () -> menuState() == 0);
		assertNull(get(menu(), "popup"));
	}

	/** Taps the centre of a row of the options list, as drawList lays it out. */
	private static void tapOptionRow(int row) throws Exception {
		Image cursor = (Image) get(menu(), "cursorIcon");
		int textHeight = TextRenderer.textHeight(3);
		// Rows are stacked by the taller of the cursor image and a font 3 line, plus 15 pixels;
		// the tap aims at the middle of the text line.
		int top = Layout.menuBox.y + row * (Math.max(cursor.getHeight(), textHeight) + 15);
		int sx = 240 - (top + textHeight / 2);
		int sy = 200;
		set(menu(), "hitWidth", Integer.valueOf(0));
		screen.pointerPressed(sx, sy);
		waitFor("hit box", 2000, () -> getInt(menu(), "hitWidth") != 0);
		screen.pointerReleased(sx, sy);
	}

	@Test
	public void a5_optionsRowsToggleOnTap() throws Exception {
		choose(2, 3);
		boolean sound = GameScreen.soundOn;
		boolean vibration = GameScreen.vibrationOn;
		tapOptionRow(0);
		// Each tap toggles only its own row, so the other setting must stay as it was.
		waitFor("sound toggled", 2000, () -> GameScreen.soundOn != sound);
		assertEquals(vibration, GameScreen.vibrationOn);
		tapOptionRow(1);
		waitFor("vibration toggled", 2000, () -> GameScreen.vibrationOn != vibration);
		assertEquals(!sound, GameScreen.soundOn);
		press(-7, "back", () -> menuState() == 0);
	}

	@Test
	public void a6_aboutShowsTheVersion() throws Exception {
		choose(3, 4);
		waitFor("about text", 2000, () -> get(menu(), "popup") != null);
		String[] lines = (String[]) get(get(menu(), "popup"), "lines");
		String text = String.join("\n", lines);
		assertTrue(text, text.contains("v" + GameMIDlet.midlet.getAppProperty("MIDlet-Version")));
		press(-7, "back", () -> menuState() == 0);
	}

	private static int savedRecords() throws Exception {
		// Opened with create set, so a store that was never written counts 0 records rather than
		// failing.
		RecordStore store = RecordStore.openRecordStore("profile_state", true);
		try {
			return store.getNumRecords();
		} finally {
			store.closeRecordStore();
		}
	}

	@Test
	public void a7_exitAsksThenSaves() throws Exception {
		choose(4, 6);
		// Answering no returns to the carousel without writing; a second visit and a yes leads to
		// the exit screen, state 12, and one saved record.
		press(-7, "no", () -> menuState() == 0);
		assertEquals("nothing saved yet", 0, savedRecords());
		choose(4, 6);
		press(-5, "exit screen", () -> menuState() == 12);
		assertEquals(1, savedRecords());
	}
}
