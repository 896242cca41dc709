package unnamed;
import static unnamed.Game.*;
import org.junit.Test;
public class DbgTest {
  @Test public void dbg() throws Exception {
    start(240,400); toMainMenu(-7); startLevelOne();
    long t0=System.currentTimeMillis();
    for (int i=0;i<40;i++){
      MenuScene l=level(); SpriteList list=blocks(l);
      StringBuilder sb=new StringBuilder();
      for (Sprite s=list.first(); s!=null; s=s.getPrev()) sb.append(s.getPosX()).append('/').append(s.priority).append(' ');
      Player p=player(l);
      System.out.println("DBG t="+(System.currentTimeMillis()-t0)+" st="+l.getState()+" list="+System.identityHashCode(list)+" ["+sb+"] p="+p.getPosX()+","+p.getPosY()+" caught="+Player.caught+" mode="+p.mode+" lives="+MenuScene.lives+" free="+list.count());
      Thread.sleep(150);
    }
  }
}
