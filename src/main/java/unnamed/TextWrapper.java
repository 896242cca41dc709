package unnamed;

import java.util.Vector;

/**
 * Breaks a text into lines that fit a width. '|' in the text starts a new line.
 */
public final class TextWrapper {

	public static final Vector wrap(String text, byte font, int width) {
		Vector lines = new Vector();
		if (text == null) {
			return lines;
		}
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('|', start);
			if (end == -1) {
				end = text.length();
			}
			String line = "";
			int wordStart = start;
			while (wordStart < end) {
				int wordEnd = text.indexOf(' ', wordStart);
				if (wordEnd == -1 || wordEnd > end) {
					wordEnd = end;
				}
				String word = text.substring(wordStart, wordEnd);
				String joined = line.length() == 0 ? word : line + " " + word;
				// A word wider than the whole width gets a line of its own.
				if (line.length() > 0 && TextRenderer.measureText(joined, font) > width) {
					lines.addElement(line);
					line = word;
				} else {
					line = joined;
				}
				wordStart = wordEnd + 1;
			}
			lines.addElement(line);
			start = end + 1;
		}
		return lines;
	}
}
