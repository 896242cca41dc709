package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws and measures text in the device's own fonts. Font ids 1 to 8: 1, 5 and 8 large, 3 and 4
 * medium, 2, 6 and 7 small. A null text draws nothing and measures 0.
 */
public final class TextRenderer {

	private static final int[] sizes = {Font.SIZE_MEDIUM, Font.SIZE_LARGE, Font.SIZE_SMALL, Font.SIZE_MEDIUM,
		Font.SIZE_MEDIUM, Font.SIZE_LARGE, Font.SIZE_SMALL, Font.SIZE_SMALL, Font.SIZE_LARGE};
	private static Font[] fonts;
	private static Graphics lastGraphics;

	public static final void init() {
		fonts = new Font[sizes.length];
		for (int i = 0; i < fonts.length; i++) {
			fonts[i] = Font.getFont(Font.FACE_PROPORTIONAL, i == 2 || i == 7 ? Font.STYLE_PLAIN : Font.STYLE_BOLD, sizes[i]);
		}
	}

	public static final void drawText(Graphics g, String text, int x, int y, int font) {
		lastGraphics = g;
		if (text != null) {
			g.setFont(fonts[font]);
			g.setColor(0xFFFFFF);
			g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws on the Graphics of the last drawText.
	 */
	public static final void drawChar(char c, byte font, int x, int y) {
		lastGraphics.setFont(fonts[font]);
		lastGraphics.setColor(0);
		lastGraphics.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static final int measureText(String text, byte font) {
		return text == null ? 0 : fonts[font].stringWidth(text);
	}

	public static final int charWidth(char c, byte font) {
		return fonts[font].charWidth(c);
	}

	public static final int textHeight(int font) {
		return fonts[font].getHeight();
	}
}
