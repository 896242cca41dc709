/*
 * Runs one level of a game in which a player rides a chain of recycled blocks, as a state machine
 * kept in state: 0 during setup, 1 intro, 2 play, 3 paused, 4 game over, 5 life lost, 6 final
 * ending and 7 results. startGame builds the scene for the level index SaveData.reserved, and
 * resetLevel rebuilds it after a lost life. Each frame, update(elapsed) advances the current
 * state, handleInput and handlePointer turn key bits and taps into player steps or pause requests,
 * and paint draws the world, the HUD and the overlay for the state. Blocks, message bubbles and
 * particles are reused through SpriteList pools and fixed arrays rather than made anew. The static
 * fields lives, statusText and showFailSprite, together with SaveData.score, carry values between
 * calls and across scene instances.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScene {
    private boolean started = false;
    /**
     * Current scene state, read by update and paint. Change it only through setState, so that
     * stateStartTime and the key state are reset along with it.
     */
    private int state;
    /**
     * State to return to after a pause. pause writes it only when leaving a state other than 3, so
     * a second pause cannot overwrite it with the paused state.
     */
    private int savedState;
    /**
     * Time of the latest setState call. Every timed step measures from it: the 1 s intro, the 200
     * ms delay before a message box opens, the 2 s life-lost and game-over screens, the 3 s
     * results and the 6 s ending.
     */
    public long stateStartTime;
    /**
     * Scratch value holding the milliseconds since stateStartTime, recomputed before each timed
     * check.
     */
    private long elapsedTime;
    /**
     * Camera offset passed to every sprite's paint and to mapView.scrollTo; resetLevel also lays
     * out the blocks relative to scrollX.
     */
    public int scrollX;
    public int scrollY;
    private GameScreen host;
    private BoardView mapView;
    private Player player;
    private SpriteList spriteList;
    /**
     * All eight blocks. spriteList holds the same objects and decides which ones are in play,
     * while this array serves bulk reset, repositioning and release.
     */
    private Block[] blocks;
    /**
     * Block 0, built in lockedColor, on which the player starts after both startGame and
     * resetLevel.
     */
    private Block leadBlock;
    /**
     * Pool of two MessageBubble objects, handed out by obtainEffect and taken back by
     * releaseEffect.
     */
    private SpriteList effectPool;
    /**
     * Cursor reused by the loops that walk effectPool; it holds no lasting state between those
     * loops.
     */
    private MessageBubble currentEffect;
    /**
     * Sixty Beam particles, created by createLaneMap only for levels 1, 5 and 6. scrollBackground
     * and paint touch them only on those levels, so the array can stay null on the others.
     */
    private Beam[] particles;
    /**
     * Storm flag toggled on a timer by scrollBackground. It is set through setStorm so that the
     * player's storm mode follows it.
     */
    private boolean stormActive = false;
    /**
     * Start of the current clear spell: a storm begins 20 s after it and ends 50 s after it, at
     * which point the timer is reset. resetLevel leaves it running.
     */
    private long stormTimer = 0;
    /**
     * One pickup on level 0 and three on every other level, always in the order 19, 17, 18 of
     * their constructor values, which update tests through priority.
     */
    private Pickup[] pickups;
    private AnimatedSprite counterSprite;
    private LocaleManager strings;
    private Image[][] layerImages;
    private Image[] backgroundImages;
    private Image hudIcon;
    private Image[] indicatorImages;
    private Rect messageBox;
    /**
     * Centre text for states 1, 2, 4 and 5. Because it is static, its value is shared by every
     * instance. In state 2 it is emptied after one second, and paint skips it when empty.
     */
    private static String statusText;
    private String titleText;
    public String scoreText;
    /**
     * Points gained from catches since the last startGame or resetLevel, shown in comboText. A
     * doubled catch adds the plain points here but twice those points to the score.
     */
    public int comboPoints;
    private String comboText;
    private String bonusText;
    /**
     * How far the combo and bonus text has risen. It grows by 2 on each frame holding at least one
     * 10 ms tick and jumps to 240 once past 60, which moves the text off the top of the view.
     */
    private int textOffset = 0;
    /**
     * Whole 10 ms ticks in the current frame; tickRemainder carries the leftover milliseconds so
     * that no time is lost between frames.
     */
    private long tickCount;
    private long tickRemainder;
    /**
     * Score added at each level-up. It doubles after each use, giving 1000, then 2000, then 4000.
     */
    private int levelUpBonus = 1000;
    private String levelWord;
    private String levelLine1 = "";
    private String levelLine2 = "";
    /**
     * Lives including the one in play, so the HUD shows lives - 1. The life pickup raises it to at
     * most 5, and state 4 sets it back to 3 before host.resetGame.
     */
    public static int lives = 3;
    public static int nextScene;
    public String livesText;
    /**
     * Whole 250 ms steps in the current frame, with moveRemainder as the carried rest. Each step
     * adds one to fillLevel and flips blinkFrame.
     */
    private long moveTicks;
    private long moveRemainder;
    /**
     * x and y of the first parallax layer. scrollParallax lowers x and wraps it to 400 once the
     * layer is wholly left of the view; layerPosB works the same way for the second layer.
     */
    private int[] layerPosA;
    private int[] layerPosB;
    /**
     * Bar depletion in pixels, from 0 to 74. paint draws bar segments from barStartX + fillLevel +
     * 1 up to x 134, so 0 draws 74 segments and 74 draws none.
     */
    public int fillLevel;
    private int barStartX;
    private int barY;
    /**
     * Height of every pickup: 40 on level 2 and 34 elsewhere.
     */
    public int pickupY;
    /**
     * Block waiting to be requeued. Every update state that walks the blocks passes it to
     * dropBlock after the block pass and then clears it.
     */
    Block pendingBlock;
    /**
     * Level-up schedule for landedCount: the first comes at 30 and each later gap grows by 10,
     * giving thresholds of 30, 60, 100 and 150.
     */
    private int levelStep = 30;
    private int nextLevelAt = 30;
    /**
     * Milliseconds carried toward the next 400 ms blink step of the level-up text; blinkOn says
     * whether that text is currently shown.
     */
    private long blinkTimer;
    private boolean blinkOn;
    /**
     * Time of the latest level-up; the flash stops 3 s after it.
     */
    private long blinkStart = 0;
    /**
     * Blocks passed so far. resetLevel sets it back to lastLevelCount, the count at the latest
     * level-up, so a lost life discards the progress made since then.
     */
    private int landedCount;
    private int lastLevelCount = 0;
    /**
     * Blocks passed since blockGap last widened; at 50 it resets and the gap grows.
     */
    private int dropStreak;
    /**
     * Blocks passed since a lockedColor block last passed; at 25, dropBlock forces one into the
     * chain.
     */
    private int matchStreak;
    /**
     * Horizontal space between neighbouring blocks, 70 at start and capped at 200.
     */
    private int blockGap;
    private boolean levelUpFlash;
    public int totalDrops = 0;
    /**
     * Catches remaining on a new column or row. Reaching 0 ends play and opens the results in
     * state 7.
     */
    private int attemptsLeft;
    private String attemptsText;
    /**
     * Score as a whole percentage of Layout.levelScores for this level, compared with the star
     * thresholds.
     */
    private int progressPercent = 0;
    private Image titleImage;
    private Image subtitleImage;
    private Image overlayImage;
    private AnimatedSprite successSprite;
    private AnimatedSprite failSprite;
    private AnimatedSprite[] starSprites;
    private Image topBarImage;
    /**
     * 0 in clear weather and 1 during a storm; it selects the entry of indicatorImages that paint
     * draws.
     */
    private int indicatorIndex = 0;
    /**
     * Frame of the indicator tile, flipped every 250 ms step.
     */
    private int blinkFrame = 0;
    /**
     * 0 on levels below 4 and 8 from level 4 on. dropBlock keeps blocks whose priority equals this
     * value out of its random picks.
     */
    private int lockedColor;
    /**
     * Set once the success animation reports remaining frames; from then on, the fail sprite is
     * advanced and painted in state 6.
     */
    private static boolean showFailSprite;
    /**
     * Calls since the last particle spawn during a storm; spawning happens on every fifth call.
     */
    private int rainTicks;
    /**
     * -1 when progress is below the one-star threshold, so paint draws no star; otherwise it is
     * the index, 0 to 3, of the highest star being animated.
     */
    private int starLevel = 0;
    private int starSpacing;
    private long pauseStart;
    private java.util.Random rng = new java.util.Random();
    private int spriteCount = 0;
    /**
     * Key code sent to the host for a tap below the top bar; handlePointer sets it back to -5 on
     * each tap.
     */
    private int tapKeyCode = -5;
    /**
     * Offset of the background image, running from 0 down to -400 and then back to 0.
     */
    private int bgScrollX = 0;
    private int spareOffset = 0;
    /**
     * Size of the clip used for the wrapped second copy of the background; the width always equals
     * the magnitude of bgScrollX.
     */
    private int bgClipWidth = 0;
    private int bgClipHeight = 0;
    /**
     * Fixed-point layer speed per millisecond, built with MathUtil so that it can be combined with
     * layerScrollAccum.
     */
    private int layerScrollSpeed = MathUtil.fraction(5, 10000);
    private int layerScrollAccum;
    /**
     * Graphics clip saved before paint or drawMessage narrows it, and restored afterwards.
     */
    private int savedClipX;
    private int savedClipY;
    private int savedClipWidth;
    private int savedClipHeight;
    /**
     * Geometry of the opening message box: boxTop and boxHeight grow in centerMessage, while boxX,
     * boxY and boxWidth place the clip used by drawMessage.
     */
    private int boxOffsetX;
    private int boxTop;
    private int boxWidth;
    private int boxHeight;
    private int boxX;
    private int boxY;
    /**
     * Pixels the box opens per call on each side of its middle, set to 3 by showMessage.
     */
    private int growStep;
    /**
     * True once showMessage has wrapped the current message. It stops the text being wrapped again
     * on every frame, and it gates drawMessage in states 4 and 5.
     */
    private boolean textWritten = false;
    /**
     * Wrapped lines of the current message, one per entry.
     */
    private String[] textLines;

    /**
     * Stores only the host and zeroes the scroll; every scene object is created later, in
     * startGame.
     */
    public MenuScene(GameScreen host) {
        this.host = host;
        this.scrollX = 0;
        this.scrollY = 0;
        // SaveData.score is the running score. It is zeroed only here, so
        // startGame and resetLevel keep it.
        SaveData.score = 0;
    }

    /**
     * Builds a fresh level for SaveData.reserved: blocks, player, pickups, the bubble pool, the
     * map view, sprites and images. It then restarts the music and moves to state 1. Any exception
     * is printed and state 1 is still set, so the call always ends outside state 0.
     */
    public final void startGame() {
        try {
            GameScreen.clearKeys();
            this.strings = LocaleManager.getInstance();
            this.totalDrops = 0;
            // attemptsLeft comes from Layout.levelAttempts for the current level. resetLevel does
            // not restore it, so a lost life keeps the attempts already used.
            this.attemptsLeft = Layout.levelAttempts[SaveData.reserved];
            this.matchStreak = 0;
            this.lastLevelCount = 0;
            this.landedCount = this.lastLevelCount;
            this.dropStreak = 0;
            this.scrollX = 0;
            this.scrollY = 0;
            this.attemptsText = "";
            this.attemptsText = this.attemptsText + this.attemptsLeft;
            this.scoreText = "";
            this.scoreText = this.scoreText + SaveData.score;
            this.comboPoints = 0;
            this.comboText = "";
            this.bonusText = "";
            // Shows lives - 1 because the count includes the life in play: with 3 lives it reads "
            // X 2".
            this.livesText = " X ";
            this.livesText = this.livesText + (lives - 1);
            this.levelUpFlash = false;
            this.levelWord = this.strings.getString(59);
            this.blocks = new Block[8];
            this.blockGap = 70;
            // Blocks start to the left of the view and are laid out right to left. With blockGap
            // 70, scroll 0 and a block 60 wide, block 0 sits at x -130, block 1's right edge falls
            // at -200 so its x is -260, and so on.
            int startX = -(this.scrollX + this.blockGap);
            if (SaveData.reserved < 4) this.lockedColor = 0; else this.lockedColor = 8;
            this.blocks[0] = this.leadBlock = new Block((this.lockedColor), 10);
            this.blocks[0].enable();
            int x = startX - this.blocks[0].getWidth();
            this.blocks[0].setPosX(x);
            // y holds the x coordinate of the next block's right edge, not a height.
            int y = x - this.blockGap;
            // The bottom of every block sits at 222, that is 231 - 9.
            this.blocks[0].setPosY(231 - this.blocks[0].getHeight() - 9);
            this.blocks[0].setHandler(this);
            for (int i = 1; i < 8; i++) {
                int col;
                // i % 8 - 1 + 1 equals i here, so the colours are 1 to 7 below level 4 and 9 to 15
                // from level 4 on; none of them equals lockedColor.
                if (SaveData.reserved < 4) col = i % 8 - 1 + 1; else col = i % 8 - 1 + 9;
                this.blocks[i] = new Block(col, 10);
                this.blocks[i].enable();
                int nx = y - this.blocks[i].getWidth();
                this.blocks[i].setPosX(nx);
                y = nx - this.blockGap;
                this.blocks[i].setPosY(231 - this.blocks[i].getHeight() - 9);
                this.blocks[i].setHandler(this);
            }
            this.spriteList = new SpriteList(this.blocks);
            this.player = new Player(this.blocks[0].getPosX(), 0);
            this.player.enable();
            // Puts the player 5 px past the block's offsetX and standing on its top edge shifted
            // by offsetY, then attaches it so that it travels with the block.
            this.player.setPosX(this.leadBlock.getPosX() + this.leadBlock.offsetX + 5);
            this.player.setPosY(this.leadBlock.getPosY() - this.player.getHeight() + this.leadBlock.offsetY);
            this.player.setHandler(this);
            this.player.attachTo(this.leadBlock);
            // Takes one block out and marks it not live. The loop then cycles four more blocks
            // through dropBlock, which pushes each one back and places a chosen block one gap to
            // the left of the list's last block.
            this.pollBlock();
            for (int i = 0; i < 4; i++) this.dropBlock(this.pollBlock());
            MessageBubble[] bubbles = new MessageBubble[2];
            for (int i = 0; i < bubbles.length; i++) bubbles[i] = new MessageBubble(this);
            this.effectPool = new SpriteList(bubbles);
            this.stormActive = false;
            this.stormTimer = System.currentTimeMillis();
            this.mapView = new BoardView(this, 400, 240);
            this.mapView.setScrollX(this.scrollX);
            this.mapView.setScrollY(0);
            // Sets the lanes and tile image on mapView and, on levels 1, 5 and 6, creates the
            // particles. It has to run before the first update or paint on those levels, which
            // read particles.
            this.createLaneMap();
            this.mapView.init();
            this.fillLevel = 0;
            this.barStartX = 60;
            this.barY = 10;
            if (SaveData.reserved == 2) this.pickupY = 40; else this.pickupY = 34;
            if (SaveData.reserved == 0) {
                this.pickups = new Pickup[1];
                this.pickups[0] = new Pickup(19);
                this.pickups[0].setHandler(this);
                this.pickups[0].enable();
                // Every pickup starts at x 800, to the right of the 400 px wide view.
                this.pickups[0].setPosX(800);
                this.pickups[0].setPosY(this.pickupY);
                this.pickups[0].live = true;
            } else {
                this.pickups = new Pickup[3];
                this.pickups[0] = new Pickup(19);
                this.pickups[0].setHandler(this);
                this.pickups[0].enable();
                this.pickups[0].setPosX(800);
                this.pickups[0].setPosY(this.pickupY);
                this.pickups[0].live = true;
                this.pickups[1] = new Pickup(17);
                this.pickups[1].setHandler(this);
                this.pickups[1].enable();
                this.pickups[1].setPosX(800);
                this.pickups[1].setPosY(this.pickupY);
                this.pickups[1].live = true;
                this.pickups[2] = new Pickup(18);
                this.pickups[2].setHandler(this);
                this.pickups[2].enable();
                this.pickups[2].setPosX(800);
                this.pickups[2].setPosY(this.pickupY);
                this.pickups[2].live = true;
            }
            // Message area: the full 400 px width and 120 px high, starting at y 60, so that it is
            // centred on y 120.
            this.messageBox = new Rect(0, 60, 400, 120);
            // Fills textLines and the box geometry ahead of time. textWritten is cleared straight
            // afterwards, so the first real message in state 4 or 5 is still wrapped anew.
            this.showMessage("YOU LOST YOUR ONE LIFE");
            this.textWritten = false;
            Image image = Assets.getImage(Assets.LIVES_ICON, 2);
            SpriteFrames frames1;
            (frames1 = new SpriteFrames(1)).setFrames(image, new int[]{150, 150, 150}, new int[]{image.getWidth() / 3, image.getWidth() / 3, image.getWidth() / 3}, new int[]{image.getHeight(), image.getHeight(), image.getHeight()}, new int[]{0, 1, 2});
            this.counterSprite = new AnimatedSprite(frames1, 0, 0);
            this.counterSprite.setAnim(0, true);
            Image starImage;
            // The star sheet holds 5 equal frames of 100 ms. All four star sprites share frames2
            // but are advanced separately in state 7.
            int starW = (starImage = Assets.getImage(Assets.STAR_SHEET, 2)).getWidth() / 5;
            int starH = starImage.getHeight();
            SpriteFrames frames2;
            (frames2 = new SpriteFrames(1)).setFrames(starImage, new int[]{100, 100, 100, 100, 100}, new int[]{starW, starW, starW, starW, starW}, new int[]{starH, starH, starH, starH, starH}, new int[]{0, 1, 2, 3, 4});
            this.starSprites = new AnimatedSprite[4];
            this.starSprites[0] = new AnimatedSprite(frames2, 0, 0);
            this.starSprites[0].setAnim(0, true);
            this.starSprites[1] = new AnimatedSprite(frames2, 0, 0);
            this.starSprites[1].setAnim(0, true);
            this.starSprites[2] = new AnimatedSprite(frames2, 0, 0);
            this.starSprites[2].setAnim(0, true);
            this.starSprites[3] = new AnimatedSprite(frames2, 0, 0);
            this.starSprites[3].setAnim(0, true);
            Image successImage;
            // The success sheet holds 19 frames of 200 ms. A second setFrames call lists only
            // frame 18, and update switches the sprite to animation 1 once remaining() reports a
            // positive value.
            int successW = (successImage = Assets.getImage(Assets.SUCCESS_SHEET, 2)).getWidth() / 19;
            int successH = successImage.getHeight();
            SpriteFrames frames3;
            (frames3 = new SpriteFrames(1)).setFrames(successImage, new int[]{200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200}, new int[]{successW, successW, successW, successW, successW, successW, successW, successW, successW, successW, successW, successW, successW, successW, successW, successW, successW, successW, successW}, new int[]{successH, successH, successH, successH, successH, successH, successH, successH, successH, successH, successH, successH, successH, successH, successH, successH, successH, successH, successH}, new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18});
            frames3.setFrames(successImage, new int[]{200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200}, new int[]{successW, successW, successW, successW, successW, successW, successW, successW, successW, successW, successW, successW, successW, successW, successW, successW, successW, successW, successW}, new int[]{successH, successH, successH, successH, successH, successH, successH, successH, successH, successH, successH, successH, successH, successH, successH, successH, successH, successH, successH}, new int[]{18});
            this.successSprite = new AnimatedSprite(frames3, 0, 0);
            this.successSprite.setAnim(0, true);
            Image failImage;
            // The fail sheet holds 3 frames; its second setFrames call lists only frame 2 and is
            // selected the same way as for the success sprite.
            int failW = (failImage = Assets.getImage(Assets.ENDING_SHEET, 2)).getWidth() / 3;
            int failH = failImage.getHeight();
            SpriteFrames frames4;
            (frames4 = new SpriteFrames(1)).setFrames(failImage, new int[]{200, 200, 200}, new int[]{failW, failW, failW}, new int[]{failH, failH, failH}, new int[]{0, 1, 2});
            frames4.setFrames(failImage, new int[]{200, 200, 200}, new int[]{failW, failW, failW}, new int[]{failH, failH, failH}, new int[]{2});
            this.failSprite = new AnimatedSprite(frames4, 0, 0);
            this.failSprite.setAnim(0, true);
            // Image slots are sized for 8 levels and indexed by SaveData.reserved.
            this.layerImages = new Image[8][2];
            this.backgroundImages = new Image[8];
            this.indicatorImages = new Image[2];
            this.layerPosA = new int[]{100, 5};
            this.layerPosB = new int[]{400, 25};
            System.gc();
            this.loadImages();
            if (GameScreen.soundOn) {
                host.soundPlayer.stop();
                host.soundPlayer.play((byte)2);
                host.soundPlayer.play((byte)2, -1);
            }
            // State 0 is set only briefly here; the setState(1) after the try block moves the
            // scene straight into the intro.
            setState(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setState(1);
    }

    /**
     * Restarts the current level after a lost life: blocks and player return to the start layout,
     * pickups are rearmed, bubbles deactivated, images reloaded and drop marks cleared, then state
     * 1 is set. Score, attemptsLeft, blockGap, dropStreak, the level-up schedule and the storm
     * timer carry over. Exceptions are swallowed.
     */
    private void resetLevel() {
        try {
            GameScreen.clearKeys();
            this.matchStreak = 0;
            this.landedCount = this.lastLevelCount;
            this.scoreText = "";
            this.scoreText = this.scoreText + SaveData.score;
            this.comboPoints = 0;
            this.comboText = "";
            this.bonusText = "";
            this.livesText = " X ";
            this.livesText = this.livesText + (lives - 1);
            this.levelUpFlash = false;
            // The layout starts one gap to the left of scrollX and then proceeds exactly as in
            // startGame.
            int startX = this.scrollX - this.blockGap;
            int x = startX - this.leadBlock.getWidth();
            this.leadBlock.setPosX(x);
            int y = x - this.blockGap;
            this.leadBlock.setPosY(231 - this.leadBlock.getHeight() - 9);
            this.leadBlock.setHandler(this);
            for (int i = 1; i < 8; i++) {
                int nx = y - this.blocks[i].getWidth();
                this.blocks[i].setPosX(nx);
                y = nx - this.blockGap;
                this.blocks[i].setPosY(231 - this.blocks[i].getHeight() - 9);
                this.blocks[i].setHandler(this);
                // Blocks 1 to 7 are marked not live so that update's pass check can score them
                // again; the lead block keeps its flag.
                this.blocks[i].live = false;
            }
            if (this.spriteList != null) {
                this.spriteList = null;
            }
            // The list is rebuilt from the array so that all eight blocks are in it again before
            // the poll and drops below.
            this.spriteList = new SpriteList(this.blocks);
            this.player.setMode(0);
            this.player.setPosX(this.leadBlock.getPosX() + this.leadBlock.offsetX + 5);
            this.player.setPosY(this.leadBlock.getPosY() - this.player.getHeight() + this.leadBlock.offsetY);
            this.player.setHandler(this);
            this.player.attachTo(this.leadBlock);
            // These static player flags would otherwise carry a catch or a miss over into the
            // restarted level.
            Player.caught = false;
            Player.missed = false;
            this.pollBlock();
            for (int i = 0; i < 4; i++) this.dropBlock(this.pollBlock());
            this.fillLevel = 0;
            this.barStartX = 60;
            this.barY = 10;
            if (SaveData.reserved == 2) this.pickupY = 40; else this.pickupY = 34;
            if (SaveData.reserved == 0) {
                this.pickups[0].setHandler(this);
                this.pickups[0].setPosX(800);
                this.pickups[0].setPosY(this.pickupY);
                this.pickups[0].live = true;
            } else {
                this.pickups[0].setHandler(this);
                this.pickups[0].setPosX(800);
                this.pickups[0].setPosY(this.pickupY);
                this.pickups[0].live = true;
                this.pickups[1].setHandler(this);
                this.pickups[1].setPosX(800);
                this.pickups[1].setPosY(this.pickupY);
                this.pickups[1].live = true;
                this.pickups[2].setHandler(this);
                this.pickups[2].setPosX(800);
                this.pickups[2].setPosY(this.pickupY);
                this.pickups[2].live = true;
            }
            this.textWritten = false;
            // Walks the bubble pool and deactivates every bubble still shown.
            this.currentEffect = (MessageBubble)this.effectPool.first();
            while (this.currentEffect != null) {
                this.currentEffect.deactivate();
                this.currentEffect = (MessageBubble)this.currentEffect.getPrev();
            }
            this.loadImages();
            // Clears every block's matched count and the player's dropCount, as a catch does.
            this.clearDropState();
            // The music is restarted only if it has stopped, so a lost life does not cut the
            // track.
            if (GameScreen.soundOn && !this.host.soundPlayer.isPlaying()) {
                this.host.soundPlayer.stop();
                this.host.soundPlayer.play((byte)2);
                this.host.soundPlayer.play((byte)2, -1);
            }
        } catch (Exception e) {
        }
        setState(1);
    }

    /**
     * Sets the tile image on mapView, resets the player and all blocks, then loads the per-level
     * images into slots indexed by SaveData.reserved, where paint looks them up. Slots for other
     * levels are left as they were, and the shared HUD images are loaded last.
     */
    public final void loadImages() {
        switch (SaveData.reserved) {
            case 0: this.mapView.setBackground(Assets.getImage(Assets.TILES_0, 2)); break;
            case 1: this.mapView.setBackground(Assets.getImage(Assets.TILES_1, 2)); break;
            case 2: this.mapView.setBackground(Assets.getImage(Assets.TILES_2, 2)); break;
            case 3: this.mapView.setBackground(Assets.getImage(Assets.TILES_3, 2)); break;
            case 4: this.mapView.setBackground(Assets.getImage(Assets.TILES_4, 2)); break;
            case 5: this.mapView.setBackground(Assets.getImage(Assets.TILES_5, 2)); break;
            case 6: this.mapView.setBackground(Assets.getImage(Assets.TILES_6, 2)); break;
            case 7: this.mapView.setBackground(Assets.getImage(Assets.TILES_7, 2)); break;
        }
        // The player and block resets come before the gc call, so the per-level images are loaded
        // afterwards.
        this.player.reset();
        for (int i = 0; i < this.blocks.length; i++) this.blocks[i].reset();
        System.gc();
        switch (SaveData.reserved) {
            case 0:
                this.backgroundImages[0] = Assets.getImage(Assets.BACKGROUND_0, 2);
                this.layerImages[0][0] = Assets.getImage(Assets.LAYER_0_A, 2);
                this.layerImages[0][1] = Assets.getImage(Assets.LAYER_0_B, 2);
                this.indicatorImages[0] = Assets.getImage(Assets.INDICATOR_DEFAULT, 2);
                this.indicatorImages[1] = Assets.getImage(Assets.INDICATOR_DEFAULT, 2);
                this.layerPosA[0] = 100; this.layerPosA[1] = 5;
                this.layerPosB[0] = 400; this.layerPosB[1] = 25;
                break;
            case 1:
                this.layerImages[1][0] = Assets.getImage(Assets.LAYER_1_A, 2);
                this.layerImages[1][1] = Assets.getImage(Assets.LAYER_1_B, 2);
                this.indicatorImages[0] = Assets.getImage(Assets.INDICATOR_ALT, 2);
                this.indicatorImages[1] = Assets.getImage(Assets.INDICATOR_STORM_1, 2);
                this.layerPosA[0] = 100; this.layerPosA[1] = 20;
                this.layerPosB[0] = 400; this.layerPosB[1] = 25;
                break;
            case 2:
                // Level 2 has no background image, so paint skips both the parallax background and
                // its layers.
                this.backgroundImages[2] = null;
                this.indicatorImages[0] = Assets.getImage(Assets.INDICATOR_ALT, 2);
                this.indicatorImages[1] = Assets.getImage(Assets.INDICATOR_ALT, 2);
                break;
            case 3:
                this.backgroundImages[3] = Assets.getImage(Assets.BACKGROUND_3, 2);
                this.indicatorImages[0] = Assets.getImage(Assets.INDICATOR_DEFAULT, 2);
                this.indicatorImages[1] = Assets.getImage(Assets.INDICATOR_DEFAULT, 2);
                break;
            case 4:
                this.backgroundImages[4] = Assets.getImage(Assets.BACKGROUND_4, 2);
                // Level 4 reuses the level-0 front layer and has no second layer; its first layer
                // starts at x 360.
                this.layerImages[4][0] = Assets.getImage(Assets.LAYER_0_A, 2);
                this.layerImages[4][1] = null;
                this.indicatorImages[0] = Assets.getImage(Assets.INDICATOR_DEFAULT, 2);
                this.indicatorImages[1] = Assets.getImage(Assets.INDICATOR_DEFAULT, 2);
                this.layerPosA[0] = 360; this.layerPosA[1] = 5;
                this.layerPosB[0] = 400; this.layerPosB[1] = 25;
                break;
            case 5:
                this.backgroundImages[5] = Assets.getImage(Assets.BACKGROUND_5, 2);
                this.indicatorImages[0] = Assets.getImage(Assets.INDICATOR_CLEAR_5, 2);
                this.indicatorImages[1] = Assets.getImage(Assets.INDICATOR_STORM_5, 2);
                break;
            case 6:
                this.backgroundImages[6] = Assets.getImage(Assets.BACKGROUND_6, 2);
                this.indicatorImages[0] = Assets.getImage(Assets.INDICATOR_DEFAULT, 2);
                this.indicatorImages[1] = Assets.getImage(Assets.INDICATOR_STORM_6, 2);
                break;
            case 7:
                this.backgroundImages[7] = Assets.getImage(Assets.BACKGROUND_7, 2);
                this.indicatorImages[0] = Assets.getImage(Assets.INDICATOR_DEFAULT, 2);
                this.indicatorImages[1] = Assets.getImage(Assets.INDICATOR_DEFAULT, 2);
                break;
        }
        // HUD, results and ending images are the same for every level.
        this.hudIcon = Assets.getImage(Assets.PAUSE_ICON, 2);
        this.titleImage = Assets.getImage(Assets.RESULT_TITLE, 2);
        this.subtitleImage = Assets.getImage(Assets.RESULT_PANEL, 2);
        this.overlayImage = Assets.getImage(Assets.ENDING_BACKGROUND, 2);
        this.topBarImage = Assets.getImage(Assets.TOP_BAR, 2);
    }

    /**
     * Chooses a lane table for the level and hands it, with the tile image, to mapView: level 2
     * gets lanesB and every other level lanesA. Levels 1, 5 and 6 also get their 60 particles.
     * Returns the table that was handed over.
     */
    private byte[][] createLaneMap() {
        // Four rows of six entries: the first three rows are all -1, and only the last row
        // alternates 0 and 1.
        byte[][] lanesA = {{-1,-1,-1,-1,-1,-1},{-1,-1,-1,-1,-1,-1},{-1,-1,-1,-1,-1,-1},{0,1,0,1,0,1}};
        byte[][] lanesB = {{1,0,1,0,1,0},{3,2,3,2,3,2},{3,3,3,3,3,3},{5,4,5,4,5,4}};
        byte[][] lanes = lanesA;
        switch (SaveData.reserved) {
            case 0: lanes = lanesA; this.mapView.setLanes(lanes); this.mapView.setBackground(Assets.getImage(Assets.TILES_0, 2)); break;
            case 1: lanes = lanesA; this.mapView.setLanes(lanes); this.mapView.setBackground(Assets.getImage(Assets.TILES_1, 2));
                this.particles = new Beam[60]; for (int i = 0; i < this.particles.length; i++) this.particles[i] = new Beam(this); break;
            case 2: lanes = lanesB; this.mapView.setLanes(lanes); this.mapView.setBackground(Assets.getImage(Assets.TILES_2, 2)); break;
            case 3: lanes = lanesA; this.mapView.setLanes(lanes); this.mapView.setBackground(Assets.getImage(Assets.TILES_3, 2)); break;
            case 4: lanes = lanesA; this.mapView.setLanes(lanes); this.mapView.setBackground(Assets.getImage(Assets.TILES_4, 2)); break;
            case 5: lanes = lanesA; this.mapView.setLanes(lanes); this.mapView.setBackground(Assets.getImage(Assets.TILES_5, 2));
                this.particles = new Beam[60]; for (int i = 0; i < this.particles.length; i++) this.particles[i] = new Beam(this); break;
            case 6: lanes = lanesA; this.mapView.setLanes(lanes); this.mapView.setBackground(Assets.getImage(Assets.TILES_6, 2));
                this.particles = new Beam[60]; for (int i = 0; i < this.particles.length; i++) this.particles[i] = new Beam(this); break;
            case 7: lanes = lanesA; this.mapView.setLanes(lanes); this.mapView.setBackground(Assets.getImage(Assets.TILES_7, 2)); break;
        }
        return lanes;
    }

    /**
     * Advances the state machine by elapsed milliseconds. States 1, 2, 4 and 5 move the blocks and
     * the player. State 2 also scores, applies pickups, runs the timers and detects the end of
     * attempts. States 6 and 7 animate the results and the ending, then hand control to the host.
     */
    public final void update(long elapsed) {
        switch (this.state) {
            case 5:
                this.player.update(elapsed);
                // With 3 lives the message is "2 " followed by string 36; with 2 lives it is "1 "
                // followed by string 50.
                if (lives > 0) {
                    statusText = "";
                    statusText += (lives - 1);
                    statusText += " ";
                    if (lives <= 2) statusText += this.strings.getString(50);
                    else statusText += this.strings.getString(36);
                    if (!this.textWritten && this.state != 4) showMessage(statusText);
                } else {
                    // No lives left: the life-lost screen turns straight into the game-over
                    // screen.
                    this.setState(4);
                    this.textWritten = false;
                }
                this.elapsedTime = System.currentTimeMillis() - this.stateStartTime;
                // The box starts opening 200 ms into the state. The state test is needed because
                // setState(4) may have just run above.
                if (this.elapsedTime > 200L && this.state != 4) centerMessage(this.messageBox);
                for (int i = 0; i < this.pickups.length; i++) {
                    if (this.pickups[i].live) this.pickups[i].update(elapsed);
                }
                // Blocks keep moving while the message shows.
                for (Block block = (Block)this.spriteList.first(); block != null; block = (Block)block.getPrev()) block.update((long)(int)elapsed);
                if (this.pendingBlock != null) {
                    this.dropBlock(this.pendingBlock);
                    this.pendingBlock = null;
                }
                this.elapsedTime = System.currentTimeMillis() - this.stateStartTime;
                // After 2 s, either the game ends or the level restarts with the remaining lives.
                if (this.elapsedTime > 2000L) {
                    if (lives <= 0) {
                        this.setState(4);
                        this.textWritten = false;
                    } else {
                        this.resetLevel();
                        this.textWritten = false;
                    }
                }
                this.scrollBackground(elapsed);
                return;
            case 4:
                this.player.update(elapsed);
                this.scrollBackground(elapsed);
                // Game-over text: string 35, then string 46, then the score.
                statusText = this.strings.getString(35);
                statusText += this.strings.getString(46);
                statusText += SaveData.score;
                if (!this.textWritten) showMessage(statusText);
                this.elapsedTime = System.currentTimeMillis() - this.stateStartTime;
                if (this.elapsedTime > 200L) centerMessage(this.messageBox);
                for (int i = 0; i < this.pickups.length; i++) {
                    if (this.pickups[i].live) this.pickups[i].update(elapsed);
                }
                for (Block block = (Block)this.spriteList.first(); block != null; block = (Block)block.getPrev()) block.update((long)(int)elapsed);
                if (this.pendingBlock != null) {
                    this.dropBlock(this.pendingBlock);
                    this.pendingBlock = null;
                }
                this.elapsedTime = System.currentTimeMillis() - this.stateStartTime;
                // After 2 s, lives are refilled and the host takes over through resetGame.
                if (this.elapsedTime > 2000L) {
                    this.textWritten = false;
                    // A new game starts with all its lives again.
                    lives = 3;
                    this.host.resetGame();
                    return;
                }
                break;
            case 2:
                // scrollParallax runs twice per update in this state, before and after the 1 s
                // check, so the background moves two pixels per frame.
                if (this.backgroundImages[SaveData.reserved] != null) this.scrollParallax(elapsed);
                this.elapsedTime = System.currentTimeMillis() - this.stateStartTime;
                // The start text set when entering play is cleared after one second.
                if (this.elapsedTime > 1000L) statusText = "";
                if (this.backgroundImages[SaveData.reserved] != null) this.scrollParallax(elapsed);
                Block block = (Block)this.spriteList.first();
                int index = 0;
                while (block != null) {
                    // Records each block's position in the list walk.
                    block.order = index;
                    index++;
                    // A catch needs player mode other than 5, canCatch on this block and no catch
                    // in progress, so at most one block is caught per pass.
                    if (this.player.mode != 5 && this.player.canCatch(block) && !Player.caught) {
                        this.player.speed = Layout.playerSpeed;
                        this.player.attachTo(block);
                        // Keeps the player from being left of the block's offset edge after
                        // attaching.
                        if (this.player.getPosX() < block.getPosX() + block.offsetX) this.player.setPosX(block.getPosX() + block.offsetX);
                        Player.caught = true;
                        // An attempt is used only when the catch lands on a different column or
                        // row than before.
                        if (this.player.curCol != this.player.prevCol || this.player.curRow != this.player.prevRow) { --this.attemptsLeft; this.attemptsText = ""; this.attemptsText = this.attemptsText + this.attemptsLeft; }
                        // In phase 6 a catch counts double. For example, a 50-point block with
                        // comboPoints at 0 adds 100 to the score, sets comboPoints to 50 and shows
                        // "+ 50 X 2".
                        if (this.player.phase == 6) {
                            this.bonusText = this.strings.getString(56);
                            SaveData.score += 2 * block.getPoints();
                            this.comboPoints += block.getPoints();
                            this.comboText = "+ "; this.comboText = this.comboText + this.comboPoints; this.comboText = this.comboText + " X 2";
                        } else {
                            this.bonusText = this.strings.getString(57);
                            SaveData.score += block.getPoints();
                            this.comboPoints += block.getPoints();
                            this.comboText = "+ "; this.comboText = this.comboText + this.comboPoints;
                        }
                        // Resets the rise so that the combo text starts again from the centre.
                        this.textOffset = 0;
                        this.scoreText = ""; this.scoreText = this.scoreText + SaveData.score;
                        // A catch refills the bar.
                        this.fillLevel = 0;
                        this.player.setMode(4);
                        this.clearDropState();
                    }
                    // Touching a block without having caught it puts the player in mode 8.
                    if (this.player.overlaps(block) && !Player.caught) this.player.setMode(8);
                    // A block counts as passed once its x exceeds the player's x + 10. Setting
                    // live to true makes each block score its 10 points only once.
                    if (!block.live && block.getPosX() > this.player.getPosX() + 10) {
                        SaveData.score += 10;
                        block.live = true;
                        this.scoreText = ""; this.scoreText = this.scoreText + SaveData.score;
                        ++this.matchStreak;
                        ++this.totalDrops;
                        // Passing a lockedColor block restarts the count that dropBlock uses to
                        // force one.
                        if (block.priority == this.lockedColor) this.matchStreak = 0;
                        ++this.dropStreak;
                        // every 50 passed blocks the gap between blocks widens, up to 200
                        if (this.dropStreak >= 50) { this.dropStreak = 0; this.blockGap += 20; if (this.blockGap > 200) this.blockGap = 200; }
                        ++this.landedCount;
                        // Level-up. With the starting values, the thresholds are 30, 60, 100 and
                        // so on, and the bonuses 1000, 2000, 4000.
                        if (this.landedCount >= this.nextLevelAt) {
                            // Remembered so that resetLevel can return landedCount to this point.
                            this.lastLevelCount = this.landedCount;
                            SaveData.score += this.levelUpBonus;
                            this.levelLine2 = ""; this.levelLine2 = this.levelLine2 + "+ "; this.levelLine2 = this.levelLine2 + this.levelUpBonus;
                            this.levelLine1 = ""; this.levelLine1 = this.levelLine1 + this.landedCount; this.levelLine1 = this.levelLine1 + " "; this.levelLine1 = this.levelLine1 + this.levelWord;
                            this.nextLevelAt += this.levelStep;
                            this.levelStep += 10;
                            this.levelUpBonus <<= 1;
                            this.blinkStart = System.currentTimeMillis();
                            this.blinkTimer = 0L;
                            this.levelUpFlash = true;
                        }
                    }
                    block = (Block)block.getPrev();
                }
                Sprite sprite = (Block)this.spriteList.first();
                // All blocks move only after the catch and pass checks, so those checks see the
                // positions from the previous frame.
                while (sprite != null) { sprite.update(elapsed); sprite = sprite.getPrev(); }
                if (this.pendingBlock != null) { this.dropBlock(this.pendingBlock); this.pendingBlock = null; }
                this.currentEffect = (MessageBubble)this.effectPool.first();
                while (this.currentEffect != null) { this.currentEffect.update(elapsed); this.currentEffect = (MessageBubble)this.currentEffect.getPrev(); }
                this.scrollBackground(elapsed);
                this.player.update(elapsed);
                // Brings the map view in line with the camera after the player has moved.
                this.mapView.scrollTo(this.scrollX, this.scrollY);
                for (int i = 0; i < this.pickups.length; i++) {
                    if (this.pickups[i].live) {
                        this.pickups[i].update(elapsed);
                        // consumed makes one pickup apply only once, however many frames it
                        // overlaps the player.
                        if (this.pickups[i].collidesWith(this.player) && !this.pickups[i].consumed) {
                            this.pickups[i].consumed = true;
                            // 17 adds a life, up to 5, and hides the pickup.
                            if (this.pickups[i].priority == 17) {
                                if (lives < 5) lives++;
                                this.livesText = " X "; this.livesText = this.livesText + (lives - 1);
                                this.pickups[i].setActive(false);
                            } else if (this.pickups[i].priority == 18) {
                                GameUtil.vibrate(700);
                                if (!Player.caught) this.player.setMode(8);
                            } else if (this.pickups[i].priority == 19) {
                                this.fillLevel = 0;
                                this.pickups[i].setActive(false);
                            }
                        }
                    } else {
                        // Pickups that are not live still get their idle time.
                        this.pickups[i].idle(elapsed);
                    }
                }
                // Carry example: at 33 ms per frame, the first frame gives 3 ticks with 3 ms left
                // over, and the next gives (33 + 3) / 10 = 3 ticks with 6 ms left over.
                this.tickCount = (elapsed + this.tickRemainder) / 10L;
                this.tickRemainder += elapsed - this.tickCount * 10L;
                if (this.tickCount > 0L && this.textOffset < 240) {
                    this.textOffset += 2;
                    if (this.textOffset > 60) this.textOffset = 240;
                }
                // The level-up text shows for 3 s from blinkStart.
                if (this.levelUpFlash && this.blinkStart < System.currentTimeMillis() - 3000L) this.levelUpFlash = false;
                if (this.levelUpFlash) {
                    // Flips blinkOn once per 400 ms of accumulated time.
                    int blinkTicks = (int)(elapsed + this.blinkTimer) / 400;
                    this.blinkTimer += elapsed - blinkTicks * 400;
                    if (blinkTicks > 0) { if (this.blinkOn) this.blinkOn = false; else this.blinkOn = true; }
                }
                this.moveTicks = (elapsed + this.moveRemainder) / 250L;
                this.moveRemainder += elapsed - this.moveTicks * 250L;
                if (this.moveTicks > 0L) {
                    // The bar drains only while no catch or miss is in progress; one step per 250
                    // ms empties it in 74 steps, about 18.5 s.
                    if (!Player.caught && !Player.missed) this.fillLevel = (int)(this.fillLevel + this.moveTicks);
                    if (this.fillLevel > 74) this.fillLevel = 74;
                    this.blinkFrame = this.blinkFrame == 0 ? 1 : 0;
                }
                if (lives > 0) this.counterSprite.advance();
                // With no attempts left, play ends. For example, a score of 3500 against a
                // levelScores value of 5000 gives 70 percent, and starLevel becomes -1 or 0 by the
                // one-star threshold.
                if (this.attemptsLeft <= 0) {
                    this.setState(7);
                    this.progressPercent = SaveData.score * 100 / Layout.levelScores[SaveData.reserved];
                    if (this.progressPercent < Layout.oneStarPercent[SaveData.reserved]) this.starLevel = -1; else this.starLevel = 0;
                    if (GameScreen.soundOn) { this.host.soundPlayer.stop(); this.host.soundPlayer.resume(); }
                }
                return;
            // Paused: paint shows this title text in the bottom-right corner.
            case 3: this.titleText = this.strings.getString(19); break;
            case 6:
                if (GameScreen.soundOn) { this.host.soundPlayer.pause(); this.host.soundPlayer.resume(); }
                this.successSprite.advance();
                // When the success animation reports remaining frames, it switches to animation 1
                // and the fail sprite starts.
                if (this.successSprite.remaining() > 0) { this.successSprite.setAnim(1, true); showFailSprite = true; }
                if (showFailSprite) { this.failSprite.advance(); if (this.failSprite.remaining() > 0) this.failSprite.setAnim(1, true); }
                this.elapsedTime = System.currentTimeMillis() - this.stateStartTime;
                // After 6 s the ending hands progress to the host.
                if (this.elapsedTime > 6000L) {
                    this.host.advanceLevel(this.progressPercent);
                    showFailSprite = false;
                    return;
                }
                break;
            // Stars light up one after another. A star animates while its threshold is met; once
            // its sprite reports remaining frames it is sped up, and if the next threshold is met
            // too, starLevel moves on to the next star.
            case 7: {
                this.progressPercent = SaveData.score * 100 / Layout.levelScores[SaveData.reserved];
                int progress = this.progressPercent;
                if (this.starLevel == 0 && progress >= Layout.oneStarPercent[SaveData.reserved]) {
                    if (this.starSprites[this.starLevel].remaining() > 0) {
                        this.starSprites[this.starLevel].setSpeed(4);
                        if (progress >= Layout.twoStarPercent[SaveData.reserved]) this.starLevel = 1;
                    } else this.starSprites[this.starLevel].advance();
                } else if (this.starLevel == 1 && progress >= Layout.twoStarPercent[SaveData.reserved]) {
                    this.starSprites[this.starLevel].advance();
                    if (this.starSprites[this.starLevel].remaining() > 0) {
                        this.starSprites[this.starLevel].setSpeed(4);
                        if (progress >= Layout.threeStarPercent[SaveData.reserved]) this.starLevel = 2;
                    } else this.starSprites[this.starLevel].advance();
                } else if (this.starLevel == 2 && progress >= Layout.threeStarPercent[SaveData.reserved]) {
                    this.starSprites[this.starLevel].advance();
                    if (this.starSprites[this.starLevel].remaining() > 0) {
                        this.starSprites[this.starLevel].setSpeed(4);
                        if (progress >= Layout.fourStarPercent[SaveData.reserved]) this.starLevel = 3;
                    } else this.starSprites[this.starLevel].advance();
                } else if (this.starLevel == 3 && progress >= Layout.fourStarPercent[SaveData.reserved]) {
                    if (this.starSprites[this.starLevel].remaining() > 0) this.starSprites[this.starLevel].setSpeed(4);
                    else this.starSprites[this.starLevel].advance();
                }
                this.elapsedTime = System.currentTimeMillis() - this.stateStartTime;
                // After 3 s: below level 7, meeting the one-star threshold raises the slot's saved
                // level to SaveData.reserved + 2 (level 2 gives 4) if it is lower; on level 7 it
                // opens the ending instead; otherwise, or on failure, the host advances.
                if (this.elapsedTime > 3000L) {
                    if (SaveData.reserved < 7) {
                        if (this.progressPercent >= Layout.oneStarPercent[SaveData.reserved] && SaveData.slotLevels[SaveData.currentSlot] < SaveData.reserved + 2) SaveData.slotLevels[SaveData.currentSlot] = SaveData.reserved + 2;
                    } else if (this.progressPercent >= Layout.oneStarPercent[SaveData.reserved]) {
                        this.setState(6);
                        return;
                    }
                    this.host.advanceLevel(this.progressPercent);
                    return;
                }
                break;
            }
            // Intro: the player attaches to any catchable block, blocks and player move, the view
            // follows once the player is past scrollX + 340, and after 1 s play starts with string
            // 53 as the centre text.
            case 1:
                statusText = this.strings.getString(34);
                Block bl = (Block)this.spriteList.first();
                while (bl != null) {
                    if (this.player.canCatch(bl) && !Player.caught) {
                        if (!Player.caught) { this.player.speed = Layout.playerSpeed; this.player.attachTo(bl); }
                        Player.caught = true;
                    }
                    bl = (Block)bl.getPrev();
                }
                bl = (Block)this.spriteList.first();
                while (bl != null) { bl.update((long)(int)elapsed); bl = (Block)bl.getPrev(); }
                this.player.update(elapsed);
                if (this.scrollX + 340 < this.player.getPosX()) this.mapView.scrollTo(this.scrollX, this.scrollY);
                this.elapsedTime = System.currentTimeMillis() - this.stateStartTime;
                if (this.elapsedTime > 1000L) { this.setState(2); statusText = this.strings.getString(53); }
                this.scrollBackground(elapsed);
                return;
            default:
                break;
        }
    }

    /**
     * Draws the world whenever state is not 0, then the overlay for the current state. The world
     * order is: background and layers, map, blocks, player with combo text, bubbles, pickups,
     * particles, then the HUD, so each later item covers the earlier ones.
     */
    public final void paint(Graphics g) {
        if (this.state != 0) {
            if (this.backgroundImages[SaveData.reserved] != null) {
                int i = this.bgScrollX;
                int j = 0;
                this.savedClipX = g.getClipX();
                this.savedClipY = g.getClipY();
                this.savedClipWidth = g.getClipWidth();
                this.savedClipHeight = g.getClipHeight();
                // the background is drawn twice so that it wraps around while scrolling
                g.drawImage(this.backgroundImages[SaveData.reserved], i, j, 0);
                // Example: with bgScrollX -150, the first copy starts at x -150 and the second is
                // drawn at 250, clipped to a width of 150, filling the gap on the right.
                g.setClip(400 - Math.abs(i), j, this.bgClipWidth, this.bgClipHeight);
                g.drawImage(this.backgroundImages[SaveData.reserved], 400 - Math.abs(i), j, 0);
                g.setClip(this.savedClipX, this.savedClipY, this.savedClipWidth, this.savedClipHeight);
                if (this.layerImages[SaveData.reserved][0] != null) g.drawImage(this.layerImages[SaveData.reserved][0], this.layerPosA[0], this.layerPosA[1], 0);
                if (this.layerImages[SaveData.reserved][1] != null) g.drawImage(this.layerImages[SaveData.reserved][1], this.layerPosB[0], this.layerPosB[1], 0);
            }
            if (this.mapView != null) this.mapView.paint(g);
            for (Sprite s = this.spriteList.last(); s != null; s = s.getNext()) s.paint(g, this.scrollX, this.scrollY);
            if (this.player != null) {
                this.player.paint(g, this.scrollX, this.scrollY);
                if (Player.caught) {
                    // Combo text is drawn one line above the bonus text, both centred on (200,
                    // 120) and raised by textOffset.
                    TextRenderer.drawText(g, this.comboText, 200 - TextRenderer.measureText(this.comboText, (byte)4) / 2, 120 - TextRenderer.textHeight(4) / 2 - TextRenderer.textHeight(4) - this.textOffset, 4);
                    TextRenderer.drawText(g, this.bonusText, 200 - TextRenderer.measureText(this.bonusText, (byte)4) / 2, 120 - TextRenderer.textHeight(4) / 2 - this.textOffset, 4);
                }
                this.currentEffect = (MessageBubble)this.effectPool.first();
                while (this.currentEffect != null) { this.currentEffect.paint(g, this.scrollX, this.scrollY); this.currentEffect = (MessageBubble)this.currentEffect.getPrev(); }
            }
            for (int i = 0; i < this.pickups.length; i++) {
                if (this.pickups[i].live) this.pickups[i].paint(g, this.scrollX, this.scrollY);
            }
            try {
                if (SaveData.reserved == 1 || SaveData.reserved == 6 || SaveData.reserved == 5) {
                    for (int i = 0; i < this.particles.length; i++) {
                        if (this.particles[i].state != -1) this.particles[i].paint(g, this.scrollX, this.scrollY);
                    }
                }
                g.drawImage(this.topBarImage, 0, 0, 0);
                g.drawImage(Assets.getImage(Assets.BAR_FRAME, 2), 60, 10, 0);
                // Draws the segments still remaining, from the drained edge up to x 134.
                for (int i = this.barStartX + this.fillLevel + 1; i <= 134; i++) g.drawImage(Assets.getImage(Assets.BAR_SEGMENT, 2), i, this.barY, 0);
                // Draws frame blinkFrame of the weather indicator chosen by indicatorIndex.
                if (this.indicatorImages[this.indicatorIndex] != null) GameUtil.drawTile(g, this.indicatorImages[this.indicatorIndex], this.blinkFrame, 5, 30, 29, 31);
            } catch (Exception e) { e.printStackTrace(); }
            if (lives > 0) {
                this.counterSprite.paint(g, 5, 6);
                // The lives count is drawn right of the counter sprite, and only while lives
                // remain.
                TextRenderer.drawText(g, this.livesText, 5 + this.counterSprite.getFrameWidth(), 5, 4);
            }
            // Score is right-aligned 100 px from the right edge; the attempts count 30 px from it.
            TextRenderer.drawText(g, this.scoreText, 400 - TextRenderer.measureText(this.scoreText, (byte)4) - 100, 5, 4);
            TextRenderer.drawText(g, this.attemptsText, 400 - TextRenderer.measureText(this.attemptsText, (byte)4) - 30, 5, 4);
        }
        int textX, textY;
        switch (this.state) {
            case 5:
                // In states 4 and 5 the message is drawn only after showMessage has wrapped it.
                if (this.textWritten) drawMessage(g, this.messageBox);
                break;
            case 1:
                textX = 200 - TextRenderer.measureText(statusText, (byte)4) / 2;
                textY = 120 - TextRenderer.textHeight(4) / 2;
                TextRenderer.drawText(g, statusText, textX, textY, 4);
                break;
            case 3:
                // Pause title in the bottom-right corner, 2 px in from both edges.
                textX = 400 - TextRenderer.measureText(this.titleText, (byte)4) - 2;
                textY = 240 - TextRenderer.textHeight(4) - 2;
                TextRenderer.drawText(g, this.titleText, textX, textY, 4);
                break;
            case 6:
                // Ending: full-screen images, the success sprite at (152, 102), and the fail
                // sprite once showFailSprite is set.
                g.drawImage(Assets.getImage(Assets.ENDING_BACKGROUND, 2), 0, 0, 0);
                g.drawImage(this.overlayImage, 0, 0, 0);
                this.successSprite.paint(g, 152, 102);
                if (showFailSprite) this.failSprite.paint(g, 0, 10);
                break;
            case 7:
                // Results layout: the title is centred at y 75, the panel 10 px below it, and the
                // stars 5 px right of and 6 px below the panel's corner, spaced by one frame
                // width.
                int sx = 200 - this.titleImage.getWidth() / 2;
                int sy = 75;
                g.drawImage(this.titleImage, sx, sy, 0);
                sx = 200 - this.subtitleImage.getWidth() / 2;
                sy += this.titleImage.getHeight() + 10;
                g.drawImage(this.subtitleImage, sx, sy, 0);
                sy += 6; sx += 5;
                this.starSpacing = this.starSprites[0].getFrameWidth();
                // With starLevel -1 the loop draws no star.
                for (int i = 0; i <= this.starLevel; i++) {
                    this.starSprites[i].paint(g, sx + i * this.starSpacing, sy);
                    if (this.starLevel == 0 && this.progressPercent >= Layout.oneStarPercent[SaveData.reserved]) this.starSprites[i].paint(g, sx + i * this.starSpacing, sy);
                    else if (this.starLevel == 1 && this.progressPercent >= Layout.twoStarPercent[SaveData.reserved]) this.starSprites[i].paint(g, sx + i * this.starSpacing, sy);
                    else if (this.starLevel == 2 && this.progressPercent >= Layout.threeStarPercent[SaveData.reserved]) this.starSprites[i].paint(g, sx + i * this.starSpacing - 1, sy);
                    else if (this.starLevel == 3 && this.progressPercent >= Layout.fourStarPercent[SaveData.reserved]) this.starSprites[i].paint(g, sx + i * this.starSpacing - 1, sy);
                }
                break;
            case 4:
                if (this.textWritten) drawMessage(g, this.messageBox);
                break;
            case 2:
                if (!statusText.equals("")) {
                    textX = 200 - TextRenderer.measureText(statusText, (byte)4) / 2;
                    textY = 120 - TextRenderer.textHeight(4) / 2;
                    TextRenderer.drawText(g, statusText, textX, textY, 4);
                }
                if (this.levelUpFlash) {
                    if (this.blinkOn) {
                        // Level-up lines are drawn at y 30 and 50 in font 5, only on the blink's
                        // visible half.
                        TextRenderer.drawText(g, this.levelLine1, 200 - TextRenderer.measureText(this.levelLine1, (byte)5) / 2, 30, 5);
                        TextRenderer.drawText(g, this.levelLine2, 200 - TextRenderer.measureText(this.levelLine2, (byte)5) / 2, 50, 5);
                    }
                }
                switch (this.state) {
                    // Pause icon in the top-right corner, where a tap right of x 360 in the top
                    // bar sends key -6.
                    case 2: g.drawImage(this.hudIcon, 400 - this.hudIcon.getWidth() - 2, 2, 0); break;
                }
                break;
        }
    }

    /**
     * Weather, despite the name: on levels 1, 5 and 6 it spawns and moves the particles and
     * switches the storm on and off; on other levels it does nothing.
     */
    private void scrollBackground(long elapsed) {
        if (SaveData.reserved == 1 || SaveData.reserved == 6 || SaveData.reserved == 5) {
            if (this.stormActive) {
                ++this.rainTicks;
                // On every fifth call during a storm, every free particle slot is started: kind 2
                // on level 5 and kind 1 on the others.
                if (this.rainTicks >= 5) {
                    for (int i = 0; i < this.particles.length; i++) {
                        int free = this.findFreeParticle();
                        if (free != -1) {
                            if (SaveData.reserved == 5) this.particles[free].init(2);
                            else this.particles[free].init(1);
                        }
                    }
                    this.rainTicks = 0;
                }
            }
            for (int i = 0; i < this.particles.length; i++) {
                if (this.particles[i].state != -1) this.particles[i].update(elapsed);
            }
            // The storm starts 20 s after stormTimer and ends 50 s after it, then the timer
            // restarts, giving 20 s of clear weather and 30 s of storm.
            if (!this.stormActive && System.currentTimeMillis() - this.stormTimer > 20000L) { this.setStorm(true); this.indicatorIndex = 1; }
            if (this.stormActive && System.currentTimeMillis() - this.stormTimer > 50000L) { this.setStorm(false); this.indicatorIndex = 0; this.stormTimer = System.currentTimeMillis(); }
        }
    }

    /**
     * Returns the first particle slot with state -1, or -1 when none is free.
     */
    private int findFreeParticle() {
        try {
            for (int i = 0; i < this.particles.length; i++) if (this.particles[i].state == -1) return i;
        } catch (Exception e) { e.printStackTrace(); }
        return -1;
    }

    /**
     * Acts only in play. If any of key bits 1, 2, 4 or 8 is down, they are cleared and player.step
     * is skipped that frame. Otherwise the pause key opens the menu, the player steps, and the
     * orientation-specific key opens the menu and pauses.
     */
    public final void handleInput() {
        if (this.state == 2) {
            if (GameScreen.isKeyDown(1) || GameScreen.isKeyDown(2) || GameScreen.isKeyDown(8) || GameScreen.isKeyDown(4)) {
                GameScreen.clearKeyBits(1); GameScreen.clearKeyBits(2); GameScreen.clearKeyBits(8); GameScreen.clearKeyBits(4);
            } else {
                if (GameScreen.isKeyDown(524288)) { this.host.pauseMenuScene(); this.host.showMenuScreen(); GameScreen.clearKeyBits(524288); }
                this.player.step();
                if (GameScreen.orientation == 1) {
                    if (GameScreen.isKeyDown(131072)) { this.host.pauseMenuScene(); this.host.showMenuScreen(); this.setState(3); GameScreen.clearKeyBits(131072); return; }
                } else if (GameScreen.isKeyDown(262144)) { this.host.pauseMenuScene(); this.host.showMenuScreen(); this.setState(3); GameScreen.clearKeyBits(262144); }
            }
        }
    }

    /**
     * Zeroes every block's matched count and the player's dropCount; it runs after each catch and
     * on reset.
     */
    public final void clearDropState() {
        for (Sprite s = (Block)this.spriteList.first(); s != null; s = s.getPrev()) ((Block)s).matched = 0;
        this.player.dropCount = 0;
    }

    /**
     * Keeps the scene flag and the player's storm mode in step.
     */
    private void setStorm(boolean active) {
        this.stormActive = active;
        this.player.setStormMode(active);
    }

    public final void setScrollOffset(int x, int y) { this.scrollX = x; this.scrollY = y; }
    /**
     * Restarts the state timer and clears pending keys, so that a key pressed in one state does
     * not act in the next.
     */
    public final void setState(int s) { this.state = s; this.stateStartTime = System.currentTimeMillis(); GameScreen.clearKeys(); }
    public final int getState() { return this.state; }

    /**
     * Stops the music and enters state 3, remembering the previous state and when the pause began.
     */
    public final void pause() {
        if (GameScreen.soundOn) this.host.soundPlayer.stop();
        if (this.state != 3) { this.savedState = this.state; this.setState(3); this.pauseStart = System.currentTimeMillis(); }
    }

    /**
     * Acts only when paused: it restarts the music and returns to the saved state.
     */
    public final void resume() {
        if (this.state != 3) return;
        if (GameScreen.soundOn) { this.host.soundPlayer.play((byte)2); this.host.soundPlayer.play((byte)2, -1); }
        this.setState(this.savedState);
        // shift the pickup timers by the time spent paused
        if (SaveData.reserved == 0) this.pickups[0].timer += System.currentTimeMillis() - this.pauseStart;
        else {
            this.pickups[1].timer += System.currentTimeMillis() - this.pauseStart;
            this.pickups[2].timer += System.currentTimeMillis() - this.pauseStart;
            this.pickups[0].timer += System.currentTimeMillis() - this.pauseStart;
        }
    }

    /**
     * Pushes the given block back into the list, then takes out another block and places it one
     * gap to the left of the list's last block, moving at Layout.blockSpeed. Exceptions are
     * printed and the placement is skipped.
     */
    private void dropBlock(Block block) {
        this.recycleBlock(block);
        this.spriteCount = this.spriteList.count();
        try {
            int x = ((Block)this.spriteList.last()).getPosX();
            Block newBlock;
            if (this.matchStreak < 25) {
                // Random index within the list's current count.
                newBlock = this.takeBlockAt(Math.abs(this.rng.nextInt()) % this.spriteCount);
                // A lockedColor pick is pushed back, and the next polled block is taken instead,
                // until one of another colour comes up.
                while (newBlock.priority == this.lockedColor) { this.recycleBlock(newBlock); newBlock = this.pollBlock(); }
            } else {
                // after 25 blocks without one, a block of the locked colour is forced
                int idx = 0;
                // Forced pick: walks from the head until it meets the first lockedColor block and
                // takes that index.
                Sprite s = (Block)this.spriteList.head();
                while (s != null) { if (s.priority == this.lockedColor) break; idx++; s = s.getPrev(); }
                newBlock = this.takeBlockAt(idx);
                this.matchStreak = 0;
            }
            newBlock.setPosX(x - newBlock.getWidth() - this.blockGap);
            newBlock.speed = Layout.blockSpeed;
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Removes the next block and marks it not live, so that update's pass check can score it once
     * it goes past the player.
     */
    private Block pollBlock() { Block b = (Block)this.spriteList.pop(); b.live = false; return b; }
    private Block takeBlockAt(int index) { Block b = (Block)this.spriteList.popAt(index); b.live = false; return b; }
    /**
     * Deactivates the block before returning it to the list.
     */
    private void recycleBlock(Block b) { b.deactivate(); this.spriteList.push(b); }

    /**
     * Takes a bubble from the two-bubble pool and activates it; releaseEffect deactivates a bubble
     * and puts it back.
     */
    public final MessageBubble obtainEffect() { MessageBubble mb = (MessageBubble)this.effectPool.pop(); mb.activate(); return mb; }
    public final void releaseEffect(MessageBubble mb) { mb.deactivate(); this.effectPool.push(mb); }

    /**
     * Parameters arrive as (y, x). In play, a tap below the top bar sends the tap key -5, and a
     * tap in the top bar right of x 360 sends -6; both orientations behave the same.
     */
    protected final void handlePointer(int y, int x) {
        this.tapKeyCode = -5;
        if (this.state == 2) {
            if (GameScreen.orientation == 0) {
                if (y >= this.topBarImage.getHeight()) { this.host.keyPressed(this.tapKeyCode); return; }
                if (y < this.topBarImage.getHeight() && x > 360) { this.host.keyPressed(-6); return; }
            } else {
                if (y >= this.topBarImage.getHeight()) { this.host.keyPressed(this.tapKeyCode); return; }
                if (y < this.topBarImage.getHeight() && x > 360) this.host.keyPressed(-6);
            }
        }
    }

    /**
     * Clears the tap key; the next handlePointer sets it back to -5.
     */
    protected final void releaseKey() { this.tapKeyCode = 0; }

    /**
     * Releases the map, the blocks and every image, and unloads asset groups 0 to 2. update and
     * paint dereference the fields cleared here, so startGame has to run again before either is
     * used.
     */
    public final void releaseResources() {
        this.mapView.release();
        for (int i = 0; i < this.blocks.length; i++) this.blocks[i].release();
        for (int i = 0; i < this.backgroundImages.length; i++) this.backgroundImages[i] = null;
        for (int i = 0; i < this.indicatorImages.length; i++) this.indicatorImages[i] = null;
        for (int i = 0; i < this.layerImages.length; i++)
            for (int j = 0; j < this.layerImages[0].length; j++) this.layerImages[i][j] = null;
        this.hudIcon = null;
        this.titleImage = null; this.subtitleImage = null; this.overlayImage = null; this.topBarImage = null;
        Assets.unloadGroup(0); Assets.unloadGroup(1); Assets.unloadGroup(2);
        this.mapView = null; this.player = null; this.spriteList = null;
        for (int i = 0; i < this.blocks.length; i++) this.blocks[i] = null;
        this.blocks = null; this.layerImages[0] = null; this.layerImages[1] = null; this.layerImages = null;
        this.layerPosA = null; this.layerPosB = null;
        if (this.particles != null) { for (int i = 0; i < this.particles.length; i++) this.particles[i] = null; }
    }

    // scrolls the background and, in fixed point, the parallax layers
    private void scrollParallax(long elapsed) {
        this.bgScrollX--;
        // Wraps after one full 400 px width, so that the two copies drawn by paint join up
        // seamlessly.
        if (this.bgScrollX < -400) this.bgScrollX = 0;
        this.bgClipWidth = Math.abs(this.bgScrollX);
        this.bgClipHeight = this.backgroundImages[SaveData.reserved].getHeight();
        if (this.layerImages[SaveData.reserved][0] != null || this.layerImages[SaveData.reserved][1] != null) {
            // Adds speed times elapsed, in fixed point, so that slow movement builds up over
            // frames.
            this.layerScrollAccum += MathUtil.mul(this.layerScrollSpeed, MathUtil.toFixed((int)elapsed));
            int step;
            // Only whole pixels move the layers; the fractional part stays in the accumulator.
            if ((step = MathUtil.toInt(this.layerScrollAccum)) > 0) {
                this.layerScrollAccum = MathUtil.sub(this.layerScrollAccum, MathUtil.toFixed(step));
                if (this.layerImages[SaveData.reserved][0] != null) {
                    // A layer wholly left of the view restarts at x 400, at the right edge.
                    if (this.layerPosA[0] < -this.layerImages[SaveData.reserved][0].getWidth()) this.layerPosA[0] = 400;
                    this.layerPosA[0] -= step;
                }
                if (this.layerImages[SaveData.reserved][1] != null) {
                    if (this.layerPosB[0] < -this.layerImages[SaveData.reserved][1].getWidth()) this.layerPosB[0] = 400;
                    this.layerPosB[0] -= step;
                }
            }
        }
    }

    /**
     * Wraps the text into lines of font 4 fitting the message box width and resets the box to zero
     * height at its middle. Because of textWritten, this runs once per message.
     */
    private void showMessage(String text) {
        if (!this.textWritten) {
            this.growStep = 3;
            this.boxOffsetX = 0;
            this.boxWidth = this.messageBox.width;
            this.boxTop = this.messageBox.height / 2;
            this.boxHeight = 0;
            Vector vec = TextWrapper.wrap(text, (byte)4, this.messageBox.width);
            this.textLines = new String[vec.size()];
            vec.copyInto(this.textLines);
            this.textWritten = true;
        }
    }

    /**
     * Clips to the box opened so far, draws the lines centred vertically in messageBox and
     * horizontally within r's width, then restores the clip.
     */
    private void drawMessage(Graphics g, Rect r) {
        this.savedClipX = g.getClipX(); this.savedClipY = g.getClipY();
        this.savedClipWidth = g.getClipWidth(); this.savedClipHeight = g.getClipHeight();
        g.setClip(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
        int startY = this.messageBox.y + (this.messageBox.height - (TextRenderer.textHeight(4)) * this.textLines.length) / 2;
        for (int i = 0; i < this.textLines.length; i++) {
            TextRenderer.drawText(g, this.textLines[i], (r.width - TextRenderer.measureText(this.textLines[i], (byte)4)) / 2, startY, 4);
            startY += TextRenderer.textHeight(4);
        }
        g.setClip(this.savedClipX, this.savedClipY, this.savedClipWidth, this.savedClipHeight);
    }

    // opens the message box vertically from its middle, a few pixels per call
    private void centerMessage(Rect r) {
        // Growth stops once the box leaves its bounds. Starting from boxTop 60 and height 0 and
        // adding 6 per call, the 21st call reaches boxTop -3 and height 126, and the next call
        // returns here.
        if (this.boxTop < 0 || 0 + this.boxWidth > r.width || this.boxTop + this.boxHeight > r.height) return;
        this.boxOffsetX = 0;
        this.boxWidth = r.width;
        if (this.growStep < r.height / 2) { this.boxTop -= this.growStep; this.boxHeight += 2 * this.growStep; }
        // For the 400 px box, boxX is 0, and boxY keeps the box centred on y 120.
        this.boxX = 200 - r.width / 2;
        this.boxY = 120 - this.boxHeight / 2;
    }
}
