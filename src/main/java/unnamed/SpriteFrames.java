package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The animations of a sprite. Each setFrames call adds one animation, numbered from 0; its
 * frames are cut left to right from the sheet, and the sequence lists the frames to show.
 */
public final class SpriteFrames {

	private final Vector animations;

	public SpriteFrames(int count) {
		animations = new Vector(count);
	}

	public final void setFrames(Image sheet, int[] durations, int[] widths, int[] heights, int[] sequence) {
		animations.addElement(new Object[] {sheet, durations, widths, heights, sequence});
	}

	/**
	 * The animation at index, or null for a number that these frames do not hold.
	 */
	final Object[] animation(int index) {
		return index < animations.size() ? (Object[]) animations.elementAt(index) : null;
	}
}
