/*
 * Runs a MIDP full-screen canvas as a state machine driven by its own game thread. Each pass of
 * run reads the static key bits, updates the current state, draws into a fixed 400x240 back buffer
 * and then asks the canvas to repaint it, turning the buffer a quarter turn when orientation is 1.
 * State 0 asks about sound, 1 plays a splash animation, 2 shows an animated title, 3 hands input,
 * update and drawing to a MenuScreen, and 4 hands them to a MenuScene, whose callbacks such as
 * enterMenuScene, pauseMenuScene, resetGame and advanceLevel switch the state back and forth. Key
 * and pointer callbacks write static bit masks that the loop reads and clears. run and paint share
 * a frameReady flag so each frame waits for the previous repaint, and hideNotify and showNotify
 * stop and restart the loop by nulling or replacing gameThread.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Layout, Runnable {

    //Time Holders
    private long fpsTimer = 0L;
    /**
     * Frame count within the current one-second window that starts at fpsTimer.
     */
    private int fps;
    private long now;
    private long frameStart;
    /**
     * Milliseconds from frameStart, taken just after the previous repaint request, to the start of
     * this pass, so it includes the wait for paint; only passes where it is under 100 do any
     * update or drawing.
     */
    private long elapsed;
    /**
     * Start time of state 1; the splash moves on to state 2 once 3000 ms have passed since it.
     */
    private long stateStartTime = 0L;
    
    
    //Loading Vaibles
    public static boolean showLoading = false;
    /**
     * Text drawn by paint while showLoading is set; showLoading(boolean) reloads it from string 33
     * of the locale table on every call.
     */
    private static String loadingText = "";
    
    /**
     * Thread that run loops on; run exits as soon as this no longer refers to the running thread,
     * so nulling or replacing it is how a loop is ended.
     */
    private Thread gameThread;
    private boolean paused;
    
    //rendering
    public static boolean hasPointerEvents;
    /**
     * Every state draws here in 400x240 coordinates, and paint copies the result to the real
     * canvas.
     */
    private Graphics backGraphics; // used to paint on backBufer image
    public boolean stopped = false;
    public Graphics canvasGraphics;

    public Image backBuffer;
    public Image spareImage;
    
    //input Handler
    private static int keysDown;
    /**
     * keysHeld is the OR of key bits pressed and not yet released; keysDown holds only the bits of
     * the latest press, replacing earlier ones, and keysUp those of the latest release. Every
     * mapped value carries the sign bit, so a press leaves keysHeld negative until any release or
     * clearKeys.
     */
    private static int keysHeld;
    private static int keysUp;

    
    //UI
    private MessageBox messageBox;
    
    /**
     * Screen state: 0 sound prompt, 1 splash animation, 2 title, 3 menu screen, 4 menu scene; run,
     * paint and the pointer handlers all switch on it.
     */
    private int state = 0;
    private LocaleManager textTable;
    
    /**
     * Sprite sheet for the splash, loaded when state 0 is left and dropped when state 1 ends.
     */
    private Image animFrames;
    private Image menuBackground;
    
    private Image leftButtonImage;
    private Image rightButtonImage;
    
    SoundPlayer soundPlayer;
    
    //sound
    public static boolean soundOn;
    
    public static boolean vibrationOn;
    private MenuScreen menuScreen;
    private MenuScene menuScene;
    /**
     * 0 draws the buffer as it is, 1 draws it turned a quarter turn; sizeChanged derives it from
     * landscape, and mapKey and paint switch on it.
     */
    public static int orientation;
    /**
     * Set when the canvas is neither 400x240 nor 240x400; paint then shows only the label and key
     * presses are ignored.
     */
    private boolean unsupportedSize;
    private static boolean landscape;
    private String label;
    
    /**
     * Handshake with paint: run clears it before repaint and sleeps in 40 ms steps until paint
     * sets it, so frames never overlap in the back buffer.
     */
    private boolean frameReady = false;
    private long lastTime = 0L;
    private long prevTime = 0L;
    /**
     * Set by hideNotify when the menu scene is in its state 4, so the next showNotify returns
     * early and leaves the thread as it is.
     */
    private static boolean skipResume = false;

    //splash to menu animation
    private int frameRows;
    private int frameCols;
    private int frameIndex = 0;
    private int animTicks;
    /**
     * Milliseconds carried between passes so partial 200 ms splash ticks are not lost when a pass
     * is short; moveRemainder and flipRemainder do the same for 20 ms moves and 500 ms blinks.
     */
    private int animRemainder;
    
    //title menu animation varibles
    private static int angleStart = MathUtil.mul(12868, MathUtil.toFixed(2));
    private static int angleStep = MathUtil.fraction(MathUtil.toFixed(360), angleStart);
    
    /**
     * The three title images start at spawnX/spawnY and move from posX/posY along velX/velY; velX,
     * velY, tmpX and tmpY hold MathUtil fixed-point values.
     */
    private int[] spawnX;
    private int[] spawnY;
    private int[] posX;
    private int[] posY;    
    private int tmpX;
    private int tmpY;
    private int velX;
    private int velY;
    private int dampingA = 15;
    private int dampingB = 15;
    private long moveRemainder;
    private long flipRemainder;
    private boolean blinkOn;
    
    /**
     * Builds everything state 0 needs: the locale strings, the size check against the real canvas,
     * the 400x240 buffer, the sound prompt box and the title animation's start points and
     * velocity. The box is centred at ((400 - width) / 2, (240 - height) / 2), so a 200-wide box
     * starts at x 100.
     */
    public GameScreen() {
        super();        
        this.setFullScreenMode(true);
        GameScreen.hasPointerEvents = this.hasPointerEvents();
        GameScreen.orientation = 1;
        this.textTable = LocaleManager.getInstance();
        this.textTable.load();
        if (GameScreen.orientation == 1) {
            this.unsupportedSize = false;
            this.label = this.textTable.getString(55);
        }
        else {
            this.unsupportedSize = false;
            this.label = this.textTable.getString(54);
        }
        // Sets landscape and unsupportedSize from the real canvas size before anything is drawn.
        this.sizeChanged(this.getWidth(), this.getHeight());
        this.backBuffer = Image.createImage(400, 240);
        this.backGraphics = this.backBuffer.getGraphics();
        TextRenderer.init();
        this.soundPlayer = new SoundPlayer();
        this.messageBox = new MessageBox(this.textTable.getString(37), (byte)3, 400);
        this.messageBox.setPosition((400 - this.messageBox.width) / 2, (240 - this.messageBox.height) / 2);
        this.menuScene = new MenuScene(this);
        
        this.leftButtonImage = Assets.getImage(Assets.leftButtonId, 1);            
        this.rightButtonImage = Assets.getImage(Assets.rightButtonId, 1);                    
        
        //build titlemwnu screen animation
        this.spawnX = new int[3];
        this.spawnY = new int[3];
        this.posX = new int[3];
        this.posY = new int[3];                        
        // Each spawn point sits further left by the widths of the images ahead of it plus a gap,
        // and 40 px plus one image-3 height lower, so the three enter one after another on
        // separate rows. With image 3 at 100 px wide, spawnX[0] is -130.
        this.spawnX[0] = -(Assets.getImage(3, 0).getWidth() + 30);
        this.spawnY[0] = 100;
        this.posX[0] = this.spawnX[0];
        this.posY[0] = this.spawnY[0];
        this.spawnX[1] = -(Assets.getImage(3, 0).getWidth() + Assets.getImage(5, 0).getWidth() + 50);
        this.spawnY[1] = this.spawnY[0] + Assets.getImage(3, 0).getHeight() + 40;
        this.posX[1] = this.spawnX[1];
        this.posY[1] = this.spawnY[1];
        this.spawnX[2] = -(Assets.getImage(3, 0).getWidth() + Assets.getImage(5, 0).getWidth() + 50 + Assets.getImage(4, 0).getWidth() + 50);
        this.spawnY[2] = this.spawnY[1] + Assets.getImage(3, 0).getHeight() + 40;
        this.posX[2] = this.spawnX[2];
        this.posY[2] = this.spawnY[2];
        // Speed 15 along an angle built with MathUtil's fixed-point helpers; velY uses the negated
        // sine because screen y grows downward, so a positive sine moves the images up.
        int angle = MathUtil.fraction(MathUtil.toFixed(this.dampingB), GameScreen.angleStep);
        this.velX = MathUtil.mul(MathUtil.toFixed(this.dampingA), MathUtil.cos(angle));
        this.velY = MathUtil.mul(MathUtil.toFixed(this.dampingA), -MathUtil.sin(angle));
        // Orientation follows the landscape flag that sizeChanged has just set.
        if (GameScreen.landscape) {
            GameScreen.orientation = 1;
        }
        else {
            GameScreen.orientation = 0;
        }
    }
    
    /**
     * One pass per repaint: input, then update, then drawing, each in its own try so a failure in
     * one stage is printed and the later stages still run. An exception elsewhere in a pass is
     * printed and the loop goes on until gameThread changes.
     */
    public final void run() {
        
        Thread thread = Thread.currentThread();
        while (thread == this.gameThread) {
            try {
                this.now = System.currentTimeMillis();
                this.elapsed = System.currentTimeMillis() - this.frameStart;
                if (this.prevTime == 0L) {
                    this.prevTime = System.currentTimeMillis();
                    this.lastTime = System.currentTimeMillis();
                }
                else {
                    this.prevTime = this.lastTime;
                    this.lastTime = System.currentTimeMillis();
                }
                // Gap between this pass and the previous one; the first pass gives 0.
                final long dt = this.lastTime - this.prevTime;
                // A gap over 3 s is handled as a hide followed by a show: in state 4 with a
                // running scene, hideNotify ends this loop and showNotify starts a new thread.
                // This pass does no update or drawing.
                if (dt > 3000L) {
                    this.hideNotify();
                    this.showNotify();
                }
                else if (this.elapsed < 100L) {
                    try {
                        switch (this.state) {
                            case 0: {
                                // Bits 131072 and 16 choose sound on and 262144 chooses sound off;
                                // either way the splash sheet is loaded, its timer starts and the
                                // prompt box is dropped.
                                if (isKeyDown(131072) || isKeyDown(16)) {
                                    soundOn = true;
                                    this.animFrames = Assets.getImage(0, 0);
                                    this.state = 1;
                                    this.stateStartTime = System.currentTimeMillis();
                                    this.messageBox = null;
                                } else if (isKeyDown(262144)) {
                                    soundOn = false;
                                    this.animFrames = Assets.getImage(0, 0);
                                    this.state = 1;
                                    this.stateStartTime = System.currentTimeMillis();
                                    this.messageBox = null;
                                }
                                // Keys are cleared every pass, so only a press seen in this pass
                                // counts.
                                clearKeys();
                                break;
                            }
                            case 1: {
                                clearKeys();
                                break;
                            }
                            case 2: {
                                // Fire leaves the title. Title images, music and asset groups 0
                                // and 1 are released before the menu screen is built.
                                if (isKeyDown(16)) {
                                    this.soundPlayer.stop();
                                    this.soundPlayer.release();
                                    this.animFrames = null;
                                    this.menuBackground = null;
                                    this.leftButtonImage = null;
                                    this.rightButtonImage = null;
                                    Assets.unloadGroup(0);
                                    Assets.unloadGroup(1);
                                    this.openMenuScreen();
                                    this.state = 3;
                                }
                                clearKeys();
                                break;
                            }
                            case 3: {
                                this.menuScreen.handleInput();
                                break;
                            }
                            case 4: {
                                this.menuScene.handleInput();
                                break;
                            }
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    final long frameTime = this.elapsed;
                    try {
                        switch (this.state) {
                            case 1: {
                                // Worked case: passes of 60 ms give totals 60, 120, 180, then 240,
                                // which yields one tick and carries 40. frameIndex stops at 5, so
                                // the splash shows at most six cells.
                                this.animTicks = (int)(frameTime + this.animRemainder) / 200;
                                this.animRemainder += (int)(frameTime - this.animTicks * 200);
                                if (this.animTicks > 0 && this.frameIndex < 5) {
                                    ++this.frameIndex;
                                }
                                // The sheet is dropped before the title background and music are
                                // loaded, so both are not held at once; a failed music load is
                                // ignored and the title still starts.
                                if (System.currentTimeMillis() - this.stateStartTime > 3000L) {
                                    this.animFrames = null;
                                    System.gc();
                                    Assets.releaseImage(0, 0);
                                    this.menuBackground = Assets.getImage(1, 0);
                                    try {
                                        this.soundPlayer.load((byte)0);
                                    }
                                    catch (Exception ex) {}
                                    this.state = 2;
                                    break;
                                }
                                break;
                            }
                            case 2: {
                                // Restarts the title music whenever it is not playing while sound
                                // is on.
                                if (GameScreen.soundOn && this.soundPlayer != null && !this.soundPlayer.isPlaying()) {
                                    try {
                                        this.soundPlayer.play((byte)0, -1);
                                    }
                                    catch (Exception ex) {}
                                }
                                // Images move once per 20 ms: a 50 ms pass gives 2 steps and
                                // carries 10 ms. Each position is moved by velocity times steps in
                                // fixed point and converted back to whole pixels.
                                final int steps = (int)(frameTime + this.moveRemainder) / 20;
                                this.moveRemainder += frameTime - steps * 20;
                                if (steps > 0) {
                                    final int velocity = MathUtil.toFixed(steps);
                                    for (int i = 0; i < this.posX.length; ++i) {
                                        this.tmpX = MathUtil.toFixed(this.posX[i]);
                                        this.tmpY = MathUtil.toFixed(this.posY[i]);
                                        this.tmpX = MathUtil.add(this.tmpX, MathUtil.mul(this.velX, velocity));
                                        this.posX[i] = MathUtil.toInt(this.tmpX);
                                        this.tmpY = MathUtil.add(this.tmpY, MathUtil.mul(this.velY, velocity));
                                        this.posY[i] = MathUtil.toInt(this.tmpY);
                                    }
                                }
                                for (int j = 0; j < this.posX.length; ++j) {
                                    // An image past x 430, beyond the right edge of the 400-wide
                                    // buffer, jumps back to its own spawn point, so the three loop
                                    // across the screen.
                                    if (this.posX[j] > 430) {
                                        this.posX[j] = this.spawnX[j];
                                        this.posY[j] = this.spawnY[j];
                                    }
                                }
                                // The prompt text toggles once per pass that crosses a 500 ms
                                // boundary, even if the pass spans more than one.
                                final int flips = (int)(frameTime + this.flipRemainder) / 500;
                                this.flipRemainder += frameTime - flips * 500;
                                if (flips > 0) {
                                    if (this.blinkOn) {
                                        this.blinkOn = false;
                                        break;
                                    }
                                    this.blinkOn = true;
                                    break;
                                }
                                break;
                            }
                            case 3: {
                                // The menu screen is always advanced by a fixed 20 ms whatever the
                                // pass took, while the menu scene gets the measured frameTime.
                                this.menuScreen.update(20L);
                                break;
                            }
                            case 4: {
                                this.menuScene.update(frameTime);
                                break;
                            }
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // The buffer is cleared to black each pass before the state draws over it.
                    backGraphics.setColor(0);
                    backGraphics.fillRect(0, 0, 400, 240);
                    try {
                        switch (this.state) {
                            case 0: {
                                this.messageBox.paint(backGraphics);
                                backGraphics.drawImage(this.leftButtonImage, 2, 240 - this.leftButtonImage.getHeight() - 2, 0);
                                backGraphics.drawImage(this.rightButtonImage, 400 - this.rightButtonImage.getWidth() - 2, 240 - this.leftButtonImage.getHeight() - 2, 0);
                                break;
                            }
                            case 1: {
                                backGraphics.setColor(16777215);
                                backGraphics.fillRect(0, 0, 400, 240);
                                // The sheet is a grid of 209x94 cells; the clip shows one cell at
                                // (96, 73), which centres it in 400x240, and the sheet is shifted
                                // so the wanted cell lands there. With 3 columns, frameIndex 4 is
                                // column 1, row 1, drawn at (96 - 209, 73 - 94).
                                this.frameRows = this.animFrames.getHeight() / 94;
                                this.frameCols = this.animFrames.getWidth() / 209;
                                backGraphics.setClip(96, 73, 209, 94);
                                backGraphics.drawImage(this.animFrames, 96 - this.frameIndex % this.frameCols * 209, 73 - this.frameIndex / this.frameCols % this.frameRows * 94, 0);
                                // The clip is restored so later drawing is not cut to the cell.
                                backGraphics.setClip(0, 0, 400, 240);
                                break;
                            }
                            case 2: {
                                backGraphics.drawImage(this.menuBackground, 0, 0, 0);
                                // Image 3 uses slot 0, image 5 slot 1 and image 4 slot 2, matching
                                // the widths used for the spawn points; image 2 is drawn fixed at
                                // (50, 0) above them.
                                backGraphics.drawImage(Assets.getImage(3, 0), this.posX[0], this.posY[0], 0);
                                backGraphics.drawImage(Assets.getImage(4, 0), this.posX[2], this.posY[2], 0);
                                backGraphics.drawImage(Assets.getImage(5, 0), this.posX[1], this.posY[1], 0);
                                backGraphics.drawImage(Assets.getImage(2, 0), 50, 0, 0);
                                if (this.blinkOn) {
                                    // Text 1 in font 3 is centred horizontally, 10 px above the
                                    // bottom edge.
                                    TextRenderer.drawText(backGraphics, this.textTable.getString(1), (400 - TextRenderer.measureText(this.textTable.getString(1), (byte)3)) / 2, 240 - TextRenderer.textHeight(3) - 10, 3);
                                    break;
                                }
                                break;
                            }
                            case 3: {
                                this.menuScreen.render(backGraphics);
                                break;
                            }
                            case 4: {
                                this.menuScene.paint(backGraphics);
                                break;
                            }
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Cleared before repaint so the wait below cannot see a flag left by an earlier
                // paint.
                this.frameReady = false;
                this.repaint();
                if (System.currentTimeMillis() - this.fpsTimer > 1000L) {
                    this.fpsTimer = System.currentTimeMillis();
                    this.fps = 0;
                }
                else {
                    ++this.fps;
                }
                // Taken before the wait, so the next elapsed covers the paint and the sleeps.
                this.frameStart = System.currentTimeMillis();
                // Sleeps in 40 ms steps until paint runs, so a frame lasts at least 40 ms; if
                // paint never runs the loop stays here.
                while (!this.frameReady) {
                    Thread.sleep(40L);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * Copies the back buffer to the screen and then sets frameReady, which lets run start the next
     * frame. An unsupported size takes precedence over the loading text; both are drawn into the
     * back buffer first and so replace the last frame.
     */
    public final void paint(final Graphics graphics) {
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        try {
            if (this.unsupportedSize) {
                this.backGraphics.setColor(0);
                this.backGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                // Centres with the canvas size rather than 400x240, since the canvas here matches
                // neither accepted size.
                TextRenderer.drawText(this.backGraphics, this.label, (this.getWidth() - TextRenderer.measureText(this.label, (byte)4)) / 2, (this.getHeight() - TextRenderer.textHeight(4)) / 2, 4);
                if (GameScreen.orientation == 1) {
                    // Transform 5 is MIDP's 90-degree rotation, turning the 400x240 buffer into a
                    // 240x400 image.
                    graphics.drawRegion(this.backBuffer, 0, 0, this.backBuffer.getWidth(), this.backBuffer.getHeight(), 5, 0, 0, 0);
                }
                else {
                    graphics.drawImage(this.backBuffer, 0, 0, 0);
                }
            }
            else if (GameScreen.showLoading) {
                this.backGraphics.setColor(0);
                this.backGraphics.fillRect(0, 0, 400, 240);
                TextRenderer.drawText(this.backGraphics, GameScreen.loadingText, 400 / 2 - TextRenderer.measureText(GameScreen.loadingText, (byte)3) / 2, 240 / 2 - TextRenderer.textHeight(3) / 2, 3);
                if (GameScreen.orientation == 1) {
                    graphics.drawRegion(this.backBuffer, 0, 0, this.backBuffer.getWidth(), this.backBuffer.getHeight(), 5, 0, 0, 0);
                }
                else {
                    graphics.drawImage(this.backBuffer, 0, 0, 0);
                }
            }
            else if (GameScreen.orientation == 1) {
                graphics.drawRegion(this.backBuffer, 0, 0, this.backBuffer.getWidth(), this.backBuffer.getHeight(), 5, 0, 0, 0);
            }
            else {
                graphics.drawImage(this.backBuffer, 0, 0, 0);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // Set even when drawing failed, so run is never left waiting on a failed paint.
        this.frameReady = true;
    }

    // Builds the menu screen while the loading screen is shown.
    private void openMenuScreen() {
        
        try {
            showLoading(true);
            System.gc();
            // Built after a garbage collection while the loading text is up, since the title's
            // resources were released just before by the caller.
            this.menuScreen = new MenuScreen(this);
            this.menuScreen.show();
        }
        catch (Exception ex) {
            showLoading(false);
        }
        // Loading is hidden on both paths, twice after an exception, and the state becomes 3 even
        // if the menu screen failed to build.
        showLoading(false);
        this.state = 3;
    }

    /**
     * Drops the menu screen's images but keeps the object, so showMenuScreen can reload them; the
     * state is not changed.
     */
    public final void releaseMenuScreen() {
        try {
            if (this.menuScreen != null) {
                this.menuScreen.releaseImages();
            }
            System.gc();
        }
        catch (Exception ex) {}
    }

    /**
     * Reloads the menu screen images and returns to state 3; load failures are ignored.
     */
    public final void showMenuScreen() {
        try {
            System.gc();
            if (this.menuScreen != null) {
                this.menuScreen.loadImages();
            }
        }
        catch (Exception ex) {}
        this.state = 3;
    }

    /**
     * Replaces any earlier menu scene with a new one and starts it under the loading text, then
     * moves to state 4 even if starting failed.
     */
    public final void enterMenuScene() {
         
        try {
            showLoading(true);
            System.gc();
            this.menuScene = new MenuScene(this);
            this.menuScene.startGame();
        }
        catch (Exception ex) {
            showLoading(false);
        }
        showLoading(false);
        this.state = 4;
    }

    /**
     * Frees the scene's resources, printing any failure, and drops the reference; callers then set
     * a state other than 4, as resetGame and advanceLevel do.
     */
    public final void releaseMenuScene() {
        try {
            if (this.menuScene != null) {
                try {
                    this.menuScene.releaseResources();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            this.menuScene = null;
            System.gc();
        }
        catch (Exception ex) {}
    }

    /**
     * Unless the menu scene is in state 4, the menu is hidden and the menu screen set to state 7.
     * In state 4 a fresh menu screen is built. Ends in state 3 either way.
     */
    public final void pauseMenuScene() {
        try {
            if (this.menuScene.getState() != 4) {
                if (this.menuScene != null) {
                    this.menuScene.pause();
                }
                if (this.menuScreen != null) {
                    this.menuScreen.setState(7);
                }
            }
            else {
                this.menuScreen = new MenuScreen(this);
                this.menuScreen.show();
            }
        }
        catch (Exception ex) {}
        this.state = 3;
    }

    /**
     * Reloads the scene's images before resuming it, and returns to state 4 even when either call
     * fails.
     */
    public final void resumeMenuScene() {
        try {
            if (this.menuScene != null) {
                this.menuScene.loadImages();
                this.menuScene.resume();
            }
        }
        catch (Exception ex) {}
        this.state = 4;
    }

    /**
     * Abandons the running level: stops and resets sound only when sound is on, saves, frees the
     * scene and shows the menu screen again in state 3.
     */
    public final void resetGame() {
        clearKeys();
        if (GameScreen.soundOn) {
            try {
                this.soundPlayer.stop();
                this.soundPlayer.reset();
            }
            catch (Exception ex) {}
        }
        // The menu screen is reset to state 0 and saved before the menu scene is released.
        this.menuScreen.setState(0);
        SaveData.saveAll();
        this.releaseMenuScene();
        this.showMenuScreen();
        this.state = 3;
    }

    /**
     * Ends a level with result level: the score is saved under the current reserved index, and
     * reaching Layout.twoStarPercent for that index moves reserved to the next one, wrapping from
     * 7 to 0. Example: reserved 2, level 80 and a threshold of 70 make reserved 3.
     */
    public final void advanceLevel(final int level) {
        clearKeys();
        if (GameScreen.soundOn) {
            this.soundPlayer.stop();
            this.soundPlayer.reset();
        }
        try {
            // Stores score at index reserved of the current slot's stats before reserved may
            // advance.
            SaveData.slotStats[SaveData.currentSlot][SaveData.reserved] = SaveData.score;
            SaveData.saveAll();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // Layout.twoStarPercent and each slot's stats row are indexed by reserved, so both need at
        // least 8 entries for the range 0 to 7 kept here.
        if (level >= Layout.twoStarPercent[SaveData.reserved]) {
            if (SaveData.reserved < 7) {
                ++SaveData.reserved;
            }
            else {
                SaveData.reserved = 0;
            }
        }
        this.releaseMenuScene();
        this.showMenuScreen();
        System.gc();
        this.state = 3;
        // Set after showMenuScreen, so it overrides whatever resume left.
        this.menuScreen.setState(13);
    }

    /**
     * Called by the platform when the canvas is hidden, and by run after a long gap. With the
     * scene in its state 4 it only marks the next showNotify to be skipped. Otherwise, while a
     * level runs and the scene is in neither state 1 nor 6, it pauses into the menu screen, stops
     * and releases the music and ends the loop by nulling gameThread.
     */
    protected final void hideNotify() {
        if (this.menuScene != null && this.menuScene.getState() == 4) {
            GameScreen.skipResume = true;
            return;
        }
        // pauseMenuScene and showMenuScreen both set state 3, so the restarted loop resumes in the
        // menu screen.
        if (this.state == 4 && this.menuScene != null && this.menuScene.getState() != 1 && this.menuScene.getState() != 6) {
            this.pauseMenuScene();
            this.showMenuScreen();
            if (GameScreen.soundOn && this.soundPlayer != null) {
                try {
                    this.soundPlayer.stop();
                    this.soundPlayer.release();
                }
                catch (Exception ex) {}
            }
            this.stopped = true;
            this.gameThread = null;
        }
        clearKeys();
    }

    /**
     * Starts a new loop only when none is running, resetting frameStart and fpsTimer for it; in
     * state 2 with sound on it reloads and replays the title music.
     */
    protected final void showNotify() {
        // Recorded before the skip check, so every resume with a level in place updates
        // stateStartTime.
        if (this.menuScene != null) {
            this.menuScene.stateStartTime = System.currentTimeMillis();
        }
        if (GameScreen.skipResume) {
            GameScreen.skipResume = false;
            return;
        }
        clearKeys();
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.frameStart = System.currentTimeMillis();
            this.fpsTimer= 0L;
            this.gameThread.start();
        }
        if (this.state == 2 && GameScreen.soundOn && this.soundPlayer != null) {
            try {
                this.soundPlayer.load((byte)0);
                this.soundPlayer.play((byte)0, -1);
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Accepts only 400x240, which clears landscape, and 240x400, which sets it; any other size
     * sets unsupportedSize and keeps the previous landscape value. orientation is then derived
     * from landscape: 1 for 240x400, 0 for 400x240.
     */
    public final void sizeChanged(final int width, final int height) {
        if (GameScreen.orientation == 0) {
            if (width == 400 && height == 240) {
                GameScreen.landscape = false;
                this.unsupportedSize = false;
            }
            else if (height == 400 && width == 240) {
                GameScreen.landscape = true;
                this.unsupportedSize = false;
            }
            else {
                this.unsupportedSize = true;
            }
        }
        else if (width == 400 && height == 240) {
            GameScreen.landscape = false;
            this.unsupportedSize = false;
        }
        else if (height == 400 && width == 240) {
            GameScreen.landscape = true;
            this.unsupportedSize = false;
        }
        else {
            this.unsupportedSize = true;
        }
        if (GameScreen.landscape) {
            GameScreen.orientation = 1;
        }
        else {
            GameScreen.orientation = 0;
        }
    }

    /**
     * Ignored when the size is unsupported. Each press replaces keysDown with the new key's bits
     * and adds them, with the sign bit, to keysHeld.
     */
    public final void keyPressed(final int keyCode) {
        if (!this.unsupportedSize) {
            GameScreen.keysDown = mapKey(keyCode);
            GameScreen.keysHeld |= GameScreen.keysDown | 0x80000000;
        }
    }

    /**
     * Removes the released key's bits from keysHeld; since every mapped value includes the sign
     * bit, any release also clears that bit.
     */
    public final void keyReleased(final int keyCode) {
        if (!this.unsupportedSize) {
            GameScreen.keysUp = mapKey(keyCode);
            GameScreen.keysHeld &= ~GameScreen.keysUp;
        }
    }

    // Translates a key code into a key bit, swapping directions when rotated.
    private static int mapKey(final int keyCode) {
        // Orientation 0 maps -3 to 2, -4 to 1, -8 to 8, -9 to 4, KEY_NUM2 to 512 and KEY_NUM8 to
        // 2048; orientation 1 maps -3 to 8, -4 to 4, -8 to 1, -9 to 2, KEY_NUM4 to 512 and
        // KEY_NUM6 to 2048. -5, -6 and -7 give 16, 131072 and 262144 in both.
        int keyBits = 0;
        if (GameScreen.orientation == 0) {
            switch (keyCode) {
                case -3: {
                    keyBits = 2;
                    break;
                }
                case -4: {
                    keyBits = 1;
                    break;
                }
                case -5: {
                    keyBits = 16;
                    break;
                }
                case -6: {
                    keyBits = 131072;
                    break;
                }
                case -7: {
                    keyBits = 262144;
                    break;
                }
                case -8: {
                    keyBits = 8;
                    break;
                }
                case -9: {
                    keyBits = 4;
                    break;
                }
                case KEY_NUM2: {
                    keyBits = 512;
                    break;
                }
                case KEY_NUM8: {
                    keyBits = 2048;
                    break;
                }
            }
        }
        else {
            switch (keyCode) {
                case -3: {
                    keyBits = 8;
                    break;
                }
                case -4: {
                    keyBits = 4;
                    break;
                }
                case -5: {
                    keyBits = 16;
                    break;
                }
                case -6: {
                    keyBits = 131072;
                    break;
                }
                case -7: {
                    keyBits = 262144;
                    break;
                }
                case -8: {
                    keyBits = 1;
                    break;
                }
                case -9: {
                    keyBits = 2;
                    break;
                }
                case KEY_NUM4: {
                    keyBits = 512;
                    break;
                }
                case KEY_NUM6: {
                    keyBits = 2048;
                    break;
                }
            }
        }
        // The sign bit is always added, so an unmapped code returns only Integer.MIN_VALUE, which
        // matches none of the masks this class tests.
        return keyBits | Integer.MIN_VALUE;
    }

    /**
     * True when any bit of mask is held; a mask of Integer.MIN_VALUE tests whether some key was
     * pressed since the last release.
     */
    public static boolean isKeyHeld(final int mask) {
        return (GameScreen.keysHeld & mask) != 0x0;
    }

    /**
     * Tests only the most recent press, which stays set until clearKeys or clearKeyBits removes
     * it.
     */
    public static boolean isKeyDown(final int mask) {
        return (GameScreen.keysDown & mask) != 0x0;
    }

    /**
     * Consumes bits of the latest press only; keysHeld is left alone.
     */
    public static void clearKeyBits(final int mask) {
        GameScreen.keysDown &= ~mask;
    }

    public static void clearKeys() {
        GameScreen.keysDown = 0;
        GameScreen.keysHeld = 0;
        GameScreen.keysUp = 0;
    }

    /**
     * Same as keyPressed, but it also works when the size is unsupported.
     */
    public final void pressKey(final int keyCode) {
        GameScreen.keysDown = mapKey(keyCode);
        GameScreen.keysHeld |= GameScreen.keysDown;
    }

    /**
     * Drags are passed on only in state 3, with x mirrored to 240 - x to match the rotated layout.
     */
    protected final void pointerDragged(final int x, final int y) {
        switch (this.state) {
            case 2:
                break;
            case 1:
                break;
            case 0:
                break;
            case 3:
                if (this.menuScreen != null) {
                    this.menuScreen.onPointerDragged(240 - x, y);
                    break;
                }
                break;
        }
    }

    /**
     * States 3 and 4 receive presses as (240 - x, y); the title ignores presses and acts on
     * release instead.
     */
    protected final void pointerPressed(final int x, final int y) {
        switch (this.state) {
            case 1:
                break;
            case 2:
                break;
            case 0:
                break;
            case 3:
                if (this.menuScreen != null) {
                    this.menuScreen.onPointerPressed(240 - x, y);
                    break;
                }
                break;
            case 4:
                if (this.menuScene != null) {
                    this.menuScene.handlePointer(240 - x, y);
                    break;
                }
                break;
        }
    }

    /**
     * Left button region: x above 0 and below the image width plus 4, y within the image height
     * plus 4 of the bottom edge at 240. With a 30x20 image, (10, 225) hits because 10 < 34 and 225
     * > 216.
     */
    public final boolean inLeftButton(final int x, final int y) {
        return this.leftButtonImage != null && x > 0 && this.leftButtonImage.getWidth() + 4 > x && 240 - this.leftButtonImage.getHeight() - 4 < y && 240 > y;
    }

    /**
     * Same region size as inLeftButton, placed against the right edge of the 400-wide buffer.
     */
    public final boolean inRightButton(final int x, final int y) {
        return this.leftButtonImage != null && 400 - (this.leftButtonImage.getWidth() + 4) < x && 400 > x && 240 - this.leftButtonImage.getHeight() - 4 < y && 240 > y;
    }

    protected final void pointerReleased(final int x, final int y) {
        // keyReleased(0) maps to the sign bit alone, so each pointer release clears that bit from
        // keysHeld and sets keysUp to it.
        this.keyReleased(0);
        switch (this.state) {
            case 1:
                break;
            case 2: {
                // A tap on the title is turned into key -5, bit 16, which run reads as the press
                // that leaves the title.
                this.keyPressed(-5);
                break;
            }
            case 0: {
                if (this.state == 4) {
                    break;
                }
                final int rotatedX = 240 - x;
                if (GameScreen.orientation == 1) {
                    if (rotatedX > 200 && y < 40) {
                        this.keyPressed(-6);
                    }
                    if (rotatedX > 200 && y > 360) {
                        this.keyPressed(-7);
                        break;
                    }
                }
                break;
            }
            case 3: {
                // The menu screen may switch to state 4 while handling the release, so the state
                // is checked again before the corner taps.
                if (this.menuScreen != null) {
                    this.menuScreen.onPointerReleased(240 - x, y);
                }
                if (this.state == 4) {
                    break;
                }
                // With orientation 1, a tap with mirrored x over 200 and y below 40 acts as key
                // -6, and one with y over 360 acts as key -7.
                final int rotatedX = 240 - x;
                if (GameScreen.orientation == 1) {
                    if (rotatedX > 200 && y < 40) {
                        this.keyPressed(-6);
                    }
                    if (rotatedX > 200 && y > 360) {
                        this.keyPressed(-7);
                        break;
                    }
                }
                break;
            }
            case 4: {
                if (this.menuScene != null) {
                    // A release during a level goes to the scene's own releaseKey rather than to
                    // the key bits.
                    this.menuScene.releaseKey();
                    break;
                }
                break;
            }
        }
    }

    /**
     * Each call, showing or hiding, sets the flag, reloads text 33, requests a repaint and starts
     * a new LoaderThread given this screen.
     */
    private void showLoading(final boolean showLoading) {
        GameScreen.showLoading = showLoading;
        GameScreen.loadingText = LocaleManager.getInstance().getString(33);
        this.repaint();
        new LoaderThread(this).start();
    }
}
