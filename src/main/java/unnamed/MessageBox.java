package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A framed box of wrapped text. The first constructor sizes the box to its text; the second
 * makes a fixed box whose text scrolls a line at a time on key bits 512 (back) and 2048 (on).
 */
public final class MessageBox {

	private static final int PADDING = 6;

	public int x;
	public int y;
	public int width;
	public int height;
	/** The first line shown. */
	public int selected;
	/** Left for the caller: MenuScreen repaints its cached exit screen while this is set. */
	public boolean finished;
	/** Scrolling past either end goes round to the other. */
	public boolean looping = true;
	/** Vertical offset while the box slides in; update brings it back to 0. */
	public int slideY;
	/** Gap between the top of the box and the first line. */
	public int offsetY;

	private String[] lines;
	private byte font;

	public MessageBox(String text, byte font, int maxWidth) {
		this.font = font;
		wrap(text, maxWidth - 2 * PADDING);
		int widest = 0;
		for (int i = 0; i < lines.length; i++) {
			widest = Math.max(widest, TextRenderer.measureText(lines[i], font));
		}
		this.width = widest + 2 * PADDING;
		this.height = lines.length * TextRenderer.textHeight(font) + 2 * PADDING;
	}

	public MessageBox(String text, byte font, int x, int y, int width, int height) {
		this.font = font;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		wrap(text, width - 2 * PADDING);
	}

	private void wrap(String text, int width) {
		Vector vec = TextWrapper.wrap(text, font, width);
		lines = new String[vec.size()];
		vec.copyInto(lines);
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * The box slides in at one pixel a millisecond.
	 */
	public final void update(long ms) {
		if (slideY < 0) {
			slideY = (int) Math.min(0, slideY + ms);
		}
	}

	public final void tickInput() {
		int visible = (height - 2 * PADDING - offsetY) / TextRenderer.textHeight(font);
		int last = Math.max(0, lines.length - visible);
		if (GameScreen.isKeyDown(512)) {
			if (selected > 0) {
				selected--;
			} else if (looping) {
				selected = last;
			}
		} else if (GameScreen.isKeyDown(2048)) {
			if (selected < last) {
				selected++;
			} else if (looping) {
				selected = 0;
			}
		}
	}

	public final void paint(Graphics g) {
		int top = y + slideY;
		g.setColor(0x202840);
		g.fillRect(x, top, width, height);
		g.setColor(0xFFFFFF);
		g.drawRect(x, top, width - 1, height - 1);
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(x, top + PADDING, width, height - 2 * PADDING);
		int lineY = top + PADDING + offsetY;
		for (int i = selected; i < lines.length; i++) {
			TextRenderer.drawText(g, lines[i], x + (width - TextRenderer.measureText(lines[i], font)) / 2, lineY, font);
			lineY += TextRenderer.textHeight(font);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
