package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite that plays the animations of a SpriteFrames. advance moves it on by the time passed
 * since the last call, each frame lasting its duration divided by the speed.
 */
public final class AnimatedSprite extends Sprite {

	private final SpriteFrames frames;
	private int animation;
	private boolean loop;
	private int step;
	private int playedThrough;
	private long lastAdvance;
	private long frameTime;
	private int rate = 1;

	private Image sheet;
	private int[] durations;
	private int[] widths;
	private int[] heights;
	private int[] sequence;

	public AnimatedSprite(SpriteFrames frames, int x, int y) {
		super(x, y);
		this.frames = frames;
		setAnim(0, true);
	}

	/**
	 * Starts an animation from its first frame; a looping one goes round again at its end, any
	 * other stops on its last frame. An animation that the frames do not hold leaves the sprite
	 * on the one it has.
	 */
	public final void setAnim(int index, boolean loop) {
		Object[] anim = frames.animation(index);
		if (anim == null) {
			return;
		}
		sheet = (Image) anim[0];
		durations = (int[]) anim[1];
		widths = (int[]) anim[2];
		heights = (int[]) anim[3];
		sequence = (int[]) anim[4];
		this.animation = index;
		this.loop = loop;
		this.step = 0;
		this.playedThrough = 0;
		this.frameTime = 0;
		this.lastAdvance = 0;
	}

	public final int getAnimation() {
		return animation;
	}

	public final void setSpeed(int rate) {
		this.rate = rate;
	}

	public final void advance() {
		long now = System.currentTimeMillis();
		if (lastAdvance != 0) {
			frameTime += (now - lastAdvance) * rate;
		}
		lastAdvance = now;
		while (frameTime >= durations[sequence[step]]) {
			frameTime -= durations[sequence[step]];
			if (step < sequence.length - 1) {
				step++;
			} else {
				playedThrough++;
				if (!loop) {
					frameTime = 0;
					break;
				}
				step = 0;
			}
		}
	}

	/**
	 * How often the current animation has played through since it was set.
	 */
	public final int remaining() {
		return playedThrough;
	}

	public final int getFrameWidth() {
		return widths[sequence[step]];
	}

	public final int getWidth() {
		return widths[sequence[step]];
	}

	public final int getHeight() {
		return heights[sequence[step]];
	}

	public final void paint(Graphics g, int x, int y) {
		int frame = sequence[step];
		int frameX = 0;
		for (int i = 0; i < frame; i++) {
			frameX += widths[i];
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(x, y, widths[frame], heights[frame]);
		g.drawImage(sheet, x - frameX, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
