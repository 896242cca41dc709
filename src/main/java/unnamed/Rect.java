package unnamed;

/**
 * A screen rectangle of the 400x240 buffer.
 */
public final class Rect {

	public int x;
	public int y;
	public int width;
	public int height;

	public Rect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
