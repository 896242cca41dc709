/*
 * Base for drawable objects. It holds a top-left position, a size, a speed that starts at
 * Layout.defaultSpeed, an active flag, and prev/next links the owning code uses to chain sprites.
 * Subclasses supply paint and may override update.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite
{
  public int priority = -1;

  protected int posX;

  protected int posY;

  protected int width;

  protected int height;

  protected MenuScene handler;
  
  protected Sprite prev;

  protected Sprite next;

  private boolean active;
  
  public int speed=Layout.defaultSpeed;
  
  public Sprite(int x, int y)
  {
    this.posX = x;
    this.posY = y;
  }

  /**
   * Same effect as activate and setActive(true).
   */
  public void enable()
  {
	  this.active=true;
  }
  
  public void update(long time)
  {
  }
  
  public abstract void paint(Graphics g, int x, int y);

  public final int getPosX()
  {
    return posX;
  }

  public final void setPosX(int x)
  {
    this.posX = x;
  }

  public final int getPosY()
  {
    return posY;
  }

  public final void setPosY(int y)
  {
    this.posY = y;
  }

  public int getWidth()
  {
    return width;
  }

  public final void setWidth(int w)
  {
    this.width = w;
  }

  public int getHeight()
  {
    return height;
  }

  public final void setHeight(int h)
  {
    this.height = h;
  }

  public final void setHandler(MenuScene h)
  {
    this.handler = h;
  }

  public final Sprite getPrev()
  {
    return prev;
  }

  public final void setPrev(Sprite p)
  {
    this.prev = p;
  }

  public final Sprite getNext()
  {
    return next;
  }
  
  public final void setNext(Sprite n)
  {
    this.next = n;
  }
  
  public final void deactivate()
  {
    active = false;
  }
  
  public final void activate()
  {
    active = true;
  }
  
  public final boolean isActive()
  {
    return active;
  }

  public final void setActive(boolean b)
  {
    this.active = b;
  }
  
  /**
   * Edges are inclusive, so a box at x=0 with width 10 contains x=10.
   */
  private boolean containsPoint(int x, int y) {
      return (x >= posX && x <= (posX + getWidth())) &&
             (y >= posY && y <= (posY + getHeight()));
  }
  
  /**
   * True only when one of other's four corners lies inside this box. With this at (0,0,10,10) and
   * other at (10,10,5,5), corner (10,10) is inside, so the result is true.
   */
  public boolean collidesWith(Sprite other) {
    return containsPoint(other.posX, other.posY) ||
      containsPoint(other.posX + other.getWidth(), other.posY) ||
      containsPoint(other.posX , other.posY + other.getHeight()) ||
      containsPoint(other.posX + other.getWidth(), other.posY + other.getHeight());
    } 
}
