package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The jumper. It rides the block it is attached to; fire jumps, and fire once more in the air
 * jumps again (phase 6, whose landing scores twice). In the air it drifts left at speed while
 * the blocks run right beneath it, so it lands on one further back. The view follows a jump
 * that starts within 60 pixels of the right edge. A block carries its rider out of the view,
 * and falling off the bottom costs a life.
 */
public final class Player extends Sprite {

	/** Standing on a block. */
	public static boolean caught;
	/** Fallen; the life is already taken. */
	public static boolean missed;

	/** 0 and 4 riding, 5 rising, 7 falling, 8 knocked down or carried off (falls through the blocks). */
	public int mode;
	/** 6 after the second jump of a jump, 0 otherwise. */
	public int phase;
	/** The board cell of the last landing, and of the one before it. */
	public int curCol;
	public int curRow;
	public int prevCol;
	public int prevRow;
	/** Jumps since the last landing. */
	public int dropCount;

	private Block base;
	private int baseX;
	private int velY;
	private int accX;
	private int accY;
	private boolean storm;
	private Image image;

	public Player(int x, int y) {
		super(x, y);
		this.width = 24;
		this.height = 30;
		caught = false;
		missed = false;
		reset();
	}

	public final void setMode(int mode) {
		this.mode = mode;
		if (mode == 8 && velY < 0) {
			velY = 0;
		}
	}

	/**
	 * Stands the player on the block and takes its board cell. It does not set caught.
	 */
	public final void attachTo(Block block) {
		base = block;
		baseX = block.getPosX();
		posY = block.getPosY() + block.offsetY - height;
		velY = 0;
		accY = 0;
		curCol = (posX + width / 2) * 6 / 400;
		curRow = (posY + height) * 4 / 240;
	}

	/**
	 * Coming down onto the block's surface, the feet at most a block's height below it, with some
	 * of the player over the surface.
	 */
	public final boolean canCatch(Block block) {
		int feet = posY + height;
		int surface = block.getPosY() + block.offsetY;
		return mode != 8 && velY >= 0 && feet >= surface && feet <= surface + block.getHeight()
				&& posX + width > block.getPosX() + block.offsetX && posX < block.getPosX() + block.getWidth();
	}

	/**
	 * The body, less its feet, meets the block.
	 */
	public final boolean overlaps(Block block) {
		return GameUtil.rectsIntersect(posX, posY, width, height - 2, block.getPosX(), block.getPosY() + block.offsetY,
				block.getWidth(), block.getHeight() - block.offsetY);
	}

	/**
	 * Play input of one frame.
	 */
	public final void step() {
		if (GameScreen.isKeyDown(16)) {
			GameScreen.clearKeyBits(16);
			if (caught && mode != 8) {
				caught = false;
				prevCol = curCol;
				prevRow = curRow;
				dropCount = 1;
				phase = 0;
				jump();
			} else if (!caught && dropCount == 1 && mode != 8 && !missed) {
				dropCount = 2;
				phase = 6;
				jump();
			}
		}
	}

	private void jump() {
		mode = 5;
		velY = -Layout.jumpSpeed;
	}

	public final void setStormMode(boolean storm) {
		this.storm = storm;
	}

	public final void update(long time) {
		int ms = (int) time;
		if (caught && base != null) {
			// The block is leaving the view, to be placed again on the left, or was placed there
			// in this frame already (it moved back): the player falls with nothing to land on.
			if (base.getPosX() < baseX || base.getPosX() > handler.scrollX + 400) {
				caught = false;
				mode = 8;
				return;
			}
			posX += base.getPosX() - baseX;
			baseX = base.getPosX();
			return;
		}
		// The fall speed grows by gravity every 100 ms, up to maxFallSpeed.
		velY = Math.min(velY + MathUtil.mul(Layout.gravity / 100, MathUtil.toFixed(ms)), Layout.maxFallSpeed);
		if (mode == 5 && velY >= 0) {
			mode = 7;
		}
		accY += MathUtil.mul(velY, MathUtil.toFixed(ms));
		int dy = MathUtil.toInt(accY);
		accY = MathUtil.sub(accY, MathUtil.toFixed(dy));
		posY += dy;
		// In a storm the wind holds the player back.
		accX += MathUtil.mul(storm ? Layout.stormSpeed : speed, MathUtil.toFixed(ms));
		int dx = MathUtil.toInt(accX);
		accX = MathUtil.sub(accX, MathUtil.toFixed(dx));
		posX -= dx;
		follow();
		if (posY > 240 && !missed) {
			missed = true;
			MenuScene.lives--;
			handler.setState(5);
		}
	}

	private void follow() {
		if (posX > handler.scrollX + 340) {
			handler.setScrollOffset(posX - 340, handler.scrollY);
		}
	}

	public final void reset() {
		image = Assets.getImage(Assets.PLAYER_IMAGE, 2);
	}

	public final void paint(Graphics g, int cameraX, int cameraY) {
		if (image != null && posY < 240) {
			g.drawImage(image, posX - cameraX, posY - cameraY, Graphics.TOP | Graphics.LEFT);
		}
	}
}
