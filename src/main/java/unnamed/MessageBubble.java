/*
 * Draws an icon and text that drift upward at a fixed rate and then ask their MenuScene owner to
 * release them: show places and timestamps the bubble, update moves it while active, and paint
 * draws it and hands it back after 2 s.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageBubble extends Sprite
{
	private MenuScene owner;
	private int accum;
	private int riseRate;
	private Image icon;
	private String text;
	private long shownAt;
	private int pixelsRose;

	public MessageBubble(MenuScene scene)
	{
		super(0, 0);
		// 40 pixels per 1000 ms in fixed point; update keeps the fraction in accum, so a 50 ms
		// step rises 2 pixels and a 10 ms step waits until a whole pixel has built up.
		this.riseRate = MathUtil.fraction(40, 1000);
		this.owner = scene;
	}

	public final void enable()
	{
		this.icon = null;
		this.text = null;
	}

	public final void update(long elapsed)
	{
		if (isActive())
		{
			this.accum += MathUtil.mul(this.riseRate, MathUtil.toFixed((int)elapsed));
			this.pixelsRose = MathUtil.toInt(this.accum);
			if (this.pixelsRose > 0)
			{
				this.accum = MathUtil.sub(this.accum, MathUtil.toFixed(this.pixelsRose));
				this.posY -= this.pixelsRose;
			}
		}
	}

	public final void paint(Graphics g, int x, int y)
	{
	    if (isActive()) {
	        if (this.icon != null) {
	            g.drawImage(this.icon, this.posX, this.posY - this.icon.getHeight(), 0);
	        }
	        if (this.text != null) {
	            TextRenderer.drawText(g, this.text, this.posX, this.posY, 6);
	        }
	    }
	    long currentTime = System.currentTimeMillis();
	    // Checked on every paint, active or not, counting from the last show.
	    if (currentTime - shownAt > 2000L) {
	        owner.releaseEffect(this);
	    }
	}

	public final void show(Image icon, String text, int x, int y)
	{
		this.posX = x;
		this.posY = y;
		this.icon = icon;
		this.text = text;
		// The start is shifted down by the icon's width; the icon is drawn above posY and the text
		// at posY.
		if (this.icon != null)
			this.posY += this.icon.getWidth();
		this.shownAt = System.currentTimeMillis();
	}
}
