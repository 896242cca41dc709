package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A block on the conveyor. Its colour is its priority; it moves right at speed and, once past
 * the right edge of the view, hands itself to MenuScene to be placed again on the left.
 */
public final class Block extends Sprite {

	/** Where the landing surface starts inside the image. */
	public int offsetX;
	public int offsetY;
	/** Set once the block has been counted as passed. */
	public boolean live;
	public int matched;
	public int order;

	private final int pointsStep;
	private Image image;
	private int accum;

	public Block(int colour, int pointsStep) {
		super(0, 0);
		this.priority = colour;
		this.pointsStep = pointsStep;
		this.speed = Layout.blockSpeed;
		this.width = 50;
		this.height = 30;
		reset();
	}

	/**
	 * Each colour is worth one more step than the one before it: colour 0 and 8 give 10.
	 */
	public final int getPoints() {
		return (priority % 8 + 1) * pointsStep;
	}

	public final void update(long time) {
		accum += MathUtil.mul(speed, MathUtil.toFixed((int) time));
		int i = MathUtil.toInt(accum);
		if (i > 0) {
			accum = MathUtil.sub(accum, MathUtil.toFixed(i));
			posX += i;
		}
		if (posX > handler.scrollX + 400) {
			handler.pendingBlock = this;
		}
	}

	public final void reset() {
		image = Assets.getImage(Assets.BLOCK_SHEET, 2);
	}

	public final void release() {
		image = null;
	}

	public final void paint(Graphics g, int cameraX, int cameraY) {
		if (image != null) {
			GameUtil.drawTile(g, image, priority, posX - cameraX, posY - cameraY, width, height);
		}
	}
}
