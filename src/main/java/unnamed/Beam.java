/*
 * Falling light streaks for a menu scene. init picks a random size, speed, color and edge
 * position, update moves the beam diagonally by whole pixels, and paint draws either a line or an
 * image frame. A beam is reused by calling init again; state 0 means live and -1 means it has left
 * the 400x240 screen, for the owner to read.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Beam extends Sprite {
	
	/**
	 * Read in overlapping pairs: width is sizes[k] and height is sizes[k+1], with k from 0 to 4,
	 * so k=1 gives a 3x5 box.
	 */
	private byte sizes[] = new byte[] {3,3,5,5,7,7};
  private int lineSpeeds[] = {
          MathUtil.fraction( 250 , 1000),
          MathUtil.fraction(  350 ,1000),
          MathUtil.fraction(  450 ,1000)
  };
  private int imageSpeeds[] = {
          MathUtil.fraction( 50 , 1000),
          MathUtil.fraction( 100 , 1000),
          MathUtil.fraction( 150 , 1000)
  };
    private int colors[] = new int[] {0xFFFFFF, 0xA1A4A4 };   //white, metalic;
    private final Image[] frames;
    private int color;

    int state;

    /**
     * Scratch index shared by every Beam; its value only matters within one init call.
     */
    private static int randomIndex;

    private int accum;
    private int direction;
    private int frameIndex;



    public Beam(MenuScene scene) {
        super(0, 0);
        this.handler = scene;

        frames = new Image[2];

        Image frame = Assets.getImage( Assets.BEAM_IMAGE_1,2);
        frames[0] = frame;

        frame = Assets.getImage( Assets.BEAM_IMAGE_2,2);
        frames[1] = frame;
    }

    // direction 0 and 1 draw slanted lines, 2 draws one of the frames
    public final void init(int direction) {
        this.direction = direction;

        randomIndex = Math.abs(GameUtil.randomInt()) % (sizes.length - 1);
        this.width = sizes[randomIndex];
        this.height = sizes[randomIndex + 1];
        randomIndex = Math.abs(GameUtil.randomInt()) % lineSpeeds.length;
        this.speed = lineSpeeds[randomIndex];
        randomIndex = Math.abs(GameUtil.randomInt()) % colors.length;
        this.color = colors[randomIndex];
        this.state = 0;

        try {
            // Values 51 to 99 start the beam on the top edge, at an x that is a multiple of 10
            // from 0 to 390. Otherwise it starts on the left edge (direction 0) or at x=399
            // (directions 1 and 2), at a y that is a multiple of 10 from 0 to 230.
            if ( Math.abs(GameUtil.randomInt()) % 100 > 50) {
                if (direction == 0) {
                    posX = ((Math.abs(GameUtil.randomInt()) % 400)/10)*10;
                    posY = 0;
                }
                else if (direction == 1) {
                    posX = ((Math.abs(GameUtil.randomInt())%400)/10)*10;
                    posY = 0;
                }
                else if (direction == 2) {
                    posX = ((Math.abs(GameUtil.randomInt())%400)/10)*10;
                    posY = 0;
                }
            }
            else {
                if (direction == 0) {
                    posX = 0;
                    posY = ((Math.abs(GameUtil.randomInt())%240)/10)*10;
                }
                else if (direction == 1) {
                    posX = 399;
                    posY = ((Math.abs(GameUtil.randomInt())%240)/10)*10;
                }
                else if (direction == 2) {
                    posX = 399;
                    posY = ((Math.abs(GameUtil.randomInt())%240)/10)*10;
                }
            }
            // Image beams replace the speed from lineSpeeds with one from imageSpeeds, and pick
            // one of the two frames.
            if (direction == 2) {
                randomIndex = Math.abs(GameUtil.randomInt()) % imageSpeeds.length;
                this.speed = imageSpeeds[randomIndex];
                this.frameIndex = Math.abs(GameUtil.randomInt()) % frames.length;
            }
        }
        catch (Exception _ex) {
            System.out.println("init: " + _ex);
        }
    }

    public final void update(long elapsedTime) {
        this.accum += MathUtil.mul(this.speed, MathUtil.toFixed((int)elapsedTime ));
        
        int i;
        // Movement happens only in whole units. Once accum holds at least one, those i units are
        // moved on both axes and subtracted back out, so the leftover carries into the next frame.
        if ((i = MathUtil.toInt(this.accum)) > 0) {
            // The bounds test uses the position before this step's move, so a beam is retired one
            // step after it passes the right edge, the bottom or the top.
            if (posX + width < 0 ||
                posX > 400 ||
                posY < 0 ||
                posY - height > 240) {
                state = -1 ;
            }
            else {
            	this.accum=MathUtil.sub(this.accum,MathUtil.toFixed(i));
                if (direction == 0) 
                    posX += i;
                else {
                    posX -= i;
                }
                posY += i;
            }
        }
    }

    public final void paint(Graphics g, int cameraX, int cameraY) {
        // Direction 0 draws down and to the right, and direction 1 down and to the left. Frames
        // are drawn with anchor 0, which MIDP treats as top-left.
        g.setColor(color);
        if (direction == 0) 
            g.drawLine(posX, posY ,
                       posX + width, posY + height);
        else if (direction == 1) 
            g.drawLine(posX,posY,
                       posX - width, posY + height);
        else if (direction == 2) {
        if( frames[frameIndex] != null )
        	g.drawImage(frames[frameIndex], posX  , posY, 0);
        }
    }
}
