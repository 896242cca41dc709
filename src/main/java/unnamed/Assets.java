/*
 * Keeps loaded images in a 3 by 91 array, indexed first by group and then by id. getImage fills a
 * slot on first request, releaseImage empties one slot, and unloadGroup empties a whole row. The
 * group is chosen by each caller and is not checked against the id, so asking for one id under two
 * groups loads two separate copies. Group must be 0 to 2 and id 0 to 90, or the array access
 * throws.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Image cache by id and group: group 0 the title, 1 the menus, 2 the level. An image is read
 * from the jar as /img/id.png on first use and kept until its group is unloaded.
 */
public final class Assets {

	// group 0, title: 0 splash sheet of six 209x94 cells, 1 background, 2 logo, 3 to 5 the items
	public static final int leftButtonId = 6;
	public static final int rightButtonId = 7;
	// group 1, menus
	public static final int cursorImg = 8;
	public static final int arrowLeftImg = 9;
	public static final int arrowRightImg = 10;
	public static final int buttonLeftBg = 11;
	public static final int buttonRightBg = 12;
	public static final int mainBackground = 13;
	public static final int menuBackground = 14;
	public static final int levelBackground = 15;
	public static final int letterTileImg = 16;
	public static final int spareIcon = 17;
	public static final int leftButtonImg = 18;
	public static final int button1Img = 19;
	public static final int button2Img = 20;
	public static final int button3Img = 21;
	public static final int barEndImg = 22;
	public static final int barFillImg = 23;
	public static final int levelIcon0 = 24;
	public static final int levelIcon1 = 25;
	public static final int levelIcon2 = 26;
	public static final int levelIcon3 = 27;
	public static final int levelIcon4 = 28;
	public static final int levelIcon5 = 29;
	public static final int levelIcon6 = 30;
	public static final int levelIcon7 = 31;
	public static final int levelLock1 = 32;
	public static final int levelLock2 = 33;
	public static final int levelLock3 = 34;
	public static final int levelLock4 = 35;
	public static final int levelLock5 = 36;
	public static final int levelLock6 = 37;
	public static final int levelLock7 = 38;
	public static final int selectionCursorImg = 39;
	public static final int gridTileImg = 40;
	public static final int spriteSheet = 41;
	public static final int COMMON_FONT = 42;
	public static final int spareSheetA = 43;
	public static final int spareSheetB = 44;
	public static final int characterSheet1 = 45;
	public static final int characterSheet2 = 46;
	public static final int characterSheet3 = 47;
	public static final int characterImage1 = 48;
	public static final int characterImage2 = 49;
	public static final int characterImage3 = 50;
	// group 2, the level
	public static final int BEAM_IMAGE_1 = 51;
	public static final int BEAM_IMAGE_2 = 52;
	public static final int TILES_0 = 53;
	public static final int TILES_1 = 54;
	public static final int TILES_2 = 55;
	public static final int TILES_3 = 56;
	public static final int TILES_4 = 57;
	public static final int TILES_5 = 58;
	public static final int TILES_6 = 59;
	public static final int TILES_7 = 60;
	/**
	 * The BACKGROUND suffixes skip 1 and 2 while the ids run on from 61 with no gap, so
	 * BACKGROUND_3 is 62, not BACKGROUND_0 + 3.
	 */
	public static final int BACKGROUND_0 = 61;
	public static final int BACKGROUND_3 = 62;
	public static final int BACKGROUND_4 = 63;
	public static final int BACKGROUND_5 = 64;
	public static final int BACKGROUND_6 = 65;
	public static final int BACKGROUND_7 = 66;
	public static final int LAYER_0_A = 67;
	public static final int LAYER_0_B = 68;
	public static final int LAYER_1_A = 69;
	public static final int LAYER_1_B = 70;
	public static final int INDICATOR_DEFAULT = 71;
	public static final int INDICATOR_ALT = 72;
	public static final int INDICATOR_STORM_1 = 73;
	public static final int INDICATOR_CLEAR_5 = 74;
	public static final int INDICATOR_STORM_5 = 75;
	public static final int INDICATOR_STORM_6 = 76;
	public static final int LIVES_ICON = 77;
	public static final int STAR_SHEET = 78;
	public static final int SUCCESS_SHEET = 79;
	public static final int ENDING_SHEET = 80;
	public static final int PAUSE_ICON = 81;
	public static final int RESULT_TITLE = 82;
	public static final int RESULT_PANEL = 83;
	public static final int ENDING_BACKGROUND = 84;
	public static final int TOP_BAR = 85;
	public static final int BAR_FRAME = 86;
	public static final int BAR_SEGMENT = 87;
	/** Sixteen 50x30 cells, one a block colour. */
	public static final int BLOCK_SHEET = 88;
	public static final int PLAYER_IMAGE = 89;
	/** Three 24x24 cells: the life, the hazard and the refill. */
	public static final int PICKUP_SHEET = 90;

	/**
	 * 91 slots per group because the largest id, PICKUP_SHEET, is 90; an id past 90 needs a wider
	 * array.
	 */
	private static final Image[][] cache = new Image[3][91];

	/**
	 * Loads lazily: a request for id 41 reads "/img/41.png". On an IOException the trace is
	 * printed, the slot stays null and null is returned, so the next call tries the resource
	 * again; callers such as Block.paint skip drawing on null.
	 */
	public static final Image getImage(int id, int group) {
		if (cache[group][id] == null) {
			try {
				cache[group][id] = Image.createImage("/img/" + id + ".png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return cache[group][id];
	}

	/**
	 * Only the cache loses its reference; an object that kept the Image, such as a Block's image
	 * field, still holds it, and the next getImage reads the file again.
	 */
	public static final void releaseImage(int id, int group) {
		cache[group][id] = null;
	}

	/**
	 * Clears every slot of the row, whichever ids were loaded under it. Sprites that copied a
	 * reference keep it until they drop it themselves; Block.reset and Player.reset call getImage
	 * again to reload after an unload.
	 */
	public static final void unloadGroup(int group) {
		for (int i = 0; i < cache[group].length; i++) {
			cache[group][i] = null;
		}
	}
}
