package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Something that flies over the level from the right: its kind, kept as priority, is 17 a life,
 * 18 a hazard or 19 a refill of the bar. While live it flies left; once past the left edge of
 * the view it waits a while, longer for each kind, and flies again from 800 pixels right of it.
 */
public final class Pickup extends Sprite {

	public boolean live;
	/** Set once the player has taken it on this flight. */
	public boolean consumed;
	/** When the wait before the next flight began. */
	public long timer;

	private Image image;
	private int accum;

	public Pickup(int kind) {
		super(0, 0);
		this.priority = kind;
		this.speed = Layout.pickupSpeed;
		this.width = 24;
		this.height = 24;
		this.image = Assets.getImage(Assets.PICKUP_SHEET, 2);
	}

	public final void update(long time) {
		accum += MathUtil.mul(speed, MathUtil.toFixed((int) time));
		int i = MathUtil.toInt(accum);
		if (i > 0) {
			accum = MathUtil.sub(accum, MathUtil.toFixed(i));
			posX -= i;
		}
		if (posX < handler.scrollX - width) {
			live = false;
			timer = System.currentTimeMillis();
		}
	}

	/**
	 * The wait is 5 s for a life, 10 s for a hazard and 15 s for a refill.
	 */
	public final void idle(long time) {
		if (System.currentTimeMillis() - timer > (priority - 16) * 5000L) {
			posX = handler.scrollX + 800;
			consumed = false;
			activate();
			live = true;
		}
	}

	public final void paint(Graphics g, int cameraX, int cameraY) {
		if (isActive() && image != null) {
			GameUtil.drawTile(g, image, priority - 17, posX - cameraX, posY - cameraY, width, height);
		}
	}
}
