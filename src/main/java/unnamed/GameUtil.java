/*
 * Static helpers shared by the game: random numbers from one Random, inclusive rectangle overlap,
 * one-slot array growth, vibration gated by GameScreen.vibrationOn, and drawing one cell of a tile
 * sheet by clipping.
 */
package unnamed;

import com.ralsano.midlet.GameMIDlet;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil {

	private static final Random random = new Random();
    private static int tileRows;
    private static int tileCols;
	
    /**
     * The result lies in min..max inclusive; for randomRange(2, 5), the modulo by 4 gives 0 to 3,
     * shifted to 2 to 5.
     */
    public static final int randomRange(int min, int max) {
    	return ((Math.abs(random.nextInt()) % ((max - min) + 1)) + min);
    }

    public static final int randomInt() {
        return random.nextInt();
    }
    
    /**
     * Touching edges count: a at (0,0,10,10) and b at (10,0,5,5) give bx=10 <= ax+aw=10, so the
     * result is true.
     */
    public static final boolean rectsIntersect(int ax, int ay, int aw, int ah, 
                                              int bx, int by, int bw, int bh) {
    	if (((by + bh) >= ay) && (by <= (ay + ah))) {
            if (((bx + bw) >= ax) && (bx <= (ax + aw))) {
                return true;
            }
        }
        return false;
    }
    
    public static final int[] growIntArray(int[] src, int len) {
        int[] dst = new int[src.length + 1];
        System.arraycopy(src, 0, dst, 0, src.length);
        return dst;
    }

    public static final Image[] growImageArray(Image[] src, int len) {
        Image[] dst = new Image[src.length + 1] ;
        System.arraycopy(src, 0, dst, 0, src.length);
        return dst;
    }
    
    public static final int[][] growIntMatrix(int[][] src, int len) {
        int[][] dst = new int[src.length + 1][];
        System.arraycopy(src, 0, dst, 0, src.length);
        return dst;
    }
    
    public static void vibrate(int millis) {
		try	{
			// Vibrates for millis ms, and only while GameScreen.vibrationOn is true. Exceptions are
			// printed and swallowed.
			if(GameScreen.vibrationOn){
				GameMIDlet.display.vibrate(millis);
			}
		} catch (Exception e) {e.printStackTrace();}
	}
    
    /**
     * Cells are numbered row by row. A 64x32 sheet with 16x16 cells has 4 columns, so index 5 is
     * column 1, row 1, and the sheet is drawn at (x-16, y-16) inside a one-cell clip. The clip is
     * then reset to 400x240.
     */
    public static void drawTile(Graphics g, Image tileset, int tileIndex, int x, int y, int w, int h) {
        tileRows = tileset.getHeight() / h;
        tileCols = tileset.getWidth() / w;
        g.setClip(x, y, w, h);
        g.drawImage(tileset, x-((tileIndex % tileCols)*w), y-(((tileIndex / tileCols) % tileRows)*h), 0);
        g.setClip(0, 0, 400, 240);
    }
        
    static {
        Assets.getImage(Assets.COMMON_FONT, 1);
    }

  }
