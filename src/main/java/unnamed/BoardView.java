package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level's board: four lanes of six cells over the view, each cell a tile of the background
 * sheet or -1 for none. It repeats sideways as the view scrolls.
 */
public final class BoardView {

	private final int width;
	private final int height;
	private byte[][] lanes;
	private Image tiles;
	private int scrollX;
	private int scrollY;
	private int cellWidth;
	private int cellHeight;

	public BoardView(MenuScene scene, int width, int height) {
		this.width = width;
		this.height = height;
	}

	public final void setLanes(byte[][] lanes) {
		this.lanes = lanes;
	}

	public final void setBackground(Image tiles) {
		this.tiles = tiles;
	}

	public final void setScrollX(int x) {
		this.scrollX = x;
	}

	public final void setScrollY(int y) {
		this.scrollY = y;
	}

	public final void scrollTo(int x, int y) {
		this.scrollX = x;
		this.scrollY = y;
	}

	/**
	 * Sizes the cells from the lanes; setLanes must come first.
	 */
	public final void init() {
		cellWidth = width / lanes[0].length;
		cellHeight = height / lanes.length;
	}

	public final void paint(Graphics g) {
		if (tiles == null) {
			return;
		}
		for (int row = 0; row < lanes.length; row++) {
			for (int col = 0; col < lanes[row].length; col++) {
				if (lanes[row][col] != -1) {
					int boardWidth = cellWidth * lanes[row].length;
					int x = ((col * cellWidth - scrollX) % boardWidth + boardWidth) % boardWidth;
					GameUtil.drawTile(g, tiles, lanes[row][col], x, row * cellHeight - scrollY, cellWidth, cellHeight);
					GameUtil.drawTile(g, tiles, lanes[row][col], x - boardWidth, row * cellHeight - scrollY, cellWidth, cellHeight);
				}
			}
		}
	}

	public final void release() {
		tiles = null;
		lanes = null;
	}
}
