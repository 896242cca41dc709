/*
 * Runs the front-end menus as a state machine: the field state picks what update, handleInput and
 * render do, and setState sets each state's items, list mode, area, button icons and header text.
 * show() must run first, since initMenus builds the arrays and images that setState(0) and
 * drawList read. Keys are polled as GameScreen bits and cleared after each poll. Pointer callbacks
 * either inject key codes through game.keyPressed or store a touch point that drawList tests while
 * painting. Several popup scenes are painted once, copied into game.spareImage and replayed from
 * there until their sceneCached flag is cleared.
 */
package unnamed;

import com.ralsano.midlet.GameMIDlet;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class MenuScreen implements CommandListener {

    /**
     * Owning screen; supplies the spareImage cache, canvasGraphics, backBuffer and soundPlayer,
     * and receives the key codes that pointer handling injects.
     */
    private GameScreen game;
    /**
     * Five carousel entries for state 0; the selected entry's position in this array decides the
     * action taken on confirm in handleInput.
     */
    private String[] menuItems = null;
    /**
     * Two toggle labels shown in state 3; slot 0 holds the sound label and slot 1 the vibration
     * label, rewritten whenever either setting flips.
     */
    private String[] modeItems = null;
    /**
     * Four entries shown in state 7; slots 1 and 2 mirror soundLabel and vibrateLabel, so they are
     * refreshed in setState(7) and on each toggle.
     */
    private String[] extraItems = null;
    private String[] levelItems = null;
    /**
     * Slot titles taken from SaveData.slotTitles, reloaded by setState(15) after SaveData.loadAll
     * so they match the stored slots.
     */
    private String[] rankItems = null;
    private Image background = null;
    private Image levelBackground = null;
    /**
     * Marker drawn beside the selected row; its height also sets row spacing in drawList and
     * computeVisibleRange, so setState loads it before computing the visible range.
     */
    private Image cursorIcon = null;
    /**
     * The width of letterTile sets the width of each of the six name-entry slots in state 10.
     */
    private Image letterTile,
            arrowLeftIcon,
            arrowRightIcon;
    /**
     * Title animation; its current animation number also decides in drawList whether the carousel
     * arrows are painted.
     */
    private AnimatedSprite cursorSprite;
    private Image leftButtonIcon;
    private Image button1Icon;
    private Image button2Icon;
    private Image button3Icon;
    /**
     * One icon per level, eight in all; drawList reads their sizes to place progress bars and
     * touch areas, so each entry must be loaded before mode 1002 paints.
     */
    private Image levelIcons[];
    /**
     * Lock icons for the eight levels; entry 0 is always null, so drawList never paints a lock
     * over the first level.
     */
    private Image levelLockIcons[];
    /**
     * Static, so every instance shares the current sound and vibration labels; the constructor,
     * initMenus and the toggles all overwrite them.
     */
    private static String soundLabel;
    private static String vibrateLabel;
    /**
     * Header text drawn centred at y 10 in most list and popup states; empty means nothing is
     * visible.
     */
    private String message = "";
    private String levelText;
    /**
     * Picks which icon drawLeftButton paints; values other than 0, 1, 2 and 4 paint nothing.
     */
    private int leftButtonState;
    /**
     * Picks which icon drawRightButton paints; -1 hides the right button.
     */
    private int rightButtonState;
    /**
     * Shared MessageBox for the popup states; update and render dereference it without a check in
     * states 6, 8, 9, 11, 12, 17 and 18, so those states need it set first.
     */
    private MessageBox popup;
    private LocaleManager strings;
    /**
     * Stays -1 until show() runs; no branch of update, handleInput or render matches -1, so
     * nothing is drawn beyond the black fill.
     */
    private int state = -1;
    /**
     * Gap in pixels added below each list row in both drawList and computeVisibleRange; the two
     * must agree or rows will not match the computed window.
     */
    private int itemSpacing = 15;
    /**
     * Shared cursor for the list states; the per-screen fields below keep each screen's choice so
     * setState can restore it.
     */
    private int selectedIndex = 0;
    private int selectedMainIndex = 0;
    private int selectedLevelIndex = 0;
    private int selectedRankIndex = 0;
    /**
     * Upper bound for wraparound in the list states; setState sets it per state, and state 15
     * deliberately fixes it at 1.
     */
    private int itemCount;
    /**
     * First row of the scroll window; computeVisibleRange and updateScrollWindow both write it,
     * and it bounds how far the window may advance.
     */
    private int firstVisibleIndex;
    /**
     * Drawing mode for drawList: 1000 is a vertical list, 1001 draws nothing, 1002 the level icons
     * with progress bars, 1003 the single-entry carousel.
     */
    private int listMode = 1000;
    /**
     * Running y while drawList lays out rows; reset to area.y at the start of each call.
     */
    private int listY;
    /**
     * Index of the last row that fits in the list area, measured from the top; drawList paints
     * lastVisibleIndex + 1 rows starting at scrollOffset.
     */
    private int lastVisibleIndex;
    /**
     * Index of the first row drawList paints; reset to 0 by computeVisibleRange on every state
     * change that calls it.
     */
    private int scrollOffset = 0;
    private Rect listArea;
    /**
     * Hit rectangle left by drawList when a touch lands on an item: onPointerReleased compares x
     * against hitY to hitY + hitHeight and y against hitX to hitX + hitWidth.
     */
    private int hitY;
    private int hitX;
    private int hitHeight;
    private int hitWidth;
    private Image barEndIcon;
    private Image barFillIcon;
    private Image popupBackground;
    /**
     * Time of the last accepted sound toggle; toggles within 200 ms of it are ignored.
     */
    private long lastClickTime;
    private long clickElapsed;
    /**
     * Horizontal offset that centres the current row's text within the list area.
     */
    private int textOffsetX;
    /**
     * Text ids of the eight level descriptions, indexed by SaveData.reserved when setState(14)
     * builds its popup.
     */
    private int[] levelStringIds = {61, 71, 72, 73, 74, 75, 76, 77};
    /**
     * Valid flags for the cached frames of states 1, 4, 14 and 12; painting one scene clears the
     * flags of the others because they all share game.spareImage.
     */
    private boolean sceneCached1 = false;
    private boolean sceneCached4 = false;
    private boolean sceneCached14 = false;
    private boolean sceneCached12 = false;
    /**
     * Width of one progress-bar segment, refreshed from barEndIcon for each level drawn.
     */
    private int barEndWidth;
    /**
     * Only present from setState(16) until confirm in state 16, which releases the sheets and
     * nulls the array; update and render for state 16 index it directly.
     */
    private AnimatedSprite[] characterSprites;
    private Image[] characterImages;
    /**
     * Wrapped neighbours of the carousel entry, computed while painting mode 1003.
     */
    private int prevIndex = 0;
    private int nextIndex = 0;
    /**
     * Name being entered in state 10; it starts as six underscore placeholders, and commandAction
     * may replace it with text of another length.
     */
    private StringBuffer nameBuffer;
    /**
     * Letter slot under the cursor in state 10, kept between 0 and 5.
     */
    private int cursorPos;
    private MessageBox titleDialog;
    private MessageBox promptDialog;
    /**
     * Screen position of the letter strip, computed in render for state 10 and read back by
     * onPointerReleased for the same state.
     */
    private int letterStartX;
    private int letterY;
    /**
     * Native text entry opened by a tap on the letter strip; commandAction drops it once the user
     * leaves it.
     */
    private TextBox nameBox;
    private Command exitCommand;
    private Command submitCommand;
    /**
     * Set once a drag or carousel-label touch has produced a step, so one press yields at most one
     * step; onPointerReleased clears it. While set, drawList records touched rows only in
     * selectedIndex.
     */
    private boolean selectionLocked;
    /**
     * Key code replayed on pointer release: -5 after an item hit in drawList, or KEY_NUM4 and
     * KEY_NUM6 after a scrolling drag.
     */
    private int pendingKey;
    /**
     * Previous pointer position for drag direction; onPointerPressed seeds it and the drag
     * handlers update it.
     */
    private int lastTouchX = -1;
    private int lastTouchY = -1;
    /**
     * Touch point that the next drawList call tests against rows and icons; reset to -1 on
     * release.
     */
    private int touchX;
    private int touchY;
    /**
     * Row or character touched last, so a second tap on the same one confirms it in
     * onPointerReleased.
     */
    private int lastRankIndex = 0;
    private int lastCharacterIndex = 0;

    /**
     * Allocates the 400 x 240 cache image on the owner and takes its Graphics, which the scene
     * caches draw into; the labels are loaded so they exist before initMenus runs.
     */
    public MenuScreen(GameScreen game) {
        new StringBuffer("_ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        game.spareImage = Image.createImage(400, 240);
        game.canvasGraphics = game.spareImage.getGraphics();
        this.game = game;
        this.strings = LocaleManager.getInstance();
        soundLabel = this.strings.getString(40);
        vibrateLabel = this.strings.getString(41);
    }

    /**
     * initMenus must come first because setState(0) reads menuItems.length and computeVisibleRange
     * walks menuItems.
     */
    public final void show() {
        initMenus();
        setState(0);
    }

    /**
     * Rebuilds every item array, loads save data and images and starts the title animation; state
     * 18 calls it again before returning to level select.
     */
    private void initMenus() {
        menuItems = new String[5];
        menuItems[0] = strings.getString(9);
        menuItems[1] = strings.getString(10);
        menuItems[2] = strings.getString(12);
        menuItems[3] = strings.getString(14);
        menuItems[4] = strings.getString(15);
        modeItems = new String[3];
        // The sound label follows GameScreen.soundOn. Each rebuild forces GameScreen.vibrationOn to
        // true and its label to 42.
        if (GameScreen.soundOn) {
            soundLabel = strings.getString(40);
        } else {
            soundLabel = strings.getString(41);
        }
        GameScreen.vibrationOn = true;
        vibrateLabel = strings.getString(42);
        modeItems[0] = soundLabel;
        modeItems[1] = vibrateLabel;
        extraItems = new String[4];
        extraItems[0] = strings.getString(19);
        extraItems[1] = soundLabel;
        extraItems[2] = vibrateLabel;
        extraItems[3] = strings.getString(20);
        levelItems = new String[8];
        // Each label is text 63 followed by the one-based level number, so index 0 gives that text
        // plus "1" and index 7 that text plus "8".
        for (int i = 0; i < levelItems.length; i++) {
            levelItems[i] = new StringBuffer().append(strings.getString(63)).append(i + 1).toString();
        }
        // Save data is loaded before slotTitles is read so the slot list reflects what is stored.
        SaveData.loadAll();
        rankItems = SaveData.slotTitles;
        listArea = Layout.titleBox;
        Image cursorSheet = Assets.getImage(Assets.spriteSheet, 1);
        // The cursor sheet holds two frames side by side; a sheet 120 px wide gives two 60 px
        // frames.
        int frameW = cursorSheet.getWidth() / 2;
        int frameH = cursorSheet.getHeight();
        SpriteFrames frames = new SpriteFrames(1);
        frames.setFrames(cursorSheet, new int[]{100, 100}, new int[]{frameW, frameW}, new int[]{frameH, frameH}, new int[]{1});
        frames.setFrames(cursorSheet, new int[]{100, 100}, new int[]{frameW, frameW}, new int[]{frameH, frameH}, new int[]{1, 0, 1});
        cursorSprite = new AnimatedSprite(frames, 0, 0);
        // Animation 0 loops; handleInput switches to animation 1 when the carousel steps, and
        // update switches back.
        cursorSprite.setAnim(0, true);
        // Both arrays must exist before loadImages fills them by index.
        levelIcons = new Image[8];
        levelLockIcons = new Image[8];
        // Frees memory before the image loads below.
        System.gc();
        loadImages();
    }

    /**
     * Loads the menu images through Assets; levelIcons and levelLockIcons must already be
     * allocated, which initMenus does before calling this.
     */
    public final void loadImages() {
        cursorIcon = Assets.getImage(Assets.cursorImg, 1);
        arrowLeftIcon = Assets.getImage(Assets.arrowLeftImg, 1);
        arrowRightIcon = Assets.getImage(Assets.arrowRightImg, 1);
        Assets.getImage(Assets.buttonLeftBg, 1);
        Assets.getImage(Assets.buttonRightBg, 1);
        Assets.getImage(Assets.mainBackground, 1);
        background = Assets.getImage(Assets.menuBackground, 1);
        levelBackground = Assets.getImage(Assets.levelBackground, 1);
        letterTile = Assets.getImage(Assets.letterTileImg, 1);
        Assets.getImage(Assets.spareIcon, 1);
        leftButtonIcon = Assets.getImage(Assets.leftButtonImg, 1);
        button1Icon = Assets.getImage(Assets.button1Img, 1);
        button2Icon = Assets.getImage(Assets.button2Img, 1);
        button3Icon = Assets.getImage(Assets.button3Img, 1);
        barEndIcon = Assets.getImage(Assets.barEndImg, 1);
        barFillIcon = Assets.getImage(Assets.barFillImg, 1);
        levelIcons[0] = Assets.getImage(Assets.levelIcon0, 1);
        levelIcons[1] = Assets.getImage(Assets.levelIcon1, 1);
        levelIcons[2] = Assets.getImage(Assets.levelIcon2, 1);
        levelIcons[3] = Assets.getImage(Assets.levelIcon3, 1);
        levelIcons[4] = Assets.getImage(Assets.levelIcon4, 1);
        levelIcons[5] = Assets.getImage(Assets.levelIcon5, 1);
        levelIcons[6] = Assets.getImage(Assets.levelIcon6, 1);
        levelIcons[7] = Assets.getImage(Assets.levelIcon7, 1);
        // The first level never shows a lock, so it has no lock image.
        levelLockIcons[0] = null;
        levelLockIcons[1] = Assets.getImage(Assets.levelLock1, 1);
        levelLockIcons[2] = Assets.getImage(Assets.levelLock2, 1);
        levelLockIcons[3] = Assets.getImage(Assets.levelLock3, 1);
        levelLockIcons[4] = Assets.getImage(Assets.levelLock4, 1);
        levelLockIcons[5] = Assets.getImage(Assets.levelLock5, 1);
        levelLockIcons[6] = Assets.getImage(Assets.levelLock6, 1);
        levelLockIcons[7] = Assets.getImage(Assets.levelLock7, 1);
        Assets.getImage(Assets.selectionCursorImg, 1);
    }

    // Popups always advance by a fixed 20 ms step.
    public final void update(long deltaMs) {
        // Only states 0, 4, 12, 14, 16 and 18 animate anything; the rest return at once.
        switch (state) {
            case 0: {
                cursorSprite.advance();
                // Whenever remaining() reports a positive value the title sprite is put back on
                // looping animation 0, so the animation 1 chosen by a carousel step does not
                // persist.
                if (this.cursorSprite.remaining() > 0) {
                    this.cursorSprite.setAnim(0, true);
                }
                return;
            }
            case 1:
                return;
            case 3:
                return;
            case 4: {
                if (popup != null) {
                    this.popup.update(20L);
                }
                return;
            }
            case 6:
                return;
            case 7:
                return;
            case 8:
                return;
            case 9:
                return;
            case 10:
                return;
            case 11:
                return;
            case 12: {
                // No null check here, since state 12 is entered only after state 6 builds its
                // popup.
                this.popup.update(20L);
                return;
            }
            case 13:
                return;
            case 14: {
                if (popup != null) {
                    this.popup.update(20L);
                }
                return;
            }
            case 15:
                return;
            case 16: {
                // Only the highlighted character animates; the other two sprites stay on their
                // current frame.
                this.characterSprites[this.selectedIndex].advance();
                return;
            }
            case 17:
                return;
            case 18: {
                this.popup.update(20L);
                return;
            }
        }
        return;
    }

    /**
     * Polls the GameScreen key bits for the current state and acts on them; every branch except
     * states 12 and 14 clears the keys before returning so a press is handled once.
     */
    public final void handleInput() {
        switch (state) {
            case 0: {
                // The carousel only reacts in mode 1003, which setState(0) sets.
                if (listMode == 1003) {
                    // Key bit 8 steps back and wraps: from entry 0 it goes to itemCount - 1, which
                    // is 4 for the five entries.
                    if (GameScreen.isKeyDown(8)) {
                        cursorSprite.setAnim(1, true);
                        if (this.selectedMainIndex > 0) {
                            --this.selectedMainIndex;
                            updateScrollWindow();
                        } else {
                            this.selectedMainIndex = this.itemCount - 1;
                            updateScrollWindow();
                        }
                    } else if (GameScreen.isKeyDown(4)) {
                        cursorSprite.setAnim(1, true);
                        if (this.selectedMainIndex < this.itemCount - 1) {
                            ++this.selectedMainIndex;
                            updateScrollWindow();
                        } else {
                            this.selectedMainIndex = 0;
                            updateScrollWindow();
                        }
                    } else if (GameScreen.isKeyDown(16) || GameScreen.isKeyDown(131072)) {
                        // Either key bit 16 or 131072 confirms the current carousel entry.
                        switch (this.selectedMainIndex) {
                            case 0: {
                                // Entry 0 writes slot 0 with the name "abc" and its current level,
                                // then enters level select only when isSlotUsed reports 1; any
                                // exception is printed and the state stays 0.
                                MenuScene.nextScene = 3;
                                try {
                                    SaveData.currentSlot = 0;
                                    SaveData.saveSlot(0, 1, "abc", SaveData.slotLevels[SaveData.currentSlot], 0);
                                    int slotState = SaveData.isSlotUsed(SaveData.currentSlot);
                                    if (slotState == 1) {
                                        setState(13);
                                        this.cursorIcon = Assets.getImage(Assets.selectionCursorImg, 1);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                break;
                            }
                            case 1: {
                                // Entry 1 opens a scrolling text popup in Layout.listBox and moves
                                // to state 1, where it can be scrolled by keys or drags.
                                this.popup = new MessageBox(this.strings.getString(31), (byte) 2, Layout.listBox.x, Layout.listBox.y, Layout.listBox.width, Layout.listBox.height);
                                this.listArea = Layout.listBox;
                                setState(1);
                                this.message = this.strings.getString(10);
                                this.rightButtonState = 2;
                                this.leftButtonState = -1;
                                break;
                            }
                            case 2: {
                                setState(3);
                                break;
                            }
                            case 3: {
                                // Entry 3 builds the about text from text 0, " |v", the
                                // MIDlet-Version attribute and text 32; an absent attribute makes
                                // getAppProperty return null, which StringBuffer appends as
                                // "null".
                                setState(4);
                                this.listArea = Layout.listBox;
                                String aboutMessage = new StringBuffer().append("").append(this.strings.getString(0)).toString();
                                String version = GameMIDlet.midlet.getAppProperty("MIDlet-Version");
                                String text = new StringBuffer().append(aboutMessage).append(" |").append("v").append(version).append(this.strings.getString(32)).toString();
                                this.popup = new MessageBox(text, (byte) 2, this.listArea.x, this.listArea.y, this.listArea.width, this.listArea.height);
                                this.popup.selected = 0;
                                this.message = this.strings.getString(14);
                                this.leftButtonState = -1;
                                this.rightButtonState = 2;
                                break;
                            }
                            case 4: {
                                // Entry 4 opens a confirmation popup centred on the 400 x 240
                                // screen; a popup 300 px wide lands at x 50.
                                setState(6);
                                this.popup = new MessageBox(this.strings.getString(38), (byte) 3, 400);
                                this.popup.setPosition((400 - this.popup.width) / 2, (240 - this.popup.height) / 2);
                                this.leftButtonState = 0;
                                this.rightButtonState = 1;
                                break;
                            }
                        }
                    }
                }
                GameScreen.clearKeys();
                GameScreen.clearKeys();
                return;
            }
            case 1: {
                // Lets the popup handle its own scrolling input before the back check.
                if (this.popup != null) {
                    this.popup.tickInput();
                }
                // Keys 4 and 6 scroll the text as a drag does, so the cached frame is stale too.
                if (GameScreen.isKeyDown(512) || GameScreen.isKeyDown(2048)) {
                    this.sceneCached1 = false;
                }
                // Key bit 262144 returns to the carousel and drops the popup; its bit is cleared
                // on its own before the general clear.
                if (GameScreen.isKeyDown(262144)) {
                    setState(0);
                    this.popup = null;
                    GameScreen.clearKeyBits(262144);
                }
                GameScreen.clearKeys();
                return;
            }
            case 2: {
                GameScreen.clearKeys();
                return;
            }
            case 3: {
                // Key bit 262144 returns to the carousel; otherwise bits 1 and 2 move through the
                // two toggles with wraparound.
                if (GameScreen.isKeyDown(262144)) {
                    setState(0);
                } else if (this.listMode == 1000) {
                    if (GameScreen.isKeyDown(1)) {
                        if (this.selectedIndex > 0) {
                            --this.selectedIndex;
                            updateScrollWindow();
                        } else {
                            this.selectedIndex = this.itemCount - 1;
                            updateScrollWindow();
                        }
                    } else if (GameScreen.isKeyDown(2)) {
                        if (this.selectedIndex < this.itemCount - 1) {
                            ++this.selectedIndex;
                            updateScrollWindow();
                        } else {
                            this.selectedIndex = 0;
                            updateScrollWindow();
                        }
                    } else if (GameScreen.isKeyDown(16) || GameScreen.isKeyDown(131072)) {
                        switch (this.selectedIndex) {
                            case 0: {
                                // Toggles closer than 200 ms apart are ignored: a toggle at 1000
                                // ms followed by a confirm at 1150 ms gives 150 and is dropped.
                                this.clickElapsed = System.currentTimeMillis() - this.lastClickTime;
                                if (this.clickElapsed > 200L) {
                                    if (GameScreen.soundOn) {
                                        GameScreen.soundOn = false;
                                        soundLabel = this.strings.getString(41);
                                        this.modeItems[0] = soundLabel;
                                        this.lastClickTime = System.currentTimeMillis();
                                    } else {
                                        // Turning sound on plays sound 1 at once, through both
                                        // play overloads, as audible confirmation.
                                        GameScreen.soundOn = true;
                                        soundLabel = this.strings.getString(40);
                                        this.modeItems[0] = soundLabel;
                                        this.game.soundPlayer.play((byte) 1);
                                        this.game.soundPlayer.play((byte) 1, 1);
                                        this.lastClickTime = System.currentTimeMillis();
                                    }
                                }
                                break;
                            }
                            case 1: {
                                // GameScreen.vibrationOn holds this list entry's setting. Setting it
                                // to true vibrates once for 700, and the label follows the flag
                                // (42 for true, 43 for false).
                                if (GameScreen.vibrationOn) {
                                    GameScreen.vibrationOn = false;
                                    vibrateLabel = this.strings.getString(43);
                                    this.modeItems[1] = vibrateLabel;
                                } else {
                                    GameScreen.vibrationOn = true;
                                    vibrateLabel = this.strings.getString(42);
                                    this.modeItems[1] = vibrateLabel;
                                    GameUtil.vibrate(700);
                                }
                                break;
                            }
                        }
                    }
                }
                GameScreen.clearKeys();
                GameScreen.clearKeys();
                return;
            }
            case 4: {
                // Same popup handling as state 1, but no cached frame is invalidated here.
                if (this.popup != null) {
                    this.popup.tickInput();
                }
                if (GameScreen.isKeyDown(262144)) {
                    setState(0);
                    this.popup = null;
                }
                GameScreen.clearKeys();
                return;
            }
            case 6: {
                // Confirm builds the closing text from text 51, "|v", the version and text 52,
                // saves all data and moves to state 12 with a popup whose finished flag is already
                // set, so the first state-12 paint draws it.
                if (GameScreen.isKeyDown(131072) || GameScreen.isKeyDown(16)) {
                    this.popupBackground = Assets.getImage(Assets.mainBackground, 1);
                    String aboutMessage = this.strings.getString(51);
                    String text = new StringBuffer().append(aboutMessage).append("|v").toString();
                    String version = GameMIDlet.midlet.getAppProperty("MIDlet-Version");
                    String text2 = new StringBuffer().append(text).append(version).toString();
                    String finalText = new StringBuffer().append(text2).append(this.strings.getString(52)).toString();
                    this.popup = new MessageBox(finalText, (byte) 1, 0, 20, 400, 200);
                    this.sceneCached12 = false;
                    this.popup.finished = true;
                    this.popup.x = Layout.bottomMargin;
                    this.popup.y = 1;
                    // Starts the popup one full height above its position.
                    this.popup.slideY = -this.popup.height;
                    this.popup.looping = false;
                    this.leftButtonState = 0;
                    this.rightButtonState = -1;
                    SaveData.saveAll();
                    setState(12);
                }
                // Checked after confirm, so if both bits are down in the same poll the state ends
                // at 0, though the data has already been saved.
                if (GameScreen.isKeyDown(262144)) {
                    setState(0);
                }
                GameScreen.clearKeys();
                return;
            }
            case 7: {
                // Nothing happens while key bit 262144 is down; bits 1 and 2 move through the four
                // entries with wraparound.
                if (!GameScreen.isKeyDown(262144) && this.listMode == 1000) {
                    if (GameScreen.isKeyDown(1)) {
                        if (this.selectedIndex > 0) {
                            --this.selectedIndex;
                            updateScrollWindow();
                        } else {
                            this.selectedIndex = this.itemCount - 1;
                            updateScrollWindow();
                        }
                    } else if (GameScreen.isKeyDown(2)) {
                        if (this.selectedIndex < this.itemCount - 1) {
                            ++this.selectedIndex;
                            updateScrollWindow();
                        } else {
                            this.selectedIndex = 0;
                            updateScrollWindow();
                        }
                    } else if (GameScreen.isKeyDown(16) || GameScreen.isKeyDown(131072)) {
                        switch (this.selectedIndex) {
                            case 0: {
                                // Entry 0 releases this screen and hands control back to the
                                // running menu scene.
                                this.game.releaseMenuScreen();
                                this.game.resumeMenuScene();
                                break;
                            }
                            case 1: {
                                this.clickElapsed = System.currentTimeMillis() - this.lastClickTime;
                                if (this.clickElapsed > 200L) {
                                    if (GameScreen.soundOn) {
                                        GameScreen.soundOn = false;
                                        soundLabel = this.strings.getString(41);
                                        this.extraItems[1] = soundLabel;
                                        this.lastClickTime = System.currentTimeMillis();
                                    } else {
                                        GameScreen.soundOn = true;
                                        soundLabel = this.strings.getString(40);
                                        this.extraItems[1] = soundLabel;
                                        this.game.soundPlayer.play((byte) 1);
                                        this.game.soundPlayer.play((byte) 1, 1);
                                        this.lastClickTime = System.currentTimeMillis();
                                    }
                                }
                                break;
                            }
                            case 2: {
                                if (GameScreen.vibrationOn) {
                                    GameScreen.vibrationOn = false;
                                    vibrateLabel = this.strings.getString(43);
                                    this.extraItems[2] = vibrateLabel;
                                } else {
                                    GameScreen.vibrationOn = true;
                                    vibrateLabel = this.strings.getString(42);
                                    this.extraItems[2] = vibrateLabel;
                                    GameUtil.vibrate(700);
                                }
                                break;
                            }
                            case 3: {
                                // Entry 3 asks for confirmation in a centred popup and moves to
                                // state 9.
                                this.popup = new MessageBox(this.strings.getString(49), (byte) 3, 400);
                                this.popup.setPosition((400 - this.popup.width) / 2, (240 - this.popup.height) / 2);
                                this.leftButtonState = 0;
                                this.rightButtonState = 1;
                                setState(9);
                                break;
                            }
                        }
                    }
                }
                GameScreen.clearKeys();
                // Every poll in this state invalidates all four cached frames, so the next cached
                // scene is repainted.
                this.sceneCached1 = false;
                this.sceneCached4 = false;
                this.sceneCached14 = false;
                this.sceneCached12 = false;
                GameScreen.clearKeys();
                return;
            }
            case 8: {
                // Key bit 262144 goes back to the settings list and restores its button icons.
                if (GameScreen.isKeyDown(262144)) {
                    setState(3);
                    this.leftButtonState = 0;
                    this.rightButtonState = 2;
                }
                GameScreen.clearKeys();
                return;
            }
            case 9: {
                // Confirm restores the toggle labels, resets to the carousel and asks the owner to
                // release the menu scene and show this screen again.
                if (GameScreen.isKeyDown(131072) || GameScreen.isKeyDown(16)) {
                    this.modeItems[0] = soundLabel;
                    this.modeItems[1] = vibrateLabel;
                    setState(0);
                    this.game.releaseMenuScene();
                    this.game.showMenuScreen();
                }
                // Back returns to the in-game options list.
                if (GameScreen.isKeyDown(262144)) {
                    setState(7);
                }
                GameScreen.clearKeys();
                return;
            }
            case 10: {
                handleNameInput();
                GameScreen.clearKeys();
                return;
            }
            case 11: {
                GameScreen.clearKeys();
                return;
            }
            // Keys are not cleared here; confirm closes the MIDlet.
            case 12: {
                if (this.popup != null) {
                    this.popup.tickInput();
                }
                if (GameScreen.isKeyDown(131072) || GameScreen.isKeyDown(16)) {
                    GameMIDlet.midlet.close();
                }
                return;
            }
            case 13: {
                // Level select: bits 1 or 8 step back, bits 2 or 4 step forward, both wrapping,
                // and selectedLevelIndex follows so the highlighted tile number updates.
                if (GameScreen.isKeyDown(262144)) {
                    setState(0);
                } else if (GameScreen.isKeyDown(1) || GameScreen.isKeyDown(8)) {
                    if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                        updateScrollWindow();
                    } else {
                        this.selectedIndex = this.itemCount - 1;
                        updateScrollWindow();
                    }
                    this.selectedLevelIndex = this.selectedIndex;
                } else if (GameScreen.isKeyDown(2) || GameScreen.isKeyDown(4)) {
                    if (this.selectedIndex < this.itemCount - 1) {
                        ++this.selectedIndex;
                        updateScrollWindow();
                    } else {
                        this.selectedIndex = 0;
                        updateScrollWindow();
                    }
                    this.selectedLevelIndex = this.selectedIndex;
                } else if ((GameScreen.isKeyDown(16) || GameScreen.isKeyDown(131072)) && this.selectedIndex < SaveData.slotLevels[SaveData.currentSlot]) {
                    // The chosen level is kept in SaveData.reserved, which setState(14) uses to
                    // pick the level description.
                    SaveData.reserved = this.selectedIndex;
                    this.sceneCached14 = false;
                    setState(14);
                }
                GameScreen.clearKeys();
                return;
            }
            case 14: {
                // Keys are cleared only on confirm in this state.
                if (this.popup != null) {
                    this.popup.tickInput();
                }
                // Confirm drops the popup, releases this screen and enters the menu scene.
                if (GameScreen.isKeyDown(131072) || GameScreen.isKeyDown(16)) {
                    this.popup = null;
                    this.game.releaseMenuScreen();
                    this.game.enterMenuScene();
                    GameScreen.clearKeys();
                }
                return;
            }
            case 15: {
                // setState(15) sets itemCount to 1, so both wrap branches leave selectedIndex at
                // 0; other rows can only be picked by touch in drawList.
                if (GameScreen.isKeyDown(1)) {
                    if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                        updateScrollWindow();
                    } else {
                        this.selectedIndex = this.itemCount - 1;
                        updateScrollWindow();
                    }
                    this.selectedRankIndex = this.selectedIndex;
                } else if (GameScreen.isKeyDown(2)) {
                    if (this.selectedIndex < this.itemCount - 1) {
                        ++this.selectedIndex;
                        updateScrollWindow();
                    } else {
                        this.selectedIndex = 0;
                        updateScrollWindow();
                    }
                    this.selectedRankIndex = this.selectedIndex;
                } else if (GameScreen.isKeyDown(16) || GameScreen.isKeyDown(131072)) {
                    try {
                        // The chosen slot becomes current, and reserved is set to its last
                        // unlocked level: slotLevels 3 gives 2, while 9 or more gives 0.
                        SaveData.currentSlot = this.selectedIndex;
                        if (SaveData.slotLevels[SaveData.currentSlot] - 1 < 8) {
                            SaveData.reserved = SaveData.slotLevels[SaveData.currentSlot] - 1;
                        } else {
                            SaveData.reserved = 0;
                        }
                        int slotState = SaveData.isSlotUsed(SaveData.currentSlot);
                        // A slot reported as used goes straight to level select; any other result
                        // starts name entry for a new game.
                        if (slotState == 1) {
                            setState(13);
                            MenuScene.nextScene = 3;
                            this.cursorIcon = Assets.getImage(Assets.selectionCursorImg, 1);
                        } else {
                            setState(10);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (GameScreen.isKeyDown(262144)) {
                    // Back asks whether to clear the highlighted slot, in state 17.
                    SaveData.currentSlot = this.selectedIndex;
                    setState(17);
                }
                GameScreen.clearKeys();
                return;
            }
            case 16: {
                // Bits 8 and 4 cycle through the three characters with wraparound; there is no
                // scroll window here.
                if (GameScreen.isKeyDown(8)) {
                    if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                    } else {
                        this.selectedIndex = this.itemCount - 1;
                    }
                } else if (GameScreen.isKeyDown(4)) {
                    if (this.selectedIndex < this.itemCount - 1) {
                        ++this.selectedIndex;
                    } else {
                        this.selectedIndex = 0;
                    }
                } else if (GameScreen.isKeyDown(16) || GameScreen.isKeyDown(131072)) {
                    // Confirm frees the character sheets and portraits and nulls characterSprites,
                    // so state 16 must not be painted or updated again until setState(16) reloads
                    // them.
                    Assets.releaseImage(Assets.spareSheetA, 1);
                    Assets.releaseImage(Assets.spareSheetB, 1);
                    this.characterSprites[0] = null;
                    Assets.releaseImage(Assets.characterSheet1, 1);
                    this.characterSprites[1] = null;
                    Assets.releaseImage(Assets.characterSheet2, 1);
                    this.characterSprites[2] = null;
                    Assets.releaseImage(Assets.characterSheet3, 1);
                    this.characterSprites = null;
                    this.characterImages[0] = null;
                    Assets.releaseImage(Assets.characterImage1, 1);
                    this.characterImages[1] = null;
                    Assets.releaseImage(Assets.characterImage2, 1);
                    this.characterImages[2] = null;
                    Assets.releaseImage(Assets.characterImage3, 1);
                    System.gc();
                    // The character choice is stored for the current slot and the slot is saved
                    // with the entered name and its current level, then the slot list is shown
                    // again.
                    SaveData.slotScores[SaveData.currentSlot] = this.selectedIndex;
                    SaveData.saveSlot(SaveData.currentSlot, 1, SaveData.playerName, SaveData.slotLevels[SaveData.currentSlot], this.selectedIndex);
                    setState(15);
                }
                GameScreen.clearKeys();
                return;
            }
            case 17: {
                // Confirm clears the current slot; back only returns. Both end in the slot list.
                if (GameScreen.isKeyDown(131072) || GameScreen.isKeyDown(16)) {
                    setState(15);
                    SaveData.clearSlot(SaveData.currentSlot);
                } else if (GameScreen.isKeyDown(262144)) {
                    setState(15);
                }
                GameScreen.clearKeys();
                return;
            }
            case 18: {
                // Any of the four bits opens a fixed address through platformRequest and then
                // exits; if the platform cannot open it the exception is printed and the state
                // stays 18.
                if (GameScreen.isKeyDown(131072) || GameScreen.isKeyDown(16) || GameScreen.isKeyDown(1024) || GameScreen.isKeyDown(33554432)) {
                    try {
                        GameMIDlet.midlet.platformRequest("http://store.ovi.com/content/175887");
                        GameMIDlet.midlet.exit();
                    } catch (ConnectionNotFoundException ex) {
                        ex.printStackTrace();
                    }
                }
                // Back rebuilds the menus and returns to level select.
                if (GameScreen.isKeyDown(262144)) {
                    initMenus();
                    setState(13);
                }
                GameScreen.clearKeys();
                break;
            }
        }
    }

    /**
     * Clears the 400 x 240 screen to black, then paints the current state; the two soft buttons
     * are painted last so they sit above everything else.
     */
    public final void render(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 400, 240);
        switch (state) {
            case 0: {
                g.drawImage(Assets.getImage(Assets.mainBackground, 1), 0, 0, 0);
                // The title sprite is centred horizontally at the top: a sprite 80 px wide is
                // drawn at x 160.
                this.cursorSprite.paint(g, 200 - this.cursorSprite.getWidth() / 2, 0);
                g.drawImage(Assets.getImage(Assets.buttonLeftBg, 1), 25, 140, 0);
                g.drawImage(Assets.getImage(Assets.buttonRightBg, 1), 310, 140, 0);
                this.drawList(g, this.menuItems, this.listMode, 2, this.listArea);
                this.drawLeftButton(g);
                this.drawRightButton(g);
                return;
            }
            case 1: {
                // A cached frame is replayed whole; otherwise the scene is painted,
                // game.backBuffer is copied into spareImage and the flag set. The buttons are
                // painted after either path, so they are never part of the cache.
                if (this.sceneCached1) {
                    g.drawImage(this.game.spareImage, 0, 0, 0);
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, 400, 240);
                    g.drawImage(this.background, 0, 0, 0);
                    this.popup.paint(g);
                    // Header text is centred: a message 120 px wide starts at x 140.
                    TextRenderer.drawText(g, this.message, (400 - TextRenderer.measureText(this.message, (byte) 1)) / 2, 10, 1);
                    TextRenderer.drawText(g, null, 400 - TextRenderer.measureText(null, (byte) 4), 240 - TextRenderer.textHeight(4), 4);
                    this.game.canvasGraphics.drawRegion(this.game.backBuffer, 0, 0, 400, 240, 0, 0, 0, 0);
                    this.sceneCached1 = true;
                    // spareImage holds only one scene at a time, so the other cache flags are
                    // cleared.
                    this.sceneCached4 = false;
                    this.sceneCached14 = false;
                    this.sceneCached12 = false;
                }
                this.drawLeftButton(g);
                this.drawRightButton(g);
                return;
            }
            case 2: {
                this.drawLeftButton(g);
                this.drawRightButton(g);
                return;
            }
            case 3: {
                g.drawImage(background, 0, 0, 0);
                TextRenderer.drawText(g, message, (400 - TextRenderer.measureText(message, (byte) 1)) / 2, 10, 1);
                drawList(g, modeItems, listMode, 2, listArea);
                drawLeftButton(g);
                drawRightButton(g);
                return;
            }
            case 4: {
                if (this.sceneCached4) {
                    g.drawImage(this.game.spareImage, 0, 0, 0);
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, 400, 240);
                    g.drawImage(this.background, 0, 0, 0);
                    this.popup.paint(g);
                    TextRenderer.drawText(g, this.message, (400 - TextRenderer.measureText(this.message, (byte) 1)) / 2, 10, 1);
                    TextRenderer.drawText(g, null, 400 - TextRenderer.measureText(null, (byte) 4), 240 - TextRenderer.textHeight(4), 4);
                    this.game.canvasGraphics.drawRegion(this.game.backBuffer, 0, 0, 400, 240, 0, 0, 0, 0);
                    this.sceneCached4 = true;
                    this.sceneCached1 = false;
                    this.sceneCached14 = false;
                    this.sceneCached12 = false;
                }
                this.drawLeftButton(g);
                this.drawRightButton(g);
                return;
            }
            case 6: {
                g.setColor(0);
                g.fillRect(0, 0, 400, 240);
                g.drawImage(background, 0, 0, 0);
                this.popup.paint(g);
                this.drawLeftButton(g);
                this.drawRightButton(g);
                return;
            }
            case 7: {
                g.drawImage(background, 0, 0, 0);
                TextRenderer.drawText(g, message, (400 - TextRenderer.measureText(message, (byte) 1)) / 2, 10, 1);
                drawList(g, extraItems, listMode, 2, listArea);
                drawLeftButton(g);
                drawRightButton(g);
                return;
            }
            case 8: {
                g.setColor(0);
                g.fillRect(0, 0, 400, 240);
                g.drawImage(background, 0, 0, 0);
                this.popup.paint(g);
                drawLeftButton(g);
                drawRightButton(g);
                return;
            }
            case 9: {
                g.setColor(0);
                g.fillRect(0, 0, 400, 240);
                g.drawImage(background, 0, 0, 0);
                this.popup.paint(g);
                drawLeftButton(g);
                drawRightButton(g);
                return;
            }
            case 10: {
                g.drawImage(background, 0, 0, 0);
                titleDialog.paint(g);
                // Six letter tiles centred across 400 px: tiles 30 px wide give a strip starting
                // at x 110, with letterY one tile height above y 120.
                letterStartX = (400 - letterTile.getWidth() * 6) / 2;
                letterY = 120 - letterTile.getHeight();
                g.setColor(16777215);
                g.fillRect(letterStartX, 120, letterTile.getWidth() * 6, TextRenderer.textHeight(3));
                for (int i = 0; i < nameBuffer.length(); i++) {
                    // Each character is centred in its tile: with 30 px tiles, a 10 px character
                    // in slot 2 is drawn at 110 + 10 + 60 = 180.
                    TextRenderer.drawChar(nameBuffer.charAt(i), (byte) 3, letterStartX + (letterTile.getWidth() - TextRenderer.charWidth(nameBuffer.charAt(i), (byte) 3)) / 2 + i * letterTile.getWidth(), 120);
                }
                drawLeftButton(g);
                drawRightButton(g);
                return;
            }
            case 11: {
                g.setColor(0);
                g.fillRect(0, 0, 400, 240);
                g.drawImage(background, 0, 0, 0);
                this.popup.paint(g);
                drawLeftButton(g);
                drawRightButton(g);
                return;
            }
            case 12: {
                if (this.sceneCached12) {
                    // When cached, spareImage is replayed only after the owner reports stopped,
                    // and that flag is then reset.
                    if (this.game.stopped) {
                        g.drawImage(this.game.spareImage, 0, 0, 0);
                    }
                    this.game.stopped = false;
                }
                // While the popup reports finished, the full scene is repainted and re-cached
                // every frame.
                if (this.popup.finished) {
                    this.sceneCached12 = false;
                    g.setColor(0);
                    g.fillRect(0, 0, 400, 240);
                    g.drawImage(this.popupBackground, 0, 0, 0);
                    this.popup.paint(g);
                    this.game.canvasGraphics.drawRegion(this.game.backBuffer, 0, 0, 400, 240, 0, 0, 0, 0);
                    this.sceneCached12 = true;
                }
                drawLeftButton(g);
                drawRightButton(g);
                return;
            }
            case 13: {
                g.drawImage(this.levelBackground, 0, 0, 0);
                // Shows frame selectedLevelIndex of the grid tile in Layout.buttonBox with the
                // one-based level number centred over it: index 2 shows "3".
                GameUtil.drawTile(g, Assets.getImage(Assets.gridTileImg, 1), selectedLevelIndex, Layout.buttonBox.x, Layout.buttonBox.y, Layout.buttonBox.width, Layout.buttonBox.height);
                this.levelText = "";
                this.levelText = new StringBuffer().append(this.levelText).append(selectedLevelIndex + 1).toString();
                TextRenderer.drawText(g, this.levelText, Layout.buttonBox.x + (Layout.buttonBox.width - TextRenderer.measureText(this.levelText, (byte) 8)) / 2, Layout.buttonBox.y + (Layout.buttonBox.height - TextRenderer.textHeight(8)) / 2, 8);
                this.drawList(g, this.levelItems, this.listMode, 2, this.listArea);
                this.drawLeftButton(g);
                this.drawRightButton(g);
                return;
            }
            case 14: {
                if (this.sceneCached14) {
                    g.drawImage(this.game.spareImage, 0, 0, 0);
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, 400, 240);
                    g.drawImage(this.background, 0, 0, 0);
                    this.popup.paint(g);
                    TextRenderer.drawText(g, this.message, (400 - TextRenderer.measureText(this.message, (byte) 1)) / 2, 10, 1);
                    TextRenderer.drawText(g, null, 400 - TextRenderer.measureText(null, (byte) 4), 240 - TextRenderer.textHeight(4), 4);
                    this.game.canvasGraphics.drawRegion(this.game.backBuffer, 0, 0, 400, 240, 0, 0, 0, 0);
                    this.sceneCached14 = true;
                    this.sceneCached4 = false;
                    this.sceneCached1 = false;
                }
                this.drawLeftButton(g);
                this.drawRightButton(g);
                return;
            }
            case 15: {
                g.drawImage(background, 0, 0, 0);
                TextRenderer.drawText(g, message, (400 - TextRenderer.measureText(message, (byte) 1)) / 2, 10, 1);
                drawList(g, rankItems, listMode, 2, listArea);
                drawLeftButton(g);
                drawRightButton(g);
                return;
            }
            case 16: {
                this.renderCharacterSelect(g);
                this.drawLeftButton(g);
                this.drawRightButton(g);
                return;
            }
            case 17: {
                g.setColor(0);
                g.fillRect(0, 0, 400, 240);
                g.drawImage(background, 0, 0, 0);
                this.popup.paint(g);
                this.drawLeftButton(g);
                this.drawRightButton(g);
                return;
            }
            case 18: {
                g.setColor(0);
                g.fillRect(0, 0, 400, 240);
                g.drawImage(background, 0, 0, 0);
                this.popup.paint(g);
                this.drawLeftButton(g);
                this.drawRightButton(g);
                break;
            }
        }
    }

    /**
     * Paints the three sprites at Layout.characterX and characterY and the selected portrait at
     * portraitX and portraitY. selectedIndex must be 0 to 2.
     */
    private void renderCharacterSelect(Graphics g) {
        g.drawImage(background, 0, 0, 0);
        TextRenderer.drawText(g, message, (400 - TextRenderer.measureText(message, (byte) 1)) / 2, 10, 1);
        // Sprites paint in array order, so a later one covers an earlier one where they overlap.
        for (int i = 0; i < characterSprites.length; i++) {
            characterSprites[i].paint(g, Layout.characterX[i], Layout.characterY[i]);
        }
        // The portrait follows the highlighted character; a null portrait is skipped.
        if (characterImages[selectedIndex] != null) {
            g.drawImage(characterImages[selectedIndex], Layout.portraitX[selectedIndex], Layout.portraitY[selectedIndex], 0);
        }
    }

    /**
     * Shifts the scroll window after a selection change; only key bits 4 and 8 move it, so steps
     * made with bits 1 and 2 leave the window where it is.
     */
    private void updateScrollWindow() {
        if (firstVisibleIndex < this.itemCount - 1 && GameScreen.isKeyDown(4)) {
            // Stepping forward past the window edge moves it one row: firstVisibleIndex 2 and a
            // new selection of 3 give firstVisibleIndex 3 and one more row of scrollOffset.
            if (this.selectedIndex == firstVisibleIndex + 1) {
                ++firstVisibleIndex;
                ++scrollOffset;
            }
        } else if (scrollOffset > 0 && GameScreen.isKeyDown(8) && this.selectedIndex == scrollOffset - 1) {
            --firstVisibleIndex;
            --scrollOffset;
        }
        // Wrapping to the first item snaps the window to the top; wrapping to the last puts it at
        // the bottom: 8 items with lastVisibleIndex 4 give scrollOffset 3, so rows 3 to 7 are
        // drawn.
        if (this.selectedIndex == 0 && GameScreen.isKeyDown(4)) {
            firstVisibleIndex = lastVisibleIndex;
            scrollOffset = 0;
        } else if (this.selectedIndex == this.itemCount - 1 && GameScreen.isKeyDown(8)) {
            firstVisibleIndex = this.itemCount - 1;
            scrollOffset = firstVisibleIndex - lastVisibleIndex;
        }
    }

    /**
     * Paints items in the given mode and, as a side effect, tests the stored touch point, updating
     * selection, pendingKey and the hit rectangle. An exception while painting is printed and the
     * rest of the list is skipped.
     */
    private void drawList(Graphics g, String[] items, int mode, int align, Rect area) {
        try {
            listY = area.y;
            if (mode == 1000) {
                // Paints lastVisibleIndex + 1 rows starting at scrollOffset.
                for (int i = scrollOffset; i <= scrollOffset + lastVisibleIndex; i++) {
                    int textX = 0;
                    // Centres each row's text in the area: 200 px wide with 80 px of text gives an
                    // offset of 60.
                    textX = area.width - TextRenderer.measureText(items[i], (byte) 3);
                    textOffsetX = textX /= 2;
                    if (cursorIcon != null) {
                        // listY is advanced before the row is drawn, so the first row's top is
                        // area.y itself; with a 20 px cursor, 16 px text and 15 px spacing, rows
                        // start at y, y + 35 and y + 70.
                        listY += Math.max(cursorIcon.getHeight(), TextRenderer.textHeight(3)) + itemSpacing;
                        int touchLeft = area.x + textOffsetX;
                        int touchTop = listY - (Math.max(cursorIcon.getHeight(), TextRenderer.textHeight(3)) + itemSpacing);
                        // touchX is tested against the row's vertical span and touchY against its
                        // horizontal span, and only when the screen reports pointer events.
                        if (GameScreen.hasPointerEvents && touchX > touchTop && touchX < touchTop + TextRenderer.textHeight(3) && touchY > touchLeft && touchY < touchLeft + TextRenderer.measureText(items[i], (byte) 3)) {
                            pendingKey = -5;
                            selectedIndex = i;
                            hitY = touchTop - 5;
                            hitX = touchLeft;
                            hitHeight = cursorIcon.getHeight() + 14;
                            hitWidth = TextRenderer.measureText(items[i], (byte) 3);
                            // The touched row also becomes the remembered choice of the level,
                            // slot or carousel screen, unless a drag has locked selection for this
                            // press.
                            if (state == 15 && !selectionLocked) {
                                selectedRankIndex = i;
                            } else if (state == 0 && !selectionLocked) {
                                selectedMainIndex = i;
                            } else if (state == 13 && !selectionLocked) {
                                selectedLevelIndex = i;
                            } else {
                                selectedIndex = i;
                            }
                            updateScrollWindow();
                        }
                        TextRenderer.drawText(g, items[i], touchLeft, touchTop, 3);
                        // The cursor sits 5 px left of the text, centred on it: 16 px text with a
                        // 20 px cursor puts it 2 px above the row top.
                        if (i == selectedIndex && cursorIcon != null) {
                            g.drawImage(cursorIcon, touchLeft - cursorIcon.getWidth() - 5, touchTop + (TextRenderer.textHeight(3) - cursorIcon.getHeight()) / 2, 0);
                        }
                        continue;
                    }
                    // Without a cursor the y advances before use, so the first row is drawn one
                    // row height below area.y rather than at it.
                    listY += TextRenderer.textHeight(3) + itemSpacing;
                    int touchLeft = area.x + textOffsetX;
                    int touchTop = listY;
                    if (GameScreen.hasPointerEvents && touchX > touchTop && touchX < touchTop + TextRenderer.textHeight(3) && touchY > touchLeft && touchY < touchLeft + TextRenderer.measureText(items[i], (byte) 3)) {
                        pendingKey = -5;
                        selectedIndex = i;
                        hitY = touchTop;
                        hitX = touchLeft;
                        hitHeight = cursorIcon.getHeight() + 4;
                        hitWidth = TextRenderer.measureText(items[i], (byte) 3);
                        if (state == 15 && !selectionLocked) {
                            selectedRankIndex = i;
                        } else if (state == 0 && !selectionLocked) {
                            selectedMainIndex = i;
                        } else if (state == 13 && !selectionLocked) {
                            selectedLevelIndex = i;
                        } else {
                            selectedIndex = i;
                        }
                        updateScrollWindow();
                    }
                    TextRenderer.drawText(g, items[i], touchLeft, touchTop, 3);
                }
                return;
            }
            // Character select paints itself in renderCharacterSelect, so this mode draws nothing.
            if (mode == 1001) {
                return;
            }
            if (mode == 1003) {
                // Neighbours wrap at both ends: with five entries and entry 0 selected, prevIndex
                // is 4 and nextIndex 1.
                this.prevIndex = selectedMainIndex - 1;
                nextIndex = selectedMainIndex + 1;
                if (prevIndex < 0) {
                    prevIndex = items.length - 1;
                }
                if (nextIndex > items.length - 1) {
                    nextIndex = 0;
                }
                // The current entry's label sits on the area's bottom edge, centred horizontally.
                int labelY = area.y + (area.height - TextRenderer.textHeight(3));
                int labelX = area.x + (area.width / 2 - TextRenderer.measureText(items[selectedMainIndex], (byte) 3) / 2);
                // touchX is tested from labelX across the text height and touchY from labelY
                // across the text width; a hit sets selectionLocked so the same press cannot also
                // drag the carousel.
                if (GameScreen.hasPointerEvents && touchX > labelX && touchX < labelX + TextRenderer.textHeight(3) && touchY > labelY && touchY < labelY + TextRenderer.measureText(items[selectedMainIndex], (byte) 3)) {
                    pendingKey = -5;
                    hitY = labelX - 3;
                    hitX = labelY - 3;
                    hitHeight = cursorIcon.getHeight();
                    hitWidth = TextRenderer.measureText(items[selectedMainIndex], (byte) 3);
                    selectionLocked = true;
                }
                TextRenderer.drawText(g, items[selectedMainIndex], labelX, labelY, 3);
                // Arrows are drawn only while the title sprite is on animation 0; each arrow sheet
                // holds five frames side by side, and the frame shown is the selected entry's
                // index.
                if (cursorSprite.getAnimation() == 0) {
                    drawTiledImage(g, arrowLeftIcon, selectedMainIndex, area.x, area.y, arrowLeftIcon.getWidth() / 5, arrowLeftIcon.getHeight());
                    drawTiledImage(g, arrowRightIcon, selectedMainIndex, area.x + (area.width - arrowRightIcon.getWidth() / 5), area.y, arrowRightIcon.getWidth() / 5, arrowRightIcon.getHeight());
                    return;
                }
            } else if (mode == 1002) {
                int level = 0;
                while (level < levelIcons.length) {
                    // Levels past the slot's unlocked count show their lock icon: slotLevels 3
                    // unlocks levels 0 to 2 and locks 3 to 7.
                    if (level > SaveData.slotLevels[SaveData.currentSlot] - 1) {
                        if (levelLockIcons[level] != null) {
                            g.drawImage(levelLockIcons[level], Layout.arcX[level], Layout.arcY[level], 0);
                        }
                    } else if (levelIcons[level] != null) {
                        g.drawImage(levelIcons[level], Layout.arcX[level], Layout.arcY[level], 0);
                    }
                    if (level == selectedIndex && cursorIcon != null) {
                        cursorIcon = Assets.getImage(Assets.selectionCursorImg, 1);
                        g.drawImage(cursorIcon, Layout.arcX[level] + 3, Layout.arcY[level], 0);
                    }
                    // Progress is an integer percentage of the level's target score, truncated:
                    // 450 out of 600 gives 75.
                    int progress = SaveData.slotStats[SaveData.currentSlot][level] * 100 / Layout.levelScores[level];
                    // The bar is four segments wide, centred under the icon and raised two segment
                    // heights plus 2 px above its bottom: a 60 px icon with 10 px segments puts it
                    // 10 px in.
                    int barX = Layout.arcX[level] + (levelIcons[level].getWidth() - 4 * barEndIcon.getWidth()) / 2;
                    int barY = Layout.arcY[level] + levelIcons[level].getHeight() - 2 * barEndIcon.getHeight() - 2;
                    barEndWidth = barEndIcon.getWidth();
                    // All four empty segments are drawn first, and the fill is drawn over the left
                    // part of the bar.
                    for (int segmentX = barX; segmentX < barX + 4 * barEndWidth; segmentX += barEndWidth) {
                        g.drawImage(barEndIcon, segmentX, barY, 0);
                    }
                    // Bands are checked in order and share their edges. A progress equal to
                    // twoStarPercent[level] therefore gets one segment, not two. Below
                    // oneStarPercent[level] nothing is filled.
                    if (progress >= Layout.oneStarPercent[level] && progress <= Layout.twoStarPercent[level]) {
                        for (int segmentX = barX; segmentX < barX + 1 * barEndWidth; segmentX += barEndWidth) {
                            g.drawImage(barFillIcon, segmentX, barY, 0);
                        }
                    } else if (progress >= Layout.twoStarPercent[level] && progress <= Layout.threeStarPercent[level]) {
                        for (int segmentX = barX; segmentX < barX + 2 * barEndWidth; segmentX += barEndWidth) {
                            g.drawImage(barFillIcon, segmentX, barY, 0);
                        }
                    } else if (progress >= Layout.threeStarPercent[level] && progress <= Layout.fourStarPercent[level]) {
                        for (int segmentX = barX; segmentX < barX + 3 * barEndWidth; segmentX += barEndWidth) {
                            g.drawImage(barFillIcon, segmentX, barY, 0);
                        }
                    } else if (progress >= Layout.fourStarPercent[level]) {
                        for (int segmentX = barX; segmentX < barX + 4 * barEndWidth; segmentX += barEndWidth) {
                            g.drawImage(barFillIcon, segmentX, barY, 0);
                        }
                    }
                    // Same crossed pairing as the list rows: touchY against the icon's horizontal
                    // span, touchX against its vertical span. Unlike the rows, this test does not
                    // look at GameScreen.hasPointerEvents.
                    if (touchY > Layout.arcX[level] && touchY < Layout.arcX[level] + levelIcons[level].getWidth() && touchX > Layout.arcY[level] && touchX < Layout.arcY[level] + levelIcons[level].getHeight()) {
                        pendingKey = -5;
                        selectedIndex = level;
                        hitY = Layout.arcX[level];
                        hitX = Layout.arcY[level];
                        hitHeight = levelIcons[level].getHeight();
                        hitWidth = levelIcons[level].getWidth();
                        if (state == 13 && !selectionLocked) {
                            selectedLevelIndex = level;
                        } else if (state == 15 && !selectionLocked) {
                            selectedRankIndex = level;
                        } else if (state == 0 && !selectionLocked) {
                            selectedMainIndex = level;
                        } else {
                            selectedIndex = level;
                        }
                        updateScrollWindow();
                    }
                    ++level;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Finds how many rows fit in the area: each row counts max(cursor height, text height) +
     * itemSpacing, or text height + itemSpacing when there is no cursor, so cursorIcon must be set
     * before this runs.
     */
    private void computeVisibleRange(String[] items, Rect area) {
        scrollOffset = 0;
        int totalHeight = 0;
        int i = 0;
        while (i < items.length) {
            if (cursorIcon != null) {
                totalHeight += Math.max(cursorIcon.getHeight(), TextRenderer.textHeight(3)) + itemSpacing;
            } else {
                totalHeight += TextRenderer.textHeight(3) + itemSpacing;
            }
            // The last index whose running height still fits is stored in both fields: 35 px rows
            // in a 120 px area fit at 35, 70 and 105, giving index 2 and three visible rows. If
            // not even one row fits, both keep their old values.
            if (totalHeight <= area.height) {
                firstVisibleIndex = i;
                lastVisibleIndex = i;
            }
            ++i;
        }
    }

    /**
     * Switches state and sets up its list, area and buttons; keys are cleared first so the press
     * that caused the switch is not read again by the new state.
     */
    public final void setState(int newState) {
        state = newState;
        GameScreen.clearKeys();
        switch (state) {
            case 0: {
                // The carousel shows one entry at a time from Layout.titleBox; entering it also
                // makes slot 0 current and reloads save data.
                listMode = 1003;
                listArea = Layout.titleBox;
                computeVisibleRange(menuItems, listArea);
                itemCount = menuItems.length;
                leftButtonState = 0;
                rightButtonState = -1;
                SaveData.currentSlot = 0;
                SaveData.loadAll();
                message = "";
                return;
            }
            case 1: {
                return;
            }
            case 3: {
                // The cursor image is loaded before computeVisibleRange because its height sets
                // the row height.
                cursorIcon = Assets.getImage(Assets.cursorImg, 1);
                listMode = 1000;
                listArea = Layout.menuBox;
                modeItems[0] = soundLabel;
                modeItems[1] = vibrateLabel;
                computeVisibleRange(modeItems, listArea);
                selectedIndex = 0;
                itemCount = modeItems.length;
                rightButtonState = 2;
                message = strings.getString(12);
                return;
            }
            case 4: {
                return;
            }
            case 7: {
                cursorIcon = Assets.getImage(Assets.cursorImg, 1);
                listMode = 1000;
                listArea = Layout.panelBox;
                computeVisibleRange(extraItems, listArea);
                extraItems[1] = soundLabel;
                extraItems[2] = vibrateLabel;
                selectedIndex = 0;
                itemCount = extraItems.length;
                leftButtonState = 0;
                rightButtonState = -1;
                message = "";
                return;
            }
            case 10: {
                new StringBuffer("_ABCDEFGHIJKLMNOPQRSTUVWXYZ");
                // Name entry: a title box centred at the top, a prompt box lower down, and six
                // underscore placeholders with the cursor on the first.
                titleDialog = new MessageBox(strings.getString(44), (byte) 3, 400);
                titleDialog.setPosition(200 - titleDialog.width / 2, 10);
                promptDialog = new MessageBox(strings.getString(45), (byte) 3, 400);
                promptDialog.setPosition(200 - titleDialog.width / 2, 160);
                nameBuffer = new StringBuffer(6);
                nameBuffer.append("______");
                cursorPos = 0;
                leftButtonState = 0;
                rightButtonState = -1;
                return;
            }
            case 11: {
                popup = new MessageBox(strings.getString(58), (byte) 3, 400);
                popup.setPosition((400 - popup.width) / 2, (240 - popup.height) / 2);
                leftButtonState = 0;
                rightButtonState = -1;
                return;
            }
            case 13: {
                // Level select uses mode 1002 in Layout.footerBox and restores the level saved in
                // SaveData.reserved, which must be 0 to 7 since the icon arrays hold eight.
                cursorIcon = Assets.getImage(Assets.selectionCursorImg, 1);
                listMode = 1002;
                listArea = Layout.footerBox;
                computeVisibleRange(levelItems, listArea);
                selectedLevelIndex = SaveData.reserved;
                selectedIndex = selectedLevelIndex;
                itemCount = levelItems.length;
                leftButtonState = 0;
                rightButtonState = 2;
                message = strings.getString(8);
                return;
            }
            case 14: {
                listArea = Layout.headerBox;
                // The level description comes from levelStringIds[SaveData.reserved], so reserved
                // must be 0 to 7; the popup is set 30 px right and 20 px down inside
                // Layout.headerBox.
                popup = new MessageBox(strings.getString(levelStringIds[SaveData.reserved]), (byte) 2, listArea.x + 30, listArea.y + 20, listArea.width, listArea.height);
                popup.offsetY = 0;
                message = strings.getString(62);
                rightButtonState = -1;
                leftButtonState = 0;
                return;
            }
            case 15: {
                cursorIcon = Assets.getImage(Assets.cursorImg, 1);
                // Save data is reloaded so the slot titles reflect any save or clear made since
                // last shown.
                SaveData.loadAll();
                rankItems = SaveData.slotTitles;
                listMode = 1000;
                listArea = Layout.panelBox;
                computeVisibleRange(rankItems, listArea);
                selectedIndex = selectedRankIndex;
                // With itemCount 1, keys cannot move off the first slot; touching another row
                // selects it through drawList.
                itemCount = 1;
                leftButtonState = 0;
                rightButtonState = 4;
                message = strings.getString(66);
                return;
            }
            case 16: {
                // Each character sheet holds three equal frames side by side, played in the order
                // 0, 1, 2, 1 at 400 each; a 192 px sheet gives 64 px frames.
                Assets.getImage(Assets.spareSheetA, 1);
                Assets.getImage(Assets.spareSheetB, 1);
                characterSprites = new AnimatedSprite[3];
                Image sheet1 = Assets.getImage(Assets.characterSheet1, 1);
                int frameW1 = sheet1.getWidth() / 3;
                int frameH1 = sheet1.getHeight();
                SpriteFrames frames1 = new SpriteFrames(1);
                frames1.setFrames(sheet1, new int[]{400, 400, 400}, new int[]{frameW1, frameW1, frameW1}, new int[]{frameH1, frameH1, frameH1}, new int[]{0, 1, 2, 1});
                characterSprites[0] = new AnimatedSprite(frames1, 0, 0);
                Image sheet2 = Assets.getImage(Assets.characterSheet2, 1);
                int frameW2 = sheet2.getWidth() / 3;
                int frameH2 = sheet2.getHeight();
                SpriteFrames frames2 = new SpriteFrames(1);
                frames2.setFrames(sheet2, new int[]{400, 400, 400}, new int[]{frameW2, frameW2, frameW2}, new int[]{frameH2, frameH2, frameH2}, new int[]{0, 1, 2, 1});
                characterSprites[1] = new AnimatedSprite(frames2, 0, 0);
                Image sheet3 = Assets.getImage(Assets.characterSheet3, 1);
                int frameW3 = sheet3.getWidth() / 3;
                int frameH3 = sheet3.getHeight();
                SpriteFrames frames3 = new SpriteFrames(1);
                frames3.setFrames(sheet3, new int[]{400, 400, 400}, new int[]{frameW3, frameW3, frameW3}, new int[]{frameH3, frameH3, frameH3}, new int[]{0, 1, 2, 1});
                characterSprites[2] = new AnimatedSprite(frames3, 0, 0);
                characterImages = new Image[3];
                characterImages[0] = Assets.getImage(Assets.characterImage1, 1);
                characterImages[1] = Assets.getImage(Assets.characterImage2, 1);
                characterImages[2] = Assets.getImage(Assets.characterImage3, 1);
                listMode = 1001;
                listArea = Layout.fullScreen;
                selectedIndex = 0;
                itemCount = 3;
                leftButtonState = 0;
                rightButtonState = -1;
                message = strings.getString(8);
                return;
            }
            case 17: {
                // Confirmation for clearing the current slot, centred on screen.
                popup = new MessageBox(strings.getString(65), (byte) 3, 0, 30, 400, 60);
                popup.setPosition((400 - popup.width) / 2, (240 - popup.height) / 2);
                leftButtonState = 0;
                rightButtonState = 1;
                return;
            }
        }
    }

    /**
     * Paints the left soft-button icon for leftButtonState, skipping a null icon. With orientation
     * 1, states 1, 2 and 4 go to the bottom-right corner and state 0 to the bottom-left; otherwise
     * every state sits bottom-left, 2 px in: a 20 px tall icon lands at y 218.
     */
    private void drawLeftButton(Graphics g) {
        if (GameScreen.orientation == 1) {
            switch (leftButtonState) {
                case 0: {
                    if (leftButtonIcon != null) {
                        g.drawImage(leftButtonIcon, 2, 240 - leftButtonIcon.getHeight() - 2, 0);
                    }
                    return;
                }
                case 1: {
                    if (button1Icon != null) {
                        g.drawImage(button1Icon, 400 - button1Icon.getWidth() - 2, 240 - button1Icon.getHeight() - 2, 0);
                    }
                    return;
                }
                case 2: {
                    if (button2Icon != null) {
                        g.drawImage(button2Icon, 400 - button2Icon.getWidth() - 2, 240 - button2Icon.getHeight() - 2, 0);
                    }
                    return;
                }
                case 4: {
                    if (button3Icon != null) {
                        g.drawImage(button3Icon, 400 - button3Icon.getWidth() - 2, 240 - button3Icon.getHeight() - 2, 0);
                        break;
                    }
                }

            }
            return;
        }
        switch (leftButtonState) {
            case 0: {
                if (leftButtonIcon != null) {
                    g.drawImage(leftButtonIcon, 2, 240 - leftButtonIcon.getHeight() - 2, 0);
                }
                return;
            }
            case 1: {
                if (button1Icon != null) {
                    g.drawImage(button1Icon, 2, 240 - button1Icon.getHeight() - 2, 0);
                }
                return;
            }
            case 2: {
                if (button2Icon != null) {
                    g.drawImage(button2Icon, 2, 240 - button2Icon.getHeight() - 2, 0);
                }
                return;
            }
            case 4: {
                if (button3Icon != null) {
                    g.drawImage(button3Icon, 2, 240 - button3Icon.getHeight() - 2, 0);
                    break;
                }
            }

        }
    }

    /**
     * Paints the right soft-button icon for rightButtonState without null checks, so each icon
     * used must be loaded. Icons sit 2 px from the bottom-right corner, except state 0 under
     * orientation 1, which sits at the top-right; a 40 px icon lands at x 358.
     */
    private void drawRightButton(Graphics g) {
        if (GameScreen.orientation == 1) {
            switch (rightButtonState) {
                case -1: {
                    return;
                }
                case 0: {
                    g.drawImage(leftButtonIcon, 400 - leftButtonIcon.getWidth() - 2, 2, 0);
                    return;
                }
                case 1: {
                    g.drawImage(button1Icon, 400 - button1Icon.getWidth() - 2, 240 - button1Icon.getHeight() - 2, 0);
                    return;
                }
                case 2: {
                    g.drawImage(button2Icon, 400 - button2Icon.getWidth() - 2, 240 - button2Icon.getHeight() - 2, 0);
                    return;
                }
                case 4: {
                    g.drawImage(button3Icon, 400 - button3Icon.getWidth() - 2, 240 - button3Icon.getHeight() - 2, 0);
                    break;
                }
            }
            return;
        }
        switch (rightButtonState) {
            case -1: {
                return;
            }
            case 0: {
                g.drawImage(leftButtonIcon, 400 - leftButtonIcon.getWidth() - 2, 240 - leftButtonIcon.getHeight() - 2, 0);
                return;
            }
            case 1: {
                g.drawImage(button1Icon, 400 - button1Icon.getWidth() - 2, 240 - button1Icon.getHeight() - 2, 0);
                return;
            }
            case 2: {
                g.drawImage(button2Icon, 400 - button2Icon.getWidth() - 2, 240 - button2Icon.getHeight() - 2, 0);
                return;
            }
            case 4: {
                g.drawImage(button3Icon, 400 - button3Icon.getWidth() - 2, 240 - button3Icon.getHeight() - 2, 0);
                break;
            }
        }
    }

    /**
     * Moves the letter cursor within 0 to 5. On confirm, stores the trimmed name in
     * SaveData.playerName and moves to character select.
     */
    private void handleNameInput() {
        // Key bit 8 moves the cursor back one slot, stopping at 0.
        if (GameScreen.isKeyDown(8)) {
            --cursorPos;
            if (cursorPos < 0) {
                cursorPos = 0;
            }
        } else if (GameScreen.isKeyDown(4)) {
            // The cursor passes only a non-space character, stops at the end of a shorter typed
            // name, and stops at 5, the last of six slots.
            if (cursorPos < nameBuffer.length() && nameBuffer.charAt(cursorPos) != ' ') {
                ++cursorPos;
                if (cursorPos >= 6) {
                    cursorPos = 5;
                }
            }
        } else if (!GameScreen.isKeyDown(262144) && (GameScreen.isKeyDown(131072) || GameScreen.isKeyDown(16))) {
            if (nameBuffer != null && nameBuffer.capacity() > 0) {
                // Placeholders become spaces before trimming, so "AB____" is stored as "AB".
                for (int i = 0; i < nameBuffer.length(); i++) {
                    if (nameBuffer.charAt(i) == '_') {
                        nameBuffer.deleteCharAt(i);
                        nameBuffer.insert(i, ' ');
                    }
                }
                SaveData.playerName = nameBuffer.toString().trim();
            }
            // An empty name becomes "ANONYMOUS" before character select starts.
            if (SaveData.playerName == null || SaveData.playerName.equals("") || SaveData.playerName.equals(" ")) {
                SaveData.playerName = "ANONYMOUS";
            }
            setState(16);
        }
        GameScreen.clearKeys();
    }

    /**
     * Handles the two commands of the native name box by their labels; commands with any other
     * label are ignored and the box stays shown.
     */
    @Override
    public final void commandAction(Command command, Displayable displayable) {
        if (command.getLabel().equals("Exit")) {
            // Exit replaces the name with "ANONYMOUS"; Submit replaces it with whatever was typed,
            // up to the six characters the TextBox allows.
            nameBuffer.delete(0, nameBuffer.length());
            nameBuffer.append("ANONYMOUS");
        } else {
            if (!command.getLabel().equals("Submit")) {
                return;
            }
            nameBuffer.delete(0, nameBuffer.length());
            if (nameBox.getString() != null) {
                nameBuffer.append(nameBox.getString());
            }
        }
        // The game canvas is shown again and the box dropped; the name takes effect at the next
        // confirm in handleNameInput.
        GameMIDlet.display.setCurrent(game);
        nameBox = null;
    }

    /**
     * Drops this screen's image references and unloads asset groups 0, 1 and 2; loadImages must
     * run again before any state is painted.
     */
    public final void releaseImages() {
        cursorIcon = null;
        arrowLeftIcon = null;
        arrowRightIcon = null;
        background = null;
        levelBackground = null;
        letterTile = null;
        cursorIcon = null;
        leftButtonIcon = null;
        button1Icon = null;
        button2Icon = null;
        button3Icon = null;
        barEndIcon = null;
        barFillIcon = null;
        characterImages = null;
        // levelIcons and levelLockIcons have the same length, so one loop clears both.
        for (int i = 0; i < this.levelIcons.length; i++) {
            levelIcons[i] = null;
            levelLockIcons[i] = null;
        }
        Assets.unloadGroup(0);
        Assets.unloadGroup(1);
        Assets.unloadGroup(2);
    }

    // Draws frame "index" of a sheet made of tileW x tileH frames, clipped to one frame at (clipX, clipY).
    private static void drawTiledImage(Graphics g, Image image, int index, int clipX, int clipY, int tileW, int tileH) {
        int rows = image.getHeight() / tileH;
        int cols = image.getWidth() / tileW;
        g.setClip(clipX, clipY, tileW, tileH);
        // The image is shifted so the wanted frame falls inside the clip: 5 columns of 20 px
        // frames with index 7 pick column 2 and row 1, shifting x by 40 and y by one frame height.
        g.drawImage(image, clipX - index % cols * tileW, clipY - index / cols % rows * tileH, 0);
        // Restores the clip to the full 400 x 240 screen for later drawing.
        g.setClip(0, 0, 400, 240);
    }

    /**
     * Turns drags into synthetic key presses for the carousel, the scrolling popups and character
     * select; touches that start on the carousel's tap zones are ignored here so onPointerReleased
     * handles them.
     */
    protected final void onPointerDragged(int x, int y) {
        // y between 25 and 92 with x between 140 and 175, and y between 310 and 377 with the same
        // x range, are the two zones onPointerReleased treats as carousel taps.
        if (y > 25 && y < 92 && x > 140 && x < 175) {
            return;
        }
        if (y > 310 && y < 377 && x > 140 && x < 175) {
            return;
        }
        if (y < 40 && x > 200) {
            return;
        }
        // The carousel label zone is skipped in every state, since a tap there confirms the entry.
        if (y > listArea.x + (listArea.width - TextRenderer.measureText(menuItems[selectedMainIndex], (byte) 3)) / 2 && y < listArea.x + (listArea.width - TextRenderer.measureText(menuItems[selectedMainIndex], (byte) 3)) / 2 + TextRenderer.measureText(menuItems[selectedMainIndex], (byte) 3) && x + 5 > listArea.y + listArea.height - TextRenderer.textHeight(3) && x - 5 < listArea.y + listArea.height) {
            return;
        }
        switch (state) {
            case 0: {
                if (!selectionLocked) {
                    // A drag in the carousel steps once per press: decreasing y sends -4,
                    // increasing y sends -3, and selectionLocked stops further steps until
                    // release.
                    if (lastTouchY > y) {
                        game.keyPressed(-4);
                        selectionLocked = true;
                    } else if (lastTouchY < y) {
                        game.keyPressed(-3);
                        selectionLocked = true;
                    }
                    lastTouchY = y;
                    return;
                }
                return;
            }
            case 1: {
                // Inside the popup area, a drag toward smaller x scrolls with KEY_NUM4 and any
                // other drag with KEY_NUM6; the key is held until onPointerReleased releases
                // pendingKey, and the cached frame is marked stale.
                if (x > listArea.x && x < listArea.x + listArea.height && y > listArea.y && y < listArea.y + listArea.width) {
                    if (lastTouchX > x) {
                        pendingKey = Canvas.KEY_NUM4;
                    } else {
                        pendingKey = Canvas.KEY_NUM6;
                    }
                    this.sceneCached1 = false;
                    lastTouchX = x;
                    game.keyPressed(pendingKey);
                    return;
                }
                return;
            }
            case 4: {
                if (x > listArea.x && x < listArea.x + listArea.height && y > listArea.y && y < listArea.y + listArea.width) {
                    if (lastTouchX > x) {
                        pendingKey = Canvas.KEY_NUM4;
                    } else {
                        pendingKey = Canvas.KEY_NUM6;
                    }
                    lastTouchX = x;
                    game.keyPressed(pendingKey);
                    return;
                }
                // A drag outside the popup area in this state clears all pending keys.
                GameScreen.clearKeys();
                return;
            }
            case 10: {
                if (x > listArea.x && x < listArea.x + listArea.width && y > listArea.y && y < listArea.y + listArea.height) {
                    return;
                }
                return;
            }
            case 16: {
                if (x > listArea.x && x < listArea.x + listArea.width && y > listArea.y && y < listArea.y + listArea.height) {
                    if (!selectionLocked) {
                        // A step of more than 10 px counts. With lastTouchX at 100, an x of 89 or
                        // less sends -4, 111 or more sends -3, and anything between sends nothing.
                        if (lastTouchX - 10 > x) {
                            game.keyPressed(-4);
                            selectionLocked = true;
                        } else if (lastTouchX + 10 < x) {
                            game.keyPressed(-3);
                            selectionLocked = true;
                        }
                        lastTouchX = x;
                        return;
                    }
                    return;
                }
            }
        }
        return;
    }

    /**
     * Records the press as both the drag origin and the touch point the next drawList call tests.
     */
    protected final void onPointerPressed(int x, int y) {
        lastTouchX = x;
        lastTouchY = y;
        touchX = x;
        touchY = y;
    }

    /**
     * Turns a release into the action for the current state, then resets the touch point and
     * unlocks selection for the next press.
     */
    protected final void onPointerReleased(int x, int y) {
        switch (state) {
            case 0: {
                // The two side zones step the carousel with -4 and -3, and the label zone confirms
                // with -5.
                if (y > 25 && y < 92 && x > 140 && x < 175) {
                    game.keyPressed(-4);
                } else if (y > 310 && y < 377 && x > 140 && x < 175) {
                    game.keyPressed(-3);
                } else if (y > listArea.x + (listArea.width - TextRenderer.measureText(menuItems[selectedMainIndex], (byte) 3)) / 2 && y < listArea.x + (listArea.width - TextRenderer.measureText(menuItems[selectedMainIndex], (byte) 3)) / 2 + TextRenderer.measureText(menuItems[selectedMainIndex], (byte) 3) && x + 5 > listArea.y + listArea.height - TextRenderer.textHeight(3) && x - 5 < listArea.y + listArea.height) {
                    game.keyPressed(-5);
                }
                break;
            }
            case 1: {
                // Releases the scroll key that the drag in this state pressed.
                game.keyReleased(pendingKey);
                break;
            }
            case 3: {
                // Confirms only when the release lands within 7 px of the row drawList hit: hitY
                // 100 and hitHeight 34 accept x from 94 to 140.
                if (x + 7 > hitY && x - 7 < hitY + hitHeight && y + 7 > hitX && y - 7 < hitX + hitWidth) {
                    game.keyPressed(pendingKey);
                    break;
                }
                break;
            }
            case 4: {
                game.keyReleased(pendingKey);
                break;
            }
            case 7: {
                if (x > hitY && x < hitY + hitHeight && y > hitX && y < hitX + hitWidth) {
                    game.keyPressed(pendingKey);
                    break;
                }
                break;
            }
            case 10: {
                // A tap on the letter strip opens a native six-character text box with Exit and
                // Submit commands; y is tested against the strip's width and x against its height.
                if (y > letterStartX && y < letterStartX + letterTile.getWidth() * 6 && x > letterY && x < letterY + TextRenderer.textHeight(3)) {
                    nameBox = new TextBox("Player Name", "", 6, TextField.ANY);
                    exitCommand = new Command("Exit", Command.BACK, 0);
                    submitCommand = new Command("Submit", Command.OK, 1);
                    nameBox.addCommand(exitCommand);
                    nameBox.addCommand(submitCommand);
                    nameBox.setCommandListener(this);
                    GameMIDlet.display.setCurrent(nameBox);
                }
                // A tap in the bottom-left button area sends -6.
                if (x > 0 && leftButtonIcon.getWidth() + 4 > x && 240 - leftButtonIcon.getHeight() - 4 < y && 240 > y) {
                    game.keyPressed(-6);
                    break;
                }
                break;
            }
            case 12: {
                game.keyReleased(pendingKey);
                break;
            }
            case 13: {
                if (y > hitY && y < hitY + hitHeight && x > hitX && x < hitX + hitWidth) {
                }
                break;
            }
            case 15: {
                if (x > hitY && x < hitY + hitHeight && y > hitX && y < hitX + hitWidth) {
                    // The first tap on a row selects it; a second tap on the same row confirms.
                    // lastRankIndex starts at 0, so the first tap on row 0 confirms at once.
                    if (lastRankIndex == selectedIndex) {
                        game.keyPressed(pendingKey);
                    }
                    lastRankIndex = selectedIndex;
                }
                break;
            }
            case 16: {
                // A tap inside the highlighted character's sprite confirms it if it was also the
                // last one tapped; lastCharacterIndex starts at 0, so the first character confirms
                // on its first tap.
                if (x > Layout.characterX[selectedIndex] && x < Layout.characterX[selectedIndex] + characterSprites[this.selectedIndex].getWidth() && y > Layout.characterY[selectedIndex] && y < Layout.characterY[selectedIndex] + characterSprites[this.selectedIndex].getHeight()) {
                    if (lastCharacterIndex == selectedIndex) {
                        game.keyPressed(-5);
                    }
                    lastCharacterIndex = selectedIndex;
                }
                break;
            }
            case 18: {
                // The owner decides whether the release hit one of its two soft buttons and sends
                // -6 or -7.
                if (game.inLeftButton(x, y)) {
                    game.pressKey(-6);
                    break;
                }
                if (!game.inRightButton(x, y)) break;
                game.pressKey(-7);
                break;
            }
        }
        // Resetting the touch point keeps later paints from treating the old position as a new
        // touch.
        touchX = -1;
        touchY = -1;
        selectionLocked = false;
    }
}
