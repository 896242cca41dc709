package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A 176x220 phone: the game shows that the size is not supported and takes no keys. */
public class UnsupportedSizeTest {

	/** White label pixels left of x 100 in the middle band, where nothing else draws white. */
	private static boolean labelShown() {
		Image image = Image.createImage(176, 220);
		screen.paint(image.getGraphics());
		int[] row = new int[100];
		for (int y = 90; y < 130; y++) {
			image.getRGB(row, 0, 100, 0, y, 100, 1);
			for (int i = 0; i < row.length; i++) {
				if ((row[i] & 0xFFFFFF) == 0xFFFFFF) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void showsTheLabelAndIgnoresKeys() throws Exception {
		start(176, 220);
		assertTrue((Boolean) get(screen, "unsupportedSize"));
		tap(-6);
		tap(-5);
		assertEquals(0, state());
		waitFor("label painted", 2000, UnsupportedSizeTest::labelShown);
	}
}
